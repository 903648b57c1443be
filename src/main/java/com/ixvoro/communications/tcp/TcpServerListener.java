/*
 * Callbacks for connection events and messages, each tagged with an int connection id.
 */
package com.ixvoro.communications.tcp;

public interface TcpServerListener {

    void connected(int id);

    void messageReceived(int id, String message);

    void disconnected(int id);
}
