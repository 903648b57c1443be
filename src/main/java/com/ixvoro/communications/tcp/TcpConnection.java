/*
 * Runs one open socket as a delimited text stream. Outgoing strings get the delimiter appended and
 * are either written at once or queued for a sender thread. Incoming bytes are split into tokens
 * by a Scanner and passed through a second queue to a receiver thread that calls the consumer.
 * listen() blocks its caller, which does the reading, until input ends and the receiver has
 * delivered every queued message. Both sendMessage methods share this object's lock, so blocking
 * writes and queued writes never interleave on the stream.
 */
package com.ixvoro.communications.tcp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

final class TcpConnection {

    private final Socket socket;
    private final Consumer<String> messageConsumer;
    private final Charset charset;
    private final String delimiter;
    private final boolean blocking;
    private final BufferedOutputStream messageOutputStream;

    // Marker queued to wake the sender thread once reading has stopped
    private final byte[] closure = {};
    private final LinkedBlockingQueue<String> receiveQueue = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<byte[]> sendQueue = new LinkedBlockingQueue<>();

    TcpConnection(final Socket socket, final Consumer<String> messageConsumer, final Charset charset, final String delimiter, final boolean blocking) throws IOException {
        this.socket = socket;
        this.messageConsumer = messageConsumer;
        this.charset = charset;
        this.delimiter = delimiter;
        this.blocking = blocking;
        messageOutputStream = new BufferedOutputStream(socket.getOutputStream());
    }

    boolean isConnected() {
        // This stays true until the socket is closed locally; the remote end closing does not
        // change it on its own.
        return !socket.isClosed();
    }

    void listen() {
        listenSendQueue();
        listenReceiveQueue();
    }

    synchronized boolean sendMessage(final String message) {
        // For example, with delimiter "\n" and UTF-8, "hi" becomes the three bytes h, i and
        // newline.
        final byte[] messageBytes = (message + delimiter).getBytes(charset);
        // Blocking mode writes on the caller's thread and returns the write result; otherwise true
        // is returned before anything is written.
        if (blocking) return sendMessage(messageBytes);
        sendQueue.offer(messageBytes);
        return true;
    }

    InetAddress getRemoteAddress() {
        return socket.getInetAddress();
    }

    int getRemotePort() {
        return socket.getPort();
    }

    void close() {
        try {
            // Closing makes the pending read fail, which ends the read loop in listen(); an
            // IOException from close is ignored.
            socket.close();
        } catch (final IOException e) {
        }
    }

    private void listenSendQueue() {
        final Thread sender = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    final byte[] messageBytes = sendQueue.take();
                    // Arrays compare by identity here, so only the closure instance is skipped,
                    // and the loop then rechecks isClosed.
                    if (messageBytes.equals(closure)) continue;
                    sendMessage(messageBytes);
                } catch (final InterruptedException e) {
                }
            }
            // Messages still queued when the socket closed are dropped unsent.
            sendQueue.clear();
        });
        sender.start();
    }

    private void listenReceiveQueue() {
        final Thread receiver = new Thread(() -> {
            while (true) {
                try {
                    final String receivedMessage = receiveQueue.take();
                    // The delimiter instance is queued after reading ends, behind every message read;
                    // == matches only that instance, never a received token.
                    if (receivedMessage == delimiter) break;
                    messageConsumer.accept(receivedMessage);
                } catch (final InterruptedException e) {
                }
            }
        });
        receiver.start();
        try (final Scanner in = new Scanner(socket.getInputStream(), charset.name())) {
            // useDelimiter treats the string as a regular expression, so regex metacharacters
            // split on the pattern; for example, "a\nb\n" with delimiter "\n" yields "a" and then
            // "b".
            in.useDelimiter(delimiter);
            while (!socket.isClosed()) receiveQueue.offer(in.next());
        } catch (final NoSuchElementException | IOException e) {
        }
        // Both wake-ups follow the read loop: the sender rechecks isClosed and exits, the receiver
        // hands on what is queued before it, and listen() returns once it has.
        sendQueue.offer(closure);
        receiveQueue.offer(delimiter);
        try {
            // Joining makes listen() return only after the consumer has run for every message
            // read.
            receiver.join();
        } catch (final InterruptedException e) {
        }
    }

    private synchronized boolean sendMessage(final byte[] messageBytes) {
        try {
            // A failed write returns false and leaves the socket open.
            messageOutputStream.write(messageBytes);
            messageOutputStream.flush();
            return true;
        } catch (final IOException e) {
            return false;
        }
    }
}
