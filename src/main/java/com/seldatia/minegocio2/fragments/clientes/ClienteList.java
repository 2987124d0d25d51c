/*
 * Shows the client list in a grid with live search by name or alias. It lets the user add a client
 * by hand or from the phone contacts, open a client's detail screen, and export or import the list
 * as CSV. Clients are loaded by a background task, and the result feeds the inner adapter, which
 * keeps the full list next to the list currently shown. New clients are checked for duplicates
 * against the loaded list before saving. Request codes 220 (contacts), 224 (detail), 2323 (storage
 * permission) and 4561 (file picker) route permission and activity results back to the right step,
 * and userModo chooses between the seller and the general load and save calls.
 */
package com.seldatia.minegocio2.fragments.clientes;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ClienteAddModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Cliente;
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

public class ClienteList extends Fragment implements View.OnClickListener, ClienteAddModal.AddClienteResult, AdapterView.OnItemClickListener{
    private Activity activity;
    /**
     * Set to the host's support action bar in onCreateView, where it may be null. Every title or
     * subtitle update checks it first, and the subtitle shows the client count as "#N".
     */
    private ActionBar actionBar;
    /**
     * Kept from onCreateOptionsMenu so collapseSearchView can close the search box, and stays null
     * until the menu is built.
     */
    private Menu menu;

    private IndicadorLoadView indicadorLoadView;
    private Adapter adapter;
    /**
     * Holds the running load. It is non-null from loadInfoTask until onPause cancels it, and
     * onResume uses this to tell whether a load must be restarted.
     */
    private LoadInfoTask loadInfoTask;
    private ClienteAddModal clienteAddModal;
    private ProgressDialog progressDialog;
    /**
     * Read once in onCreateView. It chooses between the seller and the general calls for loading
     * and saving.
     */
    private int userModo;

