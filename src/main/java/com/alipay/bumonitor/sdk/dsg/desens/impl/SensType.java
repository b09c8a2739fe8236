/*
 * Enumerates detectable kinds of sensitive data, each of which finds its occurrences in content,
 * names its DataType and may produce a replacement value. Extraction reads the string of a
 * TextContent and scans it with a ScanCommonUtil pattern or a named-entity model. It optionally
 * validates each hit and wraps each accepted hit as a TextContentPart whose start and end points
 * belong to the content's SharedBias. Precedence between kinds defaults to declaration order, with
 * explicit overrides for the ID card and bank card pair.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Nature;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NerModelService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl.FinanceEntityModelx3;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

/** 敏感（隐私）数据类型定义。 */

@Deprecated
public enum SensType {
    /** 身份证号（中华人民共和国）。 */
    CnIdCardNo {
        // Null, non-TextContent and blank input all return null, so callers must tell null apart
        // from an empty list, which means text with no accepted hits.
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                Matcher m = ScanCommonUtil.cnIdPat.matcher(str);
                // The list is created only after the input checks, so valid text without accepted
                // hits returns this empty list.
                List<ContentPart> parts = new ArrayList<>();
                // Each find resumes where the previous match ended, so hits of one kind never
                // overlap each other.
                while (m.find()) {
                    String matched = m.group();
                    // Shape alone is not enough: a hit that fails cnIdCardNoCheck is skipped and
                    // produces no part.
                    if (ScanCommonUtil.cnIdCardNoCheck(matched) == false) {
                        continue;
                    }
                    // Matcher offsets index the raw string; turning them into points on the
                    // content's SharedBias ties the span to biases recorded there, which
                    // TextContentPart resolves when measuring length.
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 身份证号假名生成。
            return null;
        }

        // Each constant's toDataType links it to a DataType constant, whose numeric order is a
        // separate value from this enum's ordinal order.
        @Override
        public DataType toDataType() {
            return DataType.CnIdCardNo;
        }

        // Declaration order already ranks CnIdCardNo ahead of BankCardNo; this override fixes that
        // pairing independently of constant order and leaves every other comparison to ordinal
        // order.
        @Override
        public boolean priorTo(SensType that) {
            if (SensType.BankCardNo.equals(that)) {
                return true;
            }
            return super.priorTo(that);
        }
    },
    /** 存款帐号、信用卡号。 */
    BankCardNo {
        // Same flow as CnIdCardNo, with bankCardPat as the pattern and checkBankCardNo as the
        // filter.
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String txt = ((TextContent) c).getContent();
                if (StringUtil.isBlank(txt)) {
                    return null;
                }
                Matcher m = ScanCommonUtil.bankCardPat.matcher(txt);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    String matched = m.group();
                    if (!ScanCommonUtil.checkBankCardNo(matched)) {
                        continue;
                    }
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 信用卡号假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.BankCardNo;
        }

