/*
 * Matches a user-configured java.util.regex expression against an event's text content and records
 * each hit. execute resolves the cached pattern and collects every find() match as a
 * TextContentPart, with offsets mapped through the content's SharedBias. It returns true when
 * anything matched. The parts are kept in sessionContext only when the dataType setting names a
 * custom type. setRegExp invalidates the compiled pattern, while setPattern installs one directly.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine.cond;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBias;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateConfig;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.UIType;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 正则匹配
 */
@Template(name = "正则式匹配")
public class RegExpCondition extends FastCondition {

    private static final long serialVersionUID = 4224140916126481665L;

    /**
     * 正则
     */
    @TemplateConfig(name = "正则式", desc = "采用java正则语法，若要表示“包含”匹配，则无须首尾加'^'和'$'，若想表示全字段匹配，则首尾加上'^'和'$'", type = UIType.text)
    private String                  regExp;

    /**
     * Name of a custom sensitive data type; when it is null or blank, matches are reported but not
     * stored.
     */
    @TemplateConfig(name = "自定义类型", desc = "自定义的敏感数据类型", type = UIType.text)
    private String dataType;

    /***
     * 正则对象
     */
    private Pattern pattern;

    @Override
    public boolean execute(FastEvent event, Map<String, Object> sessionContext) {

        // event is dereferenced before any check, so callers must pass a non-null event.
        Content c = event.getContent();
        if (c == null || !(c instanceof TextContent)) {
            return false;
        }

        String str = ((TextContent) c).getContent();
        if (StringUtil.isBlank(str)) {
            return false;
        }

        Pattern pattern = resolvePattern();
        // With no expression configured, nothing can match.
        if (pattern == null) {
            return false;
        }
        
        Matcher m = pattern.matcher(str);
        List<ContentPart> parts = new ArrayList<ContentPart>();
        while (m.find()) {
            SharedBias sb = ((TextContent) c).getSharedBias();
            parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
        }
        if (!parts.isEmpty()) {
            // dataType() is null when no custom type is configured. The match then counts without
            // storing the parts.
            if (dataType() != null) {
                sessionContext.put(dataType().getType(), parts);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 生成Pattern
     */
    public Pattern resolvePattern() {
        // Double-checked lazy compile; the unsynchronized first read lets later calls skip the
        // lock. setRegExp clears the cached pattern, so a new regExp is compiled on the next call.
        if (this.pattern != null) {
            // A pattern installed with setPattern is returned here even when regExp is blank.
            return this.pattern;
        }

        if (StringUtil.isBlank(regExp)) {
            return null;
        }

        synchronized (this) {
            if (this.pattern == null) {
                // An invalid regExp makes Pattern.compile throw PatternSyntaxException, which
                // surfaces from execute on first use.
                this.pattern = Pattern.compile(getRegExp());
            }
        }

        return this.pattern;
    }

    @Override
    public String toString() {
        // String.valueOf turns a null regExp into "null" before StringUtil.abbreviate shortens it
        // with a limit of 100.
        return "正则式匹配" + StringUtil.abbreviate(String.valueOf(getRegExp()), 100);
    }

    @Override
    public DataType dataType() {
        if (dataType != null && !StringUtil.isBlank(dataType)) {
            // A new DataType is built on every call, so execute creates two of them whenever it
            // stores matches.
            return new DataType(dataType);
        }
        return null;
    }

    public String getRegExp() {
        return regExp;
    }

    public void setRegExp(String regExp) {
        this.regExp = regExp;
        this.pattern = null;
    }

    public Pattern getPattern() {
        return pattern;
    }

    /**
     * Replaces the cached pattern without changing regExp, so resolvePattern keeps returning it
     * until setRegExp clears it.
     */
    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }
}
