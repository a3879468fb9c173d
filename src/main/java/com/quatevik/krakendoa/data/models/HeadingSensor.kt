/*
 * Sources a heading can be taken from, including manual entry.
 */
package com.quatevik.krakendoa.data.models

enum class HeadingSensor {
    GPS, COMPASS, KRAKEN, MANUAL
}
