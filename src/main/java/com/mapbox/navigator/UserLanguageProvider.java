package com.mapbox.navigator;

/**
 * User language provider.
 */
public interface UserLanguageProvider {

    /**
     * @return The current user app language
     */
    String getUserLanguage();
}
