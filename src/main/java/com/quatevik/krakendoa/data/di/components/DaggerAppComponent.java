/*
 * Builds and wires the app's object graph from one application Context: a factory creates the
 * search, app and network modules and hands them to a single component, whose constructor links
 * every provider. Providers are chained, so each holds the providers of its inputs rather than
 * their values. Shared preferences, the HTML converter, the logging interceptor, the HTTP client,
 * the Retrofit client and the Mapbox search settings and engine are memoized per component.
 * Repositories, use cases and API objects are rebuilt on every get. Callers then ask the component
 * for a worker factory keyed by worker class, or for the factories that build the map view models.
 */
package com.quatevik.krakendoa.data.di.components;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;

import com.quatevik.krakendoa.data.di.modules.AppModule;
import com.quatevik.krakendoa.data.di.modules.AppModule_ProvideSharedPreferencesFactory;
import com.quatevik.krakendoa.data.di.modules.DispatchersModule_ProvideDefaultDispatcherFactory;
import com.quatevik.krakendoa.data.di.modules.DispatchersModule_ProvideIoDispatcherFactory;
import com.quatevik.krakendoa.data.di.modules.DispatchersModule_ProvideMainDispatcherFactory;
import com.quatevik.krakendoa.data.di.modules.DispatchersModule_ProvideMapboxSearchDispatcherFactory;
import com.quatevik.krakendoa.data.di.modules.NetworkModule;
import com.quatevik.krakendoa.data.di.modules.NetworkModule_ProvideDoaApiFactory;
import com.quatevik.krakendoa.data.di.modules.NetworkModule_ProvideDoaOkHttpClientFactory;
import com.quatevik.krakendoa.data.di.modules.NetworkModule_ProvideDoaRetrofitClientFactory;
import com.quatevik.krakendoa.data.di.modules.NetworkModule_ProvideLoggingInterceptorFactory;
import com.quatevik.krakendoa.data.di.modules.NetworkModule_ProvidesHtmlConverterFactoryFactory;
import com.quatevik.krakendoa.data.di.modules.SearchPlacesModule;
import com.quatevik.krakendoa.data.di.modules.SearchPlacesModule_ProvideSearchEngineFactory;
import com.quatevik.krakendoa.data.di.modules.SearchPlacesModule_ProvideSearchEngineSettingsFactory;
import com.quatevik.krakendoa.data.remote.api.DoaApi;
import com.quatevik.krakendoa.data.remote.interceptors.HostSelectionInterceptor;
import com.quatevik.krakendoa.data.remote.interceptors.HostSelectionInterceptor_Factory;
import com.quatevik.krakendoa.data.repositories.ConnectivityRepository;
import com.quatevik.krakendoa.data.repositories.ConnectivityRepository_Factory;
import com.quatevik.krakendoa.data.repositories.DOARepository;
import com.quatevik.krakendoa.data.repositories.DOARepository_Factory;
import com.quatevik.krakendoa.data.repositories.DynamicMapStyleRepository;
import com.quatevik.krakendoa.data.repositories.DynamicMapStyleRepository_Factory;
import com.quatevik.krakendoa.data.repositories.PreferencesRepository;
import com.quatevik.krakendoa.data.repositories.PreferencesRepository_Factory;
import com.quatevik.krakendoa.data.repositories.SearchPlacesRepository;
import com.quatevik.krakendoa.data.repositories.SearchPlacesRepository_Factory;
import com.quatevik.krakendoa.data.utils.LocationLiveData;
import com.quatevik.krakendoa.data.utils.LocationLiveData_Factory;
import com.quatevik.krakendoa.data.workers.DayNightWorker;
import com.quatevik.krakendoa.data.workers.DayNightWorker_Factory;
import com.quatevik.krakendoa.data.workers.DayNightWorker_Factory_Impl;
import com.quatevik.krakendoa.data.workers.base.ChildWorkerFactory;
import com.quatevik.krakendoa.data.workers.base.KrakenWorkerFactory;
import com.quatevik.krakendoa.domain.SearchPlacesUseCase;
import com.quatevik.krakendoa.domain.SearchPlacesUseCase_Factory;
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel;
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel_Factory;
import com.quatevik.krakendoa.presentation.viewmodels.MapOfflineViewModel_Factory_Impl;
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel;
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel_Factory;
import com.quatevik.krakendoa.presentation.viewmodels.MapViewModel_Factory_Impl;
import com.mapbox.search.SearchEngine;
import com.mapbox.search.SearchEngineSettings;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.Map;

import javax.inject.Provider;

