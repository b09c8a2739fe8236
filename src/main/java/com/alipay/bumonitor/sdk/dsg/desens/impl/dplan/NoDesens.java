/*
 * Leaves every part, null included, untouched and returns an empty list, for a template that
 * applies no masking.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.Collections;
import java.util.List;

/**
 * 该方法没有实际的脱敏动作，内容保持原样，不会被脱敏。
 */
@Template(name = "不脱敏")
public class NoDesens implements DesensPlan {

    private static final long serialVersionUID = -6103121492337077443L;

	@Override
	public List<String> desens(ContentPart part) {
		return Collections.emptyList();
	}
}
