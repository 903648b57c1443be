/*
 * Tests TcpClient against a bare ServerSocket peer, so the bytes on the wire can be checked
 * directly and the peer can misbehave at will. Each test gets a fresh peer on a free loopback port
 * and a Recorder that captures the client's callbacks in order. The accept helper connects, takes
 * the peer side and waits for the client's connected callback before the test goes on.
 */
package com.ixvoro.communications.tcp;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TcpClientTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final Recorder recorder = new Recorder();
    private ServerSocket peer;

    @BeforeEach
    void listen() throws IOException {
        // Port 0 lets the system choose a free port, and binding to loopback keeps the peer off
        // other interfaces.
        peer = new ServerSocket(0, 50, LOOPBACK);
    }

    @AfterEach
    void close() throws IOException {
        peer.close();
    }

    private TcpClient client() {
        final TcpClient client = new TcpClient(LOOPBACK, peer.getLocalPort());
        client.addListener(recorder);
        return client;
    }

    /**
     * The peer side of a connected client, with reads that give up after 5 s.
     */
    private Socket accept(final TcpClient client) throws IOException, InterruptedException {
        // connect() must come first: peer.accept() blocks until the client's connection arrives.
        client.connect();
        final Socket socket = peer.accept();
        // Reads on the peer side then fail with a timeout instead of hanging the test.
        socket.setSoTimeout(5000);
        assertEquals("connected", recorder.next());
        return socket;
    }

    @Test
    void connectFromAChosenLocalPortNamesThePeer() throws Exception {
        final int localPort;
        // Binds and releases a socket only to learn a free port number for the client to bind
        // locally.
        try (final ServerSocket free = new ServerSocket(0, 1, LOOPBACK)) {
            localPort = free.getLocalPort();
        }
        final TcpClient client = new TcpClient(LOOPBACK, peer.getLocalPort(), LOOPBACK, localPort);
        client.addListener(recorder);
        try (final Socket socket = accept(client)) {
            assertTrue(client.isConnected());
            assertEquals(LOOPBACK, client.getRemoteAddress(0));
            assertEquals(peer.getLocalPort(), client.getRemotePort(0));
            // On the peer side getPort() is the client's local port, so this proves the client
            // bound the chosen port.
            assertEquals(localPort, socket.getPort());
        }
    }

    @Test
    void connectWithNothingListeningNeverReportsDisconnected() throws Exception {
        // Closing the peer first makes the connection attempt fail; more() returning null then
        // shows no disconnected follows couldNotConnect.
        peer.close();
        client().connect();
        assertEquals("couldNotConnect", recorder.next());
        assertNull(recorder.more());
    }

    @Test
    void sendFramesEachMessageInOrder() throws Exception {
        final TcpClient client = client();
        // The client is expected to refuse a send before it is connected.
        assertFalse(client.sendMessage("early"));
        try (final Socket socket = accept(client)) {
            assertTrue(client.sendMessage("héllo"));
            assertTrue(client.sendMessage("world"));
            // Each message ends with the default NUL delimiter; é takes two bytes in UTF-8, so
            // "héllo\0" is 7 bytes and the whole expected array is 13.
            final byte[] expected = "héllo\0world\0".getBytes(UTF_8);
            assertArrayEquals(expected, socket.getInputStream().readNBytes(expected.length));
        }
    }

    @Test
    void blockingSendReportsTheWriteUntilClosed() throws Exception {
        final TcpClient client = client();
        client.setBlocking(true);
        try (final Socket socket = accept(client)) {
            assertTrue(client.sendMessage("now"));
            // Four bytes: the three letters of "now" and the NUL delimiter.
            assertArrayEquals("now\0".getBytes(UTF_8), socket.getInputStream().readNBytes(4));
            client.disconnect();
            assertFalse(client.sendMessage("late"));
        }
    }

    @Test
    void receiveSplitsOnTheSetDelimiterInTheSetCharset() throws Exception {
        final TcpClient client = client();
        client.setCharset(ISO_8859_1);
        client.setDelimiter("\n");
        try (final Socket socket = accept(client)) {
            // In ISO-8859-1 é is one byte, and with "\n" as the delimiter the NUL is ordinary
            // content, so the first message keeps it.
            socket.getOutputStream().write("café\0\nbar\n".getBytes(ISO_8859_1));
            assertEquals("message café\0", recorder.next());
            assertEquals("message bar", recorder.next());
        }
    }

    @Test
    void disconnectEndsTheSessionOnce() throws Exception {
        final TcpClient client = client();
        try (final Socket socket = accept(client)) {
            client.disconnect();
            assertEquals("disconnected", recorder.next());
            assertFalse(client.isConnected());
            // A null here shows disconnected was reported only once.
            assertNull(recorder.more());
        }
    }

    @Test
    void peerClosingDeliversEveryMessageBeforeDisconnected() throws Exception {
        // A lost message showed in most of ten connections before the fix.
        for (int round = 0; round < 10; round++) {
            final TcpClient client = client();
            // Leaving this block closes the peer socket right after the twentieth write, so the
            // final bytes and end of stream reach the client close together.
            try (final Socket socket = accept(client); final OutputStream out = socket.getOutputStream()) {
                for (int i = 0; i < 20; i++) out.write(("ü" + i + "\0").getBytes(UTF_8));
            }
            // The same Recorder and peer serve all ten rounds, so each round must drain its twenty
            // messages and its disconnected before the next client starts.
            for (int i = 0; i < 20; i++) assertEquals("message ü" + i, recorder.next());
            assertEquals("disconnected", recorder.next());
        }
    }
}
