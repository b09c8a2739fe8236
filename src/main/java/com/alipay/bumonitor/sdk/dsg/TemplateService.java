/*
 * Finds template classes through LogicTemplateClassLoader, reads each class's TemplateMeta, and
 * creates instances of those tagged as condition or desensplan templates. Both lookups rescan and
 * create new instances on every call, so nothing is cached or shared between calls. A class that
 * fails to instantiate is logged and skipped, and the scan goes on.
 */
package com.alipay.bumonitor.sdk.dsg;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastCondition;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.LogicTemplateClassLoader;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateMeta;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateReflectingUtil;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.template.TemplateType;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateService {

	/**
	 * Keys each condition by its own dataType(). If two classes report the same type, the one
	 * reached later in the set's iteration wins. Conditions whose dataType() is null are left out.
	 */
	public static Map<DataType, FastCondition> getDefaultConditionTemplate() {
		Set<Class<?>> templates = LogicTemplateClassLoader.listAllTemplateClasses();
		Map<DataType, FastCondition> name2Condition = new HashMap<>();
		for (Class<?> cls : templates) {
			TemplateMeta meta = TemplateReflectingUtil.getTemplateMeta(cls);
			if (meta == null)
				continue;
			for (TemplateType type : meta.getType()) {
				if (type.equals(TemplateType.condition)) {
					try {
						// Needs an accessible no-arg constructor. A class tagged as condition that
						// is not a FastCondition fails this cast and is logged in the catch below.
						FastCondition condition = (FastCondition) cls.newInstance();
						if (condition.dataType() != null) {
							name2Condition.put(condition.dataType(), condition);
						}
					} catch (Exception e) {
						DLogUtil.forceError("Creating condition template " + cls.getName() + " failed.", e);
					}
				}
			}
		}
		return name2Condition;
	}

	/**
	 * A plan with no scope matches any dataType. A scoped plan is added once for each scope entry
	 * equal to dataType.getType(), so a repeated entry yields duplicate instances.
	 */
	public static List<DesensPlan> getDesensPlan(DataType dataType) {
		List<DesensPlan> desensPlanList = new ArrayList<>();
		Set<Class<?>> templates = LogicTemplateClassLoader.listAllTemplateClasses();
		for (Class<?> cls : templates) {
			TemplateMeta meta = TemplateReflectingUtil.getTemplateMeta(cls);
			if (meta == null)
				continue;
			for (TemplateType type : meta.getType()) {
				if (!type.equals(TemplateType.desensplan)) {
					continue;
				}
				try {
					// 如果没有指定数据类型作用域
					if (meta.getScope() == null || meta.getScope().length == 0) {
						DesensPlan dplan = (DesensPlan) cls.newInstance();
						desensPlanList.add(dplan);
						continue;
					}
					// 如果指定了数据类型作用域
					// 看看传过来的类型和当前脱敏方案是否匹配
					for (String scope : meta.getScope()) {
						if (scope.equals(dataType.getType())) {
							DesensPlan dplan = (DesensPlan) cls.newInstance();
							desensPlanList.add(dplan);
						}
					}
				} catch (Exception e) {
					DLogUtil.forceError("Creating desens plan template " + cls.getName() + " failed.", e);
				}
			}
		}
		return desensPlanList;
	}

	public static void main(String[] args) {
		System.out.println(getDefaultConditionTemplate());
		System.out.println(getDesensPlan(DataType.BankCardNo));
	}

}
