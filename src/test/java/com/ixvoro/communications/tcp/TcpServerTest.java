/*
 * Tests TcpServer through two real TcpClients. The setup finds a free port, starts the server and
 * connects the clients one at a time. Each client's own connected line is paired with the next
 * server-side connected line to learn its id. The events Recorder holds the server's callbacks,
 * while first and second hold each client's callbacks.
 */
package com.ixvoro.communications.tcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpServerTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Recorder events = new Recorder();
    private final Recorder first = new Recorder();
    private final Recorder second = new Recorder();
    private int port;
    private TcpServer server;
    private TcpClient firstClient;
    private TcpClient secondClient;
    private int firstId;
    private int secondId;

    /**
     * Starts a server on a free port and connects two clients, one after the other, to learn their
     * ids.
     */
    @BeforeEach
    void start() throws Exception {
        // Binds and releases a socket just to learn a port number that was free.
        try (final ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) {
            port = free.getLocalPort();
        }
        server = new TcpServer(port);
        server.addListener(events);
        assertTrue(server.start());
        firstClient = client(first);
        firstId = connectedId(first);
        // Connecting the second client only after the first id is known ensures the next
        // server-side connected line belongs to the second client.
        secondClient = client(second);
        secondId = connectedId(second);
        assertNotEquals(firstId, secondId);
    }

    @AfterEach
    void stop() {
        // stop() returns at once when the server is already stopped, so tests that stop it
        // themselves do not break this teardown.
        server.stop();
    }

    private TcpClient client(final Recorder recorder) {
        final TcpClient client = new TcpClient(LOOPBACK, port);
        client.addListener(recorder);
        client.connect();
        return client;
    }

    private int connectedId(final Recorder recorder) throws InterruptedException {
        assertEquals("connected", recorder.next());
        // Strips the "connected " prefix and parses the id that follows.
        return Integer.parseInt(events.next().substring("connected ".length()));
    }

    @Test
    void messagesCarryTheirClientsId() throws Exception {
        firstClient.sendMessage("one");
        assertEquals(firstId + " message one", events.next());
        secondClient.sendMessage("two");
        assertEquals(secondId + " message two", events.next());
    }

    @Test
    void sendMessageReachesThatClientAlone() throws Exception {
        assertTrue(server.sendMessage(secondId, "to second"));
        assertEquals("message to second", second.next());
        assertTrue(server.sendMessage(firstId, "to first"));
        assertEquals("message to first", first.next());
    }

    @Test
    void disconnectEndsThatSessionOnBothSides() throws Exception {
        server.disconnect(firstId);
        assertEquals("disconnected " + firstId, events.next());
        assertEquals("disconnected", first.next());
        // The server removes the id from its connection map before notifying disconnected, so by
        // now the send finds no connection and returns false.
        assertFalse(server.sendMessage(firstId, "gone"));
        assertTrue(server.sendMessage(secondId, "still"));
        assertEquals("message still", second.next());
    }

    @Test
    void stopEndsEverySessionAndRefusesNewOnes() throws Exception {
        server.stop();
        // Compared as sets because each connection ends on its own thread, so the two disconnected
        // callbacks can come in either order.
        assertEquals(Set.of("disconnected " + firstId, "disconnected " + secondId), Set.of(events.next(), events.next()));
        assertEquals("disconnected", first.next());
        assertEquals("disconnected", second.next());
        final Recorder late = new Recorder();
        // The listening socket is closed after stop(), so a new client cannot connect and reports
        // couldNotConnect.
        client(late);
        assertEquals("couldNotConnect", late.next());
    }

    @Test
    void startBindsOnce() {
        // A second start() on the running server returns true without binding again, while a new
        // server on the same port cannot bind and returns false.
        assertTrue(server.start());
        assertFalse(new TcpServer(port).start());
    }
}
