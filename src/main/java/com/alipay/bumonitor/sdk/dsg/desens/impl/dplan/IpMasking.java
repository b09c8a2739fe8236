/*
 * Overwrites the text of a text part with a masked address. Everything before the first ':', '.'
 * or '-' is kept, every such delimiter is kept, and all other characters after it become '*'.
 * Non-text or blank parts are left alone, and both return paths give an empty list.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.dplan;

import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.Template;

import java.util.Collections;
import java.util.List;

/**
 * ip/mac地址脱敏，保留第一个分隔符之前的内容及所有分隔符，其余字符替换为*. <br/>
 * 1、ipv4脱敏的逻辑如下：</br>
 *      原始:192.168.0.1 ====> 脱敏后:192.***.*.*
 * 2、ipv6脱敏的逻辑如下：</br>
 *      原始:fe80:0000:0000:0000:0145:cc52:ccb8:00c1 ====> 脱敏后:fe80:****:****:****:****:****:****:****
 */
@Template(name = "ip/mac脱敏", scope = {"IP", "mac地址"})
public class IpMasking implements DesensPlan{
    private static final long serialVersionUID = 5002845642603125507L;

    @Override
	public List<String> desens(ContentPart part) {
		if(part == null || !(part instanceof TextContentPart) || part.isBlank()) {
			return Collections.emptyList();
		}
		
		String ip = ((TextContentPart) part).getTxt();
		StringBuilder sb = new StringBuilder(ip.length());
		boolean deliPassed = false;
		for(int i = 0; i < ip.length(); i++) {
			char c = ip.charAt(i);
			if(c == ':' || c == '.' || c == '-') {
				sb.append(c);
				deliPassed = true;
			}else {
				if(!deliPassed) {
					sb.append(c);
				}else {
					sb.append('*');
				}
			}
		}
		((TextContentPart) part).setTxt(sb.toString());

		return Collections.emptyList();
	}
    

}
