/*
 * Shows the server's web interface inside the app. onCreate configures the WebView, reads the
 * server address from the default shared preferences, keeps only the part before the first colon
 * and loads that host over HTTP on port 8080. Links open in the same WebView, and the back button
 * finishes the activity.
 */
package com.quatevik.krakendoa.presentation.activities

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.quatevik.krakendoa.R

class WebViewActivity: AppCompatActivity() {
    /**
     * Assigned in onCreate before any use, then dereferenced with !! throughout.
     */
    var mywebview: WebView? = null
    private lateinit var sharedPref: SharedPreferences

    companion object {
        //Log labels
        const val TAG = "WebViewActivty"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        mywebview = findViewById(R.id.webView)
        val backButton= findViewById<ImageView>(R.id.backButton)
        setupEdgeToEdgeIfNeeded()
        backButton.setOnClickListener { finish() }

        // Enable JavaScript
        mywebview!!.settings.javaScriptEnabled = true
        // A wide viewport together with overview mode fits the page to the screen width at first,
        // and pinch zoom lets the user enlarge it.
        mywebview!!.settings.useWideViewPort = true
        mywebview!!.settings.setSupportZoom(true)
        mywebview!!.settings.setBuiltInZoomControls(true)
        mywebview!!.settings.loadWithOverviewMode = true
        // Stay inside the webview by overriding shouldOverrideUrlLoading
        mywebview!!.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?):
                    Boolean {
                // Loading the URL in the same view and returning true keeps clicked links inside
                // this screen instead of handing them to another app.
                view?.loadUrl(url!!)
                return true
            }
        }

        // Drop any port from the stored server address; the web UI is served on port 8080
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Falls back to the default_server_address string resource when no address has been saved.
        val serverAddress = sharedPref.getString("pref_server_address", getString(R.string.default_server_address))!!
        val serverAddressCleaned = if(serverAddress.contains(":")) {
            serverAddress.split(":")[0]
        } else {
            serverAddress
        }
        val url = "http://$serverAddressCleaned:8080"
        mywebview!!.loadUrl(url)
    }

    private fun setupEdgeToEdgeIfNeeded() {
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById<AppBarLayout>(R.id.appBarLayout).setOnApplyWindowInsetsListener { view, windowInsets ->
                val statusInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                view.setPadding(0, statusInset, 0, 0)

                windowInsets
            }
        }
    }

}
