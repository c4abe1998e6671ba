/*
 * Checks FileManager's round trip by serving the bundled icon from a local HTTP server,
 * downloading and saving it, then decoding it back, and checks that saving under a missing folder
 * reports failure.
 */
package de.elrolio.citypizzaHallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private final FileManager fileManager = new FileManager();

    @Test
    public void downloadedImageIsSavedAndReadBack() throws IOException {
        byte[] png = Files.readAllBytes(new File("src/main/res/drawable/ic_push.png").toPath());
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/x.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            File download = fileManager.downloadFile("http://127.0.0.1:" + server.getAddress().getPort() + "/x.png");
            assertEquals(true, fileManager.saveFile(download, fileManager.getPathFromFileName("x.png")));
        } finally {
            // Stopped in finally so a failing download does not leave the server running.
            server.stop(0);
        }
        Bitmap image = fileManager.readFile("x.png");
        // The icon is 24 by 24 pixels, so these sizes show the saved bytes decode as the same
        // image.
        assertEquals(24, image.getWidth());
        assertEquals(24, image.getHeight());
    }

    @Test
    public void savingToUnwritablePathFails() throws IOException {
        File file = File.createTempFile("image", ".png");
        assertFalse(fileManager.saveFile(file, fileManager.getPathFromFileName("missing/x.png")));
    }
}
