/*
 * Drives IF/ELSEIF/ELSE/ENDIF control flow by telling the caller which command index to run next.
 * handle dispatches on the normalized command type, and each handler updates a stack holding one
 * frame per open IF before returning either Continue with the next index or Error with a message.
 * When a branch is not taken, the manager jumps ahead by scanning the command list with a depth
 * counter, so nested IF blocks are skipped as a whole. Frames survive between calls, so reset must
 * run before a new script reuses the manager.
 */
package com.zalrelia.browser.automation.runtime

import com.zalrelia.browser.automation.parser.ScriptCommand

import kotlin.collections.ArrayDeque

class ConditionManager(
    private val evaluator: ConditionEvaluator
) {

    /**
     * One frame per open IF. branchTaken records whether any branch of this chain has already run,
     * so later ELSEIF or ELSE commands jump straight to ENDIF. executing records whether the
     * current branch body is running.
     */
    private data class ConditionFrame(
        val ifIndex: Int,
        var branchTaken: Boolean,
        var executing: Boolean
    )

    sealed class ConditionDecision {
        data class Continue(val nextIndex: Int) : ConditionDecision()
        data class Error(val message: String) : ConditionDecision()
    }

    /**
     * The innermost open IF is last. handleIf pushes a frame and handleEndIf pops it.
     */
    private val stack = ArrayDeque<ConditionFrame>()

    fun reset() {
        stack.clear()
    }

    fun isInsideCondition(): Boolean = stack.isNotEmpty()

    fun handle(
        commands: List<ScriptCommand>,
        index: Int,
        command: ScriptCommand
    ): ConditionDecision {
        // Matching ignores case and surrounding spaces, so " EndIf " dispatches as "endif".
        return when (commandType(command)) {
            "if" -> handleIf(commands, index, command)
            "elseif" -> handleElseIf(commands, index, command)
            "else" -> handleElse(commands, index)
            "endif" -> handleEndIf(index)
            else -> ConditionDecision.Error("Unsupported condition command: ${commandType(command)}")
        }
    }

    private fun handleIf(
        commands: List<ScriptCommand>,
        index: Int,
        command: ScriptCommand
    ): ConditionDecision {
        // The frame is pushed only after the condition is checked, so a missing or blank condition
        // returns Error with the stack untouched.
        val conditionFrame = ConditionFrame(
            ifIndex = index,
            branchTaken = false,
            executing = false
        )
        val conditionValue = command.parameters["condition"]
            ?: return ConditionDecision.Error("IF command requires 'condition'.")
        val conditionExpression = conditionValue.toString().trim()

        if (conditionExpression.isBlank()) {
            return ConditionDecision.Error("IF condition cannot be empty.")
        }

        val matched = evaluator.evaluate(conditionExpression)
        conditionFrame.branchTaken = matched
        conditionFrame.executing = matched
        // The frame is pushed whether or not the condition matched. If it did not, the jump lands
        // on the next ELSEIF, ELSE or ENDIF, and that command reads this frame. For example, a
        // false IF at 3 with ELSE at 7 returns Continue(7), and handleElse then runs 8 onward.
        stack.addLast(conditionFrame)

        return if (matched) {
            ConditionDecision.Continue(index + 1)
        } else {
            val found = findNextBranchOrEndIf(commands, index + 1)
            when (found) {
                is SearchResult.Found -> ConditionDecision.Continue(found.index)
                SearchResult.NotFound -> {
                    // Drops the frame just pushed so an unterminated IF leaves no stale frame
                    // behind.
                    stack.removeLast()
                    ConditionDecision.Error("IF at index $index has no matching ELSE/ELSEIF/ENDIF.")
                }
            }
        }
    }

    private fun handleElseIf(
        commands: List<ScriptCommand>,
        index: Int,
        command: ScriptCommand
    ): ConditionDecision {
        val frame = stack.lastOrNull()
            ?: return ConditionDecision.Error("ELSEIF at index $index has no active IF block.")

        // Reaching ELSEIF after a branch ran means that branch's body has ended. Control skips to
        // ENDIF, which then pops the frame.
        if (frame.branchTaken) {
            frame.executing = false
            // This scan ignores ELSE and ELSEIF at depth 0, so the rest of the chain is skipped.
            val found = findMatchingEndIf(commands, index + 1)
            return when (found) {
                is SearchResult.Found -> ConditionDecision.Continue(found.index)
                SearchResult.NotFound -> ConditionDecision.Error("ELSEIF at index $index has no matching ENDIF.")
            }
        }

        val conditionValue = command.parameters["condition"]
            ?: return ConditionDecision.Error("ELSEIF command requires 'condition'.")
        val conditionExpression = conditionValue.toString().trim()
        if (conditionExpression.isBlank()) {
            return ConditionDecision.Error("ELSEIF condition cannot be empty.")
        }

        val matched = evaluator.evaluate(conditionExpression)
        // branchTaken is set only on a match, so a later ELSEIF or ELSE can still run when this
        // one fails.
        frame.executing = matched
        return if (matched) {
            frame.branchTaken = true
            ConditionDecision.Continue(index + 1)
        } else {
            val found = findNextBranchOrEndIf(commands, index + 1)
            when (found) {
                is SearchResult.Found -> ConditionDecision.Continue(found.index)
                SearchResult.NotFound -> ConditionDecision.Error("ELSEIF at index $index has no matching ELSE/ELSEIF/ENDIF.")
            }
        }
    }

    private fun handleElse(
        commands: List<ScriptCommand>,
        index: Int
    ): ConditionDecision {
        val frame = stack.lastOrNull()
            ?: return ConditionDecision.Error("ELSE at index $index has no active IF block.")
        // As with ELSEIF, an earlier branch already ran, so the ELSE body is skipped.
        if (frame.branchTaken) {
            frame.executing = false
            val found = findMatchingEndIf(commands, index + 1)
            return when (found) {
                is SearchResult.Found -> ConditionDecision.Continue(found.index)
                SearchResult.NotFound -> ConditionDecision.Error("ELSE at index $index has no matching ENDIF.")
            }
        }

        // ELSE is reached here only when no earlier branch matched, so its body runs.
        frame.branchTaken = true
        frame.executing = true
        return ConditionDecision.Continue(index + 1)
    }

    private fun handleEndIf(index: Int): ConditionDecision {
        // ENDIF arrives either by falling off the end of a running body or by a jump from a failed
        // branch. Both cases close the innermost frame.
        if (stack.isEmpty()) {
            return ConditionDecision.Error("ENDIF at index $index has no active IF block.")
        }
        stack.removeLast()
        return ConditionDecision.Continue(index + 1)
    }

    // Finds the next ELSE/ELSEIF/ENDIF of the current block, skipping nested IF blocks.
    private fun findNextBranchOrEndIf(
        commands: List<ScriptCommand>,
        startIndex: Int
    ): SearchResult {
        // depth counts IFs opened after startIndex, and only depth-0 markers belong to the current
        // block. For IF(6) ELSE(7) ENDIF(8) ELSE(9) starting at 6: 6 raises depth to 1, 7 is
        // ignored, 8 lowers depth to 0, and 9 is returned.
        var depth = 0
        for (cursor in startIndex until commands.size) {
            when (commandType(commands[cursor])) {
                "if" -> depth++
                "elseif", "else" -> if (depth == 0) return SearchResult.Found(cursor)
                "endif" -> {
                    if (depth == 0) return SearchResult.Found(cursor)
                    depth--
                }
                else -> Unit
            }
        }
        return SearchResult.NotFound
    }

    // Finds the ENDIF of the current block, skipping nested IF blocks.
    private fun findMatchingEndIf(
        commands: List<ScriptCommand>,
        startIndex: Int
    ): SearchResult {
        // Returns NotFound if the list ends before a depth-0 ENDIF, including when a nested IF is
        // left unclosed.
        var depth = 0
        for (cursor in startIndex until commands.size) {
            when (commandType(commands[cursor])) {
                "if" -> depth++
                "endif" -> {
                    if (depth == 0) return SearchResult.Found(cursor)
                    depth--
                }
                else -> Unit
            }
        }
        return SearchResult.NotFound
    }

    /**
     * Dispatch and both scans use this same normalization, so they always agree on what counts as
     * a branch marker.
     */
    private fun commandType(command: ScriptCommand): String {
        return command.type.trim().lowercase()
    }

    /**
     * Result of the forward scans, so a missing marker can be told apart from a valid index.
     */
    private sealed class SearchResult {
        data class Found(val index: Int) : SearchResult()
        data object NotFound : SearchResult()
    }
}
