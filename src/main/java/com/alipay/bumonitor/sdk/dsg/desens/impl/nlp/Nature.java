package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

/**
 * 词性
 */
public enum Nature
{
    /**
     * 未知词
     */
    other,
    /**
     * 时间词
     */
    t,
    /**
     * 人名
     */
    nr,
    /**
     * 地名
     */
    ns,
    /**
     * Address levels used by PlaceRecognition.combine, built as "ns" plus a level number; levels
     * 0 (country) to 8 exist, so levels outside 0 to 8 make valueOf throw.
     */
    ns0,
    ns1,
    ns2,
    ns3,
    ns4,
    ns5,
    ns6,
    ns7,
    ns8,
    /**
     * 机构名
     */
    nt,
    /**
     * 公司
     */
    ntc,
    /**
     * 其它机构
     */
    nto,
    product,
    position;

    /**
     * 词性是不是以某个前缀开头
     * 
     * @param prefix 前缀
     * @return 是否
     */
    public boolean startsWith(String prefix)
    {
        // Uses the enum name, so "ns" matches ns and every ns1 to ns8.
        return toString().startsWith(prefix);
    }

    /**
     * 词性是不是以某个前缀开头
     * 
     * @param prefix 前缀
     * @return 是否
     */
    public boolean startsWith(char prefix)
    {
        return toString().charAt(0) == prefix;
    }

    /**
     * 首字
     */
    public char firstChar()
    {
        return toString().charAt(0);
    }

    /**
     * 将字符串表示转为词性
     */
    public static Nature fromString(String name)
    {
        // Throws IllegalArgumentException for unknown names, because valueOf is case sensitive.
        return Nature.valueOf(name);
    }
}
