package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression

class PropertySelectedEq(private val activity: MainActivity): Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(eq: Expression.ExpressionBuilder) {
        eq.apply {
            // These are the two eq operands: the feature's PROPERTY_SELECTED property and literal
            // true, in that order.
            get(activity.PROPERTY_SELECTED)
            literal(true)
        }
    }
}
