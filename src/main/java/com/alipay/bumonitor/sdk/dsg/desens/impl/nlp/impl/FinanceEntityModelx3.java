/*
 * Recognizes named entities in Chinese sentences with a TensorFlow graph that the static
 * initializer loads once from a classpath resource, along with tables that turn model label ids
 * into tag strings and base tags into Nature values. predict serves results from a per-sentence
 * cache and fills misses through doPredict. doPredict segments and normalizes the sentence, looks
 * up token embeddings, feeds them to the shared session and maps the returned ids to tags.
 * token2Term then folds the tagged tokens into Terms that carry character offsets. The graph,
 * session, tables and cache are static, so every instance shares them.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl;

import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Nature;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NerModelService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NlpUtil;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.SentEmb;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.dsg.util.DLogUtil;
import com.alipay.bumonitor.sdk.impl.StringUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.ByteStreams;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.tensorflow.Graph;
import org.tensorflow.Session;
import org.tensorflow.Tensor;

//ner module, use tensorflow java
public class FinanceEntityModelx3 implements NerModelService {
    /**
     * Built once in the static initializer; doPredict runs every request on this one session.
     */
    private static Graph graph = null;
    private static Session session = null;
    /**
     * Their order fixes the label ids: the tag at index k, counting from 0, owns ids 4k+1 to 4k+4.
     */
    private static String[] tags = new String[]{"COMPANY", "GOVORG", "ORGANIZATION", "PERSON", "LOCATION", "TIME", "PRODUCT", "POSITION"};
    /**
     * Position suffixes in the order used for ids: begin, inside, end, single.
     */
    private static String[] pos = new String[]{"_b", "_i", "_e", "_s"};
    private static String ignoredTag = "other";
    /**
     * The index is the model's label id: 0 is the ignored tag, then 32 entries with ids 1 to 32,
     * built below.
     */
    private static List<String> n2tag = new ArrayList<>();
    /**
     * Keyed by the part of a tag before the underscore, e.g. "COMPANY" from "COMPANY_b".
     */
    private static Map<String, Nature> tag2Nature = new HashMap<>();

    /**
     * Keyed by the exact sentence and bounded at 10240 entries; it is static, so all instances
     * share it.
     */
    private static Cache<String, List<Term>> cache = CacheBuilder.newBuilder().maximumSize(10240).build();

    static {
        // Must be added first so that label id 0 reads as the ignored tag.
        n2tag.add(ignoredTag);
        // For example, i=6 gives idx 1 and bias 1, so id 6 is "GOVORG_i". Id 32 is "POSITION_s".
        for (int i = 1; i < pos.length * tags.length + 1; i++) {
            int idx = (i - 1) / pos.length;
            int bias = (i - 1) % pos.length;
            n2tag.add(tags[idx] + pos[bias]);
        }
        tag2Nature.put(ignoredTag,Nature.other);
        tag2Nature.put("COMPANY",Nature.ntc);
        tag2Nature.put("GOVORG",Nature.nto);
        tag2Nature.put("ORGANIZATION",Nature.nt);
        tag2Nature.put("PERSON",Nature.nr);
        tag2Nature.put("LOCATION",Nature.ns);
        tag2Nature.put("TIME",Nature.t);
        tag2Nature.put("PRODUCT",Nature.product);
        tag2Nature.put("POSITION",Nature.position);

        // The name is relative, so it resolves against this class's package on the classpath.
        byte[] graphDef = readAllBytes("ner.ckpt-84300.pb");
        graph = new Graph();
        graph.importGraphDef(graphDef);
        session = new Session(graph);
    }

    /**
     * Reads a classpath resource fully into memory; an IOException is logged and gives null.
     */
    private static byte[] readAllBytes(String path) {
        try {
            InputStream inputStream = FinanceEntityModelx3.class.getResourceAsStream(path);
            byte[] content = ByteStreams.toByteArray(inputStream);
            inputStream.close();
            return content;
        } catch (FileNotFoundException e) {
            DLogUtil.forceError(path + "not found: ", e);
        } catch (IOException e) {
            DLogUtil.forceError("read " + path + " error: ", e);
        }
        return null;
    }

    /**
     * Keeps one output per input, so indices still line up with the raw token list; e.g. "100号 A"
     * becomes "_NUM_号,A".
     */
    private static List<String> normalize(List<String> words) {
        //normalize words, num->_NUM_, escape ' '
        List<String> normalWords = new ArrayList<String>();
        for (String word : words) {
            word = word.replaceAll("\\d+", "_NUM_");
            word = word.replaceAll(" ", ",");
            normalWords.add(word);
        }
        return normalWords;
    }

    @Override
    public List<Term> predict(final String sentence) {
        try {
            // On a miss, Guava runs the loader and stores its list under the sentence. An
            // ExecutionException is logged and yields an empty list, which is not cached.
            return cache.get(sentence, new Callable<List<Term>>() {
                public List<Term> call() {
                    return doPredict(sentence);
                }
            });
        } catch (ExecutionException e) {
            DLogUtil.forceError("predict '" + sentence + "' error: ", e);
        }
        return Collections.emptyList();
    }

    public List<Term> doPredict(String sentence) {
        // If no character falls in the range U+4E00 to U+9FA5, the model is skipped, and predict
        // still caches this empty list.
        if (!isContainChinese(sentence)) {
            return Collections.emptyList();
        }

        // The raw tokens are kept for building Terms; only their normalized forms reach the
        // embeddings.
        List<String> tokenList = NlpUtil.segment(sentence);
        List<String> normalWords = normalize(tokenList);
        List<float[]> embedSent = SentEmb.getSentVec(normalWords);

        int length = normalWords.size();
        // One spare step follows the tokens: with 5 tokens the input is [1][6][embedDims], rows 0
        // to 4 hold token vectors and row 5 stays all zeros.
        int maxSeqLen = normalWords.size() + 1;
        int embedDims = SentEmb.getEmbedDims();
        float[][][] inputs = new float[1][maxSeqLen][embedDims];
        // Each row is the vector object returned by getSentVec, stored in place of the zero row.
        for (int i = 0; i < maxSeqLen - 1; i++) {
            inputs[0][i] = embedSent.get(i);
        }
        // Inputs fed below: batch size 1, keep probability 1.0 twice, the real token count as
        // sequence length, the padded length, the embeddings, and an auxiliary input whose last
        // dimension is 0, so it carries no values.
        Tensor<Integer> batch_size = Tensor.create(1, Integer.class);
        Tensor<Float> keep_prob = Tensor.create(new float[]{1.0f, 1.0f}, Float.class);
        Tensor<Integer> seq_len = Tensor.create(new int[]{length}, Integer.class);
        Tensor<Integer> max_seq_len = Tensor.create(maxSeqLen, Integer.class);
        Tensor<Float> inputTF = Tensor.create(inputs, Float.class);
        Tensor<Float> aux_inputs = Tensor.create(Float.class, new long[]{1, maxSeqLen, 0}, ByteBuffer.allocate(0));
        Tensor<Integer> result = null;
        List<String[]> predictTags = new ArrayList<>();
        try {
            // The fetched tensor is an int matrix of batch rows by sequence steps, with a label id
            // in each cell.
            result = session.runner()
                    .feed("Placeholder", batch_size)
                    .feed("Placeholder_1", keep_prob)
                    .feed("Placeholder_2", seq_len)
                    .feed("Placeholder_3", max_seq_len)
                    .feed("Placeholder_4", inputTF)
                    .feed("Placeholder_5", aux_inputs)
                    .fetch("ReverseSequence_1")
                    .run()
                    .get(0)
                    .expect(Integer.class);
            final long[] shape = result.shape();
            int rowNum = (int) shape[0];
            int colNum = (int) shape[1];
            int[][] nlabels = result.copyTo(new int[rowNum][colNum]);
            for (int i = 0; i < rowNum; i++) {
                String[] tmp = new String[colNum];
                for (int j = 0; j < colNum; j++) {
                    // An id outside 0 to 32 makes the list lookup throw, and the tensors are still
                    // closed in the finally block.
                    tmp[j] = n2tag.get(nlabels[i][j]);
                }
                predictTags.add(tmp);
            }
        } finally {
            // Native tensor memory is freed here, also when the run or the tag lookup throws.
            batch_size.close();
            keep_prob.close();
            seq_len.close();
            max_seq_len.close();
            inputTF.close();
            aux_inputs.close();
            if (result != null) {
                result.close();
            }
        }
        // Only the single batch row is used. token2Term reads one label per token, so the label at
        // the padding step is never read.
        return token2Term(predictTags.get(0), tokenList);
    }

    /**
     * Expands a token tag into per-character tags. An "_s" tag on 3 characters gives "_b", "_i",
     * "_e"; "_b" on 2 gives "_b", "_i"; "_e" on 2 gives "_i", "_e". Any tag other than the ignored
     * one must contain an underscore, or reading split index 1 throws.
     */
    private static List<String> transTag(String tag, int len) {
        //expand a token tag into one tag per character
        List<String> ret = new ArrayList<String>();
        if (ignoredTag.equalsIgnoreCase(tag)) {
            for (int i = 0; i < len; i++) {
                ret.add(ignoredTag);
            }
            return ret;
        }
        String[] basePos = tag.split("_");
        if (basePos[1].equals("b")) {
            ret.add(basePos[0] + "_b");
            for (int i = 0; i < len - 1; i++) {
                ret.add(basePos[0] + "_i");
            }
        } else if (basePos[1].equals("i")) {
            for (int i = 0; i < len; i++) {
                ret.add(tag);
            }
        } else if (basePos[1].equals("e")) {
            for (int i = 0; i < len - 1; i++) {
                ret.add(basePos[0] + "_i");
            }
            ret.add(basePos[0] + "_e");
        } else {
            if (len == 1) {
                ret.add(tag);
            } else {
                ret.add(basePos[0] + "_b");
                for (int i = 0; i < len - 2; i++) {
                    ret.add(basePos[0] + "_i");
                }
                ret.add(basePos[0] + "_e");
            }
        }
        return ret;
    }

    /**
     * Concatenates the per-character tags of all tokens, so its size is the tokens' total length.
     * Labels are read by token index, so there must be at least as many labels as tokens.
     */
    private static List<String> tokenTag2WordTag(String[] tokenLables, List<String> tokenList) {
        List<String> ret = new ArrayList<String>();
        int len = tokenList.size();
        for (int i = 0; i < len; i++) {
            String tk = tokenList.get(i);
            String tag = tokenLables[i];
            int l = tk.length();
            ret.addAll(transTag(tag, l));
        }
        return ret;
    }

    /**
     * Merges tagged tokens into terms. A _b or _s tag starts a new Term, and _i or _e tokens are
     * appended to the last Term, or start one when there is none yet. The offset is the character
     * position of a token in the concatenated tokens, so it advances for every token, merged or
     * not.
     */
    private static List<Term> token2Term(String[] tokenLables, List<String> tokenList) {
        List<Term> ret = new ArrayList<Term>();
        int len = tokenList.size();
        int offset = 0;
        // Example: tokens "在", "星河", "科技" tagged other, COMPANY_b, COMPANY_e give Term "在" (other,
        // offset 0) and Term "星河科技" (ntc, offset 1), and offset ends at 5.
        for (int i = 0; i < len; i++) {
            String tk = tokenList.get(i);
            String tag = tokenLables[i];
            if (tokenLables[i].equals(ignoredTag)) {
                ret.add(new Term(tk, Nature.other,offset));
                offset += tk.length();
            } else {
                String[] basePos = tag.split("_");
                if (basePos[1].equals("b")) {
                    ret.add(new Term(tk, tag2Nature.get(basePos[0]),offset));
                } else if ((basePos[1].equals("i") || basePos[1].equals("e")) && !ret.isEmpty()) {
                    Term term = ret.get(ret.size() - 1);
                    term.append(tk);
                } else {
                    // An "_s" tag, or an "_i" or "_e" tag with no earlier Term, starts its own
                    // Term.
                    ret.add(new Term(tk, tag2Nature.get(basePos[0]),offset));
                }
                offset += tk.length();
            }
        }

        return ret;
    }

    /**
     * Only CJK Unified Ideographs from U+4E00 to U+9FA5 count; CJK punctuation, full-width forms
     * and the extension blocks do not.
     */
    private boolean isChinese(char c) {
        return c >= 0x4E00 && c <= 0x9FA5;
    }

    private boolean isContainChinese(String str) {
        // A blank string returns false before any character is checked.
        if (StringUtil.isBlank(str)) {
            return false;
        }

        char[] strArray = str.toCharArray();
        for (int i = 0; i < strArray.length; i++) {
            if (isChinese(strArray[i])) {
                return true;
            }
        }
        return false;
    }


    /**
     * Prints each sample sentence and its Terms. The graph is already loaded here, because running
     * main initializes this class first.
     */
    public static void main(String[] args) {
        String[] tests = {
                "我叫李小明",
                "王五与星河科技",
                "我叫赵明，住在青云省明月市示例区星河大道100号，示例公寓1栋1单元",
                "明月市东城区明月市示例区星河大道100号",
                "我的银行卡号是：6200000000000001, 欢迎给我打钱！",
                "我的车牌号是：川AB0001,%20京A·D12345,%20欢迎来搞！第二个车牌是：%20沪A·0001领.^_^川AB0001789",
                "3,孙文涛,.user1@mail.example,110101199001011230,13800000001, 4000000000000001\n" +
                        "4,周建华,user2@mail.example,110101199002021230,13800000002, 4000000000000001"
        };
        FinanceEntityModelx3 modelx3 = new FinanceEntityModelx3();
        for (int i = 0; i < tests.length; i++) {
            System.out.println(tests[i]);
            System.out.println(modelx3.predict(tests[i]));
        }
    }
}
