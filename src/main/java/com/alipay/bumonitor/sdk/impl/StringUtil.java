package com.alipay.bumonitor.sdk.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * The SDK's string helpers: blank checks, trimming, abbreviating, comparing and joining, all as
 * commons-lang3 does them.
 */
public class StringUtil extends StringUtils {
}
