/*
 * Shows the progress of an offline map download in a dialog that tapping outside cannot close. The
 * dialog reads three LiveData streams from an activity-scoped view model: the download state, tile
 * progress and tile storage capacity. Each stream writes into a content layout that is inflated
 * into the base dialog's content stub. The neutral button and download errors are passed to an
 * optional Callback, together with the dialog.
 */
package com.quatevik.krakendoa.presentation.dialogs

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import androidx.fragment.app.activityViewModels
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.data.models.DownloadingProgressUiState
import com.quatevik.krakendoa.data.models.TilesStorageCapacityUiModel
import com.quatevik.krakendoa.databinding.DialogContentDownloadingProgressBinding
import com.quatevik.krakendoa.presentation.dialogs.base.BaseDialogFragment
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel

/**
 * The no-argument constructor lets the fragment be recreated without arguments, but then callback
 * stays null and every callback call below is skipped.
 */
class DownloadingProgressDialogFragment() : BaseDialogFragment() {
    interface Callback {
        fun onDownloadingProgressNeutralButtonClicked(
            dialog: Dialog,
            state: DownloadingProgressUiState
        )

        fun onDownloadingError(dialog: Dialog)
    }

    private var callback: Callback? = null

    override val widthPercent: Float = 0.8F
    override val heightPercent: Float = 0.6F
    override val neutralButtonText: String by lazy { getString(R.string.cancel_button) }

    /**
     * The view model is scoped to the host activity, so this dialog observes the same download
     * state as the screen that started the download.
     */
    private val mapOfflineViewModel: MapOfflineViewModel by activityViewModels()

    constructor(callback: Callback) : this() {
        this.callback = callback
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Nothing happens if the dialog is not showing. If the state has no value yet, Done is
     * reported instead.
     */
    override fun onBaseNeutralButtonClick() {
        dialog?.run {
            callback?.onDownloadingProgressNeutralButtonClicked(this,
                mapOfflineViewModel.currentDownloadingState.value ?: DownloadingProgressUiState.Done)
        }
    }

    override fun onContentIncludeLayout() {
        showNeutralActionButton();
        binding.contentLayout.layoutResource = R.layout.dialog_content_downloading_progress
        // The stub must get its layout resource before inflate() is called, because the binding is
        // built from the inflated view.
        val contentBinding = DialogContentDownloadingProgressBinding.bind(binding.contentLayout.inflate())

        // Started and Downloading change nothing here. On Error the callback receives the dialog.
        // On Done the cancel button is relabelled and the title changes to say the download is
        // complete.
        mapOfflineViewModel.currentDownloadingState.observe(this) {
            if (it is DownloadingProgressUiState.Started || it == DownloadingProgressUiState.Downloading) {
                return@observe
            }

            if (it is DownloadingProgressUiState.Error) {
                callback?.onDownloadingError(dialog!!)
            }
            else if (it is DownloadingProgressUiState.Done) {
                binding.neutralButton.text = getString(R.string.dialog_downloading_done)
                contentBinding.title.text = getString(R.string.dialog_downloading_progress_region_downloading_complete_title)
            }
        }
        // The percentage comes from the model and is not computed here, so 30 of 120 tiles
        // reported at 25 reads "30/120" and "25%".
        mapOfflineViewModel.currentDownloadingProgress.observe(this) {
            val requiredTiles = it.requiredTiles
            val downloadedTiles = it.downloadedTiles
            val percentage = it.percentage
            contentBinding.downloadingProgressBar.progress = percentage
            contentBinding.downloadingTextDescription.text = "$downloadedTiles/$requiredTiles"
            contentBinding.downloadingTextPercentage.text = "$percentage%"
        }
        mapOfflineViewModel.currentTileStorageCapacity.observe(this) {
            val percentage = it.occupancyPercentage
            contentBinding.capacityProgressBar.progress = percentage
            // The bar's tint follows the colour of the capacity state.
            contentBinding.capacityProgressBar.progressTintList = ColorStateList.valueOf(it.state.color)
            // Capacity is shown against MAX_TILES_COUNT, so 250 loaded tiles read "250/1000".
            contentBinding.capacityTextDescription.text = "${it.tilesLoaded}/${TilesStorageCapacityUiModel.MAX_TILES_COUNT}"
            contentBinding.capacityTextPercentage.text = "$percentage%"
        }
    }
}
