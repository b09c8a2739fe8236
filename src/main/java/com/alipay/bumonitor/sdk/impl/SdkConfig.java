/*
 * Holds SDK-wide settings as public static fields with built-in defaults, and overrides them once,
 * when the class is loaded, from asa-sdk.properties at the classpath root, read as UTF-8. Static
 * fields are initialized in source order before the static block runs, so a key in the file
 * replaces both plain defaults and the computed temp directory. The fields are public and
 * non-final, so other code can still reassign them afterwards. When the file is missing, an info
 * message is logged and every default stays.
 */
package com.alipay.bumonitor.sdk.impl;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SdkConfig {

    /**
     * Logger for this class; also LOGGER's initial value.
     */
    static final Logger log = LoggerFactory.getLogger(SdkConfig.class);

    /* 在此配置默认的站点 */
    public static String SITE = "https://bumonitor.alipay.com";

    /* 在此配置默认的参数 */
    public static String REQ_ENCODING = "GBK";

    public static String DSG_REQ_ENCODING = "UTF-8";

    public static String RESP_ENCODING = "UTF-8";

    public static String DSG_RESP_ENCODING = "UTF-8";

    /* appKey */
    public static String DFT_APP_KEY = null;

    /* secretKey */
    public static String DFT_SECRET_KEY = null;

    /* 默认是否对所有请求进行风控 */
    public static boolean SMART_INTER_ON = true;

    /* 默认日志名字 */
    public static String LOGGER_NAME = SdkConfig.class.getName();

    /**
     * Stays the class logger unless the properties file is found, in which case it is re-resolved
     * from LOGGER_NAME.
     */
    public static Logger LOGGER = log;

    /* https是否忽略主机名的验证,这边默认为不启用,同时可以通过文件配置修改 */
    public static boolean HTTPS_HOSTNAME_VERIFY_IGNORE = false;

    /* 默认扫描规则命中率 */
    public static int DSG_SCAN_RULE_HIT_RATE = 0;

    /* 默认是否开启脱敏过程打印日志 */
    public static boolean DSG_DESENS_DEBUG_ON = false;

    /* 默认脱敏过程文件临时目录 */
    public static String DSG_DESENS_TMP_DIR = resolveDsgDftTmpDir();

    /* DSG站点地址 */
    public static String DSG_SITE = "https://dsg.data.aliyun.com";

    public static boolean DSG_LITE_REPO_AUTO_FETCH = true;

    /**
     * 26 * 100000 = 2,600,000 by default; dsg.desens.max.single.txt.length overrides it.
     */
    public static int DSG_DESENS_MAX_SINGLE_TXT_LENTH = 26 * 100000;

    public static boolean DSG_WHITE_LIST_ON = false;

    public static boolean DSG_DESENS_FORCE_ON = false;

    public static boolean DSG_NER_RECOGNIZE_ON = false;

    /**
     * Strips trailing separators from java.io.tmpdir and appends one separator plus dsg, so both
     * /tmp and /tmp/ give /tmp/dsg.
     */
    private static String resolveDsgDftTmpDir() {
        StringBuilder sb = new StringBuilder(System.getProperty("java.io.tmpdir"));
        while (sb.charAt(sb.length() - 1) == File.separatorChar) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(File.separatorChar).append("dsg");
        return sb.toString();
    }

    static {
        // The leading slash resolves the name against the classpath root rather than this class's
        // package.
        InputStream is = SdkConfig.class.getResourceAsStream("/asa-sdk.properties");
        if (is != null) {
            Properties props = new Properties();
            try {
                // The reader decodes the file as UTF-8 instead of the ISO-8859-1 that
                // Properties.load uses for a raw InputStream.
                props.load(new InputStreamReader(is, "UTF-8"));

                // Each key is passed through StringUtil.trimToNull and applied only if the result
                // passes the check that follows; otherwise the default stays.
                String site = StringUtil.trimToNull(props.getProperty("bumonitor.site"));
                if (site != null) {
                    SITE = site;
                }

                String reqEncoding = StringUtil.trimToNull(props.getProperty("bumonitor.req.encoding"));
                if (reqEncoding != null) {
                    REQ_ENCODING = reqEncoding;
                }

                String respEncoding = StringUtil.trimToNull(props.getProperty("bumonitor.resp.encoding"));
                if (respEncoding != null) {
                    RESP_ENCODING = respEncoding;
                }

                String dftAppKey = StringUtil.trimToNull(props.getProperty("default.app.key"));
                if (StringUtil.isNotBlank(dftAppKey)) {
                    DFT_APP_KEY = dftAppKey;
                }

                String dftSecKey = StringUtil.trimToNull(props.getProperty("default.secret.key"));
                if (StringUtil.isNotBlank(dftSecKey)) {
                    DFT_SECRET_KEY = dftSecKey;
                }

                String smartInterOn = StringUtil.trimToNull(props.getProperty("smart.interception.on"));
                if (StringUtil.isNotBlank(smartInterOn)) {
                    // Boolean.valueOf is true only for "true" in any letter case, so any other
                    // value, such as "yes", sets the flag to false.
                    SMART_INTER_ON = Boolean.valueOf(smartInterOn);
                }

                String loggerName = StringUtil.trimToNull(props.getProperty("logger.name"));
                if (StringUtil.isNotBlank(loggerName)) {
                    LOGGER_NAME = loggerName;
                }
                // Runs after logger.name is read, so LOGGER takes the configured name or else the
                // class name.
                LOGGER = LoggerFactory.getLogger(LOGGER_NAME);

                String httpsHostNameVerifyIgnoreStr = StringUtil.trimToNull(
                        props.getProperty("https.hostname.verify.ignore"));
                if (StringUtil.isNotBlank(httpsHostNameVerifyIgnoreStr)) {
                    HTTPS_HOSTNAME_VERIFY_IGNORE = Boolean.valueOf(httpsHostNameVerifyIgnoreStr);
                }

                String hitRateStr = StringUtil.trimToNull(
                        props.getProperty("dsg.scan.rule.hit.rate"));
                if (StringUtil.isNotBlank(hitRateStr)) {
                    // Non-numeric text throws NumberFormatException, caught below; keys read
                    // before it keep their new values and all later keys keep their defaults.
                    DSG_SCAN_RULE_HIT_RATE = Integer.valueOf(hitRateStr);
                }

                String desensDebugOnStr = StringUtil.trimToNull(
                        props.getProperty("dsg.desens.debug.on"));
                if (StringUtil.isNotBlank(desensDebugOnStr)) {
                    DSG_DESENS_DEBUG_ON = Boolean.valueOf(desensDebugOnStr);
                }

                String dsgTmpDir = StringUtil.trimToNull(
                        props.getProperty("dsg.desens.tmp.dir"));
                if (StringUtil.isNotBlank(dsgTmpDir)) {
                    DSG_DESENS_TMP_DIR = dsgTmpDir;
                }

                String dsgSite = StringUtil.trimToNull(
                        props.getProperty("dsg.site"));
                if (dsgSite != null) {
                    DSG_SITE = dsgSite;
                }

                String dsgReqEncoding = StringUtil.trimToNull(
                        props.getProperty("dsg.req.encoding"));
                if (dsgReqEncoding != null) {
                    DSG_REQ_ENCODING = dsgReqEncoding;
                }

                String dsgRespEncoding = StringUtil.trimToNull(
                        props.getProperty("dsg.resp.encoding"));
                if (dsgRespEncoding != null) {
                    DSG_RESP_ENCODING = dsgRespEncoding;
                }

                String liteRepoAutoFetch = StringUtil.trimToNull(
                        props.getProperty("dsg.lite.repo.auto.fetch"));
                if (StringUtil.isNotBlank(liteRepoAutoFetch)) {
                    DSG_LITE_REPO_AUTO_FETCH = Boolean.valueOf(liteRepoAutoFetch);
                }

                String desensMaxSingleTxtLength = StringUtil.trimToNull(
                        props.getProperty("dsg.desens.max.single.txt.length"));
                if (StringUtil.isNotBlank(desensMaxSingleTxtLength)) {
                    DSG_DESENS_MAX_SINGLE_TXT_LENTH = Integer.parseInt(desensMaxSingleTxtLength);
                }

                String whitelistOnStr = StringUtil.trimToNull(props.getProperty("dsg.whitelist.on"));
                if (StringUtil.isNotBlank(whitelistOnStr)) {
                    DSG_WHITE_LIST_ON = Boolean.valueOf(whitelistOnStr);
                }

                String dsgDesensForceOn = StringUtil.trimToNull(props.getProperty("dsg.desens.force.on"));
                if (StringUtil.isNotBlank(dsgDesensForceOn)) {
                    DSG_DESENS_FORCE_ON = Boolean.valueOf(dsgDesensForceOn);
                }

                String nerRecognizeOn = StringUtil.trimToNull(props.getProperty("dsg.ner.recognize.on"));
                if (StringUtil.isNotBlank(nerRecognizeOn)) {
                    DSG_NER_RECOGNIZE_ON = Boolean.valueOf(nerRecognizeOn);
                }

            } catch (Exception e) {
                // Any failure is logged rather than thrown, so class loading still succeeds.
                log.error("Loading 'asa-sdk.properties' failed.", e);
            } finally {
                try {
                    // Closed whether loading succeeded or not; close errors are ignored.
                    is.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("No file named 'asa-sdk.properties' in classpath root found, " +
                        "using default values in 'SdkConfig.java'.");
            }
        }

    }

}
