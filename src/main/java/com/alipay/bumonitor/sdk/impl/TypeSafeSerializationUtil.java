package com.alipay.bumonitor.sdk.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.util.List;

/**
 * JSON parsing that honours "@type" only for the SDK's own classes (rule entries hold interfaces,
 * such as a FastNode root and a DesensPlan plan); any other class named there fails the parse.
 */
public class TypeSafeSerializationUtil {

    /**
     * The trailing dot keeps a package such as com.alipay.bumonitorx from passing.
     */
    private static final String SDK_PKG = "com.alipay.bumonitor.";

    private static final ParserConfig config = new ParserConfig();

    static {
        config.addAutoTypeCheckHandler(new ParserConfig.AutoTypeCheckHandler() {
            @Override
            public Class<?> handler(String typeName, Class<?> expectClass, int features) {
                // Throwing here ends the whole parse, so one foreign type in a nested object
                // rejects the entire text.
                if (!typeName.startsWith(SDK_PKG)) {
                    throw new JSONException("Type not allowed: " + typeName);
                }
                return TypeUtils.loadClass(typeName, TypeSafeSerializationUtil.class.getClassLoader(), false);
            }
        });
    }

    public static <T> T toJavaObject(String json, Class<T> cls) {
        return JSON.parseObject(json, cls, config);
    }

    public static <T> List<T> toJavaList(String json, Class<T> cls) {
        return JSON.parseArray(json, cls, config);
    }
}
