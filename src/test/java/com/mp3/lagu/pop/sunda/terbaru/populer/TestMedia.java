/*
 * Starts stubs.MediaServer once per class loader, on port 8765 with the stubs/media folder, so the
 * remote tracks have a host.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import stubs.MediaServer;

/**
 * Starts the media server of stubs/ once for all tests, on the port the track arrays name.
 */
final class TestMedia
{
    static final String BASE = "http://localhost:8765";
    private static MediaServer server;

    static synchronized void startServer() throws IOException
    {
        if (server == null)
        {
            try
            {
                // On BindException the server field stays null, so a later call in this loader
                // tries to bind again.
                server = new MediaServer(8765, new File("stubs/media")).start();
            }
            catch (BindException alreadyRunning)
            {
                // started by an earlier test class in another class loader
            }
        }
    }
}
