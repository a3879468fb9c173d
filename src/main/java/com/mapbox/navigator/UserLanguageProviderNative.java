package com.mapbox.navigator;

import com.mapbox.bindgen.CleanerService;

/**
 * User language provider.
 */
final class UserLanguageProviderNative implements UserLanguageProvider {
    protected long peer;

    public UserLanguageProviderNative(long nativePtr) {
        this.peer = nativePtr;
        // Frees the native peer once this proxy is garbage-collected.
        CleanerService.register(this, new UserLanguageProviderPeerCleaner(nativePtr));
    }

    /**
     * Static and holding only the pointer, so it keeps no reference to the proxy; otherwise the
     * proxy would stay reachable and never be cleaned.
     */
    private static class UserLanguageProviderPeerCleaner implements Runnable {
        private long nativePtr;

        /** A Utility to clean UserLanguageProviderNative after GC of Proxy and Native parts. */
        public UserLanguageProviderPeerCleaner(long nativePtr) {
            this.nativePtr = nativePtr;
        }

        @Override
        public void run() {
            cleanNativePeer(this.nativePtr);
        }
    }

    protected static native void cleanNativePeer(long nativePtr);

    /**
     * @return The current user app language
     */
    @Override
    public native String getUserLanguage();
}
