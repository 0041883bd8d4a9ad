/*
 * Checks that IoUtils.downloadToFile returns false and leaves no file when an HTTP reply ends
 * partway. A ServerSocket on a free port, served by one thread, sends a chunked 200 with a single
 * chunk and then closes. The test then asserts on both the return value and whether the file
 * exists.
 */
package app.util;

import static org.junit.Assert.assertFalse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoUtilsTest {
    /** A download cut off partway leaves no file, which a later call would take as downloaded. */
    @Test
    public void cutDownloadLeavesNoFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "cut.wav");
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines until the blank line that ends the request, so the cut
                    // reply goes out only after the client has sent its request.
                    while (!request.readLine().isEmpty()) { }
                    // The first chunk of the body, then the connection closes.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nRIFF\r\n".getBytes());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }).start();
            assertFalse(IoUtils.downloadToFile("http://localhost:" + server.getLocalPort() + "/demo.wav", file));
        }
        assertFalse(file.exists());
    }
}
