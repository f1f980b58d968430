/*
 * Decides whether a text condition holds by trying rules in a fixed order: negation, existence
 * checks, a binary comparison, and finally truthiness of a single value. `evaluate` is the only
 * entry point. It splits a comparison with `findComparison`, turns each side into null, Boolean,
 * Double, variable value or plain text with `resolveOperand`, and passes both to `compare`.
 * Variable lookups go through the injected `VariableResolver`.
 */
package com.zalrelia.browser.automation.runtime

class ConditionEvaluator(
    private val resolver: VariableResolver
) {
    fun evaluate(condition: String): Boolean {
        val expression = condition.trim()
        if (expression.isEmpty()) return false

        // A leading "!" is stripped before any comparison search, so "!a == b" negates the result
        // of the whole comparison "a == b".
        if (expression.startsWith("!")) {
            return !evaluate(expression.substring(1).trim())
        }

        if (expression.startsWith("exists ", ignoreCase = true)) {
            val variableName = expression.substring("exists ".length).trim()
            return resolver.exists(removeVariableBraces(variableName))
        }

        if (expression.startsWith("not_exists ", ignoreCase = true)) {
            val variableName = expression.substring("not_exists ".length).trim()
            return !resolver.exists(removeVariableBraces(variableName))
        }

        // With no operator found outside quotes, the whole expression is judged by truthiness
        // instead.
        val comparison = findComparison(expression) ?: return evaluateBoolean(expression)
        val left = comparison.left.trim()
        val right = comparison.right.trim()

        val resolvedLeft = resolveOperand(left)
        val resolvedRight = resolveOperand(right)

        return compare(resolvedLeft, resolvedRight, comparison.operator)
    }

    /**
     * Checks run in order: keywords, quoted text, number, variable, raw text. So "'5'" stays the
     * String "5", while "5" becomes the Double 5.0.
     */
    private fun resolveOperand(value: String): Any? {
        val trimmed = value.trim()

        if (trimmed.equals("null", ignoreCase = true)) return null
        if (trimmed.equals("true", ignoreCase = true)) return true
        if (trimmed.equals("false", ignoreCase = true)) return false

        // 🚀 যদি স্ট্রিং কোটের ভেতরে থাকে, তবে সরাসরি কোট ক্লিয়ার করে স্ট্রিং রিটার্ন করবে
        if (trimmed.length >= 2) {
            if (trimmed.startsWith("\"") && trimmed.endsWith("\"") ||
                trimmed.startsWith("'") && trimmed.endsWith("'")) {
                return trimmed.substring(1, trimmed.length - 1)
            }
        }

        val numberValue = trimmed.toDoubleOrNull()
        if (numberValue != null) {
            return numberValue
        }

        // 🚀 ভ্যারিয়েবল হলে ভেরিয়েবল রিজলভার কল হবে
        if (trimmed.contains("\${")) {
            return resolver.resolveValue(trimmed)
        }

        // অন্যথায় আনকোটেড টেক্সট হিসেবেই রিটার্ন করবে
        return trimmed
    }

    /**
     * A quoted empty string like '' resolves to "" and is false, and the number 0 is false. An
     * empty expression never gets here because `evaluate` returns false first.
     */
    private fun evaluateBoolean(expression: String): Boolean {
        val value = resolveOperand(expression)
        return when (value) {
            is Boolean -> value
            is Number -> value.toDouble() != 0.0
            null -> false
            is String -> value.isNotEmpty()
            else -> true
        }
    }

    private fun compare(
        left: Any?,
        right: Any?,
        operator: Operator
    ): Boolean {
        return when (operator) {
            Operator.EQUAL -> areEqual(left, right)
            Operator.NOT_EQUAL -> !areEqual(left, right)
            Operator.GREATER -> compareNumbers(left, right) { a, b -> a > b }
            Operator.GREATER_EQUAL -> compareNumbers(left, right) { a, b -> a >= b }
            Operator.LESS -> compareNumbers(left, right) { a, b -> a < b }
            Operator.LESS_EQUAL -> compareNumbers(left, right) { a, b -> a <= b }
        }
    }

    /**
     * Two numbers are compared as doubles, so 5 equals 5.0. A String and a number never match
     * here: "'5' == 5" gives "5" against 5.0 and is false.
     */
    private fun areEqual(left: Any?, right: Any?): Boolean {
        if (left == null || right == null) {
            return left == null && right == null
        }

        if (left is Number && right is Number) {
            return left.toDouble() == right.toDouble()
        }

        if (left is Boolean && right is Boolean) {
            return left == right
        }

        return left == right
    }

    /**
     * Strings are parsed as numbers here, so "'5' > 3" is true. If either side is not numeric,
     * every ordering operator returns false, so "abc > 1" and "abc <= 1" are both false.
     */
    private fun compareNumbers(
        left: Any?,
        right: Any?,
        comparison: (Double, Double) -> Boolean
    ): Boolean {
        val leftNumber = toDoubleOrNull(left) ?: return false
        val rightNumber = toDoubleOrNull(right) ?: return false
        return comparison(leftNumber, rightNumber)
    }

    private fun toDoubleOrNull(value: Any?): Double? {
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Two-character operators are tried before single ones, so "x>=3" splits at ">=" rather than
     * at ">" with "=3" on the right. The first operator in this list that occurs wins, not the
     * leftmost one in the text.
     */
    private fun findComparison(expression: String): Comparison? {
        val operators = listOf(
            ">=" to Operator.GREATER_EQUAL,
            "<=" to Operator.LESS_EQUAL,
            "!=" to Operator.NOT_EQUAL,
            "==" to Operator.EQUAL,
            ">" to Operator.GREATER,
            "<" to Operator.LESS
        )

        for ((symbol, operator) in operators) {
            val index = findOperator(expression, symbol)
            if (index >= 0) {
                return Comparison(
                    left = expression.substring(0, index),
                    operator = operator,
                    right = expression.substring(index + symbol.length)
                )
            }
        }

        return null
    }

    /**
     * Tracks open quotes so an operator inside '...' or "..." is ignored. A double quote inside
     * single quotes does not toggle, and the reverse holds too. If the operator is longer than the
     * expression, the range is empty and -1 is returned.
     */
    private fun findOperator(
        expression: String,
        operator: String
    ): Int {
        var inSingleQuote = false
        var inDoubleQuote = false

        for (index in 0..(expression.length - operator.length)) {
            val current = expression[index]

            if (current == '\'' && !inDoubleQuote) {
                inSingleQuote = !inSingleQuote
            }

            if (current == '"' && !inSingleQuote) {
                inDoubleQuote = !inDoubleQuote
            }

            if (inSingleQuote || inDoubleQuote) continue

            if (expression.startsWith(operator, index)) {
                return index
            }
        }

        return -1
    }

    /**
     * Strips a leading "${" and a trailing "}" separately, so "exists ${name}" and "exists name"
     * both look up "name".
     */
    private fun removeVariableBraces(text: String): String {
        return text.trim()
            .removePrefix("\${")
            .removeSuffix("}")
    }

    private data class Comparison(
        val left: String,
        val operator: Operator,
        val right: String
    )

    private enum class Operator {
        EQUAL,
        NOT_EQUAL,
        GREATER,
        GREATER_EQUAL,
        LESS,
        LESS_EQUAL
    }
}
