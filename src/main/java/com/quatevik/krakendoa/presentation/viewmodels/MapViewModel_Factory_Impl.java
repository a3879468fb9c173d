/*
 * Satisfies MapViewModel.Factory by forwarding create's SavedStateHandle to a
 * MapViewModel_Factory, whose get fills in the remaining dependencies from its providers.
 */
package com.quatevik.krakendoa.presentation.viewmodels;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class MapViewModel_Factory_Impl implements MapViewModel.Factory {
  private final MapViewModel_Factory delegateFactory;

  MapViewModel_Factory_Impl(MapViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public MapViewModel create(SavedStateHandle savedStateHandle) {
    return delegateFactory.get(savedStateHandle);
  }

  public static Provider<MapViewModel.Factory> create(MapViewModel_Factory delegateFactory) {
    // InstanceFactory holds this one Impl, so every get on the Provider returns the same object.
    return InstanceFactory.create(new MapViewModel_Factory_Impl(delegateFactory));
  }
}
