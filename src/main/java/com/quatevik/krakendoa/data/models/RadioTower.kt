/*
 * Holds one tower's id, texts and coordinates; the frequency is kept as text, not a number.
 */
package com.quatevik.krakendoa.data.models

/**
 * A tower marker as stored in SQLite by MyDBHandler; built empty and filled field by field.
 */
class RadioTower {
    var id: Int = 0
    var name: String = ""
    var frequency: String = ""
    var note: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
