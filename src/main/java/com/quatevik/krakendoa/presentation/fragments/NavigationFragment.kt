package com.quatevik.krakendoa.presentation.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.turf.TurfMeasurement
import com.quatevik.krakendoa.R
import com.quatevik.krakendoa.presentation.activities.MapViewModelProvider
import com.quatevik.krakendoa.presentation.utils.ViewModelFactory
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel

/**
 * The navigation pane: a map of the destination in the navigation style, destination and distance, following the view model's destination, and a
 * cancel button. The navigation timer runs while the pane is shown.
 */
class NavigationFragment : Fragment(R.layout.fragment_navigation) {

    private val mapViewModel: MapViewModel by activityViewModels {
        ViewModelFactory(requireActivity(), MapViewModelProvider)
    }

    private lateinit var destination: Point

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        destination = Point.fromLngLat(requireArguments().getDouble(ARG_LNG), requireArguments().getDouble(ARG_LAT))
        val destinationText = view.findViewById<TextView>(R.id.navigationDestinationText)
        val distanceText = view.findViewById<TextView>(R.id.navigationDistanceText)
        val mapboxMap = view.findViewById<MapView>(R.id.navigationMapView).getMapboxMap()
        // The pane's map takes the navigation style, which follows day/night and its preference.
        mapViewModel.currentNavigationMapStyle.observe(viewLifecycleOwner) { mapboxMap.loadStyleUri(it) }

        fun showDestination() {
            mapboxMap.setCamera(CameraOptions.Builder().center(destination).build())
            destinationText.text = getString(R.string.navigation_destination, destination.latitude(), destination.longitude())
            // The distance shows only once a position is known.
            mapViewModel.currentLocation.value?.let {
                val distance = TurfMeasurement.distance(Point.fromLngLat(it.lng, it.ltd), destination)
                distanceText.text = getString(R.string.navigation_distance, distance)
            }
        }

        showDestination()
        mapViewModel.navigationDestinationPoint.observe(viewLifecycleOwner) { point ->
            point?.let {
                destination = it
                showDestination()
            }
        }
        mapViewModel.currentLocation.observe(viewLifecycleOwner) { showDestination() }
        // MainActivity observes the flag, closes the pane and resets it.
        view.findViewById<Button>(R.id.navigationCancelButton).setOnClickListener {
            mapViewModel.cancelNavigationClicked(true)
        }
    }

    override fun onStart() {
        super.onStart()
        mapViewModel.startNavigationTimer()
    }

    override fun onStop() {
        mapViewModel.stopNavigationTimer()
        super.onStop()
    }

    companion object {
        private const val ARG_LAT = "lat"
        private const val ARG_LNG = "lng"

        fun newInstance(point: Point) = NavigationFragment().apply {
            arguments = Bundle().apply {
                putDouble(ARG_LAT, point.latitude())
                putDouble(ARG_LNG, point.longitude())
            }
        }
    }
}
