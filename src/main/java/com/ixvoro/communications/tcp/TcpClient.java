/*
 * Connects to one TCP server on a thread of its own and reports connection events and received
 * messages to registered listeners. connect() starts run(), which opens the socket, wraps it in a
 * TcpConnection stored in tcpConnectionRef, and blocks in listen() until the session ends.
 * sendMessage, disconnect and the remote address getters act on whatever connection that reference
 * holds at the time of the call. Every listener callback is queued on one daemon executor, so
 * listeners get them one at a time in the order they were queued. Settings are read when run()
 * builds the connection, so changing them does not affect a session already started.
 */
package com.ixvoro.communications.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

public final class TcpClient implements Runnable {

    private final InetAddress serverIp;
    private final int serverPort;
    private final InetAddress localIp;
    private final int localPort;
    private Charset charset = StandardCharsets.UTF_8;
    /**
     * The default delimiter is one NUL character, the char array's default value, so messages are
     * split on NUL unless setDelimiter is called.
     */
    private String delimiter = new String(new char[1]);
    private boolean blocking = false;
    /**
     * Null means keep-alive was never set, and the socket's own default is then left unchanged.
     */
    private final AtomicReference<Boolean> keepAlive = new AtomicReference<>(null);

    /**
     * Iterating a synchronized list needs the list's own lock, which each notify method takes.
     */
    private final List<TcpClientListener> listeners = Collections.synchronizedList(new ArrayList<>());
    private final AtomicReference<TcpConnection> tcpConnectionRef = new AtomicReference<>(null);

    /**
     * One worker thread runs the listener callbacks in submission order, and daemon threads do not
     * keep the JVM alive.
     */
    private final ExecutorService taskQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(final Runnable r) {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
        }
    });

    public TcpClient(final InetAddress ip, final int port) {
        // A null local address and port 0 let the socket use any local address and an ephemeral
        // port.
        this(ip, port, null, 0);
    }

    public TcpClient(final InetAddress ip, final int port, final InetAddress localIp, final int localPort) {
        serverIp = ip;
        serverPort = port;
        this.localIp = localIp;
        this.localPort = localPort;
    }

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

    public void addListener(final TcpClientListener listener) {
        listeners.add(listener);
    }

    public void connect() {
        // This returns early only while the current connection is open; otherwise every call
        // starts a new thread and a new session.
        if (isConnected()) return;
        new Thread(this).start();
    }

    public boolean isConnected() {
        final TcpConnection tcpConnection = tcpConnectionRef.get();
        return tcpConnection != null && tcpConnection.isConnected();
    }

    /**
     * This returns false before any session exists or after it was cleared; in non-blocking mode
     * true only means the message was queued.
     */
    public boolean sendMessage(final String message) {
        final TcpConnection tcpConnection = tcpConnectionRef.get();
        if (tcpConnection == null) return false;
        return tcpConnection.sendMessage(message);
    }

    public InetAddress getRemoteAddress(final int id) {
        final TcpConnection tcpConnection = tcpConnectionRef.get();
        if (tcpConnection == null) return null;
        return tcpConnection.getRemoteAddress();
    }

    public int getRemotePort(final int id) {
        final TcpConnection tcpConnection = tcpConnectionRef.get();
        if (tcpConnection == null) return 0;
        return tcpConnection.getRemotePort();
    }

    public void disconnect() {
        final TcpConnection tcpConnection = tcpConnectionRef.get();
        if (tcpConnection == null) return;
        // Closing the socket ends listen() in run(), which then clears the reference and queues
        // disconnected.
        tcpConnection.close();
    }

    private void connectedToListeners() {
        taskQueue.execute(() -> {
            synchronized (listeners) {
                for (final TcpClientListener listener : listeners) {
                    listener.connected();
                }
            }
        });
    }

    private void couldNotConnectToListeners() {
        taskQueue.execute(() -> {
            synchronized (listeners) {
                for (final TcpClientListener listener : listeners) {
                    listener.couldNotConnect();
                }
            }
        });
    }

    private void disconnectedToListeners() {
        taskQueue.execute(() -> {
            synchronized (listeners) {
                for (final TcpClientListener listener : listeners) {
                    listener.disconnected();
                }
            }
        });
    }

    private void messageReceivedToListeners(final String message) {
        taskQueue.execute(() -> {
            synchronized (listeners) {
                for (final TcpClientListener listener : listeners) {
                    listener.messageReceived(message);
                }
            }
        });
    }

    @Override
    public void run() {
        // An IOException while opening the socket, setting keep-alive or building the connection
        // reports couldNotConnect instead of connected.
        try (final Socket socket = new Socket(serverIp, serverPort, localIp, localPort)) {
            final Boolean keepAlive = this.keepAlive.get();
            if (keepAlive != null) socket.setKeepAlive(keepAlive);
            final TcpConnection tcpConnection = new TcpConnection(socket, this::messageReceivedToListeners, charset, delimiter, blocking);
            tcpConnectionRef.set(tcpConnection);
            // This is queued before listen() starts reading, so connected reaches listeners ahead
            // of any message.
            connectedToListeners();
            tcpConnection.listen();
            // Clears only this session's connection, never one that a later connect() stored.
            tcpConnectionRef.compareAndSet(tcpConnection, null);
            disconnectedToListeners();
        } catch (final IOException e) {
            couldNotConnectToListeners();
        }
    }
}
