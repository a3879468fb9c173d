package com.quatevik.krakendoa.presentation.utils

internal fun HeatMap.full360Slice(dataSplitSize: Float, sliceIndex: Int, numGrids: Int, viewBoxLowerLeftLat: Double, incSpaLat: Double, viewBoxLowerLeftLon: Double, incSpaLon: Double): FloatArray {
    // toInt truncates and the end is exclusive, so with a split of 2.5, slice 1 covers 2 to 4.
    return cartesianToRadial((dataSplitSize * sliceIndex).toInt(), (dataSplitSize * (sliceIndex + 1)).toInt(), numGrids, viewBoxLowerLeftLat, incSpaLat, viewBoxLowerLeftLon, incSpaLon)
}
