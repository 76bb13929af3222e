/*
 * Shared setup for the service tests. Before each test a KioskServer is started on the port of the
 * kit's web service URL with stubs/kiosk.json as its data, and it is stopped afterwards. Recorder
 * turns every listener or callback answer into an Answer of ids, flags and error on a blocking
 * queue, so a test can wait for answers in the order they came. holdRequests and answer swap the
 * server for a raw socket, so a test can keep requests running and answer them one at a time.
 */
package com.ralvavan.dp.kioskkit.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.R;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.category.listener.CategoryServiceListener;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kioskserver.KioskServer;

/**
 * Starts the kiosk stand-in on the kit's address with the example's data, and records answers.
 */
public abstract class KioskKitTestBase {

    protected final Context _context = RuntimeEnvironment.getApplication();
    /**
     * The port comes from the kioskkit_ws_url resource so the server listens where the services
     * send their requests; Uri.getPort returns -1 when the URL names no port.
     */
    protected final int _port = Uri.parse(_context.getString(R.string.kioskkit_ws_url)).getPort();
    protected final Recorder _recorder = new Recorder();
    protected KioskServer _server;
    protected KioskKitServiceFactoryImpl _factory = new KioskKitServiceFactoryImpl(_context);

    @Before
    public void startServer() throws IOException {
        // The data file path is relative to the directory the tests run in.
        _server = KioskServer.start(_port, new String(Files.readAllBytes(Paths.get("stubs/kiosk.json")), StandardCharsets.UTF_8));
    }

    @After
    public void stopServer() {
        // The null check lets @After run harmlessly after a test, or holdRequests, has already
        // stopped the server.
        if (_server != null)
            _server.stop();
        _server = null;
    }

    /** One answer given to a listener or a callback: the ids of what it got. */
    public static class Answer {
        public final List<String> ids = new ArrayList<>();
        public final int flags;
        public final ConnectionError error;

        /**
         * The id is taken according to the element type: Category and Title each have their own
         * getter, and anything else is cast to Issue, so any other type would throw
         * ClassCastException.
         */
        Answer(List<?> results, int flags, ConnectionError error) {
            for (Object result : results) {
                if (result instanceof Category)
                    ids.add(((Category) result).getId());
                else if (result instanceof Title)
                    ids.add(((Title) result).getId());
                else
                    ids.add(((Issue) result).getId());
            }
            this.flags = flags;
            this.error = error;
        }
    }

    public static class Recorder implements CategoryServiceListener, TitleServiceListener {
        /**
         * An unbounded queue: listeners on any thread add to it, and the test thread takes answers
         * in arrival order.
         */
        private final BlockingQueue<Answer> _answers = new LinkedBlockingQueue<>();

        @Override
        public void onCategoriesReceived(List<Category> categories, int flags, ConnectionError error) {
            _answers.add(new Answer(categories, flags, error));
        }

        @Override
        public void onTitlesReceived(List<Title> titles, int flags, ConnectionError error) {
            _answers.add(new Answer(titles, flags, error));
        }

        /**
         * For callbacks of the retrieve… calls, which carry no flags; these are recorded with
         * flags 0.
         */
        public void onResult(List<?> results, ConnectionError error) {
            _answers.add(new Answer(results, 0, error));
        }

        public Answer next() throws InterruptedException {
            // Waits at most ten seconds, then fails the test instead of letting it hang.
            Answer answer = _answers.poll(10, TimeUnit.SECONDS);
            assertNotNull("no answer came", answer);
            return answer;
        }

        /** The next answer has these ids and flags and no error. */
        public void expect(int flags, String... ids) throws InterruptedException {
            Answer answer = next();
            // Lists are compared, so the order of the ids matters.
            assertEquals(Arrays.asList(ids), answer.ids);
            assertEquals(flags, answer.flags);
            assertEquals(ConnectionError.NO_ERROR, answer.error);
        }

        public void expectNone() throws InterruptedException {
            // Fails if any answer arrives within 300 ms; an answer later than that goes unnoticed.
            assertNull(_answers.poll(300, TimeUnit.MILLISECONDS));
        }
    }

    /**
     * The request timer is set just after the listeners are told, so a check waits for it.
     */
    protected static void assertRequested(BooleanSupplier check) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds in all, and then one final check
        // decides.
        for (int i = 0; i < 500 && !check.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(check.getAsBoolean());
    }

    /**
     * Takes the kit's address in place of the stand-in and holds each request until answer() is
     * called, so a test knows that a request is still running.
     */
    protected ServerSocket holdRequests() throws IOException {
        // The server must free the port before the socket can bind to it. A backlog of 50 lets
        // several requests wait until answer() accepts them.
        stopServer();
        return new ServerSocket(_port, 50, InetAddress.getLoopbackAddress());
    }

    /** Answers one held request with an empty list; returns its request line. */
    protected static String answer(ServerSocket held) throws IOException {
        // Blocks until the next connection arrives; the socket is closed when the method returns.
        try (Socket socket = held.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            // Reads and discards header lines up to the blank line that ends them; any request
            // body is left unread.
            for (String header = requestLine; header != null && !header.isEmpty(); )
                header = in.readLine();
            OutputStream out = socket.getOutputStream();
            // A fixed reply: status 200, a two-byte body [], and Connection: close so the client
            // does not reuse the socket.
            out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\n[]".getBytes(StandardCharsets.UTF_8));
            out.flush();
            return requestLine;
        }
    }
}
