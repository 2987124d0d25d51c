/*
 * Shows a grid report of grouped rows, each with four amounts, each amount's share of its column
 * total and a net figure, for a date range picked in an interval dialog, and can export the same
 * rows to PDF. The transaction code given to getInstance picks the action-bar title, the PDF
 * title, the controller query and the row setup. Loading runs in LoadInfoTask, started from
 * onViewCreated and again whenever the interval dialog or the checkbox reports a change; it clears
 * the grid, reads the range, queries on a background thread and hands the result to the adapter.
 * The adapter reads the fragment's four totals while binding, so they are set just before update
 * is called. onPause cancels a running task, and onResume starts a new one if the indicator is
 * still loading.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoMultipleItem;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.Calendar;
import java.util.List;

/**
 * The fragment is its own checkbox listener and interval listener, so both kinds of change lead to
 * the same reload through loadInfoTask.
 */
public class GrupoAtributoMultipleReporte extends Fragment implements CompoundButton.OnCheckedChangeListener, IntervaloModal.OnSelectIntervaloListener{

    private Activity activity;
    private IntervaloModal intervaloModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private ReporteController reporteController;
    private Adaptador adaptador;
    private LoadInfoTask loadInfoTask;
    private CheckBox checkCredito;
    private IndicadorLoadView indicadorLoad;
    /**
     * Column totals that the adapter divides by for each row's percentage; they are zeroed when a
     * load starts and set from the finished task's sums.
     */
    private double totalParam1;
    private double totalParam2;
    private double totalParam3;
    private double totalParam4;
    private String moneda;
    private TextView labFecha;
    /**
     * Transaction code read from the arguments; the switches below handle only 518 and 524, and
     * the adapter and task read it on every bind and query.
     */
    private int tipo;

    /**
     * Menu item ids, also used as order values in onCreateOptionsMenu; they must differ from each
     * other and from android.R.id.home to be told apart in onOptionsItemSelected.
     */
    private final int FECHA_MENU = 500;
    private final int PDF_MENU = 300;

    public GrupoAtributoMultipleReporte() {
    }

