/*
 * Masks sensitive substrings in text contents, plain strings and JSON-convertible objects, using
 * scan rules and desensitization plans looked up per scene code. A blank scene code falls back to
 * the default scene, and a scene with no rules falls back to the global default rule set. The list
 * path scans every content once and drops rules whose hit rate over the non-blank contents is
 * below the configured threshold. It then masks each content on the shared exe pool and blocks on
 * a latch until all contents are done, settling overlapping matches first so each region goes
 * through one plan. Object entry points turn objects into fastjson trees and send each string leaf
 * through the single-text path, and whitelist variants return input untouched when
 * WhiteListService reports a match.
 */
package com.alipay.bumonitor.sdk.dsg.desens;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.bumonitor.sdk.dsg.Content;
import com.alipay.bumonitor.sdk.dsg.ContentMeta;
import com.alipay.bumonitor.sdk.dsg.LiteRepo;
import com.alipay.bumonitor.sdk.dsg.TextContent;
import com.alipay.bumonitor.sdk.dsg.desens.impl.ContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DataType;
import com.alipay.bumonitor.sdk.dsg.desens.impl.DesensPlan;
import com.alipay.bumonitor.sdk.dsg.desens.impl.TextContentPart;
import com.alipay.bumonitor.sdk.dsg.desens.impl.dplan.DefaultDesens;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastEvent;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRule;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.FastRuleService;
import com.alipay.bumonitor.sdk.dsg.fastscan.engine.MatchSession;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.dsg.whitelist.WhiteListService;
import com.alipay.bumonitor.sdk.impl.BlockingSubmissionExecutor;
import com.alipay.bumonitor.sdk.impl.BumonitorSdkConstants;
import com.alipay.bumonitor.sdk.impl.Pair;
import com.alipay.bumonitor.sdk.impl.SdkConfig;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.alipay.bumonitor.sdk.impl.Tripple;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DesensitizeService {

	/**
	 * Shared by both thread factories below, so thread-name suffixes are unique across the two
	 * pools, not just within each.
	 */
	private static final AtomicLong seq = new AtomicLong();

	/**
	 * Runs the per-content masking tasks submitted by the list desens method; core and maximum
	 * size are both CLIENT_CPU_NUM.
	 */
	private static final ExecutorService exe = new BlockingSubmissionExecutor(
			BumonitorSdkConstants.CLIENT_CPU_NUM,
			BumonitorSdkConstants.CLIENT_CPU_NUM, 60, TimeUnit.SECONDS, 256,
			new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "desens-exe-thread-"
							+ seq.getAndIncrement());
				}
			});
	
	/**
	 * Runs the per-object tasks of desens(sceneCode, pojos). Each such task can reach the list
	 * desens method, which submits to exe and waits, so keeping them on their own pool means a
	 * waiting outer task never holds an exe thread the inner masking tasks need.
	 */
	private static final ExecutorService paraIvkExe = new BlockingSubmissionExecutor(
			BumonitorSdkConstants.CLIENT_CPU_NUM,
			BumonitorSdkConstants.CLIENT_CPU_NUM, 60, TimeUnit.SECONDS, 256,
			new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					return new Thread(r, "multi-invoke-parallel-thread-"
							+ seq.getAndIncrement());
				}
			});

	// default
	public static List<Content> desens(String sceneCode,
			final List<Content> contents, final ContentMeta meta) {
		// A null varargs array means no caller-chosen type filter; filterScanTypes then only
		// applies the NER switch.
		return desens(sceneCode, contents, meta, (DataType[]) null);
	}

	// 全流程
	public static List<Content> desens(String sceneCode,
			final List<Content> contents, final ContentMeta meta,
			final DataType... dataTypes) {

		// Null or empty input yields an immutable empty list, not the caller's list.
		if (contents == null || contents.isEmpty()) {
			if (DLogUtil.isDebugOn())
				DLogUtil.info("Contents is empty.");
			return Collections.emptyList();
		}

		if (StringUtil.isBlank(sceneCode)) {
			if (DLogUtil.isDebugOn())
				DLogUtil.info("No sceneCode specified, system default scan & desens rules will be used.");
			sceneCode = BumonitorSdkConstants.DSG_DEFAULT_SCENCE_CODE;
		}

		// 获取到“扫描&脱敏”的规则/desensPlan
		Map<FastRule, DesensPlan> ps = LiteRepo.fetchScanAndDesensPlans(sceneCode);
		// The fallback only fires when the scene has no rules; a scene with rules never mixes in
		// the global defaults.
		if (ps == null || ps.isEmpty()) {
			ps = LiteRepo.fetchDefaultScanAndDesensPlans();
			if (DLogUtil.isDebugOn())
				DLogUtil.info("No rule found for sceneCode: " + sceneCode + ", "
						+ "use global default rules.");
		}

		// In-time scan
		final List<MatchSession> matchSessions = inTimeScan(ps, contents, meta, dataTypes);
		if (DLogUtil.isDebugOn())
			DLogUtil.info("In-time scanned sensTypes and desens rules: "
					+ matchSessions);
		// inTimeScan may remove entries from ps itself, and the tasks below look plans up in that
		// same map through _ps. If nothing comes back, the caller's list object is returned
		// untouched.
		if (matchSessions == null || matchSessions.isEmpty())
			return contents;

		// One count per content; each task counts down in finally, so a failing task still
		// releases the wait.
		final CountDownLatch latch = new CountDownLatch(contents.size());
		final Map<FastRule, DesensPlan> _ps = ps;

		// ret holds the same Content references as contents and no task replaces an element, so
		// masking reaches callers only through what the plans write via the parts of those shared
		// objects.
		final ArrayList<Content> ret = new ArrayList<Content>(contents);

		for (int ir = 0; ir < contents.size(); ir++) {

			final Content ctt = contents.get(ir);
			// i fixes the loop index for the task so content i is paired with
			// matchSessions.get(i); this relies on inTimeScan adding exactly one entry, possibly
			// null, per content.
			final int i = ir;

			exe.submit(new Runnable() {

				@Override
				public void run() {
					try {

						MatchSession session = matchSessions.get(i);
						// A null session marks content that failed checkLength (over-length or not
						// text); it gets no parts, so only the force-on branch below can still
						// change it.
						List<Tripple<DataType, DesensPlan, ContentPart>> parts = session == null
								? new ArrayList<Tripple<DataType, DesensPlan, ContentPart>>()
								: mergeExtractParts(_ps, session, ctt);

						for (Tripple<DataType, DesensPlan, ContentPart> p : parts) {
							// mask it
							p.getSecond().desens(p.getThird());
						}

						// With the force-on switch, content with no surviving match, including
						// content with a null session, is masked by DefaultDesens over its whole
						// span instead of passing through unchanged.
						if ((parts == null || parts.isEmpty())
								&& SdkConfig.DSG_DESENS_FORCE_ON) {
							// force every char replaced
							DefaultDesens defaultDesens = new DefaultDesens();
							defaultDesens.desens(ctt.wholeAsPart());
						}

						if (DLogUtil.isDebugOn())
							DLogUtil.info("Desens executed.");

					} catch (Exception e) {
						// An exception leaves this content as far as it got and does not fail the
						// batch; ret is still returned.
						SdkConfig.LOGGER.error(
								"Desens execution error, content index: " + i, e);
					} finally {
						latch.countDown();
					}
				}
			});

		}

		try {
			// If the wait is interrupted, the error is logged, the wait goes on until every task
			// has finished, and the interrupt flag is restored.
			latch.await();
		} catch (InterruptedException e) {
			SdkConfig.LOGGER.error("Waiting parallel desens exe error.", e);
			Uninterruptibles.awaitUninterruptibly(latch);
			Thread.currentThread().interrupt();
		}

		return ret;

	}
	
	/**
	 * Blank text is returned without any rule lookup. Otherwise the text becomes the only element
	 * of a batch with no meta, so the hit-rate filter divides by one: any rule that matched has
	 * rate 100 and passes any threshold up to 100.
	 */
	public static String desens(String sceneCode, String txt,
			DataType... scanTypes) {
		if (StringUtil.isBlank(txt)) {
			return txt;
		} else {
			List<Content> ctts = new ArrayList<Content>();
			ctts.add(new TextContent(txt));
			return ((TextContent) desens(sceneCode, ctts, null, scanTypes).get(0)).getContent();
		}
	}

	public static String desens(String sceneCode, String txt) {
		return desens(sceneCode, txt, (DataType[]) null);
	}
	
	//以text的direct模式返回placeholder值、替换值
	public static Pair<String, String> desensDirectly(String sceneCode, DataType dataType, String txt) {
		// Returns a pair of masked text and the first value the plan reports; blank input comes
		// back unchanged with an empty second value, as does text whose type has no plan.
		if (StringUtil.isBlank(txt)) {
			return new Pair<String, String>(txt, "");
		}
		if (StringUtil.isBlank(sceneCode)) {
			if (DLogUtil.isDebugOn())
				DLogUtil.info("No sceneCode specified, system default scan & desens rules will be used.");
			sceneCode = BumonitorSdkConstants.DSG_DEFAULT_SCENCE_CODE;
		}
		
		// 获取到“扫描&脱敏”的规则
		Map<FastRule, DesensPlan> ps = LiteRepo.fetchScanAndDesensPlans(sceneCode);
		if (ps == null || ps.isEmpty()) {
			ps = LiteRepo.fetchDefaultScanAndDesensPlans();
			if (DLogUtil.isDebugOn())
				DLogUtil.info("No rule found for sceneCode: " + sceneCode + ", "
						+ "use global default rules.");
		}
		
		if (ps.isEmpty()) {
			DLogUtil.error("No desensPlan found for sceneCode" + sceneCode + " used for sensType " + dataType.getType());
			return new Pair<String, String>(txt, "");
		}
		
		DesensPlan desensPlan = null;
		// Only the first entry, in the map's iteration order, whose rule has exactly dataType
		// supplies the plan; no scan is run, and the plan is applied to the whole text.
		for (Iterator<Entry<FastRule, DesensPlan>> iter = ps.entrySet().iterator(); iter.hasNext();) {
			
			Entry<FastRule, DesensPlan> e = iter.next();
			if (e.getKey().getDataType().equals(dataType)) {
				desensPlan = e.getValue();
				break;
			}
		}
		
		// 没有该类型的脱敏规则，原样返回
		if (desensPlan == null) {
			return new Pair<String, String>(txt, "");
		}
		
		TextContent txtContent = new TextContent(txt);
		TextContentPart contentPart = (TextContentPart) txtContent.wholeAsPart();
		// The plan writes into contentPart, whose toString gives the masked text; only element 0
		// of the returned list is used, and an empty string replaces a null or empty list.
		List<String> retList = desensPlan.desens(contentPart);
		if (retList == null || retList.isEmpty()) {
			return new Pair<String, String>(contentPart.toString(), "");
		}
		return new Pair<String, String>(contentPart.toString(), retList.get(0));
	}
	
	public static String desensWithWhiteList(String sceneCode, String content, final Map<String, Object> desensContext) {
		// A whitelist hit returns the input unchanged, skipping rule lookup and scanning;
		// otherwise this is plain desens for the scene.
		boolean isWhiteList = WhiteListService.isWhiteList(sceneCode, desensContext);
		if(!isWhiteList) {
			return DesensitizeService.desens(sceneCode, content);
		}else {
			return content;
		}
	}
	
	public static String desensWithWhiteList(String sceneCode, String content, final Map<String, Object> desensContext, final DataType... scanTypes) {
		boolean isWhiteList = WhiteListService.isWhiteList(sceneCode, desensContext);
		if(!isWhiteList) {
			return DesensitizeService.desens(sceneCode, content, scanTypes);
		}else {
			return content;
		}
	}
	
	// 全流程
	public static List<Content> desensWithWhiteList(String sceneCode, final List<Content> contents, final ContentMeta meta, final Map<String, Object> desensContext) {
		// Same whitelist gate for lists; a hit returns the caller's list object itself.
		boolean isWhiteList = WhiteListService.isWhiteList(sceneCode, desensContext);
		if(!isWhiteList) {
			return DesensitizeService.desens(sceneCode, contents, meta);
		}else {
			return contents;
		}
	}
	
	// 全流程
	public static List<Content> desensWithWhiteList(String sceneCode, final List<Content> contents, final ContentMeta meta, final Map<String, Object> desensContext,
			final DataType... dataTypes) {
		boolean isWhiteList = WhiteListService.isWhiteList(sceneCode, desensContext);
		if(!isWhiteList) {
			return DesensitizeService.desens(sceneCode, contents, meta, dataTypes);
		}else {
			return contents;
		}
	}

	public static <T> List<T> desens(final String sceneCode, final List<T> pojos) {

		// Null or empty input returns the same reference.
		if (pojos == null || pojos.isEmpty()) {
			return pojos;
		}
		
		final CountDownLatch latch = new CountDownLatch(pojos.size());
		// ret starts as a copy, so an element whose task throws keeps its original value. Each
		// task writes only its own index, and latch.await returning after every countDown makes
		// those writes visible to this thread.
		final List<T> ret = new ArrayList<T>(pojos);

		for (int ir = 0; ir < pojos.size(); ir++) {
			final int i = ir;
			final T p = pojos.get(i);
			
			paraIvkExe.submit(new Runnable() {

				@Override
				public void run() {
					try {
						// Each element goes through the single-object path, so strings are masked
						// directly and beans are rebuilt from their JSON form.
						T rst = desens(sceneCode, p);
						ret.set(i, rst);
					} catch (Exception e) {
						SdkConfig.LOGGER.error("Desens execution error, index: " + i, e);
					} finally {
						latch.countDown();
					}
				}
			});
		}

		try {
			latch.await();
		} catch (InterruptedException e) {
			SdkConfig.LOGGER.error("Waiting parallel desens exe error.", e);
			Uninterruptibles.awaitUninterruptibly(latch);
			Thread.currentThread().interrupt();
		}

		return ret;

	}

	// [blocking]
	@SuppressWarnings("unchecked")
	public static <T> T desens(final String sceneCode, T pojo) {

		// Strings are masked as text. Other objects are converted with fastjson; a JSONObject or
		// JSONArray result is masked leaf by leaf and converted back to pojo's runtime class, so
		// the caller gets a new instance rather than the argument. Anything that does not convert
		// to JSON, such as a number, is returned as is. Example: a bean with name "x" and age 3
		// becomes {"name":"x","age":3}, and only "x" is sent through desens before rebuilding.
		if (pojo == null) {
			return null;
		}
		
		if (pojo instanceof String) {
			return (T) desens(sceneCode, (String)pojo);
		}
		
		Object obj = JSON.toJSON(pojo);
		if (obj instanceof JSON) {
			
			JSON json = (JSON) obj;
			return (T) JSON.toJavaObject(desJson(sceneCode, json), pojo.getClass());
			
		} else {
			
			return pojo;
			
		}

	}
	
	/**
	 * Walks the tree in place, replacing each String value or element with its masked form and
	 * recursing into nested objects and arrays; other leaves stay. Each string is its own
	 * single-text batch, so hit rates are never counted across sibling fields. The same JSON
	 * instance is returned.
	 */
	private static JSON desJson(final String sceneCode, JSON json) {

		if (json instanceof JSONObject) {
			
			JSONObject jObj = (JSONObject)json;
			for (Entry<String, Object> e : jObj.entrySet()) {
				Object val = e.getValue();
				if(val instanceof String) {
					e.setValue(desens(sceneCode, (String)val));
				}else if(val instanceof JSON) {
					e.setValue(desJson(sceneCode, (JSON)val));
				}
			}
			return jObj;
			
		}else if (json instanceof JSONArray) {
			
			JSONArray jArr = (JSONArray)json;
			for (ListIterator<Object> eleIter = jArr.listIterator(); eleIter.hasNext();) {
				Object ele = eleIter.next();
				if(ele instanceof String) {
					eleIter.set(desens(sceneCode, (String)ele));
				}else if(ele instanceof JSON) {
					eleIter.set(desJson(sceneCode, (JSON)ele));
				}
			}
			return jArr;
			
		}else {
			
			return json;
			
		}
		
	}

	/**
	 * customization needed
	 * 
	 * @param ruleEntry
	 * @param matchSession
	 * @param ctt
	 */
	// 整合提取出来的子字符串
	private static List<Tripple<DataType, DesensPlan, ContentPart>> mergeExtractParts(
			Map<FastRule, DesensPlan> ruleEntry, MatchSession matchSession,
			Content ctt) {
		
		// Candidate parts come from the session context keyed by the rule's data-type name, and
		// each kept part is paired with the plan mapped to its rule in ruleEntry. Rules are
		// handled in matchedRules order, which decides which part is already in the list when an
		// overlap is compared.
		List<FastRule> matchedRules = matchSession.getMatchedRules();
		
		List<Tripple<DataType, DesensPlan, ContentPart>> parts = new ArrayList<Tripple<DataType, DesensPlan, ContentPart>>();
		
		for (FastRule matchedRule : matchedRules) {
			
			@SuppressWarnings("unchecked")
			List<ContentPart> ps = (List<ContentPart>) matchSession.getSessionContext().get(matchedRule.getDataType().getType());
			
			if (DLogUtil.isDebugOn())
				DLogUtil.info("DataType: " + matchedRule.getDataType().getType()
						+ " extracted sub-contents: " + ps + " from content: " + ctt.toString());
			
			if (ps != null && !ps.isEmpty()) {
				l1: for (ContentPart pt : ps) {

					// handle overlapping
					for (Iterator<Tripple<DataType, DesensPlan, ContentPart>> iter = parts.iterator(); iter
							.hasNext();) {

						Tripple<DataType, DesensPlan, ContentPart> pair = iter.next();

						// compareTo settles an overlap first. If the kept part ranks lower it is
						// removed and pt is checked against the rest; if it ranks higher, pt is
						// dropped. On a tie, pt is dropped when the kept part's type is priorTo
						// the new type, and otherwise the kept part is removed.
						if (pair.getThird().isOverlapping(pt)) {
							ContentPart exPart = pair.getThird();

							if (exPart.compareTo(pt) < 0) {

								if (DLogUtil.isDebugOn())
									DLogUtil.info("Overlapping part of dataType: "
											+ matchedRule.getDataType().getType()
											+ " dropped: " + exPart);

								iter.remove();
								continue;

							} else if (exPart.compareTo(pt) > 0) {

								if (DLogUtil.isDebugOn())
									DLogUtil.info("Overlapping part of dataType: "
											+ matchedRule.getDataType().getType()
											+ " dropped: " + pt);

								continue l1;

							} else {

								if (pair.getFirst().priorTo(
										matchedRule.getDataType())) {
									if (DLogUtil.isDebugOn())
										DLogUtil.info("Overlapping part of dataType: "
												+ matchedRule.getDataType().getType()
												+ " dropped: " + pt);
									continue l1;
								} else {
									if (DLogUtil.isDebugOn())
										DLogUtil.info("Overlapping part of sensType: "
												+ pair.getFirst()
												+ " dropped: "
												+ exPart);
									iter.remove();
									continue;
								}

							}
						}

					}

					// Reached only when pt was not dropped, after every kept part it overlapped
					// has been removed, so pt joins no part it overlaps as judged by
					// isOverlapping.
					parts.add(new Tripple(matchedRule.getDataType(), ruleEntry
							.get(matchedRule), pt));
				}
			}
		}
		
		return parts;
	}

	/**
	 * customization needed
	 * 
	 * @param aTypes
	 * @param bTypes
	 * @param sceneCode
	 * @param contents
	 * @param meta
	 */
	private static List<Pair<DataType, DesensPlan>> resolveFinalTypePriority(
			Set<Pair<DataType, DesensPlan>> aTypes,
			Set<Pair<DataType, DesensPlan>> bTypes, String sceneCode,
			List<Content> contents, ContentMeta meta) {

		// Merges two type sets with aTypes taking precedence: a type from bTypes is added only if
		// aTypes lacks it, and the LinkedHashMap keeps a's types first. Example: a={(X,P1)},
		// b={(X,P2),(Y,P3)} gives [(X,P1),(Y,P3)].
		Map<DataType, DesensPlan> map = new LinkedHashMap<DataType, DesensPlan>();
		if (aTypes != null) {
			for (Pair<DataType, DesensPlan> a : aTypes) {
				map.put(a.getLeft(), a.getRight());
			}
		}
		if (bTypes != null) {
			for (Pair<DataType, DesensPlan> b : bTypes) {
				DataType t = b.getLeft();
				if (!map.containsKey(t)) {
					map.put(t, b.getRight());
				}
			}
		}

		List<Pair<DataType, DesensPlan>> ret = new ArrayList<Pair<DataType, DesensPlan>>();
		for (Entry<DataType, DesensPlan> e : map.entrySet()) {
			ret.add(new Pair<DataType, DesensPlan>(e.getKey(), e.getValue()));
		}

		return ret;

	}

	/**
	 * quick-scan并将命中计数较少的list结果移除
	 * 
	 * @param ps
	 * @param contents
	 * @param meta
	 * @param scanTypes
	 *            specified types, will rule out all others
	 */
	private static List<MatchSession> inTimeScan(Map<FastRule, DesensPlan> ps,
			List<Content> contents, ContentMeta meta, DataType... scanTypes) {

		// Removes entries from ps itself, so matching here and the later plan lookups both see the
		// narrowed map.
		filterScanTypes(ps, scanTypes);

		Map<FastRule, Integer> hitCounts = new HashMap<FastRule, Integer>();

		// Only non-blank contents count toward the hit-rate denominator; blank ones are still
		// matched below if they pass checkLength.
		List<Content> cttNonBlank = new ArrayList<Content>();
		for (Content c : contents) {
			if (!c.isBlank()) {
				cttNonBlank.add(c);
			}
		}

		if (cttNonBlank.isEmpty() && DLogUtil.isDebugOn()) {
			DLogUtil.info("Contents are all blank.");
		}

		List<MatchSession> matchSessionList = new ArrayList<MatchSession>();
		for (Content c : contents) {

			if (!checkLength(c)) {
				// keep sessions aligned with contents by index
				matchSessionList.add(null);
				continue;
			}

			// Each content is matched against all remaining rules, with the whole batch and meta
			// carried in the event.
			MatchSession matchSession = FastRuleService.match(new FastEvent(c,
					contents, meta), ps.keySet());
			// Adds one per rule occurrence in this session's matched list.
			mergeHitCounts(matchSession.getMatchedRules(), hitCounts);
			matchSessionList.add(matchSession);

		}

		if (DLogUtil.isDebugOn()) {
			DLogUtil.info("Initial matched rules: " + hitCounts.keySet());
		}

		// 移除hit-rate较低的规则
		filterOutSmallHits(hitCounts, cttNonBlank.size(), matchSessionList);

		if (DLogUtil.isDebugOn()) {
			DLogUtil.info("Matched rules after filtered out small hits: "
					+ hitCounts.keySet() + ", with hit rate: "
					+ SdkConfig.DSG_SCAN_RULE_HIT_RATE);
		}

		return matchSessionList;

	}

	private static void filterScanTypes(Map<FastRule, DesensPlan> ps,
			DataType... dataTypes) {

		// With NER recognition off, rules of type Name, CnCompany and CnAddress are dropped even
		// when the caller asked for those types.
		if (!SdkConfig.DSG_NER_RECOGNIZE_ON) {
			for (Iterator<Entry<FastRule, DesensPlan>> iter = ps.entrySet()
					.iterator(); iter.hasNext();) {
				Entry<FastRule, DesensPlan> e = iter.next();
				DataType dataType = e.getKey().getDataType();
				if (dataType.equals(DataType.Name)
						|| dataType.equals(DataType.CnCompany)
						|| dataType.equals(DataType.CnAddress)) {
					iter.remove();
				}
			}
		}

		// Without requested types no further filtering happens.
		if (dataTypes == null || dataTypes.length == 0 || ps == null
				|| ps.size() == 0) {
			return;
		}

		Set<DataType> ts = new HashSet<DataType>(dataTypes.length);
		for (DataType t : dataTypes) {
			ts.add(t);
		}

		// Keeps only rules whose data type is among the requested ones.
		for (Iterator<Entry<FastRule, DesensPlan>> iter = ps.entrySet()
				.iterator(); iter.hasNext();) {
			Entry<FastRule, DesensPlan> e = iter.next();
			if (!ts.contains(e.getKey().getDataType())) {
				iter.remove();
			}
		}

	}

	/**
	 * 校验其长度，过长丢弃处理，SDK无法处理
	 * 
	 * @param c
	 */
	private static boolean checkLength(Content c) {
		// True only for TextContent whose length is at most the configured maximum (equal passes);
		// every other Content kind also fails and logs the same forced error.
		boolean ok = (c instanceof TextContent)
				&& (SdkConfig.DSG_DESENS_MAX_SINGLE_TXT_LENTH >= ((TextContent) c)
						.getContentLength());
		if (!ok) {
			DLogUtil.forceError("Single text length exceeds "
					+ SdkConfig.DSG_DESENS_MAX_SINGLE_TXT_LENTH + ", "
					+ "this text won't be processed. You may split it into some smaller paragraphs and try again.");
		}
		return ok;
	}

	/**
	 * 根据hitRate过滤掉命中率较低的扫描规则
	 * 
	 * @param hitCounts
	 * @param totalCount
	 * @param matchSessionList
	 */
	private static void filterOutSmallHits(Map<FastRule, Integer> hitCounts,
			int totalCount, List<MatchSession> matchSessionList) {

		// A threshold of 0 turns the filter off and keeps every matched rule.
		if (SdkConfig.DSG_SCAN_RULE_HIT_RATE == 0) {
			return;
		}

		for (Iterator<Entry<FastRule, Integer>> iter = hitCounts.entrySet()
				.iterator(); iter.hasNext();) {
			Entry<FastRule, Integer> e = iter.next();
			// The hit rate is the percentage of non-blank contents that hit the rule: 2 hits over
			// 10 contents gives 20, which is removed under a threshold of 30. When every content
			// is blank, totalCount is 0, the division yields Infinity for any counted rule, and
			// nothing is removed.
			if (e.getValue() / (double) totalCount * 100 < SdkConfig.DSG_SCAN_RULE_HIT_RATE) {
				iter.remove();
			}
		}

		for (MatchSession matchSession : matchSessionList) {

			if (matchSession == null) {
				continue;
			}

			// Edits each session's matched-rule list in place; mergeExtractParts later reads
			// exactly these lists, so a removed rule never produces parts. Null sessions are
			// skipped since they hold no matches.
			List<FastRule> matchedRules = matchSession.getMatchedRules();

			// against hitCounts to filter
			for (Iterator<FastRule> iterator = matchedRules.iterator(); iterator
					.hasNext();) {
				FastRule rule = iterator.next();
				if (!hitCounts.containsKey(rule)) {
					iterator.remove();
				}
			}

		}

	}

	private static void mergeHitCounts(List<FastRule> matched,
			Map<FastRule, Integer> hitCounts) {

		// A session with no matches adds nothing.
		if (matched == null || matched.isEmpty()) {
			return;
		}

		for (FastRule r : matched) {
			if (!hitCounts.containsKey(r)) {
				hitCounts.put(r, 0);
			}
			// Each occurrence adds one, so a rule listed twice in one session counts twice.
			hitCounts.put(r, hitCounts.get(r) + 1);
		}

	}

	/**
	 * 预判断，看是否该content之前已经扫描过，直接返回扫描结果
	 * 
	 * @param sceneCode
	 * @param contents
	 * @param meta
	 * @param dataTypes
	 */
	@SuppressWarnings("unused")
	private static Set<Pair<DataType, DesensPlan>> preJudge(String sceneCode,
			List<Content> contents, ContentMeta meta, DataType... dataTypes) {

		// Looks up a stored scan result keyed by meta's data source, project, table and column;
		// without meta there is no key and null is returned.
		if (meta == null) {
			if (DLogUtil.isDebugOn())
				DLogUtil.info("Pre-judging: meta is null.");
			return null;
		}

		if (DLogUtil.isDebugOn())
			DLogUtil.info("Fetching pre-judge results for meta: " + sceneCode
					+ ", " + meta);

		// 之前已经判断好
		Set<Pair<DataType, DesensPlan>> rst = LiteRepo.fetchScannedRst(
				sceneCode, meta.getDataFrom(), meta.getProject(),
				meta.getTable(), meta.getColumn());

		// Null means no stored result. Otherwise a new set is returned, filtered to the requested
		// types when any are given, so the stored set itself is never handed out.
		if (rst == null) {
			return null;
		} else {

			if (dataTypes != null && dataTypes.length > 0) {

				Set<Pair<DataType, DesensPlan>> ret = new HashSet<Pair<DataType, DesensPlan>>(
						rst.size());
				Set<DataType> ts = new HashSet<DataType>(dataTypes.length);
				for (DataType t : dataTypes) {
					ts.add(t);
				}

				for (Pair<DataType, DesensPlan> e : rst) {
					if (ts.contains(e.getLeft())) {
						ret.add(e);
					}
				}

				return ret;

			} else {

				return new HashSet<Pair<DataType, DesensPlan>>(rst);

			}

		}

	}

}
