/*
 * Gives a place search screen whose state lives in MapViewModel. Every edit of the search field is
 * sent to searchPlaces, and the observed searchPlaces LiveData either fills the result list or
 * shows the nothing-found view. A tapped row comes back through the adapter Callback to
 * onPlaceSelected, which only forwards the place to selectPlace. The selectedPlace observer then
 * returns longitude, latitude and name to the caller with RESULT_OK and closes the screen. The
 * back button closes it without setting a result.
 */
package com.quatevik.krakendoa.presentation.activities

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.quatevik.krakendoa.KrakenApplication
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.databinding.ActivityPlaceAutocompleteBinding
import com.quatevik.krakendoa.presentation.lists.adapters.SearchPlacesListAdapter
import com.quatevik.krakendoa.presentation.uiModels.SearchPlaceUiModel
import com.quatevik.krakendoa.presentation.utils.lazyViewModel
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel

class SearchPlacesActivity : AppCompatActivity(),
    SearchPlacesListAdapter.Callback {

    /**
     * Created on first access by the application component's factory, which receives the
     * saved-state handle passed in by lazyViewModel.
     */
    private val mapViewModel : MapViewModel by lazyViewModel { savedStateHandle ->
        KrakenApplication.appComponent.mapViewModelFactory.create(savedStateHandle)
    }

    private lateinit var binding: ActivityPlaceAutocompleteBinding
    /**
     * Lazy, so the adapter, which keeps this activity as its Callback, is built when
     * setupPlacesRecyclerView first reads it.
     */
    private val searchPlacesListAdapter by lazy { SearchPlacesListAdapter(this) }
    private val searchPlacesListItemDecoration by lazy { DividerItemDecoration(this, DividerItemDecoration.VERTICAL) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every setup call below reads binding, so inflation must come first.
        binding = ActivityPlaceAutocompleteBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupPlacesRecyclerView()
        setupBackButtonListener()
        setupEdgeToEdgeIfNeeded()
        setupClearSearchButtonListener()
        watchSearchInput()
        observeSearchPlacesResult()
        observeSelectedPlace()
    }

    /**
     * Does not finish here; the result is returned once selectedPlace emits and
     * observeSelectedPlace handles it.
     */
    override fun onPlaceSelected(selectedPlace: SearchPlaceUiModel) {
        mapViewModel.selectPlace(selectedPlace)
    }

    private fun setupEdgeToEdgeIfNeeded() {
        // Only on API 35 and above is the root padded by the status-bar height so content is not
        // drawn under the status bar; the insets are returned unconsumed so child views still
        // receive them.
        if (Build.VERSION.SDK_INT >= 35) {
            findViewById<ConstraintLayout>(R.id.searchPlaceRoot).setOnApplyWindowInsetsListener { view, windowInsets ->
                val statusInset = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                view.setPadding(0, statusInset, 0, 0)
                windowInsets
            }
        }
    }

    private fun setupPlacesRecyclerView() {
        binding.searchPlacesResultsList.run {
            adapter = searchPlacesListAdapter
            layoutManager = LinearLayoutManager(this@SearchPlacesActivity, RecyclerView.VERTICAL, false)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = true
            addItemDecoration(searchPlacesListItemDecoration)
        }
    }

    private fun setupBackButtonListener() {
        binding.backButton.setOnClickListener { finish() }
    }

    private fun setupClearSearchButtonListener() {
        binding.clearSearchButton.setOnClickListener {
            // Clearing the text fires the watcher, so searchPlaces also runs with an empty string.
            binding.searchPlaceEditText.setText("")
        }
    }

    private fun watchSearchInput() {
        binding.searchPlaceEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Sends the whole current text on every change, with no delay or minimum length
                // applied here.
                mapViewModel.searchPlaces(s.toString())
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }


    private fun observeSearchPlacesResult() {
        mapViewModel.searchPlaces.observe(this) { places ->
            if (places.isNotEmpty()) {
              binding.searchPlacesResultsView.visibility  = View.VISIBLE
                binding.nothingFoundView.visibility = View.GONE
                // On an empty result the adapter keeps its previous list, only hidden, so the next
                // non-empty result replaces it.
                searchPlacesListAdapter.submitList(places)
            } else {
                binding.searchPlacesResultsView.visibility = View.GONE
                binding.nothingFoundView.visibility = View.VISIBLE
            }
        }
    }

    private fun observeSelectedPlace() {
        mapViewModel.selectedPlace.observe(this) { place ->
            val intent = Intent()
            // The caller reads the place back from the keys lng, ltd and title.
            intent.putExtra("lng", place.coordinate?.longitude())
            intent.putExtra("ltd", place.coordinate?.latitude())
            intent.putExtra("title", place.name)
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
