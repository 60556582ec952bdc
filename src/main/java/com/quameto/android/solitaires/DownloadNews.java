/*
 * Fetches news items in the background and stores them in the default shared preferences.
 * onPreExecute reads the locale, the last stored news id and a device id. doInBackground sends
 * these as query parameters in one HTTPS GET and reads a single response line. finalizeDownload
 * parses that line as a JSON array and saves each new item. Nothing is passed back to the UI
 * thread, so results reach the app only through the preferences.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.adwhirl.util.DeviceInfoUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNews extends AsyncTask<String, String, String> {

	private static final String TAG = "News Download";
	
	Context context;

	boolean error = false;

	String version = "";
	
	String _deviceIDString = "";
	String _prefix = "";
	String timeStamp = "";
	String lang = "";

	/**
	 * Returns the package versionCode as a string, or "0" when the package lookup fails.
	 */
	public String getVersion() {
		int v = 0;
		try {
			v = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "" + v;
	}

	public DownloadNews(Context context) {
		super();
		this.context = context;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected void onPreExecute() {
		
		// Runs on the UI thread before doInBackground and fills the fields that the request reads.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		try {
			lang = context.getResources().getConfiguration().locale.toString();
		} catch (Exception ee) {
		}
		
		timeStamp = prefs.getString(CardGameActivity.PREFIX + "LastNewsTimeStamp", "");
		_deviceIDString = DeviceInfoUtils.getDeviceId(context);
		// A missing device id becomes "-", which later drops the did parameter from the query.
		if (_deviceIDString == null || _deviceIDString.equals("")){
			_deviceIDString="-";
		}
		_prefix = CardGameActivity.PREFIX;
	}
	
	@Override
	protected void onPostExecute(String result) {
	}

	String line;

	@Override
	protected String doInBackground(String... f_url) {
		boolean isNet = DeviceInfoUtils.isNetworkAvailable(context);
		if (!isNet) {
			error = true;
		} else {
			error = false;
			version = getVersion();
			HttpClient httpclient = null;
			try {
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("app", _prefix));
    			nameValuePairs.add(new BasicNameValuePair("version", getVersion()));
				if (!_deviceIDString.equals("-")){
	    			nameValuePairs.add(new BasicNameValuePair("did", _deviceIDString));
				}
	    		// Only locales longer than two characters are sent: "en_US" is sent, while a bare
	    		// "en" is left out.
	    		if (lang.length() > 2) {
	    			nameValuePairs.add(new BasicNameValuePair("lang", lang));
	    		}
	    		if (timeStamp.length() > 0) {
	    			nameValuePairs.add(new BasicNameValuePair("ts", timeStamp));
	    		}
				// The parameters are URL-encoded as UTF-8 and appended after the question mark.
				String paramString = URLEncodedUtils.format(nameValuePairs, "utf-8");

				httpclient = new SecuredHttpClient(context);
				HttpGet request = new HttpGet();
				URI website = new URI("https://game.example/news?" + paramString);
				request.setURI(website);
				HttpResponse response = httpclient.execute(request);

				BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
				// Only the first line is read, so the whole JSON array must arrive on one line.
				line = in.readLine();
				in.close();
			} catch (Exception r) {
				error = true;
			} finally {
				// Shuts the connection manager down whether or not the request succeeded.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}
			finalizeDownload();
		}
		return null;
	}
	
	public void finalizeDownload() {
		// Parses only when the line looks like an array of objects, that is when it starts with
		// "[{".
		if (!error && line != null && line.startsWith("[{")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			try {
				final JSONArray jsonProductArray=new JSONArray(line);
                for (int i = 0; i < jsonProductArray.length(); i++) {
                    final JSONObject jsonProductObject=jsonProductArray.getJSONObject(i);
		            String newsId = jsonProductObject.getString("id");
		            String storeJson = "news_in_prefs" + newsId;

		            // An item already stored under its id is not overwritten.
		            if (!prefs.contains(storeJson)) {
		            	editor.putString(storeJson, jsonProductObject.toString());
		            }
		            
		        	// Written once per item, so the id of the last array element becomes the
		        	// timestamp sent on the next request.
		        	editor.putString(CardGameActivity.PREFIX + "LastNewsTimeStamp", newsId);

                }
		        long time = System.currentTimeMillis();
		    	editor.putLong(CardGameActivity.PREFIX + "lastNewsTime", time);
				// Commits only after the whole loop. A JSON error partway through discards every
				// pending write, including lastNewsTime.
				editor.commit();
			} catch (JSONException e1) {
			}
		}
	}



}
