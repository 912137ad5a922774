/*
 * Tests TCPClientService against dispatch_server.py. They cover registration and validation,
 * draining the transaction queue as each entry is acked, reconnecting after the server restarts,
 * and closing the socket on stop or destroy. They also check that a write on an unconnected socket
 * returns and that an unknown device id ends with a toast and the service stopping itself.
 */
package com.dt.chauffeurman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

/** TCPClientService as LoginActivity starts it, against the dispatch stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DispatchConnectionTest {
    ServiceController<TCPClientService> service;

    @Before
    public void setUp() throws Exception {
        // These statics outlive a test in the same process, so each test starts with the service
        // marked not running and the socket marked closed.
        TCPClientService.isServiceRunning = false;
        DispatchApp.setSocketOpened(false);
        StandIns.start(5120, "dispatch_server.py");
    }

    @After
    public void tearDown() throws Exception {
        // Tests that already ended the service set the field to null, so STOP_SERVICE is sent only
        // to a live one, and the servers are stopped only after the socket is seen closed.
        if (service != null)
            service.get().onStartCommand(new Intent(TCPClientService.STOP_SERVICE), 0, 9);
        StandIns.await("the service to stop", 5000, () -> !DispatchApp.isSocketOpened());
        StandIns.stopAll();
    }

    /**
     * LoginActivity only records the START_SERVICE intent under Robolectric, so the test builds
     * the service with that intent and runs its start command itself.
     */
    private LoginActivity startFromLogin(String deviceId) {
        DispatchApp.setDeviceID(deviceId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TCPClientService.START_SERVICE, start.getAction());
        service = Robolectric.buildService(TCPClientService.class, start).create().startCommand(0, 1);
        return login;
    }

    @Test
    public void registersAndSendsQueuedTransactionsUntilAcked() throws Exception {
        LoginActivity login = startFromLogin("DEV001");
        StandIns.await("validation", 10000, DispatchApp::isDeviceValidated);
        StandIns.await("online", 5000, () -> "Online".contentEquals(
                ((TextView) login.findViewById(R.id.connectivityStatus)).getText()));

        // Queues two commands with consecutive ids: an id of 5 gives ^0031|5|7|1|!. The queue only
        // empties as each one is acked.
        for (int i = 0; i < 2; i++) {
            int id = DispatchApp.getCommandID();
            DispatchApp.getmDbhelper().insertTran(id, DispatchApp.createCommand(new String[] {"0031", "" + id, "7", "1"}));
        }
        StandIns.await("acks", 15000, () -> DispatchApp.getmDbhelper().getAllTrans().isEmpty());

        // Stopping the servers drops the connection; the service must notice this and register
        // again once the server is back on the same port.
        StandIns.stopAll();
        StandIns.await("the closed connection noticed", 5000, () -> !DispatchApp.isSocketOpened());
        StandIns.start(5120, "dispatch_server.py");
        StandIns.await("registered again", 15000, DispatchApp::isSocketOpened);

        service.get().onStartCommand(new Intent(TCPClientService.STOP_SERVICE), 0, 2);
        StandIns.await("socket closed", 5000, () -> service.get()._skt.isClosed());
        assertFalse(DispatchApp.isSocketOpened());
    }

    @Test
    public void destroyingTheServiceClosesTheConnection() throws Exception {
        startFromLogin("DEV001");
        StandIns.await("validation", 10000, DispatchApp::isSocketOpened);
        service.destroy();
        StandIns.await("socket closed", 5000, () -> service.get()._skt.isClosed());
        // Destroying the service must also end its connection thread, not just close the socket.
        assertFalse(service.get().thread.isAlive());
        service = null;
    }

    @Test
    public void aFailedWriteLeavesReconnectingToTheReadLoop() throws Exception {
        DispatchApp.setDeviceID("DEV001");
        // The service is created but never started, and it is given an unconnected Socket, so
        // sendData must fail and return within 3 seconds rather than block.
        TCPClientService client = Robolectric.buildService(TCPClientService.class).create().get();
        client._skt = new Socket();
        Thread writer = new Thread(() -> client.sendData("^1115||!"));
        writer.start();
        writer.join(3000);
        boolean returned = !writer.isAlive();
        // needExit is set before the assertion, so the client's loop is told to end even if the
        // check fails.
        client.needExit = true;
        assertTrue(returned);
    }

    @Test
    public void unknownDeviceIsToldInvalidAndTheServiceStops() throws Exception {
        // The refused device gets a toast and stays unvalidated, and the service stops itself; the
        // field is then set to null so tearDown sends no second stop.
        startFromLogin("NOT-REGISTERED");
        StandIns.await("refusal", 10000, () -> "Device Invalid".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DispatchApp.isDeviceValidated());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service = null;
    }
}
