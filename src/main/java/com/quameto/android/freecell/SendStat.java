/*
 * Posts the result of a played deal to a statistics server and reads back figures for that deal.
 * send stores its arguments in fields, works out a device id and starts a thread running
 * encodeAndConnect. That method posts the values as form fields, parses the JSON reply into the
 * public strings solution, attempts, solved and minMoves, and then calls the OnReadyListener on
 * that same thread. inProgress is true from send until after the listener returns, and
 * connectionError holds the message of any failure.
 */
package com.quameto.android.freecell;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;

import net.iharder.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class SendStat {
	
	Context context;	
	/**
	 * Per-send values, kept as strings for the form fields. The protocol version is sent as
	 * "version".
	 */
	String _deviceIDString = null,
	_prefix = null,
	_stage = null,
	_vegas = null,
	_dealBy = null,
	_moves = null,
	_preset = null,
	_store = null,
	_protocolVersion = "3";
	/**
	 * The whole backing array of this buffer is what gets encoded.
	 */
	ByteBuffer _solution;
	public String solution,
	       connectionError,
	       attempts,
	       solved,
	       minMoves;
	private JSONObject jObject;
	String _ua;
	public boolean inProgress;
	
	public String ensureString(String value) {
		return (value == null || value.length() == 0) ? "":value;
	}
	
	/**
	 * Each byte becomes two lowercase hex digits: 0x0A gives 0x10A, written "10a", and cutting the
	 * leading 1 leaves "0a".
	 */
	public String toHexString(byte[] bytes) {
		StringBuffer retString = new StringBuffer();
		for(int i=0; i < bytes.length; ++i) {
			retString.append(Integer.toHexString(0x0100 +
					(bytes[i] & 0x00FF)).substring(1));
		}
		return retString.toString();
	}
	
	public void send(final Context ctx, String ua, String prefix, final long preset, String stage, boolean vegas, int dealBy, int moves, boolean store, ByteBuffer solution) {
		inProgress = true;
		context = ctx;
		_deviceIDString = null;
		// An id that is missing, empty or failed is sent as "-".
		try { _deviceIDString = getDeviceId(ctx); } catch (IOException e) { e.printStackTrace();}
		if (_deviceIDString == null || _deviceIDString.equals(""))
			_deviceIDString = "-";
		_prefix = prefix;
		_stage = stage;
		_dealBy = ""+dealBy;
		_vegas = vegas ? "1":"0";
		_moves = ""+moves;
		_solution = solution;
		_preset = ""+preset;
		_ua = ua;
		_store = store ? "1":"0";
	
		// The request runs off the caller's thread, so send returns at once.
		new Thread() {
			public void run() {
				  encodeAndConnect();
			}
		}.start();	
	}
	
	private void encodeAndConnect() {		
		inProgress = true;
		String encodedSolution = null;
		// Results start at "0" and keep that value for any field not read before a failure.
		solution = "0";
		attempts = "0";
		solved = "0";
		minMoves = "0";
		try {
			// The buffer is gzipped and then encoded in URL-safe Base64. With no buffer, the value
			// stays null.
			if (_solution != null)
				encodedSolution = Base64.encodeBytes(_solution.array(), Base64.URL_SAFE|Base64.GZIP);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ArrayList <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("solution", encodedSolution));
		nameValuePairs.add(new BasicNameValuePair("game", _prefix));
		nameValuePairs.add(new BasicNameValuePair("stage", _stage));
		nameValuePairs.add(new BasicNameValuePair("version", _protocolVersion));
		nameValuePairs.add(new BasicNameValuePair("id", _deviceIDString));
		nameValuePairs.add(new BasicNameValuePair("vegas", _vegas));
		nameValuePairs.add(new BasicNameValuePair("moves", _moves));
		nameValuePairs.add(new BasicNameValuePair("dealby", _dealBy));
		nameValuePairs.add(new BasicNameValuePair("preset", _preset));
		nameValuePairs.add(new BasicNameValuePair("store", _store));
		
		HttpClient httpclient = new DefaultHttpClient();
		try {
			// Cleared for each attempt. Any exception from the post through the JSON reads sets
			// the message and skips the fields not yet read.
			connectionError = "";
			HttpPost httppost = new HttpPost("http://stats.example/stat");
			httppost.setHeader("User-Agent", _ua);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			InputStream is = entity.getContent();
            String jString = convertStreamToString(is);
            jObject = new JSONObject(jString);
            minMoves = jObject.getString("min-moves");
            solved = jObject.getString("solved");
            attempts = jObject.getString("attempted");
            solution = jObject.getString("solution");
		} catch (Exception e) {
			connectionError = "Error in http connection "+e.toString();
		}
		// Releases the connection, also when the answer could not be read.
		httpclient.getConnectionManager().shutdown();
		
        // Called without a null check, so setOnReadyListener must be called before send. The
        // listener runs on the background thread and still sees inProgress as true.
        mOnReadyListener.onReady();
        inProgress = false;
	}
	
	private String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;

	    // Lines are joined without their line breaks before the JSON is parsed.
	    while ((line = reader.readLine()) != null)
	            sb.append(line);
	    is.close();

	    return sb.toString();
	}
	
	// Device id: first 12 hex digits of MD5(android_id + IMEI + 0)
	public String getDeviceId(Context ctx) throws IOException {

		String IMEI = ensureString(null),
			    GoogleID = ensureString(null),
			    deviceIDString = null;
		byte[] md5 = null;
		// Each source is tried on its own, and its failure is ignored. Whatever is missing is
		// hashed as an empty string.
		try {
			TelephonyManager m_telephonyManager =
				(TelephonyManager) ctx.getSystemService(
						Context.TELEPHONY_SERVICE);
			if(m_telephonyManager!=null)
				IMEI = ensureString(m_telephonyManager.getDeviceId());
			if(IMEI.equals("000000000000000")) {
				IMEI = ensureString(null);
			}
		}
		catch (Exception e) { }
		
		try { GoogleID =
			ensureString(Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID)); }
		catch (Exception e) { }

		try {
			MessageDigest crypt = MessageDigest.getInstance("MD5");
			crypt.update(GoogleID.getBytes());
			crypt.update(IMEI.getBytes());
			crypt.update((byte)0);
			md5 = crypt.digest();
		}
		catch (Exception e) { }
		// If the digest could not be computed, null is returned, and send turns that into "-".
		if (md5!=null) {
			try {
				deviceIDString = toHexString(md5).substring(0,12).toUpperCase();
			}
			catch (Exception e) { }
		}
		return deviceIDString;
	}
	
	/**
	 * Callback for the moment the results or connectionError are ready.
	 */
	public static interface OnReadyListener {
		public abstract void onReady(); 
	}

	protected OnReadyListener mOnReadyListener;
	
	public void setOnReadyListener(OnReadyListener onReadyListener) {
		mOnReadyListener = onReadyListener;
	}
}
