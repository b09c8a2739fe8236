/*
 * Merges segmented words into address terms using two static sources built once at class load. One
 * is a table of feature suffixes such as 省, 区 and 单元, each marking one or more of nine levels. The
 * other is a dictionary resource of names with levels, held in a double-array trie.
 * placeRecognition walks the words in order, extends a trie match across consecutive words,
 * buffers words that may continue an address, and emits merged terms through combine as ns0 to
 * ns8. preLevel, the last emitted level, makes later choices prefer the same or a deeper level.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import com.alipay.bumonitor.sdk.impl.StringUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * 根据规则进行地址识别
 *
 */
public class PlaceRecognition {
    private static DoubleArrayTrie       dat         = new DoubleArrayTrie();
    private static String[]              datKeys     = null;
    /**
     * datKeys and datValues come from one TreeMap, so index i of each belongs to the same key in
     * sorted order. The trie is built from that same sorted list.
     */
    private static BitSet[]              datValues   = null;
    /**
     * Maps each feature suffix to its levels, which are the indexes of the arrays it appears in. 市
     * appears in three arrays and so gets bits 1, 2 and 3.
     */
    private static Map<String, BitSet>   addressLevel;
    private static int                   levelNum    = 9;

    /**
     * Most non-blank words held after an address while waiting for a feature word.
     */
    private static int                   buffSize    = 3;
    static {

        addressLevel = new HashMap<String, BitSet>();
        // 地址的特征词,总共九个等级，1:国家级  ；2：省级行政区如 省，自治区 ； 3：市级行政区如 洲，市, 4:区级行政区 区，县 ； 5：乡级行政区 ；6. 村级行政区; 7.居住单元级 ; 8.楼号级； 9:门牌级
        String[] chinese = { "中国", "中华人民共和国", };
        String[] province = { "省", "特别行政区", "自治区", "市" };
        String[] city = { "市", "盟", "州" };
        String[] district = { "区", "县", "旗", "市", "州", "林区", "新区" };
        String[] town = { "公所", "镇", "乡", "苏木", "办事处", "居委会", "社区", "街道" };
        String[] village = { "村", "组", "队", "里", "园", "庄", "弄", "舍", "头", "桥", "口", "田", "农场", "沟", "屯", "坡", "荡", "佃", "堡",
                "洼", "旗", "庄", "套", "垛", "町", "甸", "冈", "河", "店", "岛", "集", "坊", "路", "大道", "道", "街", "巷", "胡同", "条",
                "里", "村委会" };
        String[] other = { "大厦", "广场", "饭店", "中心", "大楼", "场", "馆", "酒店", "宾馆", "市场", "花园", "招待所", "中心", "大学", "厂", "局",
                "宿舍" };
        String[] otherLevel = { "组", "队", "园", "弄", "舍", "桥", "口", "田", "沟", "坡", "荡", "佃", "洼", "套", "垛",
                "町", "冈", "巷", "胡同", "村委会", "号", "馆", "趟", "居", "寓", "苑", "墅", "小区", "公寓", "号院", "花园", "大厦", "广场", "中心" };
        String[] village2 = {"单元", "层", "室", "栋", "号楼", "幢", "座", "楼", "斋", "房间"};

        List<String[]> addressFeature = new ArrayList<String[]>(levelNum);
        addressFeature.add(chinese);
        addressFeature.add(province);
        addressFeature.add(city);
        addressFeature.add(district);
        addressFeature.add(town);
        addressFeature.add(village);
        addressFeature.add(other);
        addressFeature.add(otherLevel);
        addressFeature.add(village2);

        for (int i = 0; i < levelNum; i++) {
            String[] addresses = addressFeature.get(i);
            for (String addr : addresses) {
                if (addressLevel.containsKey(addr)) {
                    BitSet bitSet = addressLevel.get(addr);
                    bitSet.set(i);
                    addressLevel.put(addr, bitSet);
                } else {
                    BitSet bitSet = new BitSet(levelNum);
                    bitSet.set(i);
                    addressLevel.put(addr, bitSet);
                }
            }
        }

        // A missing resource gives a null stream, so building the reader throws into the catch and
        // the trie is built from no keys.
        InputStream inputStream = PlaceRecognition.class.getResourceAsStream("2016ChinaAreaCode.txt");
        Map<String, BitSet> addressMap = new TreeMap<String, BitSet>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {
            String line = reader.readLine();
            // Reading stops at the first blank line, and read errors are ignored, leaving the trie
            // with whatever was loaded. The reader and its stream are closed either way.
            while (StringUtil.isNotBlank(line)) {
                String[] tmp = line.split(" ");
                String address = tmp[0];
                // This local shadows the static addressLevel map for the rest of the loop.
                Integer addressLevel = Integer.valueOf(tmp[1]);
                if (addressMap.containsKey(address)) {
                    BitSet levels = addressMap.get(address);
                    levels.set(addressLevel);
                    addressMap.put(address, levels);
                } else {
                    BitSet levels = new BitSet(levelNum);
                    levels.set(addressLevel);
                    addressMap.put(address, levels);
                }
                line = reader.readLine();
            }
        } catch (Exception e) { // FileNotFoundException, UnsupportedEncodingException
        }

        datKeys = addressMap.keySet().toArray(new String[0]);
        datValues = addressMap.values().toArray(new BitSet[0]);

        dat.build(Arrays.asList(datKeys));

    }

