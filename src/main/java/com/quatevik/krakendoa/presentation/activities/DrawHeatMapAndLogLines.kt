package com.quatevik.krakendoa.presentation.activities

/**
 * Runs both draws in sequence, heat map first.
 */
private suspend fun MainActivity.drawHeatMapAndLogLines() {
    drawHeatMap()
    drawLogLines()
}
