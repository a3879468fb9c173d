package com.quatevik.krakendoa.presentation.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws the spanned text with an outline of the given colour and stroke width (px) behind it.
 */
class OutlineSpan(
    private val strokeColor: Int,
    private val strokeWidth: Float
) : ReplacementSpan() {

    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            paint.getFontMetricsInt(fm)
        }
        return paint.measureText(text, start, end).toInt()
    }

    override fun draw(
        canvas: Canvas, text: CharSequence, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val textColor = paint.color
        // The stroke goes first, so the fill drawn over it keeps the text's own colour.
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        paint.color = textColor
        paint.style = Paint.Style.FILL
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
    }
}