    /**
     * Stores the code under the "transaccion" key that onCreateView checks for; without that key
     * onCreateView calls finish on the host activity.
     */
    public static GrupoAtributoMultipleReporte getInstance(int transaccion){
        GrupoAtributoMultipleReporte detalleMovimientoReporte = new GrupoAtributoMultipleReporte();
        Bundle args = new Bundle();
        args.putInt("transaccion", transaccion);
        detalleMovimientoReporte.setArguments(args);
        return detalleMovimientoReporte;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be an Activity; onCreateView also casts it to DetailActivity to reach
            // its support action bar.
            this.activity = (Activity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(getArguments() == null || !getArguments().containsKey("transaccion")){
            activity.finish();
        }

        setHasOptionsMenu(true);
        tipo = getArguments().getInt("transaccion");

        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            switch (tipo){
                case 524:
                    actionBar.setTitle(R.string.empleado);
                    break;
                case 518:
                    actionBar.setTitle(R.string.forma_pago);
                    break;
            }
        }

        // Formatters, currency symbol, controller and interval dialog are built from the attached
        // activity here, before onViewCreated starts the first load that uses them.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        reporteController = new ReporteController(activity);
        intervaloModal = new IntervaloModal(activity);
        intervaloModal.setLimitTime(-24);

        return inflater.inflate(R.layout.fragment_grupo_atributo_reporte, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = (GridView) view.findViewById(R.id.gridView);
        labFecha = (TextView) view.findViewById(R.id.labFecha);
        gridView.setAdapter(adaptador = new Adaptador());

        indicadorLoad = (IndicadorLoadView) view.findViewById(R.id.indicadorLoad);

        checkCredito = (CheckBox) view.findViewById(R.id.checkCredito);
        checkCredito.setOnCheckedChangeListener(this);
        // The checkbox is hidden but still wired; its checked state is read into every task in
        // onPreExecute.
        checkCredito.setVisibility(View.GONE);

        loadInfoTask();
    }



    @Override
    public void onPause() {
        // Cancelling and clearing the field lets onResume see that no task is active.
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The indicator stays in its loading state until onPostExecute calls finishLoad, so this
        // restarts only a load that was cut off by onPause.
        if(loadInfoTask == null && indicadorLoad.isLoading()){
            loadInfoTask();
        }
    }

    /**
     * Each call cancels any running task before starting a new one; each task sums into its
     * own fields and sets the shared totals only when it finishes.
     */
    private void loadInfoTask(){
        // A cancelled AsyncTask skips onPostExecute, so a replaced task's sums and list never
        // reach the totals or the adapter.
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
        }
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }



    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        loadInfoTask();
    }

    @Override
    public void selectIntervaloListener(Calendar calendarInicial, Calendar calendarFinal) {
        loadInfoTask();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 8787:

                // Counts as granted only when the result array is non-empty and its first entry is
                // granted; the request asks for a single permission.
                boolean permisoAceptado = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

                if (permisoAceptado) {
                    createPDF();
                }

                break;
        }
    }

    private void createPDF() {
        // With a null or empty row list an alert is shown and no PDF is built.
        if(adaptador.items == null || adaptador.items.size() == 0){
            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            return;
        }

        // Codes other than 524 and 518 keep the empty title.
        String titulo = "";
        switch (tipo){
            case 524:
                titulo = getString(R.string.empleado);
                break;
            case 518:
                titulo = getString(R.string.forma_pago);
                break;
        }

        // The PDF takes the range text now shown in labFecha and the adapter's current rows, so it
        // matches the grid on screen.
        new FileModal(activity, false).show(activity, 20,
                new PDFManager(activity).grupoAtributoMultiple(titulo, labFecha.getText().toString(), adaptador.items),
                String.format("%s: %s", getString(R.string.formato_pdf), titulo));
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, FECHA_MENU, FECHA_MENU, "").setIcon(R.drawable.range_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, PDF_MENU, PDF_MENU, "").setIcon(R.drawable.pdf_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case android.R.id.home:
                activity.finish();
                return true;
            case FECHA_MENU:
                intervaloModal.show(this);
                return true;
            case PDF_MENU:

                // When write-storage permission is missing it is requested under code 8787, and
                // onRequestPermissionsResult builds the PDF once granted; otherwise the PDF is
                // built at once.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8787);

                } else {
                    createPDF();
                }

                return true;
        }


        return super.onOptionsItemSelected(menuItem);
    }


    /**
     * Holds the last list passed to update; null counts as empty, for which getCount returns 0.
     */
    private class Adaptador extends BaseAdapter{
        private List<GrupoAtributoMultipleItem> items;

        private void update(List<GrupoAtributoMultipleItem> items) {
            this.items = items;
            notifyDataSetChanged();

            // The load indicator doubles as the empty-state view: shown for a null or empty list,
            // hidden once rows exist.
            indicadorLoad.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);


        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if(view == null){
                // Inflated with no parent, so the item root's layout params are not resolved
                // against the grid.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grupo_atributo_multiple, null, false);
            }

            // Each percentage below is the row value over its column total times 100; for example
            // param1 25 with totalParam1 200 gives 12.5 before formatting, and a zero total gives
            // 0 instead of dividing by zero.
            GrupoAtributoMultipleItem item = items.get(position);

            TextView labAlias = (TextView) view.findViewById(R.id.labAlias);
            TextView labNombre = (TextView) view.findViewById(R.id.labNombre);

            // Only code 518 adjusts the row: the alias is hidden and the identifier, or a
            // no-information text when it is empty, is shown with a payment icon.
            switch (tipo){
                case 518:
                    labAlias.setVisibility(View.GONE);
                    labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.sin_informacion) : item.identificador);
                    labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_forma_pago, 0, 0, 0);
                    break;
            }

            ((TextView) view.findViewById(R.id.labParam1)).setText(
                    String.format("%s%s", moneda, numeroFormato.formatoShow(item.param1)));

            ((TextView) view.findViewById(R.id.labPor1)).setText(
                    String.format(" (%s%s)", numeroFormato.formatoShow(totalParam1 != 0 ? (item.param1 / totalParam1 * 100) : 0), "%"));


            ((TextView) view.findViewById(R.id.labParam2)).setText(
                    String.format("%s%s", moneda, numeroFormato.formatoShow(item.param2)));

            ((TextView) view.findViewById(R.id.labPor2)).setText(
                    String.format(" (%s%s)", numeroFormato.formatoShow(totalParam2 == 0 ? 0 : (item.param2 / totalParam2 * 100)), "%"));


            ((TextView) view.findViewById(R.id.labParam3)).setText(
                    String.format("%s%s", moneda, numeroFormato.formatoShow(item.param3)));

            ((TextView) view.findViewById(R.id.labPor3)).setText(
                    String.format(" (%s%s)", numeroFormato.formatoShow(totalParam3 == 0 ? 0 : (item.param3 / totalParam3 * 100)), "%"));



            ((TextView) view.findViewById(R.id.labParam4)).setText(
                    String.format("%s%s", moneda, numeroFormato.formatoShow(item.param4)));

            ((TextView) view.findViewById(R.id.labPor4)).setText(
                    String.format(" (%s%s)", numeroFormato.formatoShow(totalParam4 == 0 ? 0 : (item.param4 / totalParam4 * 100)), "%"));



            // The net adds the first and third amounts and subtracts the second and fourth; for
            // example 100, 20, 50 and 10 give 120.
            double total = item.param1 - item.param2 + item.param3 - item.param4;

            ((TextView) view.findViewById(R.id.labTotal)).setText(
                    String.format("%s%s", moneda, numeroFormato.formatoShow(total)));

            return view;
        }
    }

    /**
     * The fields capture the range and checkbox state on the UI thread before the query, and keep
     * the sums inside the task until onPostExecute copies them.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void , List<GrupoAtributoMultipleItem>>{
        private Calendar fechaInicial;
        private Calendar fechaFinal;
        private boolean addCredito;
        private double suma1, suma2, suma3, suma4;

        @Override
        protected void onPreExecute() {
            indicadorLoad.load();
            // Passing null empties the grid and shows the indicator while the query runs.
            adaptador.update(null);

            fechaInicial = intervaloModal.getFechaInicial();
            fechaFinal = intervaloModal.getFechaFinal();
            addCredito = checkCredito.isChecked();

            totalParam1 = 0;
            totalParam2 = 0;
            totalParam3 = 0;
            totalParam4 = 0;
        }

        @Override
        protected List<GrupoAtributoMultipleItem> doInBackground(Void... voids) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 200);

            List<GrupoAtributoMultipleItem> items = null;

            // Only code 518 queries the controller, with both dates in the simple date format; any
            // other code leaves items null, which reaches the adapter as an empty list.
            switch (tipo){
                case 518:
                    items = reporteController.getGrupoFormaPago(
                            fechaFormato.getFormatDateSimple(fechaInicial), fechaFormato.getFormatDateSimple(fechaFinal));
                    break;
            }

            // A null list skips summing, so all four sums stay at zero.
            if(items != null){
                for(GrupoAtributoMultipleItem item : items){
                    // Sums are kept in this task and copied to the fragment totals in
                    // onPostExecute. For example, values 30 and 70 give shares of 30%
                    // and 70%.
                    suma1 += item.param1;
                    suma2 += item.param2;
                    suma3 += item.param3;
                    suma4 += item.param4;
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<GrupoAtributoMultipleItem> result) {
            indicadorLoad.finishLoad();
            // The indicator text names the range, for the case where it stays visible because the
            // result is empty.
            indicadorLoad.setText(String.format("%s\n%s - %s", getString(R.string.sin_informacion), fechaFormato.getFormatDate(intervaloModal.getFechaInicial()), fechaFormato.getFormatDate(intervaloModal.getFechaFinal())));
            labFecha.setText(String.format("%s - %s", fechaFormato.getFormatDate(intervaloModal.getFechaInicial()), fechaFormato.getFormatDate(intervaloModal.getFechaFinal())));
            // Totals are set before update so the rows bound through notifyDataSetChanged divide
            // by this task's sums.
            totalParam1 = suma1;
            totalParam2 = suma2;
            totalParam3 = suma3;
            totalParam4 = suma4;
            adaptador.update(result);
        }
    }
}
