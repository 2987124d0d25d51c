/*
 * Dialog for entering a client through a required name field and five optional text fields. show
 * clears the fields, displays the dialog and sizes its window by device type. Done checks that the
 * name is filled and hands a new Cliente to the AddClienteResult callback. The import button
 * instead closes the dialog and calls importarCliente.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class ClienteAddModal extends AlertDialog implements View.OnClickListener {

    private final TextInputLayout inputNombre;
    private final TextInputEditText txtNombre;
    private final TextInputEditText txtAlias;
    private final TextInputEditText txtTelefono;
    private final TextInputEditText txtCorreo;
    private final TextInputEditText txtInfo;
    private final TextInputEditText txtDireccion;
    private final FloatingActionButton btnImportContacto;

    /**
     * Callback set by each show call; it stays null until show(AddClienteResult) has run.
     */
    private AddClienteResult addClienteResult;

    public ClienteAddModal(@NonNull Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_cliente_add,null,false);
        inputNombre = view.findViewById(R.id.inputNombre);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtAlias = view.findViewById(R.id.txtAlias);
        txtTelefono = view.findViewById(R.id.txtTelefono);
        txtCorreo = view.findViewById(R.id.txtCorreo);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtDireccion = view.findViewById(R.id.txtDireccion);
        btnImportContacto = view.findViewById(R.id.btnImport);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        btnImportContacto.setOnClickListener(this);

        setView(view);
    }

    /**
     * Uses FloatingActionButton show and hide, which animate the change instead of setting
     * visibility directly.
     */
    public void buttonImportContactoVisible(boolean visible) {
        if(visible) btnImportContacto.show();
        else btnImportContacto.hide();
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id  == R.id.btnDone){

            // A null or blank name, as judged by ValidarInput.isEmpty, marks the field as required
            // and keeps the dialog open.
            if(txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
                inputNombre.setError(getContext().getText(R.string.obligatorio));
                return;
            }

            // Clears an error left from an earlier failed attempt.
            inputNombre.setErrorEnabled(false);

            // Without a callback, the dialog stays open and nothing is created.
            if(addClienteResult != null) {

                super.dismiss();

                // The new Cliente carries id -1L and the untrimmed text of each field; only the
                // name is checked.
                addClienteResult.addClienteResult(new Cliente(
                        -1L,
                        txtNombre.getText().toString(),
                        txtAlias.getText().toString(),
                        txtTelefono.getText().toString(),
                        txtCorreo.getText().toString(),
                        txtInfo.getText().toString(),
                        txtDireccion.getText().toString()
                ));
            }
        }else if(id == R.id.btnImport) {
            super.dismiss();
            addClienteResult.importarCliente();
        }
    }


    public void show(AddClienteResult addClienteResult){
        this.addClienteResult = addClienteResult;

        // The dialog instance is reused, so every show clears the fields to avoid leftovers from
        // the previous client.
        txtNombre.setText(null);
        txtAlias.setText(null);
        txtCorreo.setText(null);
        txtInfo.setText(null);
        txtTelefono.setText(null);
        txtDireccion.setText(null);

        super.show();

        // Sizing runs after super.show(); without a window, the dialog keeps its default size.
        if(getWindow() == null) return;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // A tipo_device value of 1 gets 90% of screen width and 80% of height, and any other value
        // gets 70% of both. For example, a 1080 by 1920 pixel screen gives 972 by 1536 in the
        // first case.
        if(getContext().getResources().getInteger(R.integer.tipo_device) == 1 ){
            lp.width = (int) ( getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            lp.height = (int) ( getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
        }else {
            lp.width = (int) ( getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            lp.height = (int) ( getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
        }

        getWindow().setAttributes(lp);

    }

    public interface AddClienteResult {
        void addClienteResult(@NonNull  Cliente cliente);
        void importarCliente();
    }
}