    /**
     * Used both as the menu item id and as its order in onCreateOptionsMenu, so import (100) sorts
     * before export (200).
     */
    private final int EXPORTAR_MENU = 200;
    private final int IMPORTAR_MENU = 100;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Assumes the host is MainActivity, because the cast throws otherwise.
        actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.clientes);
            actionBar.setSubtitle("");
        }
        clienteAddModal = new ClienteAddModal(activity);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        userModo = AppConfig.userModo(activity);
        return inflater.inflate(R.layout.fragment_cliente_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        final GridView gridView = view.findViewById(R.id.gridClientes);
        gridView.setAdapter(adapter = new Adapter());
        gridView.setOnItemClickListener(this);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        // Starts the first load. loadInfoTask is then non-null, so the onResume that follows does
        // not start a second one.
        loadInfoTask();
    }

    @Override
    public void onPause() {
        // Cancels a load that is still in progress when the fragment pauses. The loading indicator
        // is then left in its loading state, and onResume uses that to run the load again.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadInfoTask == null && indicadorLoadView.isLoading())
            loadInfoTask();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.menu_search_filtro, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setFocusable(false);
        // The hint names both fields, but the filter in Filtro matches on nombre and alias.
        searchView.setQueryHint(String.format("%s/%s", getString(R.string.nombre), getString(R.string.clave)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-filters the adapter, so the grid follows the text as it is
                // typed.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        // Drops the filter action from the shared search menu and adds the two action-bar icons
        // with no title.
        menu.removeItem(R.id.action_filtro);
        menu.add(0, EXPORTAR_MENU, 200, "").setIcon(R.drawable.cloud_upload_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, IMPORTAR_MENU, 100, "").setIcon(R.drawable.outline_cloud_download_white_36).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == EXPORTAR_MENU) {
            // Export runs only when clients are loaded. Without storage permission it asks first,
            // and onRequestPermissionsResult with code 2323 starts exportTask once access is
            // granted.
            if (adapter.clientesRef == null ||adapter.clientesRef.size() < 1)
                Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2323);
            else
                exportTask();
            return true;
        }else if (item.getItemId() == IMPORTAR_MENU) {
            // The file picker opens only after the user confirms the CSV instructions. The chosen
            // file comes back through onActivityResult with code 4561.
            Mensaje.confirm(activity, null, getString(R.string.inst_import_clients_csv), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Accepts any MIME type, so the CSV check is left to CSVManager.
                    intent.setType("*/*");
                    if (intent.resolveActivity(activity.getPackageManager()) == null)
                        Mensaje.alert(activity, R.string.sin_navegador_archivos, null);
                    else
                        startActivityForResult(intent, 4561);
                }
            }, null);
        }
        // Export returns true above, while import falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void exportTask(){
        new AsyncTask<Void, Void, File>(){

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try{
                    // Exports the full loaded list rather than the filtered view. Any exception
                    // yields null, and onPostExecute turns that into an error alert.
                    return new CSVManager(activity).exportarClientes(adapter.clientesRef);
                }catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null){
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                }else{
                    String nombre = String.format("%s: %s", getString(R.string.clientes), getString(R.string.formato_csv));
                    // On success the created file is handed to FileModal together with a label
                    // such as "Clientes: CSV".
                    new FileModal(activity, true).show(activity, 10, file, nombre);
                }
            }
        }.execute();
    }

    private void importTask(final Uri uri){
        new AsyncTask<Void, Void, String>(){

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected String doInBackground(Void... voids) {
                // Passes an empty list when nothing has been loaded yet, so the import never
                // receives null for the existing clients.
                return new CSVManager(activity).importarClientes(uri, null, adapter.clientesRef == null ? new ArrayList<>(): adapter.clientesRef, userModo);
            }

            @Override
            protected void onPostExecute(String result) {
                progressDialog.dismiss();
                // Always reloads after an import, so clients added by the CSV show up in the grid.
                loadInfoTask();
                // A result of ten characters or fewer is treated as success and replaced by the
                // saved message. Any longer text is shown as it is, for example a list of import
                // problems.
                Mensaje.alert(activity, result.length() <= 10 ? getString(R.string.done_guardar):result,null);
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("fragment", 224);
        // The detail screen gets the clicked Cliente under "cliente", with 224 as both the
        // fragment extra and the request code. A RESULT_OK on 224 triggers a reload.
        intent.putExtra("cliente", (Cliente) parent.getItemAtPosition(position));
        startActivityForResult(intent, 224);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnAdd){
            // Closes the search first, because adding a client puts the full list back on screen.
            collapseSearchView();
            clienteAddModal.show(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 220 is the contacts permission: once it is granted, the contact picker opens. Code
        // 2323 is the storage permission for export. A denial or an empty result array does
        // nothing.
        if (requestCode == 220 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            IntentComun.importContact(this);
        else if(requestCode == 2323 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            exportTask();
    }

    @Override
    public void addClienteResult(Cliente cliente) {
        saveCliente(cliente);
    }

    @Override
    public void importarCliente() {
        IntentComun.importContact(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Every result other than RESULT_OK is ignored, including a cancelled picker.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 220) {
                if (data == null || data.getData() == null)
                    Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
                else
                    saveCliente(new ImportarContactoAgenda(activity, data.getData()).getCliente());
            }else if (requestCode == 224 && !indicadorLoadView.isLoading()) {
                collapseSearchView();
                loadInfoTask();
            }else if (requestCode == 4561) {
                if (data == null || data.getData() == null)
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                else
                    importTask(data.getData());
            }
        }
    }

    /**
     * Validates a client, checks it for duplicates, saves it, and adds it to the grid. If the list
     * has not loaded yet (clientesRef is null), the duplicate check is skipped.
     */
    private void saveCliente(Cliente cliente){
        Cliente clienteNombre = null;
        if (adapter.clientesRef != null && cliente != null){
            // Turns null email and phone into "" so the equals calls below cannot fail on them.
            if (cliente.getCorreo() == null)
                cliente.setCorreo("");
            if (cliente.getTelefono() == null)
                cliente.setTelefono("");
            // Busca un cliente existente con el mismo correo o el mismo teléfono (solo dígitos)
            for(Cliente clienteCorreo: adapter.clientesRef){
                String telefono = clienteCorreo.getTelefono() == null ? "" : clienteCorreo.getTelefono();
                String correo = clienteCorreo.getCorreo() == null ? "" : clienteCorreo.getCorreo();
                // Existing clients with an empty field are skipped for that field, so two clients
                // without email never count as duplicates. Phones are compared after removing
                // everything except digits and dots; for example "(55) 1234-5678" and "55 1234
                // 5678" both become "5512345678" and match.
                if((!ValidarInput.isEmpty(correo) && cliente.getCorreo().equals(correo)) || (!ValidarInput.isEmpty(telefono) && cliente.getTelefono().replaceAll("[^\\d.]", "").equals(telefono.replaceAll("[^\\d.]", "")))) {
                    clienteNombre = clienteCorreo;
                    break;
                }
            }
        }
        if (cliente == null)
            Mensaje.alert(activity, R.string.error_guardar, null);
        else if (clienteNombre == null){
            boolean guardado = false;
            // The save call depends on the mode, and on success the client is added to the adapter
            // directly instead of reloading the list.
            if (userModo == AppConfig.VENDEDOR_MODO)
                guardado = cliente.saveVendedor(activity);
            else
                guardado = cliente.save(activity);
            if (guardado)
                adapter.add(cliente);
            else
                Mensaje.alert(activity, R.string.error_guardar, null);
        }else{
            Mensaje.alert(activity, String.format("%s:\n%s, %s%s%s", getString(R.string.duplicado_telefono_correo), clienteNombre.getNombre(),
                    ValidarInput.isEmpty(clienteNombre.getAlias())? getString(R.string.sin_alias): clienteNombre.getAlias(),
                    ValidarInput.isEmpty(clienteNombre.getTelefono()) ? "": " ," + clienteNombre.getTelefono(),
                    ValidarInput.isEmpty(clienteNombre.getCorreo()) ? "": " ," + clienteNombre.getCorreo()), null);
        }
    }

    private void collapseSearchView(){
        if (menu != null)
            menu.findItem(R.id.action_search).collapseActionView();
    }

    private void loadInfoTask(){
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    private class LoadInfoTask extends AsyncTask<Void, Void, List<Cliente>> {
        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected List<Cliente> doInBackground(Void... voids) {
            // Seller mode loads through getAllVendedor with the fragment's context, and every
            // other mode goes through getAll.
            if (userModo == AppConfig.VENDEDOR_MODO)
                return Cliente.getAllVendedor(getContext(), true);
            return Cliente.getAll(activity, true, true);
        }

        @Override
        protected void onPostExecute(List<Cliente> list) {
            indicadorLoadView.finishLoad();
            // The "press add" text stays visible only when the list is empty, because update hides
            // the indicator whenever there are clients.
            indicadorLoadView.setText(getString(R.string.press_add));
            adapter.update(list);
            if (actionBar != null)
                actionBar.setSubtitle(String.format("#%s", list == null ? 0 : list.size()));
        }
    }

    /**
     * Keeps two lists: clientesRef holds every loaded client, and clientes is what the grid shows.
     * Filtering changes only clientes, while update and add point both lists at the full list.
     */
    private class Adapter extends BaseAdapter implements Filterable {
        private List<Cliente> clientes, clientesRef;
        private Filtro filtro;

        private void update(List<Cliente> clientes){
            this.clientesRef = clientes;
            this.clientes = clientes;
            notifyDataSetChanged();
            // The indicator doubles as the empty-state view, so it is shown for a null or empty
            // list and hidden otherwise.
            indicadorLoadView.setVisibility((clientes != null && clientes.size() != 0) ? View.GONE : View.VISIBLE);
        }

        private void add(Cliente cliente){
            if (clientesRef == null)
                clientesRef = new ArrayList<>();
            clientesRef.add(cliente);
            // Keeps the full list ordered by name after each insert, then shows the full list
            // again, which drops any active filter.
            Collections.sort(clientesRef, (cliente1, cliente2) -> cliente1.getNombre().compareTo(cliente2.getNombre()));
            if(actionBar != null)
                actionBar.setSubtitle(String.format("#%s", clientesRef == null ? 0: clientesRef.size()));
            this.clientes = clientesRef;
            notifyDataSetChanged();
            indicadorLoadView.setVisibility(View.GONE);
        }

        @Override
        public int getCount() {
            return  clientes == null ? 0 : clientes.size();
        }

        @Override
        public Object getItem(int i) {
            return clientes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Items have no stable id, so the position is used as the id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled cells, so every view in the cell is set on each call to avoid stale
            // values from the previous client.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cliente, parent, false);
            Cliente cliente = clientes.get(position);
            ((TextView) convertView.findViewById(R.id.labNombre)).setText(cliente.getNombre());
            ((TextView) convertView.findViewById(R.id.labAlias)).setText(ValidarInput.isEmpty(cliente.getAlias()) ? getString(R.string.sin_informacion): cliente.getAlias());

            // Each icon appears only when its field has content, so a cell shows at a glance which
            // contact details exist.
            convertView.findViewById(R.id.iconTelefono).setVisibility(ValidarInput.isEmpty(cliente.getTelefono()) ? View.GONE: View.VISIBLE);
            convertView.findViewById(R.id.iconCorreo).setVisibility(ValidarInput.isEmpty(cliente.getCorreo()) ? View.GONE: View.VISIBLE);
            convertView.findViewById(R.id.iconDireccion).setVisibility(ValidarInput.isEmpty(cliente.getDireccion()) ? View.GONE: View.VISIBLE);
            convertView.findViewById(R.id.iconInfo).setVisibility(ValidarInput.isEmpty(cliente.getInfo()) ? View.GONE: View.VISIBLE);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            if(filtro == null)
                filtro = new Filtro();
            return filtro;
        }

        private class Filtro extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A query made only of spaces, such as "   ", has length 0 once the spaces are
                // removed, so the full list comes back unfiltered.
                if (charSequence.toString().replaceAll(" ", "").length() == 0){
                    filterResults.values = clientesRef;
                    filterResults.count = clientesRef == null ? 0: clientesRef.size();
                }else{
                    // Other queries are lower-cased but not trimmed, and match as substrings of
                    // name or alias. For example "ana" matches "Mariana", while " ana" with a
                    // leading space does not.
                    String filtro = charSequence.toString().toLowerCase();
                    List<Cliente> clientesFilter = new ArrayList<>();
                    if (clientesRef != null) {
                        for(Cliente e: clientesRef){
                            if (e.getNombre().toLowerCase().contains(filtro) || e.getAlias().toLowerCase().contains(filtro))
                                clientesFilter.add(e);
                        }
                    }
                    filterResults.values = clientesFilter;
                    filterResults.count = clientesFilter.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The result replaces clientes, also when nothing matches.
                clientes = (List<Cliente>) filterResults.values;
                // Refreshes the grid when there are matches. With no matches the data set is
                // marked invalid, and the grid shows nothing.
                if (filterResults.count > 0) {
                    notifyDataSetChanged();
                } else
                    notifyDataSetInvalidated();
            }
        }
    }

}
