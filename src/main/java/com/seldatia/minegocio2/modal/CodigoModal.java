/*
 * Dialog that displays a QR bitmap with its clave and can share an image file. The view is
 * inflated and wired once in the constructor. show(clave, qr) fills it before opening, and the
 * share button sends the temp PNG from ImageTools through the system chooser.
 */
package com.seldatia.minegocio2.modal;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;

import java.io.File;

/**
 * Shows an item's QR code with its clave. The share button sends the PNG that the caller wrote
 * to ImageTools.getTemp(activity, 1) before calling show.
 */
public class CodigoModal extends AlertDialog implements View.OnClickListener {
    private final ImageView imgCodigo;
    private final TextView labClave;

    public CodigoModal(Activity activity) {
        super(activity);
        // Inflated with a null root because the AlertDialog owns the view passed to setView.
        View view = LayoutInflater.from(activity).inflate(R.layout.view_codigo, null, false);
        imgCodigo = view.findViewById(R.id.imgCodigo);
        labClave = view.findViewById(R.id.labClave);
        view.findViewById(R.id.btnShare).setOnClickListener(this);
        setView(view);
    }

    /**
     * Use this overload rather than plain show(), which would open with whatever image and text
     * were set last.
     */
    public void show(String clave, Bitmap qr) {
        imgCodigo.setImageBitmap(qr);
        labClave.setText(clave);
        super.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnShare) {
            // Only locates the file; its content is whatever was written there before show.
            File file = ImageTools.getTemp(getContext(), ImageTools.PNG_FORMAT);
            //Para versiones superiores a Android Marshmallow se debe utilizar un proveedor de contenido
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(getContext(), "com.seldatia.minegocio2.fileprovider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("image/png");
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // Any failure to start the chooser, such as no activity able to handle it, ends in
                // an alert instead of a crash.
                getContext().startActivity(Intent.createChooser(intent, ""));
            } catch (Exception ex) {
                Mensaje.alert(getContext(), R.string.error_accion, null);
            }
        }
    }
}
