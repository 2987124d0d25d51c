/*
 * Collects a supplier's name, company, phone, email, notes and address in a dialog and saves them
 * as a new Proveedor. show() sets the result callback, blanks the fields and sizes the window. The
 * done button checks the name, closes the dialog and saves, then passes the saved supplier to the
 * callback or shows an alert. The import button hands off to the callback's importContact instead.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ProveedorAddModal extends AlertDialog implements View.OnClickListener {
    private AddProveedorResult addProveedorResult;
    private final FloatingActionButton btnImportContacto;
    private final TextInputLayout inputNombre;
    private final TextInputEditText txtNombre, txtEmpresa, txtTelefono, txtCorreo, txtInfo, txtDireccion;

    public ProveedorAddModal(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_proveedor_add, null, false);

        inputNombre = view.findViewById(R.id.inputNombre);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtEmpresa = view.findViewById(R.id.txtEmpresa);
        txtTelefono = view.findViewById(R.id.txtTelefono);
        txtCorreo = view.findViewById(R.id.txtCorreo);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtDireccion = view.findViewById(R.id.txtDireccion);
        btnImportContacto = view.findViewById(R.id.btnImport);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        btnImportContacto.setOnClickListener(this);

        setView(view);
    }

    @Override
    public void onClick(View v) {
        // Both branches use the callback set by show(); import closes the dialog right after
        // handing off.
        switch (v.getId()) {
            case R.id.btnImport:
                addProveedorResult.importContact();
                super.dismiss();
                break;
            case R.id.btnDone:
                // Only the name is required; the other fields are saved as typed, blanks included.
                if (txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
                    inputNombre.setError(getContext().getText(R.string.obligatorio));
                    return;
                }
                // Clears an earlier error once the name is valid.
                inputNombre.setErrorEnabled(false);
                if (addProveedorResult != null) {
                    // Id -1 marks a supplier that is not yet stored.
                    Proveedor proveedor = new Proveedor(-1L, txtNombre.getText().toString(),
                            txtEmpresa.getText().toString(), txtTelefono.getText().toString(), txtCorreo.getText().toString(),
                            txtInfo.getText().toString(), txtDireccion.getText().toString());
                    // The dialog closes before saving, so the result or the alert appears after it
                    // has gone; the failure message says the email or phone is already registered.
                    super.dismiss();
                    if (proveedor.save(getContext())) {
                        addProveedorResult.addProveedorResult(proveedor);
                    } else {
                        Mensaje.alert(getContext(), R.string.error_correo_telefono_registrados, null);
                    }
                }
                break;
        }

    }

    /**
     * Uses the FloatingActionButton's own show and hide.
     */
    public void buttonImportContactoVisible(boolean visible) {
        if (visible) {
            btnImportContacto.show();
        } else {
            btnImportContacto.hide();
        }
    }

    public void show(AddProveedorResult addProveedorResult) {
        this.addProveedorResult = addProveedorResult;
        // Fields are blanked on every show because the same dialog instance is reused.
        txtNombre.setText(null);
        txtEmpresa.setText(null);
        txtCorreo.setText(null);
        txtInfo.setText(null);
        txtTelefono.setText(null);
        txtDireccion.setText(null);

        super.show();
        txtNombre.requestFocus();

        // Sizing happens after super.show() because the window is set up only then; without a
        // window the default size stays.
        if (getWindow() == null)
            return;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // When tipo_device is 1 the window takes 90% of the screen width and 80% of its height,
        // otherwise 70% of each; on a 1080 by 1920 pixel screen that is 972 by 1536, or 756 by
        // 1344.
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
        } else {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
        }
        getWindow().setAttributes(layoutParams);
    }

    /**
     * importContact is called from the import button, and addProveedorResult only after a
     * successful save.
     */
    public interface AddProveedorResult {
        void addProveedorResult(Proveedor proveedor);

        void importContact();
    }
}
