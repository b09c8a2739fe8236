/*
 * Replaces an email text with an MD5-based pseudonym. The 32 hex characters of the digest of
 * salt+text are followed by one of ten fixed hosts, chosen by the digest's last byte. Only the
 * tail of that 40-character string is kept, cut to the length of salt+text. Any exception is
 * logged and the text is left unchanged.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.Hex;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

/**
 * 合成假名
 *
 * 采用枚举一定数量的域名并使用哈希的方式合成假名。
 */
@Template(name = "邮箱假名", scope = "邮箱")
public class EmailPseudonym implements DesensPlan {
    private static final long serialVersionUID = 8597883146329751087L;

    /**
     * A host is picked as lastByte % hosts.length, so adding or reordering entries changes the
     * host for existing inputs.
     */
    private static String[] hosts = new String[]{
            "@abc.com",
            "@czq.com",
            "@qwe.com",
            "@ijn.com",
            "@xyz.com",
            "@mng.com",
            "@rfv.com",
            "@cde.com",
            "@fgh.com",
            "@tyu.com"
    };

    private String salt = "";

    @Override
    public List<String> desens(ContentPart p){
        if(p == null || p.isBlank() || !(p instanceof TextContentPart)){
            return Collections.emptyList();
        }

        try {
            TextContentPart cttPart = (TextContentPart) p;
            MessageDigest md = MessageDigest.getInstance("MD5");
            String content = salt + cttPart.getTxt();
            // UTF-8 encoding makes the digest independent of the platform's default charset.
            byte[] digest = md.digest(content.getBytes("UTF-8"));
            String md5Str = Hex.encodeHexString(digest);

            // The last two hex digits are the final digest byte, with a value from 0 to 255. For
            // "ff", 255 % 10 = 5 selects "@mng.com".
            long md5Long = Long.parseLong(md5Str.substring(md5Str.length() - 2), 16);

            String pseudonymStr = md5Str + hosts[(int)(md5Long % hosts.length)];

            // The length taken is that of salt + text, so a nonempty salt makes the output longer
            // than the original, up to the whole 40 chars of hex plus host.
            cttPart.setTxt(pseudonymStr.substring(Math.max(0, pseudonymStr.length() - content.length())));
        }catch (Exception e){
            DLogUtil.forceError("EmailPseudonym error, ", e);
        }
        return Collections.emptyList();
    }

    /**
     * Runs the plan on one sample address and prints the pseudonym.
     */
    public static void main(String[] args){
        EmailPseudonym emailPseudonym = new EmailPseudonym();
        TextContent content = new TextContent("demo.user@mail.example");
        ContentPart part = content.wholeAsPart();
        emailPseudonym.desens(part);
        System.out.println(((TextContentPart) part).getTxt());
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        if(StringUtil.isBlank(salt)){
           this.salt = "";
           return;
        }
        this.salt = salt;
    }
}
