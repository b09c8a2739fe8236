/*
 * Replaces a text part with the hex encoding of a MessageDigest over salt+text. Only MD5 and
 * SHA-256 are accepted. setAlgo must be called before desens. Otherwise getInstance fails, the
 * exception is logged, and the text stays as it is.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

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

@Template(name = "散列脱敏")
public class HashMasking implements DesensPlan{
    private static final long serialVersionUID = -7904833559705558731L;

    /**
     * setAlgo matches these names without regard to case and stores the spelling from this array,
     * so "sha-256" is stored as "SHA-256".
     */
    private static final String[] algos = new String[]{"MD5","SHA-256"};

    private String algo;

    private String salt;

    @Override
    public List<String> desens(ContentPart p) {
        if (p == null || p.isBlank() || !(p instanceof TextContentPart)) {
            return Collections.emptyList();
        }

        TextContentPart tcp = (TextContentPart) p;
        // Returns early for a zero-length part, so an empty string is never hashed.
        if(tcp.getLength() == 0){
            return Collections.emptyList();
        }

        try {
            MessageDigest md = MessageDigest.getInstance(algo);
            byte[] digest = md.digest((salt + tcp.getTxt()).getBytes("UTF-8"));
            // MD5 gives 16 bytes and SHA-256 gives 32 bytes, which is 32 or 64 hex characters
            // whatever the input length.
            tcp.setTxt(Hex.encodeHexString(digest));
        } catch (Exception e) {
            DLogUtil.forceError("Error when executing hash masking.", e);
        }
        return Collections.emptyList();
    }

    public String getAlgo() {
        return algo;
    }

    /**
     * Throws for a blank or unsupported name, leaving the previously set algorithm unchanged.
     */
    public void setAlgo(String algo) {
        if (StringUtil.isBlank(algo)) {
            throw new RuntimeException("Hash algorithm cannot be blank.");
        }
        for (String supported : algos) {
            if (supported.equalsIgnoreCase(algo)) {
                this.algo = supported;
                return;
            }
        }
        throw new RuntimeException("Invalid hash algorithm: " + algo);
    }

    public String getSalt() {
        return salt;
    }

    /**
     * Blank salts are stored as "", so hashing them is the same as hashing with no salt.
     */
    public void setSalt(String salt) {
        if(StringUtil.isBlank(salt)){
            this.salt = "";
            return;
        }
        this.salt = salt;
    }
}
