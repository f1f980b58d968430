package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationResult
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * [LoopManager] controls loop execution lifecycle and enforces the loop guards:
 * negative count, cancellation and the stop flag.
 *
 * ## Two loop types
 *
 * ### Finite loop  (`executeLoop(count > 0)`)
 * Runs the block exactly [count] times, starting from iteration index 0.
 * Returns the [AutomationResult] of the first failing iteration,
 * or [AutomationResult.Success] after all iterations complete.
 *
 * ### Infinite loop  (`executeLoop(0)`)
 * Runs the block forever.  The loop exits only when:
 * - [AutomationResult] returned by the block is a [AutomationResult.Failure]
 * - [ExecutionState.stopRequested] is set
 * - The coroutine running the automation is cancelled
 *
 * ## Variable scope contract
 *
 * Before each iteration the state's variables get a fresh loop scope.  After the
 * iteration the scope is popped, also when the block throws.
 */
class LoopManager(private val state: ExecutionState) {

    // ── Execution entry point ─────────────────────────────────────────────────

    /**
     * Run [block] for [count] iterations.
     *
     * @param count  Number of iterations, or `0` for infinite loop.
     * @param block  The lambda that executes one iteration.  Receives the 0-based
     *               index as a parameter.
     * @return       [AutomationResult.Success] on completion, or [AutomationResult.Failure]
     *               on a negative count, a stop request or a failing iteration.
     */
    suspend fun executeLoop(
        count: Int,
        block: suspend (index: Int) -> AutomationResult
    ): AutomationResult {
        // Rejected up front because zero means infinite here; a negative count would otherwise
        // give an empty range and report success after zero iterations.
        if (count < 0) {
            return AutomationResult.Failure("Loop count cannot be negative: $count")
        }

        return if (count == 0) {
            executeInfiniteLoop(block)
        } else {
            executeFiniteLoop(count, block)
        }
    }

    // ── Finite loop ───────────────────────────────────────────────────────────

    private suspend fun executeFiniteLoop(
        count: Int,
        block: suspend (index: Int) -> AutomationResult
    ): AutomationResult {
        for (i in 0 until count) {
            // Cooperative cancellation — throws CancellationException if the
            // parent coroutine was cancelled.
            coroutineContext.ensureActive()

            // Checked before pushing a scope, so a stop requested between iterations runs no
            // further block and leaves the scope depth unchanged.
            if (state.stopRequested) {
                return AutomationResult.Failure("Automation stopped by user.")
            }

            state.variables.pushLoopScope()
            // The finally pops the scope even when the block throws, including
            // CancellationException, so push and pop stay balanced and an aborted iteration never
            // leaves its variables visible to later code.
            val result = try {
                block(i)
            } finally {
                state.variables.popLoopScope()
            }

            // The first failing iteration ends the loop and its own result is returned unchanged,
            // so the caller sees the block's message rather than a loop summary.
            if (result is AutomationResult.Failure) return result

            // A nested module or block may have set stopRequested
            if (state.stopRequested) {
                return AutomationResult.Failure("Automation stopped by user.")
            }
        }
        return AutomationResult.Success("Loop completed: $count iterations.")
    }

    // ── Infinite loop ─────────────────────────────────────────────────────────

    private suspend fun executeInfiniteLoop(
        block: suspend (index: Int) -> AutomationResult
    ): AutomationResult {
        var i = 0
        while (true) {
            coroutineContext.ensureActive()

            if (state.stopRequested) {
                return AutomationResult.Failure("Automation stopped by user.")
            }

            state.variables.pushLoopScope()
            val result = try {
                block(i)
            } finally {
                state.variables.popLoopScope()
            }

            if (result is AutomationResult.Failure) return result

            // Checked again after the block so a stop set during the last completed iteration ends
            // the loop now, not after one more pass.
            if (state.stopRequested) {
                return AutomationResult.Failure("Automation stopped by user.")
            }
            // The index is an Int and keeps growing, so an infinite loop that runs past
            // Int.MAX_VALUE iterations wraps to a negative index.
            i++
        }
    }

    // ── Scope management ──────────────────────────────────────────────────────

    /**
     * Manually enter a new loop variable scope.
     *
     * Must be paired with [endScope].
     */
    fun startScope() {
        state.variables.pushLoopScope()
    }

    /**
     * Pop the current loop variable scope.
     *
     * No-op if called outside a loop scope.
     */
    fun endScope() {
        // The guard keeps an unpaired endScope from popping a scope that executeLoop pushed, or
        // from popping when no loop is open.
        if (state.variables.isInsideLoop()) {
            state.variables.popLoopScope()
        }
    }

    /** Current nesting depth of loop variable scopes. */
    fun depth(): Int = state.variables.loopDepth()

    /** `true` if execution is currently inside at least one loop body. */
    fun isInsideLoop(): Boolean = state.variables.isInsideLoop()
}
