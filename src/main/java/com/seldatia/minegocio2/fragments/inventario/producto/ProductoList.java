/*
 * Shows products in a searchable grid and handles their maintenance: the add, edit and btnMerma
 * actions open DetailActivity, and the result it returns decides whether the grid is patched in
 * place or reloaded. A background load fills productosReferencia, the in-memory list from the last
 * status-1 load. Every filter and the search box build their results from that list and hand them
 * to the adapter. The settings modal sends numeric options that pick filters, the status-2 list,
 * scanning, bulk edits, CSV/ZIP/PDF export or CSV/ZIP import, and imports and exports run as
 * AsyncTasks behind a progress dialog. Request codes connect each launched activity or permission
 * request to its branch in onActivityResult or onRequestPermissionsResult.
 */
package com.seldatia.minegocio2.fragments.inventario.producto;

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
import android.util.Log;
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.seldatia.minegocio2.util.FileTools;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the listener for the grid, its buttons and three modals. Each modal is
 * shown with this fragment as its callback and reports back through selectItem,
 * onInventarioConfigOption or modificacionMasivaDone.
 */
public class ProductoList extends Fragment implements  View.OnClickListener, AdapterView.OnItemClickListener, SimpleSelectItemModal.OnItemListener, InventarioConfigModal.SetOnInventarioConfigOption, MasivaModificacionModal.ModificacionMasivaListener {

