/*
 * Shows a dialog for creating or editing an additional price that raises or lowers a base price,
 * either by a percentage or by a fixed amount. show stores the rounded base price in labPrecio's
 * tag and preloads the alias, both radio groups and the amount. Each later text change or radio
 * change reruns updateUI, which reads that tag and previews the resulting total. Done builds a
 * signed PrecioAdicional, negative for a discount and marked fixed or percentage, and passes it to
 * the done listener. Delete calls the delete listener; its button is shown only when one was
 * supplied. show must run before any interaction.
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
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

public class PrecioPorcentajeAdicionalModal extends AlertDialog implements TextWatcher, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    private TextView labPrecio;
    private EditText txtPorcentaje;
    private TextView labTotal,labTagForma;
    private TextView labTitulo;
    private TextInputEditText txtAlias;
    private FloatingActionButton btnDelete;
    private RadioGroup contentRad,contentRadForma;
    private String moneda;
    private NumeroFormato numeroFormato;
    /**
     * Both listeners are replaced on each show; listenerDelete may be null, and then btnDelete is
     * hidden.
     */
    private ListenerDonePrecioAdicional listenerDone;
    private ListenerDeletePrecioAdicional listenerDelete;


    public PrecioPorcentajeAdicionalModal(@NonNull Context context) {
        super(context);
        View vista= LayoutInflater.from(context).inflate(R.layout.view_precio_adicional,null,false);
        labPrecio=vista.findViewById(R.id.labCosto);
        txtPorcentaje=vista.findViewById(R.id.txtPorcentaje);
        labTotal=vista.findViewById(R.id.labTotal);
        labTitulo=vista.findViewById(R.id.labTitulo);
        btnDelete=vista.findViewById(R.id.btnDelete);
        contentRad=vista.findViewById(R.id.contentRad);
        txtAlias=vista.findViewById(R.id.txtAlias);
        contentRadForma=vista.findViewById(R.id.contentForma);
        labTagForma=vista.findViewById(R.id.labTagPorcentaje);
        txtPorcentaje.addTextChangedListener(this);
        moneda= AppConfig.getMoneda(context);
        numeroFormato=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        vista.findViewById(R.id.btnDone).setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        contentRad.setOnCheckedChangeListener(this);
        contentRadForma.setOnCheckedChangeListener(this);
        super.setView(vista);
    }

    public void setTitulo(String titulo){
        labTitulo.setText(titulo);
    }

    public void show(double precio,PrecioAdicional precioAdicional,ListenerDonePrecioAdicional listenerDone,
                     ListenerDeletePrecioAdicional listenerDelete){
        this.listenerDone=listenerDone;
        this.listenerDelete=listenerDelete;
        // Rounds the base price once so that the display, the preview and the fixed-discount cap
        // all use the same value.
        precio=numeroFormato.getDoubleFormat(precio);
        labPrecio.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(precio)));
        // the base price is kept in the tag for the total calculations
        labPrecio.setTag(precio);
        txtPorcentaje.setHint(numeroFormato.formatoShow(0));
        // The check and setText calls below can fire onCheckedChanged and afterTextChanged, which
        // run updateUI and cast labPrecio's tag, so the tag has to be set before them.
        if (precioAdicional==null){
            txtAlias.setText(null);
            contentRad.check(R.id.radDescuento);
            contentRadForma.check(R.id.radPorcentaje);
            txtPorcentaje.setText(null);
        }else {
            // When editing, the sign of getPorcentaje picks increase or discount (zero counts as
            // discount) and only the absolute value goes into the field, e.g. -15 gives
            // radDescuento with 15.
            contentRadForma.check(precioAdicional.isFijo()?R.id.radFijo:R.id.radPorcentaje);
            txtAlias.setText(precioAdicional.getAlias());
            contentRad.check(precioAdicional.getPorcentaje()>0?R.id.radAumento:R.id.radDescuento);
            txtPorcentaje.setText(numeroFormato.formatoShow(Math.abs(precioAdicional.getPorcentaje())));
        }
        // Hiding the button when there is no delete listener keeps the btnDelete branch of onClick
        // from running without one.
        if (listenerDelete==null) btnDelete.hide();
        else btnDelete.show();
        super.show();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        updateUI();
        // updateUI runs for both groups; the unit label beside the field follows only the form
        // group, showing "%" for percentage and the currency for a fixed amount.
        if (group==contentRadForma) labTagForma.setText(checkedId==R.id.radPorcentaje?"%":moneda);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnDelete:
                listenerDelete.deletePrecioAdicional();
                super.dismiss();
                break;
            case R.id.btnDone:
                // If the field does not hold a number, no result is sent and the dialog still
                // closes below.
                if (ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
                    if (contentRadForma.getCheckedRadioButtonId()==R.id.radFijo){
                        double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
                        // The amount is rounded, then capped at the price for discounts, and only
                        // then signed: price 50 with a fixed discount of 80 gives -50.
                        double fijo=numeroFormato.getDoubleFormat(Double.parseDouble(txtPorcentaje.getText().toString()));
                        double precio= (double) labPrecio.getTag();
                        // a fixed discount can't exceed the price
                        if (contentRad.getCheckedRadioButtonId()==R.id.radDescuento && fijo>precio)
                            fijo=precio;
                        fijo*=multiplicador;
                        // A null alias becomes an empty string.
                        listenerDone.donePrecioAdicional(new PrecioAdicional(txtAlias.getText()!=null?txtAlias.getText().toString():"",
                                fijo,true));
                    }else{
                        double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
                        // The sign is applied before rounding; a discount is clamped at -100, so
                        // entering 150 as a discount sends -100, while increases are not limited.
                        double porcentaje = numeroFormato.getDoubleFormat(multiplicador*
                                Double.parseDouble(txtPorcentaje.getText().toString()));
                        if (porcentaje<-100) porcentaje=-100;
                        listenerDone.donePrecioAdicional(new PrecioAdicional(txtAlias.getText()!=null?txtAlias.getText().toString():"",
                                porcentaje,false));
                    }
                }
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
        updateUI();
    }

    /**
     * Recomputes the preview total from the tag; a fixed discount is capped at the price (100 less
     * 30 gives 70, less 150 gives 0), and a percentage discount is capped at 100% (100 with 25%
     * off gives 75). A non-numeric field shows the base price unchanged.
     */
    private void updateUI(){
        if (ValidarInput.isNumberParse(txtPorcentaje.getText().toString())){
            if (contentRadForma.getCheckedRadioButtonId()==R.id.radFijo){
                // The preview parses the raw text, while Done passes the amount through
                // getDoubleFormat first.
                double fijo=Double.parseDouble(txtPorcentaje.getText().toString());
                double precio=((double)labPrecio.getTag());
                if (contentRad.getCheckedRadioButtonId()==R.id.radDescuento && fijo>precio)
                    fijo=precio;
                double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
                precio+=fijo*multiplicador;
                labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(precio)));
            } else{
                double porcentaje= Double.parseDouble(txtPorcentaje.getText().toString())/100;
                if (contentRad.getCheckedRadioButtonId()==R.id.radDescuento)
                    porcentaje=Math.min(porcentaje, 1);
                double multiplicador=(contentRad.getCheckedRadioButtonId()==R.id.radDescuento)?-1:1;
                labTotal.setText(String.format("%s%s",moneda,
                        numeroFormato.formatoShow(((double)labPrecio.getTag())*(1+(multiplicador*porcentaje)))));
            }
        }else{
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow((double)labPrecio.getTag())));
        }
    }

    /**
     * Implemented only by callers that allow deletion; passing null to show hides the button.
     */
    public interface ListenerDeletePrecioAdicional{
        void deletePrecioAdicional();
    }

    /**
     * Receives the signed result built when Done is pressed with a numeric field.
     */
    public interface ListenerDonePrecioAdicional{
        void donePrecioAdicional(PrecioAdicional precioAdicional);
    }
}
