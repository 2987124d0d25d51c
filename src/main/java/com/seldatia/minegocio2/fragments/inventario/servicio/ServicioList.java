/*
 * Shows the services in a grid, loads them on a background task, and lets the user search, filter,
 * scan, export and open items to add or edit them. LoadInfoTask fetches one status at a time.
 * Active results (status 1) become serviciosRef, the master list that the search box, the scanner
 * match and the info filter all read from. Inactive results (status 2) only replace what the
 * adapter shows. Add and edit open DetailActivity with codes 207 and 208, behind an access
 * password when one is set, and onActivityResult either patches the edited item in place or
 * reloads.
 */
package com.seldatia.minegocio2.fragments.inventario.servicio;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.FiltroMatch;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.InventarioConfigModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles three kinds of callback: taps on the add button, taps on grid items, and the option
 * codes chosen in the inventory configuration modal.
 */
public class ServicioList extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, InventarioConfigModal.SetOnInventarioConfigOption {
    /**
     * Set in onAttach and cleared in onDetach; every dialog, AppConfig read and task below uses
     * it, so they expect the fragment to be attached.
     */
    private Activity activity;

    private ActionBar actionBar;

    private Adapter adapter;
    /**
     * The last active list loaded. A status 2 load never replaces it, so option 10 can bring the
     * active list back without a reload.
     */
    private List<Servicio> serviciosRef;
    /**
     * Captured in onCreateOptionsMenu so collapseSearchView can reach the search item; it is null
     * until the menu has been created.
     */
    private Menu menu;
    private ProgressDialog progressDialog;
    private IndicadorLoadView indicadorLoadView;
    /**
     * The running load. onPause clears it, and onResume uses null together with isLoading to tell
     * that a load was cut short.
     */
    private LoadInfoTask loadInfoTask;
    private InventarioConfigModal inventarioConfigModal;
    private EscannerExternoModal escannerExternoModal;
    private SimpleTextoModal simpleTextoModal;
    private NumeroFormato numeroFormato;
    /**
     * Currency prefix read once per view creation and put in front of each row's cost and price.
     */
    private String moneda;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A context that is not an Activity makes the attach fail with a ClassCastException.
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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls,
        // and the search and settings items do nothing.
        setHasOptionsMenu(true);

        // The cast requires the host to be MainActivity; a missing action bar only disables titles
        // and subtitles.
        actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(R.string.servicios);

