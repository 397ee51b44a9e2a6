// Stand-in for the maker's native SSH library (libtermius): shared part of the prompt requests.
package com.valmenex.termius.libtermius;

import java.util.concurrent.CountDownLatch;

/**
 * A question the connecting thread waits on until it is resolved or cancelled. Only the first
 * answer counts.
 */
abstract class BlockingRequest {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private volatile boolean mAccepted;

    public void cancel() {
        finish(false);
    }

    synchronized void finish(boolean accepted) {
        if (mDone.getCount() > 0) {
            mAccepted = accepted;
            mDone.countDown();
        }
    }

    /**
     * Blocks until answered; true when resolved, false when cancelled or interrupted.
     */
    boolean await() {
        try {
            mDone.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return mAccepted;
    }
}
