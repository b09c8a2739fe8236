/*
 * Splits a sentence into word strings with one jieba segmenter, created at class load and shared
 * by every call. It uses SEARCH mode and keeps only each token's word text, dropping its offsets.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import com.huaban.analysis.jieba.JiebaSegmenter;
import com.huaban.analysis.jieba.SegToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 分词工具，基于jieba-analysis
 */
public class NlpUtil {

	private static JiebaSegmenter segmenter = new JiebaSegmenter();

	/**
	 * 对字符串进行分词
	 */
	public static List<String> segment(String sentence) {
		List<String> words = new ArrayList<String>();
    	List<SegToken> tokens = segmenter.process(sentence, JiebaSegmenter.SegMode.SEARCH);
        for (SegToken token: tokens) {
            words.add(token.word);
        }
        return words;
	}
	
	public static void main(String[] args) {
	    String s="小明硕士毕业于中国科学院计算所，后在日本京都大学深造";
	    List<String> terms=segment(s);
	    System.out.println(terms);
	  }
}