    /**
     * Host activity, kept from onAttach to onDetach. Every dialog, modal and preference read goes
     * through it, and it is null between onDetach and the next onAttach.
     */
    private Activity activity;
    private ActionBar actionBar;
    private IndicadorLoadView indicadorLoadView;
    /**
     * Cached list from the last status-1 load. Filters and the search box always start from it.
     * The status-2 load leaves it untouched, so option 10 or a blank search can return to it
     * without another database load.
     */
    private List<Producto> productosReferencia;
    private Adapter adapter;
    /**
     * The running load, if any. onPause cancels and clears it, and onResume restarts a load when
     * this is null while the indicator still reports loading.
     */
    private LoadInfoTask loadInfoTask;
    private InventarioConfigModal inventarioConfigModal;
    private MasivaModificacionModal masivaModificacionModal;
    /**
     * Shared by the import and export tasks: shown in onPreExecute and dismissed first in
     * onPostExecute.
     */
    private ProgressDialog progressDialog;
    private NumeroFormato numeroFormato;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private String moneda;
    /**
     * Options menu saved in onCreateOptionsMenu so collapseSearchView can close the search field;
     * it stays null until the menu is created.
     */
    private Menu menu;
    private EscannerExternoModal escannerExternoModal;
    /**
     * One text modal serves both password prompts and the info filter, so each caller sets the
     * hint, input type, lines and length again before showing it.
     */
    private SimpleTextoModal simpleTextoModal;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is kept as an Activity; onCreateView also casts it to MainActivity to
            // reach its support action bar.
            this.activity = (Activity) context;
        }catch(ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to the activity after detach.
        this.activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true);
        //Tool
        this.actionBar = ((MainActivity)this.activity).getSupportActionBar();

        if(this.actionBar != null){
            // The title is set only when the host has a support action bar; setSubTittleActionBar
            // uses the same null check.
            this.actionBar.setTitle(R.string.productos);
        }

        // Number format and currency symbol are read once each time the view is created. Grid
        // cells use them for quantities and prices, so a change to these settings appears only
        // after the view is recreated.
        this.numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(this.activity));
        this.moneda = AppConfig.getMoneda(this.activity);
        (this.unidadModal = new SimpleSelectItemModal<>(this.activity, getString(R.string.unidad), new Unidad())).setOnlySelect(true);
        (this.categoriaModal = new SimpleSelectItemModal<>(this.activity, getString(R.string.categoria), new Categoria())).setOnlySelect(true);
        // The settings modal and the bulk-edit modal are created once per view and reused. Their
        // results come back through onInventarioConfigOption and modificacionMasivaDone.
        this.inventarioConfigModal = new InventarioConfigModal(this.activity, String.format("%s %s", getString(R.string.productos), getString(R.string.configuracion)), 10);
        this.masivaModificacionModal = new MasivaModificacionModal(this.activity, 10);
        // Neither back press nor an outside touch closes it, so the user must wait until the
        // running import or export dismisses it.
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(getString(R.string.load_info));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.escannerExternoModal = new EscannerExternoModal(this.activity);
        this.simpleTextoModal = new SimpleTextoModal(this.activity);

        return inflater.inflate(R.layout.fragment_productos_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        //Widget
        GridView gridProductos = view.findViewById(R.id.gridProductos);
        // The indicator is both the loading display and the empty-list message. Its isLoading
        // state is what the other handlers check before they react to input or start a reload.
        this.indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        //Fill
        gridProductos.setAdapter(this.adapter = new Adapter());
        //Events
        gridProductos.setOnItemClickListener(this);
        // Both buttons go to onClick, which tells them apart by view id.
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        view.findViewById(R.id.btnMerma).setOnClickListener(this);

        // The help button shows the product tutorial; LoadInfoTask hides it during a load and
        // shows it again afterwards.
        this.indicadorLoadView.initButton(R.drawable.help_black_24dp, getString(R.string.ver_tutorial), new IndicadorLoadView.ListenerButton() {
            @Override
            public void onListenerButton() {
                Mensaje.alert(ProductoList.this.activity, R.string.producto_tutorial,null);
            }
        });

        // Each time the view is created, a load of status-1 products starts.
        loadInfoTask(1);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the indicator stays
        // in its loading state; onResume relies on that to restart the load.
        if(this.loadInfoTask != null){
            this.loadInfoTask.cancel(true);
            this.loadInfoTask = null;
        }
        // The external scanner modal is dismissed so it does not stay open while the fragment is
        // paused.
        this.escannerExternoModal.dismiss();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Example: the user leaves during a load, onPause sets loadInfoTask to null while the
        // indicator still reports loading, and returning here starts a fresh status-1 load.
        if(this.loadInfoTask == null && this.indicadorLoadView.isLoading()){
            loadInfoTask(1);//Descarga incompleta
        }
    }

    @Override
    public void onClick(View v) {
        // Each button opens DetailActivity with a fragment extra equal to its request code: 200
        // for btnAdd, 205 for btnMerma. onActivityResult reloads by that code when the activity
        // returns.
        switch(v.getId()){
            case R.id.btnAdd:
                collapseSearchView();
                String accesoAdd = AppConfig.getPasswordAcceso(this.activity);
                // A password is asked only when an access password is stored and the add-access
                // setting is on; otherwise the add screen opens directly. An empty entry, or one
                // that differs from the stored password under case-sensitive equals, shows an
                // error and opens nothing.
                if(!ValidarInput.isEmpty(accesoAdd) && AppConfig.getAccesoInventarioAdd(this.activity)){
                    this.simpleTextoModal.setHint(getString(R.string.password));
                    this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    this.simpleTextoModal.setLines(1);
                    this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    this.simpleTextoModal.setTextMax();
                    // The callback compares the entry with the password read when the button was
                    // pressed.
                    this.simpleTextoModal.show(null, item->{
                        if(ValidarInput.isEmpty(item) || !item.equals(accesoAdd)){
                            Mensaje.alert(this.activity, R.string.password_incorrecto, null);
                            return;
                        }
                        Intent i2 = new Intent(this.activity, DetailActivity.class);
                        i2.putExtra("fragment", 200);
                        startActivityForResult(i2, 200);
                    });
                }else{
                    Intent i = new Intent(this.activity, DetailActivity.class);
                    i.putExtra("fragment", 200);
                    startActivityForResult(i, 200);
                }

                break;
            case R.id.btnMerma:
                collapseSearchView();
                Intent i = new Intent(this.activity, DetailActivity.class);
                i.putExtra("fragment", 205);
                startActivityForResult(i, 205);
                break;
            default:
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Uses the same password gate as the add button, controlled by the edit-access setting.
        // The tapped Producto goes out under the "producto" extra with request code 202, and
        // onActivityResult looks for the edited product under the same key.
        String accesoEdit = AppConfig.getPasswordAcceso(this.activity);
        if(!ValidarInput.isEmpty(accesoEdit) && AppConfig.getAccesoInventarioEdit(this.activity)){
            this.simpleTextoModal.setHint(getString(R.string.password));
            this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.simpleTextoModal.setLines(1);
            this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            this.simpleTextoModal.setTextMax();
            this.simpleTextoModal.show(null, item->{
                if(ValidarInput.isEmpty(item) || !item.equals(accesoEdit)){
                    Mensaje.alert(this.activity, R.string.password_incorrecto, null);
                    return ;
                }
                Intent i = new Intent(this.activity, DetailActivity.class);
                i.putExtra("fragment", 202);
                i.putExtra("producto", (Producto)adapterView.getItemAtPosition(position));
                startActivityForResult(i, 202);
            });
        }else{
            Intent i = new Intent(this.activity, DetailActivity.class);
            i.putExtra("fragment", 202);
            i.putExtra("producto", (Producto)adapterView.getItemAtPosition(position));
            startActivityForResult(i, 202);
        }
    }

    /**
     * on Click Seleccion Unidad/Categoria
     * @param o
     */
    @Override
    public void selectItem(SimpleSelectItem o) {
        // A unit or category picked in its modal filters the cached list by id, and products whose
        // unit or category is null never match. The subtitle names the filter in use.
        if(o instanceof Unidad){
            setSubTittleActionBar(String.format("%s: %s", getString(R.string.unidad), ((Unidad) o).getNombre()));
            filtro(item-> ((Producto) item).getUnidad() != null && ((Producto) item).getUnidad().getId() == ((Unidad) o).getId());
        }else if(o instanceof Categoria){
            setSubTittleActionBar(String.format("%s: %s", getString(R.string.categoria),((Categoria) o).getNombre()));
            filtro(item-> ((Producto) item).getCategoria() != null && ((Producto) item).getCategoria().getId() == ((Categoria) o).getId());
        }
    }

    /**
     * Left empty, so an edit request from either selection modal does nothing here.
     */
    @Override
    public void editItem(SimpleSelectItem o) {

    }

    /**
     * Filtro<Producto>
     * @param filtroMatch
     */
    private void filtro(FiltroMatch filtroMatch){
        // With no cached products there is nothing to filter, and the grid and indicator are left
        // as they are.
        if(this.productosReferencia == null || this.productosReferencia.size() <1){
            return;
        }
        // Matches go into a new list, so productosReferencia is never shortened by a filter.
        List<Producto> lst = new ArrayList<>();
        for(Producto item : this.productosReferencia){
            if(filtroMatch.onMatch(item)){
                lst.add(item);
            }
        }
        this.adapter.update(lst);
        // The no-match text is set before visibility changes, so a filter with no results shows it
        // instead of the add-product hint that LoadInfoTask sets.
        this.indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
        this.indicadorLoadView.setVisibility(lst.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Subtitulo del ActionBar
     * @param subtitulo
     */
    private void setSubTittleActionBar(String subtitulo){
        if(this.actionBar != null){
            this.actionBar.setSubtitle(subtitulo);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the add screen: the list reloads unless a load is already running, and
        // cleanInfo is called on the unit and category modals.
        if(requestCode == 200 && !this.indicadorLoadView.isLoading()){
            loadInfoTask(1);
            this.unidadModal.cleanInfo();
            this.categoriaModal.cleanInfo();
        }else if(requestCode == 202 && !this.indicadorLoadView.isLoading()){
            // Return from the edit screen. With no result data, no product extra, or the reload
            // flag set, the whole list reloads; only the reload flag also calls cleanInfo on the
            // two selection modals.
            if(data == null || data.getParcelableExtra("producto") == null || data.getBooleanExtra("reload", false)){
                loadInfoTask(1);
                if(data != null && data.getBooleanExtra("reload", false)){
                    this.unidadModal.cleanInfo();
                    this.categoriaModal.cleanInfo();
                }
                return;
            }

            Producto item = data.getParcelableExtra("producto");
            // Both positions come from indexOf, which matches through Producto's equals. If the
            // product is missing from either the displayed list or the cached list, a full reload
            // runs instead of an in-place patch.
            int pos0 = this.adapter.productos == null ? -1 : this.adapter.productos.indexOf(item);
            int pos1 = this.productosReferencia == null ? -1 : this.productosReferencia.indexOf(item);

            if(pos0 < 0 || pos1 < 0){
                loadInfoTask(1);
                return;
            }

            // If the status is unchanged, the returned product replaces the old entry in both
            // lists and the grid redraws without a database load. A changed status means the
            // product no longer fits the status the list was loaded with, so the list reloads.
            if(this.adapter.productos.get(pos0).getStatus() == item.getStatus()){
                this.adapter.productos.set(pos0, item);
                this.productosReferencia.set(pos1, item);
            }else{
                //Actualiza la lista
                loadInfoTask(1);
            }

            this.adapter.notifyDataSetChanged();
        }else if(resultCode == Activity.RESULT_OK && (requestCode == 2020 || requestCode == 2021)){
            if(data == null || data.getData() == null){
                Mensaje.alert(this.activity, R.string.error_cargar_info,null);
                return;
            }
            importInventarioTask(data.getData(), requestCode);
        }else if(resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE){
            IntentResult resultado = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(resultado != null && resultado.getContents() != null){
                setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
                filtro(item-> item.getClave() != null && item.getClave().toUpperCase().equals(resultado.getContents().toUpperCase()));
            }else{
                Mensaje.alert(this.activity, R.string.sin_informacion,null);
            }
        }else if(requestCode == 205 && !this.indicadorLoadView.isLoading()){
            loadInfoTask(1);
        }else{
            if(!this.indicadorLoadView.isLoading()){
                loadInfoTask(1);
            }
        }
    }

    /**
     * The subtitle is always reset to the active-products text, even for status 2. A caller that
     * wants another subtitle must set it after this call, as option 50 does.
     */
    private void loadInfoTask(int status){
        setSubTittleActionBar(String.format("%s %s", getString(R.string.productos), getString(R.string.activos)));
        (this.loadInfoTask = new LoadInfoTask(status)).execute();
    }

    /**
     * Menu
     * @param menu
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        this.menu = menu;
        // The search field filters through the adapter's Filter on every text change; submitting
        // is not handled separately.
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
                // Typing during a load is ignored, so the filter never runs while the cached list
                // is still being loaded.
                if(!ProductoList.this.indicadorLoadView.isLoading()) {
                    ProductoList.this.adapter.getFilter().filter(s);
                }
                return false;
            }
        });
    }

    /**
     * Colapse
     */
    private void collapseSearchView(){
        // Does nothing before the options menu exists.
        if(this.menu != null){
            this.menu.findItem(R.id.action_search).collapseActionView();
        }
    }

    @Override
    public void modificacionMasivaDone(boolean done) {
        // After a successful bulk edit the list reloads to show the saved values; on failure only
        // an alert is shown.
        if(done){
            Toast.makeText(this.activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
            loadInfoTask(1);
        }else{
            Mensaje.alert(this.activity, R.string.error_guardar, null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While a load is running, items go to the superclass, so the settings modal cannot open
        // over an unfinished list.
        if(this.indicadorLoadView.isLoading()){
            return super.onOptionsItemSelected(item);
        }
        int itemID = item.getItemId();
        if (itemID == R.id.action_setting) {
            collapseSearchView();
            this.inventarioConfigModal.show(this);
            // Returning true marks the settings item as handled; any other item goes to the
            // superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On Click Menu InventarioConfigModal
     * @param opcion
     */
    @Override
    public void onInventarioConfigOption(int opcion) {
        // Codes come from InventarioConfigModal. 10 restores the cached list; 20, 30, 40, 45 and
        // 60 filter it; 50 loads the status-2 list; 100 opens the bulk edit; 200 exports and 300
        // imports; 1111, 2222 and 3333 reload.
        switch(opcion){
            case 10:
                setSubTittleActionBar(String.format("%s %s", getString(R.string.productos),getString(R.string.activos)));
                // No database call: the adapter gets productosReferencia back, which also leaves
                // the status-2 view.
                this.adapter.update(this.productosReferencia);
                break;
            case 20:
                setSubTittleActionBar(getString(R.string.reserva));
                // Reserve view keeps products whose quantity is at or below their reserve.
                // Example: quantity 3 with reserve 5 is kept, while quantity 8 with reserve 5 is
                // not.
                filtro(i-> ((Producto) i).getCantidad() <=  ((Producto) i).getReserva());
                break;
            case 30:
                this.categoriaModal.show(this);
                break;
            case 40:
                this.unidadModal.show(this);
                break;
            case 45:
                this.simpleTextoModal.setHint(getString(R.string.info_adicional));
                this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
                this.simpleTextoModal.setLines(1);
                this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                this.simpleTextoModal.setTextMax();
                this.simpleTextoModal.show(null, item->{
                    if(ValidarInput.isEmpty(item)){
                        return;
                    }
                    setSubTittleActionBar(String.format("i: %s", item));
                    final String filter = item.toLowerCase();
                    // The entry is lowercased once and matched as a substring of each product's
                    // lowercased info. Example: "red" matches the info "Bored". Products with
                    // empty info never match, and an empty entry changes nothing.
                    filtro(i-> !ValidarInput.isEmpty(((Producto) i).getInfo()) && ((Producto) i).getInfo().toLowerCase().contains(filter));
                });
                break;
            case 50:
                // Loads status-2 products for display only. The subtitle is set after the call
                // because loadInfoTask overwrites it with the active-products text.
                loadInfoTask(2);
                setSubTittleActionBar(getString(R.string.elementos_desactivados));
                break;
            case 60:
                // The external scanner modal is used when that setting is on. Otherwise a camera
                // scan starts, and its result arrives in onActivityResult under
                // IntentIntegrator.REQUEST_CODE.
                if(AppConfig.getUseScannerExterno(this.activity)){
                    this.escannerExternoModal.show(false, item->{
                        setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro), getString(R.string.scanner)));
                        filtro(i-> i.getClave() != null && i.getClave().toUpperCase().equals(item));
                    });
                }else{
                    IntentComun.initScan(this);
                }
                break;
            case 100:
                // Bulk edit and export both need at least one cached product; with none, an alert
                // is shown instead.
                if(this.productosReferencia == null || this.productosReferencia.size() == 0){
                    Mensaje.alert(this.activity, R.string.sin_informacion, null);
                }else{
                    this.masivaModificacionModal.show(this);
                }
                break;
            case 200:
                if(this.productosReferencia == null || this.productosReferencia.size() == 0){
                    Mensaje.alert(this.activity, R.string.sin_informacion_exportar,null);
                }else{
                    exportarModal();
                }
                break;
            case 300:
                importarModal();
                break;
            case 1111:
            case 2222:
            case 3333:
                loadInfoTask(1);
                break;
            default:
        }
    }

    /**
     * importar Inventario CONFIRM
     * @param code
     */
    private void importarInventarioConfirm(int code){
        // Code 2020 shows the CSV instructions and any other code the ZIP ones. The file picker
        // opens only after the user confirms, and its result returns with the same code.
        Mensaje.confirm(this.activity, null, getString(code == 2020 ? R.string.inst_import_csv : R.string.inst_import_zip), (dialog, which) -> {
            Intent i;
            // ACTION_OPEN_DOCUMENT is used from KitKat on and ACTION_GET_CONTENT on older devices.
            // Both are limited to openable content of any MIME type.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            }else{
                i = new Intent(Intent.ACTION_GET_CONTENT);
            }
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");

            // When no installed app can handle the picker intent, an alert is shown instead of
            // starting it.
            if(i.resolveActivity(this.activity.getPackageManager()) == null){
                Mensaje.alert(this.activity, R.string.sin_navegador_archivos,null);
            }else{
                startActivityForResult(i, code);
            }
        }, null);
    }

    /**
     * AlerDialog Tipo exportacion
     */
    private void exportarModal(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Each string array gives a row's format label at index 0 and its description at index 1.
        // The tapped position picks the export code: 0 is CSV (1020), 1 is ZIP (1021), 2 is PDF
        // (1022).
        List<String[]> lst = new ArrayList<>(3);
        lst.add(getResources().getStringArray(R.array.item_exportar_csv));
        lst.add(getResources().getStringArray(R.array.item_exportar_zip));
        lst.add(getResources().getStringArray(R.array.item_exportar_pdf));

        builder.setTitle(R.string.exportar)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return lst.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return lst.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View convertView, ViewGroup parent) {
                        if(convertView == null){
                            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exportar_items, parent, false);
                        }
                        ((TextView)convertView.findViewById(R.id.labTagFormato)).setText(lst.get(i)[0]);
                        ((TextView)convertView.findViewById(R.id.labTagDescripcion)).setText(lst.get(i)[1]);
                        return convertView;
                    }
                }, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            exportTask(1020);
                            break;
                        case 1:
                            exportTask(1021);
                            break;
                        case 2:
                            exportTask(1022);
                            break;
                        default:
                    }
                });
        builder.show();
    }

    /**
     * AlerDialog Tipo importacion
     */
    private void importarModal(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Reuses the CSV and ZIP rows of the export dialog. Position 0 imports with code 2020 and
        // position 1 with code 2021, both after a confirmation.
        List<String[]> lst = new ArrayList<>(3);
        lst.add(getResources().getStringArray(R.array.item_exportar_csv));
        lst.add(getResources().getStringArray(R.array.item_exportar_zip));

        builder.setTitle(R.string.importar)
                .setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return lst.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return lst.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return i;
                    }

                    @Override
                    public View getView(int i, View convertView, ViewGroup parent) {
                        if(convertView == null){
                            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exportar_items, parent, false);
                        }
                        ((TextView)convertView.findViewById(R.id.labTagFormato)).setText(lst.get(i)[0]);
                        ((TextView)convertView.findViewById(R.id.labTagDescripcion)).setText(lst.get(i)[1]);
                        return convertView;
                    }
                }, (dialogInterface, i) -> {
                    switch (i){
                        case 0:
                            importarInventarioConfirm(2020);
                            break;
                        case 1:
                            importarInventarioConfirm(2021);
                            break;
                        default:
                    }
                });
        builder.show();
    }

    /**
     * AsyncTask: Import Inventario
     * @param uri
     * @param code
     */
    private void importInventarioTask(final Uri uri, final int code){
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            // Set only when the ZIP import throws, so onPostExecute can tell that failure apart
            // from a null result that needs no message.
            private boolean error;

            @Override
            protected void onPreExecute() {
                ProductoList.this.progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                switch (code){
                    case 2020:
                        // CSV import reads the chosen Uri through CSVManager and returns its
                        // result text.
                        return new CSVManager(ProductoList.this.activity).importarInventario(uri, null);
                    case 2021:
                        // Only the ZIP import can throw IOException here. On that error the task
                        // returns null, and onPostExecute then shows an error message.
                        Log.d("traza","ppp lst");
                        try{
                            return new CSVManager(ProductoList.this.activity).importarInventarioZIP(uri);
                        }catch(IOException ex){
                            Log.d("traza","e.getMessage");
                            ex.printStackTrace();
                            error = true;
                            return null;
                        }
                    default:
                        // Any other code gives null without the error flag, so onPostExecute only
                        // dismisses the dialog.
                        return null;
                }
            }

            @Override
            protected void onPostExecute(String resultado) {
                ProductoList.this.progressDialog.dismiss();
                if(resultado == null){
                    if(error){
                        Mensaje.alert(ProductoList.this.activity, R.string.error_cargar_info, null);
                    }
                    return;
                }
                // A null result means the import failed in the background, so nothing is reloaded.
                loadInfoTask(1);
                // A result of ten characters or fewer is replaced by the generic saved message,
                // and a longer one is shown as returned. Example: a 4-character result shows
                // done_guardar, while a 40-character result is shown in full.
                Mensaje.alert(ProductoList.this.activity, resultado.length() <= 10? getString(R.string.done_guardar) : resultado, null);
            }
        };
        task.execute();
    }

    /**
     * EXPORT ASYNCTASK
     * @param code
     */
    private void exportTask(final int code){
        AsyncTask<Void, Void, File> exportTask = new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                // Without write permission, the permission is requested with the export code as
                // request code and the task is cancelled, so it ends through onCancelled rather
                // than onPostExecute. onRequestPermissionsResult starts the same export again once
                // permission is granted.
                if(ContextCompat.checkSelfPermission(ProductoList.this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
                    cancel(true);
                    return;
                }
                ProductoList.this.progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                File file;
                switch(code){
                    case 1020:
                        try {
                            // Every export writes adapter.productos, the list currently shown in
                            // the grid, so an active filter, search or the status-2 view decides
                            // what is exported.
                            file = new CSVManager(ProductoList.this.activity).exportarInventario(ProductoList.this.adapter.productos, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                        break;
                    case 1021:
                        try{
                            // ZIP export: the CSV built in ZIP mode is copied into the images
                            // folder as "_" plus the inventory extension name. FileTools.zip then
                            // receives the files listed in that folder together with the copy, and
                            // writes the archive into the external folder.
                            File zipFile = new CSVManager(ProductoList.this.activity).exportarInventario(ProductoList.this.adapter.productos, true);
                            File path = ImageTools.getPathImages(ProductoList.this.activity);

                            String nameFile = String.format("_%s.csv", getString(R.string.inventario_extension));
                            File csvFile = new File(path, nameFile);
                            FileTools.copyFile(zipFile, csvFile);
                            File fileZip = new File(FileTools.getPathExternal(ProductoList.this.activity), String.format("%s.zip", getString(R.string.inventario_extension)));
                            File[] lstImages = path.listFiles();
                            // listFiles returns null when the folder cannot be listed; the export
                            // then returns null and onPostExecute shows the error alert.
                            if(lstImages == null){
                                return null;
                            }

                            file = FileTools.zip(fileZip,  lstImages, csvFile);
                        }catch(Exception ex){
                            ex.printStackTrace();
                            return null;
                        }
                        break;
                    case 1022:
                        // PDF export is built by PDFManager from the same displayed list.
                        file = new PDFManager(ProductoList.this.activity).exportProductos(ProductoList.this.adapter.productos);
                        break;
                    default:
                        return null;
                }

                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                ProductoList.this.progressDialog.dismiss();
                // A null file from any branch shows the load-error alert. Otherwise FileModal
                // receives the file with 20 for PDF and 10 for CSV or ZIP.
                if(file == null){
                    Mensaje.alert(ProductoList.this.activity, R.string.error_cargar_info,null);
                }else{
                    String name;
                    switch(code) {
                        case 1020:
                            // The title names the format by code; any code other than 1020 and
                            // 1021 is labelled PDF.
                            name = String.format("%s: %s", getString(R.string.productos), getString(R.string.formato_csv));
                            break;
                        case 1021:
                            name = String.format("%s: %s", getString(R.string.productos), getString(R.string.formato_zip));
                            break;
                        default:
                            name = String.format("%s: %s", getString(R.string.productos), getString(R.string.formato_pdf));
                            break;
                    }
                    (new FileModal(ProductoList.this.activity, true)).show(ProductoList.this.activity, (code == 1022)? 20 : 10, file, name);
                }
            }
        };
        exportTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request codes 1020 to 1029 come from export permission requests. When the first
        // permission is granted the export reruns with the same code, so 1021 restarts the ZIP
        // export; a denial does nothing.
        if(1030 > requestCode && requestCode > 1019 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            exportTask(requestCode);
        }
    }

    /**
     * Carga de productos por status
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Producto>>{
        /**
         * 1 replaces the cached list and shows it; 2 loads the deactivated products for display
         * only.
         */
        private final int status;
        public LoadInfoTask(int status){
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            // The indicator enters its loading state, and its help button stays hidden until the
            // load finishes.
            ProductoList.this.indicadorLoadView.load();
            ProductoList.this.indicadorLoadView.visibleButton(View.INVISIBLE);
        }

        @Override
        protected List<Producto> doInBackground(Void... voids) {
            ContentValues cv = new ContentValues();
            // Producto.getAll receives a fixed prototipo of 10 together with this task's status.
            cv.put("prototipo", 10);
            cv.put("status", status);
            return Producto.getAll(getActivity(), cv);
        }

        @Override
        protected void onPostExecute(List<Producto> productos) {
            ProductoList.this.indicadorLoadView.finishLoad();
            // Status 2 keeps productosReferencia and uses the no-match text for an empty result.
            // Status 1 replaces the cache and uses the add-product hint.
            if(status == 2){
                ProductoList.this.indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                ProductoList.this.adapter.update(productos);
            }else{
                ProductoList.this.productosReferencia = productos;
                ProductoList.this.adapter.update(ProductoList.this.productosReferencia);
                ProductoList.this.indicadorLoadView.setText(getString(R.string.press_add));
            }

            // Runs only in onPostExecute, so a cancelled load leaves the help button hidden.
            ProductoList.this.indicadorLoadView.visibleButton(View.VISIBLE);
        }
    }

    /**
     * Adapter del grid de productos
     */
    private class Adapter extends BaseAdapter implements Filterable {
        /**
         * List on screen: either productosReferencia itself or a list built by a filter, the
         * search or the status-2 load.
         */
        private List<Producto> productos;
        private Filtro filtro;

        /**
         * Swaps the displayed list, redraws, and shows the indicator when the new list is null or
         * empty.
         */
        private void update(List<Producto> productos){
            this.productos = productos;
            this.notifyDataSetChanged();
            ProductoList.this.indicadorLoadView.setVisibility((productos == null || productos.size() == 0) ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            // A null list counts as zero items, which is the state before the first load finishes.
            return (this.productos == null)? 0 : this.productos.size();
        }

        @Override
        public Object getItem(int i) {
            return this.productos.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so the same product can get a different id after any filter.
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every text, colour and image is set again below for each
            // position.
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto, parent, false);
            }

            Producto producto = this.productos.get(position);

            //Fill
            ((TextView)convertView.findViewById(R.id.labClave)).setText((ValidarInput.isEmpty(producto.getClave()))? getString(R.string.sin_clave) : producto.getClave());
            ((TextView)convertView.findViewById(R.id.labUnidad)).setText((producto.getUnidad() == null)? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
            ((TextView)convertView.findViewById(R.id.labNombre)).setText(producto.getNombre());
            TextView labCantidad = (TextView) convertView.findViewById(R.id.labCantidad);
            // The quantity is shown with a "#" prefix, using the number format read in
            // onCreateView.
            labCantidad.setText(String.format("#%s", ProductoList.this.numeroFormato.formatoShow(producto.getCantidad())));
            // A quantity above the reserve is grey; anything else starts red and may be changed to
            // yellow just below.
            labCantidad.setTextColor((producto.getCantidad() > producto.getReserva())? ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextGris) : ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextRojo));
            //Stock bajo
            if(producto.getCantidad() > 0 && producto.getCantidad() <= producto.getReserva()){
                labCantidad.setTextColor((producto.getCantidad() > producto.getReserva())? ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextGris) : ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextAmarillo));
            }
            TextView labCosto = (TextView)convertView.findViewById(R.id.labCosto);
            ImageView imgProducto = (ImageView)convertView.findViewById(R.id.imgProducto);
            labCosto.setText(String.format("%s%s", ProductoList.this.moneda, ProductoList.this.numeroFormato.formatoShow(producto.getPrecio())));
            // Price text is dimmed when the product's prototipo is 15.
            labCosto.setTextColor((producto.getPrototipo() == 15)? ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextGrisOpaco) : ContextCompat.getColor(ProductoList.this.activity,R.color.colorTextGris));

            //IMAGE
            imgProducto.setImageBitmap(null);
            // The image is cleared before the lookup so a recycled row cannot keep another
            // product's picture. When no file is found, the ImageView is hidden.
            final File file = ImageTools.getItem(parent.getContext(), producto.getNameImg(), 2);
            if(file == null){
                imgProducto.setImageBitmap(null);
                imgProducto.setVisibility(View.GONE);
            }else{
                imgProducto.setImageURI(Uri.fromFile(file));
                imgProducto.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One Filtro is created on first use and reused for every query.
            if(this.filtro == null){
                this.filtro = new Filtro();
            }
            return this.filtro;
        }

        /**
         * Filtro por nombre/clave
         */
        private class Filtro extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Filter runs this on a worker thread, reading productosReferencia directly.
                FilterResults results = new FilterResults();
                // A query of only spaces counts as empty and restores the cached list. Otherwise
                // matching is a case-insensitive substring test on name or key; for example "ab"
                // matches a product named "Cable" because "CABLE" contains "AB".
                if(charSequence.toString().replaceAll(" ", "").length() == 0){
                    results.values = ProductoList.this.productosReferencia;
                    results.count = (ProductoList.this.productosReferencia == null)? 0 : ProductoList.this.productosReferencia.size();
                }else{
                    String filter = charSequence.toString().toUpperCase();
                    List<Producto> lst = new ArrayList<>();
                    for(Producto item : ProductoList.this.productosReferencia){
                        if(item.getNombre().toUpperCase().contains(filter) || (item.getClave() != null && item.getClave().toUpperCase().contains(filter))){
                            lst.add(item);
                        }
                    }
                    results.values = lst;
                    results.count = lst.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // When nothing matches, the adapter shows the empty result and the indicator.
                if(results.count > 0){
                    // The list is assigned directly, not through update, so indicator visibility
                    // is set here from the result count.
                    Adapter.this.productos = (List<Producto>) results.values;
                    ProductoList.this.indicadorLoadView.setVisibility(View.GONE);
                    Adapter.this.notifyDataSetChanged();
                }else{
                    Adapter.this.productos = (List<Producto>) results.values;
                    ProductoList.this.indicadorLoadView.setVisibility(View.VISIBLE);
                    Adapter.this.notifyDataSetChanged();
                }
            }
        }
    }
}
