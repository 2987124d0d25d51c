/*
 * Shows one grouped report, chosen by the integer code passed in the arguments, as a grid of rows
 * with quantity, total and profit, plus grand totals above the grid. Every reload runs a new
 * LoadInfoTask. Its onPreExecute copies the date range from intervaloModal and the state of the
 * credit checkbox. Its doInBackground either groups the vendor's own sales in memory or asks
 * ReporteController for the grouped rows. Its onPostExecute sums the rows into labCantidad,
 * labTotal and labGanancia, stores the raw sums as view tags, and only then hands the list to
 * Adaptador; both Adaptador and createPDF parse those tags back, so they depend on that order.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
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
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listeners itself, so passing this fragment to intervaloModal.show and to
 * checkCredito is all that is needed to trigger reloads.
 */
public class GrupoAtributoReporte extends Fragment implements IntervaloModal.OnSelectIntervaloListener ,
        CompoundButton.OnCheckedChangeListener{

    /**
     * Set in onAttach and cleared in onDetach; every method that uses it assumes the fragment is
     * attached.
     */
    private Activity activity;
    private IntervaloModal intervaloModal;
    private IndicadorLoadView indicadorLoad;
    private Adaptador adaptador;
    /**
     * The task currently running, or null after onPause; onResume uses null together with a
     * still-loading indicator to decide whether to restart.
     */
    private LoadInfoTask loadInfoTask;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private ReporteController reporteController;
    /**
     * These menu ids are also used as the menu order values, so the items appear in ascending
     * order: PDF (300), sort (400), date range (500).
     */
    private final int FECHA_MENU = 500;
    private final int ORDEN_MENU = 400;
    private final int PDF_MENU = 300;
    /**
     * Cached from AppConfig.userModo; VENDEDOR_MODO switches the data source, blanks the profit
     * text and forces the PDF to omit profit.
     */
    private int userModo;
    /**
     * Report code read from the "transaccion" argument; it selects the title, the query, the row
     * layout and whether profit is shown.
     */
    private int tipo;
    private CheckBox checkCredito;
    /**
     * Besides their text, these labels carry the raw grand totals as Double tags, set in
     * onPostExecute and parsed back by getView and createPDF.
     */
    private TextView labCantidad, labTotal, labGanancia;
    private String moneda;
    private TextView labFecha;

    /**
     * Factory that stores the report code under the "transaccion" key, which onCreateView reads
     * back.
     */
    public static GrupoAtributoReporte getInstance(int tipo){
        GrupoAtributoReporte instance = new GrupoAtributoReporte();
        Bundle bundle = new Bundle();
        bundle.putInt("transaccion", tipo);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; onCreateView additionally casts it to DetailActivity.
        try {
            this.activity = (Activity) context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Finishes the host when the report code is missing from the arguments.
        if (getArguments() == null || !getArguments().containsKey("transaccion")){
            activity.finish();
        }
        // Needed so that onCreateOptionsMenu is called and the three action items appear.
        setHasOptionsMenu(true);
        tipo = getArguments().getInt("transaccion");
        // Assumes the host is a DetailActivity; any other host fails this cast.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Codes not listed here leave the current action bar title in place.
            switch (tipo){
                case 519:
                    actionBar.setTitle(R.string.etiqueta_venta);
                    break;
                case 523:
                    actionBar.setTitle(R.string.etiqueta_compra);
                    break;
                case 505:
                    actionBar.setTitle(R.string.producto_ventas);
                    break;
                case 506:
                    actionBar.setTitle(R.string.producto_compras);
                    break;
                case 507:
                    actionBar.setTitle(R.string.materia_compras);
                    break;
                case 508:
                    actionBar.setTitle(R.string.manufactura_ventas);
                    break;
                case 509:
                    actionBar.setTitle(R.string.servicio_ventas);
                    break;
                case 510:
                    actionBar.setTitle(R.string.categoria_producto_ventas);
                    break;
                case 511:
                    actionBar.setTitle(R.string.categoria_producto_compras);
                    break;
                case 512:
                    actionBar.setTitle(R.string.categoria_materia_compras);
                    break;
                case 513:
                    actionBar.setTitle(R.string.categoria_manufactura_ventas);
                    break;
                case 514:
                    actionBar.setTitle(R.string.clientes);
                    break;
                case 515:
                    actionBar.setTitle(R.string.proveedores);
                    break;
                case 516:
                    actionBar.setTitle(R.string.merma_productos);
                    break;
                case 517:
                    actionBar.setTitle(R.string.merma_materia_prima);
                    break;
                case 536:
                    actionBar.setTitle(R.string.categoria_gasto);
                    break;
                case 535:
                    actionBar.setTitle(R.string.categoria_ingreso);
                    break;
            }
        }
        // Formatters, currency, controller and interval picker are created here, before
        // onViewCreated starts the first load that uses them.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        reporteController = new ReporteController(activity);
        intervaloModal = new IntervaloModal(activity);
        userModo = AppConfig.userModo(activity);
        // Vendor mode gets a limit of -3 and every other mode gets -24; the value is passed to
        // IntervaloModal unchanged.
        intervaloModal.setLimitTime(userModo == AppConfig.VENDEDOR_MODO ? -3 : -24);
        return inflater.inflate(R.layout.fragment_grupo_atributo_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridView);
        labFecha = view.findViewById(R.id.labFecha);
        // The adapter is kept in adaptador so that LoadInfoTask, filtro and createPDF can replace,
        // sort and read its list.
        gridView.setAdapter(adaptador = new Adaptador());
        indicadorLoad = view.findViewById(R.id.indicadorLoad);
        checkCredito = view.findViewById(R.id.checkCredito);
        labCantidad = view.findViewById(R.id.labCantidad);
        labTotal = view.findViewById(R.id.labTotal);
        labGanancia = view.findViewById(R.id.labGanancia);
        // The listener fires only on later changes, so attaching it here does not start a second
        // load.
        checkCredito.setOnCheckedChangeListener(this);
        // Codes 516 and 517 query without the credit flag in doInBackground, so the checkbox is
        // hidden for them.
        if (tipo == 516 || tipo == 517){
            checkCredito.setVisibility(View.GONE);
        }
        // The first load uses whatever range intervaloModal holds by default.
        loadInfoTask();
    }

    @Override
    public void onPause() {
        // Cancelling prevents a pending onPostExecute from touching views while paused; the field
        // is nulled so that onResume can tell the task was dropped.
        if (loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only while the indicator is still in its loading state, meaning the paused task
        // never delivered results; a finished report is kept as is.
        if (loadInfoTask == null && indicadorLoad.isLoading()){
            loadInfoTask();
        }
    }

    private void loadInfoTask(){
        // Cancelling the previous task means only the most recent request posts its rows, since
        // AsyncTask skips onPostExecute for a cancelled task.
        if (loadInfoTask != null){
            loadInfoTask.cancel(true);
        }
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void selectIntervaloListener(@NonNull Calendar fechaInicial, @NonNull Calendar fechaFinal) {
        loadInfoTask();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        loadInfoTask();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Titles are empty; each item is shown by its icon only.
        menu.add(Menu.NONE, FECHA_MENU, FECHA_MENU, "")
                .setIcon(R.drawable.range_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, ORDEN_MENU, ORDEN_MENU, "")
                .setIcon(R.drawable.sort_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, PDF_MENU, PDF_MENU, "")
                .setIcon(R.drawable.pdf_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow simply closes the host activity.
        switch (item.getItemId()){
            case android.R.id.home:
                activity.finish();
                return true;
            case FECHA_MENU:
                // Passing this registers the fragment as the OnSelectIntervaloListener, so a
                // chosen range arrives in selectIntervaloListener.
                intervaloModal.show(this);
                return true;
            case ORDEN_MENU:
                filtro();
                return true;
            case PDF_MENU:
                // Without write access the export is deferred: onRequestPermissionsResult calls
                // createPDF once request 8787 is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                    return true;
                }
                createPDF();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exports the rows currently in the adapter, in their current sort order, with the date text
     * from labFecha and the grand totals parsed from the label tags.
     */
    private void createPDF(){
        // Nothing is exported when the list is null (not yet loaded, or a null result) or empty;
        // the user gets an alert instead.
        if (adaptador.items == null || adaptador.items.size() == 0){
            Mensaje.alert(activity, R.string.sin_informacion_exportar,null);
            return;
        }
        String titulo = "";
        // Solo los reportes de ventas incluyen la ganancia en el PDF
        boolean ocultarGanancia = true;
        // Codes outside this switch leave titulo empty and profit hidden.
        switch (tipo){
            case 519:
                titulo = getString(R.string.etiqueta_venta);
                ocultarGanancia = false;
                break;
            case 523:
                titulo = getString(R.string.etiqueta_compra);
                break;
            case 505:
                titulo = getString(R.string.producto_ventas);
                ocultarGanancia = false;
                break;
            case 506:
                titulo = getString(R.string.producto_compras);
                break;
            case 507:
                titulo = getString(R.string.materia_compras);
                break;
            case 508:
                titulo = getString(R.string.manufactura_ventas);
                ocultarGanancia = false;
                break;
            case 509:
                titulo = getString(R.string.servicio_ventas);
                ocultarGanancia = false;
                break;
            case 510:
                titulo = getString(R.string.categoria_producto_ventas);
                ocultarGanancia = false;
                break;
            case 511:
                titulo = getString(R.string.categoria_producto_compras);
                break;
            case 512:
                titulo = getString(R.string.categoria_materia_compras);
                break;
            case 513:
                titulo = getString(R.string.categoria_manufactura_ventas);
                ocultarGanancia = false;
                break;
            case 514:
                titulo = getString(R.string.clientes);
                ocultarGanancia = false;
                break;
            case 515:
                titulo = getString(R.string.proveedores);
                break;
            case 516:
                titulo = getString(R.string.merma_productos);
                break;
            case 517:
                titulo = getString(R.string.merma_materia_prima);
                break;
            case 536:
                titulo = getString(R.string.categoria_gasto);
                break;
            case 535:
                titulo = getString(R.string.categoria_ingreso);
                break;
        }
        // Vendor mode always hides profit whatever the report type; otherwise ocultarGanancia from
        // the switch decides. The tags hold Doubles, so toString followed by parseDouble recovers
        // the stored value.
        new FileModal(activity, false)
                .show(activity, 20, new PDFManager(activity).grupoAtributo(titulo, labFecha.getText().toString(),
                        adaptador.items, Double.parseDouble(labCantidad.getTag().toString()), Double.parseDouble(labTotal.getTag().toString()),
                        Double.parseDouble(labGanancia.getTag().toString()), (userModo == AppConfig.VENDEDOR_MODO) ? true : ocultarGanancia),
                        String.format("%s: %s", getString(R.string.formato_pdf), titulo));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on the request code used in onOptionsItemSelected and only if the single
        // requested permission was granted; a denial does nothing.
        if (requestCode == 8787 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            createPDF();
        }
    }

    /**
     * Offers four sort keys in a dialog; the chosen index selects a comparator, and the adapter's
     * list is sorted in place.
     */
    private void filtro(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(new String[]{getString(R.string.nombre), getString(R.string.cantidad),
                getString(R.string.total), getString(R.string.ganancia)}, (dialog, which) -> {
            // Does nothing when no data is loaded, so picking a key before the task finishes
            // changes nothing.
            if (adaptador.items == null || adaptador.items.size() == 0 ){
                return;
            }
            switch (which){
                case 0:
                    // Index 0 sorts by identificador ascending with String.compareTo, which is
                    // case sensitive.
                    Collections.sort(adaptador.items, (o1, o2) -> o1.identificador.compareTo(o2.identificador));
                    // notifyDataSetChanged is required because the list was reordered in place and
                    // the grid has no other way to know.
                    adaptador.notifyDataSetChanged();
                    break;
                case 1:
                    // The comparator returns -1 when o1 is larger, so numeric sorts are
                    // descending: quantities 3, 7, 5 end up as 7, 5, 3. Equal values return 0, and
                    // Collections.sort is stable, so ties keep their previous order.
                    Collections.sort(adaptador.items, (o1, o2) -> {
                       if (o1.cantidad - o2.cantidad > 0.0){
                           return -1;
                       }else if (o1.cantidad - o2.cantidad < 0.0){
                           return 1;
                       }
                       return 0;
                    });
                    adaptador.notifyDataSetChanged();
                    break;
                case 2:
                    // Same descending pattern, applied to total.
                    Collections.sort(adaptador.items, (o1, o2) -> {
                        if (o1.total - o2.total > 0.0){
                            return -1;
                        }else if (o1.total - o2.total < 0.0){
                            return 1;
                        }
                        return 0;
                    });
                    adaptador.notifyDataSetChanged();
                    break;
                case 3:
                    // Same descending pattern on ganancia; in vendor mode every ganancia is 0, so
                    // this sort leaves the order unchanged.
                    Collections.sort(adaptador.items, (o1, o2) -> {
                        if (o1.ganancia - o2.ganancia > 0.0){
                            return -1;
                        }else if (o1.ganancia - o2.ganancia < 0.0){
                            return 1;
                        }
                        return 0;
                    });
                    adaptador.notifyDataSetChanged();
                    break;
            }
        });
        builder.setTitle(R.string.ordenar);
        builder.create().show();
    }

    /**
     * Grid adapter over the task's result list; items may be null before the first load or after a
     * null result, and getCount treats that as empty.
     */
    private class Adaptador extends BaseAdapter {
        private List<GrupoAtributoItem> items;

        /**
         * Replacing the list also drives the indicator: it becomes visible for null or empty data,
         * so the sin_informacion text set in onPostExecute shows, and it is hidden once rows
         * exist.
         */
        private void update(@Nullable List<GrupoAtributoItem> items){
            this.items = items;
            notifyDataSetChanged();
            indicadorLoad.setVisibility((items == null || items.size() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Only called for positions below getCount, so items is non-null here.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and the visibility set to GONE below is never reset to VISIBLE;
            // this holds together because tipo is fixed for the fragment's life, so every row gets
            // the same layout.
            if (convertView == null){
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_grupo_atributo, null, false);
            }
            GrupoAtributoItem item = items.get(position);
            TextView labAlias = convertView.findViewById(R.id.labAlias),
                    labNombre = convertView.findViewById(R.id.labNombre),
                    labGanancia = convertView.findViewById(R.id.labGanancia),
                    labGananciaPorcentaje = convertView.findViewById(R.id.labGananciaPorcentaje);
            // Per code, chooses which texts show, the fallback string for empty values and the
            // leading icon; codes without a case keep the layout defaults.
            switch (tipo){
                case 519:
                    labAlias.setVisibility(View.GONE);
                    // An empty identificador falls back to sin_informacion for codes 519 and 523.
                    labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.sin_informacion) : item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_toys_black_18, 0,0,0);
                    break;
                case 523:
                    labAlias.setVisibility(View.GONE);
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.sin_informacion) : item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_toys_black_18, 0,0,0);
                    break;
                case 505:
                    // A missing alias falls back to sin_clave here; code 514 uses sin_alias and
                    // 515 uses sin_informacion instead.
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0,0,0);
                    break;
                case 506:
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0,0,0);
                    break;
                case 507:
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_extension_black_18, 0,0,0);
                    break;
                case 508:
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_developer_board_black_18, 0,0,0);
                    break;
                case 509:
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_work_black_18, 0,0,0);
                    break;
                // Category codes show sin_categoria for an empty identificador.
                case 510:
                case 513:
                    labAlias.setVisibility(View.GONE);
                    labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.sin_categoria) : item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_category_black_18, 0,0,0);
                    break;
                case 511:
                case 512:
                    labAlias.setVisibility(View.GONE);
                    labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.sin_categoria) : item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_category_black_18, 0,0,0);
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    break;
                case 514:
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_alias) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twotone_perm_identity_black_18, 0,0,0);
                    break;
                case 515:
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_informacion) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_business_black_18, 0,0,0);
                    break;
                case 516:
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0,0,0);
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    break;
                case 517:
                    labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave) : item.alias);
                    labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_vpn_key_black_18, 0,0,0);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_extension_black_18, 0,0,0);
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    break;
                case 536:
                case 535:
                    labAlias.setVisibility(View.GONE);
                    labNombre.setText(item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_category_black_18, 0,0,0);
                    labGanancia.setVisibility(View.GONE);
                    labGananciaPorcentaje.setVisibility(View.GONE);
                    break;
            }
            ((TextView)convertView.findViewById(R.id.labCantidad)).setText(String.format("#%s", numeroFormato.formatoShow(item.cantidad)));
            ((TextView)convertView.findViewById(R.id.labTotal)).setText(String.format("%s %s%s",getString(R.string.suma),
                    moneda, numeroFormato.formatoShow(item.total)));
            // Los totales generales se guardan como tag en las etiquetas del fragmento
            double total = Double.parseDouble(labTotal.getTag().toString());
            // Qualified with GrupoAtributoReporte.this because the local labGanancia above shadows
            // the field; labTotal on the previous line has no local shadow and already refers to
            // the fragment's label. Both tags are set before adaptador.update runs, so they exist
            // whenever rows are drawn.
            double ganancia = Double.parseDouble(GrupoAtributoReporte.this.labGanancia.getTag().toString());
            ((TextView)convertView.findViewById(R.id.labTotalPorcentaje))
                    .setText(String.format("(%s%s)", numeroFormato.formatoShow((total == 0) ? 0 : item.total / total * 100), "%"));
            // Each share is the row value over the grand value, with a guard against a zero grand
            // value: an item total of 50 out of 200 shows 25%. The profit share uses the same
            // formula on ganancia and is blanked in vendor mode.
            labGananciaPorcentaje.setText((userModo == AppConfig.VENDEDOR_MODO) ? "" : String.format("(%s%s)", numeroFormato.formatoShow((ganancia == 0) ? 0 : item.ganancia / ganancia * 100), "%"));
            // Vendor mode blanks the per-row profit text, matching the blank summary label.
            labGanancia.setText((userModo == AppConfig.VENDEDOR_MODO) ? "" : String.format("%s%s%s", getString(R.string.check), moneda, numeroFormato.formatoShow(item.ganancia)));
            return convertView;
        }
    }

    /**
     * Loads one snapshot of the report; a new instance is created for every reload, because an
     * AsyncTask can run only once.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<GrupoAtributoItem>>{
        private Calendar fechaInicial, fechaFinal;
        /**
         * showGanancia is set in doInBackground for each code and read in onPostExecute; codes 536
         * and 535 never set it, so it stays false for them.
         */
        private boolean addCredito, showGanancia;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread: it clears the grid and shows the loading indicator, then
            // copies the range and checkbox state so the background thread does not read views.
            indicadorLoad.load();
            adaptador.update(null);
            fechaInicial = intervaloModal.getFechaInicial();
            fechaFinal = intervaloModal.getFechaFinal();
            addCredito = checkCredito.isChecked();
        }

        @Override
        protected List<GrupoAtributoItem> doInBackground(Void... voids) {
            // Modo vendedor: se agrupan en memoria las ventas del vendedor dentro del intervalo
            if (userModo == AppConfig.VENDEDOR_MODO){
                // Fetches the vendor's sales through VentaController and filters them here rather
                // than in a query; a null list ends the task with null, which shows zero totals.
                List<Venta> ventas = new VentaController(activity).getVentasVendedor(null);
                String inicial = fechaFormato.getFormatDateSimple(fechaInicial),
                        final_ = fechaFormato.getFormatDateSimple(fechaFinal);
                if (ventas == null){
                    return null;
                }
                Map<String, GrupoAtributoItem> map = new HashMap<>();
                for (Venta venta : ventas){
                    // Sales with status 900 are always skipped; sales with status 200 are skipped
                    // only when checkCredito is not ticked.
                    if (venta.getStatus() == 900){
                        continue;
                    }
                    if (!addCredito && venta.getStatus() == 200){
                        continue;
                    }
                    // Only the first ten characters of the sale date are compared, as plain
                    // strings against the formatted bounds, and both ends are inclusive; this
                    // needs getFormatDateSimple to produce the same sortable form as those
                    // characters.
                    String fecha = venta.getFecha().substring(0, 10);
                    if (inicial.compareTo(fecha) <= 0 && final_.compareTo(fecha) >= 0){

                        // Code 514 groups whole sales per client reference: each sale adds 1 to
                        // cantidad and its net amount to total. Sales without a client are
                        // dropped.
                        if (tipo == 514){
                            if (venta.getCliente() == null){
                                continue;
                            }
                            GrupoAtributoItem atributoItem = map.get(venta.getCliente().getReferencia());
                            if (atributoItem == null){
                                // The net amount is subtotal × (1 − discount) × (1 + tax), with
                                // tax 0 when the sale has none; for example, 100 with a 0.1
                                // discount and 0.16 tax gives 100 × 0.9 × 1.16 = 104.4, passed
                                // through getDoubleFormat. Profit is set to 0.
                                map.put(venta.getCliente().getReferencia(),  new GrupoAtributoItem(venta.getCliente().getId(), venta.getCliente().getNombre(),
                                        null, 1.0, numeroFormato.getDoubleFormat((venta.getSubTotal() * (1 -venta.getDescuentoDecimal()) * (1 + ((venta.getImpuesto() == null) ? 0 : venta.getImpuesto().getValorDecimal())))), 0));
                            }else {
                                atributoItem.cantidad++;
                                atributoItem.total += numeroFormato.getDoubleFormat((venta.getSubTotal() * (1 -venta.getDescuentoDecimal()) * (1 + ((venta.getImpuesto() == null) ? 0 : venta.getImpuesto().getValorDecimal()))));
                            }
                            continue;
                        }
                        // Every other code groups the sale's line items by item id. Codes 505, 508
                        // and 509 keep only lines whose prototipo is 10, 30 and 20 respectively;
                        // any other code keeps all lines.
                        for (TransaccionItem item : venta.getItems()){
                            switch (tipo){
                                case 505:
                                    if (item.getPrototipo() != 10){
                                        continue;
                                    }
                                    break;
                                case 508:
                                    if (item.getPrototipo() != 30){
                                        continue;
                                    }
                                    break;
                                case 509:
                                    if (item.getPrototipo() != 20){
                                        continue;
                                    }
                                    break;
                            }
                            // The key is the item id as a string, so the same item across several
                            // sales merges into one row whose cantidad and total are summed.
                            GrupoAtributoItem atributoItem = map.get(String.valueOf(item.getItem()));
                            if (atributoItem == null){
                                // The line total is cantidad × precio × descuentoDecimal ×
                                // porcentajeDecimal, formatted once per line before it is added.
                                map.put(String.valueOf(item.getItem()),  new GrupoAtributoItem(item.getItem(), item.getNombre(),
                                        null, item.getCantidad(), numeroFormato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal()),0));
                            }else {
                                atributoItem.cantidad += item.getCantidad();
                                atributoItem.total += numeroFormato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal());
                            }
                        }
                    }
                }
                // Profit is hidden for every vendor-mode report, and each row's ganancia stays 0.
                showGanancia = false;
                // HashMap order is unspecified, so rows arrive unsorted until the user picks a key
                // in filtro.
                return new ArrayList<>(map.values());
            }
            ContentValues values = new ContentValues();
            values.put("status", 200);
            // Outside vendor mode, each code maps to one ReporteController query over the
            // formatted range; showGanancia is true only for 519, 505, 508, 509, 510, 513 and 514.
            switch (tipo){
                case 519:
                    showGanancia = true;
                    // Codes 519 and 523 share getGrupoEtiquetas and differ only in the last
                    // argument (10 versus 20).
                    return reporteController.getGrupoEtiquetas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito,10);
                case 523:
                    showGanancia = false;
                    return reporteController.getGrupoEtiquetas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito,20);
                case 505:
                    showGanancia = true;
                    return reporteController.getGrupoProductoVentas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 506:
                    showGanancia = false;
                    return reporteController.getGrupoProductoCompras(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 507:
                    showGanancia = false;
                    return reporteController.getGrupoMateriaPrimaCompras(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 508:
                    showGanancia = true;
                    return reporteController.getGrupoManufacturaVentas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 509:
                    showGanancia = true;
                    return reporteController.getGrupoServicioVentas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 510:
                    showGanancia = true;
                    return reporteController.getGrupoCategoriaProductoVentas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 511:
                    showGanancia = false;
                    return reporteController.getGrupoCategoriaProductoCompras(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 512:
                    showGanancia = false;
                    return reporteController.getGrupoCategoriaMateriaPrimaCompras(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 513:
                    showGanancia = true;
                    return reporteController.getGrupoCategoriaManufacturaVentas(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 514:
                    showGanancia = true;
                    return reporteController.getGrupoClientes(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 515:
                    showGanancia = false;
                    return reporteController.getGrupoProvedores(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
                case 516:
                    showGanancia = false;
                    // Queries without addCredito, which matches the hidden checkbox for 516 and
                    // 517.
                    return reporteController.getGrupoMermaProductos(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal));
                case 517:
                    showGanancia = false;
                    return reporteController.getGrupoMermaMateriaPrima(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal));
                case 536:
                    // Codes 536 and 535 share getGrupoCategoriaExtra and differ only in the final
                    // argument (40 versus 30).
                    return reporteController.getGrupoCategoriaExtra(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito, 40);
                case 535:
                    return reporteController.getGrupoCategoriaExtra(fechaFormato.getFormatDateSimple(fechaInicial),
                            fechaFormato.getFormatDateSimple(fechaFinal), addCredito, 30);
            }
            // Codes without a case return null, which onPostExecute shows as zero totals and an
            // empty grid.
            return null;
        }

        @Override
        protected void onPostExecute(List<GrupoAtributoItem> itemsEGIGrupos) {
            // For a null result the totals are shown as zero and the tags are set to 0d, so
            // getView and createPDF can still parse them.
            if (itemsEGIGrupos == null){
                labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(0.0)));
                labCantidad.setTag(0d);
                labTotal.setText(String.format("%s %s%s",getString(R.string.suma), moneda, numeroFormato.formatoShow(0.0)));
                labTotal.setTag(0d);
                labGanancia.setText((userModo == AppConfig.VENDEDOR_MODO) ? "" :String.format("%s%s%s", getString(R.string.check), moneda, numeroFormato.formatoShow(0.0)));
                labGanancia.setTag(0d);
            }else {
                // Grand totals are plain sums over the rows: rows with totals 50 and 150 give 200,
                // which then becomes each row's 100% basis in getView.
                double cantidad = 0, ganancia = 0, total = 0;
                for (GrupoAtributoItem item : itemsEGIGrupos){
                    cantidad+=item.cantidad;
                    total+=item.total;
                    ganancia+=item.ganancia;
                }
                labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(cantidad)));
                labCantidad.setTag(cantidad);
                labTotal.setText(String.format("%s %s%s",getString(R.string.suma), moneda, numeroFormato.formatoShow(total)));
                labTotal.setTag(total);
                labGanancia.setText((userModo == AppConfig.VENDEDOR_MODO) ? "" : String.format("%s%s%s", getString(R.string.check), moneda, numeroFormato.formatoShow(ganancia)));
                labGanancia.setTag(ganancia);
            }
            // Only the summary profit label is toggled here; the per-row profit labels are hidden
            // per code in getView.
            labGanancia.setVisibility(showGanancia ? View.VISIBLE : View.GONE);
            indicadorLoad.finishLoad();
            // Shows the sin_informacion message with the current range; the indicator is visible
            // only when update leaves the list empty.
            indicadorLoad.setText(String.format("%s\n%s - %s", getString(R.string.sin_informacion), fechaFormato.getFormatDate(intervaloModal.getFechaInicial()),
                    fechaFormato.getFormatDate(intervaloModal.getFechaFinal())));
            labFecha.setText(String.format("%s - %s", fechaFormato.getFormatDate(intervaloModal.getFechaInicial()),
                    fechaFormato.getFormatDate(intervaloModal.getFechaFinal())));
            // Called last so that the tags set above are in place before getView reads them.
            adaptador.update(itemsEGIGrupos);
        }
    }
}
