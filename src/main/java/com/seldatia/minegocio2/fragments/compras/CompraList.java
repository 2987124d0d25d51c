/*
 * Shows the purchase list in a grid, filtered by one criterion at a time that is held in the
 * ContentValues field values. Each filter choice (a date, a folio, a scan, a supplier, a payment
 * form, a label, an employee or free text) clears values, puts its keys and calls loadInfoTask.
 * That call cancels any running LoadInfoTask and starts a new one, which copies values, queries
 * CompraController on a background thread and passes the rows to the Adapatdor. The filter is kept
 * in the saved instance state, and the first load starts in onViewStateRestored; onPause cancels a
 * running load and onResume starts it again. Tapping a row opens the detail screen, behind a
 * password if one is set; the options menu opens the filter dialog or a CSV export of the current
 * list or of a date interval.
 */
package com.seldatia.minegocio2.fragments.compras;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.ProveedorModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.TransaccionAnuladaModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.CleanManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is passed as the listener to the date picker and to the supplier,
 * select-item and interval modals, so their picks come back through onDateSet, selectProveedor,
 * selectItem and selectIntervaloListener.
 */
public class CompraList extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener,
        ProveedorModal.SetProveedorResult, SimpleSelectItemModal.OnItemListener, IntervaloModal.OnSelectIntervaloListener {
    /**
     * Item ids for the two options-menu entries, added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int FILTRO_MENU = 100;
    private final int EXPORTAR_MENU = 200;

    private Activity activity;
    private ActionBar actionBar;

    private Adapatdor adapatdor;
    private IndicadorLoadView indicadorLoadView;

    private CompraController compraController;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private FolioFormato folioFormato;
    private String moneda;

    private TransaccionAnuladaModal transaccionAnuladaModal;
    private AlertDialog filtroModal;
    private SimpleTextoModal simpleTextoModal;
    private DatePickerDialog datePickerDialog;

    private ProveedorModal proveedorModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private IntervaloModal intervaloModal;
    private EscannerExternoModal escannerExternoModal;

    /**
     * The current filter. It is empty for the latest movements, and otherwise holds one filter key
     * plus, for some filters, a "nombre" or "fecha" used in the subtitle. It is created in
     * onViewStateRestored, so filter callbacks must not run before that.
     */
    private ContentValues values;

    private ProgressDialog progressDialog;

    /**
     * The load in flight, or null after onPause; onResume uses null together with a still-loading
     * indicator to tell that a load was cut short.
     */
    private LoadInfoTask loadInfoTask;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The context is kept as an Activity for the modals, intents and resources used below,
            // and it is cleared again in onDetach.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Casts the host to MainActivity to reach its action bar, so this fragment only works
        // inside that activity.
        actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.compras);
            actionBar.setSubtitle(R.string.ultimos_movimientos);
        }

        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        folioFormato = FolioFormato.getInstance();
        compraController = new CompraController(activity);
        moneda = AppConfig.getMoneda(activity);

        transaccionAnuladaModal = new TransaccionAnuladaModal(activity);
        filtroModal = filtroModal();
        simpleTextoModal = new SimpleTextoModal(activity);

        Calendar calendar = Calendar.getInstance();

        // The picker opens on today's date, because the calendar has not been changed yet.
        datePickerDialog = new DatePickerDialog(activity,
                this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Moves the same calendar to the last millisecond of today (23:59:59.999), so today can
        // still be picked but no later day.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        // Goes back 24 months and to 00:00:00.000. If today is the 15th, the earliest selectable
        // day is the 15th of the same month two years earlier.
        calendar.add(Calendar.MONTH, -24);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        proveedorModal = new ProveedorModal(activity);
        proveedorModal.hideButtons();
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
        etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
        empleadoModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados), new Empleado());

        formaPagoModal.setOnlySelect(true);
        etiquetaModal.setOnlySelect(true);
        empleadoModal.setOnlySelect(true);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        // The dialog can't be dismissed by the user; exportTask shows it before the CSV work and
        // dismisses it when the work ends.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        intervaloModal = new IntervaloModal(activity);

        escannerExternoModal = new EscannerExternoModal(activity);

        return inflater.inflate(R.layout.fragment_compras_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridCompras);
        // The adapter is kept in a field because loads and exports reach it later through update
        // and its compras list.
        gridView.setAdapter(adapatdor = new Adapatdor());
        gridView.setOnItemClickListener(this);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        indicadorLoadView.initButton(R.drawable.help_black_24dp, getString(R.string.ver_tutorial), new IndicadorLoadView.ListenerButton() {
            @Override
            public void onListenerButton() {
                Mensaje.alert(activity, R.string.compra_tutorial, null);
            }
        });
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restores the filter saved in onSaveInstanceState. A missing bundle or key gives an empty
        // filter, which means the latest movements.
        values = savedInstanceState == null ? null : savedInstanceState.getParcelable("values");
        if (values == null) {
            values = new ContentValues();
        }
        // This is where the list is first loaded, after the filter is known.
        loadInfoTask();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putParcelable("values", values);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // The task is set to null as well as cancelled, so that onResume knows a reload is needed.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a load that onPause interrupted; the indicator still reports loading
        // because onPostExecute never ran.
        if (loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            Intent in = new Intent(activity, DetailActivity.class);
            // The request code matches the "fragment" extra. When the result comes back, the
            // non-scan branch of onActivityResult reloads the list.
            in.putExtra("fragment", 218);
            startActivityForResult(in, 218);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        final TransaccionInfo item = (TransaccionInfo) parent.getItemAtPosition(pos);
        // Rows with status 900 are not opened for editing; the row goes to transaccionAnuladaModal
        // instead.
        if (item.status == 900) {
            transaccionAnuladaModal.show(item);
        } else {
            final String password = AppConfig.getPasswordAcceso(activity);
            // The password prompt appears only when an access password is set and the edit-access
            // setting is on; otherwise the detail screen opens directly.
            if (!ValidarInput.isEmpty(password) && AppConfig.getAccesoCompraEdit(activity)) {
                simpleTextoModal.setHint(getString(R.string.password));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                simpleTextoModal.setTextMax();
                simpleTextoModal.show(null, passwordIn -> {
                    // An empty entry or any text different from the stored password shows an
                    // alert, and nothing opens.
                    if (ValidarInput.isEmpty(passwordIn) || !passwordIn.equals(password)) {
                        Mensaje.alert(activity, R.string.password_incorrecto, null);
                    } else {
                        Intent in = new Intent(activity, DetailActivity.class);
                        in.putExtra("compra", item.id);
                        in.putExtra("fragment", 219);
                        startActivityForResult(in, 219);
                    }
                });
            } else {
                Intent in = new Intent(activity, DetailActivity.class);
                in.putExtra("compra", item.id);
                in.putExtra("fragment", 219);
                startActivityForResult(in, 219);
            }
        }
    }

    /**
     * Builds the filter dialog once. The position of the tapped entry picks the case below, so the
     * order of listItems must match the case numbers.
     */
    private AlertDialog filtroModal() {
        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle(R.string.filtro);
        String[] listItems = new String[]{
                getString(R.string.ultimos_movimientos)
                , getString(R.string.fecha)
                , getString(R.string.folio)
                , getString(R.string.scanner)
                , getString(R.string.proveedor)
                , getString(R.string.forma_pago)
                , getString(R.string.etiquetas)
                , getString(R.string.empleados)
                , getString(R.string.info_adicional)};

        b.setItems(listItems, (dialog, item) -> {
            switch (item) {
                case 0:
                    // Clearing the filter returns the list and the subtitle to the latest
                    // movements.
                    values.clear();
                    loadInfoTask();
                    break;
                case 1:
                    datePickerDialog.show();
                    break;
                case 2:
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setHint(getString(R.string.folio));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                    simpleTextoModal.show(null, sValue -> {
                        // Text that does not parse as a number is ignored, and the current filter
                        // stays as it is.
                        if (ValidarInput.isNumberParse(sValue)) {
                            values.clear();
                            values.put("folio", Long.parseLong(sValue));
                            loadInfoTask();
                        }
                    });

                    break;
                case 3: // Scanner

                    // The external scanner's reading is handled right here. Otherwise the camera
                    // scan is started, and its result arrives in onActivityResult.
                    if (AppConfig.getUseScannerExterno(activity)) {
                        escannerExternoModal.show(
                                false,
                                value -> {
                                    if (value == null) {
                                        return;
                                    }

                                    // Only readings that contain "&co&" are used. The part after
                                    // the first separator is the folio, so "A&co&42" filters by
                                    // folio 42; a part that does not parse shows the
                                    // no-information alert.
                                    if (value.contains("&co&")) {
                                        try {
                                            String[] textQR = value.split("&co&");
                                            values.clear();
                                            values.put("folio", Long.parseLong(textQR[1]));
                                            loadInfoTask();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Mensaje.alert(activity, R.string.sin_informacion, null);
                                        }
                                    }
                                }
                        );
                    } else {
                        // The scan result is delivered to onActivityResult with
                        // IntentIntegrator.REQUEST_CODE.
                        IntentComun.initScan(CompraList.this);
                    }
                    break;
                case 4: // Proveedor
                    proveedorModal.show(CompraList.this);
                    break;
                case 5: // Forma de pago
                    formaPagoModal.show(CompraList.this);
                    break;
                case 6: // Etiquetas
                    etiquetaModal.show(CompraList.this);
                    break;
                case 7: // Empleados
                    empleadoModal.show(CompraList.this);
                    break;
                case 8: // Info
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setHint(getString(R.string.info_adicional));
                    simpleTextoModal.setInputType(
                            InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    simpleTextoModal.show(null, sValue -> {
                        // Empty text is ignored; any other text replaces the filter with an "info"
                        // search.
                        if (!ValidarInput.isEmpty(sValue)) {
                            values.clear();
                            values.put("info", sValue);
                            loadInfoTask();
                        }
                    });

                    break;
            }
        });
        return b.create();
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Acts only while the picker view is on screen, so a stray callback does not replace the
        // filter.
        if (datePicker.isShown()) {
            values.clear();
            // Stores the picked day as a formatted string; LoadInfoTask later shows its first ten
            // characters in the subtitle.
            values.put("fecha", fechaFormato.getFormatoSimple(new GregorianCalendar(year, month, dayOfMonth)));
            loadInfoTask();
        }
    }

    @Override
    public void selectProveedor(Proveedor value) {
        values.clear();
        // The name is stored next to the id only so that LoadInfoTask can use it as the subtitle.
        values.put("proveedor", value.getId());
        values.put("nombre", value.getNombre());
        loadInfoTask();
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        // One callback serves the three select-item modals, and the runtime type of the item picks
        // the filter key; an item of any other type changes nothing.
        if (item instanceof FormaPago) {
            values.clear();
            FormaPago pago = (FormaPago) item;
            values.put("forma_pago", pago.getId());
            values.put("nombre", pago.getNombre());
            loadInfoTask();
        } else if (item instanceof Etiqueta) {
            values.clear();
            Etiqueta etiqueta = (Etiqueta) item;
            values.put("etiqueta", etiqueta.getId());
            values.put("nombre", etiqueta.getNombre());
            loadInfoTask();
        } else if (item instanceof Empleado) {
            values.clear();
            Empleado empleado = (Empleado) item;
            values.put("empleado", empleado.getId());
            values.put("nombre", empleado.getNombre());
            loadInfoTask();
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {
        // No va a editar
    }

    @Override
    public void importContact() {
        // No hay opción de contacto
    }

    @Override
    public void selectIntervaloListener(Calendar calendarInicial, Calendar calendarFinal) {
        // A local set, separate from the list filter, so exporting an interval leaves the filter
        // and the shown list unchanged.
        ContentValues values = new ContentValues();
        values.put("fecha_inical", fechaFormato.getFormatDateSimple(calendarInicial));
        values.put("fecha_final", fechaFormato.getFormatDateSimple(calendarFinal));
        exportTask(values);
    }

    /**
     * Each call cancels any earlier task and starts a new one, so only the latest query updates
     * the list.
     */
    private void loadInfoTask() {
        // Cancelling the old task keeps a slower, older query from overwriting the newer result in
        // onPostExecute.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
        }
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera-scan results are parsed here; every other result falls to the else branch.
        if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            // A reading without "&co&" shows the no-information alert, as does a failure while
            // parsing it inside the try.
            if (scanResult != null && scanResult.getContents().contains("&co&")) {
                try {
                    String[] textQR = scanResult.getContents().split("&co&");
                    long id = Long.parseLong(textQR[1]);
                    values.clear();
                    values.put("id", id);

                    // Characters 1 through 8 of the first part become "fecha". For example, the
                    // first part "A12345678" gives "12345678", and the second part gives the id.
                    String fecha = textQR[0].substring(1, 9);
                    values.put("fecha", fecha);
                    loadInfoTask();
                } catch (Exception e) {
                    e.printStackTrace();
                    Mensaje.alert(activity, R.string.sin_informacion, null);
                }
            } else
                Mensaje.alert(activity, R.string.sin_informacion, null);
        } else {
            // A returning screen can ask to switch to navigation item 180; then the method returns
            // without reloading.
            if (data != null && data.getBooleanExtra("ir_reportes", false)) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setItemNavigation(180);
                    return;
                }
            }
            // Skips the reload when a load is already running, to avoid starting a second one.
            if (!indicadorLoadView.isLoading()) {
                loadInfoTask();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The export entry has the lower order value (100), so the menu places it before the
        // filter entry (200).
        menu.add(Menu.NONE, FILTRO_MENU, 200, "").setIcon(R.drawable.filter_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE, EXPORTAR_MENU, 100, "").setIcon(R.drawable.cloud_upload_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case FILTRO_MENU:
                filtroModal.show();
                return true;
            case EXPORTAR_MENU:
                // Without storage permission, the request is made and the method returns; the
                // export dialog opens only when the permission is already granted.
                if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2323);
                    return true;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setTitle(String.format("%s CSV", getString(R.string.exportar)));
                b.setItems(new String[]{
                        getString(R.string.select_actual)
                        , getString(R.string.select_intervalo)
                }, (dialog, item1) -> {
                    switch (item1) {
                        case 0:
                            // Exporting the current selection needs at least one row in the
                            // adapter.
                            if (adapatdor.compras == null || adapatdor.compras.size() < 1) {
                                Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
                            } else {
                                // A null argument means that exportTask writes the rows already
                                // shown, with no new query.
                                exportTask(null);
                            }
                            break;
                        case 1:
                            intervaloModal.show(CompraList.this);
                            break;
                    }
                });
                b.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void exportTask(final ContentValues values) {
        // The progress dialog covers the work from onPreExecute to onPostExecute, while the CSV is
        // written on a background thread.
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try {
                    CSVManager csvManager = new CSVManager(activity);
                    // Chooses the source: the adapter's current rows when values is null, or a
                    // fresh controller query for the interval values.
                    return csvManager.exportarCompras(
                            values == null ?
                                    adapatdor.compras :
                                    compraController.getComprasInfo(values));
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while querying or writing turns into null, which onPostExecute
                    // reports as an error alert.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                // A null file shows the error alert; otherwise FileModal offers the created CSV
                // file.
                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    new FileModal(activity, true).show(activity, 10,
                            file, String.format("%s: %s",
                                    getString(R.string.compras),
                                    getString(R.string.formato_csv)));
                }

            }
        }.execute();
    }

    /**
     * Holds the rows of the last load and renders each one. Its update method also switches the
     * load indicator, which stays visible while the list is null or empty.
     */
    private class Adapatdor extends BaseAdapter {
        private List<TransaccionInfo> compras;

        /**
         * Called with null when a load starts and with the result when it ends, so the grid is
         * emptied and the indicator shows during each query.
         */
        public void update(List<TransaccionInfo> compras) {
            this.compras = compras;
            notifyDataSetChanged();
            indicadorLoadView.setVisibility(
                    compras == null || compras.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return compras == null ? 0 : compras.size();
        }

        @Override
        public Object getItem(int i) {
            return compras.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id; it is not the purchase id, which onItemClick
            // reads from the item itself.
            return i;
        }

        /**
         * Fills a row according to its status. After the status block, the folio, date, supplier,
         * payment form, info and labels are set; missing values show the no-information text.
         * Labels lose a trailing comma and then have double commas collapsed, so "a,,b," becomes
         * "a,,b" and then "a,b".
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused, so every property that a status branch changes is reset
            // below before the branch runs.
            if (view == null)
                view = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.item_compra_info, viewGroup, false);

            TransaccionInfo item = compras.get(i);

            TextView labStatus = view.findViewById(R.id.labStatus);
            TextView labTotal = view.findViewById(R.id.labTotal);
            TextView labPagos = view.findViewById(R.id.labPagos);
            TextView labDeuda = view.findViewById(R.id.labDeuda);
            ViewGroup group = view.findViewById(R.id.content);
            // Resets the background and the text colours left over from a previous use of this
            // view, for example the red background of a status 900 row.
            group.setBackgroundResource(R.drawable.background_item_basic);

            labTotal.setTextColor(ContextCompat.getColor(activity, R.color.colorTextGris));
            labPagos.setTextColor(ContextCompat.getColor(activity, R.color.colorTextGris));
            labDeuda.setTextColor(ContextCompat.getColor(activity, R.color.colorTextGris));

            // Status 200 shows the total, the sum of the payments and the remaining amount, and is
            // the only status that shows the payment and debt labels.
            if (item.status == 200) {
                labStatus.setText(R.string.credito);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));
                labPagos.setVisibility(View.VISIBLE);
                labDeuda.setVisibility(View.VISIBLE);
                labPagos.setTextColor(ContextCompat.getColor(activity, R.color.colorTextVerde));
                labDeuda.setTextColor(ContextCompat.getColor(activity, R.color.colorTextAzul));
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
                labTotal.setGravity(Gravity.CENTER_HORIZONTAL);

                // The payments are the sum of each "pago" in pagosJson. For a total of 100 with
                // payments 30 and 20, the row shows 100, -50 and =50.
                double pagos = 0.0;
                if (item.pagosJson != null) {
                    try {
                        JSONArray jsonArray = new JSONArray(item.pagosJson);
                        for (int j = 0; j < jsonArray.length(); j++) {
                            pagos += jsonArray.getJSONObject(j).getDouble("pago");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse error resets the sum, so a partial sum is never shown and the
                        // debt equals the total.
                        pagos = 0.0;
                    }
                }

                labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
                labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow(item.total - pagos)));
            } else if (item.status == 300) {
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.credito_pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                labTotal.setGravity(Gravity.END);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));

            } else if (item.status == 900) {
                // Status 900 shows "..." for the total and a red background until the JSON block
                // further down fills in the real values.
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.eliminado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));
                labTotal.setGravity(Gravity.END);
                labTotal.setText("...");

                group.setBackgroundResource(R.color.colorRojoOpaco);
            } else {
                // Any other status is shown as paid, with only the total.
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                labTotal.setGravity(Gravity.END);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
            }

            ((TextView) view.findViewById(R.id.labFolio)).setText(folioFormato.formatoShow(item.folio));
            ((TextView) view.findViewById(R.id.labFecha)).setText(fechaFormato.formatSimpleShow(item.fecha));
            ((TextView) view.findViewById(R.id.labProveedor))
                    .setText(
                            item.identificador == null ?
                                    getString(R.string.sin_informacion) : item.identificador
                    );
            ((TextView) view.findViewById(R.id.labFormaPago))
                    .setText(
                            item.formaPago == null ?
                                    getString(R.string.sin_informacion) : item.formaPago
                    );
            ((TextView) view.findViewById(R.id.labInfo))
                    .setText(
                            ValidarInput.isEmpty(item.info) ?
                                    getString(R.string.sin_informacion) : item.info
                    );

            ((TextView) view.findViewById(R.id.labEtiqueta))
                    .setText(
                            ValidarInput.isEmpty(item.etiquetas) ?
                                    getString(R.string.sin_informacion) :
                                    item.etiquetas.replaceAll(",$", "").replaceAll(",,", ",")
                    );

            // For status 900, info holds a JSON object whose "f", "o", "e" and "t" replace the
            // payment form, info, labels and total set above. If parsing fails, those earlier
            // texts stay and the total stays "...".
            if (item.status == 900) {
                try {
                    JSONObject jsonObject = new JSONObject(item.info);
                    ((TextView) view.findViewById(R.id.labFormaPago))
                            .setText(
                                    ValidarInput.isEmpty(jsonObject.getString("f")) ?
                                            getString(R.string.sin_informacion) : jsonObject.getString("f")
                            );
                    ((TextView) view.findViewById(R.id.labInfo))
                            .setText(
                                    ValidarInput.isEmpty(jsonObject.getString("o")) ?
                                            getString(R.string.sin_informacion) : jsonObject.getString("o")
                            );
                    ((TextView) view.findViewById(R.id.labEtiqueta))
                            .setText(
                                    ValidarInput.isEmpty(jsonObject.getString("e")) ?
                                            getString(R.string.sin_informacion) : jsonObject.getString("e")
                            );

                    // The total is read from the JSON, and is set only if every earlier getString
                    // call in the try succeeded.
                    labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(jsonObject.getDouble("t"))));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return view;
        }
    }


    /**
     * One filtered load. onPreExecute sets the subtitle and clears the list, doInBackground
     * queries, and onPostExecute fills the list again.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<TransaccionInfo>> {
        /**
         * The filter is copied when the task is built, on the main thread, so changes to values
         * while the query runs do not affect the rows it returns.
         */
        private final ContentValues query = new ContentValues(values);

        @Override
        protected void onPreExecute() {
            // The subtitle comes from the first key found in this order. A camera scan puts both
            // "id" and "fecha", and because "id" is checked first it shows the scanner label.
            if (values.containsKey("id")) {
                actionBar.setSubtitle(getString(R.string.scanner));
            } else if (values.containsKey("fecha")) {
                // Falls back to the stored string when formatSimpleShow returns null; only the
                // first ten characters are shown.
                String fecha = fechaFormato.formatSimpleShow(values.getAsString("fecha"));
                if (fecha == null) {
                    fecha = values.getAsString("fecha");
                }
                actionBar.setSubtitle(
                        String.format("%s: %s",
                                getString(R.string.fecha),
                                fecha.substring(0, 10))
                );
            } else if (values.containsKey("folio")) {
                actionBar.setSubtitle(
                        String.format("%s: %s",
                                getString(R.string.folio),
                                folioFormato.formatoShow(values.getAsLong("folio")))
                );
            } else if (values.containsKey("proveedor")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("forma_pago")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("etiqueta")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("empleado")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("info")) {
                actionBar.setSubtitle(values.getAsString("info"));
            } else {
                actionBar.setSubtitle(R.string.ultimos_movimientos);
            }

            // Sets the indicator to loading before the adapter is emptied, so the empty grid shows
            // the loading text and the tutorial button is hidden.
            indicadorLoadView.load();
            indicadorLoadView.setText(getString(R.string.load_info));
            indicadorLoadView.visibleButton(View.INVISIBLE);

            // Empties the grid, which also makes the indicator visible through update.
            adapatdor.update(null);
        }

        @Override
        protected List<TransaccionInfo> doInBackground(Void... voids) {
            // When checkClean reports that a clean-up is due, old history is removed first, on the
            // same background thread, so the query that follows sees the result.
            if (CleanManager.checkClean(activity, 20)) {
                compraController.cleanHistorico();
            }
            return compraController.getComprasInfo(query);
        }

        @Override
        protected void onPostExecute(List<TransaccionInfo> result) {
            indicadorLoadView.finishLoad();
            // With no filter an empty result suggests adding a purchase, while with a filter it
            // shows the no-information text; this reads the current values, not the copy in query.
            indicadorLoadView.setText(getString(values.size() == 0 ? R.string.press_add : R.string.sin_informacion));
            indicadorLoadView.visibleButton(View.VISIBLE);
            adapatdor.update(result);
        }
    }

}
