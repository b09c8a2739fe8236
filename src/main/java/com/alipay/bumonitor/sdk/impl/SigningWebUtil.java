/*
 * Adapts the signing helpers to multi-valued request parameters, using only the first value of
 * each key, and reads the response signature header from an Apache HttpClient response.
 */
package com.alipay.bumonitor.sdk.impl;

import com.alipay.bumonitor.sdk.BumonitorSdkException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class SigningWebUtil {

    /**
     * Protocol keys that toSingleMapEvent strips, so only event fields remain.
     */
    private static final Set<String> SPECIAL_PARAM_KEYS = new HashSet<String>();

    static {
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.EVENT_TYPE);
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.APP_KEY);
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.SIGN);
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.TIMESTAMP);
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.LITE_SWITCHES);
        SPECIAL_PARAM_KEYS.add(BumonitorSdkConstants.DSG_BIZ_TYPE);
    }

    public static String sign(String path, Map<String, String[]> params, String secretKey) {
        if (path == null || params == null || secretKey == null) {
            throw new IllegalArgumentException("Arguments should not be null.");
        }

        Map<String, Object> sparams = new HashMap<String, Object>();
        for (Map.Entry<String, String[]> e : params.entrySet()) {
            String[] v = e.getValue();
            // The sign parameter itself is left out so a signature is not part of its own input;
            // null or empty value arrays are skipped.
            if (!BumonitorSdkConstants.SIGN.equals(e.getKey()) &&
                v != null && v.length > 0) {
                sparams.put(e.getKey(), v[0]);
            }
        }

        try {
            // SigningUtil.sign's checked exception is rethrown unchecked, keeping this method free
            // of a throws clause.
            return SigningUtil.sign(path, sparams, secretKey);
        } catch (BumonitorSdkException e) {
            // IMPOSSIBLE
            throw new RuntimeException(e);
        }
    }

    public static Map<String, String> toSingleMapEvent(Map<String, String[]> parameterMap) {
        Map<String, String> singleMap = new HashMap<String, String>();
        for (Map.Entry<String, String[]> e : parameterMap.entrySet()) {
            if (SPECIAL_PARAM_KEYS.contains(e.getKey())) {
                continue;
            }
            singleMap.put(e.getKey(), e.getValue()[0]);
        }
        return singleMap;
    }

    public static String responseSign(String statusCode, byte[] respBody, String secretKey) throws BumonitorSdkException {
        return SigningUtil.responseSign(statusCode, respBody, secretKey);
    }

    public static String resolveRespSignExp(HttpResponse resp) {
        Header[] hs = resp.getHeaders(BumonitorSdkConstants.RESP_SIGN_NAME);
        if (hs == null || hs.length == 0) {
            return null;
        }

        // Only the first header with that name counts; null when none is present.
        return hs[0].getValue();
    }

}
