package com.talbetec.logmx.gotosource.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talbetec.logmx.gotosource.GotoSourceManager;
import com.talbetec.logmx.gotosource.business.PluginConfig;
import com.talbetec.logmx.gotosource.business.SourceLocation;
import com.talbetec.logmx.gotosource.business.SourcePreview;
import com.talbetec.logmx.gotosource.util.PluginLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SocketListenerTest implements GotoSourceManager, PluginLogger
{

    private final List<String> calls = new ArrayList<String>();

    public void goToSourceLocation(SourceLocation pLoc)
    {
        calls.add("goto " + pLoc.toUserString());
    }

    public SourcePreview previewSourceLocation(SourceLocation pLoc)
    {
        return pLoc.getFileName() == null ? new SourcePreview(false, "Unable to find", -1)
            : new SourcePreview(true, "a\nb", pLoc.getLineNumber());
    }

    public void info(String pMessage)
    {
    }

    public void error(String pMessage)
    {
        calls.add("error " + pMessage);
    }

    public void error(String pMessage, Throwable pThrowable)
    {
        calls.add("error " + pMessage);
    }

    private static String send(int pPort, String pRequest) throws IOException
    {
        try (Socket s = new Socket("127.0.0.1", pPort))
        {
            OutputStream out = s.getOutputStream();
            out.write((pRequest + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = s.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws IOException
    {
        try (ServerSocket s = new ServerSocket(0))
        {
            return s.getLocalPort();
        }
    }

    @Test
    void servesRequestsAndRestartsOnAnotherPort() throws Exception
    {
        SocketListener listener = SocketListener.getInstance(this, this);
        listener.stop();
        int port = freePort();
        listener.setConfig(new PluginConfig("127.0.0.1", port, true));
        listener.start();

        assertEquals("OK\n", send(port, "GOTO com.example.Foo.bar(Foo.java:12)"));
        assertEquals("goto com.example.Foo.bar(Foo.java:12)", calls.get(0));
        assertEquals("OK 1\na\nb", send(port, "PREVIEW com.example.Foo.bar(Foo.java:1)"));
        assertEquals("FAILED -1\nUnable to find", send(port, "PREVIEW Foo.bar(Unknown Source)"));
        assertTrue(send(port, "OPEN x").startsWith("ERROR Unknown request"));
        assertTrue(send(port, "GOTO nonsense").startsWith("ERROR Not a stack trace frame"));
        assertTrue(calls.get(calls.size() - 1).startsWith("error "));

        int newPort = freePort();
        listener.stop();
        listener.setConfig(new PluginConfig("127.0.0.1", newPort, true));
        listener.start();
        assertEquals("OK\n", send(newPort, "GOTO a.Foo.bar(Foo.java:1)"));
        assertThrows(IOException.class, () -> send(port, "GOTO a.Foo.bar(Foo.java:1)"));

        listener.stop();
        listener.stop();
    }

}
