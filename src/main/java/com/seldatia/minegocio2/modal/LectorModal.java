/*
 * Runs a camera barcode scanner in a dialog that reads QR and CODE_39 codes continuously. Each
 * decoded text beeps and starts a TaskSearchItem. The task pauses the camera, passes the text to
 * the caller's OnResultScanner on the UI thread, shows the status label, then resumes scanning
 * after a delay that depends on the listener's answer. dismiss cancels any pending task, turns the
 * torch off and pauses the camera.
 */
package com.seldatia.minegocio2.modal;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.camera.CameraSettings;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LectorModal extends AlertDialog implements View.OnClickListener
{
    private final DecoratedBarcodeView barcodeView;
    private final BeepManager beepManager;
    private final TextView lab;
    private final ImageView btnFlash;
    private OnResultScanner listener;
    /**
     * Used to post the listener call onto the UI thread from the background task.
     */
    private final Activity activity;

    /**
     * Holds the most recent lookup task so dismiss can cancel it.
     */
    private TaskSearchItem taskSearchItem;

    public LectorModal(Activity activity)
    {
        super(activity);

        View view = LayoutInflater.from(activity).inflate(R.layout.view_lector, null, false);
        barcodeView = view.findViewById(R.id.barcode_scanner);
        btnFlash = view.findViewById(R.id.btnFlash);
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Applies any scan settings carried by the activity's intent before the camera settings
        // below.
        barcodeView.initializeFromIntent(activity.getIntent());
        barcodeView.decodeContinuous(callback);
        // Clears the library's default prompt text.
        barcodeView.setStatusText("");
        CameraSettings cameraSettings = barcodeView.getCameraSettings();
        if(AppConfig.getScannerCamaraFrontal(activity)){cameraSettings.setRequestedCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT);}
        barcodeView.setCameraSettings(cameraSettings);
        this.activity = activity;
        lab = view.findViewById(R.id.lab);
        lab.setVisibility(View.GONE);
        beepManager = new BeepManager(activity);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        btnFlash.setOnClickListener(this);
        // The tag records torch state: 0 means off, 1 means on.
        btnFlash.setTag(0);

        setView(view);
    }

    @Override
    public void cancel()
    {
        super.cancel();

    }

    public void show(OnResultScanner listener)
    {
        this.listener = listener;
        // INVISIBLE, unlike the GONE set in the constructor, keeps the label's space while it is
        // hidden between scans.
        lab.setVisibility(View.INVISIBLE);
        barcodeView.resume();
        super.show();
    }

    @Override
    public void dismiss()
    {
        // A cancelled task skips onPostExecute, so it cannot resume the camera after the dialog
        // closes.
        if(taskSearchItem != null) taskSearchItem.cancel(true);

        barcodeView.setTorchOff();
        // Resets the toggle so the next show starts with the torch off.
        btnFlash.setTag(0);
        btnFlash.setImageResource(R.drawable.flash_on_white_24dp);
        barcodeView.pause();
        super.dismiss();
        Log.d("traza", "dimiss");
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.btnBack)
        {
            dismiss();
        }
        else if(view.getId() == R.id.btnFlash)
        {
            if(Integer.parseInt(view.getTag().toString()) == 0)
            {
                btnFlash.setImageResource(R.drawable.flash_off_white_24dp);
                btnFlash.setTag(1);
                barcodeView.setTorchOn();
            }
            else
            {
                btnFlash.setImageResource(R.drawable.flash_on_white_24dp);
                btnFlash.setTag(0);
                barcodeView.setTorchOff();
            }
        }
    }

    /**
     * Meant for the listener to set the status message; aviso selects red text with an error icon,
     * otherwise white text with a done icon, shown above the text.
     */
    public void setTextInfo(String info, boolean aviso)
    {
        lab.setText(info);
        lab.setTextColor(aviso ? Color.RED : Color.WHITE);
        lab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, aviso ? R.drawable.error_24dp : R.drawable.done_circle_24dp, 0, 0);
    }

    private final BarcodeCallback callback = new BarcodeCallback()
    {
        @Override
        public void barcodeResult(BarcodeResult result)
        {
            if (result.getText() == null) return;

            beepManager.playBeepSoundAndVibrate();
            taskSearchItem = new TaskSearchItem(result.getText());
            // execute runs onPreExecute at once on the UI thread, so the camera is paused before
            // another code is decoded.
            taskSearchItem.execute();
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {}
    };

    private class TaskSearchItem extends AsyncTask<Void, Void, Void>
    {
        private final String clave;
        /**
         * Written on the UI thread and read in the background only after the latch is released.
         */
        private boolean result;

        public TaskSearchItem(String clave){this.clave = clave;}

        @Override
        protected void onPreExecute()
        {
            barcodeView.pause();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            final CountDownLatch done = new CountDownLatch(1);
            activity.runOnUiThread(() ->{
                result = listener.resultScanListener(clave);
                lab.setVisibility(View.VISIBLE);
                done.countDown();
            });

            // The first sleep and the wait let the posted listener call finish before result is read;
            // the second keeps the message up 300 ms on success, 1500 ms on failure.
            try {Thread.sleep(500);}catch (InterruptedException e){e.printStackTrace();}
            try {done.await();}catch (InterruptedException e){e.printStackTrace();}
            try {Thread.sleep(result ? 300 : 1500);}catch (InterruptedException e){e.printStackTrace();}
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // Hides the message and restarts decoding for the next code.
            lab.setVisibility(View.INVISIBLE);
            barcodeView.resume();
        }
    }

    public interface OnResultScanner
    {
        /**
         * Returning true selects the short 300 ms pause before scanning resumes; false keeps the
         * message up for 1500 ms.
         */
        boolean resultScanListener(String clave);
    }
}
