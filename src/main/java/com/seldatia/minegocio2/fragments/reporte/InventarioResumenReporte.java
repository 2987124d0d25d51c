/*
 * Builds an inventory summary screen: it loads the active products of one type in the background,
 * then shows their count, how many sit at or below their reserve, and totals for investment, sales
 * and profit, plus a per-unit breakdown. getInstance stores the type in the arguments,
 * onCreateView reads it with the app settings, and onViewCreated binds the labels and two adapters
 * before starting LoadInfoTask. That task fills the category picker and hands the product list to
 * filtro(-1). Picking a category later calls filtro again on the same stored list, so products are
 * loaded only once.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Category choices from categoriaModal come back through selectItem, which this class receives as
 * the modal's listener.
 */
public class InventarioResumenReporte extends Fragment implements SimpleSelectItemModal.OnItemListener {
    private Activity activity;

    private ActionBar actionBar;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    /**
     * The same id is given to the menu item in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int CATEGORIA_MENU = 400;
    private ProgressDialog progressDialog;

    /**
     * Holds the full unfiltered result of LoadInfoTask and stays null until that task finishes, so
     * filtro does nothing before then.
     */
    private List<Producto> productosReferencia;

    /**
     * Read from the "producto" argument, defaulting to 10 when the key is absent; 10 picks the
     * product title and 15 hides the sales and profit totals.
     */
    private int tipoProducto;
    private String moneda;
    private NumeroFormato numeroFormato;

    //Control
    private boolean usingCostoPromedio;

    //ui
    private Adaptador adaptador;
    private AdaptadorUnidad adaptadorUnidad;
    private TextView labHint, labCantidad, labInversion, labVentas, labGanancia, labTagGanancia, labTagVentas, labReserva;

    /**
     * The type is stored under the "producto" key, which onCreateView reads back.
     */
    public static InventarioResumenReporte getInstance(int tipo){
        InventarioResumenReporte fragment = new InventarioResumenReporte();
        Bundle bundle = new Bundle();
        bundle.putInt("producto", tipo);
        fragment.setArguments(bundle);
        return fragment;
    }

