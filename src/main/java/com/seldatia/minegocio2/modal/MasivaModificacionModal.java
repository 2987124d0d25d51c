/*
 * Runs a bulk price and cost change as a chain of three dialogs. show(listener) first opens the
 * product-by-category picker; its callback gathers the chosen products and opens
 * MasivaConfiguracionModal. That dialog's callback fills the preview list and only then shows this
 * dialog. Pressing done hands the configuration and product list to Producto.modificacionMasiva
 * and reports its boolean result to the listener. The products list and the adapter's
 * configuration are set along this chain, so the done button relies on both earlier steps having
 * completed.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.util.ArrayList;
import java.util.List;

public class MasivaModificacionModal extends AlertDialog implements View.OnClickListener,
        ProductoByCategoriaSelectModal.OnSelectProductos, MasivaConfiguracionModal.MasivaConfiguracionListener {
    private ModificacionMasivaListener listener;
    private Adapatdor adapatdor;
    private List<Producto> productos;
    /**
     * Passed on to the picker. The value 15 also hides the price option and switches the row icon.
     */
    private int prototipo;
    private NumeroFormato numeroFormato;
    private String simbolo;
    private ProductoByCategoriaSelectModal productoByCategoriaSelectModal;
    private MasivaConfiguracionModal configuracionModal;

    public MasivaModificacionModal(Context context, int prototipo) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.view_result_masivo, null, false);
        adapatdor = new Adapatdor();
        this.prototipo = prototipo;
        ((ListView) v.findViewById(R.id.list)).setAdapter(adapatdor);
        v.findViewById(R.id.btnDone).setOnClickListener(this);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        simbolo = AppConfig.getMoneda(context);
        productoByCategoriaSelectModal = new ProductoByCategoriaSelectModal(context, prototipo);
        configuracionModal = new MasivaConfiguracionModal(context);
        if (prototipo == 15) {
            configuracionModal.hideCheckPrecio();
        }
        setView(v);
    }

    public void show(ModificacionMasivaListener listener) {
        this.listener = listener;
        productoByCategoriaSelectModal.show(this);
    }

    @Override
    public void doneSelectProducto(List<CategoriaProducto> categorias) {
        // A null or empty selection ends the chain here: no configuration dialog opens, no preview
        // is shown and the listener is never called.
        if (categorias != null && categorias.size() != 0) {
            productos = new ArrayList<>();
            for (CategoriaProducto categoriaProducto : categorias) {
                for (Producto producto : categoriaProducto.getProductos()) {
                    // A product counts as chosen when its tag is Boolean true; products without a
                    // tag are skipped. The list may still end up empty, and the configuration
                    // dialog opens anyway.
                    if (producto.getTag() != null && ((Boolean) producto.getTag())) {
                        productos.add(producto);
                    }
                }
            }
            configuracionModal.show(this);
        }
    }


    @Override
    public void masivaConfiguracionDone(MasivaConfiguracionModal.ConfiguracionMasiva configuracionMasiva) {
        adapatdor.update(configuracionMasiva, productos);
        super.show();
        if (getWindow() == null) return;
        // The height is set after show(). The window's current attributes are copied so only the
        // height changes: 80% of the screen height when the tipo_device resource is 1 and 60%
        // otherwise, so a 1600 px screen gives 1280 or 960.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            params.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.80);
        } else {
            params.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.60);
        }
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone) {
            // Uses the configuration held by the adapter, the one the preview rows were drawn
            // with, together with the products gathered in doneSelectProducto.
            boolean resultado = Producto.modificacionMasiva(getContext(), adapatdor.configuracionMasiva, productos);
            listener.modificacionMasivaDone(resultado);
            super.dismiss();
        }
    }

    /**
     * Preview adapter with one row per chosen product, showing name, price and cost. Nothing is
     * listed until update() supplies data, since getCount returns 0 while the list is null.
     */
    private class Adapatdor extends BaseAdapter {
        private MasivaConfiguracionModal.ConfiguracionMasiva configuracionMasiva;
        private List<Producto> productos;

        private void update(MasivaConfiguracionModal.ConfiguracionMasiva configuracionMasiva, List<Producto> productos) {
            this.configuracionMasiva = configuracionMasiva;
            this.productos = productos;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return productos == null ? 0 : productos.size();
        }

        @Override
        public Object getItem(int position) {
            return productos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled when possible. The views are looked up and every label is
            // rewritten on each call, so no text from a reused row remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_masiva_result_producto, null, false);
            }


            Producto producto = productos.get(position);

            TextView labNombre = convertView.findViewById(R.id.labNombre);
            labNombre.setText(producto.getNombre());
            labNombre.setCompoundDrawablesRelativeWithIntrinsicBounds(prototipo == 15 ? R.drawable.baseline_extension_black_18 : R.drawable.ic_producto_18dp, 0, 0, 0);

            TextView labPrecio = convertView.findViewById(R.id.labPrecio);
            TextView labCosto = convertView.findViewById(R.id.labCosto);

            // A field being changed shows the new value followed by the current one in
            // parentheses. For example, a 10% increase on a price of 100 shows the symbol and 110,
            // then (100), each through formatoShow. An unchanged field shows only its current
            // value.
            if (configuracionMasiva.precio) {
                labPrecio.setText(String.format("%s%s (%s)", simbolo, numeroFormato.formatoShow(configuracionMasiva.getNewValor(producto.getPrecio())), numeroFormato.formatoShow(producto.getPrecio())));
            } else {
                labPrecio.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(producto.getPrecio())));
            }

            if (configuracionMasiva.costo) {
                labCosto.setText(String.format("%s%s (%s)", simbolo, numeroFormato.formatoShow(configuracionMasiva.getNewValor(producto.getCosto())), numeroFormato.formatoShow(producto.getCosto())));
            } else {
                labCosto.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(producto.getCosto())));
            }

            return convertView;
        }
    }

    public interface ModificacionMasivaListener {
        void modificacionMasivaDone(boolean result);
    }
}
