/*
 * Three colour states (black, green, orange) for the Doa button.
 */
package com.quatevik.krakendoa.data.models

enum class DoaButtonColorState {
    BLACK, GREEN, ORANGE
}
