/*
 * Collects the settings for a bulk change to product price and cost: which fields change, increase
 * or decrease, percentage or fixed amount, and the amount. The constructor inflates the layout and
 * wires both radio groups and the done button to this class. show(listener) stores the callback,
 * and onClick later passes it a ConfiguracionMasiva. onCheckedChanged keeps the sign and unit
 * labels beside the amount field in step with the radio choices. The returned ConfiguracionMasiva
 * then turns any current value into its new value through getNewValor.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.SimpleNumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

public class MasivaConfiguracionModal extends AlertDialog implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup contentRadTipo;
    private RadioGroup contentRadForma;
    private CheckBox checkPrecio;
    private CheckBox checkCosto;
    private EditText txtValor;
    private TextView labTagSigno;
    private TextView labTagSimbolo;
    private MasivaConfiguracionListener listener;
    private String simbolo;

    public MasivaConfiguracionModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_configuracion_masiva, null, false);
        contentRadTipo = view.findViewById(R.id.contentTipo);
        contentRadForma = view.findViewById(R.id.contentForma);
        checkPrecio = view.findViewById(R.id.checkPrecio);
        checkCosto = view.findViewById(R.id.checkCosto);
        txtValor = view.findViewById(R.id.txtValor);
        labTagSigno = view.findViewById(R.id.labTagSigno);
        labTagSimbolo = view.findViewById(R.id.labTagSimbolo);

        // The currency symbol is read once here and replaces % in the unit label when the
        // fixed-amount option is chosen.
        simbolo = AppConfig.getMoneda(context);
        // The labels start as percentage and increase, and change only when a radio selection
        // changes.
        labTagSimbolo.setText("%");
        labTagSigno.setText("+");

        contentRadTipo.setOnCheckedChangeListener(this);
        contentRadForma.setOnCheckedChangeListener(this);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        setView(view);
    }

    /**
     * Used when only cost may change: the price option disappears and cost is checked beforehand,
     * so the result still targets a field.
     */
    public void hideCheckPrecio() {
        checkPrecio.setVisibility(View.GONE);
        checkCosto.setChecked(true);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (contentRadTipo == group) {
            labTagSigno.setText(checkedId == R.id.radAumento ? "+" : "-");
        } else if (contentRadForma == group) {
            labTagSimbolo.setText(checkedId == R.id.radPorcentaje ? "%" : simbolo);
        }
    }

    public void show(MasivaConfiguracionListener listener) {
        this.listener = listener;
        super.show();
    }

    @Override
    public void onClick(View v) {
        // The dialog closes first. A non-numeric amount then ends here without calling the
        // listener, so the caller gets no result at all.
        if (v.getId() == R.id.btnDone) {
            super.dismiss();
            if (!ValidarInput.isNumber(txtValor.getText().toString())) return;
            ConfiguracionMasiva config = new ConfiguracionMasiva(
                    checkPrecio.isChecked(),
                    checkCosto.isChecked(),
                    contentRadTipo.getCheckedRadioButtonId() == R.id.radAumento,
                    contentRadForma.getCheckedRadioButtonId() == R.id.radPorcentaje,
                    SimpleNumeroFormato.getInstance().getDoubleFormat(Double.parseDouble(txtValor.getText().toString()))
            );
            listener.masivaConfiguracionDone(config);
        }
    }

    /**
     * Holds the dialog's choices. precio and costo say which product fields the change applies to.
     */
    public static class ConfiguracionMasiva {
        public boolean precio;
        public boolean costo;
        public boolean isAumento;
        public boolean isPorcentaje;
        public double valor;

        public ConfiguracionMasiva(boolean precio, boolean costo, boolean isAumento, boolean isPorcentaje, double valor) {
            this.precio = precio;
            this.costo = costo;
            this.isAumento = isAumento;
            this.isPorcentaje = isPorcentaje;
            this.valor = valor;
        }

        /**
         * Percentage mode scales the value: with valor 10, 200 becomes 220 on increase and 180 on
         * decrease. Fixed mode adds or subtracts valor directly, so 200 becomes 210 or 190.
         * Nothing bounds the result, so a fixed decrease of 10 on 5 gives -5.
         */
        public double getNewValor(double Actual) {
            if (isPorcentaje) {
                double dou = valor / 100;
                if (!isAumento) {
                    return Actual * (1 - dou);
                } else {
                    return Actual * (1 + dou);
                }
            } else {
                if (!isAumento) {
                    return Actual + (-1 * valor);
                } else {
                    return Actual + valor;
                }
            }
        }
    }

    public interface MasivaConfiguracionListener {
        void masivaConfiguracionDone(ConfiguracionMasiva configuracionMasiva);
    }
}
