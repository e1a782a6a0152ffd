/*
 * At workbench startup, reads the goto-source listener settings from the plugin's preference store
 * and applies them to the shared SocketListener, which is built from the Eclipse source manager
 * and logger singletons. Preference changes do not restart the listener directly: each one calls
 * cancelCurrTimerAndStartNewOne on an UndoableTimerTask created with 1000L, and that task's
 * Runnable repeats the same read-and-restart step.
 */
package com.tortaria.logmx.gotosource.eclipse;

import com.talbetec.logmx.gotosource.GotoSourceManager;
import com.talbetec.logmx.gotosource.business.PluginConfig;
import com.talbetec.logmx.gotosource.network.SocketListener;
import com.talbetec.logmx.gotosource.util.PluginLogger;
import com.tortaria.logmx.gotosource.eclipse.ctrl.EclipseGotoSourceManager;
import com.tortaria.logmx.gotosource.eclipse.preferences.PreferenceConstants;
import com.tortaria.logmx.gotosource.eclipse.util.EclipsePluginLogger;
import com.tortaria.logmx.gotosource.eclipse.util.UndoableTimerTask;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IStartup;

/**
 * LogMX GOTO-SOURCE Eclipse plugin startup
 * 
 * Listens to events.
 */
public class Startup implements IStartup
{
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup()
    {
        // Retrieves configuration and (re-)starts listener
        getConfigAndRestartListener();

        // Initializes timer for restart socket listener when configuration
        // changes

        final UndoableTimerTask updateConfTimer = new UndoableTimerTask(
            1000L,
            "UpdateConf",
            new Runnable() {

                public void run()
                {
                    // Runs the same read, stop and start sequence as at startup, so the listener
                    // picks up the store's values as they are when the task runs.
                    getConfigAndRestartListener();
                }
            });

        final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // Any property change in the store triggers this, not only the three keys read below.
        store.addPropertyChangeListener(new IPropertyChangeListener()
        {

            public void propertyChange(PropertyChangeEvent pEvent)
            {
                updateConfTimer.cancelCurrTimerAndStartNewOne();
            }

        });

    }

    /**
     * Retrieves configuration from preferences, stops current server socket
     * listener and restarts it using new configuration.
     */
    private void getConfigAndRestartListener()
    {
        final IPreferenceStore store = Activator.getDefault().getPreferenceStore();

        // A key with no stored value yields the store's default for that type.
        final boolean enabled = store.getBoolean(PreferenceConstants.PREF_ID_ENABLE_PLUGIN);

        final String host = store.getString(PreferenceConstants.PREF_ID_LISTEN_ADDRESS);

        final int port = store.getInt(PreferenceConstants.PREF_ID_LISTEN_PORT);

        // The listener gets the new config and is always stopped first, then started again only
        // when enabled, so clearing "enabled" leaves it stopped.
        PluginConfig config = new PluginConfig(host, port, enabled);

        // Gets the unique instance
        GotoSourceManager srcMgr = EclipseGotoSourceManager.getInstance();

        // Gets the unique instance
        PluginLogger logger = EclipsePluginLogger.getInstance();

        // Gets unique instance
        SocketListener sockListener = SocketListener.getInstance(srcMgr, logger);

        // Sets current configuration
        sockListener.setConfig(config);

        // Stops current socket listener
        sockListener.stop();

        // If listener must be started
        if (config.isEnabled())
            // Starts socket listener
            sockListener.start();
    }

}
