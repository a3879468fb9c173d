/*
 * Builds MapOfflineViewModel from a SavedStateHandle the caller supplies; with no providers to
 * hold, get, create and newInstance all come down to one constructor call.
 */
package com.quatevik.krakendoa.presentation.viewmodels;

import androidx.lifecycle.SavedStateHandle;

public final class MapOfflineViewModel_Factory {
  public MapOfflineViewModel_Factory() {
  }

  public MapOfflineViewModel get(SavedStateHandle savedStateHandle) {
    return newInstance(savedStateHandle);
  }

  public static MapOfflineViewModel_Factory create() {
    return new MapOfflineViewModel_Factory();
  }

  public static MapOfflineViewModel newInstance(SavedStateHandle savedStateHandle) {
    return new MapOfflineViewModel(savedStateHandle);
  }
}
