package com.quatevik.krakendoa.presentation.activities

import android.net.Uri

/**
 * Parses the literal text "null", so this Uri is non-null before any real path is set.
 */
public var logFilePathUri = Uri.parse("null")
public var logFileText: String = ""
