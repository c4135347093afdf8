package com.example.pregen;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-size worker pool with a priority queue: work submitted through
 * {@link #urgent()} runs before all queued normal work whenever a
 * worker is free; within one rank, tasks run in submission order.
 */
final class PriorityWorkerPool extends ThreadPoolExecutor {

    private static final int URGENT = 0;
    private static final int NORMAL = 1;

    /**
     * The order field is needed because PriorityBlockingQueue does not keep FIFO order among equal
     * elements. Ties within a rank are broken by this counter.
     */
    private record Ranked(Runnable task, int rank, long order)
            implements Runnable, Comparable<Ranked> {
        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Ranked other) {
            return rank != other.rank ? Integer.compare(rank, other.rank)
                    : Long.compare(order, other.order);
        }
    }

    /**
     * Shared by both ranks, so within one rank tasks run in the order they were submitted.
     */
    private final AtomicLong sequence = new AtomicLong();

    private final ExecutorService urgent = new AbstractExecutorService() {
        @Override
        public void execute(Runnable task) {
            // Wrapped before reaching the base executor, so every queued element is Comparable, as
            // PriorityBlockingQueue requires.
            PriorityWorkerPool.super.execute(
                    new Ranked(task, URGENT, sequence.getAndIncrement()));
        }

        // Lifecycle belongs to the owning pool; shutting this view down
        // must not tear the pool down with it.
        @Override
        public void shutdown() {
            throw new UnsupportedOperationException("shut down the pool itself");
        }

        @Override
        public List<Runnable> shutdownNow() {
            throw new UnsupportedOperationException("shut down the pool itself");
        }

        @Override
        public boolean isShutdown() {
            return PriorityWorkerPool.this.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return PriorityWorkerPool.this.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit)
                throws InterruptedException {
            return PriorityWorkerPool.this.awaitTermination(timeout, unit);
        }
    };

    PriorityWorkerPool(int threads, ThreadFactory factory) {
        // Core and max sizes are equal, and the queue is unbounded, so tasks queue instead of
        // being rejected while the pool runs. Until all threads exist, ThreadPoolExecutor hands
        // new tasks straight to a new thread, so priority takes effect only once every worker is
        // busy.
        super(threads, threads, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(), factory);
    }

    /**
     * Tasks already ranked pass through; plain tasks get the normal
     * rank, ordered after everything submitted before them.
     */
    @Override
    public void execute(Runnable task) {
        // Already-ranked tasks pass through so their rank is not overwritten. submit on this pool
        // also arrives here, wrapped as a FutureTask, and gets the normal rank.
        super.execute(task instanceof Ranked ranked
                ? ranked : new Ranked(task, NORMAL, sequence.getAndIncrement()));
    }

    ExecutorService urgent() {
        return urgent;
    }
}
