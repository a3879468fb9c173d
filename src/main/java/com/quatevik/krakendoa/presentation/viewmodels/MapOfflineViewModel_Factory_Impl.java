/*
 * Exposes MapOfflineViewModel_Factory through the MapOfflineViewModel.Factory interface: create
 * hands its SavedStateHandle to the delegate's get, and the static create wraps one Impl in a
 * Provider.
 */
package com.quatevik.krakendoa.presentation.viewmodels;

import androidx.lifecycle.SavedStateHandle;

import dagger.internal.InstanceFactory;

import javax.inject.Provider;

public final class MapOfflineViewModel_Factory_Impl implements MapOfflineViewModel.Factory {
  private final MapOfflineViewModel_Factory delegateFactory;

  MapOfflineViewModel_Factory_Impl(MapOfflineViewModel_Factory delegateFactory) {
    this.delegateFactory = delegateFactory;
  }

  @Override
  public MapOfflineViewModel create(SavedStateHandle savedStateHandle) {
    return delegateFactory.get(savedStateHandle);
  }

  public static Provider<MapOfflineViewModel.Factory> create(
      MapOfflineViewModel_Factory delegateFactory) {
    // InstanceFactory holds this single instance, so every get on the Provider returns the same
    // Impl.
    return InstanceFactory.create(new MapOfflineViewModel_Factory_Impl(delegateFactory));
  }
}
