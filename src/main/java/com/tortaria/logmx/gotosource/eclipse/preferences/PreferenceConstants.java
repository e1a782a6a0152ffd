/*
 * Holds the preference-store keys that the preference page binds to: the enable switch, the listen
 * address and the listen port.
 */
package com.tortaria.logmx.gotosource.eclipse.preferences;

/**
 * Declare all preference keys
 */
public class PreferenceConstants
{

    // ================ Preferences that can be publicly set
    public static final String PREF_ID_LISTEN_ADDRESS = "listenAddress";
    public static final String PREF_ID_LISTEN_PORT = "listenPort";
    public static final String PREF_ID_ENABLE_PLUGIN = "enabled";

}
