/*
 * Implementations must let one thread cancel while another polls isCancelled.
 */
package com.velroria.lagucinta;

/** Tells long work running on another thread to stop. */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
