/*
 * Edits one sales transaction line. The user changes the quantity by typing or with plus and
 * minus, sets a percentage discount, and can change the unit price through a separate
 * SimpleTextoModal. The subtotal updates after each change, and Done reports a new
 * TransaccionItem. show() must run before any interaction, because it stores the item and
 * listener, fills the fields, puts the starting price in labPrecio's tag and attaches the text
 * watchers. updateSubtotal() parses the inputs and stores the quantity, price and capped discount
 * as tags, which onClick reads to build the edited item. Delete reports the original item
 * unchanged.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ItemEditVentaModal extends AlertDialog implements View.OnClickListener, TextWatcher {

    private OnResultItemEditTransaccion listener;

    private final TextView labNombre;
    private final TextView labSubtotal;
    private final EditText txtCantidad;
    /**
     * Read-only price display whose tag holds the current price as a Double. updateSubtotal parses
     * that tag, so it must be set before the first subtotal is computed.
     */
    private final TextView labPrecio;
    private final FloatingActionButton btnDelete;
    /**
     * Holds the discount as a percentage; empty text counts as no discount.
     */
    private final EditText txtDescuento;

    private final NumeroFormato numeroFormato;
    private final String moneda;

    private TransaccionItem transaccionItem;

    public interface OnResultItemEditTransaccion
    {
        void deleteResultItemEditTransaccion(TransaccionItem item);
        void doneResultItemEditTransaccion(TransaccionItem item);
    }

    public ItemEditVentaModal(@NonNull Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_item_edit_venta, null, false);

        labNombre = view.findViewById(R.id.labNombre);
        labSubtotal = view.findViewById(R.id.labSubtotal);
        txtCantidad = view.findViewById(R.id.txtCantidad);
        labPrecio = view.findViewById(R.id.labPrecio);
        btnDelete = view.findViewById(R.id.btnDelete);
        txtDescuento = view.findViewById(R.id.txtDescuento);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        view.findViewById(R.id.btnMas).setOnClickListener(this);
        view.findViewById(R.id.btnMenos).setOnClickListener(this);
        labPrecio.setOnClickListener(this);

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        moneda = AppConfig.getMoneda(getContext());
        ((TextView)view.findViewById(R.id.labTagMoneda)).setText(moneda);

        setView(view);
    }

    public void show(TransaccionItem entrada, OnResultItemEditTransaccion listen)
    {
        listener = listen;

        transaccionItem = entrada;

        switch (transaccionItem.getPrototipo())
        {
            case 10:
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0, 0, 0);
                break;
            case 30:
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_developer_board_black_18, 0, 0, 0);
                break;
            case 15:
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_extension_black_18, 0, 0, 0);
                break;
            case 20:
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_work_black_18, 0, 0, 0);
                break;
        }

        labNombre.setText(transaccionItem.getNombre());
        txtCantidad.setText(numeroFormato.formato(transaccionItem.getCantidad()));

        // The starting price is the item price multiplied by getPorcentajeDecimal() and passed
        // through getDoubleFormat. The same value goes into both the label text and its tag.
        double precio = numeroFormato.getDoubleFormat(transaccionItem.getPrecio() * transaccionItem.getPorcentajeDecimal());
        labPrecio.setText(numeroFormato.formatoShow(precio));
        labPrecio.setTag(precio);

        // A zero discount shows an empty field instead of 0, which updateSubtotal reads back as 0.
        txtDescuento.setText(transaccionItem.getDescuento() == 0? "" : numeroFormato.formato(transaccionItem.getDescuento()));

        txtCantidad.addTextChangedListener(this);
        txtDescuento.addTextChangedListener(this);

        // Items with id -1 get no delete button. INVISIBLE keeps its space in the layout.
        if (transaccionItem.getId() == -1)
        {
            btnDelete.setVisibility(View.INVISIBLE);
        }
        else{
            btnDelete.setVisibility(View.VISIBLE);
        }

        updateSubtotal();

        super.show();
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        if (i == R.id.btnDone)
        {
            // Done needs only a quantity that parses. Price and discount always have a value,
            // because the price comes from the tag and a discount that does not parse counts as 0.
            if (updateSubtotal()) {
                super.dismiss();

                // A quantity of zero or less closes the dialog without calling the listener.
                if ((double) txtCantidad.getTag() <= 0) {
                    return;
                }

                double precio = (double) labPrecio.getTag();

                // For prototipo 30 the price in the tag is dropped and the item's stored price is
                // used. The price editor below is also blocked for these items.
                if (transaccionItem.getPrototipo() == 30) {
                    precio = transaccionItem.getPrecio();
                }

                // The discount stored is the capped value from the tag. For example, typing 150
                // stores 100, even though the field still shows 150.
                TransaccionItem editado = new TransaccionItem(transaccionItem.getId(), transaccionItem.getItem(), transaccionItem.getClave(),
                        transaccionItem.getUnidad(), transaccionItem.getNombre(), transaccionItem.getCosto(), transaccionItem.getCostoPromedio(), precio,
                        (double) txtCantidad.getTag(), (double) txtDescuento.getTag(), transaccionItem.getPorcentaje(), transaccionItem.getPrototipo());
                editado.setItems(transaccionItem.getItems());

                listener.doneResultItemEditTransaccion(editado);
            }
        }
        else if (i == R.id.btnDelete)
        {
            listener.deleteResultItemEditTransaccion(transaccionItem);
            super.dismiss();
        }
        else if (i == R.id.btnMas) {

            if (ValidarInput.isNumberParse(txtCantidad.getText().toString())) {
                txtCantidad.setText(numeroFormato.formato(Double.parseDouble(txtCantidad.getText().toString()) + 1));
            } else {
                txtCantidad.setText("1");
            }
        }
        else if (i == R.id.btnMenos) {

            // Minus leaves the quantity as it is when the result would be zero or less. For
            // example, 1 stays 1, while 2.5 becomes 1.5.
            if (ValidarInput.isNumberParse(txtCantidad.getText().toString())) {
                double cantidad = Double.parseDouble(txtCantidad.getText().toString()) - 1;

                if (cantidad > 0) {
                    txtCantidad.setText(numeroFormato.formato(cantidad));
                }
            } else {
                txtCantidad.setText("1");
            }
        }
        else if (i == R.id.labPrecio)
        {
            // prototipo 30 items cannot have their price edited here.
            if (transaccionItem.getPrototipo() == 30)
            {
                return;
            }

            SimpleTextoModal simpleTextoModal = new SimpleTextoModal(getContext());
            simpleTextoModal.setLines(1);
            simpleTextoModal.setHint(getContext().getString(R.string.precio));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // The editor is prefilled with the item's unscaled price, not the scaled value shown
            // in labPrecio. An accepted number replaces both the label and its tag and refreshes
            // the subtotal; input that does not parse is ignored.
            simpleTextoModal.show("" + numeroFormato.getDoubleFormat(transaccionItem.getPrecio()), new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(String cadena) {
                    if (ValidarInput.isNumberParse(cadena))
                            {
                                double precio_ = numeroFormato.getDoubleFormat(Double.parseDouble(cadena));
                                labPrecio.setText(numeroFormato.formatoShow(precio_));
                                labPrecio.setTag(precio_);

                                updateSubtotal();
                            }
                }
            });
        }
    }

    public TransaccionItem getItemReferencia()
    {
        return transaccionItem;
    }

    /**
     * Returns false only when the quantity does not parse. The price is parsed again from
     * labPrecio's tag through toString, so that tag must not be null here.
     */
    private boolean updateSubtotal()
    {
        Double cantidad = null;
        double precio;
        double descuento;

        if (ValidarInput.isNumberParse(txtCantidad.getText().toString()))
        {
            cantidad = numeroFormato.getDoubleFormat(Double.parseDouble(txtCantidad.getText().toString()));
        }

        precio = numeroFormato.getDoubleFormat(Double.parseDouble(labPrecio.getTag().toString()));

        if (ValidarInput.isNumberParse(txtDescuento.getText().toString()))
        {
            descuento = numeroFormato.getDoubleFormat(Double.parseDouble(txtDescuento.getText().toString()));
        }
        else{
            descuento = 0;
        }

        // discount is a percentage, capped at 100
        double porcentaje = descuento / 100;
        // The percentage becomes a fraction; for example, 15 gives 0.15. 250 gives 2.5, which is
        // cut to 1 with the discount set to 100, making the subtotal zero.
        if (porcentaje > 1){

            porcentaje = 1;
            descuento = 100;
        }

        // The tags are written even when the quantity fails to parse, so a null quantity tag means
        // the last quantity text did not parse.
        txtCantidad.setTag(cantidad);
        labPrecio.setTag(precio);
        txtDescuento.setTag(descuento);

        if (cantidad == null) {
            labSubtotal.setText("...");
            return false;
        }

        // The subtotal is price × (1 − fraction) × quantity. For example, 80 with 25% off and a
        // quantity of 2 gives 120 before formatting.
        labSubtotal.setText(String.format("%s  %s%s", getContext().getString(R.string.subtotal), moneda, numeroFormato.formatoShow(precio * (1 - porcentaje) * cantidad)));
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateSubtotal();
    }
}
