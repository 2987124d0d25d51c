/*
 * Shows a dialog where the user sets a new price for a transaction item, either by typing a number
 * or by tapping one of the item's additional prices in a grid. show(item, listener) must run
 * before any click, because both click handlers call the stored listener without a check. show
 * fills the text field with the current price, builds the option list with a base-price entry in
 * front, and hands a reference price to the inner adapter, which works out each option's resulting
 * price from it. A tapped option or a valid typed number goes to one of the two listener
 * overloads, and the dialog then closes.
 */
package com.seldatia.minegocio2.modal;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class PrecioEditTransaccionModal extends AlertDialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Currency prefix placed before every price in the grid.
     */
    private String moneda;
    private NumeroFormato numeroFormato;
    private TextView labHint;
    private TextInputEditText txtPrecio;
    private TextInputLayout inputPrecio;
    private Adaptador adaptador;
    /**
     * Replaced on every show call; both click handlers depend on it having been set.
     */
    private ListenerPrecioEditTransaccion listener;

    public PrecioEditTransaccionModal(@NonNull Context context) {
        super(context);
        // Inflated without a parent, so the root layout params are not applied; setView attaches
        // the view at the end.
        View vista = LayoutInflater.from(context).inflate(R.layout.view_precio_edit_transaccion, null, false);
        moneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        adaptador=new Adaptador();
        GridView grid=vista.findViewById(R.id.gridPrecios);
        labHint = vista.findViewById(R.id.labHint);
        grid.setAdapter(adaptador);
        grid.setOnItemClickListener(this);
        inputPrecio=vista.findViewById(R.id.inputPrecio);
        txtPrecio=vista.findViewById(R.id.txtPrecio);
        vista.findViewById(R.id.btnDone).setOnClickListener(this);
        setView(vista);
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.btnDone){
            // If the text does not parse as a number, the field is marked as required, gets focus
            // and the dialog stays open.
            if (!ValidarInput.isNumberParse(txtPrecio.getText().toString())){
                inputPrecio.setError(getContext().getString(R.string.obligatorio));
                txtPrecio.requestFocus();
                return;
            }
            // The typed value goes through getDoubleFormat and is delivered through the double
            // overload.
            listener.resultPrecioEditTransaccion(numeroFormato.getDoubleFormat(
                    Double.parseDouble(txtPrecio.getText().toString())));
            super.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid items are PrecioAdicional objects, so the PrecioAdicional overload is called; when
        // a list was built, position 0 is the inserted base-price entry.
        listener.resultPrecioEditTransaccion((PrecioAdicional)
                parent.getItemAtPosition(position));
        super.dismiss();
    }

    public void show(TransaccionItem item,ListenerPrecioEditTransaccion listener){
        this.listener=listener;
        // Clears any error left from an earlier showing of the same dialog.
        inputPrecio.setError(null);
        txtPrecio.setText(numeroFormato.formato(item.getPrecio()));
        List<PrecioAdicional> items=null;
        // The grid uses getPrecioRef as its reference price when it is not null and getPrecio
        // otherwise; with precioRef 120 and precio 100, options are computed from 120.
        double precio=item.getPrecioRef()==null?item.getPrecio():item.getPrecioRef();
        // With no additional prices, items stays null, getCount returns 0 and only typed input is
        // left.
        if (item.getPrecioAdicionals()!=null){
            // The copy keeps the insertion out of the item's own list; the inserted entry has
            // percentage 0 and is not fixed, so it renders as reference × (1 + 0), the reference
            // price itself.
            items=new ArrayList<>(item.getPrecioAdicionals());
            // the base price is offered as the first option
            items.add(0,
                    new PrecioAdicional(getContext().getString(R.string.precio), 0, false));
        }
        labHint.setVisibility(item.getPrototipo()==30?View.VISIBLE:View.GONE);
        adaptador.update(precio,items);
        // The window is resized only after super.show(); the current attributes are copied first
        // so that only width and height change.
        super.show();
        if (getWindow()==null)return;
        WindowManager.LayoutParams lp=new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        // When tipo_device is 1 the window takes 90% of display width and 65% of height; any other
        // value gives 70% by 70%, e.g. 972 px versus 756 px on a 1080 px wide display.
        if (getContext().getResources().getInteger(R.integer.tipo_device)==1){
            lp.width=(int) (getContext().getResources().getDisplayMetrics().widthPixels*0.90);
            lp.height=(int) (getContext().getResources().getDisplayMetrics().heightPixels*0.65);
        }else{
            lp.width=(int) (getContext().getResources().getDisplayMetrics().widthPixels*0.70);
            lp.height=(int) (getContext().getResources().getDisplayMetrics().heightPixels*0.70);
        }
        getWindow().setAttributes(lp);
    }

    /**
     * Grid adapter that shows each option's alias and the price it yields from precioReferencia;
     * update replaces both and redraws.
     */
    private class Adaptador extends BaseAdapter{
        private double precioReferencia;
        private List<PrecioAdicional> items;

        void update(double precio, List<PrecioAdicional> items){
            this.precioReferencia=precio;
            this.items=items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items==null?0:items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled cell and inflates one only when none is supplied.
            if (convertView==null)
             convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_precio_adicional,
                    parent,false);
            // An empty alias shows the sin_alias string instead.
            PrecioAdicional precioAdicional=items.get(position);
            ((TextView)convertView.findViewById(R.id.labTag)).setText(
                    ValidarInput.isEmpty(precioAdicional.getAlias())?
                            getContext().getString(R.string.sin_alias):precioAdicional.getAlias());
            // A fixed option adds its value as an amount (reference 100 with 15 shows 115);
            // otherwise the value is a percentage (100 with -10 shows 90).
            if (precioAdicional.isFijo()){
                ((TextView)convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s", moneda,
                        numeroFormato.formatoShow(precioReferencia + precioAdicional.getPorcentaje())));
            }else {
                ((TextView) convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s", moneda,
                        numeroFormato.formatoShow(precioReferencia * (1 +
                                (precioAdicional.getPorcentaje() / 100)))));
            }
            return convertView;
        }
    }
    /**
     * One overload receives a tapped option, the other a typed price.
     */
    public interface ListenerPrecioEditTransaccion{
        void resultPrecioEditTransaccion(PrecioAdicional precioAdicional);
        void resultPrecioEditTransaccion(double precio);
    }
}
