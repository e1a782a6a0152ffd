/*
 * The plug-in's activator: holds the shared instance whose preference store and log the
 * Startup, the preference page and the logger use.
 */
package com.tortaria.logmx.gotosource.eclipse;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * LogMX GOTO-SOURCE Eclipse plugin activator
 */
public class Activator extends AbstractUIPlugin
{

    private static Activator plugin;

    @Override
    public void start(BundleContext pContext) throws Exception
    {
        super.start(pContext);
        plugin = this;
    }

    @Override
    public void stop(BundleContext pContext) throws Exception
    {
        plugin = null;
        super.stop(pContext);
    }

    /**
     * Returns the shared instance
     */
    public static Activator getDefault()
    {
        return plugin;
    }

}