import kotlinx.coroutines.ExecutorCoroutineDispatcher;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Raw and unchecked casts are needed where a Provider of one factory type is stored in a map typed
 * by another.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public final class DaggerAppComponent {
  // Private so the graph can only be reached through factory().
  private DaggerAppComponent() {
  }

  // Returns a fresh factory on each call, and each create on it yields an independent component
  // with its own memoized instances.
  public static AppComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements AppComponent.Factory {
    @Override
    public AppComponent create(Context appCtx) {
      // Fails fast with a NullPointerException if no context is given, before any module is built.
      Preconditions.checkNotNull(appCtx);
      // Modules are built with their default constructors. DispatchersModule is never
      // instantiated, because its provide methods are reached through static create calls.
      return new AppComponentImpl(new SearchPlacesModule(), new AppModule(), new NetworkModule(), appCtx);
    }
  }

  // Holds one provider field per binding. All are assigned once in initialize and only read
  // afterwards, so the component must not be used before its constructor returns.
  private static final class AppComponentImpl implements AppComponent {
    private final AppComponentImpl appComponentImpl = this;

    /**
     * Memoized preferences shared by the worker, several repositories and the network stack.
     */
    private Provider<SharedPreferences> provideSharedPreferencesProvider;

    private Provider<Context> appCtxProvider;

    /**
     * Kept as the concrete factory type so it can be wrapped by the factory provider below.
     */
    private DayNightWorker_Factory dayNightWorkerProvider;

    private Provider<DayNightWorker.Factory> factoryProvider;

    private Provider<DynamicMapStyleRepository> dynamicMapStyleRepositoryProvider;

    private Provider<Converter.Factory> providesHtmlConverterFactoryProvider;

    private Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

    private Provider<Interceptor> provideLoggingInterceptorProvider;

    private Provider<OkHttpClient> provideDoaOkHttpClientProvider;

    private Provider<Retrofit> provideDoaRetrofitClientProvider;

    private Provider<DoaApi> provideDoaApiProvider;

    private Provider<DOARepository> dOARepositoryProvider;

    private Provider<PreferencesRepository> preferencesRepositoryProvider;

    private Provider<LocationLiveData> locationLiveDataProvider;

    private Provider<ExecutorCoroutineDispatcher> provideMapboxSearchDispatcherProvider;

    private Provider<SearchEngineSettings> provideSearchEngineSettingsProvider;

    private Provider<SearchEngine> provideSearchEngineProvider;

    private Provider<SearchPlacesRepository> searchPlacesRepositoryProvider;

    private Provider<SearchPlacesUseCase> searchPlacesUseCaseProvider;

    private Provider<ConnectivityRepository> connectivityRepositoryProvider;

    private MapViewModel_Factory mapViewModelProvider;

    private Provider<MapViewModel.Factory> factoryProvider2;

    private MapOfflineViewModel_Factory mapOfflineViewModelProvider;

    private Provider<MapOfflineViewModel.Factory> factoryProvider3;

    /**
     * Delegates all wiring to initialize, so every provider field is set before the component is
     * handed out.
     */
    private AppComponentImpl(SearchPlacesModule searchPlacesModule, AppModule appModule,
        NetworkModule networkModule, Context appCtxParam) {

      initialize(searchPlacesModule, appModule, networkModule, appCtxParam);

    }

    /**
     * Builds the worker lookup used by the worker factory. It has exactly one entry,
     * DayNightWorker, and the map is immutable, so supporting another worker means adding an entry
     * here.
     */
    private Map<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>> mapOfClassOfAndProviderOfChildWorkerFactory(
        ) {
      // The raw Provider cast works because generic types are erased at run time; the stored
      // provider still yields DayNightWorker.Factory objects.
      return Collections.<Class<? extends ListenableWorker>, Provider<ChildWorkerFactory>>singletonMap(DayNightWorker.class, ((Provider) factoryProvider));
    }

    /**
     * Order matters here. Each create captures the provider fields passed to it at that moment, so
     * a provider must be assigned before any line that uses it, or the later factory would hold
     * null and fail on its first get.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SearchPlacesModule searchPlacesModule,
        final AppModule appModule, final NetworkModule networkModule, Context appCtxParam) {
      // Wraps the given context so every binding that asks for it gets this same instance.
      this.appCtxProvider = InstanceFactory.create(appCtxParam);
      // DoubleCheck memoizes the result, so the module's preferences method runs at most once per
      // component even when several threads call get.
      this.provideSharedPreferencesProvider = DoubleCheck.provider(AppModule_ProvideSharedPreferencesFactory.create(appModule, appCtxProvider));
      // Dispatcher providers are not memoized here, so each get goes back to the module method.
      this.dayNightWorkerProvider = DayNightWorker_Factory.create(provideSharedPreferencesProvider, DispatchersModule_ProvideIoDispatcherFactory.create());
      this.factoryProvider = DayNightWorker_Factory_Impl.create(dayNightWorkerProvider);
      this.dynamicMapStyleRepositoryProvider = DynamicMapStyleRepository_Factory.create(provideSharedPreferencesProvider, appCtxProvider);
      // Memoized, so every Retrofit build in this component sees the same converter factory.
      this.providesHtmlConverterFactoryProvider = DoubleCheck.provider(NetworkModule_ProvidesHtmlConverterFactoryFactory.create(networkModule));
      this.hostSelectionInterceptorProvider = HostSelectionInterceptor_Factory.create(provideSharedPreferencesProvider, appCtxProvider);
      this.provideLoggingInterceptorProvider = DoubleCheck.provider(NetworkModule_ProvideLoggingInterceptorFactory.create(networkModule));
      // The client is built once from the host selection interceptor and the logging interceptor.
      // For example, if three DoaApi instances are requested, the module's API method runs three
      // times, but all three share the one OkHttpClient and Retrofit built on first use.
      this.provideDoaOkHttpClientProvider = DoubleCheck.provider(NetworkModule_ProvideDoaOkHttpClientFactory.create(networkModule, hostSelectionInterceptorProvider, provideLoggingInterceptorProvider));
      // Besides the converter and client, the Retrofit setup also reads preferences and the
      // context.
      this.provideDoaRetrofitClientProvider = DoubleCheck.provider(NetworkModule_ProvideDoaRetrofitClientFactory.create(networkModule, providesHtmlConverterFactoryProvider, provideDoaOkHttpClientProvider, provideSharedPreferencesProvider, appCtxProvider));
      // Not memoized, unlike the Retrofit client it draws from.
      this.provideDoaApiProvider = NetworkModule_ProvideDoaApiFactory.create(networkModule, provideDoaRetrofitClientProvider);
      this.dOARepositoryProvider = DOARepository_Factory.create(provideDoaApiProvider, DispatchersModule_ProvideIoDispatcherFactory.create(), DispatchersModule_ProvideDefaultDispatcherFactory.create());
      this.preferencesRepositoryProvider = PreferencesRepository_Factory.create(provideSharedPreferencesProvider, appCtxProvider, DispatchersModule_ProvideDefaultDispatcherFactory.create());
      this.locationLiveDataProvider = LocationLiveData_Factory.create(appCtxProvider);
      // Derived from the IO dispatcher and not memoized, so each repository built through get asks
      // the module again.
      this.provideMapboxSearchDispatcherProvider = DispatchersModule_ProvideMapboxSearchDispatcherFactory.create(DispatchersModule_ProvideIoDispatcherFactory.create());
      // Settings depend only on the context and are memoized, so the engine below is built from
      // one settings object.
      this.provideSearchEngineSettingsProvider = DoubleCheck.provider(SearchPlacesModule_ProvideSearchEngineSettingsFactory.create(searchPlacesModule, appCtxProvider));
      // Memoized, so every search repository created by this component queries the same engine.
      this.provideSearchEngineProvider = DoubleCheck.provider(SearchPlacesModule_ProvideSearchEngineFactory.create(searchPlacesModule, provideSearchEngineSettingsProvider));
      this.searchPlacesRepositoryProvider = SearchPlacesRepository_Factory.create(provideMapboxSearchDispatcherProvider, DispatchersModule_ProvideIoDispatcherFactory.create(), provideSearchEngineProvider);
      this.searchPlacesUseCaseProvider = SearchPlacesUseCase_Factory.create(searchPlacesRepositoryProvider, DispatchersModule_ProvideIoDispatcherFactory.create(), DispatchersModule_ProvideDefaultDispatcherFactory.create());
      this.connectivityRepositoryProvider = ConnectivityRepository_Factory.create(appCtxProvider);
      // Receives providers rather than values, so each repository and use case is created only
      // when a view model is built. Three dispatcher providers are passed: default, IO and main.
      this.mapViewModelProvider = MapViewModel_Factory.create(dynamicMapStyleRepositoryProvider, dOARepositoryProvider, preferencesRepositoryProvider, locationLiveDataProvider, provideSharedPreferencesProvider, searchPlacesUseCaseProvider, connectivityRepositoryProvider, DispatchersModule_ProvideDefaultDispatcherFactory.create(), DispatchersModule_ProvideIoDispatcherFactory.create(), DispatchersModule_ProvideMainDispatcherFactory.create());
      this.factoryProvider2 = MapViewModel_Factory_Impl.create(mapViewModelProvider);
      // The offline view model factory takes no injected inputs.
      this.mapOfflineViewModelProvider = MapOfflineViewModel_Factory.create();
      this.factoryProvider3 = MapOfflineViewModel_Factory_Impl.create(mapOfflineViewModelProvider);
    }

    /**
     * Each call builds a new KrakenWorkerFactory, but all of them share the same DayNightWorker
     * factory provider, and therefore the same memoized preferences.
     */
    @Override
    public KrakenWorkerFactory workerFactory() {
      return new KrakenWorkerFactory(mapOfClassOfAndProviderOfChildWorkerFactory());
    }

    /**
     * Returns the factory used to build MapViewModel instances. Its injected inputs come from the
     * providers set in initialize.
     */
    @Override
    public MapViewModel.Factory getMapViewModelFactory() {
      return factoryProvider2.get();
    }

    /**
     * Same pattern as above for the offline map view model, whose factory needs no dependencies
     * from the graph.
     */
    @Override
    public MapOfflineViewModel.Factory getMapOfflineViewModelFactory() {
      return factoryProvider3.get();
    }
  }
}
