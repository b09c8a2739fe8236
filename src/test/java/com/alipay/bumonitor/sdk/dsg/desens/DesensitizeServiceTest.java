/*
 * Tests DesensitizeService end to end with the default rules. It covers a whole string, a batch of
 * TextContent under the hit-rate, force and length switches, masked copies of Java beans, one
 * type's plan applied directly, interrupts arriving while a caller waits for masking, and the
 * tenant-id DesensService facade. The switches are static SdkConfig fields, and resetConfig
 * restores them after each test.
 */
package com.alipay.bumonitor.sdk.dsg.desens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SensType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SharedBiasPoint;
import com.alipay.bumonitor.sdk.impl.Pair;
import com.alipay.bumonitor.sdk.impl.SdkConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DesensitizeServiceTest {

    /**
     * One sample each for ID card, bank card, cell phone, landline, email, IP and car plate;
     * MASKED is the expected output in the same order.
     */
    private static final String TEXT = "身份证11010519491231002X，卡4111111111111111，手机13800000001，电话010-62345678，"
            + "邮箱user1@mail.example，ip 192.168.0.1，车牌京A·D12345。";

    private static final String MASKED = "身份证110105******31002X，卡411111*****11111，手机1380****001，电话010-****5678，"
            + "邮箱use***@mail.example，ip 192.***.*.*，车牌京A·***345。";

    @After
    public void resetConfig() {
        SdkConfig.DSG_SCAN_RULE_HIT_RATE = 0;
        SdkConfig.DSG_DESENS_FORCE_ON = false;
        // 26 * 100000 is the value restored after the length test lowers it to 11.
        SdkConfig.DSG_DESENS_MAX_SINGLE_TXT_LENTH = 26 * 100000;
    }

    @Test
    public void masksATextWithTheDefaultRules() {
        assertEquals(MASKED, DesensitizeService.desens("no_such_scene", TEXT));
        // An empty scene name gives the same output as an unknown one, and text of only spaces
        // comes back unchanged.
        assertEquals(MASKED, DesensitizeService.desens("", TEXT));
        assertEquals("  ", DesensitizeService.desens(null, "  "));
        // Restricting masking to EmailAddr masks only the email's local part and leaves every
        // other number as is.
        assertEquals(TEXT.replace("user1@", "use***@"), DesensitizeService.desens(null, TEXT, DataType.EmailAddr));
    }

    private static List<Content> contents(String... txts) {
        List<Content> ret = new ArrayList<Content>();
        for (String t : txts) {
            ret.add(new TextContent(t));
        }
        return ret;
    }

    private static List<String> desens(String... txts) {
        List<String> ret = new ArrayList<String>();
        // Masks the values as one batch in scene s, restricted to cell phones, and returns each
        // content's string form in input order.
        for (Content c : DesensitizeService.desens("s", contents(txts), null, DataType.CellPhoneNo)) {
            ret.add(c.toString());
        }
        return ret;
    }

    @Test
    public void masksABatchInOrderWithItsSwitches() {
        assertEquals(Arrays.asList("a 1380****001", "b", "c 1380****002", "d"),
                desens("a 13800000001", "b", "c 13800000002", "d"));

        // found in 2 of 4 values: under a hit rate of 60 the type is dropped
        SdkConfig.DSG_SCAN_RULE_HIT_RATE = 60;
        assertEquals(Arrays.asList("a 13800000001", "b", "c 13800000002", "d"),
                desens("a 13800000001", "b", "c 13800000002", "d"));
        // At a rate of 50, two hits in four values is enough, so the type is kept and the phone
        // numbers are masked.
        SdkConfig.DSG_SCAN_RULE_HIT_RATE = 50;
        assertEquals(Arrays.asList("a 1380****001", "b"), desens("a 13800000001", "b", "c 13800000002", "d").subList(0, 2));

        SdkConfig.DSG_DESENS_FORCE_ON = true;
        // When forced, even "b", which holds no phone number, is masked, and it becomes "**b".
        assertEquals(Arrays.asList("1380****001", "**b"), desens("13800000001", "b"));
        SdkConfig.DSG_DESENS_FORCE_ON = false;

        SdkConfig.DSG_DESENS_MAX_SINGLE_TXT_LENTH = 11;
        // With a limit of 11, the 11-character number is still masked but the 13-character value
        // passes through unchanged.
        assertEquals(Arrays.asList("1380****001", "a 13800000001"), desens("13800000001", "a 13800000001"));
    }

    public static class Person {
        private String phone;
        private int    age;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    @Test
    public void masksCopiesOfObjects() {
        Person p = new Person();
        p.setPhone("13800000001");
        // The int field has the same leading digits as the phone number, and the copy keeps it as
        // is.
        p.setAge(13800000);

        Person masked = DesensitizeService.desens("s", p);
        // The result is a separate masked object, and the original's phone stays unchanged.
        assertNotSame(p, masked);
        assertEquals("1380****001", masked.getPhone());
        assertEquals(13800000, masked.getAge());
        assertEquals("13800000001", p.getPhone());

        // Passing the same object twice still yields two masked entries.
        List<Person> ms = DesensitizeService.desens("s", Arrays.asList(p, p));
        assertEquals(2, ms.size());
        assertEquals("1380****001", ms.get(1).getPhone());
    }

    @Test
    public void masksDirectlyWithOneTypesPlan() {
        Pair<String, String> name = DesensitizeService.desensDirectly(null, DataType.Name, "欧阳娜娜");
        // Left is the masked text, and right is the part the plan removed, here the surname.
        assertEquals("*娜娜", name.getLeft());
        assertEquals("欧阳", name.getRight());

        // The matched province, city and district prefixes are kept, and each remaining character
        // becomes an asterisk: seven for the street and number here, and six in the next case.
        assertEquals("浙江省杭州市西湖区*******",
                DesensitizeService.desensDirectly("s", DataType.CnAddress, "浙江省杭州市西湖区文三路100号").getLeft());
        assertEquals("北京市朝阳区******",
                DesensitizeService.desensDirectly("s", DataType.CnAddress, "北京市朝阳区建国路88号").getLeft());
        // a country name before the address, and a word kept back that then matches no place
        assertEquals("中国浙江省杭州市西湖区*******",
                DesensitizeService.desensDirectly("s", DataType.CnAddress, "中国浙江省杭州市西湖区文三路100号").getLeft());
        assertEquals("过了桥就到杭州市西湖区",
                DesensitizeService.desensDirectly("s", DataType.CnAddress, "过了桥就到杭州市西湖区").getLeft());
    }

    /**
     * Interrupts the caller once it waits for the masking, then lets the masking go on a little
     * later.
     */
    private static void interruptWhenWaiting(Thread caller) {
        // Waits up to 10 seconds for the caller to reach WAITING, then interrupts it, and
        // interrupts it even if it never got there.
        long end = System.currentTimeMillis() + 10000;
        while (caller.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        caller.interrupt();
        try {
            // The 300 ms pause gives the interrupted caller time to react before the masking work
            // continues.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class SlowPerson extends Person {
        /**
         * The field is read and cleared in one step, so only the first getPhone call interrupts.
         * It is volatile because getPhone may run on a thread other than the test's.
         */
        static volatile Thread caller;

        @Override
        public String getPhone() {
            Thread c = caller;
            caller = null;
            if (c != null) {
                interruptWhenWaiting(c);
            }
            return super.getPhone();
        }
    }

    @Test
    public void aCallerInterruptedWhileWaitingGetsAllMaskedAndKeepsItsInterrupt() {
        final Thread caller = Thread.currentThread();
        // setSubText is overridden so the caller is interrupted just before the masked text is
        // written back.
        TextContent slow = new TextContent("手机13800000001") {
            @Override
            public void setSubText(String txt, SharedBiasPoint startIdx, SharedBiasPoint endIdx) {
                interruptWhenWaiting(caller);
                super.setSubText(txt, startIdx, endIdx);
            }
        };
        DesensitizeService.desens("s", Arrays.<Content>asList(slow), null);
        // Thread.interrupted checks and clears the flag, so the second half starts uninterrupted,
        // and the content is still fully masked.
        assertTrue(Thread.interrupted());
        assertEquals("手机1380****001", slow.getContent());

        SlowPerson p = new SlowPerson();
        p.setPhone("13800000001");
        // Set just before the call, so the first getPhone during masking fires the interrupt.
        SlowPerson.caller = caller;
        List<SlowPerson> ms = DesensitizeService.desens("s", Arrays.asList(p));
        assertTrue(Thread.interrupted());
        assertEquals("1380****001", ms.get(0).getPhone());
    }

    @Test
    public void theTenantApiReachesTheSameResults() {
        // Tenant id -1 gives the same default masking as the scene-based calls.
        assertEquals(MASKED, DesensService.desens(-1L, TEXT));
        assertEquals(TEXT.replace("13800000001", "1380****001"), DesensService.desens(-1L, TEXT, SensType.CellPhoneNo));
        assertEquals("192.***.*.*", DesensService.desensDirectly(null, SensType.Ip, "192.168.0.1").getLeft());
    }
}
