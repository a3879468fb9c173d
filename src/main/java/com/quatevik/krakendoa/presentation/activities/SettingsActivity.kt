/*
 * Hosts the settings screen: it sets the layout, pads the app bar by the status-bar height on API
 * 35 and above, makes the back button finish the activity and places a SettingsFragment into the
 * settingsFragment container.
 */
package com.quatevik.krakendoa.presentation.activities

import android.os.Build
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.appbar.AppBarLayout
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.presentation.fragments.SettingsFragment

class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setupEdgeToEdgeIfNeeded()
        findViewById<ImageView>(R.id.backButton).setOnClickListener {
            finish()
        }
        // Runs on every onCreate, so after recreation any fragment the manager restored is
        // replaced by a fresh instance.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settingsFragment, SettingsFragment())
            .commit()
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
