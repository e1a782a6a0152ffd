/*
 * Lazily creates one shared logger that forwards info and error messages, with an optional
 * throwable, to the plug-in's Eclipse log as Status entries tagged with a fixed plug-in id.
 */
package com.tortaria.logmx.gotosource.eclipse.util;

import com.talbetec.logmx.gotosource.util.PluginLogger;
import com.tortaria.logmx.gotosource.eclipse.Activator;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Isolate Eclipse specific classes to the logger
 */
public class EclipsePluginLogger implements PluginLogger {

	// ==========================================================
	// Hold singleton
	// ==========================================================

	private static EclipsePluginLogger instance = null;

	/**
	 * Creating the instance also fetches LOGGER from the activator, so the first getInstance call
	 * needs the activator's default instance available.
	 */
	private EclipsePluginLogger() {
	}

	/**
	 * Return singleton
	 */
	public static EclipsePluginLogger getInstance() {
		// Created on the first call, then the same instance is returned every time.
		if (instance == null) {
			instance = new EclipsePluginLogger();
		}
		return instance;
	}

	// ==========================================================
	// Handle logger messages
	// ==========================================================
	private final ILog LOGGER = Activator.getDefault().getLog();

	@Override
	public void info(String pMessage) {
		LOGGER.log(new Status(IStatus.INFO, "com.tortaria.logmx.eclipse",
				pMessage));
	}

	@Override
	public void error(String pMessage) {
		LOGGER.log(new Status(IStatus.ERROR, "com.tortaria.logmx.eclipse",
				pMessage));
	}

	@Override
	public void error(String pMessage, Throwable pThrowable) {
		// The throwable is attached to the status so the log keeps its stack trace.
		LOGGER.log(new Status(IStatus.ERROR, "com.tortaria.logmx.eclipse",
				pMessage, pThrowable));
	}

}
