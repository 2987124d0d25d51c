/*
 * Shows the supplier (Proveedor) list in a grid, with a search box, adding from a modal or from a
 * phone contact, a detail screen and CSV export. LoadInfoTask reads every supplier in the
 * background and passes the list to Adapter.update. Suppliers added from the modal or from a
 * contact go through Adapter.add. Search text goes through the adapter's Filtro, which narrows the
 * shown list while proveedorsRef keeps the full one. Returning from the detail screen (request
 * 225) reloads the list. Export asks for storage permission (request 2323) and then writes a CSV
 * in a background task; the loading state of indicadorLoadView decides whether a load is still
 * pending.
 */
package com.seldatia.minegocio2.fragments.proveedores;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.ProveedorAddModal;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.ImportarContactoAgenda;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProveedorList extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener, ProveedorAddModal.AddProveedorResult{

    /**
     * Set in onAttach and cleared in onDetach; the tasks, the modals and the dialogs all use it as
     * their context.
     */
    private Activity activity;
    /**
     * The running load, or null when none is running; onResume checks both this and the
     * indicator's loading state to restart a load that onPause cancelled.
     */
    private LoadInfoTask loadInfoTask;
    private Adapter adapter;
    private IndicadorLoadView indicadorLoadView;
    private ProveedorAddModal proveedorAddModal;
    private Menu menu;
    private ProgressDialog progressDialog ;
    /**
     * Serves as both the id and the order of the menu item added in onCreateOptionsMenu;
     * onOptionsItemSelected matches on it.
     */
    private final int EXPORTAR_MENU = 200;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            // The host must be an Activity here, and onCreateView further casts it to MainActivity
            // to reach its action bar.
            activity =(Activity) context;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called, so the menu field stays null and
        // neither search nor export appears.
        this.setHasOptionsMenu(true);
        final ActionBar actionBar =((MainActivity)activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setTitle(R.string.proveedores);
            actionBar.setSubtitle("");
        }
        proveedorAddModal = new ProveedorAddModal(activity);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        // Not cancelable, so the user cannot dismiss the dialog while the export is still writing;
        // only onPostExecute dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.fragment_proveedor_list, container, false);

    }


    @Override
    public void onPause() {
        // Once cancelled, onPostExecute is skipped and the indicator stays in its loading state.
        // Setting the field to null lets onResume see that no task is running.
        if(loadInfoTask  != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, if the user leaves mid-load, onPause cancels the task and finishLoad never
        // runs, so isLoading() is still true and a new task starts on return.
        if(loadInfoTask  == null && indicadorLoadView.isLoading()){
            loadInfoTask();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridView);
        // The adapter is created before the first load starts, so update and add always find it.
        gridView.setAdapter(adapter = new Adapter());
        gridView.setOnItemClickListener(this);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        loadInfoTask();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 220 is the contact request also handled in onActivityResult, and 2323 is the one
        // sent from onOptionsItemSelected; only the first grant result is checked, and a denial
        // does nothing.
        if(requestCode == 220 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            IntentComun.importContact(this);
        }else if(requestCode == 2323 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            exportTask();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        final Intent intent = new Intent(activity, DetailActivity.class);
        // The extra 225 and request code 225 go together; onActivityResult reloads the list when
        // this request returns OK.
        intent.putExtra("fragment", 225);
        intent.putExtra("proveedor", (Proveedor)adapterView.getItemAtPosition(i));
        startActivityForResult(intent, 225);
    }

    @Override
    public void onClick(View view) {
       if(view.getId() == R.id.btnAdd){
            // Closes the search action view before the modal opens.
            collapseSearchView();
            proveedorAddModal.show(this);
       }
    }

    @Override
    public void addProveedorResult(Proveedor proveedor) {
        // Callback from ProveedorAddModal after a supplier is created; the adapter inserts it in
        // sorted order.
        adapter.add(proveedor);
    }


    @Override
    public void importContact() {
        // Called by the modal to start picking a phone contact; the result comes back in
        // onActivityResult with code 220.
        IntentComun.importContact(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 220){
                // The contact is read from the returned URI, so without one there is nothing to
                // import.
                if(data == null || data.getData() == null){
                    Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
                    return;
                }
                final ImportarContactoAgenda contactoAgenda = new ImportarContactoAgenda(activity, data.getData());
                final Proveedor proveedor = contactoAgenda.getProveedor();
                // A null supplier from the contact import is reported in an alert and not added to
                // the list.
                if(proveedor == null){
                    Mensaje.alert(getContext(), R.string.error_correo_telefono_registrados, null);
                }else{
                    adapter.add(proveedor);
                }
            }else if(requestCode == 225){
                // Skips the reload when a load is already running, so two LoadInfoTasks never
                // overlap from here.
                if(!indicadorLoadView.isLoading()){
                    collapseSearchView();
                    loadInfoTask();
                }
            }
        }
    }

    private void collapseSearchView(){
        // menu stays null until onCreateOptionsMenu has run.
        if(menu != null){
            menu.findItem(R.id.action_search).collapseActionView();
        }
    }

    private void loadInfoTask(){
        // A new task is made each time because an AsyncTask can be executed only once.
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_search_filtro, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setFocusable(false);
        // The hint reads as the two resource strings joined by a slash, naming the fields the user
        // can search by.
        searchView.setQueryHint(String.format("%s/%s",getString(R.string.nombre),getString(R.string.clave)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke filters again. Filter does the matching off the UI thread and
                // publishes on it.
                adapter.getFilter().filter(s);
                return false;
            }
        });
        // The shared menu resource also has a filter item, which this screen removes; the export
        // item, which has only an icon, is then always shown.
        menu.removeItem(R.id.action_filtro);
        menu.add(Menu.NONE, EXPORTAR_MENU, EXPORTAR_MENU ,"")
                .setIcon(R.drawable.cloud_upload_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == EXPORTAR_MENU){
            // Checks the full list rather than the filtered one, so export is allowed even when
            // the search hides every row.
            if(adapter.proveedorsRef != null && adapter.proveedorsRef.size() >= 1 ){
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2323 );
                }else{
                    exportTask();
                }
            }else{
                Mensaje.alert(activity,R.string.sin_informacion_exportar,null);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    private void exportTask(){
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try{
                    // Exports proveedorsRef, the complete list, whatever the current search. Any
                    // exception becomes null, and onPostExecute shows it as an error alert.
                    return  new CSVManager(activity).exportarProveeedores(adapter.proveedorsRef);
                }catch (Exception e){
                    e.printStackTrace();
                    return  null;
                }
            }
            @Override
            protected void onPostExecute(File file) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                progressDialog.dismiss();
                if(file == null){
                    Mensaje.alert(activity,R.string.error_cargar_info,null );
                }else {
                    final FileModal fileModal = new FileModal(activity, true);
                    fileModal.show(activity, 10, file, String.format("%s: %s", getString(R.string.proveedores),getString(R.string.formato_csv)));
                }
            }
        }.execute();
    }


    /**
     * Holds two lists. proveedorsRef is the full list, and proveedors is the one on screen. Both
     * point to the same list after update or add, while Filtro reads the first and replaces only
     * the second.
     */
    private class Adapter  extends BaseAdapter implements Filterable {

        private List<Proveedor> proveedors;
        private List<Proveedor> proveedorsRef;
        private Filtro filtro;

        private void update(List<Proveedor> listProveedor){
            proveedorsRef = listProveedor;
            proveedors = listProveedor;
            notifyDataSetChanged();
            // The indicator shows only when the list is null or empty, with the press_add text
            // that LoadInfoTask set.
            indicadorLoadView.setVisibility(listProveedor != null && listProveedor.size() != 0 ? View.GONE : View.VISIBLE );
        }
        private void add(Proveedor proveedor){
            // The load may have returned null; the first added supplier then starts a new list.
            if(proveedorsRef == null){
                proveedorsRef = new ArrayList<>();
            }
            proveedorsRef.add(proveedor);
            // String.compareTo is case sensitive, so "Zeta" sorts before "alfa" because uppercase
            // letters come first.
            Collections.sort(proveedorsRef, (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
            // Pointing the shown list back at the full list drops any active filter from the data
            // on screen.
            proveedors = proveedorsRef;
            notifyDataSetChanged();
            indicadorLoadView.setVisibility( View.GONE );
        }

        @Override
        public int getCount() {
            // Before the first load, proveedors is null and the grid shows no rows.
            return proveedors == null ? 0 : proveedors.size();
        }

        @Override
        public Object getItem(int i) {
            return proveedors.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids change whenever the filter changes the list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
           if( view == null){
               // Inflated only when no recycled view is given; otherwise every field below is
               // overwritten on the reused view.
               view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_proveedor, viewGroup, false);
           }
            final Proveedor proveedor = proveedors.get(i);
            ((TextView)view.findViewById(R.id.labNombre)).setText(proveedor.getNombre());
            ((TextView)view.findViewById(R.id.labEmpresa)).setText(ValidarInput.isEmpty(proveedor.getEmpresa())? getString(R.string.sin_informacion): proveedor.getEmpresa());
            // Each icon shows only when its field has content, so a supplier with only a phone
            // shows only the phone icon.
            view.findViewById(R.id.iconTelefono).setVisibility(ValidarInput.isEmpty(proveedor.getTelefono())? View.GONE: View.VISIBLE);
            view.findViewById(R.id.iconCorreo).setVisibility(ValidarInput.isEmpty(proveedor.getCorreo())? View.GONE: View.VISIBLE);
            view.findViewById(R.id.iconDireccion).setVisibility(ValidarInput.isEmpty(proveedor.getDireccion())? View.GONE: View.VISIBLE);
            view.findViewById(R.id.iconInfo).setVisibility(ValidarInput.isEmpty(proveedor.getInfo())? View.GONE: View.VISIBLE);
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused, so every query goes through the same Filter instance.
            if(filtro == null){
                filtro = new Filtro();
            }
            return filtro;
        }

        private class Filtro extends Filter{
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                final FilterResults results = new FilterResults();
                // Only this blank check strips spaces. A query of "   " returns the full list, but
                // the search text in the branch below keeps its spaces.
                if (charSequence.toString().replaceAll(" ", "").length() == 0) {
                    results.values = proveedorsRef;
                    results.count = proveedorsRef == null ? 0 : proveedorsRef.size();
                } else {
                    // Matching is a lowercase substring test on name or company; for example "ab"
                    // matches "Cabrera", while " ab" only matches where a space comes before "ab".
                    final String inputBuscar = charSequence.toString().toLowerCase();
                    final List<Proveedor> list = new ArrayList<>();
                    for (Proveedor proveedor: proveedorsRef) {
                        if( proveedor.getNombre().toLowerCase().contains(inputBuscar) || proveedor.getEmpresa().toLowerCase().contains(inputBuscar)){
                            list.add(proveedor);
                        }
                    }
                    results.values = list;
                    results.count = list.size();
                }
                return results;
            }
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // proveedors is replaced by the result, also when nothing matched.
                proveedors = (List) filterResults.values;
                // An empty result invalidates the data set instead of just reporting a change.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

    }

    /**
     * onPreExecute puts the indicator into its loading state, and onPostExecute ends it and hands
     * the list to the adapter. That state is what onResume and onActivityResult read to decide
     * whether to load again.
     */
    private class LoadInfoTask  extends AsyncTask<Void, Void, List<Proveedor>>{
        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }
        @Override
        protected List<Proveedor> doInBackground(Void... voids) {
            // Runs off the UI thread; the result may be null, which update treats the same as an
            // empty list.
            return   Proveedor.getAll(activity,true);
        }
        @Override
        protected void onPostExecute(List<Proveedor> list) {
            indicadorLoadView.finishLoad();
            // Set before update so the indicator, if shown for an empty list, already tells the
            // user to press add.
            indicadorLoadView.setText(getString(R.string.press_add));
            adapter.update(list);
        }
    }

}
