package com.quatevik.krakendoa.presentation.activities

import com.quatevik.krakendoa.data.models.LogEntry

/**
 * Writes the log entries collected in one run to the log file.
 */
internal class LogFileWriter(
    private val activity: MainActivity,
    private val logEntriesOneRun: ArrayList<LogEntry>
) {
    suspend operator fun invoke() {
        // Writes the entries gathered in this run as one batch.
        activity.writeCurrentDataToLogFile(logEntriesOneRun)
    }
}
