/*
 * Shows a contact card dialog for a customer (Cliente) or a supplier (Proveedor), with buttons to
 * call, e-mail or message the person through WhatsApp or WhatsApp Business. The constructor wires
 * the buttons once. For each WhatsApp app it either loads the app icon from the package manager
 * and registers the click listener, or hides the button when the package is not installed.
 * show(Modelo) stores the person in a field, fills the texts and hides buttons whose phone or
 * e-mail is empty. onClick later reads that same field to pick the number or address, passes it to
 * IntentComun and dismisses the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.Modelo;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.ValidarInput;

public class InfoPersonModal extends AlertDialog implements View.OnClickListener{
    private TextView labNombre, labAlias, labDireccion, labInfo;
    private ImageButton btnTelefono, btnCorreo;
    private ImageView btnWhatsApp, btnWhatsAppBu;

    /**
     * Set by show and read by onClick; if it is still null, a click matches no branch and only
     * dismisses the dialog.
     */
    private Modelo person;

    public InfoPersonModal(Context context) {
        super(context);

        // Inicalizo componentes del dialog
        //---------------------------------

        View dialogView = LayoutInflater.from(context).inflate(R.layout.view_info_cliente, null, false);

        labNombre = dialogView.findViewById(R.id.labNombre);
        labAlias = dialogView.findViewById(R.id.labAlias);
        labInfo = dialogView.findViewById(R.id.labInfo);
        labDireccion = dialogView.findViewById(R.id.labDireccion);
        btnTelefono = dialogView.findViewById(R.id.btnTelefono);
        btnCorreo = dialogView.findViewById(R.id.btnCorreo);

        btnWhatsApp = (ImageView) dialogView.findViewById(R.id.btnWhats);
        btnWhatsAppBu = (ImageView) dialogView.findViewById(R.id.btnWhatsBu);

        btnTelefono.setOnClickListener(this);
        btnCorreo.setOnClickListener(this);

        // getApplicationIcon throws NameNotFoundException when the package is not installed; the
        // catch hides the button and leaves it without a listener, and show later uses that as the
        // sign that the app is missing.
        try {
            Drawable icon = getContext().getPackageManager().getApplicationIcon("com.whatsapp.w4b");
            btnWhatsAppBu.setImageDrawable(icon);
            btnWhatsAppBu.setOnClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            btnWhatsAppBu.setVisibility(View.GONE);
            Log.d("traza","ca w");
        }

        try {
            Drawable iconW = getContext().getPackageManager().getApplicationIcon("com.whatsapp");
            btnWhatsApp.setImageDrawable(iconW);
            btnWhatsApp.setOnClickListener(this);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("traza","ca wb");
            btnWhatsApp.setVisibility(View.GONE);
            e.printStackTrace();
        }
        setView(dialogView);

    }

    /**
     * If obj is neither Cliente nor Proveedor, the texts and the e-mail button keep their state
     * from the previous call, while the phone and WhatsApp buttons keep the visibility just reset.
     */
    public void show(Modelo obj) {

        person = obj;
        // The phone button is reset to VISIBLE here; each WhatsApp button is shown again when its
        // app was found in the constructor (it then has a click listener).
        btnTelefono.setVisibility(View.VISIBLE);
        btnWhatsApp.setVisibility(btnWhatsApp.hasOnClickListeners() ? View.VISIBLE : View.GONE);
        btnWhatsAppBu.setVisibility(btnWhatsAppBu.hasOnClickListeners() ? View.VISIBLE : View.GONE);

        if (person instanceof Cliente) {
            Cliente cliente = (Cliente) obj;

            labNombre.setText(cliente.getNombre());
            labAlias.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            labAlias.setText(ValidarInput.isEmpty(cliente.getAlias()) ? getContext().getString(R.string.sin_alias): cliente.getAlias());
            labDireccion.setText(ValidarInput.isEmpty(cliente.getDireccion()) ? getContext().getString(R.string.sin_informacion): cliente.getDireccion());
            labInfo.setText(ValidarInput.isEmpty(cliente.getInfo()) ? getContext().getString(R.string.sin_informacion): cliente.getInfo());

            // Without a phone number all three phone-based actions are hidden together; with a
            // number, each WhatsApp button keeps the visibility set above from app availability.
            if (ValidarInput.isEmpty(cliente.getTelefono())){
                btnTelefono.setVisibility(View.GONE);
                btnWhatsApp.setVisibility(View.GONE);
                btnWhatsAppBu.setVisibility(View.GONE);
            }
            // The e-mail button is not reset at the top of show, so each branch sets its
            // visibility explicitly.
            btnCorreo.setVisibility(ValidarInput.isEmpty(cliente.getCorreo()) ? View.GONE: View.VISIBLE);

        } else if (person instanceof Proveedor) {
            Proveedor proveedor = (Proveedor) obj;

            labNombre.setText(proveedor.getNombre());
            // For suppliers the alias row shows the company with a business icon; this drawable is
            // cleared when a Cliente is shown afterwards.
            labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_business_black_18, 0, 0, 0);
            labAlias.setText(ValidarInput.isEmpty(proveedor.getEmpresa()) ? getContext().getString(R.string.sin_informacion): proveedor.getEmpresa());
            labDireccion.setText(ValidarInput.isEmpty(proveedor.getDireccion()) ? getContext().getString(R.string.sin_informacion): proveedor.getDireccion());
            labInfo.setText(ValidarInput.isEmpty(proveedor.getInfo()) ? getContext().getString(R.string.sin_informacion): proveedor.getInfo());

            if (ValidarInput.isEmpty(proveedor.getTelefono())){
                btnTelefono.setVisibility(View.GONE);
                btnWhatsApp.setVisibility(View.GONE);
                btnWhatsAppBu.setVisibility(View.GONE);
            }
            btnCorreo.setVisibility(ValidarInput.isEmpty(proveedor.getCorreo()) ? View.GONE: View.VISIBLE);

        }
        super.show();
    }

    /**
     * One listener serves all four buttons, so it dispatches by view id; each branch reads the
     * number or address from the current person, which is the object passed to the last show call.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnTelefono) {

            if (person instanceof Cliente) {
                IntentComun.intentMarcar(getContext(), ((Cliente) person).getTelefono());
            } else if (person instanceof Proveedor) {
                IntentComun.intentMarcar(getContext(), ((Proveedor) person).getTelefono());
            }

        } else if (v.getId() == R.id.btnCorreo) {
            if (person instanceof Cliente) {
                // The address goes into a one-element recipient array, with an empty string as the
                // third argument.
                IntentComun.intentEmail(getContext(),
                        new String[]{((Cliente) person).getCorreo()},
                        "");
            } else if (person instanceof Proveedor) {
                IntentComun.intentEmail(getContext(),
                        new String[]{((Proveedor) person).getCorreo()},
                        "");
            }

        } else if (v.getId() == R.id.btnWhats) {
            if (person instanceof Cliente) {
                IntentComun.intenWhatsApp(getContext(),
                        ((Cliente) person).getTelefono());
            } else if (person instanceof Proveedor) {
                IntentComun.intenWhatsApp(getContext(),
                        ((Proveedor) person).getTelefono());
            }

        } else if (v.getId() == R.id.btnWhatsBu) {
            if (person instanceof Cliente) {
                IntentComun.intenWhatsAppBussines(getContext(),
                        ((Cliente) person).getTelefono());
            } else if (person instanceof Proveedor) {
                IntentComun.intenWhatsAppBussines(getContext(),
                        ((Proveedor) person).getTelefono());
            }

        }

        // Every click closes the dialog after its intent call, including a click that matched no
        // person type.
        super.dismiss();
    }
}
