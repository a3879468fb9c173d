/*
 * Timber tree that appends each log call to other.log in the app-specific external files directory
 * instead of using the base tree's logcat output. Each call opens the file in append mode,
 * creating it first if needed, writes one line and closes it, so no handle is kept between calls.
 */
package com.quatevik.krakendoa.data.log

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

class FileLoggingTree(private val context: Context) : Timber.DebugTree() {

    companion object {
        private const val TAG = "FileLoggingTree"
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        try {
            val file = File(context.getExternalFilesDir(null), "other.log")

            // createNewFile does nothing if the file already exists, so earlier lines are kept.
            file.createNewFile()
            if (file.exists()) {
                FileOutputStream(file, true).use { fileOutputStream ->
                    // Info messages are written as-is, everything else gets a timestamp prefix
                    if (priority == Log.INFO) {
                        fileOutputStream.write((message + "\n").toByteArray())
                    } else {
                        // Weekday, month, day, year, then a 12-hour time with milliseconds and an
                        // AM/PM marker, formatted in the default locale.
                        val timestamp = SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa",
                                Locale.getDefault()).format(Date())

                        fileOutputStream.write("$timestamp : $message\n".toByteArray())
                    }
                }
            }
        }
        catch (e: Exception) {
            // A failure opening or writing the file goes to logcat here and is not passed on to
            // the caller.
            Log.e(TAG, "Error while logging into file : $e")
        }
    }
}
