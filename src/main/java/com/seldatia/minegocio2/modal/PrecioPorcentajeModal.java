/*
 * Shows a dialog that applies a percentage to a price. show() displays the rounded price and any
 * starting percentage, and the text watcher recomputes the total as price × (1 ± percentage/100)
 * on every edit. The descuento flag picks the sign, so it should be set before show(). The rounded
 * price passes from show() to the watcher through the price label's tag. Done hands the typed
 * percentage to the done listener, Delete calls the delete listener, and both close the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PrecioPorcentajeModal extends AlertDialog implements TextWatcher, View.OnClickListener {

    private TextView labPrecio;
    private TextView labTotal;
    private TextView labTitulo;
    private FloatingActionButton btnDelete;

    private EditText txtPorcentaje;

    private ListenerDonePrecioPorcentaje listenerDone;
    private ListenerDeletePrecioPorcentaje listenerDelete;

    /**
     * When true the percentage lowers the price (factor 1 - p) instead of raising it; false until
     * setDescuento changes it.
     */
    private boolean descuento;

    private NumeroFormato numeroFormato;
    private String moneda;

    public PrecioPorcentajeModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_precio_porcentaje,null,false);

        labPrecio = view.findViewById(R.id.labCosto);
        txtPorcentaje = view.findViewById(R.id.txtPorcentaje);
        labTotal = view.findViewById(R.id.labTotal);
        labTitulo = view.findViewById(R.id.labTitulo);
        btnDelete = view.findViewById(R.id.btnDelete);

        txtPorcentaje.addTextChangedListener(this);

        moneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        btnDelete.setOnClickListener(this);

        descuento = false;
        setView(view);
    }

    public void setTitulo(String titulo){
        labTitulo.setText(titulo);
    }

    public boolean isDescuento() {
        return descuento;
    }

    public void setDescuento(boolean descuento) {
        this.descuento = descuento;
    }

    /**
     * Listeners are replaced on every call, so one instance can be reused for different prices.
     */
    public void show(double precio, Double porcentaje, ListenerDonePrecioPorcentaje listenerDone, ListenerDeletePrecioPorcentaje listenerDelete){
        this.listenerDone = listenerDone;
        this.listenerDelete = listenerDelete;

        double p = numeroFormato.getDoubleFormat(precio);

        labPrecio.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(p)));
        // The price is kept in the tag for afterTextChanged to read, and it must be set before the
        // setText calls below because each of them fires the watcher.
        labPrecio.setTag(p);

        txtPorcentaje.setHint(numeroFormato.formatoShow(0.0));
        // A null or zero percentage leaves the field empty, so the hint shows zero and the total
        // equals the price.
        if(porcentaje == null || porcentaje == 0){
            txtPorcentaje.setText(null);
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow((double)labPrecio.getTag())));
        }else {
            Double _porcentaje = numeroFormato.getDoubleFormat(porcentaje);
            txtPorcentaje.setText(numeroFormato.formatoShow(_porcentaje));
            // Total = price × (±percentage/100 + 1), rounded: price 200 with 15 gives 230, or 170
            // when descuento is true.
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(numeroFormato.getDoubleFormat(p*((descuento?-1:1)*_porcentaje/100+1)))));
        }

        // Without a delete listener the button is hidden, so its branch in onClick is only
        // reachable when a listener was given.
        if(listenerDelete==null){
            btnDelete.hide();
        }else {
            btnDelete.show();
        }

        super.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnDone:
                // Text that does not parse skips the callback, but the dialog is still dismissed,
                // so invalid input closes it without a result.
                if(ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
                    listenerDone.donePrecioPorcentaje(numeroFormato.getDoubleFormat(Double.parseDouble(txtPorcentaje.getText().toString())));
                }
                super.dismiss();
                break;
            case R.id.btnDelete:
                listenerDelete.deletePrecioPorcentaje();
                super.dismiss();
                break;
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
        // Empty or unparseable text falls back to showing the plain price as the total.
        if(ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
            double p = Double.parseDouble(txtPorcentaje.getText().toString())/100;
            // A discount is capped at 100%: typing 150 with descuento gives p = 1 and a total of
            // zero rather than a negative one.
            if(descuento && p>1){
                p = 1;
            }
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow((double)labPrecio.getTag()*((descuento?-1:1)*p+1))));
        }else {
            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow((double) labPrecio.getTag())));
        }
    }

    /**
     * Receives the percentage as typed and rounded, e.g. 15 for fifteen percent, not 0.15.
     */
    public interface ListenerDonePrecioPorcentaje{
        void donePrecioPorcentaje(double porcentaje);
    }
    public interface ListenerDeletePrecioPorcentaje{
        void deletePrecioPorcentaje();
    }

}
