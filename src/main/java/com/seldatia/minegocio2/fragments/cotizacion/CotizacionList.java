/*
 * Shows a grid of quotations or purchase orders, loads them on a background task, and opens a
 * detail screen to add a record or to view one. A tipoTransaccion of 20 selects the purchase-order
 * title, icon and scan marker; any other value selects the quotation ones. LoadInfoTask fetches
 * the rows through CotizacionController and passes them to Adaptador.update, which fills the grid
 * and shows or hides the empty indicator. A scanned code from the camera or the external scanner
 * is split into a date part and an id, then matched against the loaded rows to open one. Sorting
 * and scan matching share adaptador.items, and the indicator's loading flag decides whether a new
 * load starts.
 */
package com.seldatia.minegocio2.fragments.cotizacion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.controllers.CotizacionController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CotizacionList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Adaptador adaptador;
    /**
     * Read from the "cotizacion" argument; it stays 0 when there are no arguments, which gives the
     * quotation variant.
     */
    private int tipoTransaccion;

    private EscannerExternoModal escannerExternoModal;
    private CotizacionController cotizacionController;

    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    private Activity activity;
    private String moneda;

    /**
     * Today's date, formatted once in onCreateView; a row whose expiry text equals it is shown in
     * red.
     */
    private String fechaReferencia;
    /**
     * The load in progress; onPause sets it to null so onResume can tell that a load was
     * interrupted.
     */
    private LoadInfoTask loadInfoTask;

    private IndicadorLoadView indicadorLoadView;
    private int userModo;

    /**
     * Both ids are also used as the menu order, so the sort icon (150) comes before the scanner
     * icon (200).
     */
    private final int SCANNER_ITEM = 200;
    private final int ORDER_ITEM = 150;

    //Static Methods
    public static CotizacionList getInstance(int tipoTransaccion) {
        CotizacionList cotizacionList = new CotizacionList();

        Bundle bundle = new Bundle();
        bundle.putInt("cotizacion", tipoTransaccion);

        cotizacionList.setArguments(bundle);

        return cotizacionList;
    }

    public CotizacionList() {}

    //Override methods
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any context that is not an Activity ends in a ClassCastException with no message.
        try {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The host must be a MainActivity here, or the cast throws.
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();

        if (getArguments() != null) {
            tipoTransaccion = getArguments().getInt("cotizacion");
        }

        if (actionBar != null) {
            actionBar.setTitle(tipoTransaccion == 20 ? R.string.orden_compra : R.string.cotizacion);
            actionBar.setSubtitle("");
        }

        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        cotizacionController = new CotizacionController(activity);
        moneda = AppConfig.getMoneda(activity);
        escannerExternoModal = new EscannerExternoModal(activity);

        fechaReferencia = fechaFormato.getFormatDate(Calendar.getInstance());
        userModo = AppConfig.userModo(activity);

        return inflater.inflate(R.layout.fragment_cotizacion_list, container, false);
    }

    @Override
    public void onPause() {

        // A task cancelled with cancel(true) never reaches onPostExecute, so the indicator stays
        // in its loading state; onResume uses that state to restart the load.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask=null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the first resume, onViewCreated has already started a task, so loadInfoTask is
        // non-null and no second load starts. After a pause that cut a load short, the field is
        // null and the indicator is still loading, so the load starts again.
        if (loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask = new LoadInfoTask();
            loadInfoTask.execute();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        GridView gridCompras = view.findViewById(R.id.gridCompras);
        // The adapter exists before the first load, so update always has a target.
        gridCompras.setAdapter(adaptador = new Adaptador());
        gridCompras.setOnItemClickListener(this);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAdd) {
            Intent intent = new Intent(activity, DetailActivity.class);

            // 220 is used both as the fragment extra and as the request code; whatever result
            // comes back, onActivityResult reloads the list.
            intent.putExtra("fragment", 220);
            intent.putExtra("cotizacion", tipoTransaccion);
            startActivityForResult(intent, 220);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (activity instanceof MainActivity) {
            // When showInterstitial returns true, the tap is consumed and no detail screen opens.
            if (((MainActivity) activity).showInterstitial()) {
                return;
            }
        }

        Intent intent = new Intent(activity, DetailActivity.class);

        // Only the row's id is sent; the detail screen is chosen by fragment code 221.
        intent.putExtra("cotizacion", ((CotizacionController.CotizacionInfo) adapterView.getItemAtPosition(position)).id);
        intent.putExtra("fragment", 221);
        startActivityForResult(intent, 221);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        // Only a successful result is parsed as a scan, but every result falls through to the
        // reload at the end.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IntentIntegrator.REQUEST_CODE ){
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode,data);

                String seccionLee = tipoTransaccion == 20 ? "&oc&" : "&ct&";

                // A valid code has the form "<date>&ct&<id>", or "&oc&" for purchase orders. For
                // "X&ct&42" the id is 42. The date part has '#' removed and must equal the row's
                // fecha with '-', ' ' and ':' stripped.
                if (result == null || !result.getContents().contains(seccionLee)) {
                    Mensaje.alert(activity, R.string.sin_informacion , null);
                } else {
                    try {
                        // No text after the marker makes index 1 fail, and a non-numeric id fails
                        // parseLong. A list that has not loaded yet fails the loop. All three land
                        // in the catch and show the alert.
                        String[] lecturaSeparada = result.getContents().split(seccionLee);

                        long id = Long.parseLong(lecturaSeparada[1]);
                        String fecha = lecturaSeparada[0].replace("#", "");

                        // When no row matches, nothing is shown and control reaches the reload
                        // below.
                        for (CotizacionController.CotizacionInfo item: adaptador.items) {
                            if (item.id == id && item.fecha.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "").equals(fecha)) {

                                Intent intent = new Intent(activity, DetailActivity.class);

                                intent.putExtra("cotizacion", item.id);
                                intent.putExtra("fragment", 221);
                                startActivityForResult(intent, 221);

                                // Returning skips the reload; the list reloads when the detail
                                // screen comes back.
                                return;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        Mensaje.alert(activity, R.string.sin_informacion , null);
                    }
                }
            }
        }

        // The list reloads after returning from the add or detail screen, or after an unmatched
        // scan. It is skipped while a load is already running.
        if (!indicadorLoadView.isLoading()) {
            loadInfoTask = new LoadInfoTask();
            loadInfoTask.execute();
        }
    }

    //menu items
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(0, ORDER_ITEM, ORDER_ITEM, "")
                .setIcon(R.drawable.sort_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(0, SCANNER_ITEM, SCANNER_ITEM, "")
                .setIcon(R.drawable.baseline_qr_code_scanner_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Sorts the adapter's list in place, so the next load replaces it in the controller's order.
     * Dates are compared as strings: creation date descending (the comparison is negated) or
     * expiry date ascending.
     */
    private void sortList() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(R.string.ordenar);

        String[] items = new String[]{getString(R.string.fecha), getString(R.string.fecha_vencimiento)};

        alertDialog.setItems(items, (dialogInterface, item) -> {
            // Before the first load finishes there is nothing to sort.
            if (adaptador.items == null) {
                return;
            }

            if (item == 0) {
                Collections.sort(adaptador.items, (info1, info2) -> info1.fecha.compareTo(info2.fecha) * -1);
                adaptador.notifyDataSetChanged();

            } else if (item == 1) {
                Collections.sort(adaptador.items, (info1, info2) -> info1.fechaCaducidad.compareTo(info2.fechaCaducidad));
                adaptador.notifyDataSetChanged();
            }
        });

        AlertDialog finalAlert = alertDialog.create();
        finalAlert.show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {

            case SCANNER_ITEM:
                if (AppConfig.getUseScannerExterno(activity)) {
                    // Uses the same format and matching as the camera path in onActivityResult. An
                    // unmatched code shows no alert here, and no reload follows.
                    escannerExternoModal.show(false, contents  -> {
                        String seccionLee = tipoTransaccion == 20 ? "&oc&" : "&ct&";

                        if (contents != null && contents.contains(seccionLee)) {
                            try {
                                String[] lecturaSeparada = contents.split(seccionLee);

                                long id = Long.parseLong(lecturaSeparada[1]);
                                String fecha = lecturaSeparada[0].replace("#", "");

                                for (CotizacionController.CotizacionInfo info : adaptador.items) {
                                    if (info.id == id && info.fecha.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "").equals(fecha)) {

                                        Intent intent = new Intent(activity, DetailActivity.class);

                                        intent.putExtra("cotizacion", info.id);
                                        intent.putExtra("fragment", 221);
                                        startActivityForResult(intent, 221);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();

                                Mensaje.alert(activity, R.string.sin_informacion, null);
                            }
                        } else {
                            Mensaje.alert(activity, R.string.sin_informacion, null);
                        }
                    });
                } else {
                    // The camera result arrives in onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    IntentComun.initScan(this);
                }

                break;

            case ORDER_ITEM:
                sortList();

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    //Clases
    private class Adaptador extends BaseAdapter {

        /**
         * Null until the first load completes; getCount treats null as an empty list.
         */
        private List<CotizacionController.CotizacionInfo> items;

        Adaptador() {}

        void update(List<CotizacionController.CotizacionInfo> items) {
            this.items = items;

            notifyDataSetChanged();

            // The indicator doubles as the empty-list message and shows the press_add text set in
            // onPostExecute.
            indicadorLoadView.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as its id; the record id is read from the item itself.
            return position;
        }

        @Override
        public View getView(int position, View itemView, ViewGroup parent) {
            // The icon is set only when a row is inflated, because tipoTransaccion does not change
            // for this fragment, so recycled rows already have it.
            if (itemView == null) {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cotizacion_info, parent, false);

                int drawableID = tipoTransaccion == 20 ? R.drawable.baseline_account_box_black_18 : R.drawable.twotone_perm_identity_black_18;
                ((TextView) itemView.findViewById(R.id.labPersona)).setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
            }

            CotizacionController.CotizacionInfo item = items.get(position);

            ((TextView)itemView.findViewById(R.id.labFecha)).setText(fechaFormato.formatSimpleShow(item.fecha));

            TextView labFechaCaducidad = itemView.findViewById(R.id.labFechaCaducidad);

            String vFecha = fechaFormato.formatSimpleShow(item.fechaCaducidad);

            // A formatted expiry longer than 10 characters is cut to its first 10. If the
            // formatted value is null or 10 characters or fewer, the raw fechaCaducidad is used
            // instead. That text is both displayed and compared with fechaReferencia.
            String fechaVencimiento = vFecha != null && vFecha.length() > 10 ? vFecha.substring(0, 10) : item.fechaCaducidad;

            //Si la fecha de vencimiento es igual a la fecha de hoy, entonces cambiar color a rojo
            if (fechaVencimiento.equals(fechaReferencia)) {
                labFechaCaducidad.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));

            } else {
                labFechaCaducidad.setTextColor(ContextCompat.getColor(activity, R.color.colorTextGris));
            }

            labFechaCaducidad.setText(fechaVencimiento);

            ((TextView) itemView.findViewById(R.id.labPersona)).setText(item.persona);
            ((TextView) itemView.findViewById(R.id.labInfo)).setText(ValidarInput.isEmpty(item.info) ? getString(R.string.sin_informacion) : item.info);
            ((TextView) itemView.findViewById(R.id.labTotal)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));

            return itemView;
        }
    }

    private class LoadInfoTask extends AsyncTask<Void, Void, List<CotizacionController.CotizacionInfo>> {

        @Override
        protected void onPreExecute() {
            // Puts the indicator into its loading state; onResume and onActivityResult both check
            // this state.
            indicadorLoadView.load();
        }

        @Override
        protected List<CotizacionController.CotizacionInfo> doInBackground(Void... voids) {
            // In seller mode the seller data is cleaned first and then fetched with a null
            // argument. Otherwise expired quotations are deleted before the list for
            // tipoTransaccion is fetched. Both paths run off the main thread.
            if (userModo == AppConfig.VENDEDOR_MODO) {
                cotizacionController.cleanCotizacionVendedor();

                return cotizacionController.getCotizacionVendedorInfo(null);
            }

            Cotizacion.deleteVencidas(activity);

            return cotizacionController.getCotizacionInfo(tipoTransaccion);
        }

        @Override
        protected void onPostExecute(List<CotizacionController.CotizacionInfo> infos) {
            // Ends the loading state, so a later activity result may start a new load.
            indicadorLoadView.finishLoad();
            indicadorLoadView.setText(getString(R.string.press_add));

            adaptador.update(infos);
        }
    }
}
