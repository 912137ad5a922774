/*
 * Connects to one Wi-Fi Direct peer by address and runs a NetworkService over the resulting group.
 * start records the target address, port, timeout and pin, registers a broadcast receiver and
 * begins peer discovery. A peer-change broadcast leads to onPeersAvailable, which issues a
 * connect. A connected network state leads to onConnectionInfoAvailable, which opens the
 * NetworkService to the group owner's address and runs it on a one-thread executor. send writes
 * through that service while it exists, and stop unregisters the receiver, removes the group and
 * shuts the executor down; the connecting flag and the networkService field are shared between the
 * main-thread callbacks and the worker thread.
 */
package com.fenvilia.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Process;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WifiP2pService implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {
  private static final String TAG = WifiP2pService.class.getSimpleName();

  private final Context context;
  final BlockingQueue outputQueue;
  /**
   * Handed to each NetworkService created in onConnectionInfoAvailable.
   */
  private final BlockingQueue inputQueue;
  private int port;
  private int timeout;
  private ExecutorService executor;
  /**
   * Set to true when onPeersAvailable issues a connect. It is cleared when that connect fails or
   * when onConnectionInfoAvailable ends, so repeated peer broadcasts in between issue no second
   * connect.
   */
  final AtomicBoolean connecting = new AtomicBoolean();

  final CommonService commonService;

  private String deviceAddress;
  private String pin;

  final WifiP2pManager manager;
  final WifiP2pManager.Channel channel;
  /**
   * Replaced wholesale on each onPeersAvailable; only its size is read here.
   */
  final List peers =
      new ArrayList();
  /**
   * This device's own P2P description, taken from the this-device-changed broadcast; it stays null
   * until the first one arrives.
   */
  WifiP2pDevice device;
  /**
   * Set by onConnectionInfoAvailable and cleared by the worker's finally or by a failed connect.
   * It is written from both the main thread and the worker thread.
   */
  NetworkService networkService;

  /**
   * The receiver runs on the main thread for the four actions registered in start. Each reply
   * comes back to this object as the listener, and a disconnect is not acted on here.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
        intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
      } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
        if (manager != null) {
          manager.requestPeers(channel, WifiP2pService.this);
        }
      } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        if (networkInfo.isConnected()) {
          if (manager != null) {
            manager.requestConnectionInfo(channel, WifiP2pService.this);
          }
        }
      } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
        device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
      }
    }
  };

  /**
   * getSystemService gives null on devices without Wi-Fi Direct, and initialize is then called on
   * null. No channel listener is passed, so loss of the channel is not reported.
   */
  public WifiP2pService(Context context, final CommonService commonService,
                        BlockingQueue inputQueue, BlockingQueue outputQueue) {
    manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
    channel = manager.initialize(context, context.getMainLooper(), null);

    this.context = context;
    this.commonService = commonService;
    this.inputQueue = inputQueue;
    this.outputQueue = outputQueue;
  }

  /**
   * Names only the enabled and disabled states; any other value gives null.
   */
  private String getStateString(int state) {
    String result = null;
    switch (state) {
      case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
        result = "WIFI_P2P_STATE_DISABLED";
        break;
      case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
        result = "WIFI_P2P_STATE_ENABLED";
        break;
    }
    return result;
  }

  /**
   * Names ERROR, P2P_UNSUPPORTED and BUSY; any other reason code gives null.
   */
  private String getFailureReasonString(int reason) {
    String result = null;
    switch (reason) {
      case WifiP2pManager.ERROR:
        result = "ERROR";
        break;
      case WifiP2pManager.P2P_UNSUPPORTED:
        result = "P2P_UNSUPPORTED";
        break;
      case WifiP2pManager.BUSY:
        result = "BUSY";
        break;
    }
    return result;
  }

  /**
   * Unlike the two helpers above, unmatched values map to "Unknown" rather than null.
   */
  private String getDeviceStatus(int deviceStatus) {
    String result = null;
    switch (deviceStatus) {
      case WifiP2pDevice.AVAILABLE:
        result = "Available";
        break;
      case WifiP2pDevice.INVITED:
        result = "Invited";
        break;
      case WifiP2pDevice.CONNECTED:
        result = "Connected";
        break;
      case WifiP2pDevice.FAILED:
        result = "Failed";
        break;
      case WifiP2pDevice.UNAVAILABLE:
        result = "Unavailable";
        break;
      default:
        result = "Unknown";
    }
    return result;
  }

  /**
   * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
   * ignored, so stop can run before start or twice. The outcome of removeGroup is not checked.
   * shutdownNow interrupts the worker, and the loop waits in 100 ms steps until it ends; an
   * interrupt of the caller ends the wait early, and the executor is dropped either way.
   */
  final void stop() {
    try {
      context.unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      // ignore.
    }
    manager.removeGroup(channel, new WifiP2pManager.ActionListener() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onFailure(int reason) {
      }
    });
    if (executor != null) {
      executor.shutdownNow();
      try {
        while (!executor.awaitTermination(100, TimeUnit.MILLISECONDS)) {
        }
      } catch (InterruptedException e) {
        // ignore.
      }
      executor = null;
    }
  }

  /**
   * Must run before any peer or connection callback acts, since those read the address, pin, port
   * and timeout stored here. The outcome of discovery is not checked; found peers arrive only
   * through the peer-change broadcast.
   */
  final void start(String deviceAddress, int port, int timeout, String pin) {
    this.deviceAddress = deviceAddress;
    this.port = port;
    this.timeout = timeout;
    this.pin = pin;

    IntentFilter filter = new IntentFilter();
    filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
    filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
    filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
    filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
    context.registerReceiver(receiver, filter);

    manager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
      @Override
      public void onSuccess() {
      }

      @Override
      public void onFailure(final int reason) {
      }
    });
  }

  /**
   * Bytes passed in before a group forms, or after the worker has ended, are dropped without
   * notice.
   */
  final void send(byte[] bytes) {
    if (networkService != null) {
      networkService.write(bytes);
    }
  }

  WifiP2pDevice getWifiP2pDevice() {
    return this.device;
  }

  @Override
  public void onPeersAvailable(WifiP2pDeviceList peerList) {
    // Runs on every peer-change broadcast. Any non-empty list starts a connect to the stored
    // address, even when that address is not in the list, unless a connect is already under way.
    peers.clear();
    peers.addAll(peerList.getDeviceList());

    // An empty list does nothing and leaves connecting unchanged.
    if (peers.size() == 0) {
    } else if (!connecting.get()) {
      connecting.set(true);

      WifiP2pConfig config = new WifiP2pConfig();
      config.deviceAddress = this.deviceAddress;
      // The pin from start is set alongside the push-button setup mode.
      config.wps.setup = WpsInfo.PBC;
      config.wps.pin = this.pin;
      // A failed connect resets the flag so the next peer broadcast retries; a successful one
      // leaves it set until onConnectionInfoAvailable clears it.
      manager.connect(channel, config, new WifiP2pManager.ActionListener() {
        @Override
        public void onSuccess() {
        }

        @Override
        public void onFailure(int reason) {
          connecting.set(false);
        }
      });
    }
  }

  @Override
  public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
    // A group already served by a running connection is not connected to again.
    if (p2pInfo.groupFormed && networkService == null) {
      try {
        networkService = new NetworkService(commonService, inputQueue);
        // connect runs on the calling main thread before any executor exists, so an IOException
        // here skips the worker entirely.
        networkService.connect(p2pInfo.groupOwnerAddress.getHostAddress(), this.port);
        Runnable task = new Runnable() {
          @Override
          public void run() {
            try {
              Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
              // The finally lets a later connection-info callback open a new service once this one
              // has ended, even after an exception in run.
              networkService.run();
            } finally {
              networkService = null;
            }
          }
        };
        // get blocks the calling thread, which is the main looper. With 5000, the wait ends after
        // 5 s with a TimeoutException, but the task keeps running. A timeout of 0 or less does not
        // wait.
        this.executor = Executors.newSingleThreadExecutor();
        if (this.timeout > 0) {
          executor.submit(task).get(this.timeout, TimeUnit.MILLISECONDS);
        } else {
          executor.submit(task);
        }
      } catch (InterruptedException e) {
      } catch (ExecutionException e) {
      } catch (IOException e) {
        // Not connected, so send drops bytes again.
        networkService = null;
      } catch (TimeoutException e) {
      } finally {
        // Reset on every outcome, including a timed-out get while the task still runs; the
        // non-null networkService then keeps a further callback from opening a second service.
        connecting.set(false);
      }
    }
  }
}
