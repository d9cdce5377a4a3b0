/*
 * Base for every task on the dispatcher's queue. run is final, so each subclass supplies execute
 * and always gets the rename and the restore around it.
 */
package com.vivo.httpdns.core;

import java.util.Locale;

/**
 * A task that runs its work under its own thread name, built from a format and its arguments.
 */
public abstract class NamedTask implements Runnable {

    private final String name;

    public NamedTask(String format, Object[] args) {
        // Formatted once, at construction, with Locale.US: "v-resolve-%s" with host foo gives
        // v-resolve-foo.
        this.name = String.format(Locale.US, format, args);
    }

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            // Puts back the thread's previous name, such as v-dns, even when execute throws.
            thread.setName(oldName);
        }
    }

    protected abstract void execute();
}
