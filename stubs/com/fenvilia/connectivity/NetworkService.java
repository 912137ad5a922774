/*
 * Stand-in for the printer SDK's NetworkService, which no registry serves: a real socket to the
 * peer; what is read goes into the input queue, write sends bytes.
 */
package com.fenvilia.connectivity;

import android.util.Log;

import com.fenvilia.services.CommonService;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

public class NetworkService {
    private static final String TAG = NetworkService.class.getSimpleName();
    private final CommonService commonService;
    private final BlockingQueue inputQueue;
    private Socket socket;

    public NetworkService(CommonService commonService, BlockingQueue inputQueue) {
        this.commonService = commonService;
        this.inputQueue = inputQueue;
    }

    public void connect(String host, int port) throws IOException {
        socket = new Socket(host, port);
    }

    @SuppressWarnings("unchecked")
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            InputStream in = socket.getInputStream();
            int length;
            while ((length = in.read(buffer)) > 0) {
                inputQueue.put(Arrays.copyOf(buffer, length));
            }
        } catch (IOException | InterruptedException e) {
            Log.d(TAG, "read ended: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close: " + e);
            }
        }
    }

    public void write(byte[] bytes) {
        try {
            socket.getOutputStream().write(bytes);
            socket.getOutputStream().flush();
        } catch (IOException e) {
            Log.d(TAG, "write failed: " + e);
        }
    }
}
