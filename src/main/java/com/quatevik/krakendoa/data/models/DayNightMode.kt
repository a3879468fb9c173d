/*
 * Two-value setting choosing between day and night appearance.
 */
package com.quatevik.krakendoa.data.models

enum class DayNightMode {
    Day, Night
}
