/*
 * Runs one HTTP GET, POST or PUT off the main thread and hands the parsed JSON reply to a
 * listener. The constructor fixes the URL, the method (restType), the expected reply shape (type)
 * and a wrapper key. execute then passes the request body as the first JSONObject argument.
 * doInBackground sends it and parses the reply body, and onPostExecute delivers the result on the
 * main thread. Any failure along the way, from connecting to parsing, ends as a null result for
 * the listener.
 */
package com.dt.chauffeurman.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestService extends AsyncTask<JSONObject, Void, JSONObject> {

	private static final String TAG = RestService.class.getName();
	/**
	 * restType codes compared in doInBackground. Any other value leaves the response null, so the
	 * call throws, is caught, and the listener receives null.
	 */
	public static int REST_POST = 1;
	public static int REST_GET = 0;
	public static int REST_PUT = 2;
	/**
	 * type codes: an object reply is parsed as it is, while an array reply is wrapped in a new
	 * object under the json_wrap key.
	 */
	public static int REST_RETURN_OBJECT = 1;
	public static int REST_RETURN_ARRAY = 0;

	private static HttpGet getrequest;

	private AsyncTaskCompleteListener<JSONObject> callback;
	private String url;
	int restType;
	int type;
	/**
	 * Holds the result of the run. A type that matches neither return code leaves it unset, so
	 * null is returned.
	 */
	JSONObject responseJson;
	Context ctx;
	private String json_wrap;

	public interface AsyncTaskCompleteListener<R> {
		public void onTaskComplete(R result);
	}

	/**
	 * _json_wrap names the key under which an array reply is placed.
	 */
	public RestService(AsyncTaskCompleteListener<JSONObject> cb, String _url,
			int _type, int _restType, String _json_wrap, Context _ctx) {
		this.callback = cb;
		this.url = _url;
		this.type = _type;
		this.restType = _restType;
		this.json_wrap = _json_wrap;
		ctx = _ctx;
	}

	public static HttpGet getGetrequest() {
		return getrequest;
	}

	public static void setGetrequest(
			HttpGet getrequest) {
		RestService.getrequest = getrequest;
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		super.onPostExecute(result);
		// Both branches pass the result on unchanged, so the listener gets null on any failure and
		// must check for it.
		if (result != null) {
			if (callback != null)
				callback.onTaskComplete(result);
		} else {
			if (callback != null)
				callback.onTaskComplete(null);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Log.d(TAG, "onPreExecute " + url);
	}

	@Override
	protected JSONObject doInBackground(JSONObject... params) {

		// One request object per method is built up front, but only the one matching restType is
		// executed.
		StringBuilder builder = new StringBuilder();
		HttpGet httpGet = new HttpGet(url);
		HttpPost httpPost = new HttpPost(url);
		HttpPut httpPut = new HttpPut(url);

		try {

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is
			// established.
			int timeoutConnection = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			HttpClient client = new DefaultHttpClient(httpParameters);

			HttpResponse response = null;

			if (restType == REST_POST) {
				// POST and PUT read params[0], so execute must be given a body for them. GET
				// ignores params.
				Log.d(TAG, "JSONRequest--->" + params[0].toString());

				StringEntity se = new StringEntity(params[0].toString(),
						"UTF-8");
				httpPost.setEntity(se);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				response = client.execute(httpPost);

			} else if (restType == REST_GET) {
				httpGet.setHeader("Accept", "*/*");
				httpGet.setHeader("Content-type", "text/plain; charset=utf-8");
				response = client.execute(httpGet);

			} else if (restType == REST_PUT) {

				StringEntity se = new StringEntity(params[0].toString(),
						"UTF-8");
				httpPut.setEntity(se);
				httpPut.setHeader("Accept", "application/json");
				httpPut.setHeader("Content-type", "application/json");
				response = client.execute(httpPut);
			}

			HttpEntity entity = response.getEntity();
			InputStream content = entity.getContent();
			// The body is read line by line and rejoined with newlines, so the text stays
			// parseable as JSON below.
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(content));

			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line).append("\n");

			}
			reader.close();
			Log.d(TAG, "Response-->" + builder.toString());
			if (type == REST_RETURN_OBJECT) {
				responseJson = new JSONObject(builder.toString());

			} else if (type == REST_RETURN_ARRAY) {
				JSONArray mArray = new JSONArray(builder.toString());
				responseJson = new JSONObject();

				// If json_wrap is null the array is dropped and an empty object is returned. For
				// example, the reply [1,2] with key "items" gives {"items":[1,2]}.
				if (json_wrap != null) {
					responseJson.put(json_wrap, mArray);
				}
			}

		} catch (Exception et) {
			// Caught exceptions include timeouts (8000 ms to connect, 8000 ms waiting for data), a
			// null response and JSON parse errors. All are logged and yield null.
			Log.e(TAG, "Error in Response + " + et.toString());
			return null;
		}

		return responseJson;
	}

}
