/*
 * Runs a camera scanner that decodes QR and Code 39 continuously. Each scanned text is looked up
 * in an item list that loads in the background at startup. Each result beeps and starts a
 * TaskSearchItem. The task pauses the camera, shows the code and whether a matching clave exists,
 * waits 1.2 s, then hides the overlay and resumes scanning. If the list fails to load, the
 * activity closes with a toast.
 */
package com.seldatia.minegocio2;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.seldatia.minegocio2.modelo.Item;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import java.util.Arrays;
import java.util.List;

public class ScannerContinuousActivity extends AppCompatActivity {

	private DecoratedBarcodeView barcodeView;
	private BeepManager beepManager;
	private BarcodeCallback callback = new BarcodeCallback() {
		@Override
		public void barcodeResult(BarcodeResult result) {
			// Results without text are ignored.
			if (result.getText() == null) {
				return;
			}

			barcodeView.setStatusText(result.getText());
			beepManager.playBeepSoundAndVibrate();
			// Only the latest task is kept in this field, so onPause can cancel only that one.
			taskSearchItem = new TaskSearchItem(result.getText());
			taskSearchItem.execute();
		}

		@Override
		public void possibleResultPoints(List<ResultPoint> resultPoints) {
		}
	};
	private TaskSearchItem taskSearchItem;
	private FrameLayout content;
	private TextView lab;
	private ProgressDialog progressDialog;
	private List<Item> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scanner_continuouss);

		barcodeView = findViewById(R.id.barcode_scanner);
		// Decoding is limited to these two formats.
		List<BarcodeFormat> list = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
		barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(list));
		barcodeView.initializeFromIntent(getIntent());
		barcodeView.decodeContinuous(callback);
		content = findViewById(R.id.content);
		lab = findViewById(R.id.lab);
		// The result overlay stays hidden until the first scan.
		content.setVisibility(View.GONE);

		beepManager = new BeepManager(this);
		progressDialog = new ProgressDialog(this);
		// The user cannot dismiss the dialog while the item list is loading.
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		loadInfoTask();
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cancel(true) interrupts the task's sleep.
		if (taskSearchItem != null) taskSearchItem.cancel(true);
		barcodeView.pause();
	}

	public void triggerScan(View view) {
		barcodeView.decodeSingle(callback);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The scanner view handles keys first (volume up and down switch the torch); other keys
		// fall back to the default handling.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	private class TaskSearchItem extends AsyncTask<Void, Void, Void> {
		private String clave;

		public TaskSearchItem(String clave) {
			this.clave = clave;
		}

		@Override
		protected void onPreExecute() {
			content.setVisibility(View.VISIBLE);
			lab.setVisibility(View.GONE);
			// Pausing the camera stops new scans from starting while a result is on screen.
			barcodeView.pause();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Item item = null;
			// Linear search for an exact, case-sensitive clave match. If items is still null
			// because loading has not finished, the code is reported as not found.
			if (items != null) for (Item it : items) {
				if (it.getClave() != null && it.getClave().equals(clave)) {
					item = it;
					break;
				}
			}
			Item finalItem = item;
			// Views may only be changed on the UI thread, hence runOnUiThread.
			runOnUiThread(() -> {
				lab.setVisibility(View.VISIBLE);
				lab.setText(String.format("%s\n\n%s", clave, finalItem == null ? "++No s encontro" : "#3"));
			});
			try {
				// Keeps the result visible for 1.2 s before onPostExecute hides it.
				Thread.sleep(1200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// INVISIBLE, unlike GONE, keeps the overlay's layout space.
			content.setVisibility(View.INVISIBLE);
			barcodeView.resume();
		}
	}

	// loadInfoTask se ejecutara en un hilo secundario que no afectara cuando se abra la aplicacion...
	@SuppressLint("StaticFieldLeak")
	private void loadInfoTask() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				progressDialog.show();
			}

			@Override
			protected Void doInBackground(Void... voids) {
				// items is assigned off the UI thread. Searches that run before this completes see
				// null.
				items = Item.getAllShort(ScannerContinuousActivity.this);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				progressDialog.dismiss();
				// A null list means the load failed, so the screen closes.
				if (items == null) {
					finish();
					Toast.makeText(ScannerContinuousActivity.this, "sin eleem", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
