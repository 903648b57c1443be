/*
 * Implements both listener interfaces, so one instance can serve a client or a server. Each
 * callback appends a line to a queue. Server-side lines carry the connection id, while client-side
 * lines do not. next() waits up to five seconds for the oldest line and fails the test if none
 * comes. more() lets a test check that nothing further arrives.
 */
package com.ixvoro.communications.tcp;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records each callback as a line, for tests to await in order.
 */
final class Recorder implements TcpClientListener, TcpServerListener {

    /**
     * Unbounded and thread-safe, so add() from any callback thread never blocks and lines keep
     * arrival order.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
        final String event = events.poll(5, TimeUnit.SECONDS);
        assertNotNull(event, "no callback within 5 s");
        return event;
    }

    /**
     * Null unless another callback comes within half a second.
     */
    String more() throws InterruptedException {
        return events.poll(500, TimeUnit.MILLISECONDS);
    }

    @Override
    public void connected() {
        events.add("connected");
    }

    @Override
    public void couldNotConnect() {
        events.add("couldNotConnect");
    }

    @Override
    public void messageReceived(final String message) {
        events.add("message " + message);
    }

    @Override
    public void disconnected() {
        events.add("disconnected");
    }

    @Override
    public void connected(final int id) {
        events.add("connected " + id);
    }

    @Override
    public void messageReceived(final int id, final String message) {
        // The id leads so tests can build the expected line as id + " message " + text.
        events.add(id + " message " + message);
    }

    @Override
    public void disconnected(final int id) {
        events.add("disconnected " + id);
    }
}
