package com.alipay.bumonitor.sdk.dsg.desens;

import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.ContentMeta;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.SensType;
import com.alipay.bumonitor.sdk.dsg.util.BizUtil;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.Pair;
import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 已废弃。将tenantId转换为场景编码后，委托给DesensitizeService进行脱敏处理。
 */
@Deprecated
public class DesensService {
	/**
	 * 指定租户id，对给定的Content进行脱敏处理。
	 * 
	 * @param tenantId
	 *            租户id
	 * @param contents
	 *            需要脱敏处理的内容
	 * @return 脱敏后的result
	 */
	public static List<Content> desens(Long tenantId, List<Content> contents, ContentMeta meta) {
		return DesensitizeService.desens(BizUtil.toStringVal(tenantId), contents, meta);
	}

	/**
	 * 指定tenantId，指定使用哪些扫描器，对给定的Text进行脱敏处理。
	 * 
	 * @param tenantId
	 *            租户id
	 * @param contents
	 *            需要脱敏处理的内容
	 * @param scanTypes
	 *            扫描类型
	 * @return
	 */
	public static List<Content> desens(Long tenantId, List<Content> contents, ContentMeta meta,
			SensType... scanTypes) {

		// The tenant id is used as the scene code.
		String sceneCode = BizUtil.toStringVal(tenantId);
		// With no scan types, null is passed through as the DataType array rather than an empty
		// array.
		if (scanTypes == null || scanTypes.length == 0) {
			return DesensitizeService.desens(sceneCode, contents, meta, (DataType[])null);
		}
		List<DataType> dataTypeList = new ArrayList<>();
		for (SensType scanType : scanTypes) {
			// Each SensType is mapped to a DataType in the given order.
			dataTypeList.add(scanType.toDataType());
		}

		return DesensitizeService.desens(sceneCode, contents, meta,
				dataTypeList.toArray(new DataType[] {}));
	}

	/**
	 * 对文本进行处理。空白文本直接原样返回。
	 * 
	 * @param tenantId
	 *            租户id
	 * @param txt
	 *            需要脱敏处理的文本
	 * @return 脱敏后的文本
	 */
	public static String desens(Long tenantId, String txt, SensType... scanTypes) {
		// Null or blank text is returned as it came, without any scan.
		if (StringUtil.isBlank(txt)) {
			return txt;
		}
		List<Content> ctts = new ArrayList<>();
		ctts.add(new TextContent(txt));
		// A single content goes in, so the first result is taken as its desensitized form.
		return ((TextContent) desens(tenantId, ctts, null, scanTypes).get(0)).getContent();
	}

	/**
	 * 指定tenantId，对给定的Text进行脱敏处理。
	 * 
	 * @param tenantId
	 *            租户id
	 * @param txt
	 *            需要脱敏处理的内容
	 * @return
	 */
	public static String desens(Long tenantId, String txt) {
		return DesensitizeService.desens(BizUtil.toStringVal(tenantId), txt);
	}

	/**
	 * 使用scene中指定敏感数据类型的插件对文本进行处理。
	 * 
	 * @param sceneCode
	 *            所属的场景编码
	 * @param sensType
	 *            敏感数据类型，比如身份证，比如邮箱等
	 * @param txt
	 *            想脱敏的文本内容
	 * @return
	 */
	public static Pair<String, String> desensDirectly(String sceneCode, SensType sensType, String txt) {
		// This delegates directly with the DataType converted from sensType, so a null sensType
		// fails here.
		return DesensitizeService.desensDirectly(sceneCode, sensType.toDataType(), txt);
	}

	/**
	 * 使用scene中指定敏感数据类型的插件对多段文本逐一进行处理。
	 * 
	 * @param sceneCode
	 *            所属的场景编码
	 * @param sensType
	 *            敏感数据类型，比如身份证，比如邮箱等
	 * @param txts
	 *            想脱敏的文本内容
	 * @return
	 */
	public static List<Pair<String, String>> desensDirectly(String sceneCode, SensType sensType, List<String> txts) {
		// Null or empty input gives an empty list that cannot be modified, not null.
		if (txts == null || txts.isEmpty()) {
			if (DLogUtil.isDebugOn()) {
				DLogUtil.info("txts is empty.");
			}
			return Collections.emptyList();
		}
		List<Pair<String, String>> retList = new ArrayList<>(txts.size());
		// Results keep the input order, with one pair for each text.
		for (int index = 0; index < txts.size(); index++) {
			retList.add(DesensitizeService.desensDirectly(sceneCode, sensType.toDataType(), txts.get(index)));
		}

		return retList;
	}

	/**
	 * 使用tenantId的scene对pojo进行脱敏。
	 * 
	 * @param tenantId
	 *            租户号。不等于用户号。
	 * @param pojos
	 *            需要脱敏的对象
	 * @return 脱敏后的对象
	 */
	public static <T> List<T> desens(Long tenantId, List<T> pojos) {
		// The tenant id is converted to the scene code and the pojos are handled by
		// DesensitizeService.
		return DesensitizeService.desens(BizUtil.toStringVal(tenantId), pojos);
	}

	/**
	 * 使用tenantId的scene对pojo进行脱敏。
	 * 
	 * @param tenantId
	 *            租户号。不等于用户号。
	 * @param pojo
	 *            需要脱敏的对象
	 * @return 脱敏后的对象
	 */
	public static <T> T desens(Long tenantId, T pojo) {
		return DesensitizeService.desens(BizUtil.toStringVal(tenantId), pojo);
	}
}
