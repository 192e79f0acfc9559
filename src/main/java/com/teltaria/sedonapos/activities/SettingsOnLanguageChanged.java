/*
 * Declares a single callback for reacting to a change of display language.
 */
package com.teltaria.sedonapos.activities;

public interface SettingsOnLanguageChanged {
    void OnLanguageChanged();
}
