/*
 * Shows a dialog that cannot be cancelled and offers the user either going to settings or exiting.
 * Each button passes the dialog to the callback given in the constructor, or to the host activity
 * when no callback was given.
 */
package com.quatevik.krakendoa.presentation.dialogs

import android.app.Dialog
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.presentation.dialogs.base.BaseInfoDialogFragment

// The default lets the system rebuild the dialog after a rotation; it then answers its activity.
class GoToSettingsDialogFragment(private val callBack: Callback? = null): BaseInfoDialogFragment() {

    /**
     * Back presses and outside taps do not dismiss the dialog, so the user has to choose one of
     * the two buttons.
     */
    init {
        isCancelable = false
    }

    override val widthPercent: Float = 0.8F
    override val heightPercent: Float = 0.45F

    override val titleText by lazy { getString(R.string.dialog_settings_title) }
    override val descriptionText by lazy { getString(R.string.dialog_settings_description) }
    override val positiveButtonText by lazy { getString(R.string.dialog_settings_positive_title) }
    override val negativeButtonText by lazy { getString(R.string.exit) }

    interface Callback {
        fun onGoToSettingsPositiveClicked(dialog: Dialog)
        fun onGoToSettingsNegativeClicked(dialog: Dialog)
    }

    /**
     * When no callback was passed in, the host activity must implement Callback, or the cast
     * fails.
     */
    override fun onBasePositiveButtonClick() {
        dialog?.run {
            (callBack ?: activity as Callback).onGoToSettingsPositiveClicked(this)
        }
    }

    override fun onBaseNegativeButtonClick() {
        dialog?.run {
            (callBack ?: activity as Callback).onGoToSettingsNegativeClicked(this)
        }
    }
}
