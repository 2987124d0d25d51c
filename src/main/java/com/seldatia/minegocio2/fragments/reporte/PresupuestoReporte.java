/*
 * Shows a grid of products summed across quotes or purchase orders, chosen by the tipo argument,
 * and lets the user sort the grid or export it to PDF. After the view is created, ThreadBackground
 * loads the rows off the main thread. In seller mode it merges the seller's quotes per product
 * itself; otherwise it asks CotizacionController for a summary of tipo. The resulting list goes
 * into Adaptador. The sort dialog sorts that same list in place, and createPDF writes it out.
 * Exporting needs write-storage permission first, and request code 8787 links the request to its
 * result callback.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.CotizacionItem;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.controllers.CotizacionController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment con el reporte de productos presupuestados
 */
public class PresupuestoReporte extends Fragment {

    /**
     * Menu item ids, also used as menu order, so the sort icon (150) comes before the PDF icon
     * (200).
     */
    private final int PDF_ITEM = 200;
    private final int ORDER_ITEM = 150;

    /**
     * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is detached.
     */
    private Activity activity;
    private Adaptador adaptador;
    private CotizacionController cotizacionController;
    private IndicadorLoadView indicadorLoadView;
    private NumeroFormato numeroFormato;
    /**
     * Read from the arguments in onCreate. The action bar shows the purchase order title for 20
     * and the quote title for anything else.
     */
    private int tipo;
    /**
     * Currency symbol placed before every formatted total in the grid.
     */
    private String simbolo;
    /**
     * The running load task. It is kept so onDestroyView can cancel it.
     */
    private ThreadBackground threadBackground;

    public PresupuestoReporte() {
    }

