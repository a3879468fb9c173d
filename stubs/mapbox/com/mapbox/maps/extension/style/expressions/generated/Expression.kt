// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): expressions, built and kept as JSON-able trees; a layer filter's `==` of a `get` and a literal is evaluated.
package com.mapbox.maps.extension.style.expressions.generated

import com.mapbox.geojson.Feature

/** An operator with its arguments, or a literal when [operator] is null. */
class Expression private constructor(private val operator: String?, private val arguments: List<Any>) {

    fun toJson(): String =
        if (operator == null) jsonOf(arguments[0])
        else (listOf(jsonOf(operator)) + arguments.map { jsonOf(it) }).joinToString(",", "[", "]")

    override fun toString() = toJson()

    /** The value for [feature] as a renderer reads it: literals, `get` of a property and `==`; other operators give null. */
    internal fun evaluate(feature: Feature): Any? = when (operator) {
        null -> arguments[0]
        "get" -> feature.properties()?.get((arguments[0] as Expression).evaluate(feature) as String)
            ?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
            ?.let { if (it.isBoolean) it.asBoolean else if (it.isNumber) it.asDouble else it.asString }
        "==" -> (arguments[0] as Expression).evaluate(feature) == (arguments[1] as Expression).evaluate(feature)
        else -> null
    }

    open class ExpressionBuilder(private val operator: String) {
        protected val arguments = mutableListOf<Any>()

        fun literal(value: String) = apply { arguments.add(Expression(null, listOf(value))) }
        fun literal(value: Double) = apply { arguments.add(Expression(null, listOf(value))) }
        fun literal(value: Boolean) = apply { arguments.add(Expression(null, listOf(value))) }
        fun get(key: String) = apply { arguments.add(Expression.get(key)) }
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
