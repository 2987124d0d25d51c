/*
 * Shows raw-material products (prototype 15) in a grid. LoadInfoTask loads them off the UI thread
 * into productosReferencia, which every local filter reads, while Adapter.productos holds the
 * subset currently on screen. Filters from the settings modal, the scanners and the search box
 * narrow the reference list without reloading. Results from DetailActivity screens either patch
 * one item in place or start a reload. Export writes the displayed list to CSV or PDF once storage
 * permission is granted, and import reads a chosen file and then reloads. indicadorLoadView also
 * acts as the loading flag: onActivityResult checks isLoading() before reloading, so a second load
 * does not start while one is running.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.FiltroMatch;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.InventarioConfigModal;
import com.seldatia.minegocio2.modal.MasivaModificacionModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Unidad;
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

public class MateriaPrimaList extends Fragment implements View.OnClickListener, SimpleSelectItemModal.OnItemListener, AdapterView.OnItemClickListener, InventarioConfigModal.SetOnInventarioConfigOption, MasivaModificacionModal.ModificacionMasivaListener {
    private Activity activity;
    private ActionBar actionBar;
    private IndicadorLoadView indicadorLoadView;
    /**
     * Last list loaded with status 1. Every filter, search and option 10 builds its view from this
     * list, so a status-2 load leaves it untouched.
     */
    private List<Producto> productosReferencia;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private MasivaModificacionModal masivaModificacionModal;
    private InventarioConfigModal inventarioConfigModal;
    /**
     * Running load, or null. onPause nulls it, and onResume uses that to decide whether to restart
     * an interrupted load.
     */
    private LoadInfoTask loadInfoTask;
    private Menu menu;
    private Adapter adapter;
    private EscannerExternoModal escannerExternoModal;
    private SimpleTextoModal simpleTextoModal;
    /**
     * Formatter chosen from the numeric format stored in AppConfig. getView uses it for both
     * quantity and cost.
     */
    private NumeroFormato numeroFormato;
    /**
     * Currency text placed directly before each formatted cost, with no separator.
     */
    private String moneda;
    /**
     * One non-cancelable dialog shared by export and import. Each task's onPostExecute dismisses
     * it.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Stores the host so dialogs, modals and AppConfig lookups have a Context. It is
            // cleared in onDetach.
            activity = (Activity) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Assumes the host is a DetailActivity. The action bar may be null, so every later title
        // or subtitle change goes through setSubTittleActionBar's null check.
        actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.materia_prima);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        adapter = new Adapter();
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        // Both pickers only report a selection back to selectItem. Their cached lists are cleared
        // through cleanInfo whenever products may have gained new units or categories.
        unidadModal.setOnlySelect(true);
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        categoriaModal.setOnlySelect(true);
        // 15: prototipo de materia prima
        masivaModificacionModal = new MasivaModificacionModal(activity, 15);
        // Uses the same prototype code 15 as the bulk-edit modal. The chosen option comes back
        // through onInventarioConfigOption.
        inventarioConfigModal = new InventarioConfigModal(activity, String.format("%s %s", getString(R.string.configuracion), getString(R.string.materia_prima)), 15);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        escannerExternoModal = new EscannerExternoModal(activity);
        simpleTextoModal = new SimpleTextoModal(activity);
        return inflater.inflate(R.layout.fragment_materia_prima_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridProducts = view.findViewById(R.id.gridProductos);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        // The grid gets a fresh Adapter, and the field is reassigned to it, so the adapter built
        // in onCreateView is not the one shown.
        gridProducts.setAdapter(adapter = new Adapter());
        gridProducts.setOnItemClickListener(this);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        view.findViewById(R.id.btnMerma).setOnClickListener(this);
        // The first load asks for status 1, which fills productosReferencia.
        loadInfoTask(1);
    }

    @Override
    public void onPause() {
        if (loadInfoTask != null) {
            // Cancelling makes AsyncTask skip onPostExecute, so finishLoad never runs and
            // indicadorLoadView stays in its loading state.
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null task while the indicator still shows loading means onPause cancelled an
        // unfinished load, so it starts again.
        if (loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        }
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnAdd:
                // Closes the search box before leaving, so a stale query does not keep filtering
                // the list after it reloads.
                collapseSearchView();
                intent = new Intent(activity, DetailActivity.class);
                intent.putExtra("fragment", 210);
                startActivityForResult(intent, 210);
                break;
            case R.id.btnMerma:
                collapseSearchView();
                intent = new Intent(activity, DetailActivity.class);
                // Passes the prototype code as the "producto" extra. Request code 205 makes
                // onActivityResult reload when this screen returns.
                intent.putExtra("producto", 15);
                intent.putExtra("fragment", 205);
                startActivityForResult(intent, 205);
                break;
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof Unidad) {
            setSubTittleActionBar(String.format("%s: %s", getString(R.string.unidad), ((Unidad) item).getNombre()));
            // Keeps products whose unit id equals the chosen one. A product with no unit is never
            // a match.
            filtro(element -> {
                Producto producto = (Producto) element;
                return producto.getUnidad() != null && producto.getUnidad().getId() == ((Unidad) item).getId();
            });
        } else if (item instanceof Categoria) {
            setSubTittleActionBar(String.format("%s: %s", getString(R.string.categoria), ((Categoria) item).getNombre()));
            filtro(element -> {
                Producto producto = (Producto) element;
                return producto.getCategoria() != null && producto.getCategoria().getId() == ((Categoria) item).getId();
            });
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The tapped product goes to the detail screen under request 211. onActivityResult then
        // either patches that item or reloads.
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("fragment", 211);
        intent.putExtra("producto", (Producto) adapterView.getItemAtPosition(i));
        startActivityForResult(intent, 211);
    }

    @Override
    public void onInventarioConfigOption(int item) {
        switch (item) {
            case 10:
                setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
                // Restores the full active list from memory without querying again.
                adapter.update(productosReferencia);
                break;
            case 20:
                setSubTittleActionBar(getString(R.string.reserva));
                filtro(element -> {
                    Producto producto = (Producto) element;
                    // Matches products at or below their reserve. With cantidad 5 and reserva 5 it
                    // matches; with 6 it does not. This is the same rule that colours the quantity
                    // red in getView.
                    return producto.getCantidad() <= producto.getReserva();
                });
                break;
            case 30:
                categoriaModal.show(this);
                break;
            case 40:
                unidadModal.show(this);
                break;
            case 45:
                simpleTextoModal.setHint(getString(R.string.info_adicional));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                simpleTextoModal.setTextMax();
                simpleTextoModal.show(null, text -> {
                    // An empty entry leaves the current list and subtitle unchanged.
                    if (ValidarInput.isEmpty(text)) {
                        return;
                    }
                    setSubTittleActionBar(String.format("i: %s", text));
                    // Both the entered text and each product's info are lowercased, so "Acero"
                    // matches "acero inoxidable". Products with empty info never match.
                    String textFilter = text.toLowerCase();
                    filtro(element -> {
                        Producto producto = (Producto) element;
                        return !ValidarInput.isEmpty(producto.getInfo()) && producto.getInfo().toLowerCase().contains(textFilter);
                    });
                });
                break;
            case 50:
                // Loads status 2 into the adapter only. loadInfoTask sets the "active" subtitle,
                // so this subtitle has to be set after it to be the one shown.
                loadInfoTask(2);
                setSubTittleActionBar(getString(R.string.elementos_desactivados));
                break;
            case 60:
                // Without an external scanner it starts the camera scan, and the result comes back
                // in onActivityResult under IntentIntegrator.REQUEST_CODE.
                if (!AppConfig.getUseScannerExterno(activity)) {
                    IntentComun.initScan(this);
                    break;
                }
                escannerExternoModal.show(false, text -> {
                    setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
                    // The stored code is uppercased but the scanned text is compared as received.
                    filtro(producto -> producto.getClave() != null && producto.getClave().toUpperCase().equals(text));
                });
                break;
            case 100:
                masivaModificacionModal.show(this);
                break;
            case 200:
                exportarModal();
                break;
            case 300:
                importarMeteriaPrima();
                break;
            case 1111:
            case 2222:
            case 3333:
                // All three codes lead to the same status-1 reload.
                loadInfoTask(1);
                break;
        }
    }

    private void exportarModal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Each entry is a string array whose index 0 is the format label and index 1 its
        // description, as getView reads them.
        List<String[]> items = new ArrayList<>(3);
        items.add(getResources().getStringArray(R.array.item_exportar_csv));
        items.add(getResources().getStringArray(R.array.item_exportar_pdf));
        builder.setTitle(R.string.exportar).setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                if (view == null) {
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_exportar_items, viewGroup, false);
                }
                ((TextView) view.findViewById(R.id.labTagFormato)).setText(items.get(i)[0]);
                ((TextView) view.findViewById(R.id.labTagDescripcion)).setText(items.get(i)[1]);
                return view;
            }
        }, (dialogInterface, i) -> {
            // Row position picks the export code: 0 gives CSV (1020) and 1 gives PDF (1022). The
            // code is also used as the permission request code in exportTask.
            switch (i) {
                case 0:
                    exportTask(1020);
                    break;
                case 1:
                    exportTask(1022);
                    break;
            }
        });
        builder.show();
    }

    private void filtro(FiltroMatch filtro) {
        // With nothing loaded, the current list and indicator stay as they are.
        if (productosReferencia == null || productosReferencia.size() < 1) {
            return;
        }
        // Builds a new list, so productosReferencia is never narrowed. Later filters therefore
        // always start from the full active set rather than stacking.
        List<Producto> productos = new ArrayList<>();
        for (Producto producto : productosReferencia) {
            if (filtro.onMatch(producto)) {
                productos.add(producto);
            }
        }
        adapter.update(productos);
        // The "no matches" text is set every time, but the indicator is only shown when the
        // filtered list is empty.
        indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
        indicadorLoadView.setVisibility(productos.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadInfoTask(int status) {
        // Every load resets the subtitle to "active elements". Callers that want another subtitle
        // set theirs after calling this.
        setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
        // Replaces the field with the new task. An older task that is still running is not
        // cancelled here.
        loadInfoTask = new LoadInfoTask(status);
        loadInfoTask.execute();
    }

    private void setSubTittleActionBar(String text) {
        if (actionBar != null) {
            actionBar.setSubtitle(text);
        }
    }

    @Override
    public void modificacionMasivaDone(boolean result) {
        if (result) {
            Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
            loadInfoTask(1);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
    }

    private void importarMeteriaPrima() {
        Intent intent;
        // On API 19 and above it uses the storage access framework picker, and on older versions a
        // generic content picker. Any MIME type is accepted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
        }
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        // Launches only if some app can handle the intent. Otherwise it explains that no file
        // browser is available.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivityForResult(intent, 1023);
        } else {
            Mensaje.alert(activity, R.string.sin_navegador_archivos, null);
        }
    }

    private void exportTask(int formato) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                // Without write permission it asks for it, passing the format code as the request
                // code, and cancels this run. onRequestPermissionsResult starts a new export with
                // that code once permission is granted.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, formato);
                    cancel(true);
                } else {
                    progressDialog.show();
                }
            }

            @Override
            protected File doInBackground(Void... voids) {
                // Exports adapter.productos, which is what is on screen, so an active filter or
                // search limits the file to the matching rows.
                if (adapter.productos == null) {
                    return null;
                }
                switch (formato) {
                    case 1020:
                        try {
                            // Exceptions from the CSV export are caught and turn into a null
                            // result, which shows the load-error alert.
                            return (new CSVManager(activity)).exportarMateriaPrima(adapter.productos);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1022:
                        return (new PDFManager(activity)).exportMateriaPrima(adapter.productos);
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    FileModal fileModal = new FileModal(activity, true);
                    // The PDF code 1022 maps to file type 20 and anything else to 10. The title
                    // pairs "materia prima" with the matching format name.
                    fileModal.show(activity, formato == 1022 ? 20 : 10, file, formato == 1022 ? String.format("%s: %s", getString(R.string.materia_prima), getString(R.string.formato_pdf)) : String.format("%s: %s", getString(R.string.materia_prima), getString(R.string.formato_csv)));
                }
            }
        }.execute();
    }

    private void importInventarioTask(final Uri uri) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                CSVManager manager = new CSVManager(activity);
                // The import runs on the background thread and returns a status string that
                // onPostExecute interprets.
                return manager.importarMateriaPrima(uri);
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // Reloads after every import regardless of outcome, so partially imported rows
                // appear.
                loadInfoTask(1);
                // A result of up to 10 characters is treated as success and shows the saved
                // message. Anything longer is shown as the message itself.
                Mensaje.alert(activity, result.length() <= 10 ? getString(R.string.done_guardar) : result, null);
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // los codigos de exportacion estan entre 1020 y 1029
        if (1019 < requestCode && requestCode < 1030) {
            // Retries only if the first result is a grant. A denial leaves the export abandoned
            // without a message.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportTask(requestCode);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A new item was added, so the list reloads and both pickers drop cached units and
        // categories that may now be out of date. It is skipped while a load is already running.
        if (requestCode == 210 && !indicadorLoadView.isLoading()) {
            loadInfoTask(1);
            unidadModal.cleanInfo();
            categoriaModal.cleanInfo();
        } else if (requestCode == 211 && !indicadorLoadView.isLoading()) {
            // When the detail screen returns the product without a reload flag, it tries to patch
            // the item in place instead of querying again.
            if (data != null && data.getParcelableExtra("producto") != null && !data.getBooleanExtra("reload", false)) {
                Producto producto = data.getParcelableExtra("producto");
                // indexOf depends on Producto's equals. If either list lacks the product (-1), the
                // code falls back to a full reload.
                int itemPosition = adapter.productos == null ? -1 : adapter.productos.indexOf(producto);
                int itemPositionRef = productosReferencia == null ? -1 : productosReferencia.indexOf(producto);
                if (itemPosition >= 0 && itemPositionRef >= 0) {
                    // Same status: the edited product replaces the old one in both the shown list
                    // and the reference list. A changed status means it may belong to a different
                    // set, so the list reloads.
                    if (adapter.productos.get(itemPosition).getStatus() == producto.getStatus()) {  //se actualiza
                        adapter.productos.set(itemPosition, producto);
                        productosReferencia.set(itemPositionRef, producto);
                    } else {  //cambio de status, se recarga
                        loadInfoTask(1);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    loadInfoTask(1);
                }
            } else {
                loadInfoTask(1);
                // A reload flag also clears the pickers' cached units and categories.
                if (data != null && data.getBooleanExtra("reload", false)) {
                    unidadModal.cleanInfo();
                    categoriaModal.cleanInfo();
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1023) {
            // Only a result that carries a content Uri is imported. A cancelled or empty pick
            // shows an error.
            if (data != null && data.getData() != null) {
                importInventarioTask(data.getData());
            } else {
                Mensaje.alert(activity, R.string.error_cargar_info, null);
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            // The camera result is matched against product codes with both sides uppercased. A
            // scan with no contents stops with a "no information" alert.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult == null || scanResult.getContents() == null) {
                Mensaje.alert(activity, R.string.sin_informacion, null);
                return;
            }
            setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
            filtro(product -> product.getClave() != null && product.getClave().toUpperCase().equals(scanResult.getContents().toUpperCase()));
        } else if (requestCode == 205 && !indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        } else if (!indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        }
    }

    private void collapseSearchView() {
        // The menu is only known after onCreateOptionsMenu, so earlier calls do nothing.
        if (menu != null) {
            (menu.findItem(R.id.action_search)).collapseActionView();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_main, menu);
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
                // Each keystroke runs Adapter's filter, which always searches productosReferencia.
                // Clearing the box therefore brings back the full active list, even after a
                // status-2 load.
                adapter.getFilter().filter(s);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // While loading, Home and the settings button fall through to the default handling, so
        // neither finishes the activity nor opens the config modal mid-load.
        if (indicadorLoadView.isLoading()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        } else if (item.getItemId() == R.id.action_setting) {
            collapseSearchView();
            inventarioConfigModal.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class LoadInfoTask extends AsyncTask<Void, Void, List<Producto>> {
        private final int status;

        public LoadInfoTask(int status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected List<Producto> doInBackground(Void... voids) {
            ContentValues values = new ContentValues();
            // Selects prototype 15 and the requested status. Status 2 is shown as deactivated
            // elements, and every other load uses 1.
            values.put("prototipo", 15);
            values.put("status", status);
            return Producto.getAll(getActivity(), values);
        }

        @Override
        protected void onPostExecute(List<Producto> items) {
            indicadorLoadView.finishLoad();
            indicadorLoadView.setText(getString(R.string.press_add));
            // A status-2 result is shown but not stored, so productosReferencia still holds the
            // last active list for filters and search.
            if (status == 2) {
                indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                adapter.update(items);
            } else {
                productosReferencia = items;
                adapter.update(productosReferencia);
                indicadorLoadView.setText(getString(R.string.press_add));
            }
        }
    }

    private class Adapter extends BaseAdapter implements Filterable {
        /**
         * The rows currently shown. Update, publishResults and in-place edits replace or change
         * it, and export reads it.
         */
        private List<Producto> productos;
        private Filtro filtro;

        private Adapter() {
        }

        private void update(List<Producto> items) {
            productos = items;
            // The indicator's text is set by callers. Here it is only shown when there is nothing
            // to display.
            indicadorLoadView.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return productos == null ? 0 : productos.size();
        }

        @Override
        public Object getItem(int i) {
            return productos.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_materia_prima, viewGroup, false);
            }
            Producto producto = productos.get(i);
            ((TextView) view.findViewById(R.id.labClave)).setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
            ((TextView) view.findViewById(R.id.labUnidad)).setText(producto.getUnidad() == null ? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
            ((TextView) view.findViewById(R.id.labNombre)).setText(producto.getNombre());
            TextView tags = view.findViewById(R.id.labCantidad);
            tags.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
            // Quantity is grey only when it exceeds the reserve. At cantidad 2 and reserva 2 it
            // shows red.
            tags.setTextColor(ContextCompat.getColor(activity, producto.getCantidad() > producto.getReserva() ? R.color.colorTextGris : R.color.colorRojo));
            ((TextView) view.findViewById(R.id.labCosto)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCosto())));
            return view;
        }

        @Override
        public Filter getFilter() {
            // A single Filtro instance is created on first use and reused for every later query.
            if (filtro == null) {
                filtro = new Filtro();
            }
            return filtro;
        }

        private class Filtro extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();
                // A query made only of spaces counts as empty and restores the whole reference
                // list. For example, "  " gives every loaded product.
                if (charSequence.toString().replaceAll(" ", "").length() == 0) {
                    results.values = productosReferencia;
                    results.count = productosReferencia == null ? 0 : productosReferencia.size();
                } else {
                    // Search is case-insensitive on name or code. "tor" matches a product named
                    // "Tornillo" or one with code "TOR-01". Products without a code are matched on
                    // name only.
                    String buscar = charSequence.toString().toUpperCase();
                    List<Producto> productos = new ArrayList<>();
                    for (Producto producto : productosReferencia) {
                        if (producto.getNombre().toUpperCase().contains(buscar) || (producto.getClave() != null && producto.getClave().toUpperCase().contains(buscar))) {
                            productos.add(producto);
                        }
                    }
                    results.values = productos;
                    results.count = productos.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Runs on the UI thread and replaces the shown rows with the filter result. A
                // result with no rows shows the indicator and invalidates the grid.
                productos = (List<Producto>) results.values;
                if (results.count > 0) {
                    indicadorLoadView.setVisibility(View.GONE);
                    notifyDataSetChanged();
                } else {
                    indicadorLoadView.setVisibility(View.VISIBLE);
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
