/*
 * Shows extra income and expense transactions in a grid, lets the user filter them and exports
 * them to CSV. A shared ContentValues holds the current filter: empty for the latest movements, a
 * single date, or a category with its type. Every filter choice rewrites it and starts
 * LoadInfoTask, which copies it, queries TranExtraController off the main thread and passes the
 * list to Adaptador. Only one load task is kept: a new one cancels the previous, onPause cancels
 * it, and onResume restarts it if the load never finished. Returning from DetailActivity reloads
 * the list, and export runs a separate task that writes either the listed items or a chosen date
 * interval to a CSV file.
 */
package com.seldatia.minegocio2.fragments.tranextra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.controllers.TranExtraController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.CleanManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class TranExtraList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, DatePickerDialog.OnDateSetListener, SimpleSelectItemModal.OnItemListener, IntervaloModal.OnSelectIntervaloListener {

    /**
     * Set in onAttach and cleared in onDetach; it is the context for the controller, dialogs and
     * colors, and onCreateView also casts it to MainActivity.
     */
    private Activity activity;
    private ActionBar actionBar;
    /**
     * The running load, or null after onPause; loadInfoTask() cancels whatever is held here before
     * replacing it.
     */
    private LoadInfoTask loadInfoTask;
    private IndicadorLoadView indicadorLoadView;
    private Adaptador adaptador;
    /**
     * Current list filter: empty for latest movements, "fecha" for one day, or "tipo", "categoria"
     * and "nombre" for a category; each filter path clears it first, so only one kind is present
     * at a time.
     */
    private ContentValues contentValues;
    /**
     * Built once in onCreateView and reshown from the options menu.
     */
    private AlertDialog filtroModal;
    private ProgressDialog progressDialog;
    private DatePickerDialog datePickerDialog;
    private SimpleSelectItemModal<TranCategoria> categoriasIngreso;
    private SimpleSelectItemModal<TranCategoria> categoriasGasto;
    private TranExtraController controller;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String moneda;
    private IntervaloModal intervaloModal;
    /**
     * Menu item ids set in onCreateOptionsMenu and matched as case labels in
     * onOptionsItemSelected.
     */
    private final int FILTRO_MENU = 100;
    private final int EXPORTAR_MENU = 200;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity)context;
        }
        catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The subtitle set here is replaced by every LoadInfoTask according to the active filter.
        actionBar = ((MainActivity)activity).getSupportActionBar();
        if (actionBar != null){
            actionBar.setTitle(R.string.ingresos_gastos_extra);
            actionBar.setSubtitle(R.string.ultimos_movimientos);
        }

        controller = new TranExtraController(activity);

        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        contentValues = new ContentValues();
        // The dialog's click handler reads the category modals and date picker only when clicked,
        // so building it before those fields are assigned below is fine.
        filtroModal = filtroModal();

        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date; the chosen date arrives in onDateSet.
        datePickerDialog = new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));

        // The income list uses category type 10 and the expense list type 20; selectItem turns
        // that type into the transaction type to filter on.
        categoriasIngreso = new SimpleSelectItemModal<>(activity,getString(R.string.categoria), new TranCategoria(10));
        categoriasIngreso.setIconDrawable(R.drawable.ic_baseline_category_black_18);
        categoriasIngreso.setOnlySelect(true);
        categoriasGasto = new SimpleSelectItemModal<>(activity,getString(R.string.categoria), new TranCategoria(20));
        categoriasGasto.setIconDrawable(R.drawable.ic_baseline_category_black_18);
        categoriasGasto.setOnlySelect(true);

        intervaloModal = new IntervaloModal(activity);

        // Used only by exportTask; it cannot be cancelled or dismissed by touch, so the user waits
        // for the export to end.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.fragment_tran_extra_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridCompras);
        // adaptador is assigned here, and LoadInfoTask's onPostExecute calls it, so a load must
        // not start before this point.
        gridView.setAdapter(adaptador = new Adaptador());
        gridView.setOnItemClickListener(this);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        loadInfoTask();
    }

    @Override
    public void onPause() {
        // A task cancelled this way skips onPostExecute, so the indicator stays in its loading
        // state, which onResume uses to know the load must be restarted.
        if (loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a load interrupted by onPause; a finished load leaves the indicator out of
        // its loading state and is not repeated.
        if (loadInfoTask == null && indicadorLoadView.isLoading()){
            loadInfoTask();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the detail screen for the tapped record by its id with fragment code 228; the same
        // number is the request code, so closing it comes back through onActivityResult.
        TransaccionInfo item = (TransaccionInfo) parent.getAdapter().getItem(position);
        Intent intent = new Intent(getActivity(), DetailActivity.class);
        intent.putExtra("tran_extra", item.id);
        intent.putExtra("fragment", 228);
        startActivityForResult(intent, 228);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd){
            Intent intent = new Intent(activity, DetailActivity.class);
            // Code 227 opens the detail screen without an id, for a new record.
            intent.putExtra("fragment", 227);
            startActivityForResult(intent, 227);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the result carries "ir_reportes", the main activity switches its navigation to item
        // 180 and no reload happens; any other result, including a cancelled one, reloads the list
        // unless a load is already running.
        if (data != null && data.getBooleanExtra("ir_reportes", false)){
            if (activity instanceof MainActivity){
                ((MainActivity)activity).setItemNavigation(180);
                return;
            }
        }
        if (!indicadorLoadView.isLoading()){
            loadInfoTask();
        }
    }

    private void loadInfoTask(){
        // Cancelling the previous task keeps a slower, older query from overwriting the list after
        // a newer filter was chosen.
        if (loadInfoTask != null) loadInfoTask.cancel(true);
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Only acts when the picker view is on screen.
        if (view.isShown()){
            // A date filter replaces any category filter rather than combining with it.
            contentValues.clear();
            contentValues.put("fecha", fechaFormato.getFormatoSimple(new GregorianCalendar(year,month,dayOfMonth)));
            loadInfoTask();
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof  TranCategoria){
            contentValues.clear();
            final TranCategoria categoria = (TranCategoria) item;
            // A category of type 10, from the income list, filters transactions of tipo 30; any
            // other type, such as 20 from the expense list, filters tipo 40, which the grid labels
            // as an expense.
            contentValues.put("tipo", categoria.getTipo() == 10 ? 30 : 40);
            contentValues.put("categoria", categoria.getId());
            // The name is not used for the query; LoadInfoTask reads it only to build the
            // subtitle.
            contentValues.put("nombre", categoria.getNombre());
            loadInfoTask();
        }

    }

    @Override
    public void editItem(SimpleSelectItem item) {

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Both items are icon-only with empty titles; the export item's lower order value of 100
        // places it before the filter item at 200.
        menu.add(0, FILTRO_MENU, 200, "").setIcon(R.drawable.filter_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, EXPORTAR_MENU, 100, "").setIcon(R.drawable.cloud_upload_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private AlertDialog filtroModal(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.filtro);
        String[] items = {
                getString(R.string.ultimos_movimientos),
                getString(R.string.fecha),
                String.format("%s %s", getString(R.string.categoria), getString(R.string.gasto)),
                String.format("%s %s", getString(R.string.categoria), getString(R.string.ingreso))
        };
        // Indexes follow the items array: 0 latest movements, 1 date, 2 expense category, 3 income
        // category.
        builder.setItems(items, (dialog, item) -> {
            switch (item){
                case 3:
                    categoriasIngreso.show(TranExtraList.this);
                    break;
                case 2:
                    categoriasGasto.show(TranExtraList.this);
                    break;
                case 1:
                    datePickerDialog.show();
                    break;
                case 0:
                    // An empty filter means the latest movements.
                    contentValues.clear();
                    loadInfoTask();
                    break;
            }
        });
        return builder.create();
    }

    @Override
    public void selectIntervaloListener(Calendar fechaInicial, Calendar fechaFinal) {
        // A separate ContentValues is built so the export interval never changes the list's own
        // filter.
        final ContentValues values = new ContentValues();
        values.put("fecha_inicial", fechaFormato.getFormatDateSimple(fechaInicial));
        values.put("fecha_final", fechaFormato.getFormatDateSimple(fechaFinal));
        exportTask(values);
    }

    // values == null exports the items currently listed
    private void exportTask(final ContentValues values){
        (new AsyncTask<Void, Void, File>(){
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown before the background work starts and dismissed in onPostExecute whether
                // or not a file was produced.
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try {
                    // Any exception while querying or writing is printed and turns into a null
                    // result, which onPostExecute reports as a load error.
                    return new CSVManager(activity).exportarTranExtra(
                            values == null ? adaptador.items : controller.getTranExtraInfo(values)
                    );
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null){
                    // A null file covers every failure path of doInBackground.
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                }
                else{
                    new FileModal(activity, true).show(activity, 10, file, getString(R.string.formato_csv));
                }
            }
        }).execute();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case FILTRO_MENU:
                filtroModal.show();
                break;
            case EXPORTAR_MENU:
                // Without write-storage permission the tap only requests it with code 2323 and
                // exports nothing; the user has to tap export again once it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},2323);
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle( String.format("%s CSV", getString(R.string.exportar)));
                    builder.setItems(new String[]{
                            getString(R.string.select_actual),
                            getString(R.string.select_intervalo)
                    }, (dialog, which) -> {
                       switch (which){
                           case 0:
                               // Exporting the current selection needs at least one listed item;
                               // otherwise an alert is shown and no task starts.
                               if (adaptador.items == null || adaptador.items.size() < 1){
                                   Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
                               }
                               else{
                                   exportTask(null);
                               }
                               break;
                           case 1:
                               // The interval modal calls back selectIntervaloListener with the
                               // chosen start and end dates.
                               intervaloModal.show(TranExtraList.this);
                               break;
                       }
                    });
                    builder.show();
                }
                break;
            default:
                // Items this fragment did not add are passed to the default handling, and its
                // result is returned.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private class LoadInfoTask extends AsyncTask< Void, Void, List<TransaccionInfo> >{
        /**
         * The filter is copied when the task is built, so later changes to contentValues do not
         * alter this query; a filter change starts a new task instead.
         */
        private final ContentValues query = new ContentValues(contentValues);

        @Override
        protected void onPreExecute() {
            // Puts the indicator into its loading state until onPostExecute calls finishLoad;
            // onResume checks that state.
            indicadorLoadView.load();
            // The subtitle shows the date if one is set, otherwise the category name, otherwise
            // the latest-movements label.
            if (!contentValues.containsKey("fecha")){
                if (contentValues.containsKey("categoria")){
                    actionBar.setSubtitle(String.format("%s: %s", getString(R.string.categoria), contentValues.getAsString("nombre")));
                }
                else{
                    actionBar.setSubtitle(R.string.ultimos_movimientos);
                }
            }
            else{
                // If formatting returns null the stored string is used as is; either way only its
                // first ten characters reach the subtitle.
                String fecha = fechaFormato.formatSimpleShow(contentValues.getAsString("fecha"));
                if (fecha == null){
                    fecha = contentValues.getAsString("fecha");
                }
                fecha = fecha.substring(0,10);
                actionBar.setSubtitle(String.format("%s: %s", getString(R.string.fecha), fecha));
            }
        }

        @Override
        protected List<TransaccionInfo> doInBackground(Void... voids) {
            // When CleanManager.checkClean with 30 returns true, expense and income history is
            // cleaned before the query, on the background thread.
            if (CleanManager.checkClean(activity, 30)){
                controller.cleanHistoricoGasto();
                controller.cleanHistoricoIngreso();
            }
            return controller.getTranExtraInfo(query);
        }

        @Override
        protected void onPostExecute(List<TransaccionInfo> transacciones) {
            // After the list is handed over, the indicator's text becomes the press-add hint,
            // which is what the user sees when no items came back.
            indicadorLoadView.finishLoad();
            adaptador.update(transacciones);
            indicadorLoadView.setText(getString(R.string.press_add));
        }
    }

    private class Adaptador extends BaseAdapter {

        private List<TransaccionInfo> items;

        public void update(List<TransaccionInfo> items) {
            this.items = items;
            // The indicator is shown only when the list is null or empty, and hidden otherwise.
            indicadorLoadView.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            // Expects a position below getCount, which is zero while items is null.
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just its position; onItemClick opens records by item.id instead.
            return position;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null){
                // Recycled rows keep earlier values, so each status branch below resets
                // visibility, gravity, text and color for every label it uses.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tran_extra, null, false);
            }
            TransaccionInfo item = items.get(position);
            TextView labStatus = convertView.findViewById(R.id.labStatus);
            TextView labTotal = convertView.findViewById(R.id.labTotal);
            TextView labPagos = convertView.findViewById(R.id.labPagos);
            TextView labDeuda = convertView.findViewById(R.id.labDeuda);

            // 200: credit pending, 300: credit paid, 900: deleted
            if (item.status == 200){
                labStatus.setText(R.string.credito);
                labPagos.setVisibility(View.VISIBLE);
                labDeuda.setVisibility(View.VISIBLE);

                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
                labTotal.setGravity(Gravity.CENTER_HORIZONTAL);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));

                // For a pending credit the row reads total, minus payments, equals debt; with a
                // total of 100 and payments of 40 the labels show the currency with 100, "-" with
                // 40 and "=" with 60.
                labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(item.pagos)));
                labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow(item.total - item.pagos)));
            }
            else if (item.status == 300){
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.credito_pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                labTotal.setGravity(Gravity.END);
                // A paid credit shows the sum of its payments rather than the total.
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.pagos)));
            }
            else if (item.status == 900){
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.eliminado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));
                labTotal.setGravity(Gravity.END);
                // Deleted records show no amount.
                labTotal.setText("...");
            }
            else{
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                labTotal.setGravity(Gravity.END);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
            }

            TextView labTipo = convertView.findViewById(R.id.labTipo);
            // Only tipo 40 is labelled as an expense; any other value, including 30, is shown as
            // income.
            if (item.tipo == 40){
                labTipo.setText(getString(R.string.gasto));
                labTipo.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRosa));
            }
            else{
                labTipo.setText(getString(R.string.ingreso));
                labTipo.setTextColor(ContextCompat.getColor(activity, R.color.colorTextAzul));
            }

            ((TextView)convertView.findViewById(R.id.labFecha)).setText( fechaFormato.formatSimpleShow(item.fecha) );
            ((TextView)convertView.findViewById(R.id.labCategoria)).setText(item.identificador);
            ((TextView)convertView.findViewById(R.id.labFormaPago)).setText(
                    ValidarInput.isEmpty(item.formaPago) ? getString(R.string.sin_informacion) : item.formaPago);
            ((TextView)convertView.findViewById(R.id.labInfo)).setText(
                    ValidarInput.isEmpty(item.info) ? getString(R.string.sin_informacion) : item.info);
            return convertView;
        }


    }

}
