package com.ixdatec.hermes.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Names each thread from the format with its number, counted from 1. The threads are daemons, so
 * event loops never keep the game open.
 */
public final class HermesNettyThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();
    private final String nameFormat;

    public HermesNettyThreadFactory(@NotNull String nameFormat) {
        this.nameFormat = nameFormat;
    }

    @Override
    public Thread newThread(@NotNull Runnable runnable) {
        final Thread thread = new Thread(runnable, String.format(this.nameFormat, this.count.incrementAndGet()));
        thread.setDaemon(true);
        return thread;
    }
}
