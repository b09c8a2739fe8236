/*
 * Holds lists of RuleEntry per scene code in a static map, filled once from a bundled classpath
 * JSON resource and refreshed about once a minute by a daemon thread. Scene codes are registered
 * whenever fetchScanAndDesensPlans is asked for them. On each pass the fetcher asks the remote web
 * facade for every registered scene and overwrites only the keys that come back with non-empty
 * lists, so bundled rules stay in place for the rest. Callers receive a new LinkedHashMap from
 * FastRule to DesensPlan each time. setRuleRepo replaces the whole map.
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.RuleEntry;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRule;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.BumonitorSdkConstants;
import com.alipay.bumonitor.sdk.impl.Pair;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.alipay.bumonitor.sdk.impl.TypeSafeSerializationUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LiteRepo {
    /**
     * Keyed by scene code. After loading it is a ConcurrentSkipListMap, so the fetcher thread can
     * put entries while callers read.
     */
    private static transient Map<String, List<RuleEntry>> ruleRepo;

    /**
     * CopyOnWriteArraySet lets the fetcher iterate while callers add codes; a code that is added
     * twice is stored once.
     */
    private static transient Set<String>                  sceneCodes = new CopyOnWriteArraySet<String>();

    static {
        // Runs before the fetcher starts, so the first fetch always has a map to write into. An
        // IOException here becomes a RuntimeException, which fails class initialisation.
        loadDftRuleRepo();

        // The outer loop restarts the fetch loop after any throwable, so the thread keeps running
        // for the life of the JVM; it is a daemon, so it never keeps the JVM alive.
        Thread fetcher = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            // The flag is read on every pass, so changing it takes effect within
                            // one sleep period; the sleep runs whether or not a fetch happens.
                            if (SdkConfig.DSG_LITE_REPO_AUTO_FETCH) {
                                fetchRemoteRules();
                            }

                            // 60000 ms, so a fetch is attempted about once a minute, and the first
                            // one runs before the first sleep.
                            Thread.sleep(60000);
                        }
                    } catch (Throwable t) {
                        if (DLogUtil.isDebugOn()) {
                            DLogUtil.warn("Lite repo auto fetch failed: " + t.getMessage()
                                    + ", ignored.");
                        }
                    }
                }
            }
        }, "lite-repo-auto-fetch-thread");
        fetcher.setDaemon(true);
        fetcher.start();
    }

    /**
     * Every failure is swallowed here, so one bad pass never ends the thread. Null or empty lists
     * are skipped, so a remote reply can replace a scene's rules but never clear them.
     */
    private static void fetchRemoteRules() {
        try {
            Map<String, List<RuleEntry>> remoteRules = fetchAllRemoteRules();
            if (remoteRules != null) {
                for (Map.Entry<String, List<RuleEntry>> e : remoteRules.entrySet()) {
                    List<RuleEntry> rules = e.getValue();
                    if (rules != null && !rules.isEmpty()) {
                        ruleRepo.put(e.getKey(), rules);
                    }
                }
            }
        } catch (Throwable t) {
            if (DLogUtil.isDebugOn()) {
                DLogUtil.warn("Lite repo auto fetch failed: " + t.getMessage() + ", ignored.");
            }
        }
    }

    /**
     * Each registered scene is a separate call with 5000 ms timeouts. Null keys make invoke fall
     * back to the SdkConfig defaults. A failed result only logs, but an exception aborts the whole
     * pass, so nothing from that pass is applied. If two replies carry the same key, the later one
     * wins.
     */
    private static Map<String, List<RuleEntry>> fetchAllRemoteRules() throws Exception {
        Map<String, List<RuleEntry>> retRepo = new HashMap<String, List<RuleEntry>>();
        for (String sceneCode : sceneCodes) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("sceneCode", sceneCode);

            RiskScanResult<Map<String, List<RuleEntry>>> rst = DsgWebFacadeInvokeUtil.invoke(null,
                    null, "lite_rule_auto_fetch", params, 5000, 5000);
            if (rst.isSuccess()) {
                retRepo.putAll(rst.getData());
            } else {
                if (DLogUtil.isDebugOn()) {
                    DLogUtil.warn("Lite repo auto fetch failed: " + rst.getResultCode() + "-"
                            + rst.getErrorMsg() + ", ignored.");
                }
            }
        }

        return retRepo;
    }

    public static Set<Pair<DataType, DesensPlan>> fetchScannedRst(String sceneCode,
                                                                  DataFrom dataFrom,
                                                                  String... coordinates) {
        return null;
    }

    /**
     * The scene is registered even when it has no rules yet, so the next fetch pass will ask for
     * it.
     */
    public static Map<FastRule, DesensPlan> fetchScanAndDesensPlans(String sceneCode) {
        sceneCodes.add(sceneCode);

        List<RuleEntry> entries = resolveRuleRepo().get(sceneCode);
        if (entries == null || entries.isEmpty()) {
            // Returns null rather than an empty map; RecognizeService relies on this to fall back
            // to the default scene.
            return null;
        }

        // Insertion order follows the rule list. If two entries have equal FastRule keys, the
        // later plan replaces the earlier one.
        Map<FastRule, DesensPlan> ret = new LinkedHashMap<FastRule, DesensPlan>();
        for (RuleEntry e : entries) {
            ret.put(e.getScanRule(), e.getDesensPlan());
        }

        return ret;
    }

    /**
     * Reloads the bundled rules if setRuleRepo(null) has cleared the map.
     */
    private static Map<String, List<RuleEntry>> resolveRuleRepo() {
        if (ruleRepo == null) {
            loadDftRuleRepo();
        }

        return ruleRepo;
    }

    /**
     * Synchronized, with the null check inside, so callers that race here load the resource only
     * once.
     */
    private static synchronized void loadDftRuleRepo() {
        if (ruleRepo != null) {
            return;
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                LiteRepo.class.getResourceAsStream(BumonitorSdkConstants.DSG_SDK_RULE_REPO_EXPLODED_FILE_NAME),
                "UTF-8"))) {
            StringBuilder ruleContent = new StringBuilder();

            String line = br.readLine();
            while (line != null) {
                // Non-blank lines are joined with no separator, so the resource must still parse
                // as JSON once its line breaks are removed.
                if (StringUtil.isNotBlank(line)) {
                    ruleContent.append(line);
                }

                line = br.readLine();
            }

            List<?> l = TypeSafeSerializationUtil.toJavaList(ruleContent.toString(), Pair.class);
            // Unchecked cast: every element is assumed to hold a String scene code and a list of
            // RuleEntry.
            List<Pair<String, List<RuleEntry>>> ps = (List<Pair<String, List<RuleEntry>>>) l;

            Map<String, List<RuleEntry>> m = new ConcurrentSkipListMap<String, List<RuleEntry>>();
            for (Pair<String, List<RuleEntry>> p: ps) {
                // If the resource lists a scene code twice, the later pair wins.
                m.put(p.getLeft(), p.getRight());
            }

            // The field is set only after the map is fully built, so readers never see a
            // half-filled map.
            ruleRepo = m;
        } catch (IOException e) {
            throw new RuntimeException("Default rule repo loading failed.", e);
        }
    }

    public static Map<FastRule, DesensPlan> fetchDefaultScanAndDesensPlans() {
        // Going through fetchScanAndDesensPlans also registers the default scene for remote
        // fetching.
        return fetchScanAndDesensPlans(BumonitorSdkConstants.DSG_DEFAULT_SCENCE_CODE);
    }

    /**
     * Replaces the map as a whole; passing null makes the next read reload the bundled rules.
     */
    public static void setRuleRepo(Map<String, List<RuleEntry>> repo) {
        ruleRepo = repo;
    }
}