    /**
     * Picks a level for a feature word: the previous level if the word allows it, else the next
     * higher allowed level, else the lowest. For 市 (bits 1 to 3), preLevel 2 gives 2, -1 gives 1,
     * and 5 wraps to 1. A lone "-" after a level of 3 or more counts as 8, and any other word
     * gives -1.
     */
    private static int isAddressFeature(String word, int preLevel) {
        if (addressLevel.containsKey(word)) {
            BitSet bitSet = addressLevel.get(word);
            preLevel = preLevel < 0 ? 0 : preLevel;
            int ret = bitSet.get(preLevel) ? preLevel : bitSet.nextSetBit(preLevel);
            return ret < 0 ? bitSet.nextSetBit(0) : ret;
        } else if(word.equals("-") && preLevel >= 3){
        	return 8;//与门牌号类似，处理类似add-ress
        } else {
            return -1;
        }
    }

    /**
     * 获取以地址特征词结尾的最长子串的等级
     * 
     * @return 地址等级，-1表示不以地址特征词结尾
     */
    private static int endWithAddFeature(String word, int preLevel) {
        int len = word.length();
        int ret = -1;

        // Tries the longest suffix first, starting with the whole word. So "朝阳区" matches through
        // "区" as level 3 when nothing longer is a feature, and the final empty suffix never
        // matches.
        for (int i = len; i >= 0; i--) { //i是后缀的大小
            String tmp = word.substring(len - i);
            ret = isAddressFeature(tmp, preLevel);
            if (ret >= 0) {
                return ret;
            }
        }
        return ret;
    }

    /**
     * 对分词结果进行地址识别，将属于同一地址的词合并为地名词
     */
    public static List<Term> placeRecognition(List<Term> words) {
        List<Term> retList = new ArrayList<Term>();
        List<Term> tmpList = new ArrayList<Term>(buffSize + 1);
        // preLevel is the level of the last address emitted, or -1 when there is none. curPos is
        // the trie node reached by the words in tmpList, and it is 0 when no match is in progress.
        int preLevel = -1;
        int curPos = 0;
        int nextPos = -1;
        for (int index = 0; index < words.size(); index++) {
            Term term = words.get(index);
            nextPos = dat.partMatchSearch(term.word, 0, 0, curPos);
            if (nextPos < 0) { //找不到路径
                if (curPos > 0) { //前面有缓存，缓存的一定是已经确定的地址或者可能是地址
                    if (isAddressFeature(term.word, preLevel) >= 0) {
                        tmpList.add(term); //当前词是地址特征词，与缓存合并
                        retList.add(combine(tmpList, isAddressFeature(term.word, preLevel)));
                        tmpList.clear();
                        curPos = 0;
                        continue;
                    }
                    // 缓存无法与当前词继续匹配，按缓存已有的等级输出并回退

                    int level1 = getAddrLevel(dat.getNode(curPos), preLevel);
                    // level1, just above, comes from dictionary keys that extend the buffered
                    // prefix with a feature suffix; level2 is the feature level of the last
                    // buffered word. A level of 0 does not pass the test below.
                    int level2 = isAddressFeature(tmpList.get(tmpList.size() - 1).word, preLevel);
                    if (level1 > 0 || level2 > 0) {
                        if (level2 > 0 && tmpList.size() == 1) { //第一个就不是一个合法地址,直接先推到结果集合中
                            retList.add(tmpList.get(0));
                            tmpList.clear();
                            curPos = 0;
                            // Stepping index back reprocesses the current word with curPos at 0.
                            // There a failed walk cannot reach this block again, so a word is
                            // retried at most once.
                            index--;
                            continue;
                        }
                        int targetLevel = level1 < 0 ? level2 : level1;
                        retList.add(combine(tmpList, targetLevel));
                        preLevel = targetLevel;
                        tmpList.clear();
                        curPos = 0;
                        index--;
                        continue;
                    } else {
                        // If an address already exists and no level was found, control falls
                        // through with tmpList still holding the buffered words. They stay pending
                        // for the steps below.
                        if (preLevel < 0) {
                            retList.addAll(tmpList);
                            tmpList.clear();
                            curPos = 0;
                            index--;
                            continue;
                        }
                    }

                }
                int level = endWithAddFeature(term.word, preLevel);
                if (level < 0) { // 当前词不以地址特征词结尾
                    if (preLevel < 0) { //前面没有形成地址，直接输出
                        retList.add(term);
                    } else { //地址已形成，缓冲区满则全部输出，否则继续缓存
                        // Blank words do not count here. With buffSize 3, after an address the
                        // words a, b and c wait; a fourth non-feature word d flushes a, b and c
                        // unchanged, is emitted itself and clears preLevel.
                        if (nonEmptyTermSize(tmpList) >= buffSize) { //非空词数达到buffSize
                            retList.addAll(tmpList);
                            tmpList.clear();
                            preLevel = -1;
                            retList.add(term);
                        } else {
                            tmpList.add(term);
                        }
                    }
                } else {
                    if (preLevel > -1) { //已有地址前缀，与当前词合并
                        tmpList.add(term);

                        int tmpNum = tmpList.size();
                        // Example: after a district (preLevel 3), the words 长青, 3 and 单元, none
                        // walking the trie, give 长青 as ns7 and 3单元 as ns8.
                        if (preLevel >= 3 && level == 8 && tmpNum > 2
                            && isNumber(tmpList.get(tmpList.size() - 2).word)) {//门牌之前是数字，拆分为 楼号级 + 门牌级
                            retList.add(combine(tmpList.subList(0, tmpNum - 2), 7));
                            retList.add(combine(tmpList.subList(tmpNum - 2, tmpNum), level));
                        } else {
                            retList.add(combine(tmpList, level));
                        }
                        tmpList.clear();
                        preLevel = level;
                    } else { //直接出缓冲区
                        // Without a prior address, buffered words go out unchanged and the current
                        // word alone becomes an address at its suffix level.
                        retList.addAll(tmpList);
                        tmpList.clear();
                        tmpList.add(term);
                        retList.add(combine(tmpList, level));
                        tmpList.clear();
                        preLevel = level;
                    }
                }
                curPos = 0;
            } else { //找得到路径
                // A word that reaches only part of a dictionary key is held until a later word
                // completes the match or breaks it.
                if (dat.isPartMatched(term.word, nextPos)) { //部分匹配，继续缓存
                    tmpList.add(term);
                    curPos = nextPos;
                } else { //整匹配
                    tmpList.add(term);
                    curPos = 0;
                    // A complete key takes its level from its own dictionary bits, with the same
                    // preference for preLevel as isAddressFeature.
                    int level = getAddrLevel(nextPos, preLevel);
                    retList.add(combine(tmpList, level));
                    tmpList.clear();
                    preLevel = level;
                }

            }
        }
        retList.addAll(tmpList);
        return retList;
    }

