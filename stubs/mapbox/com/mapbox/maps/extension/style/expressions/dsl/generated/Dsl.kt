// Stand-in for the Mapbox Maps SDK style extension (not served by any registry here): the top-level expression DSL.
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun interpolate(block: Expression.InterpolatorBuilder.() -> Unit): Expression = Expression.interpolate(block)