        // Counterpart of CnIdCardNo.priorTo, so the two answers agree: an ID card number outranks
        // a bank card number from either side.
        @Override
        public boolean priorTo(SensType that) {
            if (SensType.CnIdCardNo.equals(that)) {
                return false;
            }
            return super.priorTo(that);
        }
    },
    /** （中华人民共和国）手机号。 */
    CellPhoneNo {
        // Every cnCellPhonePat hit becomes a part; unlike the ID and bank card kinds there is no
        // second validation step.
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                Matcher m = ScanCommonUtil.cnCellPhonePat.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        // Leaves the input as it is for null, non-text or blank content, and for text the check
        // below rejects.
        @Override
        public Content pseudonymFor(Content orig) {
            if (orig == null || orig instanceof TextContent == false || orig.isBlank()) {
                return orig;
            }
            TextContent tc = (TextContent) orig;
            String ctt = tc.getContent();
            // The whole text must pass cnPhoneCheck, the same validator CnPhoneNo.extract uses,
            // before it is replaced.
            if (!ScanCommonUtil.cnPhoneCheck(ctt)) return orig;
            // A new TextContent holding a random mobile number is returned, so orig itself is
            // never changed.
            return new TextContent(ScanCommonUtil.genRandomMobileNo());
        }

        @Override
        public DataType toDataType() {
            return DataType.CellPhoneNo;
        }
    },
    /** 电子邮件帐号。 */
    EmailAddr {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                // emailPat is a com.google.re2j pattern, so the RE2J Matcher type is used here
                // instead of java.util.regex; every hit is kept.
                com.google.re2j.Matcher m = ScanCommonUtil.emailPat.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 邮箱 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.EmailAddr;
        }
    },
    /** IP地址。 */
    Ip {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                Matcher m = ScanCommonUtil.ipPat.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    // Hits rejected by checkIp are skipped, so a pattern match alone does not make
                    // an IP part.
                    if (!ScanCommonUtil.checkIp(m.group())) {
                        continue;
                    }
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO ip 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.Ip;
        }
    },
    /** Mac地址。 */
    Mac {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                Matcher m = ScanCommonUtil.macPat.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                // Every macPat hit becomes a part with no further check.
                while (m.find()) {
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO mac 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.Mac;
        }
    },
    /** 中华人民共和国机动车号码。 */
    CnCarPlateNo {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                // carPlateNumPatPre is an RE2J pattern; its hits are only candidates until both
                // checks below accept them.
                com.google.re2j.Matcher m = ScanCommonUtil.carPlateNumPatPre.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    // cnCarPlateAfterCharCheck gets the full text and the live matcher, not just
                    // the match, and runs first; through short-circuit evaluation cnCarPlateCheck
                    // sees only hits it accepted.
                    if (ScanCommonUtil.cnCarPlateAfterCharCheck(str, m) && ScanCommonUtil.cnCarPlateCheck(m.group())) {
                        SharedBias sb = ((TextContent) c).getSharedBias();
                        parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                    }
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 车牌号 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.CnCarPlateNo;
        }
    },
    /** 中华人民共和国电话号码。 */
    CnPhoneNo {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                // cnPhonePatPre only proposes candidates; cnPhoneCheck decides which ones become
                // parts.
                Matcher m = ScanCommonUtil.cnPhonePatPre.matcher(str);
                List<ContentPart> parts = new ArrayList<>();
                while (m.find()) {
                    if (!ScanCommonUtil.cnPhoneCheck(m.group())) {
                        continue;
                    }
                    SharedBias sb = ((TextContent) c).getSharedBias();
                    parts.add(new TextContentPart((TextContent) c, sb.pointAt(m.start()), sb.pointAt(m.end())));
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 电话号码 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.CnPhoneNo;
        }
    },
    /** 姓名。 */
    Name {
        // No scanning is done: the whole content becomes one part via wholeAsPart, so c must not
        // be null here.
        @Override
        public List<ContentPart> extract(Content c) {
            // TODO 姓名提取。
            return Collections.singletonList(c.wholeAsPart());
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 姓名 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.Name;
        }
    },
    /**
     * Finds spans with the named-entity model rather than a regex, keeping terms by the nature
     * prefix below.
     */
    CnName {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                // A new FinanceEntityModelx3 is constructed on every call instead of being reused.
                NerModelService modelService = new FinanceEntityModelx3();
                // predict covers the whole string; only terms passing the nature test below become
                // parts.
                List<Term> termList = modelService.predict(str);
                List<ContentPart> parts = new ArrayList<>();
                for (Term term : termList) {
                    // startsWith accepts any nature whose text begins with Nature.nr's text, not
                    // only an exact match.
                    if (term.nature.startsWith(Nature.nr.toString())) {
                        SharedBias sb = ((TextContent) c).getSharedBias();
                        // The end point is term.offset plus the term length, giving the same
                        // start-inclusive, end-exclusive span that regex hits produce.
                        parts.add(new TextContentPart((TextContent) c, sb.pointAt(term.offset), sb.pointAt(term.offset + term.length())));
                    }
                }
                return parts;
            }

        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 姓名 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.Name;
        }
    },
    /**
     * Same model-driven flow as CnName, keeping terms whose nature begins with Nature.ns.
     */
    CnAddress {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                NerModelService modelService = new FinanceEntityModelx3();
                List<Term> termList = modelService.predict(str);
                List<ContentPart> parts = new ArrayList<>();
                for (Term term : termList) {
                    if (term.nature.startsWith(Nature.ns.toString())) {
                        SharedBias sb = ((TextContent) c).getSharedBias();
                        parts.add(new TextContentPart((TextContent) c, sb.pointAt(term.offset), sb.pointAt(term.offset + term.length())));
                    }
                }
                return parts;
            }
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 地址 假名生成
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.CnAddress;
        }
    },
    /**
     * Same flow again, keeping terms whose nature begins with Nature.ntc.
     */
    CnCompany {
        @Override
        public List<ContentPart> extract(Content c) {
            if (c == null || c instanceof TextContent == false) {
                return null;
            } else {
                String str = ((TextContent) c).getContent();
                if (StringUtil.isBlank(str)) {
                    return null;
                }
                NerModelService modelService = new FinanceEntityModelx3();
                List<Term> termList = modelService.predict(str);
                List<ContentPart> parts = new ArrayList<>();
                for (Term term : termList) {
                    if (term.nature.startsWith(Nature.ntc.toString())) {
                        SharedBias sb = ((TextContent) c).getSharedBias();
                        parts.add(new TextContentPart((TextContent) c, sb.pointAt(term.offset), sb.pointAt(term.offset + term.length())));
                    }
                }
                return parts;
            }

        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO 公司 假名生成
            return null;
        }

        @Override
        public DataType toDataType() {
            return DataType.CnCompany;
        }
    },
    /**
     * Catch-all kind: like Name, extract hands back the whole content as one part via wholeAsPart.
     */
    Other {

        @Override
        public List<ContentPart> extract(Content c) {
            // Input is not checked, so a null c fails here instead of returning null as the
            // scanning kinds do.
            return Collections.singletonList(c.wholeAsPart());
        }

        @Override
        public Content pseudonymFor(Content orig) {
            // TODO other 假名生成。
            return null;
        }

        @Override
        public DataType toDataType() {
            return null;
        }
    }

    ;
    /**
     * 从内容中提取敏感（隐私）数据。
     * 
     * @param c 对象实例。
     * @return 提取出的敏感（隐私）数据内容项列表。
     */
    public abstract List<ContentPart> extract(Content c);

    /**
     * 类型优先级逻辑（一般规则：识别规则覆盖能力越强优先级越高，也就是说其他类型的分类实际上只是输出处理不同的需求）。
     * 
     * @param that 是否先于此对象。
     * @return true：当前类型优先 false：当前类型靠后。
     */
    public boolean priorTo(SensType that) {
        // Enum compareTo compares ordinals, so a constant declared earlier is prior: CnIdCardNo
        // (ordinal 0) is prior to Ip (ordinal 4); a null argument throws NullPointerException.
        return this.compareTo(that) < 0;
    }

    /**
     * 对部分数据类型（姓名、邮箱等）进行假名替换。
     * 
     * @param c 原对象实例。
     * @return 已经完成部分敏感内容假名化替换处理的对象实例。
     */
    public abstract Content pseudonymFor(Content c);

    /**
     * The mapping to DataType is not one-to-one: Name and CnName both return DataType.Name, Other
     * returns null, and DataType.CnPostCode has no constant here.
     */
    public abstract DataType toDataType();
}
