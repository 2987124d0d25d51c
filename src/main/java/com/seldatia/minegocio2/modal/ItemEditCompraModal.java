/*
 * Edits one purchase-side transaction line. Quantity and price are typed into text fields, the
 * subtotal is recomputed after every edit, and Done hands a new TransaccionItem to the listener.
 * The constructor wires the views and loads the number format and currency from AppConfig. show()
 * must then be called with the item, a tipo and the listener, because it fills the fields,
 * attaches the text watchers and decides whether delete is offered. updateSubtotal() does all the
 * parsing: it stores the parsed quantity and price, or null, as tags on the two fields, and
 * onClick reads those tags instead of parsing the text again.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.Editable;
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

public class ItemEditCompraModal extends AlertDialog implements View.OnClickListener, TextWatcher {

    private OnResultItemEditTransaccion listener;

    private TextView labNombre;
    private TextView labSubtotal;
    private EditText txtCantidad;
    private EditText txtPrecio;
    private FloatingActionButton btnDelete;

    private NumeroFormato numeroFormato;
    private String moneda;

    /**
     * The item passed to show(). It is not modified here; Done builds a new TransaccionItem from
     * its fields, while delete reports this original object.
     */
    private TransaccionItem transaccionItem;
    /**
     * Chooses what the price field holds: 20 means cost and 10 means price. With any other value
     * the field shows the price, but Done closes without calling the listener.
     */
    private int tipo;

    public interface OnResultItemEditTransaccion
    {
        void deleteResultItemEditTransaccion(TransaccionItem transaccionItem);
        void doneResultItemEditTransaccion(TransaccionItem transaccionItem);
    }

    public ItemEditCompraModal(@NonNull Context context)
    {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_item_edit_compra, null, false);

        labNombre = view.findViewById(R.id.labNombre);
        labSubtotal = view.findViewById(R.id.labSubtotal);
        txtCantidad = view.findViewById(R.id.txtCantidad);
        txtPrecio = view.findViewById(R.id.txtPrecio);
        btnDelete = view.findViewById(R.id.btnDelete);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        view.findViewById(R.id.btnMas).setOnClickListener(this);
        view.findViewById(R.id.btnMenos).setOnClickListener(this);

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        moneda = AppConfig.getMoneda(getContext());
        ((TextView)view.findViewById(R.id.labTagMoneda)).setText(moneda);

        setView(view);
    }

    /**
     * The fields are filled before the watchers are attached, so setting the initial text does not
     * trigger updateSubtotal. The explicit call near the end computes the first subtotal instead.
     */
    public void show(TransaccionItem entrada, int tipo_, OnResultItemEditTransaccion listen)
    {
        listener = listen;

        transaccionItem = entrada;
        tipo = tipo_;

        // Picks the name's leading icon by prototipo. A value other than 10, 15, 20 or 30 keeps
        // whatever icon the label already has.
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
        // For tipo 20 the field starts at the item's cost. Otherwise it starts at the price
        // multiplied by getPorcentajeDecimal(); for example, price 50 and a result of 1.16 give
        // 58.
        txtPrecio.setText(numeroFormato.formato(20 ==tipo_?
                transaccionItem.getCosto() : transaccionItem.getPrecio() * transaccionItem.getPorcentajeDecimal()));

        txtCantidad.addTextChangedListener(this);
        txtPrecio.addTextChangedListener(this);

        // Items with id -1 get no delete button. INVISIBLE rather than GONE keeps its space in the
        // layout.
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
        if (i == R.id.btnDelete)
        {
            listener.deleteResultItemEditTransaccion(transaccionItem);
            super.dismiss();
        }
        else if (i == R.id.btnDone)
        {
            // Done only proceeds when both fields parse; otherwise the dialog stays open showing
            // "..." as the subtotal. The tags read below are the values updateSubtotal has just
            // stored, so here they are non-null.
            if (updateSubtotal()) {
                super.dismiss();

                // A quantity of zero or less closes the dialog without calling the listener.
                if ((double) txtCantidad.getTag() <= 0) {
                    return;
                }

                if (tipo == 20) {
                    // the entered price is stored as the item's cost
                    listener.doneResultItemEditTransaccion(
                            new TransaccionItem(transaccionItem.getId(), transaccionItem.getItem(), transaccionItem.getClave(),
                                    transaccionItem.getUnidad(), transaccionItem.getNombre(), (double) txtPrecio.getTag(), transaccionItem.getCostoPromedio(), transaccionItem.getPrecio(),
                                    (double) txtCantidad.getTag(), transaccionItem.getDescuento(), transaccionItem.getPorcentaje(), transaccionItem.getPrototipo()));
                } else if (tipo == 10) {

                    double precio = (double) txtPrecio.getTag();

                    // For prototipo 30 the typed price is ignored and the item's own price is
                    // kept.
                    if (transaccionItem.getPrototipo() == 30) {
                        precio = transaccionItem.getPrecio();
                    }

                    TransaccionItem editado = new TransaccionItem(transaccionItem.getId(), transaccionItem.getItem(), transaccionItem.getClave(),
                            transaccionItem.getUnidad(), transaccionItem.getNombre(), transaccionItem.getCosto(), transaccionItem.getCostoPromedio(), precio,
                            (double) txtCantidad.getTag(), transaccionItem.getDescuento(), transaccionItem.getPorcentaje(), transaccionItem.getPrototipo());
                    // The sub-items of the original are carried over to the new item.
                    editado.setItems(transaccionItem.getItems());
                    listener.doneResultItemEditTransaccion(editado);
                }
            }
        }
        else if (i == R.id.btnMas) {

            // Plus adds one to a quantity that parses, so 2.5 becomes 3.5; text that does not
            // parse is reset to 1. The text change then fires updateSubtotal through the watcher.
            if (ValidarInput.isNumberParse(txtCantidad.getText().toString())) {
                txtCantidad.setText(numeroFormato.formato(Double.parseDouble(txtCantidad.getText().toString()) + 1));
            } else {
                txtCantidad.setText("1");
            }
        }
        else if (i == R.id.btnMenos) {

            if (ValidarInput.isNumberParse(txtCantidad.getText().toString())) {
                double cantidad = Double.parseDouble(txtCantidad.getText().toString()) - 1;

                // Minus never takes the quantity to zero or below. For example, 1.5 drops to 0.5,
                // but 0.5 and 1 stay as they are.
                if (cantidad > 0) {
                    txtCantidad.setText(numeroFormato.formato(cantidad));
                }
            } else {
                txtCantidad.setText("1");
            }
        }
    }

    /**
     * Returns the item from the last show() call, or null before the first one.
     */
    public TransaccionItem getItemReferencia()
    {
        return transaccionItem;
    }

    /**
     * Parses both fields, passes them through getDoubleFormat, and writes the results into the
     * fields' tags (null when a field does not parse) before checking them. Returns whether both
     * values parsed. The subtotal is price times quantity; for example, 3 at 12.5 yields 37.5,
     * which goes to formatoShow after the currency.
     */
    private boolean updateSubtotal()
    {
        Double cantidad = null;
        Double precio = null;

        if (ValidarInput.isNumberParse(txtCantidad.getText().toString()))
        {
            cantidad = numeroFormato.getDoubleFormat(Double.parseDouble(txtCantidad.getText().toString()));
        }

        if (ValidarInput.isNumberParse(txtPrecio.getText().toString()))
        {
            precio = numeroFormato.getDoubleFormat(Double.parseDouble(txtPrecio.getText().toString()));
        }

        txtCantidad.setTag(cantidad);
        txtPrecio.setTag(precio);

        if (cantidad == null || precio == null) {
            labSubtotal.setText("...");
            return false;
        }

        labSubtotal.setText(String.format("%s  %s%s", getContext().getString(R.string.subtotal), moneda, numeroFormato.formatoShow(precio * cantidad)));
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
