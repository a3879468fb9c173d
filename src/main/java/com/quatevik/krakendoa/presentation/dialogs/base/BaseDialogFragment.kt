/*
 * Builds a dialog from one shared layout with a header, a content stub and three buttons;
 * subclasses swap in body content and button handling. onCreateView inflates the binding first,
 * since every later step reads it. It then styles the window, fills the content stub, outlines the
 * header title and wires the buttons to open hooks that do nothing here. The window size is set
 * from screen-size fractions on every resume.
 */
package com.quatevik.krakendoa.presentation.dialogs.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.CharacterStyle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.databinding.DialogBaseBinding
import com.quatevik.krakendoa.presentation.utils.OutlineSpan
import com.quatevik.krakendoa.presentation.utils.UiUtils

open class BaseDialogFragment : DialogFragment() {

    /**
     * Assigned at the start of onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: DialogBaseBinding

    /**
     * Fractions of the screen size used in onResume; if UiUtils reports 1080 by 2400, the defaults
     * give 864 by 1200.
     */
    open val widthPercent: Float = 0.8f
    open val heightPercent: Float = 0.5f
    open val buttonsHeightPercent: Double = 0.15

    open val negativeButtonText: String by lazy { getString(R.string.dialog_default_negative_button_title) }
    open val positiveButtonText: String by lazy { getString(R.string.dialog_default_positive_button_title) }
    open val neutralButtonText: String by lazy { getString(R.string.dialog_default_positive_button_title) }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        onViewBinding(inflater)
        onSetDialogLayout()
        onContentIncludeLayout()
        onSetHeaderTitleStyle()
        setClickListeners()
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        onSetDialogSize()
    }

    /**
     * The content stub can be inflated only once, so overrides set their own layout and inflate it
     * instead of calling super.
     */
    open fun onContentIncludeLayout() {
        binding.contentLayout.setLayoutResource(R.layout.dialog_content_empty)
        binding.contentLayout.inflate()
    }

    private fun onViewBinding(inflater: LayoutInflater) {
        binding = DialogBaseBinding.inflate(inflater)
    }

    private fun setClickListeners() {
        binding.positiveButton.text = positiveButtonText
        binding.negativeButton.text = negativeButtonText
        binding.neutralButton.text = neutralButtonText
        binding.negativeButton.setOnClickListener { onBaseNegativeButtonClick() }
        binding.positiveButton.setOnClickListener { onBasePositiveButtonClick() }
        binding.neutralButton.setOnClickListener { onBaseNeutralButtonClick() }
    }

    /**
     * Switches to a single-button row and needs the binding from onCreateView; nothing here shows
     * the other two buttons again.
     */
    protected fun showNeutralActionButton() {
        binding.positiveButton.visibility = View.GONE
        binding.negativeButton.visibility = View.GONE
        binding.neutralButton.visibility = View.VISIBLE
    }

    //region Open Methods

    open fun onBasePositiveButtonClick() {

    }

    open fun onBaseNeutralButtonClick() {

    }

    open fun onBaseNegativeButtonClick() {

    }

    //endregion

    //region Private Methods

    private fun onSetHeaderTitleStyle() {
        // Outlines the whole title text as it stands now; text assigned later replaces the span.
        val text = binding.headerTitle.text
        val spanObj: CharacterStyle = OutlineSpan(Color.BLACK, 7f)
        val sb = SpannableString(text)
        sb.setSpan(spanObj, 0, text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.headerTitle.text = sb
    }

    private fun onSetDialogSize() {
        // Returns quietly without a dialog window; toInt drops fractional pixels.
        val window = dialog?.window ?: return
        val attrs: WindowManager.LayoutParams = window.attributes
        attrs.width = (UiUtils.getScreenWidth(window.windowManager) * widthPercent).toInt()
        attrs.height = (UiUtils.getScreenHeight(window.windowManager) * heightPercent).toInt()
        window.attributes = attrs
    }

    private fun onSetDialogLayout() {
        val window = dialog?.window ?: return
        // The transparent background lets the layout's own background set the visible shape.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.requestFeature(Window.FEATURE_NO_TITLE)
    }

    //endregion
}
