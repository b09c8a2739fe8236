/*
 * Computes HMAC-SHA1 signatures for requests and responses and returns them as upper-case hex
 * text. sign builds its input from the path plus every non-null parameter as key then value,
 * sorted, while responseSign signs the status code followed by the body as UTF-8; both go through
 * hmacSha1 with the UTF-8 bytes of the secret key.
 */
package com.alipay.bumonitor.sdk.impl;

import com.alibaba.fastjson.JSON;
import com.alipay.bumonitor.sdk.BumonitorSdkException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SigningUtil {

    private static final String UTF_8 = "UTF-8";

    public static String sign(String path, Map<String, Object> params, String secretKey) throws
            BumonitorSdkException {
        if (path == null || params == null || secretKey == null) {
            throw new BumonitorSdkException("Arguments should not be null.");
        }

        StringBuilder sb = new StringBuilder(path);
        // The TreeSet sorts the joined key+value strings, not the keys alone, and keeps one copy
        // of equal strings; path "/q" with {b: "2", a: "1"} signs "/qa1b2".
        Set<String> s = new TreeSet<String>();
        Map<String, String> strEvt = paramMapStringify(params);
        for (Map.Entry<String, String> e : strEvt.entrySet()) {
            s.add(e.getKey() + e.getValue());
        }

        for (String str : s) {
            sb.append(str);
        }
        String data = sb.toString();

        try {
            byte[] ds = data.getBytes(UTF_8);
            // The 20-byte digest goes through Hex.encodeHexString and is upper-cased.
            return Hex.encodeHexString(hmacSha1(ds, secretKey.getBytes(UTF_8), 0, ds.length)).toUpperCase();
        } catch (UnsupportedEncodingException e) {
            throw new BumonitorSdkException(e);
        }
    }

    private static final String DATE_FMT_FULL = "yyyy-MM-dd HH:mm:ssZ";

    /**
     * Null values are dropped, so such keys add nothing to the signature.
     */
    public static Map<String, String> paramMapStringify(Map<String, Object> params) {
        Map<String, String> ret = new HashMap<String, String>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            Object v = e.getValue();
            if (v != null) {
                ret.put(e.getKey(), toStr(v));
            }
        }
        return ret;
    }

    private static String toStr(Object value) {
        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof Date) {
            // Uses the JVM default time zone with an offset such as +0800; a fresh formatter per
            // call is needed because SimpleDateFormat is not thread-safe.
            return new SimpleDateFormat(DATE_FMT_FULL).format((Date) value);
        }

        // Any other type becomes its fastjson JSON text.
        return JSON.toJSONString(value);
    }

    private static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * Only data[offset, offset + len) is fed to the MAC; algorithm and key errors are wrapped in
     * BumonitorSdkException.
     */
    public static byte[] hmacSha1(byte[] data, byte[] key, int offset, int len)
            throws BumonitorSdkException {
        SecretKeySpec signingKey = new SecretKeySpec(key, HMAC_SHA1);
        Mac mac = null;
        try {
            mac = Mac.getInstance(HMAC_SHA1);
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            throw new BumonitorSdkException(e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new BumonitorSdkException(e.getMessage(), e);
        }

        mac.update(data, offset, len);

        return mac.doFinal();
    }

    public static String responseSign(String statusCode, byte[] respBody, String secretKey) throws BumonitorSdkException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (StringUtil.isNotBlank(statusCode)) {
                bos.write(statusCode.getBytes(UTF_8));
            }
            if (respBody != null && respBody.length > 0) {
                // A body not already in UTF-8 is decoded with RESP_ENCODING and re-encoded, so the
                // MAC covers UTF-8 bytes; a blank status or empty body adds nothing.
                if (UTF_8.equalsIgnoreCase(SdkConfig.RESP_ENCODING)) {
                    bos.write(respBody);
                } else {
                    bos.write(new String(respBody, SdkConfig.RESP_ENCODING).getBytes(UTF_8));
                }
            }

        } catch (Exception e) {
            throw new BumonitorSdkException(e);
        }

        byte[] ds = bos.toByteArray();
        try {
            return Hex.encodeHexString(hmacSha1(ds, secretKey.getBytes(UTF_8), 0, ds.length)).toUpperCase();
        } catch (UnsupportedEncodingException e) {
            throw new BumonitorSdkException(e);
        }

    }

}
