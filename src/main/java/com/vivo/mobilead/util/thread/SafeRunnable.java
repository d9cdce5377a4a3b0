/*
 * Subclasses put their work in safelyRun, and run wraps it so that any Throwable, Errors included,
 * is logged under the tag SafeRunnable rather than propagated.
 */
package com.vivo.mobilead.util.thread;

import com.vivo.mobilead.util.LogUtils;

/**
 * A Runnable whose failure is logged instead of thrown.
 */
public abstract class SafeRunnable implements Runnable {

    @Override
    public void run() {
        try {
            safelyRun();
        } catch (Throwable t) {
            LogUtils.error("SafeRunnable", t + "");
        }
    }

    public abstract void safelyRun();
}
