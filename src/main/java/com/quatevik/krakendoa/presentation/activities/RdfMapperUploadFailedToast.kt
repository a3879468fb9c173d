/*
 * Shows a long toast on MainActivity reporting that the RDF Mapper connection failed.
 */
package com.quatevik.krakendoa.presentation.activities

import android.widget.Toast

fun MainActivity.showRdfMapperUploadFailedToast() {
    Toast.makeText( this,"RDF Mapper Connection FAILED",Toast.LENGTH_LONG).show()
}
