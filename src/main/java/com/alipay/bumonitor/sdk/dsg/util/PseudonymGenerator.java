/*
 * Turns an input string into a pseudonym built from a fixed sequence of segments: integer ranges,
 * character ranges or string lists. The MD5 digest of salt plus input is read as a non-negative
 * integer and used as a mixed-radix number, each segment taking one digit in its own base and
 * turning it into text. The same salt and input give the same pseudonym, and there are at most as
 * many distinct results as the product of the segment sizes.
 */
package com.alipay.bumonitor.sdk.dsg.util;

import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

public class PseudonymGenerator {

    private SegRange[]        segRanges;
    private BigInteger        size = BigInteger.ZERO;
    private String            salt = "";

    public PseudonymGenerator(String salt, SegRange... segRanges) {
        // Blank salts are ignored, so the input is hashed alone.
        if (StringUtil.isNotBlank(salt)) {
            this.salt = salt;
        }
        this.segRanges = segRanges;

        // size becomes the product of the segment sizes, e.g. 0..9 and a..z give 10 × 26 = 260;
        // with no segments it stays zero and the result is an empty string.
        for (int i = 0; i < segRanges.length; i++) {
            if (size == BigInteger.ZERO) {
                size = segRanges[i].size();
            } else {
                size = segRanges[i].size().multiply(size);
            }
        }
    }

    public String getPseudonymStr(String value) {
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((salt + value).getBytes("UTF-8"));
            // Signum 1 makes the 128-bit digest non-negative, so mod and divide yield digits in
            // range.
            BigInteger md5 = new BigInteger(1, digest);
            StringBuilder sb = new StringBuilder();
            BigInteger tmpSize = size;
            for (int i = 0; i < segRanges.length; i++) {
                // The digest is first reduced below the total size, then each segment takes the
                // remainder and passes the quotient on; e.g. with sizes 10 and 26 and reduced
                // value 137, segment one gets 7 and segment two gets 13.
                md5 = md5.mod(tmpSize);
                String nth = segRanges[i].nthValue(md5.mod(segRanges[i].size()));
                sb.append(nth);

                md5 = md5.divide(segRanges[i].size());
                tmpSize.divide(segRanges[i].size());
            }

            return sb.toString();
        } catch (Exception e) {

            // Any failure is logged and the input is returned unchanged, including the
            // ArithmeticException that mod throws for a zero-size segment.
            DLogUtil.forceError("get pseudonym str error: ", e);
            return value;
        }
    }

    /**
     * Maps an index from 0 to size() minus 1 to its text; the generator passes only indexes in
     * that range.
     */
    public interface SegRange{
        BigInteger size();

        String nthValue(BigInteger n);
    }

    public static class IntSegRange implements SegRange{

        private long begin;
        private long end;

        public IntSegRange(long begin, long end) {
            this.begin = begin;
            this.end = end;
        }

        @Override
        public BigInteger size() {
            // Both ends are inclusive, so 1..12 has size 12 and index 0 maps to 1.
            long size = end - begin + 1;
            return new BigInteger(String.valueOf(size), 10);
        }

        @Override
        public String nthValue(BigInteger n) {
            long nth = begin + n.longValue();
            return String.valueOf(nth);
        }
    }
    
    public static class CharSegRange implements SegRange{

        private long begin;
        private long end;

        public CharSegRange(long begin, long end) {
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
            // Values are character codes cast to char, e.g. begin 'a' (97) with index 2 gives c.
            char nth = (char) (begin + n.longValue());
            return String.valueOf(nth);
        }
    }

    public static class StrListSegRange implements SegRange{

        private List<String> values;

        public StrListSegRange(List<String> values) {
            this.values = values;
        }

        @Override
        public BigInteger size() {
            return new BigInteger(String.valueOf(values.size()), 10);
        }

        @Override
        public String nthValue(BigInteger n) {
            // The index is below values.size(), so intValue loses nothing.
            int index = n.intValue();
            return values.get(index);
        }
    }
}
