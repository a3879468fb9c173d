/*
 * Reports whether the device is offline by fetching ConnectivityManager from the injected Context
 * on each call and checking the active network's capabilities; nothing is cached between calls.
 */
package com.quatevik.krakendoa.data.repositories

import android.content.Context
import android.net.ConnectivityManager

import javax.inject.Inject

class ConnectivityRepository @Inject constructor(
    private val context: Context
) {
    /**
     * Offline means there is no active network, or it reports no capabilities.
     */
    fun isDeviceOffline(): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) == null
    }
}
