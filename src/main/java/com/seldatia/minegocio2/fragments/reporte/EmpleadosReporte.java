/*
 * Shows a per-employee summary for a chosen date range in a grid, covering name, position, four
 * attendance counts, and salary, sales and purchase amounts, and can export the same data as a
 * PDF. onCreate prepares the formatters and the ReporteController. onViewCreated wires the grid
 * and the checkbox and starts the first load. Each LoadInfoTask snapshots the range and checkbox
 * on the UI thread, queries the controller in the background, and hands the list to Adaptador,
 * which also toggles the loading indicator. A checkbox change or a new interval starts a fresh
 * load, onPause cancels the running one, and onResume restarts it.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.EmpleadoResumen;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.Calendar;
import java.util.List;

public class EmpleadosReporte extends Fragment implements IntervaloModal.OnSelectIntervaloListener, CompoundButton.OnCheckedChangeListener{
    private Activity activity;
    private IndicadorLoadView indicadorLoad;
    private TextView labFecha;

    private Adaptador adaptador;
    private IntervaloModal intervaloModal;

    private CheckBox checkCredito;
    private String moneda;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private ReporteController reporteController;
    private LoadInfoTask loadInfoTask;

    private final int FECHA_MENU = 500;
    private final int PDF_MENU = 300;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The host must be an Activity, and onCreate further casts it to DetailActivity, so
            // any other host fails at one of these casts.
            activity = (Activity) context;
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
        setHasOptionsMenu(true);

        // This runs after onAttach, so activity is already set; the cast needs the host to be a
        // DetailActivity.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.empleado);
        }

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);

        // The controller is built once per fragment instance and reused by every LoadInfoTask.
        reporteController = new ReporteController(activity);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,  @Nullable ViewGroup container,  @Nullable Bundle savedInstanceState) {
        // The modal is recreated with each view, so a recreated view starts from the modal's own
        // default range rather than the previously selected one.
        intervaloModal = new IntervaloModal(activity);
        intervaloModal.setLimitTime(-24);
        return inflater.inflate(R.layout.fragment_empleados_reporte, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridView);
        // The adapter is assigned here, before loadInfoTask(), because onPreExecute immediately
        // calls adaptador.update.
        gridView.setAdapter(adaptador = new Adaptador());

        labFecha = view.findViewById(R.id.labFecha);
        indicadorLoad = view.findViewById(R.id.indicadorLoad);
        checkCredito = view.findViewById(R.id.checkCredito);
        checkCredito.setOnCheckedChangeListener(this);

        loadInfoTask();
    }

    @Override
    public void onPause() {
        // Cancelling and nulling the reference lets onResume tell that a load was interrupted.
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, onViewCreated has already started a task, so loadInfoTask is
        // non-null and no second load runs. After a pause that cancelled a load, the reference is
        // null and the indicator still reports loading, so the load is restarted.
        if(loadInfoTask == null && indicadorLoad.isLoading()){
            loadInfoTask();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        loadInfoTask();
    }

    @Override
    public void selectIntervaloListener(Calendar fechaInicial, Calendar fechaFinal) {
        loadInfoTask();
    }

    /**
     * Each call cancels any running task and replaces the stored reference with a new task, so
     * onPause only needs to cancel the newest task.
     */
    private void loadInfoTask(){
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
        }
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu,@NonNull MenuInflater inflater) {

        // The constants serve as both item id and order; PDF_MENU (300) therefore sorts before
        // FECHA_MENU (500) in the action bar.
        menu.add(Menu.NONE, FECHA_MENU, FECHA_MENU,"")
                .setIcon(R.drawable.range_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, PDF_MENU, PDF_MENU,"")
                .setIcon(R.drawable.pdf_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case FECHA_MENU:{
                intervaloModal.show(this);
                return true;
            }
            case PDF_MENU:{
                // Without the storage permission, the export is deferred: the request goes out
                // with code 8787, and onRequestPermissionsResult calls createPDF if it is granted.
                int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if(result != PackageManager.PERMISSION_GRANTED){
                    requestPermissions( new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                    return true;
                }
                createPDF();
                return true;
            }
            case android.R.id.home: {
                activity.finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void createPDF(){
        // Covers both the state before any load has finished, when the list is null, and a
        // finished load that returned nothing.
        if(adaptador.empleados == null || adaptador.empleados.size() == 0){
            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            return;
        }
        String titulo = getString(R.string.empleados);
        FileModal fileModal = new FileModal(activity, false);
        // The PDF uses the adapter's current list and the text of labFecha, so it reflects the
        // last completed load rather than a range still being fetched.
        fileModal.show(activity, 20,
                new PDFManager(activity).resumenEmpleado(titulo, labFecha.getText().toString(), adaptador.empleados),
                String.format("%s: %s", getString(R.string.formato_pdf), titulo));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, because a single permission was requested; a denial
        // ends the export silently.
        if(requestCode == 8787 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            createPDF();
        }
    }

    private class LoadInfoTask extends AsyncTask<Void, Void, List<EmpleadoResumen>>{
        private Calendar fechaInicial, fechaFinal;
        private boolean addCredito;

        /**
         * Runs on the UI thread. The range and checkbox state are copied into fields so the
         * background query uses the values from when the load started. update(null) empties the
         * grid and makes the indicator visible.
         */
        @Override
        protected void onPreExecute() {
            indicadorLoad.load();
            adaptador.update(null);
            fechaInicial = intervaloModal.getFechaInicial();
            fechaFinal = intervaloModal.getFechaFinal();
            addCredito = checkCredito.isChecked();
        }

        @Override
        protected List<EmpleadoResumen> doInBackground(Void... voids) {
            // Both dates are converted with getFormatDateSimple before being passed to the
            // controller; addCredito forwards the checkbox state.
            return reporteController.getGrupoEmpleado(fechaFormato.getFormatDateSimple(fechaInicial), fechaFormato.getFormatDateSimple(fechaFinal), addCredito);
        }

        @Override
        protected void onPostExecute(List<EmpleadoResumen> empleados) {
            // The "no information" text is set on every load, but Adaptador.update only shows the
            // indicator when the list is null or empty.
            indicadorLoad.finishLoad();
            indicadorLoad.setText(String.format("%s\n%s - %s",
                    getString(R.string.sin_informacion),
                    fechaFormato.getFormatDate(fechaInicial),
                    fechaFormato.getFormatDate(fechaFinal)));

            labFecha.setText(String.format("%s - %s",
                    fechaFormato.getFormatDate(fechaInicial),
                    fechaFormato.getFormatDate(fechaFinal)));

            adaptador.update(empleados);
        }
    }

    /**
     * Backs the grid. The list is also read directly by createPDF, so whatever update last stored
     * is what gets exported.
     */
    private class Adaptador extends BaseAdapter{
        private List<EmpleadoResumen> empleados;

        /**
         * The indicator's visibility is driven from here, so a null or empty list (for example 0
         * employees) leaves the indicator showing, and 1 or more hides it.
         */
        private void update(List<EmpleadoResumen> empleados){
            this.empleados = empleados;
            notifyDataSetChanged();
            indicadorLoad.setVisibility((empleados == null || empleados.size() == 0 ) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the grid renders nothing between onPreExecute
            // and onPostExecute.
            return empleados == null ? 0 : empleados.size();
        }

        @Override
        public Object getItem(int position) {
            // Called only for positions below getCount, so the list is non-null whenever this
            // runs.
            return empleados.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled row views are reused; only the first use of a slot inflates the layout.
            if(view == null){
                view = LayoutInflater.from(activity).inflate(R.layout.item_empleado_resumen, parent, false);
            }

            // Every field is rewritten on each call, which keeps a recycled row from showing a
            // previous employee's values. Counts are shown with a leading "#". Amounts are shown
            // as the currency string from AppConfig followed directly by
            // numeroFormato.formatoShow's output, with no space between them.
            EmpleadoResumen empleado = empleados.get(position);

            ((TextView)view.findViewById(R.id.labEmpleado)).setText(empleado.nombre);
            ((TextView)view.findViewById(R.id.labPuesto)).setText(empleado.puesto);

            ((TextView)view.findViewById(R.id.labAsistencia)).setText(String.format("#%s", empleado.asistencia));
            ((TextView)view.findViewById(R.id.labFalta)).setText(String.format("#%s", empleado.falta));
            ((TextView)view.findViewById(R.id.labRetardo)).setText(String.format("#%s", empleado.retardo));
            ((TextView)view.findViewById(R.id.labOtro)).setText(String.format("#%s", empleado.otro));

            ((TextView)view.findViewById(R.id.labSalario)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.salario)));
            ((TextView)view.findViewById(R.id.labVentas)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.ventas)));
            ((TextView)view.findViewById(R.id.labCompras)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.compras)));

            // The row is returned whether it was freshly inflated or recycled.
            return view;
        }
    }

}
