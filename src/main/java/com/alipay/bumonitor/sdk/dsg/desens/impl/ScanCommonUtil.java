/*
 * Pairs loose candidate patterns with stricter validators. A pattern finds strings shaped like an
 * ID number, bank card, landline, IP address or plate, and a check method confirms the candidate
 * by checksum, calendar date, numeric range or plate rules. The cell phone, email and MAC patterns
 * have no check here. The re2j patterns cannot use lookarounds, so plate matches need
 * cnCarPlateAfterCharCheck afterwards.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * The patterns that find candidates of each sensitive data type, and the checks that keep the real
 * ones among them.
 */
public class ScanCommonUtil {

	private static final Random random = new Random();

	/** 身份证号候选：17位数字加一位数字或X，前后不与数字、字母相连。 */
	public static final Pattern cnIdPat = Pattern.compile("(?<![0-9A-Za-z])\\d{17}[0-9Xx](?![0-9A-Za-z])");

	/** 银行卡号候选：16至19位数字。 */
	public static final Pattern bankCardPat = Pattern.compile("(?<!\\d)\\d{16,19}(?!\\d)");

	/** 手机号。 */
	public static final Pattern cnCellPhonePat = Pattern.compile("(?<!\\d)1[3-9]\\d{9}(?!\\d)");

	/** 座机号候选：区号、可选的'-'或空格、7至8位号码。 */
	public static final Pattern cnPhonePatPre = Pattern.compile("(?<!\\d)0\\d{2,3}[- ]?\\d{7,8}(?!\\d)");

	/**
	 * This is the whole-string form used by cnPhoneCheck, and here the local number must start
	 * with 2-9. For example, "010-1234567" passes cnPhonePatPre but fails here.
	 */
	private static final Pattern cnPhonePat = Pattern.compile("0\\d{2,3}[- ]?[2-9]\\d{6,7}|1[3-9]\\d{9}");

	/** 邮箱。 */
	public static final com.google.re2j.Pattern emailPat = com.google.re2j.Pattern
			.compile("[A-Za-z0-9._%+-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,}");

	/** IPv4 及完整的8段 IPv6 候选。 */
	public static final Pattern ipPat = Pattern.compile("(?<![\\d.])(?:\\d{1,3}\\.){3}\\d{1,3}(?!\\.?\\d)"
			+ "|(?<![0-9A-Fa-f:])(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}(?![0-9A-Fa-f:])");

	/** mac地址：6组两位十六进制数，统一以':'或'-'分隔。 */
	public static final Pattern macPat = Pattern
			.compile("(?<![0-9A-Fa-f:-])[0-9A-Fa-f]{2}([:-])(?:[0-9A-Fa-f]{2}\\1){4}[0-9A-Fa-f]{2}(?![0-9A-Fa-f:-])");

	private static final String PLATE_SUFFIXES = "挂学警港澳领使";

	/** 车牌号候选；re2j 不支持环视，其后的字符由 cnCarPlateAfterCharCheck 检查。 */
	public static final com.google.re2j.Pattern carPlateNumPatPre = com.google.re2j.Pattern
			.compile("[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-Z]·?"
					+ "(?:[A-Z0-9]{6}|[A-Z0-9]{5}|[A-Z0-9]{4}[" + PLATE_SUFFIXES + "])");

	/**
	 * Weights for the first 17 digits. The weighted sum mod 11 indexes ID_CHECK_CHARS, so a
	 * remainder of 2 gives 'X'.
	 */
	private static final int[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

	private static final String ID_CHECK_CHARS = "10X98765432";

	/**
	 * 校验身份证号：第7至14位是真实日期，末位是 GB 11643 校验码。
	 */
	public static boolean cnIdCardNoCheck(String id) {
		if (id == null || id.length() != 18) {
			return false;
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible dates such as month 13 or February 30 instead of
		// rolling them into the next month.
		fmt.setLenient(false);
		try {
			fmt.parse(id.substring(6, 14));
		} catch (ParseException e) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
		}
		// toUpperCase lets a lower-case 'x' check character match 'X'.
		return ID_CHECK_CHARS.charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	/**
	 * Luhn 校验。
	 */
	public static boolean checkBankCardNo(String no) {
		int sum = 0;
		// n counts from the rightmost digit, so every second digit from the right is doubled. For
		// example, "18" gives 8 + 1*2 = 10 and passes.
		for (int i = no.length() - 1, n = 0; i >= 0; i--, n++) {
			int d = no.charAt(i) - '0';
			if (n % 2 == 1) {
				d *= 2;
				if (d > 9) {
					d -= 9;
				}
			}
			sum += d;
		}
		return sum % 10 == 0;
	}

	/**
	 * 座机号（本地号码不以0或1开头）或手机号。
	 */
	public static boolean cnPhoneCheck(String phone) {
		return phone != null && cnPhonePat.matcher(phone).matches();
	}

	public static String genRandomMobileNo() {
		// Starts with 1, then a digit from 3 to 9, then nine random digits: 11 digits that
		// cnCellPhonePat accepts.
		StringBuilder sb = new StringBuilder("1").append(3 + random.nextInt(7));
		for (int i = 0; i < 9; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * IPv4 四段各为0至255；IPv6 八段各为1至4位十六进制数。
	 */
	public static boolean checkIp(String ip) {
		if (ip == null) {
			return false;
		}
		if (ip.indexOf(':') >= 0) {
			return ip.matches("(?:[0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}");
		}
		// The -1 limit keeps trailing empty parts, so "1.2.3." splits into four parts and fails on
		// the empty last one.
		String[] parts = ip.split("\\.", -1);
		if (parts.length != 4) {
			return false;
		}
		for (String p : parts) {
			// Allows up to three digits with a value of at most 255: "010" passes, "256" does not.
			if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 车牌之后紧跟的不是ASCII字母或数字。
	 */
	public static boolean cnCarPlateAfterCharCheck(String text, com.google.re2j.Matcher m) {
		if (m.end() >= text.length()) {
			return true;
		}
		char c = text.charAt(m.end());
		return !((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'));
	}

	/**
	 * 车牌序号合法：不含I、O；5位时至多两个字母；6位（新能源）时首位或末位为D或F；或4位加一个后缀字。
	 */
	public static boolean cnCarPlateCheck(String plate) {
		// Drops the province character and the city letter; the optional '·' separator is removed
		// next.
		String serial = plate.substring(2);
		if (serial.startsWith("·")) {
			serial = serial.substring(1);
		}
		if (serial.indexOf('I') >= 0 || serial.indexOf('O') >= 0) {
			return false;
		}
		int len = serial.length();
		// This runs before the letter count, so a four-character serial plus a suffix character
		// passes whatever its letters, e.g. "A123警".
		if (len == 5 && PLATE_SUFFIXES.indexOf(serial.charAt(4)) >= 0) {
			return true;
		}
		if (len == 5) {
			int letters = 0;
			for (char c : serial.toCharArray()) {
				if (c >= 'A' && c <= 'Z') {
					letters++;
				}
			}
			// For example, "AB123" has two letters and passes, while "ABC12" has three and fails.
			return letters <= 2;
		}
		if (len == 6) {
			char first = serial.charAt(0);
			char last = serial.charAt(5);
			return first == 'D' || first == 'F' || last == 'D' || last == 'F';
		}
		return false;
	}
}
