/*
 * Checks that CodigoModal shows a code with its QR image and shares that image as a PNG. The test
 * writes the bitmap to the temp image file first, shows the dialog, then presses share and
 * inspects the chooser intent Robolectric records as started. The checks cover the label text,
 * that an image was set, the send action, the PNG type and the file provider authority of the
 * shared stream.
 */
package com.seldatia.minegocio2.modal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.ImageTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class CodigoModalTest {

    @Test
    public void muestraClaveYCompartePng() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // As the callers do: the QR bitmap is written to temp.png before show.
        Bitmap qr = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // Temp image 1 must already hold the PNG, because the share presses on that file and not
        // on the bitmap passed to show.
        try (OutputStream out = new FileOutputStream(ImageTools.getTemp(activity, 1))) {
            qr.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CodigoModal codigoModal = new CodigoModal(activity);
        codigoModal.show("ABC-123", qr);

        assertEquals("ABC-123", ((TextView) codigoModal.findViewById(R.id.labClave)).getText().toString());
        assertNotNull(((ImageView) codigoModal.findViewById(R.id.imgCodigo)).getDrawable());

        codigoModal.findViewById(R.id.btnShare).performClick();
        // Share opens a chooser that wraps the actual ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out through the app's FileProvider, so the stream URI carries its
        // authority rather than a file path.
        assertEquals("com.seldatia.minegocio2.fileprovider", uri.getAuthority());
    }
}
