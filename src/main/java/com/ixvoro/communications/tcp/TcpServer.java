package com.ixvoro.communications.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * start() binds on the caller's thread and accepts on a fresh thread; each accepted connection runs
 * on a thread of its own. Listener callbacks are serialized on one daemon executor thread, so they
 * never run concurrently and arrive in submission order.
 */
public final class TcpServer {

    private final int port;
    private Charset charset = StandardCharsets.UTF_8;
    /**
     * Default delimiter is a single NUL character, as in TcpClient.
     */
    private String delimiter = new String(new char[1]);
    private boolean blocking = false;
    /**
     * Null means each socket's keep-alive option is left untouched.
     */
    private final AtomicReference<Boolean> keepAlive = new AtomicReference<>(null);

    private final List<TcpServerListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final AtomicReference<ServerSocket> serverSocketRef = new AtomicReference<>(null);
    private final Map<Integer, TcpConnection> tcpConnections = new ConcurrentHashMap<>();
    /**
     * The first accepted connection gets id 1; ids are never reused, not even after stop() and a
     * new start().
     */
    private final AtomicInteger lastId = new AtomicInteger();

    /**
     * Daemon thread so pending listener notifications never keep the JVM alive.
     */
    private final ExecutorService taskQueue = Executors.newSingleThreadExecutor(r -> {
        final Thread thread = new Thread(r);
        thread.setDaemon(true);
        return thread;
    });

    public TcpServer(final int port) {
        this.port = port;
    }

    /**
     * Charset, delimiter, blocking and keep-alive are read as each connection is accepted.
     */
    public void setCharset(final Charset charset) {
        this.charset = charset;
    }

    public void setDelimiter(final String delimiter) {
        this.delimiter = delimiter;
    }

    public void setBlocking(final boolean blocking) {
        this.blocking = blocking;
    }

    public void setKeepAlive(final boolean keepAlive) {
        this.keepAlive.set(keepAlive);
    }

    public void addListener(final TcpServerListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns false when the port cannot be bound; true when bound now or already started.
     */
    public synchronized boolean start() {
        if (serverSocketRef.get() != null) return true;
        final ServerSocket serverSocket;
        try {
            serverSocket = new ServerSocket(port);
        } catch (final IOException e) {
            return false;
        }
        // Stored before the accept thread starts, so stop() can close it at any point after
        // start() returns.
        serverSocketRef.set(serverSocket);
        new Thread(() -> accept(serverSocket)).start();
        return true;
    }

    /**
     * Returns false for an id that was never issued or whose connection has already ended.
     */
    public boolean sendMessage(final int id, final String message) {
        final TcpConnection tcpConnection = tcpConnections.get(id);
        if (tcpConnection == null) return false;
        return tcpConnection.sendMessage(message);
    }

    public InetAddress getRemoteAddress(final int id) {
        final TcpConnection tcpConnection = tcpConnections.get(id);
        if (tcpConnection == null) return null;
        return tcpConnection.getRemoteAddress();
    }

    public int getRemotePort(final int id) {
        final TcpConnection tcpConnection = tcpConnections.get(id);
        if (tcpConnection == null) return 0;
        return tcpConnection.getRemotePort();
    }

    /**
     * Closing the socket ends that connection's read loop, which then notifies disconnected.
     */
    public void disconnect(final int id) {
        final TcpConnection tcpConnection = tcpConnections.get(id);
        if (tcpConnection == null) return;
        tcpConnection.close();
    }

    public synchronized void stop() {
        // Clearing the reference makes a second stop() return early and lets a later start() bind
        // again.
        final ServerSocket serverSocket = serverSocketRef.getAndSet(null);
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (final IOException e) {
        }
        // Each run thread then removes its id and notifies disconnected; ConcurrentHashMap allows
        // that removal during this iteration.
        for (final TcpConnection tcpConnection : tcpConnections.values()) tcpConnection.close();
    }

    private void toListeners(final Consumer<TcpServerListener> callback) {
        taskQueue.execute(() -> {
            // Iterating a synchronizedList needs its lock held.
            synchronized (listeners) {
                // The lock is held while callbacks run, so addListener blocks until the current
                // notification finishes.
                for (final TcpServerListener listener : listeners) callback.accept(listener);
            }
        });
    }

    private void accept(final ServerSocket serverSocket) {
        // Ends once stop() closes the listening socket.
        while (!serverSocket.isClosed()) {
            try {
                // Throws once stop() closes the socket, and the loop condition then ends it; any
                // other IOException is ignored and accepting retries.
                final Socket socket = serverSocket.accept();
                final int id = lastId.incrementAndGet();
                new Thread(() -> run(id, socket)).start();
            } catch (final IOException e) {
            }
        }
    }

    private void run(final int id, final Socket socket) {
        // Try-with-resources closes the socket once listen() returns or setup throws.
        try (socket) {
            // If setting keep-alive throws, neither connected nor disconnected is notified for
            // this id.
            final Boolean keepAlive = this.keepAlive.get();
            if (keepAlive != null) socket.setKeepAlive(keepAlive);
            final TcpConnection tcpConnection = new TcpConnection(socket, message -> toListeners(listener -> listener.messageReceived(id, message)), charset, delimiter, blocking);
            // Stored before connected is notified so a listener can send from connected(id).
            tcpConnections.put(id, tcpConnection);
            // Queued before listen() starts, so connected precedes the messages that listen()
            // delivers.
            toListeners(listener -> listener.connected(id));
            // Blocks this thread until the read loop ends.
            tcpConnection.listen();
            // Removed before disconnected is queued, so sendMessage(id) from disconnected(id)
            // returns false.
            tcpConnections.remove(id);
            toListeners(listener -> listener.disconnected(id));
        } catch (final IOException e) {
        }
    }
}
