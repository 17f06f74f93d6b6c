/*
 * Shows a sent or received image full screen in a ZoomableImageView. Own images and QR images load
 * straight from the imgPath extra. Other images are looked up by their tmp file name in two local
 * folders; if neither has the file, it is downloaded on a background task with the stored auth
 * token while a spinner shows. The downloaded path comes back on the main thread and is shown only
 * if the spinner is still up. onResume hands this activity's context to the notification handler,
 * and onPause sets it back to null.
 */
package com.elrelio.beam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import app.util.ApiClient;

import com.elrelio.beam.broadcast.OneSignalNotificationHandler;
import com.elrelio.beam.customViews.ZoomableImageView;
import com.facebook.appevents.AppEventsLogger;
import com.onesignal.OneSignal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

//Activity for viewing sent and received image
public class ViewImage extends Activity implements View.OnTouchListener {
	ProgressDialog progressDialog;
	DisplayMetrics displayMetrics;
	String logTag = "Beam_App";
	Context context = this;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	Matrix tempMatrix = new Matrix();
	int mode = 0;
	boolean isDragging = false;
	boolean isScaling = false;
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	float currentScale = 1;
	String[] extras = null;
	int pendingIndex = -1;
	boolean isMine;
	private int barSize;
	private int statusBarHeight;
	String sender = null;
	boolean isQr = false;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra("imgPath");

		String tmp = null;
		// The mere presence of the QR extra selects QR mode, whatever its value.
		if (getIntent().hasExtra("QR")) {
			isQr = true;
		}

		// tmp and isMine are read only outside QR mode; in QR mode, isMine stays false.
		if (!isQr) {
			tmp = getIntent().getStringExtra("tmp");
			isMine = getIntent().getBooleanExtra("isMine", false);

		}

		// The bar sizes stay 0 when the extras are absent.
		if (getIntent().hasExtra("barSize"))
			barSize = getIntent().getIntExtra("barSize", 0);
		if (getIntent().hasExtra("statusBarHeight"))
			statusBarHeight = getIntent().getIntExtra("statusBarHeight", 0);

		setContentView(R.layout.viewimage);

		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Own images and the QR image open from imgPath. Others are found by the tmp name: first in
		// the app's album folder, then in the shared /beam folder, else downloaded.
		if (isMine || isQr) {
			showImage(url);
		} else {

			if (getIntent().hasExtra("sender")) {
				sender = getIntent().getStringExtra("sender");
			}

			url = context.getExternalFilesDir(null) + "/beam/album/" + tmp;
			File f = new File(url);
			if (!f.exists()) {
				url = Environment.getExternalStorageDirectory() + "/beam/" + tmp;
				f = new File(url);
			}

			// Neither folder has the file, so it is downloaded into the album folder.
			if (!f.exists()) {
				ImageDownloadTask idt = new ImageDownloadTask();
				progressDialog = new ProgressDialog(ViewImage.this, ProgressDialog.THEME_HOLO_LIGHT);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setTitle(R.string.wait);
				progressDialog.setMessage(getString(R.string.vi_dl_image));
				progressDialog.show();
				// Only the file name is passed; the task builds both the remote URL and the local
				// path from it.
				idt.execute(new String[] { tmp });
			} else {
				showImage(url);
			}
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		OneSignalNotificationHandler oneSignal = OneSignalNotificationHandler.getInstance();
		if (oneSignal != null) {
			// The handler gets this context while the activity is visible; onPause resets it to
			// null.
			oneSignal.init(context);
		}
		OneSignal.onResumed();
		AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			OneSignal.onPaused();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

		OneSignalNotificationHandler oneSignal = OneSignalNotificationHandler.getInstance();
		if (oneSignal != null) {
			oneSignal.init(null);
		}

	}

	/**
	 * A raw AsyncTask, so the parameters and the result are typed as Object and cast on both
	 * sides.
	 */
	class ImageDownloadTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast holds because execute receives a String[], which becomes the varargs array
			// itself.
			return downloadImage((String[]) params);
		}

		@Override
		protected void onPostExecute(final Object param) {
			onDownloadFinished((String) param);
		}

		// Downloads the image into the album folder and returns its path, or
		// null on failure
		protected String downloadImage(String... params) {
			String path = null;
			ApiClient client = new ApiClient(context);
			String token = client.getAuthToken();
			String urlString = "https://storage101.ord1.clouddrive.com/v1/MossoCloudFS_ACCOUNT_ID/beamfile/" + params[0];
			try {
				File dir = new File(context.getExternalFilesDir(null) + "/beam/album/");
				File f = new File(context.getExternalFilesDir(null) + "/beam/album/" + params[0]);
				// Names whose canonical path leaves the album folder, such as "../x.jpg", return
				// null before any request is made.
				if (!isInsideDir(dir, f)) {
					return null;
				}
				URL url = new URL(urlString);
				HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// The stored auth token goes in the X-Auth-Token header.
				urlConnection.setRequestProperty("X-Auth-Token", token);
				urlConnection.setDoInput(true);
				urlConnection.connect();

				InputStream imageStream = urlConnection.getInputStream();
				// The folder is created only after the response stream has opened.
				dir.mkdirs();
				OutputStream outStream = new FileOutputStream(f);
				byte buffer[] = new byte[1024];
				int c;
				// Copies in 1024-byte chunks until read returns -1 at the end of the stream.
				while ((c = imageStream.read(buffer)) != -1)
					outStream.write(buffer, 0, c);
				outStream.flush();
				outStream.close();
				// Registers the new file with the media scanner as a JPEG so that gallery apps can
				// list it.
				MediaScannerConnection.scanFile(getApplicationContext(), new String[] { f.getPath() }, new String[] {
						"image/jpeg", }, null);

				path = f.getAbsolutePath();
			} catch (Exception e) {
				// Any failure is logged and leaves path null, which showImage turns into an error
				// toast.
				e.printStackTrace();
			}

			return path;

		}

		private boolean isInsideDir(File dir, File f) throws IOException {
			String base = dir.getCanonicalPath() + File.separator;
			// The trailing separator stops a sibling folder like "album2" from matching the
			// "album" prefix.
			return f.getCanonicalPath().startsWith(base);
		}

		protected void onDownloadFinished(String param) {

			try {
				// If the dialog is already gone, the result is dropped and nothing is shown.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					showImage(param);
				}
			} catch (final Exception e) {
			} finally {
				// Cleared in every case, so a later check sees no pending download.
				progressDialog = null;
			}
		}
	}

	private void showImage(String url) {
		// A null path, for example from a failed download, shows an error toast and closes the
		// activity.
		if (url != null) {

			if (sender != null && extras == null) {
			}

			// Fresh matrices for each image shown.
			matrix = new Matrix();
			savedMatrix = new Matrix();
			tempMatrix = new Matrix();

			Display display = getWindowManager().getDefaultDisplay();

			displayMetrics = getResources().getDisplayMetrics();
			// Fills displayMetrics with the real display size, which sets the size the image is
			// loaded at.
			display.getMetrics(displayMetrics);

			ZoomableImageView imageView = (ZoomableImageView) findViewById(R.id.imageView123);
			imageView.loadImage(url, sender, isMine, displayMetrics.widthPixels, displayMetrics.heightPixels);

			imageView.setVisibility(View.VISIBLE);
		} else {
			Toast t = Toast.makeText(this, R.string.vi_error_image, Toast.LENGTH_LONG);
			t.setGravity(Gravity.TOP, 0, 200);
			t.show();
			finish();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Returns false, so touch events are not consumed here.
		return false;
	}
}
