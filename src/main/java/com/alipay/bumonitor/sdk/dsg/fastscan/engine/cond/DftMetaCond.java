/*
 * Decides whether a column's metadata satisfies one configured rule, without reading any content.
 * exe builds a subject string from the ContentMeta: the bare column name, or the
 * project.table.column path. It then tests that subject against param by exact equality, regex
 * find, or substring containment. A blank param or an unrecognised compareType makes every check
 * fail. The regex is compiled from param on first regex use and cached on the instance.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond;

import com.alipay.bumonitor.sdk.dsg.ContentMeta;
import com.alipay.bumonitor.sdk.dsg.DataFrom;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.MetaOnlyCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateConfig;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.UIType;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * 列名条件
 */
@Template(name = "默认的MetaCondition")
public class DftMetaCond extends MetaOnlyCondition {

    private static final long       serialVersionUID   = -1845588598774851853L;

    public static final String      META_TYPE_NAME     = "name";
    public static final String      META_TYPE_GUID     = "guid";

    public static final String      COMPARE_TYPE_EQUAL = "equal";
    public static final String      COMPARE_TYPE_REQEXP = "regexp";
    public static final String      COMPARE_TYPE_CONTAIN = "contain";

    /**
     * name: 列名<br>
     * guid: 全量guid
     */
    @TemplateConfig(name = "比较类型", required = true, type = UIType.text)
    private String                  metaType;
    /**
     * equal: 相等<br/>
     * regexp：正则比较<br/>
     * contain: 包含
     */
    @TemplateConfig(name = "比较运算符", required = true, type = UIType.select, options = { COMPARE_TYPE_EQUAL,
            COMPARE_TYPE_REQEXP, COMPARE_TYPE_CONTAIN })
    private String                  compareType;
    /**
     * Operand of every comparison; for regexp it is compiled as a java.util.regex pattern.
     */
    @TemplateConfig(name = "参数", required = true, type = UIType.text)
    private String                  param;

    /***
     * 正则对象
     */
    private Pattern pattern;

    public DftMetaCond() {

    }

    public DftMetaCond(String metaType, String compareType, String param) {
        super();
        this.metaType = metaType;
        this.compareType = compareType;
        this.param = param;
    }

    /**
     * sessionContext is never read, so callers may pass null, as main does.
     */
    @Override
    public boolean exe(ContentMeta meta, Map<String, Object> sessionContext) {
        // Rejecting a blank param first also keeps getPattern from returning null below.
        if (StringUtil.isBlank(param)) {
            return false;
        }

        // With an unrecognised metaType the subject stays empty. equal and contain then fail
        // against the non-blank param, but a regex that can match the empty string still succeeds.
        String context = "";
        if (StringUtil.equals(metaType, META_TYPE_NAME)) {
            context = meta.getColumn();
        } else if (StringUtil.equals(metaType, META_TYPE_GUID)) {
            context = meta.getProject() + "." + meta.getTable() + "." + meta.getColumn();
        }

        if (StringUtil.equals(COMPARE_TYPE_EQUAL, compareType)) {
            return StringUtil.equals(context, param);
        } else if (StringUtil.equals(COMPARE_TYPE_REQEXP, compareType)) {
            // find() succeeds on any matching substring, so matching the whole subject needs ^ and
            // $ in param.
            return getPattern().matcher(context).find();
        } else if (StringUtil.equals(COMPARE_TYPE_CONTAIN, compareType)) {
            return context.contains(param);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "默认的MetaCondition" + ", metaType:" + metaType + ", compareType:" + compareType + ", param:"
                + param;
    }

    @Override
    public DataType dataType() {
        // Returns null, so no sensitive data type is attached to this metadata-only condition.
        return null;
    }

    /**
     * Double-checked lazy compile. The first read skips the lock once a pattern is cached, and the
     * second read inside the lock keeps two threads from both compiling. An invalid expression
     * throws PatternSyntaxException on the first regex evaluation.
     */
    private Pattern getPattern() {
        if (this.pattern != null) {
            return this.pattern;
        }

        if (StringUtil.isBlank(param)) {
            return null;
        }

        synchronized (this) {
            if (this.pattern != null) {
                return this.pattern;
            }
            this.pattern = Pattern.compile(param);
            return this.pattern;
        }
    }

    public String getMetaType() {
        return metaType;
    }

    public void setMetaType(String metaType) {
        this.metaType = metaType;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParam() {
        return param;
    }

    /**
     * With the pattern ^124124\..*124124\.6666$, metaA's subject 12412444.000124124.6666 fails
     * because "44" follows the leading 124124 instead of a dot, so it prints false. metaB's
     * subject 124124.000124124.6666 matches, so it prints true.
     */
    public static void main(String[] args) {
        String pat = "^124124\\..*124124\\.6666$";
        DftMetaCond dftMetaCond = new DftMetaCond();
        dftMetaCond.setParam(pat);
        dftMetaCond.setMetaType(DftMetaCond.META_TYPE_GUID);
        dftMetaCond.setCompareType(DftMetaCond.COMPARE_TYPE_REQEXP);
        String a = "12412444.000124124.6666";
        String b = "124124.000124124.6666";
        ContentMeta metaA = new ContentMeta(DataFrom.odps, "12412444", "000124124", "6666");
        ContentMeta metaB = new ContentMeta(DataFrom.odps, "124124", "000124124", "6666");
        System.out.println(dftMetaCond.exe(metaA, null));
        System.out.println(dftMetaCond.exe(metaB, null));
    }

}
