/*
 * Client-side entry points to the risk server. riskScan signs an event map with the secret key,
 * posts it to riskScan.json, checks the response signature and turns the JSON reply into a
 * RiskScanResult. riskScanMulti spreads a list of events over one shared thread pool, running one
 * riskScan per event, and gathers the results in input order. smartInterception wraps a caller's
 * SmartPointCut: the server's command decides whether the block is skipped, run, or run and
 * reported back, and server-supplied values are then written onto the block's result by
 * reflection. When that path fails with a BumonitorSdkException, the error is logged and the block
 * runs directly, at most once per call.
 */
package com.alipay.bumonitor.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.bumonitor.risk.result.RiskScanResult;
import com.alipay.bumonitor.risk.result.RiskScanResultCode;
import com.alipay.bumonitor.sdk.impl.BeanUtil;
import com.alipay.bumonitor.sdk.impl.BlockingSubmissionExecutor;
import com.alipay.bumonitor.sdk.impl.BumonitorSdkConstants;
import com.alipay.bumonitor.sdk.impl.ClassUtil;
import com.alipay.bumonitor.sdk.impl.HttpInvoker;
import com.alipay.bumonitor.sdk.impl.Ref;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.SigningUtil;
import com.alipay.bumonitor.sdk.impl.SigningWebUtil;
import com.alipay.bumonitor.sdk.impl.SmartInterLog;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.alipay.bumonitor.sdk.liteapi.LiteSwitch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class BumonitorInvokeUtil {

	/**
	 * Keyed by the concrete point-cut class, so getSmartPointCutRetType reads each class's generic
	 * argument once. The concurrency-level argument is ten times the CPU count.
	 */
	private static final ConcurrentHashMap<Class<? extends SmartPointCut<?>>, Class<?>>	smtPointCutRetTypeCache	= new ConcurrentHashMap<Class<? extends SmartPointCut<?>>, Class<?>>(
																														16,
																														.75f,
																														BumonitorSdkConstants.CLIENT_CPU_NUM
																																* 10);

	/**
	 * Shared by every riskScanMulti call and sized from the client CPU count: with 4 CPUs the
	 * arguments are 4, 40, 30 seconds and 80.
	 */
	private static final ExecutorService												threadPool				= new BlockingSubmissionExecutor(
																														BumonitorSdkConstants.CLIENT_CPU_NUM,
																														BumonitorSdkConstants.CLIENT_CPU_NUM
																																* 10,
																														30,
																														TimeUnit.SECONDS,
																														BumonitorSdkConstants.CLIENT_CPU_NUM
																																* 10
																																* 2,
																														new ThreadFactory() {
																															// incrementAndGet runs before each use, so thread
																															// names are numbered from 1.
																															private AtomicLong	seq	= new AtomicLong(
																																					0);

																															@Override
																															public Thread newThread(
																																	Runnable r) {
																																return new Thread(
																																		r,
																																		"BumonitorInvokeUtil-thread-"
																																				+ seq.incrementAndGet());
																															}
																														});
	private static Set<String>															disabledEventTypes		= new HashSet<String>();
	private static Set<String>															disabledAppKeys			= new HashSet<String>();

	/**
	 * 使用默认的 appKey 与 secretKey 进行风险扫描
	 *
	 * @param eventType
	 *            在控制台上配置的事件类型
	 * @param event
	 * @param conTimeout
	 *            连接超时时间
	 * @param readTimeout
	 *            响应超时时间
	 * @return 计算结果
	 * @throws BumonitorSdkException
	 */
	public static <T extends Object> RiskScanResult<T> riskScan(String eventType, Map<String, Object> event,
																int conTimeout, int readTimeout)
			throws BumonitorSdkException {
		// Uses the SdkConfig default credentials. If a default is blank, the full overload returns
		// ILLEGAL_PARAM.
		return riskScan(SdkConfig.DFT_APP_KEY, SdkConfig.DFT_SECRET_KEY, eventType, event, conTimeout, readTimeout);
	}

	/**
	 *
	 * @param appKey
	 *            用户标识
	 * @param secretKey
	 *            用于请求数据的签名，签名错误会导致判定结果不可信
	 * @param eventType
	 *            在控制台上配置的事件类型
	 * @param event
	 * @param conTimeout
	 *            连接超时时间
	 * @param readTimeout
	 *            响应超时时间
	 * @return 计算结果
	 * @throws BumonitorSdkException
	 */
	public static <T extends Object> RiskScanResult<T> riskScan(String appKey, String secretKey, String eventType,
																Map<String, Object> event, int conTimeout,
																int readTimeout) throws BumonitorSdkException {
		// Passes null switches. The null is still put into the signed parameters under
		// LITE_SWITCHES.
		return riskScan(appKey, secretKey, eventType, event, null, conTimeout, readTimeout);
	}

	/**
	 *
	 * @param appKey
	 *            用户标识
	 * @param secretKey
	 *            用于请求数据的签名，签名错误会导致判定结果不可信
	 * @param eventType
	 *            在控制台上配置的事件类型
	 * @param event
	 * @param runtimeSwitches
	 *            允许外部指定的运行时开关
	 * @param conTimeout
	 *            连接超时时间
	 * @param readTimeout
	 *            响应超时时间
	 * @return 计算结果
	 * @throws BumonitorSdkException
	 */
	public static <T extends Object> RiskScanResult<T> riskScan(String appKey, String secretKey, String eventType,
																Map<String, Object> event,
																List<LiteSwitch> runtimeSwitches, int conTimeout,
																int readTimeout) throws BumonitorSdkException {

		/**
		 * 非空参数验证
		 */
		if (StringUtil.isBlank(appKey)) {
			// A blank appKey is replaced by the default. The call stops only when both are blank,
			// and it returns a failed result rather than throwing, as do all the validation checks
			// below.
			if (StringUtil.isBlank(SdkConfig.DFT_APP_KEY)) {
				return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_PARAM, "'appKey' missing.");
			} else {
				appKey = SdkConfig.DFT_APP_KEY;
			}
		}
		if (StringUtil.isBlank(secretKey)) {
			if (StringUtil.isBlank(SdkConfig.DFT_SECRET_KEY)) {
				return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_PARAM, "'secretKey' missing.");
			} else {
				secretKey = SdkConfig.DFT_SECRET_KEY;
			}
		}
		// Checked after any default is substituted. For example, a 15-character key is rejected
		// before any network call.
		if (secretKey.length() != 16) {
			return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_PARAM, "Invalid 'secretKey' length.");
		}
		if (StringUtil.isBlank(eventType)) {
			return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_PARAM, "'eventType' missing.");
		}
		// An empty event is reported as EVENT_VALIDATION_FAILED, not as ILLEGAL_PARAM.
		if (event == null || event.isEmpty()) {
			return new RiskScanResult<T>(RiskScanResultCode.EVENT_VALIDATION_FAILED, "'event' must not be empty.");
		}

		// Milliseconds since the epoch, as a decimal string.
		String timestamp = String.valueOf(new Date().getTime());
		Map<String, Object> params = new HashMap<String, Object>();
		// Event fields are copied first, so the reserved keys put next overwrite any event field
		// with the same name. The caller's map is left unchanged.
		params.putAll(event);
		params.put(BumonitorSdkConstants.APP_KEY, appKey);
		params.put(BumonitorSdkConstants.EVENT_TYPE, eventType);
		params.put(BumonitorSdkConstants.TIMESTAMP, timestamp);
		params.put(BumonitorSdkConstants.LITE_SWITCHES, runtimeSwitches);

		// Computed over every parameter before SIGN is added. Any key added after this line would
		// be sent but not covered by the signature.
		String sign = SigningUtil.sign("riskScan.json", params, secretKey);

		/**
		 * 签名
		 */
		params.put(BumonitorSdkConstants.SIGN, sign);
		HttpResponse resp = HttpInvoker.post(SdkConfig.SITE + "/riskScan.json",
											 SigningUtil.paramMapStringify(params), null,
											 conTimeout, readTimeout, SdkConfig.REQ_ENCODING);
		// A response without an entity gives an empty array, not null. Null means only that
		// reading the entity failed, and that case is thrown.
		byte[] respBody = resolveRespBody(resp);
		if (respBody == null) {
			throw new BumonitorSdkException("Error when resolving response body, response: " + resp.toString() + ".");
		}

		try {
			// The response signature is checked only on HTTP 200. Other statuses skip the check
			// and may still return the server's error code and message, but never a success.
			if (HttpStatus.SC_OK == resp.getStatusLine().getStatusCode()) {
				// The expected response signature is built from the status text "200", the raw
				// body and the secret. A missing header value counts as a mismatch.
				String statusCode = String.valueOf(resp.getStatusLine().getStatusCode());
				String respSign = SigningUtil.responseSign(statusCode, respBody, secretKey);
				String respSignExp = SigningWebUtil.resolveRespSignExp(resp);
				if (respSignExp == null || !respSignExp.equals(respSign)) {
					// The body is decoded with RESP_ENCODING and cut to 512 characters for the
					// message.
					return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_SIGN,
												 "Invalid response, sign checking failed, expected: " + respSign
														 + ", actual: " + respSignExp + ", status code: " + statusCode
														 + ", response body: "
														 + (((null != respBody) && (respBody.length > 0)) ? StringUtil
																 .abbreviate(new String(respBody, SdkConfig.RESP_ENCODING),
																			 512) : "null") + ".");
				}
			}

			JSONObject object = JSON.parseObject(new String(respBody, SdkConfig.RESP_ENCODING));
			if (object == null) {
				// This exception is already a BumonitorSdkException, so it passes the
				// RuntimeException catch below with its own message.
				throw new BumonitorSdkException("Server response parse failed, response: " + resp.toString() + ".");
			}

			// A missing "success" field makes this unboxing throw. An unknown resultCode name
			// makes valueOf throw IllegalArgumentException. The catch below turns both into
			// BumonitorSdkException.
			if ((Boolean) object.get("success")) {
				if (HttpStatus.SC_OK != resp.getStatusLine().getStatusCode()) {
					return new RiskScanResult<T>(RiskScanResultCode.ILLEGAL_SIGN,
												 "Invalid response, unsigned success result with status code: "
														 + resp.getStatusLine().getStatusCode() + ".");
				}
				// The cast to T is unchecked because of erasure. A type mismatch only shows up
				// where the caller uses getData.
				return new RiskScanResult<T>((T) object.get("data"));
			} else {
				// A null errorMsg makes getErrorMsg fall back to the code's default text. A
				// missing resultCode makes valueOf throw NullPointerException, which is also
				// wrapped below.
				return new RiskScanResult<T>(RiskScanResultCode.valueOf((String) object.get("resultCode")),
											 (String) object.get("errorMsg"));
			}
		} catch (UnsupportedEncodingException e) {
			// Thrown by new String when RESP_ENCODING names a charset the JVM does not support.
			throw new BumonitorSdkException(e);
		} catch (RuntimeException e) {
			throw new BumonitorSdkException("Server response parse failed, response: " + resp.toString() + ".", e);
		}
	}

	/**
	 * concurrently scan multiple events with the same event type
	 *
	 * @param appKey
	 *            用户标识
	 * @param secretKey
	 *            用于请求数据的签名，签名错误会导致判定结果不可信
	 * @param eventType
	 *            在控制台上配置的事件类型
	 * @param events
	 * @param conTimeout
	 *            连接超时时间
	 * @param readTimeout
	 *            响应超时时间
	 * @return 计算结果
	 * @throws BumonitorSdkException
	 */
	public static <T> RiskScanResult<List<RiskScanResult<T>>> riskScanMulti(final String appKey,
																			final String secretKey,
																			final String eventType,
																			List<Map<String, Object>> events,
																			final List<LiteSwitch> runtimeSwitches,
																			final int conTimeout,
																			final int readTimeout) throws BumonitorSdkException {

		// A null or empty list returns ILLEGAL_PARAM without touching the pool. Keys and event
		// type are not checked here; each task checks them itself.
		if ((events == null) || events.isEmpty()) {
			return new RiskScanResult<List<RiskScanResult<T>>>(RiskScanResultCode.ILLEGAL_PARAM, "No events supplied.");
		}

		// A raw array is used because generic arrays cannot be created. Slot i holds the future
		// for the i-th event, which keeps results in input order.
		Future<RiskScanResult<T>>[] fs = new Future[events.size()];
		Iterator<Map<String, Object>> ei = events.iterator();
		// The iterator is advanced together with the index, so each element is read once even for
		// lists without fast random access.
		for (int i = 0; i < events.size(); i++) {
			final Map<String, Object> e = ei.next();
			fs[i] = threadPool.submit(new Callable<RiskScanResult<T>>() {
				@Override
				public RiskScanResult<T> call() throws Exception {
					// Each task runs the full validation, so a bad event comes back as its own
					// failed result instead of failing the batch.
					return BumonitorInvokeUtil.riskScan(appKey, secretKey, eventType, e, runtimeSwitches, conTimeout,
														readTimeout);
				}
			});
		}

		List<RiskScanResult<T>> rsts = new ArrayList<RiskScanResult<T>>();
		for (Future<RiskScanResult<T>> f : fs) {
			RiskScanResult<T> rst = null;
			try {
				// get has no timeout of its own.
				rst = f.get();
			} catch (Exception e) {
				SdkConfig.LOGGER.error("Error when process one of the events.", e);
				// A task's exception arrives wrapped in ExecutionException, whose message is the
				// cause's toString. It becomes an ERROR entry, so one failure does not abort the
				// rest.
				rst = new RiskScanResult<T>(RiskScanResultCode.ERROR, e.getMessage());
			}
			rsts.add(rst);
		}
		// The outer result is always SUCCESS once events are present, so callers must check each
		// element.
		return new RiskScanResult<List<RiskScanResult<T>>>(rsts);
	}

	/**
	 * Buffers the whole entity in memory. Returns an empty array when there is no entity, and null
	 * after logging an IOException.
	 */
	private static byte[] resolveRespBody(HttpResponse resp) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		if (resp.getEntity() != null) {
			try {
				resp.getEntity().writeTo(bos);
			} catch (IOException e) {
				SdkConfig.LOGGER.error("Error when resolving response body.", e);
				return null;
			}
		}
		return bos.toByteArray();
	}

	/**
	 * 
	 * @param appKey
	 *            用户 key，控制台配置的
	 * @param secretKey
	 *            用于请求数据的签名
	 * @param sceneCode
	 *            场景码，需与控制台的一致
	 * @param bizBlock
	 *            指定的业务代码块
	 * @param contextParams
	 *            业务上下文参数对象
	 * @return 经过拦截接口改动过的计算结果
	 */
	public static <T> T smartInterception(String appKey, String secretKey, String sceneCode,
			SmartPointCut<T> bizBlock, Map<String, Object> contextParams, List<LiteSwitch> runtimeSwitches,
			int timeout) {
		// Missing arguments are thrown unchecked and before the on/off check, unlike server
		// failures, which fall back to the block.
		if (StringUtil.isBlank(sceneCode)) {
			throw new RuntimeException("'sceneCode' must be specified.");
		}

		if (bizBlock == null) {
			throw new RuntimeException("'bizBlock' must be specified.");
		}

		SmartInterLog log = new SmartInterLog(sceneCode, contextParams);

		// With the global switch off, the server is never contacted and the block runs exactly
		// once.
		if (!SdkConfig.SMART_INTER_ON) {
			log.setMessage("Smart interception is off, fall-back to normal logic.");
			if (SdkConfig.LOGGER.isDebugEnabled()) {
				SdkConfig.LOGGER.debug(log.toString());
			}
			return bizBlock.call(contextParams);
		}

		T ret = null;
		// Records whether the block has already run, so the fallback in the catch never runs it a
		// second time.
		boolean bizBlockCalled = false;
		RiskScanResult<?> rst = null;
		Map<String, ?> data = null;
		// sceneCode is sent as the event type, and the single timeout is used for both connect and
		// read.
		try {
			/*
			 * call server side and getting smart interception result
			 */
			rst = riskScan(appKey, secretKey, sceneCode, contextParams, runtimeSwitches, timeout, timeout);

			if (!rst.isSuccess()) {
				throw new BumonitorSdkException("Invoke server error. " + rst.getResultCode() + ": "
						+ rst.getErrorMsg());
			}

			// Only BumonitorSdkException reaches the fallback. An unchecked exception such as a
			// ClassCastException here, when data is not a map, goes to the caller.
			data = (Map<String, ?>) rst.getData();

			String cmd = extractCmd(data);
			// The block is skipped. The result starts as a new instance of the block's declared
			// return type, or null for primitives, wrappers, String and Date, and is then filled
			// from server values.
			if (BumonitorSdkConstants.SMT_INTER_CMD_NO_CALL.equalsIgnoreCase(cmd)) {
				ret = tryCreateInstance(getSmartPointCutRetType(bizBlock));
			} else if (BumonitorSdkConstants.SMT_INTER_CMD_CALL.equalsIgnoreCase(cmd)) {
				ret = bizBlock.call(contextParams);
				bizBlockCalled = true;
			} else if (BumonitorSdkConstants.SMT_INTER_CMD_CALL_BACK.equalsIgnoreCase(cmd)) {
				/*
				 * call real client side logic, and call server again
				 */
				ret = bizBlock.call(contextParams);
				// The block's result goes back to the server in a copy of the context. The second
				// reply's data replaces the first, and this request is sent without the runtime
				// switches.
				bizBlockCalled = true;
				Map<String, Object> p = new HashMap<String, Object>(contextParams);
				p.put(BumonitorSdkConstants.SMT_INTER_BIZ_RST_PARAM_NAME, ret);
				rst = riskScan(appKey, secretKey, sceneCode, p, timeout, timeout);

				if (!rst.isSuccess()) {
					throw new BumonitorSdkException("Error when doing 'callBack'. " + rst.getResultCode() + ": "
							+ rst.getErrorMsg());
				} else {
					data = (Map<String, ?>) rst.getData();
				}
			} else {
				// An unrecognised command goes to the fallback, which runs the block because it
				// has not been called yet.
				throw new BumonitorSdkException("Illegal smart interception command returned from server: " + cmd
						+ ", please contact the system maintainer.");
			}

			/*
			 * populate smart property values by reflect
			 */
			try {
				// ret is read back from the Ref afterwards, so whatever target update leaves there
				// becomes the return value.
				Ref<T> ref = new Ref<T>(ret);
				BeanUtil.update(extractSmartRst(data), ref, getSmartPointCutRetType(bizBlock));
				ret = ref.getTarget();
			} catch (Exception e) {
				// Rewrapping is skipped for the SDK's own exception so its message is kept for the
				// log.
				if (e instanceof BumonitorSdkException) {
					throw (BumonitorSdkException) e;
				} else {
					throw new BumonitorSdkException("Error when populating smart results.", e);
				}
			}
		} catch (BumonitorSdkException e) {
			log.setMessage(e.getMessage());
			// rst is null when the first server call itself threw.
			log.setSmartServerRst(rst);
			SdkConfig.LOGGER.error(log.toString(), e);
			// After CALL or CALLBACK, the block's result is returned without server values. For
			// example, NO_CALL followed by a failure while filling in values runs the block now
			// and drops the empty instance.
			if (!bizBlockCalled) {
				ret = bizBlock.call(contextParams);
			}
		}

		return ret;
	}

	public static <T> T smartInterception(String appKey, String secretKey, String sceneCode,
			SmartPointCut<T> bizBlock, Map<String, Object> contextParams, int timeout) {
		// Same as the full overload, with null runtime switches.
		return smartInterception(appKey, secretKey, sceneCode, bizBlock, contextParams, null, timeout);
	}

	private static <T> T tryCreateInstance(Class<T> cls) throws BumonitorSdkException {
		// These types get null because there is no object to fill in. Any other class goes to
		// BeanUtil.tryCreatePojoInstance.
		if (ClassUtil.isPrimitiveOrWrapper(cls) || String.class.equals(cls) || Date.class.equals(cls)) {
			return null;
		} else {
			return BeanUtil.tryCreatePojoInstance(cls);
		}
	}

	private static Object extractSmartRst(Map<String, ?> data) {
		// A null data map makes this throw NullPointerException. The populate step in
		// smartInterception wraps it as a BumonitorSdkException.
		return data.get(BumonitorSdkConstants.SMT_INTER_SMART_RST_NAME);
	}

	private static <T> Class<T> getSmartPointCutRetType(SmartPointCut<T> bizBlock) throws BumonitorSdkException {
		final Class<?> blockCls = bizBlock.getClass();
		Class<T> ret = (Class<T>) smtPointCutRetTypeCache.get(blockCls);
		// Get-then-put is not atomic, so two threads missing at once both compute and store the
		// type. Any outcome other than exactly one type argument is thrown, which sends
		// smartInterception to its fallback.
		if (ret == null) {
			List<Class<?>> typeArgs = ClassUtil.getDirectSuperClsActualGenericTypeArguments(blockCls,
																							SmartPointCut.class);
			if ((typeArgs != null) && (typeArgs.size() == 1)) {
				ret = (Class<T>) typeArgs.get(0);
				smtPointCutRetTypeCache.put((Class<? extends SmartPointCut<?>>) blockCls, ret);
			} else {
				throw new BumonitorSdkException(
						"'BizBlock' must directly implements 'SmartPointCut' interface and has a proper generic type argument.");
			}
		}
		return ret;
	}

	private static String extractCmd(Map<String, ?> data) throws BumonitorSdkException {
		// With a null map, or no usable command, the block is simply run.
		String ret = BumonitorSdkConstants.SMT_INTER_CMD_CALL;
		if (data == null) {
			return ret;
		}
		try {
			// A missing key keeps the default "call".
			Object cmd = data.get(BumonitorSdkConstants.SMT_INTER_CMD);
			if (cmd != null && StringUtil.isNotBlank(String.valueOf(cmd))) {
				ret = String.valueOf(cmd);
			}
		} catch (Exception e) {
			throw new BumonitorSdkException("Error when extracting '_cmd' value.", e);
		}
		return ret;
	}

	public static <T> T smartInterception(String sceneCode, SmartPointCut<T> bizBlock,
			Map<String, Object> contextParams, int timeout) {
		// Uses the SdkConfig default credentials.
		return smartInterception(SdkConfig.DFT_APP_KEY, SdkConfig.DFT_SECRET_KEY, sceneCode, bizBlock, contextParams,
									timeout);
	}

	public static <T> T smartInterception(String sceneCode, final T bizRst, Map<String, Object> contextParams,
			int timeout) {
		return smartInterception(SdkConfig.DFT_APP_KEY, SdkConfig.DFT_SECRET_KEY, sceneCode, bizRst, contextParams,
									timeout);
	}

	public static <T> T smartInterception(String appKey, String secretKey, String sceneCode, final T bizRst,
			Map<String, Object> contextParams, int timeout) {
		// The block only returns bizRst, so CALL and any fallback both yield the given value.
		return smartInterception(appKey, secretKey, sceneCode, new SmartPointCut<T>() {
			@Override
			public T call(Map<String, Object> params) {
				return bizRst;
			}
		}, contextParams, timeout);
	}

	public static Map<String, Object> smartInterception(String appKey, String secretKey, String sceneCode,
			Map<String, Object> contextParams, List<LiteSwitch> runtimeSwitches, int timeout) {
		// The block returns null, so a fallback on this path returns null.
		return smartInterception(appKey, secretKey, sceneCode, new SmartPointCut<Map<String, Object>>() {
			@Override
			public Map<String, Object> call(Map<String, Object> params) {
				return null;
			}
		}, contextParams, runtimeSwitches, timeout);
	}

	public static Map<String, Object> smartInterception(String appKey, String secretKey, String sceneCode,
			Map<String, Object> contextParams, int timeout) {
		// The cast picks the runtime-switches overload. A bare null would match both it and the
		// generic bizRst overload, and the call would not compile.
		return smartInterception(appKey, secretKey, sceneCode, contextParams, (List<LiteSwitch>) null, timeout);
	}

	public static Map<String, Object> smartInterception(String sceneCode, Map<String, Object> contextParams, int timeout) {
		// Uses the SdkConfig default credentials.
		return smartInterception(SdkConfig.DFT_APP_KEY, SdkConfig.DFT_SECRET_KEY, sceneCode, contextParams, timeout);
	}
}
