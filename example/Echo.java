/*
 * Runs a one-process echo round trip: the server's listener writes each received message straight
 * back to the connection id it came from, and the client's listener prints each reply. Two latches
 * link the main thread to the client's callback threads: one waits for the connection, the other
 * counts one reply per message argument. Both waits time out after five seconds, so main always
 * reaches the teardown, whether or not every reply arrived. args[0] must hold a port number, or
 * the first parse throws.
 */
import com.ixvoro.communications.tcp.TcpClient;
import com.ixvoro.communications.tcp.TcpClientListener;
import com.ixvoro.communications.tcp.TcpServer;
import com.ixvoro.communications.tcp.TcpServerListener;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a TcpServer on the port given first that echoes every message, connects a TcpClient to it
 * over loopback, sends each further argument and prints each reply.
 */
public final class Echo {

    public static void main(final String[] args) throws InterruptedException {
        final TcpServer server = new TcpServer(Integer.parseInt(args[0]));
        server.addListener(new TcpServerListener() {
            @Override
            public void connected(final int id) {
            }

            @Override
            public void messageReceived(final int id, final String message) {
                // The id is already in the server's connection map when callbacks fire, so the
                // echo resolves; a false result, for an id that has since gone, is ignored.
                server.sendMessage(id, message);
            }

            @Override
            public void disconnected(final int id) {
            }
        });
        // start() returns false only when the ServerSocket constructor fails; an already started
        // server would also return true.
        if (!server.start()) {
            System.err.println("Port " + args[0] + " cannot be bound");
            System.exit(1);
        }
        final CountDownLatch connected = new CountDownLatch(1);
        // One count per message argument; with only a port given the count is zero and the later
        // await returns at once.
        final CountDownLatch replies = new CountDownLatch(args.length - 1);
        final TcpClient client = new TcpClient(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0]));
        client.addListener(new TcpClientListener() {
            @Override
            public void connected() {
                connected.countDown();
            }

            @Override
            public void couldNotConnect() {
                System.err.println("Could not connect");
                // Exits the whole JVM from the callback thread, even while main is still waiting
                // on the connection latch.
                System.exit(1);
            }

            @Override
            public void messageReceived(final String message) {
                System.out.println("reply: " + message);
                replies.countDown();
            }

            @Override
            public void disconnected() {
            }
        });
        client.connect();
        // The await result is ignored, so after five seconds without a connection the send loop
        // still runs.
        connected.await(5, TimeUnit.SECONDS);
        for (int i = 1; i < args.length; i++) client.sendMessage(args[i]);
        replies.await(5, TimeUnit.SECONDS);
        // server.stop() afterwards closes the listening socket, which ends its accept loop, and
        // closes any connection still open.
        client.disconnect();
        server.stop();
    }
}
