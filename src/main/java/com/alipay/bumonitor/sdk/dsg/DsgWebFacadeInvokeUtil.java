/*
 * Sends a signed POST to the webFacade.json endpoint and turns the reply into a RiskScanResult.
 * invoke fills in default keys, merges the caller's parameters with appKey, bizType and a
 * timestamp, signs that map with the secret key, adds the signature and posts it. For an HTTP 200
 * reply it recomputes a response signature over the status code and body and compares it with the
 * one resolveRespSignExp reads from the response. The body is then parsed as a JSON map and turned
 * into a data result or an error result. Bad arguments and signature mismatches come back as error
 * results, while unreadable bodies and parse failures throw BumonitorSdkException.
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.risk.result.RiskScanResultCode;
import com.alipay.bumonitor.sdk.BumonitorSdkException;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.BumonitorSdkConstants;
import com.alipay.bumonitor.sdk.impl.HttpInvoker;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.SigningUtil;
import com.alipay.bumonitor.sdk.impl.SigningWebUtil;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.alipay.bumonitor.sdk.impl.TypeSafeSerializationUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * 开放服务门面调用
 */
public class DsgWebFacadeInvokeUtil {

    /**
     * The two timeouts go straight to HttpInvoker.post. The result's generic type is not checked
     * against the data the server sends.
     */
    public static <T> RiskScanResult<T> invoke(String appKey, String secretKey, String bizType,
                                               Map<String, Object> bizParams, int conTimeout,
                                               int readTimeout) throws BumonitorSdkException {
        // A blank argument falls back to SdkConfig.DFT_APP_KEY, and an error result is returned
        // only when that default is blank too; the secret key below follows the same rule.
        if (StringUtil.isBlank(appKey)) {
            if (StringUtil.isBlank(SdkConfig.DFT_APP_KEY)) {
                return new RiskScanResult(RiskScanResultCode.ILLEGAL_PARAM, "'appKey' missing.");
            } else {
                appKey = SdkConfig.DFT_APP_KEY;
            }
        }
        if (StringUtil.isBlank(secretKey)) {
            if (StringUtil.isBlank(SdkConfig.DFT_SECRET_KEY)) {
                return new RiskScanResult(RiskScanResultCode.ILLEGAL_PARAM, "'secretKey' missing.");
            } else {
                secretKey = SdkConfig.DFT_SECRET_KEY;
            }
        }
        // This check runs after the fallback, so the default secret key must also be exactly 16
        // characters long.
        if (secretKey.length() != 16) {
            return new RiskScanResult(RiskScanResultCode.ILLEGAL_PARAM, "Invalid 'secretKey' length.");
        }
        if (StringUtil.isBlank(bizType)) {
            return new RiskScanResult(RiskScanResultCode.ILLEGAL_PARAM, "'bizType' missing.");
        }

        // The current time in epoch milliseconds, sent as a decimal string.
        String timestamp = String.valueOf((new Date()).getTime());

        Map<String, Object> params = new HashMap<String, Object>();
        // The caller's map is copied rather than changed. The reserved keys are put afterwards, so
        // they replace any caller entries with the same names.
        if (bizParams != null) {
            params.putAll(bizParams);
        }
        params.put(BumonitorSdkConstants.APP_KEY, appKey);
        params.put(BumonitorSdkConstants.DSG_BIZ_TYPE, bizType);
        params.put(BumonitorSdkConstants.TIMESTAMP, timestamp);

        // The signature is made before SIGN is added to the map, so the sign value itself is not
        // part of the signed parameters.
        String sign = SigningUtil.sign("webFacade.json", params, secretKey);

        params.put(BumonitorSdkConstants.SIGN, sign);

        StringBuilder sb = new StringBuilder();
        sb.append(SdkConfig.DSG_SITE);
        sb.append("/webFacade.json");

        HttpResponse resp = HttpInvoker.post(sb.toString(),
                SigningUtil.paramMapStringify(params), null, conTimeout, readTimeout,
                SdkConfig.DSG_REQ_ENCODING);

        // Null means the entity could not be read. A response without an entity gives an empty
        // array and goes on to parsing.
        byte[] respBody = resolveRespBody(resp);
        if (respBody == null) {
            throw new BumonitorSdkException("Error when resolving response body, response: "
                    + resp.toString() + ".");
        }

        try {
            // Signatures are checked only for status 200; other statuses go straight to parsing
            // and cannot yield a success result.
            if (HttpStatus.SC_OK == resp.getStatusLine().getStatusCode()) {
                String statusCode = String.valueOf(resp.getStatusLine().getStatusCode());

                String respSign = SigningUtil.responseSign(statusCode, respBody, secretKey);

                String respSignExp = SigningWebUtil.resolveRespSignExp(resp);
                // A response that carries no signature fails the same way as one with a wrong
                // signature.
                if (respSignExp == null || !respSignExp.equals(respSign)) {
                    // The body in this message is cut to 512 characters by abbreviate.
                    return new RiskScanResult(RiskScanResultCode.ILLEGAL_SIGN,
                            "Invalid response, sign checking failed, expected: "
                                    + String.valueOf(respSign) + ", actual: "
                                    + String.valueOf(respSignExp) + ", status code: " + statusCode
                                    + ", response body: "
                                    + ((respBody != null && respBody.length > 0) ? StringUtil
                                            .abbreviate(
                                                    new String(respBody,
                                                            SdkConfig.DSG_RESP_ENCODING), 512)
                                            : "null") + ".");
                }
            }

            // The JSON is parsed as a raw Map, so every later field access needs a cast.
            Map<String, Object> rst = TypeSafeSerializationUtil.toJavaObject(
                    new String(respBody, SdkConfig.DSG_RESP_ENCODING), Map.class);
            if (rst == null) {
                throw new BumonitorSdkException("Server response parse failed, response: "
                        + resp.toString() + ".");
            }

            if ((Boolean) rst.get("success")) {
                // A success flag on a non-200 reply has no verified signature, so it is rejected
                // instead of trusted.
                if (HttpStatus.SC_OK != resp.getStatusLine().getStatusCode()) {
                    return new RiskScanResult(RiskScanResultCode.ILLEGAL_SIGN,
                            "Invalid response, unsigned success result with status code: "
                                    + resp.getStatusLine().getStatusCode() + ".");
                }
                // The data value is passed through without casting; a type mismatch shows up only
                // when the caller reads it as T.
                return new RiskScanResult(rst.get("data"));
            } else {
                // Unknown result code names make valueOf throw IllegalArgumentException, and a
                // missing success flag makes the unboxing above throw; the catch below turns both
                // into BumonitorSdkException.
                return new RiskScanResult(RiskScanResultCode.valueOf((String) rst
                        .get("resultCode")), (String) rst.get("errorMsg"));
            }
        } catch (UnsupportedEncodingException e) {
            // Raised by new String when SdkConfig.DSG_RESP_ENCODING is not a supported charset
            // name.
            throw new BumonitorSdkException(e);
        } catch (RuntimeException e) {
            // Also catches ClassCastException from the field casts and adds the response text to
            // the message.
            throw new BumonitorSdkException("Server response parse failed, response: "
                    + resp.toString() + ".", e);
        }

    }

    /**
     * Copies the whole entity into memory. It returns null only when the read throws IOException,
     * and logs that only when debug logging is on.
     */
    private static byte[] resolveRespBody(HttpResponse resp) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (resp.getEntity() != null) {
            try {
                resp.getEntity().writeTo(bos);
            } catch (IOException e) {
                if (DLogUtil.isDebugOn()) {
                    DLogUtil.error("Error when resolving response body.", e);
                }
                return null;
            }
        }
        return bos.toByteArray();
    }
}
