/*
 * Where the goto-source core writes its messages; the IDE plug-in supplies the implementation.
 */
package com.talbetec.logmx.gotosource.util;

/**
 * Logs plug-in messages
 */
public interface PluginLogger
{

    void info(String pMessage);

    void error(String pMessage);

    void error(String pMessage, Throwable pThrowable);

}
