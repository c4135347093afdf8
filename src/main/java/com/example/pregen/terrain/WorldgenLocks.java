package com.example.pregen.terrain;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks that serialize world-generation steps which are not safe to run concurrently.
 * Waits are bounded, so a lock left held by a failed step becomes a clear failure
 * instead of freezing the pregen.
 */
public final class WorldgenLocks {
    /** Serializes stronghold layout generation across worker threads. */
    public static final ReentrantLock STRONGHOLD_LAYOUT = new ReentrantLock();

    private WorldgenLocks() {
    }

    /** Waits up to two minutes for {@code lock}; {@code waitingFor} names the holder for the failure. */
    public static void acquire(ReentrantLock lock, String waitingFor) {
        try {
            // ReentrantLock lets a thread that already holds the lock take it again, and each take
            // needs its own release.
            if (!lock.tryLock(2, TimeUnit.MINUTES)) {
                throw new IllegalStateException("Timed out waiting for " + waitingFor);
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that tryLock cleared, so callers further up still see
            // the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for " + waitingFor, interrupted);
        }
    }

    /** Releases {@code lock} if this thread holds it. */
    public static void release(ReentrantLock lock) {
        // Lets release run in a finally after a failed or timed-out acquire without an
        // IllegalMonitorStateException.
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