        moneda = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));

        // The modal reports the user's choice back through onInventarioConfigOption, since this
        // fragment is passed to show.
        inventarioConfigModal = new InventarioConfigModal(activity, String.format("%s %s", getString(R.string.servicio), getString(R.string.configuracion)), 20);

        // Not cancelable, because it is dismissed only by the export task's onPostExecute.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        escannerExternoModal = new EscannerExternoModal(activity);
        simpleTextoModal = new SimpleTextoModal(activity);

        return inflater.inflate(R.layout.fragment_servicio_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridServicios);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        // The adapter exists only from here on, and the result and option callbacks rely on it.
        gridView.setAdapter(adapter = new Adapter());

        gridView.setOnItemClickListener(this);

        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        indicadorLoadView.initButton(R.drawable.help_black_24dp, getString(R.string.ver_tutorial), new IndicadorLoadView.ListenerButton() {
            @Override
            public void onListenerButton() {
                Mensaje.alert(activity, R.string.servicio_tutorial, null);
            }
        });

        // The first load always fetches the active services.
        loadInfoTask(1);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask skips onPostExecute, so finishLoad is not called and onResume's
        // isLoading check can start the load again.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        }
    }

    @Override
    public void onClick(View v) {
        // Collapsing the search first means the search text does not stay applied when the list is
        // reloaded on return.
        if (v.getId() == R.id.btnAdd) {
            String passwordAcceso = AppConfig.getPasswordAcceso(activity);

            collapseSearchView();

            // The password is asked only when one is stored and add access is enabled; an empty
            // stored password always opens the add screen directly.
            if (ValidarInput.isEmpty(passwordAcceso) || !AppConfig.getAccesoInventarioAdd(activity)) {
                Intent intent = new Intent(activity, DetailActivity.class);
                // The "fragment" extra selects the detail screen, and the request code matches it
                // so onActivityResult can tell add returns apart.
                intent.putExtra("fragment", 207);
                startActivityForResult(intent, 207);
            } else {
                simpleTextoModal.setHint(getString(R.string.password));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                simpleTextoModal.setTextMax();
                // The typed text must equal the stored password exactly, case included. Empty or
                // wrong input only shows an alert.
                simpleTextoModal.show(null, input -> {
                    if (ValidarInput.isEmpty(input) || !input.equals(passwordAcceso)) {
                        Mensaje.alert(activity, R.string.password_incorrecto, null);
                    } else {
                        Intent intent = new Intent(activity, DetailActivity.class);
                        intent.putExtra("fragment", 207);
                        startActivityForResult(intent, 207);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return from the add screen reloads, whatever the result code. If a load is already
        // running, none of the later branches match either, so nothing happens.
        if (requestCode == 207 && !indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        } else if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null && intentResult.getContents() != null) {
                setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
                // An exact match on clave, ignoring case: a scan of "ab12" keeps an item whose
                // clave is "AB12", but not one with "AB123".
                filtro(item -> item.getClave() != null
                        && item.getClave().toUpperCase().equals(intentResult.getContents().toUpperCase()));
            } else {
                Mensaje.alert(activity, R.string.sin_informacion, null);
            }
        } else if (requestCode == 208 && !indicadorLoadView.isLoading()) {
            // indexOf finds the returned copy with Servicio's equals, both in the shown list and
            // in the master list.
            if (data != null && data.getParcelableExtra("servicio") != null) {
                Servicio servicio = data.getParcelableExtra("servicio");
                int indexAdapter = adapter.servicios == null ? -1 : adapter.servicios.indexOf(servicio);
                int indexRef = serviciosRef == null ? -1 : serviciosRef.indexOf(servicio);

                // If the item is missing from either list, for example because it was opened from
                // the inactive view, the whole list is reloaded.
                if (indexAdapter < 0 || indexRef < 0) {
                    loadInfoTask(1);
                } else {
                    // With an unchanged status, both lists are patched in place; a status change
                    // means the item belongs to the other list, so a reload follows.
                    if (serviciosRef.get(indexRef).getStatus() == servicio.getStatus()) {
                        adapter.servicios.set(indexAdapter, servicio);
                        serviciosRef.set(indexRef, servicio);
                    } else {
                        loadInfoTask(1);
                    }

                    adapter.notifyDataSetChanged();
                }
            } else {
                loadInfoTask(1);
            }
        } else if (!indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String passwordAcceso = AppConfig.getPasswordAcceso(activity);

        // Same gate as adding, but controlled by the edit-access flag.
        if (ValidarInput.isEmpty(passwordAcceso) || !AppConfig.getAccesoInventarioEdit(activity)) {
            Intent intent = new Intent(activity, DetailActivity.class);
            intent.putExtra("fragment", 208);
            // The item comes from the adapter's current list, so it is the tapped row even when a
            // filter or search is active.
            intent.putExtra("servicio", (Servicio) parent.getItemAtPosition(position));
            startActivityForResult(intent, 208);
        } else {
            simpleTextoModal.setHint(getString(R.string.password));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.setTextMax();
            simpleTextoModal.show(null, input -> {
                if (ValidarInput.isEmpty(input) || !input.equals(passwordAcceso)) {
                    Mensaje.alert(activity, R.string.password_incorrecto, null);
                } else {
                    Intent intent = new Intent(activity, DetailActivity.class);
                    intent.putExtra("fragment", 208);
                    intent.putExtra("servicio", (Servicio) parent.getItemAtPosition(position));
                    startActivityForResult(intent, 208);
                }
            });
        }
    }

    @Override
    public void onInventarioConfigOption(int option) {
        // Codes not listed here are ignored.
        switch (option) {
            // Shows the full active list again from memory and drops any filter, without querying.
            case 10: {
                setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
                adapter.update(serviciosRef);
                break;
            }
            // loadInfoTask sets the active subtitle itself, so the inactive subtitle has to be set
            // after it; in the reverse order the subtitle would read as active.
            case 50: {
                loadInfoTask(2);
                setSubTittleActionBar(getString(R.string.elementos_desactivados));
                break;
            }
            // With an external scanner the modal delivers the code; otherwise the camera scan
            // result arrives in onActivityResult.
            case 60: {
                if (AppConfig.getUseScannerExterno(activity)) {
                    escannerExternoModal.show(false, clave -> {
                        setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
                        // The external scanner's clave arrives upper-cased from
                        // EscannerExternoModal and is compared as given with each item's
                        // upper-cased clave.
                        filtro(item -> item.getClave() != null && item.getClave().toUpperCase().equals(clave));
                    });
                } else {
                    IntentComun.initScan(this);
                }
                break;
            }
            // Filters by the info field, as a substring and ignoring case: "roj" matches "Color
            // Rojo". Empty input leaves the list and subtitle as they were.
            case 45: {
                simpleTextoModal.setHint(getString(R.string.info_adicional));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                simpleTextoModal.setTextMax();
                simpleTextoModal.show(null, input -> {
                    if (ValidarInput.isEmpty(input)) {
                        return;
                    }
                    setSubTittleActionBar(String.format("i: %s", input));
                    String texto = input.toLowerCase();
                    filtro(item -> {
                        Servicio servicio = (Servicio) item;
                        return !ValidarInput.isEmpty(servicio.getInfo()) && servicio.getInfo().toLowerCase().contains(texto);
                    });
                });
                break;
            }
            // Exports whatever the adapter shows right now, so a filtered view exports only the
            // filtered items.
            case 200: {
                exportarModal();
                break;
            }
            // These three codes all reload the active list.
            case 1111:
            case 2222:
            case 3333: {
                loadInfoTask(1);
                break;
            }
        }
    }

    /**
     * Runs the match over the master list and shows only the hits. An empty or unloaded master
     * list returns at once and leaves the display unchanged.
     */
    private void filtro(FiltroMatch filtroMatch) {
        if (serviciosRef == null || serviciosRef.size() < 1) {
            return;
        }

        List<Servicio> filtroList = new ArrayList<>();

        for (Servicio servicio : serviciosRef) {
            if (filtroMatch.onMatch(servicio)) {
                filtroList.add(servicio);
            }
        }

        adapter.update(filtroList);

        // update has already toggled the empty indicator; this sets its text so an empty result
        // reads as "no items match the filter".
        indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
        indicadorLoadView.setVisibility(filtroList.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a two-row chooser from string arrays, each holding a format label at index 0 and a
     * description at index 1. Row 0 runs the CSV export (1020) and row 1 the PDF export (1022).
     */
    private void exportarModal() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final List<String[]> items = new ArrayList<>(2);
        items.add(getResources().getStringArray(R.array.item_exportar_csv));
        items.add(getResources().getStringArray(R.array.item_exportar_pdf));

        builder.setTitle(R.string.exportar)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null)
                            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exportar_items, parent, false);
                        ((TextView) convertView.findViewById(R.id.labTagFormato)).setText(items.get(position)[0]);
                        ((TextView) convertView.findViewById(R.id.labTagDescripcion)).setText(items.get(position)[1]);
                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Checked when the user picks a row, against the list shown at that
                        // moment.
                        if (adapter.servicios == null || adapter.servicios.size() < 1) {
                            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
                            return;
                        }

                        switch (which) {
                            case 0: {
                                exportTask(1020);
                                break;
                            }
                            case 1: {
                                exportTask(1022);
                                break;
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Holds the list the grid shows. It may be serviciosRef itself, a filtered copy or the
     * inactive list. update is the one path that swaps the list and shows or hides the empty
     * indicator.
     */
    private class Adapter extends BaseAdapter implements Filterable {
        private List<Servicio> servicios;
        private Filtro filtro;

        private void update(List<Servicio> servicios) {
            this.servicios = servicios;
            notifyDataSetChanged();
            // The empty indicator shows for a null list as well as an empty one, and the grid then
            // reports zero items through getCount.
            indicadorLoadView.setVisibility(servicios == null || servicios.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return servicios == null ? 0 : servicios.size();
        }

        @Override
        public Object getItem(int position) {
            // Expects a position within the current list, which the grid guarantees by asking only
            // for positions below getCount.
            return servicios.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused; the row layout is inflated only when no recycled view is given.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_servicio, parent, false);

            Servicio servicio = servicios.get(position);

            ((TextView) convertView.findViewById(R.id.labClave)).setText(ValidarInput.isEmpty(servicio.getClave()) ? getString(R.string.sin_clave) : servicio.getClave());
            ((TextView) convertView.findViewById(R.id.labNombre)).setText(servicio.getNombre());

            ((TextView) convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(servicio.getCosto())));
            ((TextView) convertView.findViewById(R.id.labPrecio)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(servicio.getPrecio())));

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Created once and then reused, so the search box always runs through the same Filter
            // instance.
            return filtro == null ? (filtro = new Filtro()) : filtro;
        }

        private class Filtro extends Filter {
            /**
             * Always filters from serviciosRef, not from the list currently shown, so a new query
             * replaces any option filter instead of narrowing it.
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                // A query made only of spaces counts as empty and returns the whole master list: "
                // " shows everything, while " a " searches for " A ".
                if (constraint.toString().replaceAll(" ", "").length() == 0) {
                    filterResults.values = serviciosRef;
                    filterResults.count = serviciosRef == null ? 0 : serviciosRef.size();

                } else {
                    // A substring match ignoring case on nombre, or on clave when present: "cor"
                    // matches the nombre "Corte" and the clave "COR-01".
                    String text = constraint.toString().toUpperCase();
                    List<Servicio> filtro = new ArrayList<>();

                    for (Servicio servicio : serviciosRef) {
                        if (servicio.getNombre().toUpperCase().contains(text) ||
                                (servicio.getClave() != null && servicio.getClave().toUpperCase().contains(text))) {
                            filtro.add(servicio);
                        }
                    }

                    filterResults.values = filtro;
                    filterResults.count = filtro.size();
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches servicios takes the empty search result and the view is
                // invalidated.
                servicios = (List<Servicio>) results.values;
                // A non-empty result redraws with the new rows; the empty indicator is not touched
                // here, unlike in update.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Does nothing before the options menu has been created.
     */
    private void collapseSearchView() {
        if (menu != null)
            menu.findItem(R.id.action_search).collapseActionView();
    }

    private void setSubTittleActionBar(String subTittle) {
        if (actionBar != null)
            actionBar.setSubtitle(subTittle);
    }

    /**
     * Always resets the subtitle to "active elements", so callers that load another status set
     * their own subtitle afterwards. The new task replaces the field, and onPause uses that field
     * to cancel it.
     */
    private void loadInfoTask(int status) {
        setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
        loadInfoTask = new LoadInfoTask(status);
        loadInfoTask.execute();
    }

    /**
     * The option code selects the format (1020 CSV, 1022 PDF) and also serves as the permission
     * request code, so onRequestPermissionsResult can run the same export again.
     */
    private void exportTask(int option) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, option);
                    // Cancelling inside onPreExecute means doInBackground never runs and
                    // onPostExecute is skipped, so the progress dialog is never shown for this
                    // attempt.
                    cancel(true);
                } else {
                    progressDialog.show();
                }
            }

            @Override
            protected File doInBackground(Void... voids) {
                switch (option) {
                    case 1020: {
                        try {
                            // A CSV failure is caught and logged, so the task falls through to
                            // null and the user sees the error alert.
                            return new CSVManager(activity).exportarServicio(adapter.servicios);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                    case 1022: {
                        // The PDF call has no try block here, unlike the CSV call.
                        return new PDFManager(activity).exportServicio(adapter.servicios);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                // Dismissed before either outcome, matching the show in onPreExecute.
                progressDialog.dismiss();

                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    String mensaje = option == 1020
                            ? String.format("%s: %s", getString(R.string.servicios), getString(R.string.formato_csv)) :
                            String.format("%s: %s", getString(R.string.servicios), getString(R.string.formato_pdf));

                    // PDF files are passed 20 and CSV files 10, along with a label naming the list
                    // and the format.
                    new FileModal(activity, true)
                            .show(activity, option == 1022 ? 20 : 10, file, mensaje);
                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The range 1020 to 1029 covers both export codes. A denied permission ends silently, with
        // no message.
        if (1020 <= requestCode && requestCode < 1030) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportTask(requestCode);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;

        // Each text change filters the adapter through Filtro. Returning false from submit leaves
        // the search view's default handling in place.
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setFocusable(false);

        searchView.setQueryHint(String.format("%s/%s", getString(R.string.nombre), getString(R.string.clave)));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a load is running, the settings item is passed to the default handler, so no
        // option can act on a list that is being replaced.
        if (indicadorLoadView.isLoading()) {
            return super.onOptionsItemSelected(item);
        }

        if (item.getItemId() == R.id.action_setting) {
            collapseSearchView();
            inventarioConfigModal.show(this);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fetches services for one status in the background. Its onPostExecute decides whether the
     * result also becomes the master list.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Servicio>> {
        private final int status;

        public LoadInfoTask(int status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            // The indicator's help button is hidden during the load and shown again once it
            // finishes.
            indicadorLoadView.load();
            indicadorLoadView.visibleButton(View.INVISIBLE);
        }

        @Override
        protected List<Servicio> doInBackground(Void... params) {
            // Status 1 is the active set and status 2 the deactivated set, going by how the
            // callers label them.
            return Servicio.getAll(activity, status);
        }

        @Override
        protected void onPostExecute(List<Servicio> response) {
            indicadorLoadView.finishLoad();

            // Inactive results are shown without touching serviciosRef, so search and filters keep
            // working on the active list.
            if (status == 2) {
                indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                adapter.update(response);
            } else {
                serviciosRef = response;
                adapter.update(serviciosRef);
                // For the active list, the empty message invites the user to add an item rather
                // than saying that nothing matched.
                indicadorLoadView.setText(getString(R.string.press_add));
            }

            indicadorLoadView.visibleButton(View.VISIBLE);
        }
    }
}
