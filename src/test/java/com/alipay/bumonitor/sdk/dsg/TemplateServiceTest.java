/*
 * Checks TemplateService's built-in catalogue: the twelve data types that have a default condition
 * template, the string form of the email template, and the desensitization plans offered for email
 * addresses, compared by simple class name.
 */
package com.alipay.bumonitor.sdk.dsg;

import static org.junit.Assert.assertEquals;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class TemplateServiceTest {

    @Test
    public void listsTheTemplates() {
        Map<DataType, FastCondition> conds = TemplateService.getDefaultConditionTemplate();
        assertEquals(new HashSet<DataType>(Arrays.asList(DataType.CnIdCardNo, DataType.BankCardNo,
                DataType.CellPhoneNo, DataType.CnPhoneNo, DataType.EmailAddr, DataType.Ip, DataType.Mac,
                DataType.CnCarPlateNo, DataType.CnPostCode, DataType.Name, DataType.CnAddress, DataType.CnCompany)),
                conds.keySet());
        // The email template's condition prints as "email".
        assertEquals("email", conds.get(DataType.EmailAddr).toString());

        Set<String> plans = new HashSet<String>();
        // Plans are collected into a set of simple names, so their order and any repeats in the
        // returned list do not affect the assertion.
        for (DesensPlan p : TemplateService.getDesensPlan(DataType.EmailAddr)) {
            plans.add(p.getClass().getSimpleName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("BxAxMasking", "BxMxAxMasking", "DefaultDesens", "HashMasking",
                "NoDesens", "EmailMasking", "EmailPseudonym")), plans);
    }
}
