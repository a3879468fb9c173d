package com.quatevik.krakendoa.data.config

/**
 * Field positions exist in two sets, one per log line layout: the plain names for one layout and
 * the "_n" names for the other.
 */
class Config {
    companion object {

        // Names of the Kraken client files
        const val OTHER_LOG_FILE_NAME = "other.log"
        const val DOA_PAGE_NAME = "DOA_value.html"

        /**
         * Keys for saved state entries. Renaming a value orphans anything already saved under the
         * old string.
         */
        const val SAVEDTOWERSTATE = "savedTowerState"
        const val SAVEDESTIMATESTATE = "savedEstimateState"
        const val SAVEDLOGSTATE = "savedLogState"

        // Default coordinates when there is no device GPS fix
        const val DEFAULT_LAT = 0.0
        const val DEFAULT_LONG = 0.0

        // Keys for our preferences
        const val KEY_PREF_CAMERA_MODE = "pref_camera_bearing"
        /**
         * These strings are the stored preference keys. Renaming one loses the value saved under
         * the old key.
         */
        const val KEY_PREF_CAMERA_ZOOM_SETTING = "pref_camera_zoom_setting"
        const val KEY_PREF_CONF = "pref_conf"
        const val KEY_PREF_DAY_NIGHT_MODE = "pref_day_night_mode"
        const val KEY_PREF_DETECT_LENGTH = "pref_detect_length"
        const val KEY_PREF_HEATMAP_OPACITY_SETTING = "pref_heatmap_opacity_setting"
        const val KEY_PREF_GRIDSIZE = "pref_log_gridsize"
        const val KEY_PREF_GRID_MODE_SETTING = "pref_grid_mode"
        const val KEY_PREF_HEADING_SENSOR = "pref_heading_sensor"
        const val KEY_PREF_IGNOREGPS = "pref_ignoregps"
        const val KEY_PREF_LOGGING_MODES = "pref_logging_modes"
        const val KEY_PREF_LOGGING_STATIONARY_THRESHOLD = "pref_logging_stationary_threshold"
        const val KEY_PREF_LOG_PERIOD = "pref_log_period"
        const val KEY_PREF_LOG_PLOT_LENGTH = "pref_log_plot_length"
        /**
         * The stored key string ("skip") differs from the constant name ("STEP"). Keep the string
         * so saved values still load.
         */
        const val KEY_PREF_LOG_PLOT_STEP = "pref_log_plot_skip"
        const val KEY_PREF_MANUAL_DIRECTION = "pref_manual_direction"
        const val KEY_PREF_MANUAL_LAT = "pref_manual_lat"
        const val KEY_PREF_MANUAL_LNG = "pref_manual_lng"
        const val KEY_PREF_MAP_STYLE = "pref_map_style"
        const val KEY_PREF_NAVIGATION_MAP_STYLE = "pref_navigation_map_style"
        const val KEY_PREF_NUM_ACTIVATIONS = "pref_numactivations"
        const val KEY_PREF_PWR = "pref_pwr"
        const val KEY_PREF_RDF_MAPPER_SERVER_ADDRESS = "pref_rdf_mapper_server_address"
        const val KEY_PREF_RDF_MAPPER_SERVER_NAME = "pref_rdf_mapper_server_name"
        const val KEY_PREF_RDF_MAPPER_SERVER_ON = "pref_rdf_mapper_server_on"
        const val KEY_PREF_SERVER_ADDRESS = "pref_server_address"
        const val KEY_PREF_TONE_MODE = "pref_tone_mode"
        /**
         * The stored key string differs from the constant name. Keep it as is, or existing
         * settings stop being found.
         */
        const val KEY_PREF_USEAVERAGING = "pref_useKalman"
        const val KEY_PREF_AVERAGE_SIZE = "pref_bearing_average_size"
        const val KEY_PREF_NAVIGATION_AVOID_TOLL_ROADS = "pref_navigation_avoid_toll_roads"
        const val KEY_PREF_NAVIGATION_AVOID_HIGHWAYS = "pref_navigation_avoid_highways"
        const val KEY_PREF_MEASUREMENT_UNITS_MODE = "pref_measurement_units_mode"

        // Indices of the fields in a log line.
        // This is the index to get the timestamp for each line in the log file.
        const val IDX_TIMESTAMP = 0
        /**
         * The timestamp is field 0 in both layouts. In the "_n" layout the radio bearing follows
         * it directly at 1.
         */
        const val IDX_TIMESTAMP_n = 0

        // This is the index to get the latitude value in each line of the log file.
        const val IDX_LATITUDE = 1
        /**
         * In the "_n" layout, position moves to fields 8 to 10, after the station ID at 7.
         */
        const val IDX_LATITUDE_n = 8

        // This is the index to get the longitude value in each line of the log file.
        const val IDX_LONGITUDE = 2
        const val IDX_LONGITUDE_n = 9

        // This is the index to get the GPS bearing value in each line of the log file.
        const val IDX_GPS_BEARING = 3
        const val IDX_GPS_BEARING_n = 10

        // This is the index to get the radio bearing value in each line of the log file.
        const val IDX_RADIO_BEARING = 5
        const val IDX_RADIO_BEARING_n = 1

        // This is the index to get the confidence value in each line of the log file.
        const val IDX_CONF = 6
        const val IDX_CONF_n = 2

        // This is the index to get the signal power value in each line of the log file.
        const val IDX_PWR = 7
        const val IDX_PWR_n = 3

        // This is the index to get the frequency in each line of the log file.
        const val IDX_FREQ = 8
        const val IDX_FREQ_n = 4

        // This is the index to get the antenna type value in each line of the log file.
        const val IDX_ANTTYPE = 9
        const val IDX_ANTTYPE_n = 5

        // This is the index to get the Kraken station ID value in each line of the log file.
        const val IDX_STN_ID_n = 7

        /**
         * Compass bearing is field 4 in the first layout and 11 in the "_n" layout.
         */
        const val IDX_COMPASS_BEARING = 4
        const val IDX_COMPASS_BEARING_n = 11

        // This is the index to get the latency value in each line of the log file.
        const val IDX_LATENCY = 10
        const val IDX_LATENCY_n = 6

        // This is the index to get the station bearing mode.
        const val IDX_STNBEARINGMODE = 11
        const val IDX_STNBEARINGMODE_n = 12

        /**
         * The DOA array starts at 12 in the first layout and 17 in the "_n" layout. No other index
         * here is that high.
         */
        const val IDX_DOAARRAY = 12
        const val IDX_DOAARRAY_n = 17
    }
}
