package com.quatevik.krakendoa.presentation.fragments

import androidx.fragment.app.Fragment

/**
 * Holds R.id.navigation_fragment while no navigation runs; it has no view.
 */
class EmptyFragment : Fragment() {
    companion object {
        fun newInstance() = EmptyFragment()
    }
}
