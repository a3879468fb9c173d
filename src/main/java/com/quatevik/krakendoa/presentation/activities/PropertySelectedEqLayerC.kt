package com.quatevik.krakendoa.presentation.activities

import com.mapbox.maps.extension.style.expressions.generated.Expression

class PropertySelectedEqLayerC(private val activity: MainActivity): Function1<Expression.ExpressionBuilder, Unit> {
    override fun invoke(eq: Expression.ExpressionBuilder) {
        eq.apply {
            // These are the two eq operands: the PROPERTY_SELECTED value and literal true, in that
            // order.
            literal(activity.PROPERTY_SELECTED)
            literal(true)
        }
    }
}
