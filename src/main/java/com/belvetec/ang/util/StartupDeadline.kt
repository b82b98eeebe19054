package com.belvetec.ang.util

import java.util.concurrent.atomic.AtomicInteger

/** One-shot latch: whichever of complete() or expire() runs first wins. */
class StartupDeadline {
    /**
     * Leaves PENDING at most once, so later calls to either method return false.
     */
    private val state = AtomicInteger(State.PENDING)

    fun complete(): Boolean = state.compareAndSet(State.PENDING, State.COMPLETED)

    fun expire(): Boolean = state.compareAndSet(State.PENDING, State.EXPIRED)

    private object State {
        const val PENDING = 0
        const val COMPLETED = 1
        const val EXPIRED = 2
    }
}
