/*
 * Keeps per-scene lists of compiled rule scripts fetched from a remote service, and runs them to
 * decide whether a call context is whitelisted. When the switch in SdkConfig is on, loading the
 * class fetches once, and a daemon thread refetches every minute. Each fetch builds a new map and
 * assigns it to the volatile cache in one write, so readers see either the old set or the new one.
 * A rule with the same id and an unchanged digest keeps its compiled class instead of being
 * recompiled. isWhiteList runs the scene's rules in order and stops at the first one that returns
 * true.
 */
package com.alipay.bumonitor.sdk.dsg.whitelist;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.dsg.DsgWebFacadeInvokeUtil;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.SdkConfig;

import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public final class WhiteListService{
    /**
     * Maps a scene code to its rules in fetched order; a map is never changed after it is assigned
     * here.
     */
    private transient static volatile Map<String, List<RuleItem>> scriptCache = new HashMap<String, List<RuleItem>>();

    static{
        // Checked once at class load: with the switch off, nothing is fetched and no thread
        // starts.
        if(SdkConfig.DSG_WHITE_LIST_ON){
            fetchRemoteWhiteListScript();
            // A daemon, so it never keeps the JVM alive.
            Thread fetcher = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            // The sleep comes before each fetch, which keeps a one-minute gap
                            // after the synchronous first fetch; a failed round is swallowed so
                            // the loop keeps going.
                            Thread.sleep(60 * 1000);
                            fetchRemoteWhiteListScript();
                        } catch (Throwable t) {
                            if (DLogUtil.isDebugOn()) {
                                DLogUtil.warn("white list auto fetch failed: " + t.getMessage() + ", ignored.");
                            }
                        }
                    }
                }
            }, "white-list-auto-fetch-thread");
            fetcher.setDaemon(true);
            fetcher.start();
        }
    }

    /**
     * 拉取并编译脚本, 已存在则不更新
     */
    @SuppressWarnings("unchecked")
    private static void fetchRemoteWhiteListScript(){
        try{
            // Any exception from the call, or while building the new map, lands in the outer catch
            // and leaves scriptCache as it was.
            RiskScanResult<Map<String, List<Map<String, String>>>> rst = DsgWebFacadeInvokeUtil.invoke(null,null, "white_list_script_fetch", null, 5000, 5000);
            if(rst.isSuccess()){
                //拉取成功
                Map<String, List<Map<String, String>>> newScript = rst.getData();
                Map<String, List<RuleItem>> oldScript = scriptCache;
                // Built from scratch, so scenes and rules missing from this fetch disappear from
                // the cache once it is swapped in.
                Map<String, List<RuleItem>> tmpScript = new HashMap<String, List<RuleItem>>();
                for(String sceneCode : newScript.keySet()) {
                    List<Map<String, String>> newRule = newScript.get(sceneCode);
                    List<RuleItem> oldRule = oldScript.get(sceneCode);
                    List<RuleItem> tmpRule = new ArrayList<RuleItem>();
                    for (Map<String, String> newParam : newRule) {
                        String ruleId = newParam.get("ruleId");
                        String ruleName = newParam.get("ruleName");
                        String scriptType = newParam.get("scriptType");
                        String scriptContent = newParam.get("scriptContent");
                        // The digest covers name, type and content but not the id, which is what
                        // pairs a new rule with its cached one; a null field is concatenated as
                        // the text null.
                        String newMd5 = DigestUtils.md5Hex((ruleName + scriptType + scriptContent).getBytes("UTF-8"));
                        RuleItem oldParam = null;
                        if (oldRule != null) {
                            // Linear search by id within the same scene; a null ruleId throws in
                            // equals and abandons the whole fetch.
                            for (RuleItem oldParamItem : oldRule) {
                                if (ruleId.equals(oldParamItem.getRuleId())) {
                                    oldParam = oldParamItem;
                                    break;
                                }
                            }
                        }
                        boolean md5Equals = false;
                        // Example: same id, with unchanged name, type and content, gives the same
                        // digest, so the already compiled class is reused.
                        if (oldParam != null && newMd5.equals(oldParam.getMd5())) {
                            md5Equals = true;
                        }
                        RuleItem tmpItem = new RuleItem();
                        if(md5Equals){
                            //不需要编译, 直接缓存
                            tmpItem = oldParam;
                        } else {
                            tmpItem.setRuleId(ruleId);
                            tmpItem.setRuleName(ruleName);
                            tmpItem.setScriptType(scriptType);
                            tmpItem.setScriptContent(scriptContent);
                            tmpItem.setMd5(newMd5);
                            // An unrecognised type makes this null, and a switch on null throws,
                            // so the fetch ends in the outer catch and the old cache stays.
                            ScriptTypeEnum scriptTypeEnum = ScriptTypeEnum.valueOfByScriptName(scriptType);
                            switch (scriptTypeEnum){
                                case GROOVY:
                                    // Each changed rule gets its own new class loader; parseClass
                                    // throws on a script that does not compile, which also
                                    // abandons the fetch.
                                    GroovyClassLoader gcl = new GroovyClassLoader();
                                    Class clazz = gcl.parseClass(scriptContent);
                                    tmpItem.setScriptClass(clazz);
                                    break;
                                default:
                                    DLogUtil.error("Unsupported script type: " + scriptTypeEnum);
                            }
                        }
                        tmpRule.add(tmpItem);
                    }
                    tmpScript.put(sceneCode, tmpRule);
                }

                scriptCache = tmpScript;

            }else{
                // A failed result is only logged, and only with debug on; the previous rules stay
                // in use.
                if(DLogUtil.isDebugOn()) {
                    DLogUtil.warn("white list auto fetch failed: " + rst.getResultCode() + "-" + rst.getErrorMsg() + ", ignored.");
                }
            }

        }catch (Throwable t){
            DLogUtil.forceError("white list auto fetch failed: " + t.getMessage(), t);
        }
    }

    /**
     * 执行
     */
    public static boolean isWhiteList(String sceneCode, Map<String, Object> context){
        if(!SdkConfig.DSG_WHITE_LIST_ON){
            return false;
        }
        // The volatile field is read once, so the loop runs against one snapshot even if a fetch
        // swaps the map meanwhile.
        List<RuleItem> scriptList = scriptCache.get(sceneCode);
        if(scriptList==null || scriptList.isEmpty()){
            //无白名单规则
            return false;
        }
        try {
            for (RuleItem script : scriptList) {
                String scriptType = script.getScriptType();
                ScriptTypeEnum scriptTypeEnum = ScriptTypeEnum.valueOfByScriptName(scriptType);
                switch (scriptTypeEnum) {
                    case GROOVY:
                        Class clazz = script.getScriptClass();
                        // A new script object is made for each rule on each call, so no instance
                        // state carries over; the class needs an accessible no-argument
                        // constructor.
                        GroovyObject groovyObject = (GroovyObject) clazz.newInstance();
                        Object[] objects = new Object[]{context};
                        // Passes the context map as the single argument; a non-Boolean result
                        // fails the cast, and a null result fails the unboxing below, both ending
                        // in the catch.
                        Boolean isWhiteList = (Boolean) groovyObject.invokeMethod("isWhiteList", objects);
                        if (isWhiteList) {
                            if (DLogUtil.isDebugOn()) {
                                DLogUtil.info("hit white list rule" + script.getRuleName());
                            }
                            return true;
                        }
                        break;
                    default:
                        DLogUtil.error("Unsupported script type: " + scriptTypeEnum);
                }
            }
        }catch (Throwable t){
            // An error in any rule stops the loop, so later rules are not tried and the call
            // returns false.
            DLogUtil.forceError("script error", t);
        }
        return false;
    }

    /**
     * 动态脚本和md5
     **/
    private static class RuleItem{
        /**
         * 规则ID
         */
        private String ruleId;
        /**
         * 规则名
         */
        private String ruleName;
        /**
         * 脚本类型
         */
        private String scriptType;
        /**
         * 脚本内容
         */
        private String scriptContent;
        /**
         * 脚本md5
         */
        private String md5;
        /**
         * 脚本clazz
         */
        private Class scriptClass;

        public String getRuleId() {
            return ruleId;
        }

        public void setRuleId(String ruleId) {
            this.ruleId = ruleId;
        }

        public String getRuleName() {
            return ruleName;
        }

        public void setRuleName(String ruleName) {
            this.ruleName = ruleName;
        }

        public String getScriptType() {
            return scriptType;
        }

        public void setScriptType(String scriptType) {
            this.scriptType = scriptType;
        }

        public String getScriptContent() {
            return scriptContent;
        }

        public void setScriptContent(String scriptContent) {
            this.scriptContent = scriptContent;
        }

        /**
         * Compared with the digest of a freshly fetched rule to decide whether to recompile.
         */
        public String getMd5() {
            return md5;
        }

        public void setMd5(String md5) {
            this.md5 = md5;
        }

        public Class getScriptClass() {
            return scriptClass;
        }

        public void setScriptClass(Class scriptClass) {
            this.scriptClass = scriptClass;
        }
    }
}
