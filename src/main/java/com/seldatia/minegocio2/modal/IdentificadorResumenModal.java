/*
 * Shows a searchable dialog that groups a list of transactions into one summary row per
 * identifier, each with its count, total, payments and remaining balance, and reports the tapped
 * row to a caller. Either show overload stores its callback and starts loadInfo, which builds the
 * rows in a background task behind a progress dialog, unless itemsRef already holds rows from an
 * earlier load. The rows go to Adaptador.update, which keeps itemsRef as the full list. Typing in
 * the search box runs Filtro against itemsRef, and Adaptador.refresh then displays only the
 * matches. The user mode read at construction decides both how rows are grouped and which callback
 * receives the selection.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IdentificadorResumenModal extends AlertDialog implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Read once at construction. When it equals VENDEDOR_MODO, rows are grouped by
     * identificadorPerson and selections go to listenerVendedor; otherwise grouping uses
     * idIdentificador and selections go to listener.
     */
    private final int userModo;
    private final Adaptador adaptador;
    private final NumeroFormato numeroFormato;
    private final String moneda;
    /**
     * Full unfiltered row list shared by the adapter, the filter and loadInfo. While it is
     * non-null, loadInfo returns it instead of rebuilding rows from the transactions passed to
     * show.
     */
    private List<IdentificadorResumen> itemsRef;

    private EditText txtSearch;
    private IdentificadorSelect listener;
    private VendedorIdentificadorSelect listenerVendedor;
    /**
     * Used only to choose the row icon in getView.
     */
    private final int tipo;

    private final ProgressDialog progressDialog;

    public IdentificadorResumenModal(Context context, int tipo, String identificadorText) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_identificador_resumen, null, false);

        ListView listView = view.findViewById(R.id.listView);
        this.tipo = tipo;

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        moneda = AppConfig.getMoneda(context);
        adaptador = new Adaptador();
        listView.setAdapter(adaptador);
        listView.setOnItemClickListener(this);

        progressDialog = new ProgressDialog(context);
        // Not cancelable, so the user cannot interact while rows are being built; onPostExecute
        // dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));

        txtSearch = view.findViewById(R.id.txtSearch);
        txtSearch.setHint(String.format("%s %s", context.getString(R.string.buscar), identificadorText));
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the clear done by show and by the backspace button,
                // filters again starting from the full list.
                adaptador.getFilter().filter(txtSearch.getText().toString());
            }
        });

        userModo = AppConfig.userModo(context);
        view.findViewById(R.id.btnBackspace).setOnClickListener(this);
        setView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnBackspace) {
            // Clearing fires the text watcher with an empty query, so the full list comes back.
            txtSearch.getText().clear();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row is read through the adapter, so it comes from the currently filtered list rather
        // than from itemsRef.
        IdentificadorResumen identificador = (IdentificadorResumen) parent.getItemAtPosition(position);
        // modo vendedor
        if (userModo == AppConfig.VENDEDOR_MODO) {
            // Unregistered rows have no identicadorPerson, so the seller id is sent in its place;
            // in this mode the callback receives a string, never a numeric id.
            listenerVendedor.indentificadorSelectListener(
                    identificador.identicadorPerson == null ? identificador.idVendedor : identificador.identicadorPerson,
                    identificador.isRegistrado
            );
        } else {
            // For registered rows, id is the idIdentificador shared by the grouped transactions;
            // for unregistered rows, it is the id of the single transaction behind the row.
            listener.indentificadorSelectListener(identificador.id, identificador.isRegistrado);
        }
        super.dismiss();
    }

    private class Adaptador extends BaseAdapter implements Filterable {

        private List<IdentificadorResumen> items;
        private Filtro filtro;

        private Adaptador() {
        }

        /**
         * Used with freshly loaded rows: it replaces both the master list and the displayed list.
         */
        private void update(List<IdentificadorResumen> items) {
            IdentificadorResumenModal.this.itemsRef = items;
            this.items = items;
            this.notifyDataSetChanged();
        }

        /**
         * Used by the filter: it changes only the displayed rows, so the next search still starts
         * from itemsRef.
         */
        private void refresh(List<IdentificadorResumen> items) {
            this.items = items;
            this.notifyDataSetChanged();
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
            // Ids are positions in the current, possibly filtered, list, so they change whenever
            // the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused as they are; every label is rewritten below, so no value
            // from a previous row remains.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_identificador_resumen, parent, false);
            }
            // Each row shows the total, then the payments prefixed with '-', then the balance
            // prefixed with '=', computed as total minus pagos. For example, total 150 and pagos
            // 80 show the currency followed by 70 in the configured number format.
            IdentificadorResumen container = items.get(position);

            TextView labIdentificador = convertView.findViewById(R.id.labIdentificador);
            labIdentificador.setText(container.identificador);

            // Types 10 and 20 get the person icon; every other type gets the category icon.
            labIdentificador.setCompoundDrawablesWithIntrinsicBounds(
                    (tipo == 10 || tipo == 20) ?
                            R.drawable.twotone_perm_identity_black_18 : R.drawable.ic_baseline_category_black_18,
                    0, 0, 0);

            // total
            ((TextView) convertView.findViewById(R.id.labTotal))
                    .setText(String.format("%s%s", moneda, numeroFormato.formatoShow(container.total)));

            // pagos
            ((TextView) convertView.findViewById(R.id.labPagos))
                    .setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(container.pagos)));


            // deudas
            ((TextView) convertView.findViewById(R.id.labDeuda))
                    .setText(String.format("=%s%s", moneda,
                            numeroFormato.formatoShow((container.total - container.pagos))));

            // registrado o no
            ((TextView) convertView.findViewById(R.id.labTag))
                    .setText(container.isRegistrado ? getContext().getString(R.string.registrado)
                            : getContext().getString(R.string.no_registrado));

            // cantidad de compras
            ((TextView) convertView.findViewById(R.id.labCantidad))
                    .setText(String.format("#%s", container.cantidad));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created on first use and reused for every later query.
            if (filtro == null) {
                filtro = new Filtro();
            }
            return filtro;
        }
    }

    class Filtro extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Spaces are stripped only to decide whether the query is empty, so a query of only
            // spaces shows the whole list. A non-empty query keeps its spaces and is matched
            // case-insensitively as a substring of identificador; for example, "an a" matches
            // "Juan Alvarez".
            String filter = constraint != null ? constraint.toString().replaceAll(" ", "") : "";

            if (filter.length() == 0) {
                // The master list reference itself is passed on, so clearing the search shows
                // itemsRef exactly as loaded.
                results.values = itemsRef;
                results.count = itemsRef == null ? 0 : itemsRef.size();
            } else {
                List<IdentificadorResumen> filtrado = new ArrayList<>();
                String text = constraint.toString().toLowerCase();
                for (IdentificadorResumen resumen : itemsRef) {
                    if (resumen.identificador.toLowerCase().contains(text)) {
                        filtrado.add(resumen);
                    }
                }
                results.values = filtrado;
                results.count = filtrado.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Android runs this on the UI thread after performFiltering has finished on a worker
            // thread; only the displayed list changes.
            adaptador.refresh((List<IdentificadorResumen>) results.values);
        }
    }

    /**
     * Replaces the cached rows without touching the adapter, so the next show displays them.
     * Passing null makes the next show rebuild rows from its transactions.
     */
    public void updateItems(List<IdentificadorResumen> itemsRef) {
        this.itemsRef = itemsRef;
    }

    public void show(List<TransaccionInfo> transaccionInfos, VendedorIdentificadorSelect listenerVendedor) {
        // Clearing first resets any earlier search, so the dialog opens on the full list.
        txtSearch.getText().clear();
        this.listenerVendedor = listenerVendedor;
        loadInfo(transaccionInfos);
    }

    public void show(List<TransaccionInfo> transaccionInfos, IdentificadorSelect listener) {
        txtSearch.getText().clear();
        this.listener = listener;
        loadInfo(transaccionInfos);
    }

    private void loadInfo(List<TransaccionInfo> transaccionInfos) {
        new AsyncTask<Void, Void, List<IdentificadorResumen>>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<IdentificadorResumen> doInBackground(Void... voids) {
                // Rows are built only when nothing is cached; otherwise the cached itemsRef is
                // returned and transaccionInfos is ignored.
                if (itemsRef == null) {
                    List<IdentificadorResumen> identificadores = new ArrayList<>();
                    // modo vendedor
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        for (TransaccionInfo transaccionInfo : transaccionInfos) {
                            // Each transaction without a person becomes its own unregistered row
                            // with count 1, keeping idVendedor for the selection callback.
                            if (transaccionInfo.identificadorPerson == null) {
                                IdentificadorResumen identificador = new IdentificadorResumen(transaccionInfo.id,
                                        transaccionInfo.identificador, false, 1, transaccionInfo.total,
                                        transaccionInfo.getPagos());

                                identificador.idVendedor = transaccionInfo.idVendedor;
                                identificadores.add(identificador);
                            } else {

                                boolean isAgregar = true;
                                // Linear search over the rows built so far. A match on
                                // identificadorPerson adds this transaction to that row; for
                                // example, totals 100 and 50 with payments 30 and 50 give cantidad
                                // 2, total 150 and pagos 80.
                                for (IdentificadorResumen identificador : identificadores) {
                                    if (transaccionInfo.identificadorPerson.equals(identificador.identicadorPerson)) {
                                        isAgregar = false;
                                        identificador.cantidad++;
                                        identificador.total += transaccionInfo.total;
                                        identificador.pagos += transaccionInfo.getPagos();
                                        break;
                                    }
                                }
                                if (isAgregar) {
                                    // The first transaction for a person starts a registered row
                                    // that takes this transaction's id and identificador as its id
                                    // and label.
                                    IdentificadorResumen identificador = new IdentificadorResumen(transaccionInfo.id,
                                            transaccionInfo.identificador, true, 1, transaccionInfo.total,
                                            transaccionInfo.getPagos());
                                    identificador.identicadorPerson = transaccionInfo.identificadorPerson;
                                    identificadores.add(identificador);
                                }
                            }
                        }
                        // Sorts by identificador with null labels first, so "b", null, "a" becomes
                        // null, "a", "b". String.compareTo is case-sensitive, so uppercase letters
                        // sort before lowercase ones.
                        Collections.sort(identificadores, (identificador, t1) -> identificador.identificador == null ?
                                (t1.identificador == null ? 0 : -1) :
                                t1.identificador == null ? 1 : identificador.identificador.compareTo(t1.identificador));
                    } else {
                        for (TransaccionInfo transaccionInfo : transaccionInfos) {
                            // Each transaction without idIdentificador is an unregistered row
                            // keyed by its own transaction id.
                            if (transaccionInfo.idIdentificador == null) {
                                identificadores.add(new IdentificadorResumen(transaccionInfo.id, transaccionInfo.identificador,
                                        false, 1, transaccionInfo.total, transaccionInfo.getPagos()));
                            } else {

                                boolean isAgregar = true;
                                for (IdentificadorResumen identificador : identificadores) {
                                    // Only registered rows are matched, so an unregistered row
                                    // whose transaction id happens to equal this idIdentificador
                                    // is never merged into.
                                    if (identificador.isRegistrado
                                            && identificador.id == transaccionInfo.idIdentificador.longValue()) {
                                        isAgregar = false;
                                        identificador.cantidad++;
                                        identificador.total += transaccionInfo.total;
                                        identificador.pagos += transaccionInfo.getPagos();
                                        break;
                                    }
                                }
                                if (isAgregar) {
                                    // A registered row takes idIdentificador as its id; that is
                                    // the value onItemClick later passes to listener.
                                    identificadores.add(new IdentificadorResumen(transaccionInfo.idIdentificador.longValue(),
                                            transaccionInfo.identificador, true, 1, transaccionInfo.total,
                                            transaccionInfo.getPagos()));
                                }
                            }
                        }
                        // Same null-first, case-sensitive ordering as in the seller branch.
                        Collections.sort(identificadores, (identificador, t1) -> identificador.identificador == null ?
                                (t1.identificador == null ? 0 : -1) :
                                t1.identificador == null ? 1 : identificador.identificador.compareTo(t1.identificador));
                    }
                    return identificadores;
                } else {
                    return itemsRef;
                }
            }

            @Override
            protected void onPostExecute(List<IdentificadorResumen> identificadors) {
                progressDialog.dismiss();
                // update also stores the rows in itemsRef, so later loads skip the grouping work.
                adaptador.update(identificadors);
                // The dialog appears only once the rows are in the adapter; the window size is set
                // afterwards, on the window now shown.
                IdentificadorResumenModal.super.show();

                if (IdentificadorResumenModal.this.getWindow() == null) {
                    return;
                }

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                // Copying the current attributes means only width and height are changed.
                layoutParams.copyFrom(IdentificadorResumenModal.this.getWindow().getAttributes());

                // A tipo_device value of 1 gives 90% of the screen width and 80% of its height;
                // any other value gives 70% of both. For example, a 1080x1920 screen gives
                // 972x1536 in the first case.
                if (IdentificadorResumenModal.this.getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
                    layoutParams.width = (int) (IdentificadorResumenModal.this.getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
                    layoutParams.height = (int) (IdentificadorResumenModal.this.getContext().getResources().getDisplayMetrics().heightPixels * 0.8);
                } else {
                    layoutParams.width = (int) (IdentificadorResumenModal.this.getContext().getResources().getDisplayMetrics().widthPixels * 0.7);
                    layoutParams.height = (int) (IdentificadorResumenModal.this.getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
                }
                IdentificadorResumenModal.this.getWindow().setAttributes(layoutParams);
            }
        }.execute();
    }

    /**
     * Callback for modes other than VENDEDOR_MODO; it receives the row id described in
     * onItemClick.
     */
    public interface IdentificadorSelect {
        void indentificadorSelectListener(long id, boolean isRegistrado);
    }

    /**
     * Callback for VENDEDOR_MODO; it receives identicadorPerson, or idVendedor for unregistered
     * rows.
     */
    public interface VendedorIdentificadorSelect {
        void indentificadorSelectListener(String identificadorPerson, boolean isRegistrado);
    }

    /**
     * One summary row: cantidad counts the grouped transactions, and total and pagos are their
     * sums. identicadorPerson and idVendedor are set only in VENDEDOR_MODO.
     */
    private static class IdentificadorResumen {
        private long id;
        private String identificador;
        private boolean isRegistrado;
        private int cantidad;
        private double total;
        private double pagos;

        private String identicadorPerson;
        private String idVendedor;

        public IdentificadorResumen(long id, String identificador, boolean isRegistrado, int cantidad,
                                    double total, double pagos) {
            this.id = id;
            this.identificador = identificador;
            this.isRegistrado = isRegistrado;
            this.cantidad = cantidad;
            this.total = total;
            this.pagos = pagos;
        }
    }
}
