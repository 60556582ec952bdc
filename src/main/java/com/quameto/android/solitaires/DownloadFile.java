package com.quameto.android.solitaires;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the URL extra into the file CARDSET_NAME of the files dir, showing the progress, and
 * answers RESULT_OK, or RESULT_CANCELED when the download fails.
 */
public class DownloadFile extends Activity {

	private static final String tempName = "cardset.bin";

	private ProgressDialog pDialog;
	public static final int progress_bar_type = 0;
	private String _url, _name;

	/**
	 * The file is written under a temporary name first and renamed once the whole stream is in,
	 * so a failed download leaves the old file in place.
	 */
	public class Download extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);
		}

		@Override
		protected Integer doInBackground(Void... vv) {
			InputStream is = null;
			FileOutputStream out = null;
			try {
				byte[] buf = new byte[4096];
				URLConnection cn = new URL(_url).openConnection();
				int total = cn.getContentLength();
				is = cn.getInputStream();
				out = openFileOutput(tempName, MODE_PRIVATE);
				int done = 0;
				while (true) {
					int ret = is.read(buf);
					if (ret <= 0)
						break;
					out.write(buf, 0, ret);
					done += ret;
					// The length is -1 when the server does not send it; the bar then stays at 0.
					if (total > 0)
						publishProgress(done * 100 / total);
				}
				is.close();
				out.close();
				return getFileStreamPath(tempName).renameTo(getFileStreamPath(_name)) ? 1 : -1;
			} catch (IOException e) {
				try {
					if (out != null) out.close();
					if (is != null) is.close();
				} catch (IOException ignored) {
				}
				deleteFile(tempName);
				return -1;
			}
		}

		protected void onProgressUpdate(Integer... progress) {
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.setProgress(progress[0]);
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (pDialog != null && pDialog.isShowing()) {
				dismissDialog(progress_bar_type);
			}
			setResult(result == 1 ? RESULT_OK : RESULT_CANCELED, new Intent());
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_url = getIntent().getStringExtra("URL");
		_name = getIntent().getStringExtra("CARDSET_NAME");
		new Download().execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id != progress_bar_type)
			return null;
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.downloading));
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
		return pDialog;
	}
}
