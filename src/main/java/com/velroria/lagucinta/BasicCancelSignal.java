/*
 * Set once by cancel and never cleared; volatile makes the set visible to readers on other
 * threads.
 */
package com.velroria.lagucinta;

/** A cancel flag that any thread may set and read. */
public class BasicCancelSignal implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
