package com.lanmeria.bible;

import com.lanmeria.bible.server.StandInServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.File;

/**
 * Starts the stand-in server before any test (surefire's listener), so that the app's server
 * setting is in place before AppSingleton first reads it, whichever test comes first.
 */
public class ServerListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    static synchronized void start() throws Exception {
        if (System.getProperty("lanmeria.server") == null) {
            StandInServer server = StandInServer.start(new File("stubs/server"));
            System.getProperties().put("lanmeria.standin", server);
            System.setProperty("lanmeria.server", server.url());
        }
    }
}
