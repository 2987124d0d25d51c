/*
 * Shows the user's loans in a grid, fills it from a background query, and exports the rows to CSV.
 * The query filter lives in `contentValues`, which all loads share: the filter menu either clears
 * it (latest movements) or stores one picked date, then reloads. `onCreateView` builds the
 * dialogs, `onViewCreated` creates the adapter and controller and starts the first load, `onPause`
 * cancels a running load and `onResume` restarts it. Export works either on the rows the adapter
 * already holds or on a date interval queried separately. Opening the detail screen and coming
 * back from it triggers a reload.
 */
package com.seldatia.minegocio2.fragments.prestamo;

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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modelo.controllers.PrestamoController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class PrestamoList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        DatePickerDialog.OnDateSetListener, IntervaloModal.OnSelectIntervaloListener {

    /**
     * Set in `onAttach` and cleared in `onDetach`; it is the Context for every dialog and resource
     * lookup here.
     */
    private Activity activity;
    private Adaptador adaptador;

    private IndicadorLoadView indicadorLoadView;
    /**
     * Holds the load in flight. `onPause` cancels it and sets it to null, and `onResume` checks
     * for that null.
     */
    private LoadInfoTask loadInfoTask;

    /**
     * The filter passed to `getPrestamoInfo`. When empty it asks for the latest movements; when it
     * has a `fecha` key it asks for that single date. It is cleared before each change, so it
     * holds only one of these two.
     */
    private ContentValues contentValues;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String simbolo;

    private AlertDialog filtroModal;
    private IntervaloModal intervaloModal;
    private ProgressDialog progressDialog;
    private DatePickerDialog datePickerDialog;
    private ActionBar actionBar;

    /**
     * These menu item ids also serve as the order arguments in `onCreateOptionsMenu` and as the
     * `switch` labels in `onOptionsItemSelected`.
     */
    private final int FILTRO_MENU = 100;
    private final int EXPORTAR_MENU = 200;

    private PrestamoController prestamoController;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException cce){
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
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Requires the host to be `MainActivity`; any other host makes this cast throw
        // `ClassCastException`.
        actionBar = ((MainActivity)activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.prestamo);
        }

        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        simbolo = AppConfig.getMoneda(activity);



        contentValues = new ContentValues();



        // Built here rather than as a field initializer, because the builder needs `activity` and
        // `getString`, which are only usable once attached.
        filtroModal = filtroModal();
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date. The chosen date reaches `onDateSet`, because this
        // fragment is its listener.
        datePickerDialog = new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        intervaloModal = new IntervaloModal(activity);

        // Shown for the whole export and not cancelable, so the user waits until the CSV is
        // written or fails.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_prestamo_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        GridView gridView = view.findViewById(R.id.gridPrestamo);
        gridView.setAdapter(adaptador = new Adaptador());
        gridView.setOnItemClickListener(this);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        // Created before `loadInfoTask()` because the task's `doInBackground` calls this
        // controller.
        prestamoController = new PrestamoController(activity);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        loadInfoTask();

    }

    @Override
    public void onResume() {
        super.onResume();
        // A load cancelled by `onPause` never reaches `finishLoad`, so the indicator still reports
        // loading and the task field is null; that pair means the data was never delivered, so it
        // is fetched again.
        if(loadInfoTask == null && indicadorLoadView.isLoading()){
            loadInfoTask();
        }
    }

    @Override
    public void onPause() {
        // With `cancel(true)`, `onPostExecute` is not run for this task, so the adapter is not
        // updated after the pause.
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnAdd){
            Intent intent = new Intent(activity, DetailActivity.class);
            // The same value 232 goes in as both the `fragment` extra and the request code.
            intent.putExtra("fragment", 232);
            startActivityForResult(intent, 232);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, DetailActivity.class);
        TransaccionInfo prestamo = (TransaccionInfo) parent.getAdapter().getItem(position);
        // Only the loan id is passed; the detail screen gets the item through `getItem`, because
        // `getItemId` returns just the position.
        intent.putExtra("prestamo", prestamo.id);
        intent.putExtra("fragment", 233);
        startActivityForResult(intent, 233);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result carrying `ir_reportes` switches the main navigation to item 180 instead of
        // reloading. Otherwise the list reloads, unless a load is already showing in the
        // indicator.
        if(data != null && data.getBooleanExtra("ir_reportes", false) && activity instanceof MainActivity){
            ((MainActivity)activity).setItemNavigation(180);
        } else {
            if(!indicadorLoadView.isLoading()){
                loadInfoTask();
            }
        }
    }

    private void loadInfoTask(){

        // A new task object is made on every call, since an AsyncTask instance can be executed
        // only once.
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

        // Acts only while the picker's view is on screen.
        if(view.isShown()){
            contentValues.clear();
            // DatePicker months and GregorianCalendar months both start at 0, so `month` passes
            // straight through; for example, 2 means March in both.
            contentValues.put("fecha", fechaFormato.getFormatoSimple(new GregorianCalendar(year, month, dayOfMonth)));
            loadInfoTask();
        }

    }

    @Override
    public void selectIntervaloListener(Calendar fechaInicial, Calendar fechaFinal) {

        // The interval goes into its own ContentValues, so the list's current filter in
        // `contentValues` stays unchanged by an export.
        ContentValues fechas = new ContentValues();
        fechas.put("fecha_inicial", fechaFormato.getFormatDateSimple(fechaInicial));
        fechas.put("fecha_final", fechaFormato.getFormatDateSimple(fechaFinal));

        exportTask(fechas);

    }

    /**
     * A null `fechas` exports the rows the adapter holds now; a non-null one runs a new query for
     * that interval through the controller.
     */
    private void exportTask(final ContentValues fechas){

        new AsyncTask<Void, Void, File>(){

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {

                try {
                    List<TransaccionInfo> prestamos = fechas == null ? adaptador.prestamos : prestamoController.getPrestamoInfo(fechas);
                    return new CSVManager(activity).exportarPrestamo(prestamos);
                } catch (Exception e){
                    // Any failure, in either the query or the CSV writing, ends as a null file,
                    // which `onPostExecute` turns into an error alert.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                progressDialog.dismiss();
                if (file == null){
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {

                    // On success the written file is handed to `FileModal` together with the CSV
                    // format label.
                    FileModal fileModal = new FileModal(activity, true);
                    fileModal.show(activity, 10, file, getString(R.string.formato_csv));

                }
            }
        }.execute();

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Both items show only as icons in the action bar, since their titles are empty strings.
        menu.add(0, FILTRO_MENU, EXPORTAR_MENU, "")
                .setIcon(R.drawable.filter_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, EXPORTAR_MENU, FILTRO_MENU, "")
                .setIcon(R.drawable.cloud_upload_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case FILTRO_MENU:
                filtroModal.show();
                return true;
            case EXPORTAR_MENU:
                // Without write permission this call only requests it, with code 2323; the export
                // choice dialog opens on a later tap, once permission is granted.
                if(ContextCompat.checkSelfPermission(activity, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                    requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE}, 2323);

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setItems(new String[]{getString(R.string.select_actual), getString(R.string.select_intervalo)}
                            , (dialogInterface, count) -> {

                                switch (count){
                                    case 0:
                                        // Exporting the current view needs at least one loaded
                                        // row; with none, an alert is shown and no task starts.
                                        if(adaptador.prestamos == null || adaptador.prestamos.size() < 1){
                                            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
                                            return;
                                        }
                                        exportTask(null);
                                        break;
                                    case 1:
                                        // Inside the lambda, `this` is still the fragment, so the
                                        // chosen interval comes back to `selectIntervaloListener`.
                                        intervaloModal.show(this);
                                        break;
                                }
                    });
                    builder.show();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private AlertDialog filtroModal(){

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.filtro);
        builder.setItems(new String[]{getString(R.string.ultimos_movimientos), getString(R.string.fecha)}, (dialog, which) -> {

            switch (which){
                case 0:
                    // Clearing removes `fecha`, so the next query returns the latest movements.
                    contentValues.clear();
                    loadInfoTask();
                    break;
                case 1:
                    datePickerDialog.show();
                    break;
            }

        });

        return builder.create();
    }

    /**
     * Adapter for the grid. Its `prestamos` list is replaced as a whole by `update` and is also
     * read directly by the export code.
     */
    private class Adaptador extends BaseAdapter{

        private List<TransaccionInfo> prestamos;

        private void update(List<TransaccionInfo> prestamos){
            this.prestamos = prestamos;

            notifyDataSetChanged();

            // The load indicator stays visible with its message when the result is null or empty,
            // and is hidden once there are rows.
            indicadorLoadView.setVisibility(prestamos == null || prestamos.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the grid can be drawn before the first load
            // finishes.
            return prestamos == null ? 0 : prestamos.size();
        }

        @Override
        public Object getItem(int position) {
            return prestamos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; callers that need the loan's own id read it from the
            // object returned by `getItem`.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, and only a missing one is inflated; every field below is
            // then overwritten for the current row.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_prestamo_info, parent, false);
            }

            TransaccionInfo prestamo = prestamos.get(position);

            TextView labRelacion = convertView.findViewById(R.id.labTipo);
            // A `tipo` of 70 gets the `me_prestan` text in pink; any other value gets `yo_presto`
            // in blue.
            if(prestamo.tipo == 70){
                labRelacion.setText(getString(R.string.me_prestan));
                labRelacion.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRosa));
            } else {
                labRelacion.setText(getString(R.string.yo_presto));
                labRelacion.setTextColor(ContextCompat.getColor(activity, R.color.colorTextAzul));
            }

            TextView labStatus = convertView.findViewById(R.id.labStatus);
            // Status 200 shows `activo`, 100 and 300 both show `pagado`, and 900 shows
            // `eliminado`, each in its own color.
            switch (prestamo.status){
                case 200:
                    labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));
                    labStatus.setText(getText(R.string.activo));
                    break;
                case 100:
                case 300:
                    labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                    labStatus.setText(getText(R.string.pagado));
                    break;
                case 900:
                    labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));
                    labStatus.setText(getText(R.string.eliminado));
                    break;
            }

            TextView labInfo = convertView.findViewById(R.id.labInfo);
            // An empty `info` is replaced by the `sin_informacion` text; `identificador` below is
            // handled the same way.
            labInfo.setText(ValidarInput.isEmpty(prestamo.info) ? getString(R.string.sin_informacion) : prestamo.info);

            TextView labFecha = convertView.findViewById(R.id.labFecha);
            labFecha.setText(fechaFormato.formatSimpleShow(prestamo.fecha));

            TextView labIdentificador = convertView.findViewById(R.id.labPersona);
            labIdentificador.setText(ValidarInput.isEmpty(prestamo.identificador) ? getString(R.string.sin_informacion) : prestamo.identificador);

            TextView labTotal = convertView.findViewById(R.id.labTotal);
            // Amounts are the currency symbol from AppConfig followed by the number in the
            // configured format; for example, "$" with a total of 500 gives "$500" in that format.
            labTotal.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(prestamo.total)));

            TextView labPagos = convertView.findViewById(R.id.labPagos);
            labPagos.setText(String.format("-%s%s", simbolo, numeroFormato.formatoShow(prestamo.pagos.doubleValue())));

            TextView labDeuda = convertView.findViewById(R.id.labDeuda);
            // The balance is total minus payments. For example, a total of 500 and payments of 120
            // show as "=$380" in the configured format, under "-$120".
            labDeuda.setText(String.format("=%s%s", simbolo, numeroFormato.formatoShow(prestamo.total - prestamo.pagos.doubleValue())));

            return convertView;
        }
    }

    /**
     * An inner class, so it keeps a reference to the fragment in order to reach the adapter, the
     * indicator and the action bar.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadInfoTask extends AsyncTask<Void, Void, List<TransaccionInfo>>{

        @Override
        protected void onPreExecute() {

            indicadorLoadView.load();
            indicadorLoadView.setText(getString(R.string.load_info));

            // The subtitle shows the active filter. If `formatSimpleShow` cannot format the stored
            // date and returns null, the raw stored string is used instead; only its first 10
            // characters are shown.
            if(contentValues.containsKey("fecha")){
                String fecha = fechaFormato.formatSimpleShow(contentValues.getAsString("fecha"));
                if (fecha == null){
                    fecha = contentValues.getAsString("fecha");
                }
                actionBar.setSubtitle(String.format("%s: %s", getString(R.string.fecha), fecha.substring(0, 10)));
            } else {
                actionBar.setSubtitle(R.string.ultimos_movimientos);
            }
        }

        @Override
        protected List<TransaccionInfo> doInBackground(Void... voids) {
            // Runs off the main thread with the shared `contentValues`, so the query uses the
            // filter as it stands at that moment.
            return prestamoController.getPrestamoInfo(contentValues);
        }

        @Override
        protected void onPostExecute(List<TransaccionInfo> resultado) {

            indicadorLoadView.finishLoad();
            indicadorLoadView.setText(getString(resultado != null && resultado.size() != 0 ? R.string.sin_informacion : R.string.press_add));

            // Hands the result, which may be null, to the adapter. The adapter redraws the grid
            // and sets the indicator's visibility from the row count.
            adaptador.update(resultado);

        }
    }

}
