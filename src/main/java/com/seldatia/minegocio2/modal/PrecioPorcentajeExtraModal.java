/*
 * Shows a dialog where the user enters a percentage that raises or lowers a base price, with a
 * live preview of the resulting total. show stores the rounded base price in labPrecio's tag and
 * preloads the sign and the magnitude. Text edits and radio changes then rerun updateUI, which
 * reads that tag. Done sends the signed percentage through the listener, negative for a discount,
 * and closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PrecioPorcentajeExtraModal extends AlertDialog implements TextWatcher, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private TextView labPrecio;
    private EditText txtPorcentaje;
    private TextView labTotal,labTagForma;
    private TextView labTitulo;
    private FloatingActionButton btnDelete;
    private RadioGroup contentRad;
    private String moneda;
    private NumeroFormato numeroFormato;
    /**
     * Replaced on each show call; onClick relies on it having been set.
     */
    private ListenerDonePrecioPorcentajeExtra listenerDone;

    public PrecioPorcentajeExtraModal(@NonNull Context context) {
        super(context);
        View vista= LayoutInflater.from(context).inflate(R.layout.view_precio_porcentaje_extra,null,false);
        labPrecio=vista.findViewById(R.id.labCosto);
        txtPorcentaje=vista.findViewById(R.id.txtPorcentaje);
        labTotal=vista.findViewById(R.id.labTotal);
        labTitulo=vista.findViewById(R.id.labTitulo);
        btnDelete=vista.findViewById(R.id.btnDelete);
        contentRad=vista.findViewById(R.id.contentRad);
        labTagForma=vista.findViewById(R.id.labTagPorcentaje);
        txtPorcentaje.addTextChangedListener(this);
        moneda= AppConfig.getMoneda(context);
        numeroFormato=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        vista.findViewById(R.id.btnDone).setOnClickListener(this);
        contentRad.setOnCheckedChangeListener(this);
        super.setView(vista);
    }

    public void setTitulo(String titulo){
        labTitulo.setText(titulo);
    }

    /**
     * A null valor starts a new entry with discount preselected and an empty field.
     */
    public void show(double precio,Double valor,ListenerDonePrecioPorcentajeExtra listenerDone){
        this.listenerDone=listenerDone;
        precio=numeroFormato.getDoubleFormat(precio);
        labPrecio.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(precio)));
        // the base price is kept in the tag for the total calculation
        labPrecio.setTag(precio);
        txtPorcentaje.setHint(numeroFormato.formatoShow(0));
        // These check and setText calls can trigger updateUI, which casts the tag, so the tag must
        // be set first.
        if (valor==null){
            contentRad.check(R.id.radDescuento);
            txtPorcentaje.setText(null);
        }else {
            // The sign picks the radio button (zero counts as discount) and only the magnitude is
            // shown, e.g. 12.5 selects radAumento and fills in 12.5.
            contentRad.check(valor>0?R.id.radAumento:R.id.radDescuento);
            txtPorcentaje.setText(numeroFormato.formatoShow(Math.abs(valor)));
        }
        super.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateUI();
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.btnDone){
            // A non-numeric field closes the dialog without calling the listener.
            if (ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
                // A discount of 20 is sent as -20 after getDoubleFormat.
                double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
                listenerDone.donePrecioPorcentajeExtra(numeroFormato.getDoubleFormat(
                        multiplicador*Double.parseDouble(txtPorcentaje.getText().toString())));
            }
            super.dismiss();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        updateUI();
    }

    /**
     * Previews base × (1 ± percentage/100): base 200 with 10 gives 220 as an increase and 180 as a
     * discount. A non-numeric field shows the base unchanged.
     */
    private void updateUI(){
        if (ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
            double porcentaje= Double.parseDouble(txtPorcentaje.getText().toString())/100;
            double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
            labTotal.setText(String.format("%s%s",moneda,
                    numeroFormato.formatoShow(((double)labPrecio.getTag())*(1+(multiplicador*porcentaje)))));
        }else{
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow((double)labPrecio.getTag())));
        }
    }

    /**
     * Receives a signed percentage, negative for a discount.
     */
    public interface ListenerDonePrecioPorcentajeExtra{
        void donePrecioPorcentajeExtra(double valor);
    }
}
