/*
 * Shows a form dialog for entering a new employee and saving it. Each call to show(callback)
 * stores the callback, clears every field, opens the dialog and sizes its window to a share of the
 * screen. Pressing Done requires a name, builds an Empleado, saves it and, only when the save
 * succeeds, hands it to the callback and closes the dialog. Pressing Import closes the dialog and
 * lets the callback take over.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class EmpleadoAddModal extends AlertDialog implements View.OnClickListener {

    /**
     * Receives the result; it is replaced on each show call and is null before the first one.
     */
    private AddEmpleadoResult addEmpleadoResult;

    private TextInputLayout inputNombre;
    private TextInputEditText txtNombre, txtPuesto, txtSalario, txtTelefono, txtCorreo, txtInfo, txtDireccion;
    private SimpleNumeroFormato numeroFormato;

    public EmpleadoAddModal(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.view_empleado_add, null, false);

        inputNombre = v.findViewById(R.id.inputNombre);
        txtNombre = v.findViewById(R.id.txtNombre);
        txtPuesto = v.findViewById(R.id.txtPuesto);
        txtSalario = v.findViewById(R.id.txtSalario);
        txtTelefono = v.findViewById(R.id.txtTelefono);
        txtCorreo = v.findViewById(R.id.txtCorreo);
        txtInfo = v.findViewById(R.id.txtInfo);
        txtDireccion = v.findViewById(R.id.txtDireccion);

        v.findViewById(R.id.btnDone).setOnClickListener(this);
        v.findViewById(R.id.btnImport).setOnClickListener(this);

        TextView labTagMoneda = v.findViewById(R.id.labTagMoneda);
        labTagMoneda.setText(AppConfig.getMoneda(context));

        numeroFormato = SimpleNumeroFormato.getInstance();

        setView(v);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnDone:
                // The name is the only required field; when it is null or empty the layout shows
                // an error and the dialog stays open.
                if (txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
                    inputNombre.setError(getContext().getText(R.string.obligatorio));
                    return;
                }
                // Clears any error left by an earlier failed attempt.
                inputNombre.setErrorEnabled(false);

                // Without a callback, nothing is built or saved and the dialog stays open.
                if (addEmpleadoResult != null) {
                    // Salary is optional: text that isNumberParse accepts is parsed, passed
                    // through getDoubleFormat and parsed back into a Double, while any other text,
                    // such as "abc" or "", becomes null.
                    Empleado empleado = new Empleado(
                            -1L,
                            txtNombre.getText().toString(),
                            txtPuesto.getText().toString(),
                            ValidarInput.isNumberParse(txtSalario.getText().toString()) ?
                                    Double.valueOf(numeroFormato.getDoubleFormat(Double.parseDouble(txtSalario.getText().toString()))) : null,
                            txtTelefono.getText().toString(),
                            txtCorreo.getText().toString(),
                            txtInfo.getText().toString(),
                            txtDireccion.getText().toString()
                    );

                    // If the save returns false, a toast appears and the filled form stays open so
                    // the user can retry.
                    if (empleado.save(getContext())) {
                        addEmpleadoResult.addEmpleadoResult(empleado);
                        super.dismiss();
                    } else
                        Toast.makeText(getContext(), getContext().getString(R.string.error_guardar), Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.btnImport:
                // The dialog closes before the callback runs, so the callback can open other
                // screens without this form on top.
                super.dismiss();
                addEmpleadoResult.importarEmpleado();
                break;
        }
    }

    public void show(AddEmpleadoResult addEmpleadoResult) {
        this.addEmpleadoResult = addEmpleadoResult;

        // The same instance is reused, so values from the last employee must be wiped before
        // showing.
        txtNombre.setText(null);
        txtPuesto.setText(null);
        txtSalario.setText(null);
        txtCorreo.setText(null);
        txtInfo.setText(null);
        txtTelefono.setText(null);
        txtDireccion.setText(null);

        // The window is sized only after super.show(), and the sizing is skipped when there is no
        // window.
        super.show();

        if (getWindow() == null)
            return;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());

        // When the tipo_device resource is 1, the dialog takes 90% of the width and 80% of the
        // height, otherwise 70% of each; for example, a screen 1080 px wide gives 972 px or 756
        // px.
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
        } else {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
        }

        getWindow().setAttributes(layoutParams);
    }

    public interface AddEmpleadoResult {

        void addEmpleadoResult(Empleado empleado);

        void importarEmpleado();
    }
}
