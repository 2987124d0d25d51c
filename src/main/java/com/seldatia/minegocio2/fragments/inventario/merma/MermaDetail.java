/*
 * Fragment shown inside DetailActivity for one stored Merma passed as a parcel. onViewCreated
 * fills read-only TextEditViews for product name, clave, unit, date and unit cost, and wires the
 * quantity and info fields to setOnClicktTextEditView. Edits go through NumberIncrementModal or
 * SimpleTextoModal and then Merma.updateCantidad or updateInfo, and the labels change only when
 * the update reports success. The delete menu asks for confirmation before calling Merma.delete.
 * Both delete and the home button pass through onBackPressed, which sets the activity result,
 * before finishing.
 */
package com.seldatia.minegocio2.fragments.inventario.merma;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;

import java.io.File;

/**
 * Detalle de una merma: the quantity and the info can be edited, and the record deleted, which
 * gives the units back to stock.
 */
public class MermaDetail extends Fragment implements TextEditView.OnClickTextEditView, PressBackListener {
    /**
     * Menu item id for delete, checked in onOptionsItemSelected.
     */
    private final int DELETE_MENU = 100;
    private Activity activity;
    private SimpleTextoModal simpleTextoModal;
    private NumberIncrementModal numberIncrementModal;
    private NumeroFormato numeroFormato;
    /**
     * Currency prefix placed before every amount, read once in onCreateView.
     */
    private String moneda;
    /**
     * Chooses which copied cost, average or last, drives both the unit cost and the total; read
     * once each time the view is created.
     */
    private boolean usingCostoPromedio;

    private TextEditView labCantidad, labTotal, labInfo;

    /**
     * Loaded from the arguments. Its update and delete methods change both the database and this
     * object, and the labels are redrawn from it.
     */
    private Merma merma;

    public static MermaDetail getInstance(Merma merma) {
        MermaDetail mermaDetail = new MermaDetail();
        Bundle args = new Bundle();
        args.putParcelable("merma", merma);
        mermaDetail.setArguments(args);
        return mermaDetail;
    }

