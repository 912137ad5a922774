/*
 * Keeps a TCP link to the taximeter device server and relays what it sends onto the EventBus. A
 * single shared instance reads the address and port from resources in initialize, which has to run
 * before the thread starts. run then loops about once a second, connecting while isConnected is
 * false and otherwise doing one read. Each received chunk is posted as C4MaxData text, and
 * connection changes are posted as TaximeterStatus. Read and write failures close the socket and
 * clear isConnected, so the next pass reconnects.
 */
package com.dt.chauffeurman.utils;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.dt.chauffeurman.GConvert;
import com.dt.chauffeurman.R;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.greenrobot.eventbus.EventBus;

public class TMClient extends BaseThread {
	
	private static final String TAG = TMClient.class.getName();
	/**
	 * Created eagerly. invalidate clears it, so the next getInstance builds a fresh client.
	 */
	public static TMClient _instance = new TMClient();
	
	Socket _skt;
	public String iPAddress="";
	public int portNo = 0;
	/**
	 * Stays true until the first successful connection. After that, failed reconnects no longer
	 * post a false TaximeterStatus.
	 */
	public boolean isFirst = true;
	
	boolean isConnected = false;
	byte[] buf = new byte[1024];
	
	private boolean isReadingSocket = false;
	private boolean isWritingSocket = false;
	private boolean taximeterInitialized = false;
	
	public static TMClient getInstance() {
		if(_instance == null) {
			_instance = new TMClient();
		}
		return _instance;
	}
	
	public void initialize(Context context) {
		iPAddress = context.getString(R.string.taximeter_server_ip);
		portNo = GConvert.ToInt(context.getString(R.string.taximeter_server_port));
	}
	
	
	private void connectToTaximeterServer() {
		try
		{
			Log.d(TAG, "Connecting........");
	     _skt = new Socket(iPAddress, portNo);
	     _skt.setTcpNoDelay(true);
	     // The 2000 ms read timeout bounds each blocking read, so the loop regains control to
	     // check shouldExitThread and retry.
	     _skt.setSoTimeout(2000);
	     isConnected = true;
	     Log.i(TAG, "Connected to Taximeter Server..." + iPAddress + ":" + portNo);
	     EventBus.getDefault().post(new MessageEvent(MessageType.TaximeterStatus, true));
	     isFirst = false;
		}catch(Exception ex) {
			Log.d(TAG, ex.getMessage());
			if(isFirst) {
				closeSocket();
				EventBus.getDefault().post(new MessageEvent(MessageType.TaximeterStatus, false));
			}
		}
	}
	
	

	public void run() {
		startReadingSocket();
	}
	
	private void startReadingSocket() {
		while(!shouldExitThread) {
			
			try {
				if(!isConnected) {
					connectToTaximeterServer();
				}else {
					readFromSocket();
				}
				
			}catch(Exception ex) {
				ex.printStackTrace();
			}
			SystemClock.sleep(1000);
		}
		
	}
	
	public Taximeter getTaximeterInstance() {
		return Taximeter.getInstance();
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	
	private void readFromSocket() {
		try 
		{	
			isReadingSocket = true;
			// Reads at most 1024 bytes, so a longer message arrives over several passes and is
			// posted as separate chunks, decoded with the platform charset.
			int nRead = _skt.getInputStream().read(buf, 0, buf.length);			
			if(nRead > 0) {
				Log.i(TAG, "Data Received ==>" + new String(buf, 0, nRead));
				
				String data = new String(buf, 0, nRead);
				EventBus.getDefault().post(new MessageEvent(MessageType.C4MaxData, data));
				
			} else if(nRead == -1) {
				Log.d(TAG, "Server Side socket closed!");
				reconnectSocketIfRequired();
			}
		}catch(SocketTimeoutException sTOE) {
			Log.d(TAG, "Socket TImeout");
			reconnectSocketIfRequired();
		}
		catch(Exception ex) {
			Log.d(TAG, "Reopening Socket on Read Exception");
		  reconnectSocketIfRequired();
		}
		buf = new byte[1024];
		isReadingSocket = false;
	}

	private void closeSocket() {
		try 
		{
			_skt.getOutputStream().flush();
			// Sets the exit flag, so a close on its own stops the read loop.
			// reconnectSocketIfRequired clears it again right after.
			shouldExitThread = true;
			if(_skt != null) {_skt.close();}
			isConnected = false;
			Log.d(TAG, "Socket Closed!");
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void reconnectSocketIfRequired() {
		// Skipped once shutdown has begun, so a failure during exit doesn't restart the loop.
		if(!shouldExitThread) {
			closeSocket();
			shouldExitThread = false;
			  // The read loop connects again on its next pass.
		}
	}
	
	/**
	 * May be called from a thread other than the reader. On IOException the socket is closed and
	 * the reader reconnects.
	 */
	public void writeSocket(String mdata) {
		try
		{
		 isWritingSocket = true;
			Log.d(TAG, "Sending Data--- >" + mdata);
			_skt.getOutputStream().write(mdata.getBytes());
			_skt.getOutputStream().flush();
		}catch(IOException ex) {
			Log.d(TAG, "ReOpening Socket on Write Exception");
			isWritingSocket = false;
			reconnectSocketIfRequired();
		}
		isWritingSocket = false;
		
	}

	@Override
	public void invalidate() {
		_instance = null;
	}
	
	
	
	
}
