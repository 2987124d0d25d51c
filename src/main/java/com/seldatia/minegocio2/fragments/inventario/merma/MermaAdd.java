/*
 * Fragment shown inside DetailActivity that records a loss (merma) of stock. onCreateView reads
 * the arguments: a parcelled Producto fixes the product, otherwise a ProductoByCategoriaModal is
 * built for the prototipo so the user can pick one. The pick comes back through
 * SetOnSelectProducto, which refreshes the header. The done menu item runs save, which checks the
 * product and the quantity, builds a Merma dated now with the product's current costs, and on
 * success finishes the activity with RESULT_OK.
 */
package com.seldatia.minegocio2.fragments.inventario.merma;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.io.File;
import java.util.Calendar;

/**
 * Records a loss of stock for one product. The product is either given by the caller or picked
 * from the items of one prototipo (10 producto, 15 materia prima). On success the amount lost is
 * returned under the double extra "producto".
 */
public class MermaAdd extends Fragment implements View.OnClickListener, ProductoByCategoriaModal.OnSelectProducto {
    /**
     * Menu item id matched in onOptionsItemSelected; it only has to differ from android.R.id.home.
     */
    private final int DONE_MENU = 100;
    private Activity activity;
    private Producto producto;
    // Only set when no product was given, so the product can be picked.
    private ProductoByCategoriaModal productoByCategoriaModal;
    private NumeroFormato numeroFormato;
    private TextView labProducto, labClave, labUnidad, labExistencia;
    private EditText txtCantidad, txtInfo;
    private ImageView imgProducto;

    /**
     * Product fixed by the caller: no picker is built and the product label is not clickable.
     */
    public static MermaAdd getInstance(Producto producto) {
        MermaAdd mermaAdd = new MermaAdd();
        Bundle bundle = new Bundle();
        bundle.putParcelable("producto", producto);
        mermaAdd.setArguments(bundle);
        return mermaAdd;
    }

    /**
     * No product yet; the user picks one among the items of this prototipo.
     */
    public static MermaAdd getInstance(int prototipo) {
        MermaAdd mermaAdd = new MermaAdd();
        Bundle bundle = new Bundle();
        bundle.putInt("prototipo", prototipo);
        mermaAdd.setArguments(bundle);
        return mermaAdd;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them; the state
     * travels in the arguments Bundle instead.
     */
    public MermaAdd() {}

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Kept until onDetach. onCreateView further casts it to DetailActivity, so any other
            // host throws ClassCastException there.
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
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.merma);
        }
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        // Missing arguments and a missing producto key both leave producto null, which switches
        // the screen to picking mode.
        producto = getArguments() == null ? null : getArguments().getParcelable("producto");
        if (producto == null) {
            // Falls back to prototipo 10 when there are no arguments or the key was never set.
            productoByCategoriaModal = new ProductoByCategoriaModal(activity,
                    getArguments() == null ? 10 : getArguments().getInt("prototipo", 10));
            productoByCategoriaModal.setSelectDimiss(true);
            productoByCategoriaModal.setUsingCostoPromedio(AppConfig.getUsingCostoPromedio(activity));
        }
        return inflater.inflate(R.layout.fragment_merma_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labProducto = view.findViewById(R.id.labProducto);
        labClave = view.findViewById(R.id.labClave);
        labUnidad = view.findViewById(R.id.labUnidad);
        labExistencia = view.findViewById(R.id.labExistencia);
        txtCantidad = view.findViewById(R.id.txtCantidad);
        txtInfo = view.findViewById(R.id.txtInfo);
        imgProducto = view.findViewById(R.id.img);
        // The product can only be changed when it was not given by the caller.
        if (productoByCategoriaModal != null)
            labProducto.setOnClickListener(this);
        // Fills the header from producto, or shows the select prompt while none is chosen.
        updateProductoUI();
    }

    private void updateProductoUI() {
        // Resets every field and the image, so the screen never keeps data from an earlier
        // product.
        if (producto == null) {
            labProducto.setText(R.string.select_producto);
            labClave.setText(null);
            labUnidad.setText(null);
            labExistencia.setText(null);
            imgProducto.setImageResource(R.drawable.ic_producto_default);
            return;
        }
        labProducto.setText(producto.getNombre());
        labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
        labUnidad.setText(producto.getUnidad() == null ? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
        // Current stock, shown as # followed by the number in the user's numeric format.
        labExistencia.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
        // A null file means no stored image for this item, so the default drawable is used.
        File file = ImageTools.getItem(activity, producto.getNameImg(), 2);
        if (file == null)
            imgProducto.setImageResource(R.drawable.ic_producto_default);
        else
            imgProducto.setImageURI(Uri.fromFile(file));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.labProducto) {
            // Passing this registers the fragment as the listener; the chosen product arrives in
            // SetOnSelectProducto.
            productoByCategoriaModal.show(this);
        }
    }

    @Override
    public void SetOnSelectProducto(Producto producto) {
        this.producto = producto;
        updateProductoUI();
    }

    private void save() {
        // Checks run in order, product first and then quantity, and each one stops with an alert.
        if (producto == null) {
            Mensaje.alert(activity, String.format("%s %s", getString(R.string.producto), getString(R.string.obligatorio)), null);
            return;
        }
        String texto = txtCantidad.getText().toString().trim();
        // Empty or non-numeric text becomes 0, and a parsed value goes through getDoubleFormat
        // before the check. So "", "abc" and "0" are all rejected by the next test, as is any
        // negative number.
        double cantidad = ValidarInput.isNumberParse(texto) ? numeroFormato.getDoubleFormat(Double.parseDouble(texto)) : 0;
        if (cantidad <= 0) {
            Mensaje.alert(activity, String.format("%s %s", getString(R.string.cantidad), getString(R.string.obligatorio)), null);
            return;
        }
        // Id -1 marks a new record. The product's current average cost and cost are copied into
        // it, so the loss keeps the costs the product had at this moment.
        Merma merma = new Merma(-1, producto.getId(), FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance()),
                cantidad, producto.getCostoPromedio(), producto.getCosto(), txtInfo.getText().toString().trim());
        // Merma.save fails when the loss would leave the stock below 0.
        if (merma.save(activity)) {
            Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
            // The caller receives the amount lost as a double, for example 2.5 for a loss of 2.5
            // units; the result has to be set before finish to be delivered.
            Intent intent = new Intent();
            intent.putExtra("producto", cantidad);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        } else {
            Mensaje.alert(activity, R.string.error_guardar_existencias, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Order 300 and SHOW_AS_ACTION_ALWAYS keep the done icon in the action bar.
        menu.add(0, DONE_MENU, 300, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaving by home sets no result, so the caller gets RESULT_CANCELED and nothing is
            // saved.
            activity.finish();
            return true;
        } else if (item.getItemId() == DONE_MENU) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
