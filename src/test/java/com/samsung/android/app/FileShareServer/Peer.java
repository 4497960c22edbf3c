package com.samsung.android.app.FileShareServer;

import com.samsung.android.allshare.stack.fileshare.api.FileShareDeviceWrapper;
import com.samsung.android.allshare.stack.fileshare.data.FileShareHTTPPortInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import stubs.console.Phone;

/** The other phone: an HTTP client on loopback speaking the file-transfer core's protocol. */
class Peer {

    /**
     * Code 0 means no HTTP answer was received; body is then the exception text.
     */
    static class Response {
        final int code;
        final String body;

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Phone phone;
    /**
     * Sent as X-Sender-Name on every request, so tests can switch senders between sessions.
     */
    String sender = "Alice";

    Peer(Phone phone) {
        this.phone = phone;
    }

    /**
     * Answers -1 when the core reports a nonzero result, for example once the server is stopped.
     * The port number is read by reflection from the info object's httpPort field.
     */
    static int port() throws Exception {
        FileShareHTTPPortInfo port = new FileShareHTTPPortInfo();
        if (FileShareDeviceWrapper.getInstance().getHTTPPort(port) != 0) {
            return -1;
        }
        Field field = FileShareHTTPPortInfo.class.getDeclaredField("httpPort");
        field.setAccessible(true);
        return field.getInt(port);
    }

    /** Sends a request on its own thread; the phone's main looper runs until it is answered. */
    Response request(String method, String path, byte[] body) {
        return await(send(method, path, body, null));
    }

    CompletableFuture<Response> send(String method, String path, byte[] body, CountDownLatch half) {
        // supplyAsync runs exchange on the common pool, which leaves the test thread free to pump
        // the looper.
        return CompletableFuture.supplyAsync(() -> exchange(method, path, body, half));
    }

    /** Offers a session of "name", size pairs and answers the session id, or null if refused. */
    String createSession(Object... files) {
        Response response = request("POST", "/sessions", list(files));
        // trim removes surrounding whitespace from the session id the server writes.
        return (response.code == 200) ? response.body.trim() : null;
    }

    /**
     * Turns pairs into tab-separated lines: ("a.jpg", 5, "b.txt", 3) gives "a.jpg\t5\nb.txt\t3\n".
     * An odd count throws ArrayIndexOutOfBoundsException.
     */
    static byte[] list(Object... files) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            sb.append(files[i]).append('\t').append(files[i + 1]).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    <T> T await(CompletableFuture<T> future) {
        // Pumps every 5 ms for up to 20 s. After that, join still blocks until the future
        // completes, then settle processes whatever the reply queued.
        long end = System.currentTimeMillis() + 20000;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            phone.pump();
            sleep(5);
        }
        phone.settle();
        return future.join();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Interruption is rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * With a latch, the first half of the body goes out at once and the rest only after the latch
     * opens, so the transfer stands in progress meanwhile.
     */
    private Response exchange(String method, String path, byte[] body, CountDownLatch half) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    "http://127.0.0.1:" + port() + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Sender-Name", sender);
            if (body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode sends the full Content-Length up front, so the server knows
                // the declared size even while the second half waits.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    // With a latch and 200000 bytes, 100000 bytes go out and are flushed, the
                    // thread waits on the latch, and then the other 100000 follow.
                    int first = (half == null) ? body.length : body.length / 2;
                    out.write(body, 0, first);
                    out.flush();
                    if (half != null) {
                        half.await();
                        out.write(body, first, body.length - first);
                    }
                }
            }
            int code = connection.getResponseCode();
            // For codes of 400 and above the body comes from the error stream, which can be null
            // and is then read as "".
            InputStream in = (code < 400) ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            // I/O failures such as a refused connection become code 0. Anything else, such as
            // interruption while waiting on the latch or a reflection failure in port(), is
            // rethrown.
            return new Response(0, e.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
