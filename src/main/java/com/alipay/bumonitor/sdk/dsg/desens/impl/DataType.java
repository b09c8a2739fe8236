/*
 * Describes a kind of sensitive data as a label plus a precedence order, where a smaller order
 * wins. The built-in kinds are shared constants ordered from ID card numbers (10) to company names
 * (110). Equality and hashing look only at the label.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import java.io.Serializable;

/**
 * 敏感（隐私）数据类型定义。
 */
public class DataType implements Serializable{
	private static final long serialVersionUID = 1716703909967906630L;
	private static final int LOWEST_PRECEDENCE = Integer.MAX_VALUE;
	private static final int HIGHEST_PRECEDENCE = Integer.MIN_VALUE;

	private String type;
	/**
	 * Kinds built without an explicit order get Integer.MAX_VALUE, so they rank after every
	 * built-in constant.
	 */
	private int order = LOWEST_PRECEDENCE;

	/**
	 * The comparison is strict: CnIdCardNo (10) is prior to BankCardNo (20), and two kinds with
	 * the same order are never prior to each other.
	 */
	public boolean priorTo(DataType that) {
		return getOrder() < that.getOrder();
	}

	public DataType(String type, int order) {
		super();
		this.type = type;
		this.order = order;
	}

	public DataType(String type) {
		super();
		this.type = type;
	}

	public DataType() {
		super();
	}

	/** 身份证号（中华人民共和国）。 */
	public static final DataType CnIdCardNo = new DataType("身份证号", 10);
	/** 存款帐号、信用卡号。 */
	public static final DataType BankCardNo = new DataType("银行卡号", 20);
	/** （中华人民共和国）手机号。 */
	public static final DataType CellPhoneNo = new DataType("手机号", 30);
	/** 电子邮件帐号。 */
	public static final DataType EmailAddr = new DataType("邮箱", 40);
	/** IP地址。 */
	public static final DataType Ip = new DataType("IP", 50);
	/** Mac地址。 */
	public static final DataType Mac = new DataType("mac地址", 60);
	/** 中华人民共和国机动车号码。 */
	public static final DataType CnCarPlateNo = new DataType("车牌号", 70);
	/** 中华人民共和国电话号码。 */
	public static final DataType CnPhoneNo = new DataType("座机号", 80);
	/** 中华人民共和国邮政编码。 */
	public static final DataType CnPostCode = new DataType("邮政编码", 85);
	/** 姓名。 */
	public static final DataType Name = new DataType("姓名", 90);
	/** 中华人民共和国地址。 */
	public static final DataType CnAddress = new DataType("地址", 100);
	/** 中华人民共和国公司。 */
	public static final DataType CnCompany = new DataType("公司名", 110);

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}

	/**
	 * Order is ignored here, so a DataType carrying CellPhoneNo's label but order 5 equals
	 * CellPhoneNo; hashCode follows the same label-only rule.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof DataType) {
			return this.getType().equals(((DataType) obj).getType());
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.getType().hashCode();
	}
}
