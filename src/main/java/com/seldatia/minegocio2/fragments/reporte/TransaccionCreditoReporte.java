/*
 * Lists still-open credit transactions of one kind, chosen by the integer tipo argument, in a
 * grid, with a header showing the summed total, payments and remaining debt. LoadInfoTask fetches
 * the rows in the background from the controller that matches tipo. It stores the full result in
 * transaccionInfosRef and hands it to Adaptador. The menu actions filter, group, sort or export
 * that list. Filters rebuild a subset for the adapter and rewrite the header labels. Sorting, PDF
 * export and bulk debt confirmation work from that shared state. Bulk confirmation only acts on
 * what adaptador.items currently holds, then triggers a reload.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IdentificadorResumenModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.modelo.controllers.PrestamoController;
import com.seldatia.minegocio2.modelo.controllers.TranExtraController;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

public class TransaccionCreditoReporte extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Menu item ids added in onCreateOptionsMenu; each value is also passed as that item's order,
     * so higher ids sit further along the action bar.
     */
    private final int FILTRO_MENU = 500;
    private final int PERSON_MENU = 450;
    private final int ORDEN_MENU = 400;
    private final int PDF_MENU = 300;

    /**
     * Host activity, set in onAttach and cleared in onDetach; every dialog, controller and config
     * lookup here uses it as its Context.
     */
    private Activity activity;
    /**
     * Read once from AppConfig in onCreateView; the value 200 switches loading, item clicks,
     * filters, person grouping and row rendering to the idVendedor-based branch.
     */
    private int userModo;
    private SimpleTextoModal simpleTextoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetasModal;
    private SimpleSelectItemModal<Empleado> empleadosModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private IdentificadorResumenModal identificadorResumenModal;

    /**
     * Full, unfiltered result of the last load, or null before one finishes or when the load
     * returned nothing. Filters read from it and never shrink it, while filtro sorts it in place.
     */
    private List<TransaccionInfo> transaccionInfosRef;
    private Adaptador adaptador;
    private LoadInfoTask loadInfoTask;

    /**
     * Currency prefix placed before every formatted amount, as in moneda followed by the formatted
     * number.
     */
    private String moneda;
    /**
     * Transaction kind from the "transaccion" argument; 10, 20, 30, 40 and 60 each pick a title, a
     * controller, a detail screen and a filter style below.
     */
    private int tipo;
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    private FolioFormato folioFormato;

    private TextView labTotal;
    private TextView labPagos;
    private TextView labDeuda;
    private TextView labEtiqueta;
    private TextView labConfirmarDeuda;
    private IndicadorLoadView indicadorLoad;

    public TransaccionCreditoReporte() {
    }

    /**
     * Builds the fragment with its two arguments: "transaccion" becomes tipo in onCreateView, and
     * "titulo" is read back only by createPDF as the report title.
     */
    public static TransaccionCreditoReporte getInstance(int transaccion, String titulo) {
        TransaccionCreditoReporte transaccionCreditoReporte = new TransaccionCreditoReporte();

        Bundle bundle = new Bundle();
        bundle.putInt("transaccion", transaccion);
        bundle.putString("titulo", titulo);
        transaccionCreditoReporte.setArguments(bundle);
        return transaccionCreditoReporte;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The fragment requires a plain Activity host; the cast result is reused throughout
            // for dialogs and controllers.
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
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without the "transaccion" argument the host is asked to finish, since tipo and every
        // branch below depend on it.
        if (getArguments() == null || !getArguments().containsKey("transaccion")) {
            activity.finish();
        }
        setHasOptionsMenu(true);
        tipo = getArguments().getInt("transaccion");


        // The host is cast to DetailActivity to reach its support action bar; the title depends on
        // tipo and is left unchanged for any other value.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            switch (tipo) {
                case 10:
                    actionBar.setTitle(R.string.ventas_credito);
                    break;
                case 20:
                    actionBar.setTitle(R.string.compras_credito);
                    break;
                case 60:
                    actionBar.setTitle(R.string.prestamos_activos);
                    break;
                case 40:
                    actionBar.setTitle(R.string.gasto);
                    break;
                case 30:
                    actionBar.setTitle(R.string.ingreso);
                    break;
            }

        }

        // Formatters and the currency are fetched once per view creation and reused by every label
        // and row, so a settings change shows only after the view is recreated.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        folioFormato = FolioFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);

        // The grouping modal gets a heading by tipo: clients for 10, providers for 20, category
        // for 30 and 40; for 60 it is not created here.
        switch (tipo) {
            case 10:
                identificadorResumenModal = new IdentificadorResumenModal(activity, tipo, getString(R.string.clientes));
                break;
            case 20:
                identificadorResumenModal = new IdentificadorResumenModal(activity, tipo, getString(R.string.proveedores));
                break;
            case 40:
            case 30:
                identificadorResumenModal = new IdentificadorResumenModal(activity, tipo, getString(R.string.categoria));
        }

        userModo = AppConfig.userModo(activity);

        // All three pickers are put in select-only mode, so only their selectItem callbacks run
        // and the editItem bodies below stay empty.
        etiquetasModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
        etiquetasModal.setOnlySelect(true);
        empleadosModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados), new Empleado());
        empleadosModal.setOnlySelect(true);
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago),new FormaPago());
        formaPagoModal.setOnlySelect(true);
        simpleTextoModal = new SimpleTextoModal(activity);

        return inflater.inflate(R.layout.fragment_venta_credito_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridVentas = view.findViewById(R.id.gridVentas);
        // The adapter is created here and kept in a field, because the load task and every filter
        // push lists into it.
        gridVentas.setAdapter(adaptador = new Adaptador());
        gridVentas.setOnItemClickListener(this);

        labTotal = view.findViewById(R.id.labTotal);
        labPagos = view.findViewById(R.id.labPagos);
        labDeuda = view.findViewById(R.id.labDeuda);

        labEtiqueta = view.findViewById(R.id.labEtiqueta);

        labConfirmarDeuda = view.findViewById(R.id.labConfirmarPago);
        // The confirm-debt label starts out acting as a button; updateUIHeader hides it and only
        // personModal's "all of this person" branch shows it again.
        labConfirmarDeuda.setOnClickListener(this);

        indicadorLoad = view.findViewById(R.id.indicadorLoad);

        // The first load starts as soon as the views exist, since LoadInfoTask.onPreExecute
        // touches indicadorLoad and adaptador.
        loadInfoTask();
    }

    @Override
    public void onPause() {
        // A running load is cancelled and dropped so it cannot deliver results to a paused screen.
        // A cancelled AsyncTask skips onPostExecute, so indicadorLoad stays in its loading state.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Restarts a load that onPause cancelled: the indicator is still loading because
        // finishLoad never ran. A finished load is not repeated.
        if (loadInfoTask == null && indicadorLoad.isLoading()) {
            loadInfoTask();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The clicked row is read from the adapter's visible list, so indexes refer to the
        // filtered or sorted order on screen.
        TransaccionInfo transaccionInfo = (TransaccionInfo) adapterView.getItemAtPosition(position);

        Intent intent = new Intent(activity, DetailActivity.class);
        switch (tipo) {
            case 10:
                // modo vendedor
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    // In this mode the detail screen gets the seller-side id instead of the local
                    // transaction id.
                    intent.putExtra("venta", transaccionInfo.idVendedor);
                } else {
                    intent.putExtra("venta", transaccionInfo.id);
                }
                // The same number goes in the "fragment" extra and in the request code;
                // onActivityResult ignores the request code and only reloads.
                intent.putExtra("fragment", 206);
                intent.putExtra("freeUse", true);
                startActivityForResult(intent, 206);

                break;
            case 20:
                intent.putExtra("compra", transaccionInfo.id);
                intent.putExtra("fragment", 219);
                intent.putExtra("freeUse", true);
                startActivityForResult(intent, 219);
                break;
            case 60:
                intent.putExtra("prestamo", transaccionInfo.id);
                intent.putExtra("fragment", 233);
                intent.putExtra("freeUse", true);
                startActivityForResult(intent, 233);
                break;
            case 40:
            case 30:
                intent.putExtra("tran_extra", transaccionInfo.id);
                intent.putExtra("fragment", 228);
                intent.putExtra("freeUse", true);
                startActivityForResult(intent, 228);
                break;

        }
    }

    /**
     * Every reload creates a new task, since an AsyncTask can execute only once, and keeps it so
     * onPause can cancel it.
     */
    private void loadInfoTask() {
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any return from a detail screen triggers a fresh load, whatever the result, because that
        // screen may have changed payments. If a load is already showing as running, none is
        // added.
        if (!indicadorLoad.isLoading()) {
            loadInfoTask();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.labConfirmarPago:
                // First confirmation shows how many rows are visible, taken from adaptador.items,
                // because only those rows are confirmed.
                Mensaje.confirm(activity,
                        null, String.format("%s: %s %s",getString(R.string.confirmar_pago), adaptador.items.size(), getString(R.string.ventas)),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Second step: the positive answer opens the payment-method picker
                                // and confirms with the chosen FormaPago; the negative answer
                                // confirms with no payment method (null).
                                Mensaje.confirm(activity,
                                        null,
                                        getString(R.string.agregar_forma_pago),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                formaPagoModal.show(new SimpleSelectItemModal.OnItemListener() {
                                                    @Override
                                                    public void selectItem(SimpleSelectItem simpleSelectItem) {
                                                        confirmarDeuda((FormaPago) simpleSelectItem);
                                                    }

                                                    @Override
                                                    public void editItem(SimpleSelectItem item) {

                                                    }
                                                });
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                confirmarDeuda(null);
                                            }
                                        });
                            }
                        },
                        null);
                break;
        }
    }

    /**
     * Runs the bulk confirmation off the UI thread behind a cancelable progress dialog; cancelling
     * it only closes the dialog and does not stop the task.
     */
    private void confirmarDeuda(final FormaPago formaPago) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);

        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {


                // Both branches return false without calling the controller when nothing is
                // visible. Otherwise they pass every visible row plus today's date in the simple
                // date format. userModo 200 uses the seller-side controller method.
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    return adaptador.items != null && adaptador.items.size() > 0
                            && new VentaController(activity).confirmarDeudaMasivaVendedor(adaptador.items,
                                    fechaFormato.getFormatoSimple(Calendar.getInstance()),
                                    formaPago);
                }

                return adaptador.items != null && adaptador.items.size() > 0
                        && new VentaController(activity).confirmarDeudaMasiva(adaptador.items,
                                fechaFormato.getFormatoSimple(Calendar.getInstance()),
                                formaPago);

            }

            @Override
            protected void onPostExecute(Boolean exito) {
                progressDialog.dismiss();
                // On success the grouping modal's cached items are cleared so it rebuilds from the
                // new load, and the list is reloaded to drop the confirmed rows.
                if (exito) {
                    identificadorResumenModal.updateItems(null);
                    loadInfoTask();
                } else {
                    Mensaje.alert(activity, R.string.error_guardar, null);
                }
            }
        };

        task.execute();
    }


    /**
     * Recomputes the header from the given list and resets the filter label to "all". A null list
     * gives zeros. Example: totals 100 and 50 with payments 30 and 0 show total 150, payments -40
     * and debt =110, each prefixed with moneda.
     */
    private void updateUIHeader(List<TransaccionInfo> transaccionInfos) {

        double total = 0.0;
        double pagos = 0.0;

        if (transaccionInfos != null) {
            for (TransaccionInfo info : transaccionInfos) {
                total += info.total;
                pagos += info.getPagos();
            }
        }

        labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
        labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
        labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - pagos))));

        labEtiqueta.setText(R.string.todos);

        // Confirmation is only offered after a per-person grouping, so any full recount hides it.
        labConfirmarDeuda.setVisibility(View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Filter and sort entries are skipped for tipo 60 and 70. The filter icon is a search
        // glass for 10 and 20 and a category icon for the others, matching the two filter styles
        // in onOptionsItemSelected.
        if (tipo != 60 && tipo != 70) {
            MenuItem filtro = menu.add(0, FILTRO_MENU, FILTRO_MENU, "");
            filtro.setIcon(tipo == 10 || tipo == 20 ? R.drawable.search_white_24dp : R.drawable.category_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            menu.add(0, ORDEN_MENU, ORDEN_MENU, "")
                    .setIcon(R.drawable.sort_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Grouping by person is only offered for tipo 10.
        if (tipo == 10) {
            menu.add(0, PERSON_MENU, PERSON_MENU, "")
                    .setIcon(R.drawable.person_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // PDF export is offered for every tipo.
        menu.add(0, PDF_MENU, PDF_MENU, "")
                .setIcon(R.drawable.pdf_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                return true;
            // Filtering needs a finished load; before that, or after a load returned null, only a
            // no-information alert is shown.
            case FILTRO_MENU:
                if (transaccionInfosRef == null) {
                    Mensaje.alert(activity, R.string.sin_informacion, null);
                    return true;
                }

                if (tipo == 10 || tipo == 20) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    String[] opciones = null;

                    switch (tipo) {
                        case 10:
                            // The option order must match the case numbers in buscar: 0 all, 1
                            // person, 2 extra info, 3 tags, 4 employees. In userModo 200 only the
                            // first three are offered, so indexes stay aligned.
                            opciones = userModo == AppConfig.VENDEDOR_MODO ?
                                    new String[]{getString(R.string.todos),
                                            getString(R.string.clientes),
                                            getString(R.string.info_adicional)} :
                                    new String[]{getString(R.string.todos),
                                            getString(R.string.clientes),
                                            getString(R.string.info_adicional),
                                            getString(R.string.etiquetas),
                                            getString(R.string.empleados)};
                            break;
                        case 20:
                            opciones = new String[] {
                                    getString(R.string.todos),
                                    getString(R.string.proveedores),
                                    getString(R.string.info_adicional),
                                    getString(R.string.etiquetas),
                                    getString(R.string.empleados)};
                            break;
                    }

                    builder.setTitle(R.string.filtro)
                            .setItems(opciones, (dialogInterface, i) -> buscar(i))
                            .create().show();

                } else {
                    // For tipo 30 and 40, and any other tipo reaching here, filtering uses the
                    // grouping modal instead of the options dialog.
                    identificadorResumenModal.show(transaccionInfosRef, new IdentificadorResumenModal.IdentificadorSelect() {
                        @Override
                        public void indentificadorSelectListener(long identificadorId, boolean todos) {

                            List<TransaccionInfo> itemsSelect = new ArrayList<>();

                            double total = 0.0;
                            double pagos = 0.0;
                            // When a single entry is picked, identificadorId is compared with the
                            // transaction id and only the first match is kept. When "all" of a
                            // group is picked, it is compared with idIdentificador, and every
                            // match is summed.
                            if (!todos) {
                                for (TransaccionInfo info : transaccionInfosRef) {
                                    if (info.id == identificadorId) {
                                        total = info.total;
                                        pagos = info.getPagos();
                                        itemsSelect.add(info);
                                        break;
                                    }
                                }
                            } else {

                                for (TransaccionInfo info : transaccionInfosRef) {
                                    if (info.idIdentificador != null && info.idIdentificador == identificadorId) {
                                        total += info.total;
                                        pagos += info.getPagos();
                                        itemsSelect.add(info);
                                    }
                                }
                            }


                            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
                            labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
                            labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - pagos))));
                            // The header label shows the identifier text of the first selected
                            // row.
                            labEtiqueta.setText(itemsSelect.get(0).identificador);

                            adaptador.update(itemsSelect);
                        }
                    });
                }

                return true;
            case PERSON_MENU:
                personModal();
                break;
            case ORDEN_MENU:
                filtro();
                return true;
            case PDF_MENU:
                // Export writes a file, so the storage permission is requested first. Request code
                // 8787 makes onRequestPermissionsResult resume the export once it is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                    return true;
                }

                createPDF();

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the option chosen in the filter dialog. which is the index into the opciones array
     * built in onOptionsItemSelected.
     */
    private void buscar(int which) {
        switch (which) {
            // Restores the full list and recomputes its totals, the same work updateUIHeader does.
            case 0:
                double total = 0.0;
                double pagos = 0.0;
                for (TransaccionInfo info : transaccionInfosRef) {
                    total += info.total;
                    pagos += info.getPagos();
                }

                labEtiqueta.setText(getString(R.string.todos));
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
                labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
                labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - pagos))));

                adaptador.update(transaccionInfosRef);
                labConfirmarDeuda.setVisibility(View.GONE);
                break;
            case 1:
                personModal();
                break;
            case 2:

                // The text modal is reconfigured on every use: one line, sentence capitalisation,
                // and the normalLength resource as maximum length.
                simpleTextoModal.setLines(1);
                simpleTextoModal.setHint(getString(R.string.info_adicional));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                int maxlength = getResources().getInteger(R.integer.normalLength);
                simpleTextoModal.setTextLenght(maxlength);

                simpleTextoModal.show(null, txt -> {

                    List<TransaccionInfo> items = new ArrayList<>();

                    double t = 0.0;
                    double p = 0.0;
                    for (TransaccionInfo info : transaccionInfosRef) {
                        // Case-insensitive substring match on the extra-info text; rows with null
                        // info never match. Example: typing "ab" keeps info "Cabo" and "ABC".
                        if (info.info != null && info.info.toLowerCase().contains(txt.toLowerCase())) {
                            t += info.total;
                            p += info.getPagos();
                            items.add(info);
                        }
                    }

                    labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(t)));
                    labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(p)));
                    labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((t - p))));

                    // The label shows the search text in single quotes.
                    labEtiqueta.setText(String.format("'%s'", txt));

                    adaptador.update(items);
                    labConfirmarDeuda.setVisibility(View.GONE);
                });

                break;
            case 3:
                etiquetasModal.show(new SimpleSelectItemModal.OnItemListener() {
                    @Override
                    public void selectItem(SimpleSelectItem simpleSelectItem) {
                        Etiqueta etiqueta = ((Etiqueta) simpleSelectItem);

                        List<TransaccionInfo> items = new ArrayList<>();

                        double t = 0.0;
                        double p = 0.0;

                        // The tag name is quoted into a pattern for comma-separated lists, so it
                        // must equal one whole entry. For tag A it matches "A", "B,A", "A,C"
                        // and "B,A,C", but not "AB" or "B,AC".
                        Pattern pt = Pattern.compile(String.format("(^|.*,{1})%s(,{1}.*|$)", Pattern.quote(etiqueta.getNombre())));

                        for (TransaccionInfo info : transaccionInfosRef) {
                            if (info.etiquetas != null && pt.matcher(info.etiquetas).matches()) {
                                t += info.total;
                                p += info.getPagos();
                                items.add(info);
                            }
                        }

                        labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(t)));
                        labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(p)));
                        labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((t - p))));

                        labEtiqueta.setText(String.format("%s: %s", getString(R.string.etiquetas),
                                etiqueta.getNombre()));

                        adaptador.update(items);
                        labConfirmarDeuda.setVisibility(View.GONE);
                    }

                    @Override
                    public void editItem(SimpleSelectItem simpleSelectItem) {

                    }
                });
                break;
            case 4:
                empleadosModal.show(new SimpleSelectItemModal.OnItemListener() {
                    @Override
                    public void selectItem(SimpleSelectItem simpleSelectItem) {
                        Empleado empleado = ((Empleado) simpleSelectItem);

                        List<TransaccionInfo> items = new ArrayList<>();

                        double t = 0.0;
                        double p = 0.0;

                        // Same comma-list pattern as the tag filter, built from the employee name
                        // and tested against the etiquetas field of each row.
                        Pattern pt = Pattern.compile(String.format("(^|.*,{1})%s(,{1}.*|$)",
                                Pattern.quote(empleado.getNombre())));

                        for (TransaccionInfo info : transaccionInfosRef) {
                            if (info.etiquetas != null && pt.matcher(info.etiquetas).matches()) {
                                t += info.total;
                                p += info.getPagos();
                                items.add(info);
                            }
                        }

                        labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(t)));
                        labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(p)));
                        labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((t - p))));

                        labEtiqueta.setText(String.format("%s: %s", getString(R.string.empleado),
                                empleado.getNombre()));

                        adaptador.update(items);
                        labConfirmarDeuda.setVisibility(View.GONE);
                    }

                    @Override
                    public void editItem(SimpleSelectItem simpleSelectItem) {

                    }
                });
                break;
        }
    }

    /**
     * Groups the loaded rows by person through the grouping modal. Only the "all of this person"
     * outcome turns on the bulk confirm button, so confirmarDeuda then acts on exactly that
     * person's rows.
     */
    private void personModal() {

        if (transaccionInfosRef == null) {
            Mensaje.alert(activity, R.string.sin_informacion, null);
            return;
        }

        // userModo 200 uses the listener variant that reports a String id, because rows here are
        // matched by seller-side fields.
        if (userModo == AppConfig.VENDEDOR_MODO) {

            identificadorResumenModal.show(transaccionInfosRef, new IdentificadorResumenModal.VendedorIdentificadorSelect() {
                @Override
                public void indentificadorSelectListener(String idVendedorString, boolean todos) {

                    List<TransaccionInfo> itemsSelect = new ArrayList<>();

                    double total = 0.0;
                    double pagos = 0.0;
                    if (!todos) {

                        for (TransaccionInfo info : transaccionInfosRef) {
                            // Single pick: the id string is compared with idVendedor converted to
                            // text, and only the first match is kept.
                            if (idVendedorString.equals(String.valueOf(info.idVendedor))) {
                                total = info.total;
                                pagos = info.getPagos();
                                itemsSelect.add(info);
                                break;
                            }
                        }

                        labConfirmarDeuda.setVisibility(View.GONE);
                    } else {

                        for (TransaccionInfo info : transaccionInfosRef) {

                            // Group pick: the same string is compared with identificadorPerson,
                            // and every matching row is summed.
                            if (idVendedorString.equals(info.identificadorPerson)) {
                                total += info.total;
                                pagos += info.getPagos();
                                itemsSelect.add(info);
                            }
                        }
                        labConfirmarDeuda.setVisibility(View.VISIBLE);
                    }


                    labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
                    labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
                    labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - pagos))));
                    // An empty selection leaves the filter label blank.
                    labEtiqueta.setText(itemsSelect.size() > 0 ?itemsSelect.get(0).identificador : "" );

                    adaptador.update(itemsSelect);
                }
            });
        } else {
            identificadorResumenModal.show(transaccionInfosRef, new IdentificadorResumenModal.IdentificadorSelect() {
                @Override
                public void indentificadorSelectListener(long identificadorId, boolean todos) {
                    List<TransaccionInfo> itemsSelect = new ArrayList<>();

                    double total = 0.0;
                    double pagos = 0.0;
                    // Single pick compares with the transaction id and keeps the first match; the
                    // group pick below compares with idIdentificador and skips rows where it is
                    // null.
                    if (!todos) {
                        for (TransaccionInfo info : transaccionInfosRef) {
                            if (info.id == identificadorId) {
                                total = info.total;
                                pagos = info.getPagos();
                                itemsSelect.add(info);
                                break;
                            }
                        }

                        labConfirmarDeuda.setVisibility(View.GONE);
                    } else {

                        for (TransaccionInfo info : transaccionInfosRef) {

                            if (info.idIdentificador != null && info.idIdentificador == identificadorId) {
                                total += info.total;
                                pagos += info.getPagos();
                                itemsSelect.add(info);
                            }
                        }
                        labConfirmarDeuda.setVisibility(View.VISIBLE);
                    }


                    labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
                    labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(pagos)));
                    labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - pagos))));
                    labEtiqueta.setText(itemsSelect.size() > 0 ?itemsSelect.get(0).identificador : "" );

                    adaptador.update(itemsSelect);
                }
            });
        }
    }

    private void createPDF() {

        // The export uses the visible rows, not transaccionInfosRef, so any active filter or sort
        // carries into the PDF.
        if (adaptador.items == null || adaptador.items.size() == 0) {
            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            return;
        }

        // The title from getInstance becomes the report title and part of the share text; it
        // defaults to empty when absent.
        String titulo = getArguments().getString("titulo", "");

        FileModal fileModal = new FileModal(activity, false);
        // The header strings are taken straight from the labels, so the PDF totals match what is
        // on screen, currency prefix and "-" / "=" signs included.
        fileModal.show(
                activity,
                20,
                new PDFManager(activity).resumenTransaccionCredito(
                        titulo,
                        labEtiqueta.getText().toString(),
                        labTotal.getText().toString(),
                        labPagos.getText().toString(),
                        labDeuda.getText().toString(),
                        adaptador.items),
                String.format("%s: %s", getString(R.string.formato_pdf), titulo));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Export resumes only for this fragment's request code and only when the first result is a
        // grant; a denial does nothing.
        if (requestCode == 8787 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            createPDF();
        }
    }

    private void filtro() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Sort options; the first label names the row's identifier and depends on tipo. Case
        // indexes below follow this array.
        String[] items = new String[] {
                tipo == 10 ? getString(R.string.cliente) :
                        tipo == 20 ? getString(R.string.compra) : getString(R.string.categoria),
                getString(R.string.fecha),
                getString(R.string.total),
                getString(R.string.deuda)};

        builder.setItems(items, (dialogInterface, i) -> {
            // Sorting needs loaded rows; an empty or missing list closes the dialog without
            // changes.
            if (transaccionInfosRef == null || transaccionInfosRef.size() == 0) {
                return;
            }
            switch (i) {
                case 0:
                    // Sorts transaccionInfosRef in place by identificador in ascending String
                    // order.
                    Collections.sort(transaccionInfosRef, (t1, t2) -> t1.identificador == null ?
                            (t2.identificador == null ? 0 : -1) :
                            t2.identificador == null ? 1 : t1.identificador.compareTo(t2.identificador));
                    adaptador.update(transaccionInfosRef);
                    break;
                case 1:
                    // Negating compareTo puts the newest date first.
                    Collections.sort(transaccionInfosRef, (t1, t2) -> t1.fecha.compareTo(t2.fecha) * -1);
                    adaptador.update(transaccionInfosRef);
                    break;
                case 2:
                    // Largest total first: a positive difference returns -1. Example: totals 80
                    // and 50 give 30 > 0, so the 80 row comes first.
                    Collections.sort(transaccionInfosRef, (t1, t2) -> {
                        if (t1.total - t2.total > 0) {
                            return -1;
                        } else if (t1.total - t2.total < 0) {
                            return 1;
                        }
                        return 0;
                    });
                    adaptador.update(transaccionInfosRef);
                    break;
                case 3:
                    Collections.sort(transaccionInfosRef, (t1, t2) -> {
                        // Orders by remaining debt, largest first. Example: 100 total with 30 paid
                        // (70 owed) against 50 with 0 paid (50 owed) gives 20 > 0, so -1 puts the
                        // first row ahead.
                        double resultado = (t1.total - t1.getPagos()) - (t2.total - t2.getPagos());
                        if (resultado > 0) {
                            return -1;
                        } else if (resultado < 0) {
                            return 1;
                        }
                        return 0;
                    });
                    adaptador.update(transaccionInfosRef);
                    break;
            }

            // Because the sorted full list replaces the adapter's rows and the header is
            // recomputed over all of them, any active filter is cleared and the confirm button
            // hidden.
            updateUIHeader(transaccionInfosRef);
        });
        builder.setTitle(R.string.ordenar);

        builder.create().show();
    }

    /**
     * Loads the rows for the current tipo and userModo. onPreExecute and onPostExecute run on the
     * UI thread, and doInBackground only reads controllers and config.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<TransaccionInfo>> {

        @Override
        protected void onPreExecute() {
            // Marks loading and clears the grid before querying, so an old list is never shown
            // next to a running load.
            indicadorLoad.load();
            adaptador.update(null);
        }

        @Override
        protected List<TransaccionInfo> doInBackground(Void... voids) {

            ContentValues values = new ContentValues();
            // Every query is filtered with status 200, passed to the controllers inside this
            // ContentValues.
            values.put("status", 200);

            if (userModo == AppConfig.VENDEDOR_MODO) {
                Gson gson = new Gson();

                String infoVendedorString = AppConfig.getInfoVendedor(activity);
                // No stored seller info yields a null result, shown as an empty list.
                if (infoVendedorString == null) return null;

                JsonObject infoVendedor = gson.fromJson(infoVendedorString, JsonObject.class);

                // Payment methods are filled only once, from the "forma_pago" field. That field
                // holds a JSON string that is parsed a second time into a FormaPago array.
                if (formaPagoModal.getItems() == null) {
                    FormaPago[] formaPagos = gson.fromJson(infoVendedor.get("forma_pago")
                            .getAsString(), FormaPago[].class);

                    if (formaPagos != null) {
                        formaPagoModal.update(Arrays.asList(formaPagos));
                    }
                }

                VentaController ventaController = new VentaController(activity);

                // In userModo 200 the seller-side sales query runs whatever tipo is.
                return ventaController.getVentasVendedorInfo(values, true);
            } else {

                switch (tipo) {
                    case 10:
                        VentaController vc = new VentaController(activity);
                        return vc.getVentasInfo(values);
                    case 20:
                        CompraController cc = new CompraController(activity);
                        return cc.getComprasInfo(values);
                    case 60:
                        PrestamoController pc = new PrestamoController(activity);
                        return pc.getPrestamoInfo(values);
                    case 40:
                        // Kinds 30 and 40 share one controller, so the kind is added as a "tipo"
                        // filter.
                        values.put("tipo", 40);
                        TranExtraController tec = new TranExtraController(activity);
                        return tec.getTranExtraInfo(values);
                    case 30:
                        values.put("tipo", 30);
                        tec = new TranExtraController(activity);
                        return tec.getTranExtraInfo(values);
                }

            }

            // Reached only for a tipo outside the switch; the screen then shows as empty.
            return null;
        }

        @Override
        protected void onPostExecute(List<TransaccionInfo> transaccionInfos) {

            // The header is updated before the list is stored, and both use the same result; a
            // null result shows zeros.
            updateUIHeader(transaccionInfos);

            transaccionInfosRef = transaccionInfos;
            adaptador.update(transaccionInfosRef);
            indicadorLoad.finishLoad();
            // After loading, the indicator text is set to the no-information message, since the
            // indicator also serves as the empty-list view.
            indicadorLoad.setText(getString(R.string.sin_informacion));
        }
    }

    /**
     * Feeds the grid from items, which may be null, the full loaded list or any filtered subset.
     * Rows are read by position from this list.
     */
    private class Adaptador extends BaseAdapter {
        private List<TransaccionInfo> items;

        /**
         * update is the single way to change rows. It also shows indicadorLoad when the list is
         * null or empty and hides it otherwise.
         */
        private void update(List<TransaccionInfo> transaccionInfos) {
            items = transaccionInfos;
            notifyDataSetChanged();
            indicadorLoad.setVisibility(transaccionInfos == null || transaccionInfos.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the grid can be drawn before any load completes.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id; onItemClick reads rows through getItemAtPosition
            // instead.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                // Recycled row views are reused, so every label and visibility is set explicitly
                // below to avoid showing an earlier row's values.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_venta_info, null, false);
            }

            // For every kind, the status reads "credit" in orange and the amounts follow the
            // header's layout: total, then "-" payments, then "=" the total minus getPagos().
            TransaccionInfo item = items.get(i);

            TextView labStatus = view.findViewById(R.id.labStatus);
            TextView labTotal = view.findViewById(R.id.labTotal);
            TextView labPagos = view.findViewById(R.id.labPagos);
            TextView labDeuda = view.findViewById(R.id.labDeuda);

            ViewGroup content = view.findViewById(R.id.content);

            content.setBackgroundResource(R.drawable.background_item_basic);

            labStatus.setText(R.string.credito);
            labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));

            labPagos.setVisibility(View.VISIBLE);
            labDeuda.setVisibility(View.VISIBLE);

            labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
            labTotal.setGravity(Gravity.CENTER_HORIZONTAL);
            labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(item.getPagos())));
            labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((item.total - item.getPagos()))));


            TextView labFolio = view.findViewById(R.id.labFolio);
            labFolio.setText(folioFormato.formatoShow(item.folio));
            TextView labFecha = view.findViewById(R.id.labFecha);
            labFecha.setText(fechaFormato.formatSimpleShow(item.fecha));

            TextView labIdentificador = view.findViewById(R.id.labIdentificador);

            labIdentificador.setCompoundDrawablesWithIntrinsicBounds(
                    tipo == 10 || tipo == 20 || tipo == 60 ?
                            R.drawable.twotone_perm_identity_black_18 : R.drawable.ic_baseline_category_black_18,
                    0, 0, 0);

            // Missing identifier, payment method, extra info or tags fall back to the
            // no-information text.
            labIdentificador.setText(item.identificador == null ? getString(R.string.sin_informacion) :
                    item.identificador);

            ((TextView)view.findViewById(R.id.labFormaPago))
                    .setText(ValidarInput.isEmpty(item.formaPago) ?
                            getString(R.string.sin_informacion) : item.formaPago);
            ((TextView)view.findViewById(R.id.labInfo))
                    .setText(ValidarInput.isEmpty(item.info) ?
                            getString(R.string.sin_informacion) : item.info);
            ((TextView)view.findViewById(R.id.labEtiqueta))
                    .setText(ValidarInput.isEmpty(item.etiquetas) ?
                            getString(R.string.sin_informacion) : item.etiquetas);

            // For tipo 60 the status reads "active" and the folio label shows the direction of the
            // row instead of a folio.
            if (tipo == 60) {
                labStatus.setText(R.string.activo);

                if (item.tipo == 60) {
                    ((TextView)view.findViewById(R.id.labFolio)).setText(getString(R.string.yo_presto));
                    ((TextView)view.findViewById(R.id.labFolio)).setTextColor(ContextCompat.getColor(activity, R.color.colorTextAzul));
                } else {
                    ((TextView)view.findViewById(R.id.labFolio)).setText(getString(R.string.me_prestan));
                    ((TextView)view.findViewById(R.id.labFolio)).setTextColor(ContextCompat.getColor(activity, R.color.colorTextRosa));
                }

                // The total is passed through getDoubleFormat, and payments come from the pagos
                // field, not from getPagos(), before the three amounts are rewritten.
                double total = numeroFormato.getDoubleFormat(item.total);

                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(total)));
                labPagos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(item.pagos)));
                labDeuda.setText(String.format("=%s%s", moneda, numeroFormato.formatoShow((total - item.pagos))));
            }

            // en modo vendedor el folio muestra los días transcurridos
            if (userModo == AppConfig.VENDEDOR_MODO) {
                // Both dates are cut to midnight so the result counts calendar days, with the
                // folio value read as epoch milliseconds.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                Calendar trasCalendar = Calendar.getInstance();
                trasCalendar.setTimeInMillis(item.folio);
                trasCalendar.set(Calendar.HOUR_OF_DAY, 0);
                trasCalendar.set(Calendar.MINUTE, 0);
                trasCalendar.set(Calendar.SECOND, 0);
                trasCalendar.set(Calendar.MILLISECOND, 0);

                // Whole days between the two midnights, divided by 86,400,000 ms. Example: a folio
                // from two days ago at 23:00 and today at 09:00 both become midnight, giving 2,
                // shown as "2" plus the days text.
                int dias = (int) Math.round((calendar.getTimeInMillis() - trasCalendar.getTimeInMillis()) / (24.0 * 60 * 60 * 1000));
                switch (dias) {
                    case 0:
                        labFolio.setText(getString(R.string.hoy));
                        break;
                    case 1:
                        labFolio.setText(getString(R.string.ayer));
                        break;
                    default:
                        labFolio.setText(String.format("%s %s", dias, getString(R.string.dias)));
                        break;
                }

                // A folio later than today gives a negative count and is replaced with "...".
                if (dias < 0) {
                    labFolio.setText("...");
                }

                labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_update_black_18, 0, 0, 0);
            }


            return view;
        }

    }

}
