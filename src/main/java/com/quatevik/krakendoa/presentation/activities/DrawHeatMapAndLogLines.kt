/*
 * Draws the heat map first and then the log lines.
 */
package com.quatevik.krakendoa.presentation.activities

internal suspend fun MainActivity.drawHeatMapAndLogLines() {
    drawHeatMap()
    drawLogLines()
}
