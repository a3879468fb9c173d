/*
 * Paints the white bubble and arrow in onDraw, which runs before the children are drawn, so the
 * padded content sits on top; setArrowPosition is the only way to move the arrow, and it stores
 * the x and invalidates the view.
 */
package com.quatevik.krakendoa.presentation.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A vertical LinearLayout drawn as a callout: a white rounded rectangle with a downward arrow
 * under it, the arrow's left edge at the x given to setArrowPosition.
 */
class CustomBubbleLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val density = resources.displayMetrics.density
    /**
     * Sizes are converted from dp to pixels once: at density 2.0 the arrow is 20 px wide and 16 px
     * tall, and the corner radius is 16 px.
     */
    private val arrowWidth = 10 * density
    private val arrowHeight = 8 * density
    private val cornerRadius = 8 * density
    /**
     * The arrow's left edge in pixels from the view's left; it is 0 until set.
     */
    private var arrowPosition = 0f

    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        orientation = VERTICAL
        // A ViewGroup skips onDraw by default, so without this call the bubble would not be
        // painted.
        setWillNotDraw(false)
        val padding = (8 * density).toInt()
        // The bottom padding leaves room for the arrow below the content.
        setPadding(padding, padding, padding, padding + arrowHeight.toInt())
    }

    fun setArrowPosition(arrowPosition: Float) {
        this.arrowPosition = arrowPosition
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val bubbleBottom = height - arrowHeight
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), bubbleBottom), cornerRadius, cornerRadius, fillPaint)
        val arrow = Path().apply {
            moveTo(arrowPosition, bubbleBottom)
            lineTo(arrowPosition + arrowWidth / 2, height.toFloat())
            lineTo(arrowPosition + arrowWidth, bubbleBottom)
            close()
        }
        canvas.drawPath(arrow, fillPaint)
        super.onDraw(canvas)
    }
}
