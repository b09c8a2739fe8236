/*
 * Makes task submission wait for queue space instead of failing. ThreadPoolExecutor.execute hands
 * tasks to the queue's offer, which here blocks like put. Because offer then fails only when
 * interrupted, threads beyond corePoolSize start only in that case.
 */
package com.alipay.bumonitor.sdk.impl;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlockingSubmissionExecutor extends ThreadPoolExecutor {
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
                // Restores the interrupt flag before returning false. The executor then takes its
                // add-thread-or-reject path, and the caller still sees the interrupt.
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
