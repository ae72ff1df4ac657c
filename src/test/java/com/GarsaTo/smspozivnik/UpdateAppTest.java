/*
 * Tests UpdateApp against a local HTTP server that serves fixed bytes at /app.apk and nothing
 * else. Each test runs the task to completion and then checks the saved file and the installer
 * intent, or checks that no installer starts after a failed download.
 */
package com.GarsaTo.smspozivnik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** J5 update: download the APK and start the installer through FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppTest {
    /**
     * These are not a real package; the test only checks that they arrive unchanged.
     */
    private static final byte[] APK = "PK apk bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which update reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(APK);
            }
        });
        server.start();
        // The launcher runs first, as at app start, and its history start is taken off the queue,
        // so the next started activity a test sees is the installer.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(app).getNextStartedActivity();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void update(String path) throws Exception {
        UpdateApp update = new UpdateApp();
        update.setContext(app);
        // get() blocks until the task returns its result.
        update.execute("http://127.0.0.1:" + server.getAddress().getPort() + path).get();
    }

    @Test
    public void downloadsAndStartsInstaller() throws Exception {
        update("/app.apk");

        File apk = new File(app.getFilesDir(), "download/UpdateSMSpozivnik.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        // The file under files/download is handed over through this FileProvider authority, with
        // read permission granted to the installer.
        assertEquals("content://com.GarsaTo.smspozivnik.full.fileprovider/download/UpdateSMSpozivnik.apk",
                installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadStartsNoInstaller() throws Exception {
        // The server has no handler for this path, so it answers 404.
        update("/missing.apk");

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
