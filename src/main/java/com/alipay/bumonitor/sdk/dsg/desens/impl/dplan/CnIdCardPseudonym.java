/*
 * Replaces a text with a pseudonym in the form of an ID card number, built by PseudonymGenerator
 * from four segment ranges. The segments are: an area-code prefix list loaded when the class
 * loads, a day between startDate and endDate, a zero-padded number from 000 to 999, and a final
 * digit or X. The nested DaySegRange and FormatIntSegRange supply size and nthValue for the date
 * and number segments. Any exception is logged and the text is left as it was.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ScanCommonUtil;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.dsg.util.PseudonymGenerator;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 合成假名
 *
 * 采用枚举一定输出空间并依次编码的方式合成假名。
 */
@Template(name = "身份证号假名", scope = "身份证号")
public class CnIdCardPseudonym implements DesensPlan{

    private static final long serialVersionUID = -1843903071789920142L;

    // 省份前缀
    private static List<String> cnIdPrefix = new ArrayList<String>();

    static {
        // A relative name given to Class.getResourceAsStream resolves in ScanCommonUtil's package,
        // not this class's package.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(ScanCommonUtil.class.getResourceAsStream("chinaAreaCodes.txt")))) {
            for(String line = br.readLine(); line != null; line = br.readLine()){
                if(StringUtil.isNotBlank(line)){
                    cnIdPrefix.add(line.trim());
                }
            }
        } catch (IOException e) {
            DLogUtil.forceError("init CnIdCardPseudonym error: ", e);
        }
    }

    /**
     * These are static and shared by every instance. They bound the day segment, with the end day
     * excluded.
     */
    private static String startDate = "19000101";
    private static String endDate = "20180101";

    /**
     * Passed to the generator on every call. setSalt turns blank values into "".
     */
    private String salt = "";

    @Override
    public List<String> desens(ContentPart p) {
        if(p == null || p.isBlank() || !(p instanceof TextContentPart)){
            return Collections.emptyList();
        }

        try{
            // All four ranges and the generator are rebuilt on each call from the current static
            // and instance values.
            PseudonymGenerator.SegRange first = new PseudonymGenerator.StrListSegRange(cnIdPrefix);
            PseudonymGenerator.SegRange second = new DaySegRange(startDate, endDate);
            PseudonymGenerator.SegRange third = new FormatIntSegRange(0, 999);
            // These are the eleven possible values of the final check position.
            String[] lastValue = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "X"};
            PseudonymGenerator.SegRange fourth = new PseudonymGenerator.StrListSegRange(Arrays.asList(lastValue));

            PseudonymGenerator generator = new PseudonymGenerator(salt, first, second, third, fourth);
            TextContentPart cttPart = (TextContentPart) p;
            String pseudonym = generator.getPseudonymStr(cttPart.getTxt());
            cttPart.setTxt(pseudonym);
        } catch (Exception e) {
            DLogUtil.forceError("CnIdCardPseudonym error: ", e);
        }

        return Collections.emptyList();
    }

    /**
     * A date segment over the days from `startDate` to `endDate`, with both dates in yyyyMMdd
     * form. For example, "20000101" to "20000111" has size 10, and nthValue(3) returns "20000104".
     */
    public static class DaySegRange implements PseudonymGenerator.SegRange {
        private String startDate;
        private String endDate;

        public DaySegRange(String begin, String end){
            startDate = begin;
            endDate = end;
        }

        @Override
        public BigInteger size() {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

            try {
                Date date1 = format.parse(startDate);
                Date date2 = format.parse(endDate);
                // Integer division drops any partial day in the millisecond difference. An
                // unparseable date gives size zero.
                long days = (date2.getTime() - date1.getTime()) / (1000 * 60 * 60 * 24);
                return new BigInteger(String.valueOf(days), 10);
            } catch (ParseException e) {
                return BigInteger.ZERO;
            }
        }

        @Override
        public String nthValue(BigInteger n) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            try {
                Date date1 = format.parse(startDate);
                Calendar c = Calendar.getInstance();
                c.setTime(date1);
                // Adds n days to the start date. Only indices below size() stay before the end
                // date.
                c.add(Calendar.DATE, n.intValue());
                return format.format(c.getTime());
            } catch (ParseException e) {
                return "19000101";
            }
        }
    }

    /**
     * An inclusive integer segment from `begin` to `end`, printed with at least three digits. With
     * begin=0, nthValue(7) is "007", while a value of 1000 or more prints all its digits.
     */
    public static class FormatIntSegRange implements PseudonymGenerator.SegRange {
        private long begin;
        private long end;

        public FormatIntSegRange(long begin, long end){
            this.begin = begin;
            this.end = end;
        }

        @Override
        public BigInteger size() {
            long size = end - begin + 1;
            return new BigInteger(String.valueOf(size), 10);
        }

        @Override
        public String nthValue(BigInteger n) {
            long nth = begin + n.longValue();
            return String.format("%03d", nth);
        }
    }

    /**
     * Runs the plan on one sample number and prints the pseudonym.
     */
    public static void main(String[] args){
        CnIdCardPseudonym pseudonym = new CnIdCardPseudonym();
        TextContent content = new TextContent("110101190001010000");
        ContentPart part = content.wholeAsPart();
        pseudonym.desens(part);
        System.out.println(((TextContentPart) part).getTxt());
    }

    public String getSalt() {
        return salt;
    }

    /**
     * A blank salt is stored as "", so blank and empty salts give the same pseudonyms.
     */
    public void setSalt(String salt) {
        if(StringUtil.isBlank(salt)){
            this.salt = "";
            return;
        }
        this.salt = salt;
    }
}
