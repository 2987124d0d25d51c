/*
 * Dialog for recording one attendance entry for a date. The user picks one of four type labels,
 * adds free text, then saves or deletes. show loads the entry and highlights its type, and the
 * label clicks keep at most one label colored while tracking the chosen code in tipo. The done and
 * delete buttons dismiss the dialog before calling save or delete on the Asistencia model. Results
 * go back through OnAsistenciaResult; a failed save or delete shows an error alert instead.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Asistencia;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;

public class AsistenciaAddModal extends AlertDialog implements View.OnClickListener{

    private final TextView labFecha;
    private final TextView labAsistencia;
    private final TextView labFalta;
    private final TextView labRetardo;
    private final TextView labOtro;
    private final EditText txtInfo;
    private final FechaFormato fechaFormato;

    /**
     * Selected type code: 10, 20, 30 or 40, matching labAsistencia, labFalta, labRetardo and
     * labOtro; it is 0 when none is chosen.
     */
    private int tipo;
    private Asistencia asistencia;
    private OnAsistenciaResult listener;


    public AsistenciaAddModal(@NonNull Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_add_asistencia,null,false);
        labFecha = view.findViewById(R.id.labFecha);
        labAsistencia = view.findViewById(R.id.labAsistencia);
        labFalta = view.findViewById(R.id.labFalta);
        labRetardo = view.findViewById(R.id.labRetardo);
        labOtro = view.findViewById(R.id.labOtro);
        txtInfo = view.findViewById(R.id.txtInfo);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnDelete).setOnClickListener(this);
        labAsistencia.setOnClickListener(this);
        labFalta.setOnClickListener(this);
        labRetardo.setOnClickListener(this);
        labOtro.setOnClickListener(this);

        fechaFormato = FechaFormato.getInstance();

        setView(view);
    }

    /**
     * Use this instead of plain show(), because it sets the listener and entry that onClick relies
     * on; asistencia is dereferenced here, so it must not be null.
     */
    public void show(String fecha, Asistencia asistencia,  OnAsistenciaResult listener){
        this.listener = listener;
        this.asistencia = asistencia;
        // Clears any highlight left from an earlier showing of this reused dialog before the new
        // entry's type is applied.
        resetTipoUI();

        // The raw date string is kept in the tag for saving, while the label shows a formatted
        // copy cut to its first 10 characters.
        labFecha.setTag(fecha);
        fecha = fechaFormato.formatSimpleShow(fecha);
        if(fecha.length() > 10 )fecha =  fecha.substring(0,10);
        labFecha.setText(fecha);

        txtInfo.setText(asistencia.getInfo());

        // A type outside 10, 20, 30 and 40 leaves every label grey and tipo at 0.
        switch (asistencia.getTipo()){
            case  10:
                labAsistencia.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorVerde));
                this.tipo = 10;
                break;
                case 20:
                    labFalta.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRojo));
                    this.tipo = 20;
                break;
            case 30:
                labRetardo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAmarillo));
                this.tipo = 30;
                break;
            case 40:
                labOtro.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMoradoLigero));
                this.tipo = 40;
                break;
        }

        super.show();
    }

    public void resetTipoUI(){
        tipo = 0;
        labAsistencia.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
        labFalta.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
        labRetardo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
        labOtro.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorGris));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();

        if(id == R.id.btnDone){
            // Builds a fresh Asistencia that keeps the original id and employee but takes the raw
            // date from the tag, the currently selected tipo and the trimmed text.
            asistencia = new Asistencia(asistencia.getId(),labFecha.getTag().toString(), asistencia.getEmpleado(), tipo,txtInfo.getText().toString().trim());

            // The dialog closes before saving, so a failed save is reported by a separate alert
            // rather than by keeping the dialog open.
            super.dismiss();

            if(asistencia.save(getContext())){
                listener.onAsistenciaDone(asistencia);
            }else {
                Mensaje.alert(getContext(),R.string.error_guardar,null);
            }
        }else if (id == R.id.btnDelete){

            if(asistencia == null) {
                super.dismiss();
                return;
            }

            super.dismiss();

            if(asistencia.delete(getContext())) {
                listener.onAsistenciaDelete(asistencia);
            } else {
                Mensaje.alert(getContext(),R.string.error_guardar,null);
            }
        }else if (id == R.id.labAsistencia){
            // Each type label first greys all four, then colors itself, so only the tapped type
            // stays highlighted.
            resetTipoUI();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorVerde));
            this.tipo = 10;
        }else if(id == R.id.labFalta){
            resetTipoUI();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorRojo));
            this.tipo = 20;
        }else if(id == R.id.labRetardo){
            resetTipoUI();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAmarillo));
            this.tipo = 30;
        }else if(id == R.id.labOtro){
            resetTipoUI();
            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorMoradoLigero));
            this.tipo = 40;
        }
    }


    /**
     * Receives the saved entry after a successful save, or the deleted entry after a successful
     * delete.
     */
    public interface OnAsistenciaResult {
        void onAsistenciaDone(Asistencia asistencia);
        void onAsistenciaDelete(Asistencia asistencia);
    }


}
