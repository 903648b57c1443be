/*
 * Callbacks that TcpClient runs one at a time on its notification thread.
 */
package com.ixvoro.communications.tcp;

public interface TcpClientListener {

    void connected();

    void couldNotConnect();

    void messageReceived(String message);

    void disconnected();
}
