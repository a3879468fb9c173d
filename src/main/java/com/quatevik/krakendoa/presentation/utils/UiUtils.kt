/*
 * Returns the screen width and height in pixels, checking the release on each call: from Android R
 * it reads the current window's bounds, and before R it reads a fresh DisplayMetrics filled from
 * the default display.
 */
package com.quatevik.krakendoa.presentation.utils

import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

object UiUtils {
    /** Screen width in pixels. */
    fun getScreenWidth(windowManager: WindowManager): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.width()
        } else {
            metrics(windowManager).widthPixels
        }

    /** Screen height in pixels. */
    fun getScreenHeight(windowManager: WindowManager): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowManager.currentWindowMetrics.bounds.height()
        } else {
            metrics(windowManager).heightPixels
        }

    /**
     * Only the pre-R branches reach this helper.
     */
    @Suppress("DEPRECATION")
    private fun metrics(windowManager: WindowManager) =
        DisplayMetrics().also { windowManager.defaultDisplay.getMetrics(it) }
}