    public MermaDetail() {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The host must be DetailActivity; any other activity throws ClassCastException here.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.merma);
        }
        // Both modals are built once per view and reused for every edit.
        simpleTextoModal = new SimpleTextoModal(activity);
        numberIncrementModal = new NumberIncrementModal(activity);
        numberIncrementModal.setTitulo(getString(R.string.cantidad));
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        usingCostoPromedio = AppConfig.getUsingCostoPromedio(activity);
        return inflater.inflate(R.layout.fragment_merma_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Without arguments there is no merma to show, so the activity finishes and the method
        // returns before merma or any view is touched.
        if (getArguments() == null) {
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
            return;
        }
        merma = getArguments().getParcelable("merma");

        TextEditView labNombre = view.findViewById(R.id.labNombre);
        TextEditView labClave = view.findViewById(R.id.labClave);
        TextEditView labUnidad = view.findViewById(R.id.labUnidad);
        TextEditView labFecha = view.findViewById(R.id.labFecha);
        TextEditView labCosto = view.findViewById(R.id.labCosto);
        labCantidad = view.findViewById(R.id.labCantidad);
        labTotal = view.findViewById(R.id.labTotal);
        labInfo = view.findViewById(R.id.labInfo);

        // Read-only fields: no edit and no clean buttons.
        labNombre.setHint(R.string.nombre);
        labNombre.setText(merma.getNombre());
        labNombre.setDrawableStart(R.drawable.ic_producto_18dp);
        labNombre.hideEdit();
        labNombre.hideClean();

        labClave.setHint(R.string.clave);
        labClave.setText(ValidarInput.isEmpty(merma.getClave()) ? getString(R.string.sin_clave) : merma.getClave());
        labClave.setDrawableStart(R.drawable.ic_baseline_vpn_key_black_18);
        labClave.hideEdit();
        labClave.hideClean();

        labUnidad.setHint(R.string.unidad);
        // Here the unit is a plain string; null shows the sin_unidad text.
        labUnidad.setText(merma.getUnidad() == null ? getString(R.string.sin_unidad) : merma.getUnidad());
        labUnidad.setDrawableStart(R.drawable.ic_baseline_straighten_black_18);
        labUnidad.hideEdit();
        labUnidad.hideClean();

        labFecha.setHint(R.string.fecha);
        // The stored fecha string is reformatted for display.
        labFecha.setText(FechaFormato.getInstance().formatSimpleShow(merma.getFecha()));
        labFecha.hideEdit();
        labFecha.hideClean();

        // The unit cost follows the same setting as MermaList: average cost or last cost.
        labCosto.setHint(usingCostoPromedio ? R.string.costo_promedio : R.string.costo);
        // For example, moneda "$" with an average cost of 2.5 shows "$" followed by 2.5 in the
        // user's numeric format.
        labCosto.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(usingCostoPromedio ? merma.getCostoPromedio() : merma.getCosto())));
        labCosto.singleLine();
        labCosto.hideEdit();
        labCosto.hideClean();

        labTotal.setHint(R.string.total);
        labTotal.singleLine();
        labTotal.hideEdit();
        labTotal.hideClean();

        labCantidad.setHint(R.string.cantidad);
        labCantidad.singleLine();
        labCantidad.setOnClickSelectTextView(this);
        labCantidad.hideClean();
        // Fills both labCantidad and labTotal, since the total depends on the quantity.
        updateCantidadUI();

        labInfo.setHint(R.string.info_adicional);
        labInfo.setText(ValidarInput.isEmpty(merma.getInfo()) ? getString(R.string.sin_informacion) : merma.getInfo());
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();

        ImageView imgProducto = view.findViewById(R.id.img);
        File file = ImageTools.getItem(activity, merma.getNameImg(), 2);
        if (file == null)
            imgProducto.setImageResource(R.drawable.ic_producto_default);
        else
            imgProducto.setImageURI(Uri.fromFile(file));
    }

    /**
     * The total is quantity times the chosen cost: 4 units at a cost of 2.5 show moneda followed
     * by 10 in the user's format. Runs again after each successful quantity change.
     */
    private void updateCantidadUI() {
        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(merma.getCantidad())));
        labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(
                merma.getCantidad() * (usingCostoPromedio ? merma.getCostoPromedio() : merma.getCosto()))));
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        int id = view.getId();
        if (id == R.id.labCantidad) {
            numberIncrementModal.show(merma.getCantidad(), number -> {
                // Compares the formatted texts, not the doubles, so a new value that formats the
                // same as the current one counts as unchanged and nothing is written.
                if (numeroFormato.formato(number).equals(numeroFormato.formato(merma.getCantidad()))) return;
                // Zero and negative quantities are rejected before any database write.
                if (number <= 0) {
                    Mensaje.alert(activity, String.format("%s %s", getString(R.string.cantidad), getString(R.string.obligatorio)), null);
                    return;
                }
                // Fails when a larger loss would leave the product's stock below 0.
                if (merma.updateCantidad(activity, number))
                    updateCantidadUI();
                else
                    Mensaje.alert(activity, R.string.error_guardar_existencias, null);
            });
        } else if (id == R.id.labInfo) {
            // The modal is set up again on every open: multi-line text input, three lines and at
            // most infoLength characters.
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            // The first callback saves the typed value. The second clears the info by writing an
            // empty string, after which the placeholder text is shown.
            simpleTextoModal.show(merma.getInfo(), value -> {
                if (merma.updateInfo(activity, value))
                    labInfo.setText(ValidarInput.isEmpty(merma.getInfo()) ? getString(R.string.sin_informacion) : merma.getInfo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR INFO
                if (merma.updateInfo(activity, ""))
                    labInfo.setText(getString(R.string.sin_informacion));
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Every field hides its clean button in onViewCreated, so there is nothing to handle here.
     */
    @Override
    public void setOnClickTextCleanView(View v) {

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, DELETE_MENU, Menu.NONE, "")
                .setIcon(R.drawable.delete_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Sets RESULT_OK before finishing so the caller receives the result.
            onBackPressed();
            activity.finish();
            return true;
        } else if (id == DELETE_MENU) {
            // Nothing is deleted until the user confirms; on failure the screen stays open and
            // shows an alert.
            Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                dialog.dismiss();
                // Deleting gives the units back to the product's stock.
                if (merma.delete(activity)) {
                    onBackPressed();
                    activity.finish();
                } else
                    Mensaje.alert(activity, R.string.error_guardar, null);
            }, null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only records the result and does not finish the activity; the menu paths call finish right
     * after it.
     */
    @Override
    public void onBackPressed() {
        // Every exit reports RESULT_OK, so MermaList reloads after a view, edit or delete.
        activity.setResult(Activity.RESULT_OK);
    }
}