    public InventarioResumenReporte(){
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; onCreateView later also casts it to DetailActivity to
        // reach its action bar.
        try{
            activity = (Activity) context;
        } catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without arguments the host activity is finished and tipoProducto keeps its field
        // default.
        if(getArguments() == null){
            activity.finish();
        } else {
            tipoProducto = getArguments().getInt("producto", 10);
        }

        setHasOptionsMenu(true);
        actionBar = ((DetailActivity) activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(tipoProducto == 10 ? R.string.producto_inventario_resumen : R.string.materia_prima_inventario_resumen);
            actionBar.setSubtitle(getString(R.string.todos));
        }

        // The picker starts empty and is filled by LoadInfoTask.doInBackground.
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        categoriaModal.setOnlySelect(true);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Number format, currency and the cost mode are read once here, so a settings change shows
        // up only when the view is created again.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        usingCostoPromedio = AppConfig.getUsingCostoPromedio(activity);

        return inflater.inflate(R.layout.fragment_inventario_resumen_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labHint = view.findViewById(R.id.labHint);
        GridView gridViewProductos = view.findViewById(R.id.gridView);
        // Both adapters must exist before the task starts, because filtro calls update on them.
        gridViewProductos.setAdapter(adaptador = new Adaptador());
        RecyclerView listUnidad = view.findViewById(R.id.listUnidad);
        listUnidad.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        listUnidad.setAdapter(adaptadorUnidad = new AdaptadorUnidad());
        labCantidad = view.findViewById(R.id.labNumTotal);
        labInversion = view.findViewById(R.id.labInvTotal);
        labReserva = view.findViewById(R.id.labNumReserva);
        labVentas = view.findViewById(R.id.labVentasTotal);
        labGanancia = view.findViewById(R.id.labGanaciasTotal);
        labTagGanancia = view.findViewById(R.id.labTagGanaciasTotal);
        labTagVentas = view.findViewById(R.id.labTagVentasTotal);
        // The task starts only after every label is bound, since filtro writes into all of them.
        new LoadInfoTask().execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The item has an icon and an empty title and is always shown in the action bar.
        MenuItem item = menu.add(Menu.NONE, CATEGORIA_MENU, 400, "").setIcon(R.drawable.category_white_24dp);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The category item opens the picker and still falls through to the superclass result,
        // while Up finishes the activity and reports the event as handled.
        switch (item.getItemId()){
            case CATEGORIA_MENU:
                categoriaModal.show(this);
                break;
            case android.R.id.home:
                activity.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void editItem(SimpleSelectItem item) {

    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        if(item instanceof Categoria){
            filtro(((Categoria) item).getId());
            actionBar.setSubtitle(item.getItemText());
        }
    }

    /**
     * Recomputes every total from productosReferencia for one category, or for all products when
     * idCategoria is -1. Each product's terms are clamped at zero before they are added: with
     * cantidad 5, costo 2 and precio 3 it adds 10 to investment, 15 to sales and 5 to profit. With
     * precio 2 and costo 3, profit would be -5 and adds 0. A product with negative cantidad adds 0
     * to every total but still counts in the product number.
     */
    private void filtro(long idCategoria){
        if(productosReferencia == null){
            return;
        }
        double totalInversion = 0, totalVenta = 0, totalGanancia = 0;
        int cantidadReserva = 0;
        List<Producto> filtroProductos;
        Map<Long, GrupoAtributoItem> groupeOfUnidad = new HashMap<>();
        if(idCategoria == -1){
            filtroProductos = productosReferencia;
            //calc
            for(Producto producto: filtroProductos){
                // The cost mode is chosen per product, so investment and profit both follow the
                // usingCostoPromedio setting.
                double costo = usingCostoPromedio ? producto.getCostoPromedio() : producto.getCosto();
                totalInversion += Math.max((producto.getCantidad() * costo), 0);
                totalVenta += Math.max((producto.getCantidad() * producto.getPrecio()), 0);
                totalGanancia += Math.max((producto.getCantidad() * (producto.getPrecio() - costo)), 0);

                // Equality counts as low stock, so cantidad 3 with reserva 3 adds one; this
                // matches the red quantity colour in the grid.
                if(producto.getCantidad() <= producto.getReserva()){
                    cantidadReserva += 1;
                }
                // Products without a unit get a null key, which HashMap accepts, so they all fall
                // into one group with id 0 and a tag made of "*" plus the no-unit text.
                Long keyUnidad = producto.getUnidad() == null ? null : producto.getUnidad().getId();
                GrupoAtributoItem unidadGroup = groupeOfUnidad.get(keyUnidad);
                if(unidadGroup == null){
                    keyUnidad = producto.getUnidad() == null ? null : producto.getUnidad().getId();
                    long id = keyUnidad == null ? 0 : keyUnidad;
                    String tag = keyUnidad == null ? "*" + getString(R.string.sin_unidad) : producto.getUnidad().getNombre();
                    // A new group starts from this product's clamped quantity and investment, and
                    // later products of the same unit add their own clamped values to it.
                    unidadGroup = new GrupoAtributoItem(id, tag, null, Math.max(producto.getCantidad(), 0), Math.max((producto.getCantidad() * costo), 0), 0);
                    groupeOfUnidad.put(keyUnidad, unidadGroup);
                } else {
                    unidadGroup.cantidad += Math.max(producto.getCantidad(), 0);
                    unidadGroup.total += Math.max((producto.getCantidad() * costo), 0);
                }
            }
        } else {
            // Products with no category never match a specific category id.
            filtroProductos = new ArrayList<>();
            for(Producto producto: productosReferencia){
                double costo = usingCostoPromedio ? producto.getCostoPromedio() : producto.getCosto();
                if(producto.getCategoria() != null && producto.getCategoria().getId() == idCategoria){
                    totalInversion += Math.max((producto.getCantidad() * costo), 0);
                    totalVenta += Math.max((producto.getCantidad() * producto.getPrecio()), 0);
                    totalGanancia += Math.max((producto.getCantidad() * (producto.getPrecio() - costo)), 0);
                    if(producto.getCantidad() <= producto.getReserva()){
                        cantidadReserva += 1;
                    }
                    filtroProductos.add(producto);

                    Long keyUnidad = producto.getUnidad() == null ? null : producto.getUnidad().getId();
                    GrupoAtributoItem unidadGroup = groupeOfUnidad.get(keyUnidad);
                    if(unidadGroup == null){
                        keyUnidad = producto.getUnidad() == null ? null : producto.getUnidad().getId();
                        long id = keyUnidad == null ? 0 : keyUnidad;
                        String tag = keyUnidad == null ? "*" + getString(R.string.sin_unidad) : producto.getUnidad().getNombre();
                        unidadGroup = new GrupoAtributoItem(id, tag, null, Math.max(producto.getCantidad(), 0), Math.max((producto.getCantidad() * costo), 0), 0);
                        groupeOfUnidad.put(keyUnidad, unidadGroup);
                    } else {
                        unidadGroup.cantidad += Math.max(producto.getCantidad(), 0);
                        unidadGroup.total += Math.max((producto.getCantidad() * costo), 0);
                    }
                }
            }
        }
        // The count is the size of the filtered list, so it includes products whose quantity is
        // negative.
        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(filtroProductos.size())));
        labReserva.setText(String.format("#%s", numeroFormato.formatoShow(cantidadReserva)));
        labInversion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(Math.max(totalInversion, 0))));
        labVentas.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(Math.max(totalVenta, 0))));
        labGanancia.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(Math.max(totalGanancia, 0))));
        adaptador.update(filtroProductos);

        Collection<GrupoAtributoItem> data = groupeOfUnidad.values();
        List<GrupoAtributoItem> items = new ArrayList<>(data);
        // Groups are ordered by their tag text using String.compareTo, which is case-sensitive.
        Collections.sort(items, (o1, o2) -> o1.identificador.compareTo(o2.identificador));
        adaptadorUnidad.update(items);

        //Control de UI
        if(tipoProducto == 15){
            labTagGanancia.setVisibility(View.GONE);
            labGanancia.setVisibility(View.GONE);
            labTagVentas.setVisibility(View.GONE);
            labVentas.setVisibility(View.GONE);
        }
    }

    /**
     * Feeds the product grid from the current filtered list and shows the hint label whenever that
     * list is null or empty.
     */
    private class Adaptador extends BaseAdapter{
        private List<Producto> productos;
        private void update(List<Producto> productos){
            this.productos = productos;
            notifyDataSetChanged();
            labHint.setVisibility(productos == null || productos.size() == 0 ? View.VISIBLE : View.GONE);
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
            // The row id is the position, so ids change whenever the filter changes.
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v;
            // Recycled rows are safe to reuse because every text, colour, visibility and image
            // below is set again for each position.
            if (convertView == null) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto_resumen_inventario, parent, false);
            } else {
                v = convertView;
            }
            Producto item = productos.get(position);

            ((TextView) v.findViewById(R.id.labClave)).setText(ValidarInput.isEmpty(item.getClave()) ? getString(R.string.sin_clave) : item.getClave());
            ((TextView) v.findViewById(R.id.labUnidad)).setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad().getNombre());
            ((TextView) v.findViewById(R.id.labNombre)).setText(item.getNombre());

            TextView labCantidad = v.findViewById(R.id.labCantidad);
            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
            // Gray only when cantidad is above reserva; anything at or below the reserve turns
            // red.
            labCantidad.setTextColor(ContextCompat.getColor(activity, item.getCantidad() > item.getReserva() ? R.color.colorTextGris : R.color.colorRojo));

            TextView labInversion = v.findViewById(R.id.labInversion);
            // A negative quantity shows 0; otherwise it shows cantidad times the chosen cost, for
            // example 3 units at cost 4 show 12.
            labInversion.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.getCantidad() < 0 ? 0 : item.getCantidad() * (usingCostoPromedio ? item.getCostoPromedio() : item.getCosto()))));

            TextView labVenta = v.findViewById(R.id.labVenta);
            TextView labGanancia = v.findViewById(R.id.labGanancia);

            // Only prototipo 10 rows show sales and profit, for example cantidad 2, precio 5 and
            // costo 3 give sales 10 and profit 4.
            if(item.getPrototipo() == 10){
                labVenta.setVisibility(View.VISIBLE);
                labGanancia.setVisibility(View.VISIBLE);

                v.findViewById(R.id.labTagGanancia).setVisibility(View.VISIBLE);
                v.findViewById(R.id.labTagVentas).setVisibility(View.VISIBLE);

                labVenta.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.getCantidad() < 0 ? 0 : item.getCantidad() * item.getPrecio())));
                labGanancia.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.getCantidad() < 0 ? 0 : item.getCantidad() * (item.getPrecio() - (usingCostoPromedio ? item.getCostoPromedio() : item.getCosto())))));

            } else {
                labVenta.setVisibility(View.GONE);
                labGanancia.setVisibility(View.GONE);

                // The tags become INVISIBLE rather than GONE, so they keep their space while the
                // values are removed.
                v.findViewById(R.id.labTagGanancia).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.labTagVentas).setVisibility(View.INVISIBLE);
            }

            ImageView imgView = v.findViewById(R.id.imgProducto);
            // The image is cleared first so a recycled row never briefly shows the previous
            // product's picture.
            imgView.setImageBitmap(null);
            File file = ImageTools.getItem(parent.getContext(), item.getNameImg(), 2);
            // A null file means no image was found for this product, and the image view is then
            // removed from the layout.
            if(file == null){
                imgView.setImageBitmap(null);
                imgView.setVisibility(View.GONE);
            } else {
                imgView.setImageURI(Uri.fromFile(file));
                imgView.setVisibility(View.VISIBLE);
            }
            return v;
        }
    }

    /**
     * Feeds the horizontal list of per-unit groups that filtro builds, and shows nothing until
     * update is first called.
     */
    private class AdaptadorUnidad extends RecyclerView.Adapter<AdaptadorUnidad.ViewHolder>{
        private List<GrupoAtributoItem> items;

        public void update(List<GrupoAtributoItem> items){
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_unidad_res, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            GrupoAtributoItem item = items.get(position);
            holder.labTag.setText(item.identificador);
            holder.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.cantidad)));
            // Only the group's money total is clamped here; its quantity is shown as stored.
            holder.labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(Math.max(item.total, 0))));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up the three labels once per row view so binding does not search the view tree
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            private final TextView labTag, labCantidad, labTotal;
            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                labTag = itemView.findViewById(R.id.labTag);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                labTotal = itemView.findViewById(R.id.labTotal);
            }
        }
    }

    /**
     * Shows the dialog on the UI thread, loads categories and products off it, then stores the
     * products and shows the unfiltered totals.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Producto>> {
        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected List<Producto> doInBackground(Void... voids) {
            List<SimpleSelectItem> items = new Categoria().getAllItem(activity);
            if(items != null && items.size() > 0){
                items.add(0, new Categoria(-1, getString(R.string.todos)));
            }
            categoriaModal.update(items);

            ContentValues selection = new ContentValues();
            // Only products of this fragment's type with status 1 are requested.
            selection.put("prototipo", tipoProducto);
            selection.put("status", 1);
            return Producto.getAll(getActivity(), selection);
        }

        @Override
        protected void onPostExecute(List<Producto> productos) {
            // The screen may be gone (turned or closed) by now; then nothing is shown.
            if (!isAdded()) return;
            // The dialog is dismissed only after the isAdded check, so it stays open if the
            // fragment has left its screen.
            progressDialog.dismiss();

            productosReferencia = productos;

            filtro(-1);
        }
    }
}
