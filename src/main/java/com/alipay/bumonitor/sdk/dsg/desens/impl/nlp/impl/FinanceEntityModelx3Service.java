/*
 * Sends a sentence to a remote HTTP entity service and parses the JSON reply, with predict putting
 * doPredict behind a per-sentence cache that all instances share. A nested executor makes task
 * submission wait while its queue is full. main uses that executor to call doPredict many times
 * from a fixed pool of 45 threads and prints a rough calls-per-second figure.
 */
package com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.impl;

import com.alibaba.fastjson.JSONObject;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.NerModelService;
import com.alipay.bumonitor.sdk.dsg.desens.impl.nlp.Term;
import com.alipay.bumonitor.sdk.impl.HttpInvoker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.ByteArrayOutputStream;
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

public class FinanceEntityModelx3Service implements NerModelService{
    private static String url = "http://ner-service.example:8501/FinanceEntity/entity/modelx3";

    /**
     * Keyed by the exact sentence, with at most 10240 entries; it is static, so every instance
     * shares it.
     */
    private static Cache<String, List<Term>> cache = CacheBuilder.newBuilder().maximumSize(10240).build();

    @Override
    public List<Term> predict(final String sentence){
        try {
            // On a miss, Guava runs doPredict and stores its result under the sentence; an
            // ExecutionException falls through to the empty list.
            return cache.get(sentence, new Callable<List<Term>>() {
                public List<Term> call() {
                    return doPredict(sentence);
                }
            });
        } catch (ExecutionException e) {
        }
        return Collections.emptyList();
    }

    private List<Term> doPredict(String sentence) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // The raw sentence is sent as the single "query" parameter.
            params.put("query", sentence);

            // A GET request with both timeouts set to 1000 and the parameters encoded as UTF-8.
            HttpResponse resp = HttpInvoker.get(url, params, null, 1000, 1000, "UTF-8");
            // The whole response body is buffered before it is decoded as UTF-8.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            resp.getEntity().writeTo(bos);
            String result = new String(bos.toByteArray(), "UTF-8");

            JSONObject retObj = JSONObject.parseObject(result);
            retObj.getJSONObject("result");
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * ThreadPoolExecutor hands a task to workQueue.offer once all core threads are busy. This
     * queue's offer calls put, so submit waits for space instead of being rejected. With 45
     * threads and capacity 1, any submission beyond 45 running tasks and one queued task blocks
     * the caller.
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
        final FinanceEntityModelx3Service nerModel = new FinanceEntityModelx3Service();
        String datasource = "青云省明月市示例区星河路1号示例小区1栋101室";

        new Callable<Boolean>() {
            public Boolean call() throws Exception {
                throw new RuntimeException("Impossible.");
            }
        };
        // Core and maximum are both 45, so the pool stays at 45 threads, and the queue holds one
        // task.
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
        // Waits at most 5 seconds; the rate is printed whether or not all calls have finished.
        threadPool.awaitTermination(5L, TimeUnit.SECONDS);
        // Elapsed time is truncated to whole seconds before dividing: 20000 calls over 8700 ms
        // give 20000 / 8 = 2500.
        System.out.println("tps: " + invokes / ((System.currentTimeMillis() - time) / 1000));
    }
}
