/*
 * Fills the base dialog's content stub with a title and description layout in place of the empty
 * one, writing the two lazily resolved strings into the inflated view.
 */
package com.quatevik.krakendoa.presentation.dialogs.base

import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.databinding.DialogContentInfoBinding

open class BaseInfoDialogFragment : BaseDialogFragment() {

    override val widthPercent: Float = 0.8f
    override val heightPercent: Float = 0.5f

    override val negativeButtonText: String by lazy { getString(R.string.dialog_default_negative_button_title) }

    open val titleText: String by lazy { getString(R.string.dialog_default_title) }
    open val descriptionText: String by lazy { getString(R.string.dialog_default_description) }

    /**
     * Does not call super, since the stub can be inflated only once.
     */
    override fun onContentIncludeLayout() {
        binding.contentLayout.setLayoutResource(R.layout.dialog_content_info)
        val layoutBinding = DialogContentInfoBinding.bind(binding.contentLayout.inflate())
        layoutBinding.apply {
            title.text = titleText
            description.text = descriptionText
        }
    }
}
