/*
 * A leaf condition whose result is fixed by its ret field and ignores the event and session
 * context. The shared constants True and False give constant outcomes. None is a placeholder that
 * refuses to run.
 */
package com.alipay.bumonitor.sdk.dsg.fastscan.engine;

import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;

import java.util.Map;

/**
 * 作为被调用者，边缘环节存根：最后一个node 的adapter用这个
 */
public class EdgeEndStub extends FastCondition {

	private static final long serialVersionUID = 5656689150984743587L;

	private boolean ret;

	private String desc;

	public static final EdgeEndStub True = new EdgeEndStub(true,"EdgeEndStub");

	public static final EdgeEndStub False = new EdgeEndStub(false,"EdgeEndStub");

	/**
	 * None is an anonymous subclass whose execute throws. When FastRuleExeVisitor reaches it, that
	 * visitor catches the exception and records false.
	 */
	public static final EdgeEndStub None = new EdgeEndStub(false, "None") {
		private static final long serialVersionUID = 7522862672730064989L;

		public boolean execute(FastEvent event,Map<String, Object> sessionContext) {
			throw new RuntimeException("Stub node cannot run!");
		}
	};

	public EdgeEndStub(boolean ret,String desc) {
		this.ret = ret;
		this.desc = desc;
	}

	/**
	 * Leaves ret false and desc null, so execute returns false and toString gives "null|false"
	 * until the setters are called.
	 */
	public EdgeEndStub() {

	}

	public boolean isRet() {
		return ret;
	}

	public void setRet(boolean ret) {
		this.ret = ret;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public boolean execute(FastEvent event,Map<String, Object> sessionContext) {
		return ret;
	}

	public String toString() {
		return desc + "|" + ret;
	}

	@Override
	public DataType dataType() {
		return null;
	}

}