    /**
     * Matches zero or more ASCII digits, so an empty word also counts as a number.
     */
    private static boolean isNumber(String ss) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(ss).matches();
    }

    private static int getAddrLevel(Integer nodePos, int preLevel) {
        preLevel = preLevel < 0 ? 0 : preLevel;
        DoubleArrayTrie.Node node = dat.getNode(nodePos);
        BitSet bitSet = datValues[node.left];
        int ret = bitSet.get(preLevel) ? preLevel : bitSet.nextSetBit(preLevel);
        return ret < 0 ? bitSet.nextSetBit(0) : ret;
    }

    /**
     * Joins the words into one term at the first word's offset. A negative level gives plain ns,
     * levels 0 to 8 give ns0 to ns8, and null or empty input gives null.
     */
    public static Term combine(List<Term> words, int addressLevel) {
        if (words == null || words.isEmpty()) {
            return null;
        }
        String address = "";
        for (Term term : words) {
            address += term.word;
        }
        Nature nature = null;
        if (addressLevel < 0) {
            nature = Nature.ns;
        } else {
            nature = Nature.fromString(Nature.ns.toString() + addressLevel);
        }

        Term newTerm = new Term(address, nature);
        newTerm.offset = words.get(0).offset;

        return newTerm;
    }

    /**
     * Scans the keys under the node in order, considering those whose remainder after the node's
     * depth is a feature above level 0. Each one yields its next dictionary level from preLevel,
     * or its lowest level; the result is the first found, then the smallest that is at least
     * preLevel.
     */
    private static int getAddrLevel(DoubleArrayTrie.Node node, int preLevel) {
        preLevel = preLevel < 0 ? 0 : preLevel;
        int left = node.left;
        int right = node.right;
        int level = -1;
        for (int i = left; i < right; i++) {
            String feature = datKeys[i].substring(node.depth);
            int tmp = isAddressFeature(feature, preLevel);
            if (tmp > 0) {
                tmp = datValues[i].nextSetBit(preLevel);
                tmp = tmp == -1 ? datValues[i].nextSetBit(0) : tmp;
                if (level == -1) {
                    level = tmp;
                } else if (tmp >= preLevel) {
                    level = Math.min(level, tmp);
                }
            }
        }

        return level;
    }

    /**
     * Counts only non-blank words, so blank words do not use up buffSize.
     */
    private static int nonEmptyTermSize(List<Term> words) {
        int size = 0;
        for (Term term : words) {
            if (StringUtil.isNotBlank(term.word)) {
                size++;
            }
        }
        return size;
    }

}
