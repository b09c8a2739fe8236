/*
 * Loads word vectors once at class load from a resource in this package. The first line's second
 * field sets embedDims, and each later line holds a word followed by space-separated floats.
 * Lookups return the stored array itself, and an unknown word falls back to the "</s>" entry.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp;

import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 预训练词向量
 */
public class SentEmb {
	
	private static String word2vecFile = "w2v.vec.244";//位于本类所在包路径下
	
	private static Map<String, float[]> word2vec = new HashMap<String, float[]>();
	
	private static int embedDims;
	
	static {
		try (InputStream inputStream = SentEmb.class.getResourceAsStream(word2vecFile)) {
			// A missing resource or bad line leaves the map empty or partial and embedDims 0; a
			// read error is logged, and the stream is closed either way.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			String line = reader.readLine();
			embedDims = Integer.parseInt(line.trim().split(" ")[1]);
			while( (line = reader.readLine()) != null) {
				// A limit of 2 keeps the whole vector text in arr[1]. Each vector's length
				// therefore follows its line, not embedDims.
				String arr[] = line.trim().split(" ", 2);
				String word = arr[0];
				float vector[] = str2vector(arr[1]);
				word2vec.put(word, vector);
			}
		} catch (FileNotFoundException e) {
			DLogUtil.forceError(word2vecFile + " not found: ", e);
		} catch (IOException e) {
			DLogUtil.forceError("read " + word2vecFile + " error: ", e);
		}
	}
	
	private static float[] str2vector(String vecStr) {
		String segs[] = vecStr.split(" ");
		float vector[] = new float[segs.length];
		for(int i = 0; i < segs.length; i++) {
			vector[i] = Float.parseFloat(segs[i]);
		}
		return vector;
	}
	
	public static float[] getVector(String word) {
		if(word2vec.containsKey(word)) {
			return word2vec.get(word);
		}else {
			// If the file has no "</s>" entry, an unknown word yields null, and getSentVec passes
			// that null into its list.
			return word2vec.get("</s>");
		}
	}
	
	/**
	 * 获取句子中每个词的词向量
	 */
	public static List<float[]> getSentVec(List<String> sent) {
		List<float[]> ret = new ArrayList<float[]>();
		for(String s : sent) {
			ret.add(getVector(s));
		}
		return ret;
	}

	public static int getEmbedDims() {
		return embedDims;
	}

	/**
	 * Replaces the loaded value only; the stored vectors keep their own lengths.
	 */
	public static void setEmbedDims(int embedDims) {
		SentEmb.embedDims = embedDims;
	}
	
}
