/*
 * Shows one place suggestion in a list row and reports taps back through the adapter's Callback.
 * bind fills the name and description, writing an empty string for a null description so a
 * recycled row never keeps the previous text. It also replaces the row's click listener, so a tap
 * passes the place bound last.
 */
package com.quatevik.krakendoa.presentation.lists.viewHolders

import androidx.recyclerview.widget.RecyclerView
import com.quatevik.krakendoa.databinding.ViewholderPlaceautocompleteBinding
import com.quatevik.krakendoa.presentation.lists.adapters.SearchPlacesListAdapter
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel

class SearchPlacesViewHolder(
    private val viewBinding: ViewholderPlaceautocompleteBinding,
    private val callback: SearchPlacesListAdapter.Callback
) : RecyclerView.ViewHolder(
    viewBinding.root
) {
    fun bind(searchPlace: SearchPlaceUiModel) {
        bindName(searchPlace.name)
        bindDescription(searchPlace.description ?: "")

        viewBinding.root.setOnClickListener {
            callback.onPlaceSelected(searchPlace)
        }
    }

    fun bindName(name: String) {
        viewBinding.placeAutocompleteName.text = name
    }

    fun bindDescription(formattedAddress: String) {
        viewBinding.placeAutocompleteFormattedAddress.text = formattedAddress
    }

}
