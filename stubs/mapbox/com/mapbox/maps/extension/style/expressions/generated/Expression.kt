// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): expressions, built and kept as JSON-able trees, never evaluated.
package com.mapbox.maps.extension.style.expressions.generated

/** An operator with its arguments, or a literal when [operator] is null. */
class Expression private constructor(private val operator: String?, private val arguments: List<Any>) {

    fun toJson(): String =
        if (operator == null) jsonOf(arguments[0])
        else (listOf(jsonOf(operator)) + arguments.map { jsonOf(it) }).joinToString(",", "[", "]")

    override fun toString() = toJson()

    open class ExpressionBuilder(private val operator: String) {
        protected val arguments = mutableListOf<Any>()

        fun literal(value: String) = apply { arguments.add(Expression(null, listOf(value))) }
        fun literal(value: Double) = apply { arguments.add(Expression(null, listOf(value))) }
        fun literal(value: Boolean) = apply { arguments.add(Expression(null, listOf(value))) }
        fun get(block: ExpressionBuilder.() -> Unit) = apply { arguments.add(Expression.get(block)) }
        fun zoom() = apply { arguments.add(Expression("zoom", emptyList())) }
        fun build() = Expression(operator, arguments.toList())
    }

    class InterpolatorBuilder : ExpressionBuilder("interpolate") {
        fun linear() = apply { arguments.add(Expression("linear", emptyList())) }

        /** A stop's input and output go straight into the interpolation. */
        fun stop(block: ExpressionBuilder.() -> Unit) = apply(block)
    }

    companion object {
        @JvmStatic fun get(key: String) = Expression("get", listOf(Expression(null, listOf(key))))
        @JvmStatic fun get(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("get").apply(block).build()
        @JvmStatic fun eq(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("==").apply(block).build()
        @JvmStatic fun interpolate(block: InterpolatorBuilder.() -> Unit) = InterpolatorBuilder().apply(block).build()

        private fun jsonOf(value: Any): String = when (value) {
            is Expression -> value.toJson()
            is String -> "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            else -> value.toString()
        }
    }
}
