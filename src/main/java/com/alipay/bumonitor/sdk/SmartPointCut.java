package com.alipay.bumonitor.sdk;

import java.util.Map;

/**
 * Smart interception point-cut
 * @see BumonitorInvokeUtil#smartInterception(String, String, String, SmartPointCut, Map, int) 
 *
 * @param <T> the generic type of 'bizBlock' return value.
 */
public interface SmartPointCut<T> {

	/**
	 * customizable defined logic, similar to 
	 * <code>@Around([interception point])</code> logic in AOP
	 * 
	 * @param params    the context params which may depend by client side logic
	 * @return the business result
	 */
	public T call(Map<String, Object> params);
}