    /**
     * Stores tipo under the "tipo" key, which onCreate requires. A fragment built without it
     * finishes its activity.
     */
    public static PresupuestoReporte newInstance(int tipo) {
        PresupuestoReporte fragment = new PresupuestoReporte();
        Bundle args = new Bundle();
        args.putInt("tipo", tipo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must be an Activity. Any other context ends attachment with a
            // ClassCastException.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("tipo"))
            tipo = getArguments().getInt("tipo");
        else {
            // Without a tipo the screen has nothing to report, so the host activity is closed.
            activity.finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Assumes the host is a DetailActivity, the only place the action bar is reached.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(tipo == 20 ? R.string.orden_compra : R.string.cotizacion);
            actionBar.setSubtitle("");
        }
        cotizacionController = new CotizacionController(activity);
        adaptador = new Adaptador();
        // The number formatter is built from the app's configured numeric format. It is used both
        // for display and for rounding the seller-mode totals.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        simbolo = AppConfig.getMoneda(activity);
        return inflater.inflate(R.layout.fragment_presupuesto_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        GridView gridPresupuesto = view.findViewById(R.id.gridPresupuesto);
        // The adapter is attached empty (getCount is 0 while items is null) and is filled once
        // ThreadBackground finishes.
        gridPresupuesto.setAdapter(adaptador);
        // The load runs on AsyncTask. The task keeps its own activity reference and is cancelled
        // when the view is destroyed.
        threadBackground = new ThreadBackground();
        threadBackground.execute();
    }

    @Override
    public void onDestroyView() {
        if (threadBackground != null) {
            // AsyncTask delivers onCancelled instead of onPostExecute after cancel, so a finished
            // load never touches the destroyed view. Passing false lets a query already running
            // finish rather than interrupting it.
            threadBackground.cancel(false);
            threadBackground = null;
        }
        super.onDestroyView();
    }

    /**
     * Offers four sort keys, and the index of the tapped entry picks the comparator. Each sort
     * reorders the adapter's own list and then redraws. Nothing happens while the list is empty or
     * not yet loaded.
     */
    private void ordenarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String[] lista = new String[]{getString(R.string.clave), getString(R.string.nombre), getString(R.string.cantidad), getString(R.string.total)};
        builder.setItems(lista, (dialog, which) -> {
            if (adaptador.items == null || adaptador.items.size() < 1) return;
            switch (which) {
                case 0:
                    Collections.sort(adaptador.items, (cotizacionItem, t1) -> {
                        // Missing or empty keys compare as "", so products without a clave come
                        // first.
                        String clave = ValidarInput.isEmpty(cotizacionItem.getClave()) ? "" : cotizacionItem.getClave();
                        String clave2 = ValidarInput.isEmpty(t1.getClave()) ? "" : t1.getClave();
                        return clave.compareTo(clave2);
                    });
                    adaptador.notifyDataSetChanged();
                    break;
                case 1:
                    Collections.sort(adaptador.items, (cotizacionItem, t1) -> cotizacionItem.getNombre().compareTo(t1.getNombre()));
                    adaptador.notifyDataSetChanged();
                    break;
                case 2:
                    // Negating the comparison sorts in descending order. For example, quantities 3
                    // and 7 end up with 7 first.
                    Collections.sort(adaptador.items, (cotizacionItem, t1) -> Double.compare(cotizacionItem.getCantidad(), t1.getCantidad()) * -1);
                    adaptador.notifyDataSetChanged();
                    break;
                case 3:
                    // The total entry sorts on getPrecio, the same value the grid shows as the row
                    // total, largest first.
                    Collections.sort(adaptador.items, (cotizacionItem, t1) -> Double.compare(cotizacionItem.getPrecio(), t1.getPrecio()) * -1);
                    adaptador.notifyDataSetChanged();
                    break;
            }
        });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Exports only if the user granted the storage permission asked for with the same 8787
        // code. A denial does nothing.
        if (requestCode == 8787 && grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
            createPDF();
        }
    }

    private void createPDF() {
        // An empty or unloaded list shows a no-information alert instead of writing an empty PDF.
        if (adaptador.items == null || adaptador.items.size() < 1) {
            Mensaje.alert(activity, R.string.sin_informacion, null);
            return;
        }
        // The PDF title is the quote title only for tipo 10, and purchase order for every other
        // value.
        String title = getString(tipo == 10 ? R.string.cotizacion : R.string.orden_compra);
        PDFManager pdfManager = new PDFManager(activity);
        // The PDF gets today's date, formatted for display, and the rows in their current
        // on-screen order.
        File presupuesto = pdfManager.presupuesto(title, FechaFormato.getInstance().getFormatoShow(Calendar.getInstance()), adaptador.items);
        FileModal fileModal = new FileModal(activity, false);
        fileModal.show(activity, 20, presupuesto, String.format("%s: %s", getString(R.string.formato_pdf), title));
    }

    /**
     * Grid adapter over the loaded rows. The list reference is replaced only through update, and
     * the sort dialog mutates it in place.
     */
    private class Adaptador extends BaseAdapter {
        private List<CotizacionItem> items;

        private void update(List<CotizacionItem> items) {
            this.items = items;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            // Only called for positions below getCount, so items is non-null here.
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions double as ids because rows have no stable key across sorts.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_producto_presupuesto, viewGroup, false);
            }
            final CotizacionItem item = (CotizacionItem) getItem(i);
            TextView nombre = view.findViewById(R.id.labNombre);
            TextView clave = view.findViewById(R.id.labClave);
            clave.setText(ValidarInput.isEmpty(item.getClave()) ? getString(R.string.sin_clave) : item.getClave());
            nombre.setText(item.getNombre());
            TextView cantidad = view.findViewById(R.id.labCantidad);
            cantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
            TextView total = view.findViewById(R.id.labTotal);
            // Shows the row total as label, currency symbol, then the formatted getPrecio value.
            total.setText(String.format("%s %s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(item.getPrecio())));

            // Icono según el tipo de producto
            switch (item.getPrototipo()) {
                // Prototipo values other than these four set no icon here.
                case 10:
                    nombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0, 0, 0);
                    break;
                case 30:
                    nombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_developer_board_black_18, 0, 0, 0);
                    break;
                case 15:
                    nombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_extension_black_18, 0, 0, 0);
                    break;
                case 20:
                    nombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_work_black_18, 0, 0, 0);
                    break;
            }
            ImageView imageView = view.findViewById(R.id.imgProducto);
            // Clears any image left from a recycled row before looking up this product's file.
            imageView.setImageBitmap(null);
            File img = ImageTools.getItem(activity, item.getNameImg(), 2);
            if (img != null) {
                imageView.setImageURI(Uri.fromFile(img));
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setImageBitmap(null);
                // Products without an image file collapse the image slot so the text uses the full
                // width.
                imageView.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Loads the report rows on a background thread. Results are delivered to the grid, or shown as
     * a no-information message, on the main thread.
     */
    private class ThreadBackground extends AsyncTask<Void, Void, List<CotizacionItem>> {
        /**
         * Captured when the task is built so the background work still has a context if onDetach
         * later clears the fragment's field.
         */
        private final Activity activity = PresupuestoReporte.this.activity;

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected List<CotizacionItem> doInBackground(Void... voids) {
            Log.d("traza", "aaa");
            // In seller mode the rows are built from the seller's own quotes rather than from the
            // tipo summary.
            if (AppConfig.userModo(activity) == AppConfig.VENDEDOR_MODO) {
                // Acumula cantidades y totales por producto de las cotizaciones del vendedor
                List<Cotizacion> cotizaciones = new CotizacionController(activity).getCotizacionVendedor(null);
                HashMap<Long, CotizacionItem> hashMap = new HashMap<>();
                // With no quotes the task returns null, which onPostExecute shows as no
                // information.
                if (cotizaciones == null)
                    return null;
                for (Cotizacion cotizacion : cotizaciones) {
                    for (TransaccionItem i : cotizacion.getItems()) {
                        // Rows are keyed by product id, so a product that appears in several
                        // quotes or lines is merged into a single row.
                        CotizacionItem item = hashMap.get(i.getItem());
                        if (item == null) {
                            // The line amount is cantidad × precio × the line's descuentoDecimal ×
                            // (1 − the quote's descuentoDecimal), rounded by getDoubleFormat. For
                            // example, 2 × 50 × 0.9 × (1 − 0.1) = 81.
                            item = new CotizacionItem(i.getItem(), i.getClave(), i.getUnidad(), i.getNombre(), numeroFormato.getDoubleFormat(i.getCantidad() * i.getPrecio() * (i.getDescuentoDecimal()) * (1 - cotizacion.getDescuentoDecimal())), i.getCantidad(), 0, i.getPrototipo());

                            hashMap.put(i.getItem(), item);
                        } else {
                            item.setCantidad(item.getCantidad() + i.getCantidad());
                            // Later lines add both their quantity and their amount, so getPrecio
                            // carries the product's running total rather than a unit price.
                            item.setPrecio(item.getPrecio() + numeroFormato.getDoubleFormat(i.getCantidad() * i.getPrecio() * (i.getDescuentoDecimal()) * (1 - cotizacion.getDescuentoDecimal())));
                        }
                    }
                }
                Log.d("traza", hashMap.size() + "");
                Collection<CotizacionItem> col = hashMap.values();
                // Copies the map values into a list the adapter and the sort dialog can reorder.
                // The order starts as the HashMap's and is not meaningful.
                return new ArrayList<>(col);
            }
            // Outside seller mode, calls deleteVencidas before reading the summary for tipo, using
            // the fragment's shared controller.
            Cotizacion.deleteVencidas(activity);
            return cotizacionController.getProductosResumen(tipo);
        }

        @Override
        protected void onPostExecute(List<CotizacionItem> items) {
            indicadorLoadView.finishLoad();
            // Null and empty results both leave the grid empty and show the no-information text in
            // the load indicator.
            if (items == null || items.size() == 0) {
                indicadorLoadView.setText(getString(R.string.sin_informacion));
                return;
            }
            Log.d("traza", items.size() + "");
            indicadorLoadView.hide();
            adaptador.update(items);
        }
    }


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(0, ORDER_ITEM, ORDER_ITEM, "").setIcon(R.drawable.sort_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, PDF_ITEM, PDF_ITEM, "").setIcon(R.drawable.pdf_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case PDF_ITEM:
                // Writing the PDF needs external storage write access. If it is missing, the
                // export waits for onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                } else {
                    createPDF();
                }
                return true;
            case ORDER_ITEM:
                ordenarDialog();
                return true;
            case android.R.id.home:
                // Up navigation closes the host activity rather than popping back to a previous
                // fragment.
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
