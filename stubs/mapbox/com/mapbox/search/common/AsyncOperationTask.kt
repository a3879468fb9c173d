// Stand-in for the Mapbox Search SDK's cancellable request handle.
package com.mapbox.search.common

interface AsyncOperationTask {
    fun cancel()
}
