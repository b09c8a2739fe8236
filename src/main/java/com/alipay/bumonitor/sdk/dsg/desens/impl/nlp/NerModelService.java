/*
 * Contract for a model that predicts a list of terms from text.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import java.util.List;

public interface NerModelService {

	/**
	 * 模型预测
	 */
	List<Term> predict(String txt);
	
}
