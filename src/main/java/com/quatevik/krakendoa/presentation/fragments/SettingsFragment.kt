/*
 * Builds the settings screen from the preferences XML and keeps each text or choice entry's
 * summary in step with the value stored in the default SharedPreferences. All setup happens once
 * in onCreatePreferences. Each entry is looked up by key, and its summary is filled from storage
 * or from a string-resource default. Text entries get a click listener that seeds the edit dialog
 * from the summary. They also get a change listener that either shows a Toast and returns false to
 * reject the input, or writes it to storage, refreshes the summary and returns true. Choice and
 * switch entries are written through without checks, and numeric entries are stored as strings and
 * parsed back when the screen opens.
 */
package com.quatevik.krakendoa.presentation.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.quatevik.krakendoa.R
import kotlin.math.roundToInt

/**
 * Holds no fields of its own; every value it edits lives in the default SharedPreferences under
 * the keys used below.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * The framework calls this when the fragment builds its preference hierarchy. rootKey is
     * passed straight through, so a nested screen of the same XML can be shown as the root. Every
     * block below follows the same order: find the entry, show the stored value, then attach
     * listeners.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must run first. findPreference only sees entries after the XML is inflated, so
        // without it every lookup below would return null and its ?. calls would silently do
        // nothing.
        setPreferencesFromResource(R.xml.preferences, rootKey)

        // One handle captured by every listener below. Writes use apply(), which updates the
        // in-memory values at once and saves to disk in the background, so the summary refresh
        // that follows never waits on I/O.
        val defaultSharedPreferences:SharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // If the XML has no entry with this key, the result is null and the whole block is skipped
        // through the ?. calls without any error.
        val pref_server_address: Preference? = getPreferenceManager().findPreference("pref_server_address")
        // Falls back to the string-resource default when nothing is stored yet, so on first launch
        // the summary shows that default.
        pref_server_address?.setSummary(defaultSharedPreferences.getString("pref_server_address", getString(R.string.default_server_address)))
        // Pre-fill the edit dialog with the currently shown value
        pref_server_address?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            // The cast throws ClassCastException if the XML declares this key as another
            // preference type. The dialog opens with whatever the summary shows, which is the last
            // accepted or loaded value, because every accepting branch below also updates the
            // summary.
            editTextPreference.text = editTextPreference.summary.toString()
            true
        }
        // Returning false rejects the new value so the preference keeps its old one, and returning
        // true accepts it. The accepting branch writes the key to storage itself before returning.
        pref_server_address?.setOnPreferenceChangeListener { preference, newValue ->
            var inputValue: String = newValue.toString()
            // Matches any character other than ASCII letters, digits, dot and hyphen. "host:8080"
            // is rejected for its colon and "my host" for its space. Empty text contains no such
            // character, so it is accepted and saved as empty.
            val pattern = Regex("[^A-Za-z0-9.-]")
            if (pattern.containsMatchIn(inputValue)){
                val toast = Toast.makeText(context, "Invalid characters. Do not add port.", Toast.LENGTH_LONG)
                toast.show()
                false
            }
            else {
                inputValue = inputValue.split(":")[0] //removes port if exist
                inputValue = inputValue.trim() //removes white spaces if there are
                inputValue = inputValue.replace(pattern, "") //removes illegal characters if there is
                //Save and set summary
                defaultSharedPreferences.edit().putString("pref_server_address", inputValue).apply()
                // The summary is what the click listener copies into the dialog next time, so it
                // has to be refreshed here along with storage.
                preference.setSummary(inputValue)
                true
            }
        }

        // Declared once and captured by six integer entries: threshold, log period, plot skip,
        // grid size, bearing average size and activation count.
        val numericRegex = Regex("[^0-9]")
        val pref_logging_stationary_threshold: Preference? = getPreferenceManager().findPreference("pref_logging_stationary_threshold")
        // The value is stored as a string and parsed back with toInt. A stored or default text
        // that is not a plain integer throws NumberFormatException here, and the screen fails to
        // open. Going through toInt also reformats the summary: a stored "007", which the listener
        // below accepts, is shown as "7".
        val stationaryThreshold = (defaultSharedPreferences.getString("pref_logging_stationary_threshold", getString(R.string.logging_stationary_threshold))!!).toInt()
        pref_logging_stationary_threshold?.setSummary(stationaryThreshold.toString())
        // Same dialog-seeding listener as the server address; every numeric text entry below has
        // an identical one.
        pref_logging_stationary_threshold?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        // Checks run in order and the first failure wins, so the toast names the earliest rule
        // broken. Only the final branch touches storage.
        pref_logging_stationary_threshold?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString()
            // numericRegex matches any non-digit, so "-5", "2.5" and " 3" are all rejected here,
            // as are empty text and numbers too big for an Int. Only all-digit text reaches the
            // numeric checks below, which means the <= 0 branch sees strings like "0" or "00".
            if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                // The "Default is 2" wording is message text only; nothing here resets the stored
                // value.
                val toast = Toast.makeText(context, "Invalid input. Positive integers only. Default is 2.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() <= 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 2.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() > 200){
                val toast = Toast.makeText(context, "Too big value. Default is 2.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_logging_stationary_threshold", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_logging_modes: Preference? = getPreferenceManager().findPreference("pref_logging_modes")
        pref_logging_modes?.setSummary(defaultSharedPreferences.getString("pref_logging_modes", getString(R.string.logging_mode_default)))
        // No validation here: whatever value the selection produces is shown and stored as is.
        pref_logging_modes?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())

            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_logging_modes", newValue.toString()).apply()
            true
        }

        val pref_useKalman: Preference? = getPreferenceManager().findPreference("pref_useKalman")
        // No summary is set for this switch. newValue is turned into text and parsed with
        // toBooleanStrict, which accepts only "true" or "false" and throws
        // IllegalArgumentException on anything else, so the preference must deliver a Boolean or
        // one of those exact strings.
        pref_useKalman?.setOnPreferenceChangeListener { preference, newValue ->

            //Save preference value to shared preference
            defaultSharedPreferences.edit().putBoolean("pref_useKalman", newValue.toString().toBooleanStrict()).apply()
            true
        }

        val pref_map_style: Preference? = getPreferenceManager().findPreference("pref_map_style")
        // Shown and stored without checks, like the logging mode.
        pref_map_style?.setSummary(defaultSharedPreferences.getString("pref_map_style", getString(R.string.default_map_style)))
        pref_map_style?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())

            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_map_style", newValue.toString()).apply()
            true
        }

        val pref_navigation_map_style: Preference? = getPreferenceManager().findPreference("pref_navigation_map_style")
        // This is a separate key from pref_map_style but falls back to the same default_map_style
        // resource, so both show the same style until one is changed.
        pref_navigation_map_style?.setSummary(defaultSharedPreferences.getString("pref_navigation_map_style", getString(R.string.default_map_style)))
        pref_navigation_map_style?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())

            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_navigation_map_style", newValue.toString()).apply()
            true
        }

        val pref_navigation_avoid_highways: Preference? = getPreferenceManager().findPreference("pref_navigation_avoid_highways")
        // Same Boolean write-through as pref_useKalman; the toBooleanStrict rule applies here and
        // to the toll-road and RDF mapper switches below.
        pref_navigation_avoid_highways?.setOnPreferenceChangeListener { preference, newValue ->
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putBoolean("pref_navigation_avoid_highways", newValue.toString().toBooleanStrict()).apply()
            true
        }

        val pref_navigation_avoid_toll_roads: Preference? = getPreferenceManager().findPreference("pref_navigation_avoid_toll_roads")
        pref_navigation_avoid_toll_roads?.setOnPreferenceChangeListener { preference, newValue ->
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putBoolean("pref_navigation_avoid_toll_roads", newValue.toString().toBooleanStrict()).apply()
            true
        }


        val pref_rdf_mapper_server_on: Preference? = getPreferenceManager().findPreference("pref_rdf_mapper_server_on")
        pref_rdf_mapper_server_on?.setOnPreferenceChangeListener { preference, newValue ->
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putBoolean("pref_rdf_mapper_server_on", newValue.toString().toBooleanStrict()).apply()
            true
        }

        val pref_rdf_mapper_server_address: Preference? = getPreferenceManager().findPreference("pref_rdf_mapper_server_address")
        // Free text with no character filter, so any text, including empty, is saved and shown as
        // typed.
        pref_rdf_mapper_server_address?.setSummary(defaultSharedPreferences.getString("pref_rdf_mapper_server_address", getString(R.string.default_RDF_mapper_server_address)))
        pref_rdf_mapper_server_address?.setOnPreferenceChangeListener { preference, newValue ->

            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_rdf_mapper_server_address", newValue.toString()).apply()
            true


        }

        val pref_rdf_mapper_server_name: Preference? = getPreferenceManager().findPreference("pref_rdf_mapper_server_name")
        // Same unchecked free-text write-through as the RDF mapper address above.
        pref_rdf_mapper_server_name?.setSummary(defaultSharedPreferences.getString("pref_rdf_mapper_server_name", getString(R.string.default_RDF_mapper_server_name)))
        pref_rdf_mapper_server_name?.setOnPreferenceChangeListener { preference, newValue ->

            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_rdf_mapper_server_name", newValue.toString()).apply()
            true


        }

        val pref_heading_sensor: Preference? = getPreferenceManager().findPreference("pref_heading_sensor")
        pref_heading_sensor?.setSummary(defaultSharedPreferences.getString("pref_heading_sensor", getString(R.string.default_location_mode)))
        // This entry and the next four (tone mode, units, camera bearing, camera zoom) follow the
        // same unchecked pattern: set the summary, write the storage, then accept.
        pref_heading_sensor?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_heading_sensor", newValue.toString()).apply()
            true
        }

        val pref_tone_mode: Preference? = getPreferenceManager().findPreference("pref_tone_mode")
        pref_tone_mode?.setSummary(defaultSharedPreferences.getString("pref_tone_mode", getString(R.string.default_tone_mode)))
        pref_tone_mode?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_tone_mode", newValue.toString()).apply()
            true
        }

        val pref_measurement_units_mode: Preference? = getPreferenceManager().findPreference("pref_measurement_units_mode")
        pref_measurement_units_mode?.setSummary(defaultSharedPreferences.getString("pref_measurement_units_mode", getString(R.string.default_measurement_units_mode)))
        pref_measurement_units_mode?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_measurement_units_mode", newValue.toString()).apply()
            true
        }

        val pref_camera_bearing: Preference? = getPreferenceManager().findPreference("pref_camera_bearing")
        pref_camera_bearing?.setSummary(defaultSharedPreferences.getString("pref_camera_bearing", getString(R.string.default_camera_bearing)))
        pref_camera_bearing?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_camera_bearing", newValue.toString()).apply()
            true
        }

        val pref_camera_zoom_setting: Preference? = getPreferenceManager().findPreference("pref_camera_zoom_setting")
        pref_camera_zoom_setting?.setSummary(defaultSharedPreferences.getString("pref_camera_zoom_setting", getString(R.string.default_camera_zoom_setting)))
        pref_camera_zoom_setting?.setOnPreferenceChangeListener { preference, newValue ->
            preference.setSummary(newValue.toString())
            // Debug log under the tag DEBUG_INFO; it does not affect what is saved.
            Log.d("DEBUG_INFO", "Camera zoom setting changed to " + newValue.toString())
            //Save preference value to shared preference
            defaultSharedPreferences.edit().putString("pref_camera_zoom_setting", newValue.toString()).apply()
            true
        }

        val pref_heatmap_opacity_setting: Preference? = getPreferenceManager().findPreference("pref_heatmap_opacity_setting")
        // The only entry stored as an Int, so it is read with getInt, which would throw
        // ClassCastException if the key held a string. With nothing stored it reads 100 and the
        // summary shows "100%".
        val heatmap_opacity = defaultSharedPreferences.getInt("pref_heatmap_opacity_setting", 100)
        pref_heatmap_opacity_setting?.setSummary("$heatmap_opacity%")
        pref_heatmap_opacity_setting?.setOnPreferenceChangeListener { preference, newValue ->
            val value: Int = newValue.toString().toDouble().roundToInt()
            preference.setSummary("$value%")
            // Written with putInt so the stored type matches the getInt read above.
            defaultSharedPreferences.edit().putInt("pref_heatmap_opacity_setting", value).apply()
            true
        }

        val pref_log_period: Preference? = getPreferenceManager().findPreference("pref_log_period")
        // Parsed with toInt like the threshold, so the stored text must be a plain integer or
        // opening the screen throws.
        val logPeriod = defaultSharedPreferences.getString("pref_log_period", getString(R.string.default_log_period))!!.toInt()
        pref_log_period?.setSummary(logPeriod.toString())
        pref_log_period?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_log_period?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString()
            // toIntOrNull also rejects digit strings beyond Int range, such as "3000000000". No
            // upper limit is checked, so any value from 1 to 2147483647 is accepted.
            if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive integers only. Default is 1.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() <= 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 1.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_log_period", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }
        val pref_log_plot_skip: Preference? = getPreferenceManager().findPreference("pref_log_plot_skip")
        val plotSkip = defaultSharedPreferences.getString("pref_log_plot_skip", getString(R.string.default_plotting_step))!!.toInt()
        pref_log_plot_skip?.setSummary(plotSkip.toString())
        pref_log_plot_skip?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_log_plot_skip?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString().trim()
            // Checked on its own to give a clearer message; empty text would otherwise fail
            // toIntOrNull in the next branch.
            if (inputValue.isEmpty()) {
                val toast = Toast.makeText(context, "Invalid input. This value can't be empty.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive integer numbers only. Default is 1.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() < 1){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 1.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_log_plot_skip", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }


        val pref_log_gridsize: Preference? = getPreferenceManager().findPreference("pref_log_gridsize")
        // Grid size, bearing average size and activation count share the integer pattern: stored
        // as text, parsed with toInt on open, and validated as digits only. Only their lower
        // bounds differ.
        val gridsize = defaultSharedPreferences.getString("pref_log_gridsize", getString(R.string.default_gridSize))!!.toInt()
        pref_log_gridsize?.setSummary(gridsize.toString())
        pref_log_gridsize?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_log_gridsize?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString()
            if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 100.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() < 10){
                val toast = Toast.makeText(context, "Must be greater than 9. Default is 100.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_log_gridsize", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_bearing_average_size: Preference? = getPreferenceManager()?.findPreference("pref_bearing_average_size")
        val bearingAverage = defaultSharedPreferences.getString("pref_bearing_average_size", getString(R.string.default_average_size))!!.toInt()
        pref_bearing_average_size?.setSummary(bearingAverage.toString())
        pref_bearing_average_size?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        // Rejects "0" and accepts any positive Int, such as "150".
        pref_bearing_average_size?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString()
            if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 150.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() <= 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 150.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_bearing_average_size", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_numactivations: Preference? = getPreferenceManager().findPreference("pref_numactivations")
        val numactivations = defaultSharedPreferences.getString("pref_numactivations", getString(R.string.default_num_activations))!!.toInt()
        pref_numactivations?.setSummary(numactivations.toString())
        pref_numactivations?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        // Same rules as the bearing average size: 1 up to the Int range.
        pref_numactivations?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString()
            if (inputValue.contains(numericRegex) || inputValue.toIntOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 500.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toInt() <= 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 500.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_numactivations", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_log_plot_length: Preference? = getPreferenceManager().findPreference("pref_log_plot_length")
        // The default is the literal "10.0" rather than a resource. Because it is read with
        // toFloat, the summary uses Float formatting on open: a stored "10" appears as "10.0" and
        // ".5" as "0.5". Right after an edit, the summary shows the text exactly as typed.
        val plotLength = defaultSharedPreferences.getString("pref_log_plot_length", "10.0")!!.toFloat()
        pref_log_plot_length?.setSummary(plotLength.toString())
        pref_log_plot_length?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_log_plot_length?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 10.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() <= 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 10.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_log_plot_length", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_detect_length: Preference? = getPreferenceManager().findPreference("pref_detect_length")
        // Same literal default and Float formatting on open as pref_log_plot_length.
        val detectLength = defaultSharedPreferences.getString("pref_detect_length", "10.0")!!.toFloat()
        pref_detect_length?.setSummary(detectLength.toString())
        pref_detect_length?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_detect_length?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 10.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() <= 1){
                val toast = Toast.makeText(context, "Must be greater than 1. Default is 10.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_detect_length", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        var pref_conf: Preference? = getPreferenceManager().findPreference("pref_conf")
        // Parsed with toFloat only to format the summary; the stored text is left as entered.
        val conf = defaultSharedPreferences.getString("pref_conf", getString(R.string.default_conf))!!.toFloat()
        pref_conf?.setSummary(conf.toString())
        pref_conf?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_conf?.setOnPreferenceChangeListener { preference, newValue ->
            val inputValue: String = newValue.toString().trim()
            if (inputValue.isEmpty()) {
                val toast = Toast.makeText(context, "Invalid input. This value can't be empty.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (!inputValue.matches(Regex("""^\d+(\.\d+)?$"""))) {
                val toast = Toast.makeText(context, "Invalid input. Numbers only. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() < 0 || inputValue.toFloat() > 99){
                val toast = Toast.makeText(context, "Must be between 0-99. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_conf", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_pwr: Preference? = getPreferenceManager().findPreference("pref_pwr")
        // Kept as a String with no parse on open, so the summary shows the stored text exactly.
        val pwr = defaultSharedPreferences.getString("pref_pwr", getString(R.string.default_pwr))!!
        pref_pwr?.summary = pwr
        pref_pwr?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_pwr?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.-]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Numbers only. Default is -200.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_pwr", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_manual_direction: Preference? = getPreferenceManager().findPreference("pref_manual_direction")
        val manualDirection = defaultSharedPreferences.getString("pref_manual_direction", getString(R.string.default_direction))!!
        pref_manual_direction?.summary = manualDirection
        pref_manual_direction?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_manual_direction?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Positive numbers only. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() < 0){
                val toast = Toast.makeText(context, "Must be greater than 0. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_manual_direction", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_manual_lat: Preference? = getPreferenceManager().findPreference("pref_manual_lat")
        val manualLat = defaultSharedPreferences.getString("pref_manual_lat", getString(R.string.default_direction))!!
        pref_manual_lat?.summary = manualLat
        pref_manual_lat?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        pref_manual_lat?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.-]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Numbers Only. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() < -90 || inputValue.toFloat() > 90){
                val toast = Toast.makeText(context, "Invalid Latitude. Must be -90 to 90. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_manual_lat", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

        val pref_manual_lng: Preference? = getPreferenceManager().findPreference("pref_manual_lng")
        val manualLng = defaultSharedPreferences.getString("pref_manual_lng", getString(R.string.default_direction))!!
        pref_manual_lng?.summary = manualLng
        pref_manual_lng?.setOnPreferenceClickListener { preference ->
            var editTextPreference: EditTextPreference = preference as EditTextPreference
            var value: String = editTextPreference.summary.toString()
            editTextPreference.text = value
            true
        }
        // Same filter and parse as latitude, with the minus sign allowed for negative longitudes.
        pref_manual_lng?.setOnPreferenceChangeListener { preference, newValue ->
            val floatRegex = Regex("[^0-9.-]")
            val inputValue: String = newValue.toString()
            if (inputValue.contains(floatRegex) || inputValue.toFloatOrNull() == null) {
                val toast = Toast.makeText(context, "Invalid input. Numbers Only. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else if (inputValue.toFloat() < -180 || inputValue.toFloat() > 180){
                val toast = Toast.makeText(context, "Invalid Longitude. Must be -180 to 180. Default is 0.", Toast.LENGTH_LONG)
                toast.show()
                false
            } else {
                defaultSharedPreferences.edit().putString("pref_manual_lng", inputValue).apply()
                preference.setSummary(inputValue)
                true
            }
        }

    }


}
