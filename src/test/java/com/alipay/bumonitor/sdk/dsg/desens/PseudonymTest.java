package com.alipay.bumonitor.sdk.dsg.desens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.CnIdCardPseudonym;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.EmailPseudonym;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.NamePseudonym;

import org.junit.Test;

public class PseudonymTest {

    private static String apply(DesensPlan p, String txt) {
        TextContent t = new TextContent(txt);
        p.desens(t.wholeAsPart());
        return t.getContent();
    }

    private static String idCard(String salt, String id) {
        CnIdCardPseudonym p = new CnIdCardPseudonym();
        p.setSalt(salt);
        return apply(p, id);
    }

    private static String name(String salt, String name) {
        NamePseudonym p = new NamePseudonym();
        p.setSalt(salt);
        return apply(p, name);
    }

    private static String email(String salt, String email) {
        EmailPseudonym p = new EmailPseudonym();
        p.setSalt(salt);
        return apply(p, email);
    }

    @Test
    public void sameInputAndSaltGiveTheSamePseudonym() {
        String id = idCard("s1", "11010519491231002X");
        assertEquals(id, idCard("s1", "11010519491231002X"));
        assertNotEquals(id, idCard("s2", "11010519491231002X"));
        assertEquals(18, id.length());
        assertTrue(id, id.matches("(110000|110101|110102|110105|110108|310000|310101|310115|320000|320100|320102"
                + "|330000|330100|330106|440000|440100|440106|440300|440305|510000|510100|510104)\\d{11}[0-9X]"));

        String n = name("s1", "张杰");
        assertEquals(n, name("s1", "张杰"));
        assertNotEquals(n, name("s2", "张杰"));
        assertEquals(3, n.length());

        String e = email("", "demo.user@mail.example");
        assertEquals(e, email("", "demo.user@mail.example"));
        assertNotEquals(e, email("s", "demo.user@mail.example"));
        assertTrue(e, e.matches("[0-9a-f]+@[a-z]{3}\\.com"));
        // salt and address longer than the pseudonym's 40 characters
        e = email("0123456789abcdef", "demo.user.name@mail.example.org");
        assertTrue(e, e.matches("[0-9a-f]{32}@[a-z]{3}\\.com"));
    }
}
