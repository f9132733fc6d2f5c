/*
 * Wraps the JDK default thread factory and renames each thread it creates to the prefix, a dash
 * and a running number that counts across all threads of this factory instance.
 */
package de.solnotor.bpc.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads like the default factory, named <code>&lt;prefix&gt;-&lt;n&gt;</code>.
 */
public class ThreadFactoryWithNamePrefix implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    /**
     * Starts at 1, so the first thread is named "prefix-1". getAndIncrement keeps the numbers
     * distinct when threads are created concurrently.
     */
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String prefix;

    public ThreadFactoryWithNamePrefix(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        thread.setName(prefix + "-" + threadNumber.getAndIncrement());
        return thread;
    }
}
