package com.quatevik.krakendoa.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<VB : ViewBinding>(
    private val inflate: (layoutInflater: LayoutInflater) -> VB
) : Fragment() {
    private var _binding: VB? = null

    protected val binding
            get() = _binding!!

    protected val bindingNullable
        get() = _binding

    override fun onCreate(savedInstanceState: Bundle?) {
        // Created before any view exists. The binding getter throws after onDestroyView, until
        // onCreateView makes a new one.
        _binding = inflate(layoutInflater)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        // A view rebuilt from the back stack gets a new binding, since onCreate does not run again.
        (_binding ?: inflate(inflater).also { _binding = it }).root

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the fragment no longer holds the destroyed view hierarchy. Use
        // bindingNullable in late callbacks.
        _binding = null
    }
}
