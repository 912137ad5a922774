/*
 * Checks WifiP2pService against a local ServerSocket that acts as the printer. Each test first
 * calls started, which lets start fail but keeps the port. It then passes
 * onConnectionInfoAvailable a formed group owned by the loopback address, so the service connects
 * to this machine on that port. The first test checks that exactly one connection is made, that
 * the callback returns without blocking, and that sent bytes arrive. The second checks that send
 * after a refused connect returns without throwing.
 */
package com.fenvilia.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.net.wifi.p2p.WifiP2pInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.LinkedBlockingQueue;

/** The printer's Wi-Fi Direct connection, once the group is formed, against a local socket. */
@RunWith(RobolectricTestRunner.class)
public class WifiP2pServiceTest {

    /**
     * A formed group whose owner is the loopback address points the service's connection at this
     * machine, where the test's ServerSocket listens.
     */
    private static WifiP2pInfo formed() {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        return info;
    }

    /** Robolectric's Wi-Fi Direct channel cannot discover peers; start has kept its arguments by then. */
    private static WifiP2pService started(int port) {
        WifiP2pService service = new WifiP2pService(RuntimeEnvironment.getApplication(), null,
                new LinkedBlockingQueue(), new LinkedBlockingQueue());
        // assertThrows absorbs the expected NullPointerException, and it also fails the helper if
        // start ever stops throwing under Robolectric.
        assertThrows(NullPointerException.class, () -> service.start("02:00:00:00:00:01", port, 0, null));
        return service;
    }

    @Test
    public void printerIsReachedOnTheGivenPortOnceWithoutHoldingTheCaller() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getLocalPort and handed
        // to the service.
        try (ServerSocket printer = new ServerSocket(0)) {
            // Bounds accept at five seconds, so a service that never connects fails the test
            // instead of hanging it.
            printer.setSoTimeout(5000);
            WifiP2pService service = started(printer.getLocalPort());
            // Runs the callback on its own thread so the join below can show that it returns while
            // the connection is still open.
            Thread caller = new Thread(() -> service.onConnectionInfoAvailable(formed()));
            caller.start();
            try (Socket connection = printer.accept()) {
                // Waits at most three seconds; if the thread is still alive after that,
                // onConnectionInfoAvailable blocked the caller.
                caller.join(3000);
                assertFalse(caller.isAlive());
                service.send("HELLO".getBytes());
                // One byte read back shows that send wrote to the connection already accepted
                // here.
                assertEquals('H', connection.getInputStream().read());

                // A second formed-group callback must not open another connection, so accept is
                // expected to time out after one second.
                service.onConnectionInfoAvailable(formed());
                printer.setSoTimeout(1000);
                assertThrows(SocketTimeoutException.class, printer::accept);
            }
        }
    }

    @Test
    public void aFailedConnectDropsWhatIsSent() throws Exception {
        // Binding and then closing a ServerSocket yields a port on which nothing is likely to
        // listen, so the service's connect is refused.
        int closedPort;
        try (ServerSocket gone = new ServerSocket(0)) {
            closedPort = gone.getLocalPort();
        }
        WifiP2pService service = started(closedPort);
        service.onConnectionInfoAvailable(formed());
        // The test passes if send returns without an exception, since no connection exists to
        // carry the bytes.
        service.send("HELLO".getBytes());
    }
}
