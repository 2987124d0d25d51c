// Stand-in for uCrop's UCropActivity (com.github.yalantis:ucrop), not the library: no UI. It reads the
// source image, scales it down to fit the max result size (keeping the aspect ratio), writes it to the
// destination uri and finishes with RESULT_OK, or RESULT_CANCELED when that fails.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri input = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        Uri output = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        int maxX = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0);
        int maxY = intent.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
        String formatName = intent.getStringExtra(UCrop.EXTRA_COMPRESSION_FORMAT_NAME);
        Bitmap.CompressFormat format = formatName == null ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.valueOf(formatName);
        int quality = intent.getIntExtra(UCrop.EXTRA_COMPRESSION_QUALITY, 90);
        boolean ok = false;
        try {
            // The whole image is decoded before writing: source and destination may be the same file.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            if (maxX > 0 && maxY > 0) {
                while (bounds.outWidth / (decode.inSampleSize * 2) >= maxX
                        && bounds.outHeight / (decode.inSampleSize * 2) >= maxY) {
                    decode.inSampleSize *= 2;
                }
            }
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(input)) {
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            }
            if (bitmap != null) {
                if (maxX > 0 && maxY > 0 && (bitmap.getWidth() > maxX || bitmap.getHeight() > maxY)) {
                    float escala = Math.min((float) maxX / bitmap.getWidth(), (float) maxY / bitmap.getHeight());
                    int ancho = Math.max(1, Math.round(bitmap.getWidth() * escala));
                    int alto = Math.max(1, Math.round(bitmap.getHeight() * escala));
                    bitmap = Bitmap.createScaledBitmap(bitmap, ancho, alto, true);
                }
                try (OutputStream out = getContentResolver().openOutputStream(output, "wt")) {
                    ok = bitmap.compress(format, quality, out);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e("UCropActivity", "No se pudo procesar " + input, e);
        }
        if (ok) {
            // Only the output uri is returned, while uCrop also puts the result's width, height,
            // aspect ratio and crop offsets in this intent.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } else {
            // Failure gives RESULT_CANCELED with no data, unlike uCrop, which returns
            // UCrop.RESULT_ERROR with the Throwable in UCrop.EXTRA_ERROR.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
