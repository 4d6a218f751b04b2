/*
 * Checks the status HttpClientManager hands its callback for a reply without a body, a connection
 * reset mid-request, and a refused connection. manager() builds a manager whose callback copies
 * getExceptionMessage() and getStatusCode() at callback time. awaitStatus() then takes the next
 * status from the queue, waiting up to a minute. Each test exits the manager in a finally block.
 */
package lk.dialog.wifi.Http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status that HttpClientManager reports to its owner for each reply or failure. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientManagerStatusTest {

    /**
     * The queue carries statuses from the manager's callback thread to the test thread; mMessage
     * is volatile for the same handover.
     */
    private final BlockingQueue<Integer> mStatus = new LinkedBlockingQueue<Integer>();
    private volatile String mMessage;
    private HttpClientManager mManager;

    private HttpClientManager manager() {
        mManager = new HttpClientManager(new HttpCallBack() {
            @Override
            public void httpInterfaceCallback(UserRequest userReq) {
                // The message is stored before the status is queued, so by the time awaitStatus
                // returns, mMessage already holds this request's message.
                mMessage = mManager.getExceptionMessage();
                mStatus.add(mManager.getStatusCode());
            }
        }, "test");
        return mManager;
    }

    private int awaitStatus() throws InterruptedException {
        Integer status = mStatus.poll(60, TimeUnit.SECONDS);
        // A timeout leaves status null. Asserting first gives a readable failure instead of a
        // NullPointerException when unboxing.
        assertEquals("reply", true, status != null);
        return status;
    }

    @Test
    public void replyWithoutBodyKeepsItsStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends headers with no body, so the manager must report 204 without
            // reading one.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            HttpClientManager manager = manager();
            manager.sendHttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/sqm/client", 0, null);
            assertEquals(204, awaitStatus());
        } finally {
            mManager.exit();
            server.stop(0);
        }
    }

    @Test
    public void failureAfterConnectionResetIsConnectionError() throws Exception {
        // a server that resets the connection while the request is still being sent
        ServerSocket reset = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        // The resetter reads part of the request, then sets linger to zero so closing the socket
        // sends a reset instead of a normal close.
        Thread resetter = new Thread(() -> {
            try (Socket s = reset.accept()) {
                InputStream in = s.getInputStream();
                in.read(new byte[100]);
                s.setSoLinger(true, 0);
            } catch (Exception e) {
                // the client sees the reset
            }
        });
        resetter.start();
        // a port where nothing listens
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        int closedPort = closed.getLocalPort();
        closed.close();
        try {
            HttpClientManager manager = manager();
            StringBuilder body = new StringBuilder();
            // An 8 MB body cannot be fully written before the server resets, so the failure
            // happens while the request is still being sent.
            while (body.length() < 8 * 1024 * 1024) {
                body.append("record=0123456789abcdef&");
            }
            manager.sendHttpRequest("http://127.0.0.1:" + reset.getLocalPort() + "/sqm/conn", 1, body.toString());
            // The reset gives status 0 with the peer's reset message, while the refused port below
            // gives HTTPINTERFACE_CONNERROR, so the two failures can be told apart.
            assertEquals(0, awaitStatus());
            assertEquals(true, mMessage.contains("Connection reset by peer"));

            manager.sendHttpRequest("http://127.0.0.1:" + closedPort + "/sqm/conn", 0, null);
            assertEquals(HttpClientManager.HTTPINTERFACE_CONNERROR, awaitStatus());
        } finally {
            mManager.exit();
            reset.close();
        }
    }
}
