/*
 * Stores radio towers in one SQLite table named by the companion constants. onCreate builds the
 * table, and onUpgrade drops it and rebuilds it, so any version change loses the stored towers.
 * addTower, getTowers and deleteTower each open the database, do one operation and close it again,
 * so no connection is held between calls. Coordinates are written as doubles into TEXT columns,
 * which is why reads and deletes convert them.
 */
package com.quatevik.krakendoa.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.quatevik.krakendoa.data.models.RadioTower

/**
 * The name and version parameters are not passed on; the helper always opens DB_NAME at
 * DB_VERSION.
 */
class MyDBHandler(context: Context, name: String?,
                  factory: SQLiteDatabase.CursorFactory?, version: Int
) : SQLiteOpenHelper(context, DB_NAME, factory, DB_VERSION) {
    override fun onCreate(db: SQLiteDatabase) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it when addTower leaves it out. The
        // column order here fixes the cursor indices 0 to 5 that getTowers reads.
        val CREATE_TOWERS_TABLE = "CREATE TABLE " +
                TBL_TOWERS + "(" +
                COL_ID + " INTEGER PRIMARY KEY, " +
                COL_NAME + " TEXT, " +
                COL_FREQUENCY + " TEXT, " +
                COL_NOTE + " TEXT, " +
                COL_LATITUDE + " TEXT, " +
                COL_LONGITUDE + " TEXT)"
        db.execSQL(CREATE_TOWERS_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS $TBL_TOWERS")
        onCreate(db)
    }

    //Add a new row to the database
    fun addTower(tower: RadioTower) {
        val values = ContentValues()
        values.put(COL_NAME, tower.name)
        values.put(COL_FREQUENCY, tower.frequency)
        values.put(COL_NOTE, tower.note)
        values.put(COL_LATITUDE, tower.latitude)
        values.put(COL_LONGITUDE, tower.longitude)

        val db = writableDatabase
        db.insert(TBL_TOWERS, null, values)
        db.close()
    }

    fun getTowers(): ArrayList<RadioTower> {
        val towers = ArrayList<RadioTower>()

        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TBL_TOWERS", null)
        while (cursor.moveToNext()) {
            val tower = RadioTower()

            tower.id = cursor.getString(0).toInt()
            tower.name = cursor.getString(1)
            tower.frequency = cursor.getString(2)
            tower.note = cursor.getString(3)

            // SQLite converts the stored text to a number, so "12.5" is read back as 12.5.
            tower.latitude = cursor.getDouble(4)
            tower.longitude = cursor.getDouble(5)
            towers.add(tower)
        }
        cursor.close()
        db.close()
        return towers
    }

    // delete the records from the database table that match the given latitude and longitude
    fun deleteTower(lat: String, lng: String): Int {
        // For example, passing "12.50" becomes REAL 12.5 and then TEXT "12.5", which matches a
        // stored "12.5". Every row at those coordinates is deleted, and the count is 0 when none
        // match.
        val db = this.writableDatabase
        // The bound values are converted to numbers and back to text, as the stored coordinates were
        val count = db.delete(
            TBL_TOWERS,
            COL_LATITUDE + "=CAST(CAST(? AS REAL) AS TEXT) AND " + COL_LONGITUDE + "=CAST(CAST(? AS REAL) AS TEXT)",
            arrayOf(lat, lng)
        )
        db.close()
        return count
    }


    companion object {
        private const val DB_VERSION = 1
        private const val DB_NAME = "radio_towers.db"
        const val TBL_TOWERS = "towers"
        const val COL_ID = "_id"
        const val COL_NAME = "name"
        const val COL_FREQUENCY = "frequency"
        const val COL_NOTE = "note"
        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
    }
}
