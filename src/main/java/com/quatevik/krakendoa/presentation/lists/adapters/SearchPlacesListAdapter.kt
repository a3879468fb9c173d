package com.quatevik.krakendoa.presentation.lists.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.quatevik.krakendoa.databinding.ViewholderPlaceautocompleteBinding
import com.quatevik.krakendoa.presentation.lists.viewHolders.SearchPlacesViewHolder
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel

class SearchPlacesListAdapter(
    private val callback: Callback
) : ListAdapter<SearchPlaceUiModel?, SearchPlacesViewHolder>(DiffCallback) {

    interface Callback {
        fun onPlaceSelected(selectedPlace: SearchPlaceUiModel)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPlacesViewHolder {
        val binding = ViewholderPlaceautocompleteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SearchPlacesViewHolder(binding, callback)
    }

    override fun onBindViewHolder(holder: SearchPlacesViewHolder, position: Int) {
        // The view model's list allows null items; a null shows as a blank row.
        holder.bind(getItem(position) ?: SearchPlaceUiModel())
    }

    private object DiffCallback : DiffUtil.ItemCallback<SearchPlaceUiModel?>() {
        override fun areItemsTheSame(oldItem: SearchPlaceUiModel, newItem: SearchPlaceUiModel) =
            oldItem.name == newItem.name && oldItem.coordinate == newItem.coordinate

        override fun areContentsTheSame(oldItem: SearchPlaceUiModel, newItem: SearchPlaceUiModel) =
            oldItem == newItem
    }
}
