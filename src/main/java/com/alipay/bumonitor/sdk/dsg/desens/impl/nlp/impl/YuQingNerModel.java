/*
 * Gets company, time, person and location entities for a sentence from a remote HTTP NER service.
 * doPredict wraps the sentence in a one-element JSON list and sends it as a query parameter. It
 * parses each returned entity string into a Term with an offset one below the reported begin, and
 * drops all other entity types. predict caches these lists per sentence, and any failure comes
 * back as an empty list. A nested executor blocks submitters while its queue is full, and main
 * drives doPredict from 45 threads to print a rough calls-per-second figure.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Nature;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NerModelService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.impl.HttpInvoker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;

public class YuQingNerModel implements NerModelService {
    private static String url = "http://ner-service.example:8501/greedy_ner/yuqing/ner";

    /**
     * Static, so every instance shares these cached lists.
     */
    private static Cache<String, List<Term>> cache = CacheBuilder.newBuilder().maximumSize(10240).build();

    @Override
    public List<Term> predict(final String sentence){
        try {
            // Cached per exact sentence, up to 10240 entries. Any ExecutionException, or a failed
            // call that gives null and so is not cached, yields an empty list.
            return cache.get(sentence, new Callable<List<Term>>() {
                public List<Term> call() {
                    return doPredict(sentence);
                }
            });
        } catch (ExecutionException | InvalidCacheLoadException e) {
        }
        return Collections.emptyList();
    }

    private List<Term> doPredict(String sentence) {
        // The request payload is {"sents":[sentence]}, JSON-encoded into the "query" parameter.
        Map<String,List<String>> sents = new HashMap<String, List<String>>();
        sents.put("sents",Arrays.asList(sentence));
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("query", JSONObject.toJSONString(sents));

            // A GET request with both timeouts at 1000 and the parameters encoded as UTF-8.
            HttpResponse resp = HttpInvoker.get(url, params, null, 1000, 1000, "UTF-8");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resp.getEntity().writeTo(bos);
            String result = new String(bos.toByteArray(), "UTF-8");

            JSONObject retObj = JSONObject.parseObject(result);
            JSONObject resultTerms = retObj.getJSONObject("result");
            // The first list under "GreedyNER" holds the entities of the one sentence sent. If the
            // reply lacks these keys, the chained calls fail and end in the catch below.
            JSONArray resultArray = resultTerms.getJSONArray("GreedyNER").getJSONArray(0);
            List<Term> retList = new ArrayList<Term>();

            // Each entry is read as "(", begin, ",", end, ")", one separator character, the type,
            // "|", the text and one closing character. Example: "(3,6):TIME|abc;" gives begin 3,
            // type "TIME", text "abc", and a Term at offset 2.
            for(int i=0;i<resultArray.size();i++){
                String word = resultArray.getString(i);
                int index1 = word.indexOf(",");
                int begin = Integer.parseInt(word.substring(1,index1));
                int index2 = word.indexOf(")");
                // The end value is parsed and discarded, so a non-numeric end still throws and
                // fails the whole call.
                Integer.parseInt(word.substring(index1+1,index2));
                int index3 = word.indexOf("|");
                String nature = word.substring(index2+2,index3);
                String w = word.substring(index3+1,word.length()-1);
                // Only these four types become Terms; any other type is skipped.
                if(nature.equals("COMPANY")) {
                    retList.add(new Term(w, Nature.ntc,begin-1));
                }else if(nature.equals("TIME")) {
                    retList.add(new Term(w, Nature.t,begin-1));
                }else if(nature.equals("PERSON")) {
                    retList.add(new Term(w, Nature.nr,begin-1));
                }else if(nature.equals("LOCATION")) {
                    retList.add(new Term(w, Nature.ns,begin-1));
                }
            }
            return retList;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the same blocking submission, with offer routed to put: with 45 threads and one queue
     * slot, a further submit waits until a slot frees.
     */
    private static final class BlockingSubmissionExecutor extends ThreadPoolExecutor {
        private static final class OfferBlockingQueue<E> extends ArrayBlockingQueue<E> {

            private static final long serialVersionUID = -8186794176623972764L;

            public OfferBlockingQueue(int capacity) {
                super(capacity);
            }

            @Override
            public boolean offer(E e) {
                try {
                    this.put(e);
                    return true;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }

        public BlockingSubmissionExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                          int taskQueueSize, ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit,
                    new OfferBlockingQueue<Runnable>(taskQueueSize), threadFactory);
        }
    }


    public static void main(String[] args) throws Exception {
        final YuQingNerModel nerModel = new YuQingNerModel();
        String datasource = "青云省明月市示例区星河路1号示例小区1栋101室";

        new Callable<Boolean>() {
            public Boolean call() throws Exception {
                throw new RuntimeException("Impossible.");
            }
        };
        // Fixed at 45 threads with a one-task queue.
        ExecutorService threadPool = new BlockingSubmissionExecutor(45, 45, 3600, TimeUnit.SECONDS, 1, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r);
            }
        });

        int invokes = 20000;
        long time = System.currentTimeMillis();
        for (int i=0; i<invokes; i++) {
            threadPool.submit(new Runnable() {
                public void run() {
                    nerModel.doPredict(datasource);
                }
            });
        }
        threadPool.shutdown();
        // Waits at most 5 seconds; the rate is printed either way.
        threadPool.awaitTermination(5L, TimeUnit.SECONDS);
        // Seconds are truncated before dividing, e.g. 20000 calls in 12400 ms print 20000 / 12 =
        // 1666.
        System.out.println("tps: " + invokes / ((System.currentTimeMillis() - time) / 1000));
    }
}
