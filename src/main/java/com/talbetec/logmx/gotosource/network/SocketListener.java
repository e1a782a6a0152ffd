/*
 * Listens on a TCP socket for the log viewer's requests. Each connection carries one request
 * line, "GOTO <frame>" or "PREVIEW <frame>", where <frame> is a Java stack trace frame:
 * - GOTO opens the location in the IDE and answers "OK";
 * - PREVIEW answers "OK <line>" or "FAILED <line>", then the preview's text, where <line> is
 *   the 0-based index of the target line in the text (-1 when none);
 * - anything else answers "ERROR <message>".
 * Answers are UTF-8; the listener closes the connection after answering.
 */
package com.talbetec.logmx.gotosource.network;

import com.talbetec.logmx.gotosource.GotoSourceManager;
import com.talbetec.logmx.gotosource.business.PluginConfig;
import com.talbetec.logmx.gotosource.business.SourceLocation;
import com.talbetec.logmx.gotosource.business.SourcePreview;
import com.talbetec.logmx.gotosource.util.PluginLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Server socket listener
 */
public class SocketListener
{

    private static SocketListener instance = null;

    private final GotoSourceManager srcMgr;

    private final PluginLogger logger;

    private PluginConfig config;

    private ServerSocket serverSocket;

    private SocketListener(GotoSourceManager pSrcMgr, PluginLogger pLogger)
    {
        srcMgr = pSrcMgr;
        logger = pLogger;
    }

    /**
     * Gets the unique instance, created with the arguments of the first call
     */
    public static synchronized SocketListener getInstance(GotoSourceManager pSrcMgr,
        PluginLogger pLogger)
    {
        if (instance == null)
            instance = new SocketListener(pSrcMgr, pLogger);

        return instance;
    }

    public synchronized void setConfig(PluginConfig pConfig)
    {
        config = pConfig;
    }

    /**
     * Binds the configured address and port, then serves requests on its own thread
     */
    public synchronized void start()
    {
        if (serverSocket != null)
            return;

        String host = config.getHost();
        InetSocketAddress address = host == null || host.trim().length() == 0
            ? new InetSocketAddress(config.getPort())
            : new InetSocketAddress(host.trim(), config.getPort());
        final ServerSocket socket;
        try
        {
            socket = new ServerSocket();
            socket.setReuseAddress(true);
            socket.bind(address);
        }
        catch (IOException e)
        {
            logger.error("Unable to listen on " + address + ": " + e, e);
            return;
        }
        serverSocket = socket;
        logger.info("Listening on " + address);

        new Thread("GotoSourceListener") {
            @Override
            public void run()
            {
                while (!socket.isClosed())
                {
                    try (Socket client = socket.accept())
                    {
                        serve(client);
                    }
                    catch (Exception e)
                    {
                        if (!socket.isClosed())
                            logger.error("Error while serving a request: " + e, e);
                    }
                }
            }
        }.start();
    }

    /**
     * Closes the server socket, which frees its port; does nothing when not started
     */
    public synchronized void stop()
    {
        if (serverSocket == null)
            return;

        try
        {
            serverSocket.close();
        }
        catch (IOException e)
        {
            logger.error("Error while closing listener: " + e, e);
        }
        serverSocket = null;
    }

    /**
     * Reads one request from the client and writes its answer
     */
    private void serve(Socket pClient) throws IOException
    {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(pClient.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(pClient.getOutputStream(), StandardCharsets.UTF_8);
        String request = in.readLine();
        try
        {
            int space = request == null ? -1 : request.indexOf(' ');
            String command = space < 0 ? request : request.substring(0, space);
            if ("GOTO".equals(command))
            {
                srcMgr.goToSourceLocation(new SourceLocation(request.substring(space + 1)));
                out.write("OK\n");
            }
            else if ("PREVIEW".equals(command))
            {
                SourcePreview preview = srcMgr
                    .previewSourceLocation(new SourceLocation(request.substring(space + 1)));
                out.write((preview.ok ? "OK " : "FAILED ") + preview.targetLine + "\n"
                    + preview.text);
            }
            else
                throw new IllegalArgumentException("Unknown request: " + request);
        }
        catch (IllegalArgumentException e)
        {
            logger.error(e.getMessage());
            out.write("ERROR " + e.getMessage() + "\n");
        }
        out.flush();
    }

}
