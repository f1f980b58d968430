/*
 * Holds the mutable progress of one script run: lifecycle status, the command being run, its
 * latest result and a stop flag, alongside the shared context and variable store. Setters are
 * private, so state changes only through the lifecycle methods. A run goes through start, then
 * beginCommand and setResult for each command, then complete, fail or stop, and a STOPPED status
 * is not overwritten by a later complete or fail.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.engine.AutomationContext
import com.zalrelia.browser.automation.engine.AutomationResult

class ExecutionState(
    val context: AutomationContext,
    val variables: VariableStore
) {

    /**
     * STOP_REQUESTED marks a pending stop set by requestStop, while STOPPED is the final state set
     * by stop.
     */
    enum class Status {
        IDLE,
        RUNNING,
        STOP_REQUESTED,
        COMPLETED,
        FAILED,
        STOPPED
    }

    var status: Status = Status.IDLE
        private set
    /**
     * -1 means no command has begun yet, and currentCommandNumber reports that as 0.
     */
    var currentCommandIndex: Int = -1
        private set
    var totalCommands: Int = 0
        private set
    var currentCommandType: String? = null
        private set
    var currentCommandLabel: String? = null
        private set
    var currentResult: AutomationResult? = null
        private set
    var stopRequested: Boolean = false
        private set

    fun start(totalCommands: Int) {
        this.totalCommands = totalCommands
        currentCommandIndex = -1
        currentCommandType = null
        currentCommandLabel = null
        currentResult = null
        stopRequested = false
        status = Status.RUNNING
    }

    fun beginCommand(index: Int, type: String, label: String?) {
        currentCommandIndex = index
        currentCommandType = type
        currentCommandLabel = label
        // Clears the previous command's result so readers never pair it with the new command.
        currentResult = null
    }

    fun setResult(result: AutomationResult) {
        currentResult = result
    }

    fun requestStop() {
        stopRequested = true
        status = Status.STOP_REQUESTED
    }

    fun complete() {
        // Only STOPPED is preserved here. After requestStop alone the status is STOP_REQUESTED, so
        // complete still sets COMPLETED.
        if (status == Status.STOPPED) {
            return
        }
        status = Status.COMPLETED
    }

    fun fail() {
        if (status == Status.STOPPED) {
            return
        }
        status = Status.FAILED
    }

    fun stop() {
        stopRequested = true
        status = Status.STOPPED
    }

    fun reset() {
        status = Status.IDLE
        currentCommandIndex = -1
        totalCommands = 0
        currentCommandType = null
        currentCommandLabel = null
        currentResult = null
        stopRequested = false
    }

    fun isRunning(): Boolean = status == Status.RUNNING

    /**
     * A pending request counts as stopped, so checks can end the run before stop is called.
     */
    fun isStopped(): Boolean = status == Status.STOPPED || status == Status.STOP_REQUESTED

    fun isFinished(): Boolean {
        return status == Status.COMPLETED || status == Status.FAILED || status == Status.STOPPED
    }

    fun currentCommandNumber(): Int {
        // Converts to 1-based numbering: index 4 gives 5, and -1 gives 0.
        return if (currentCommandIndex >= 0) currentCommandIndex + 1 else 0
    }
}
