/*
 * Lets the user pick a client from a searchable grid, add a new client, ask for an import, or type
 * a name for an unsaved client, and reports the choice through SetClienteResult. show stores the
 * listener and then either loads the list once on a background task or reuses the cached list, and
 * launch refreshes the adapter, opens the dialog and sizes the window for the current tab. The
 * cached list in Adaptador.clientes is shared by the grid, the text filter, searchId, getItems and
 * checkSaveCliente. checkSaveCliente checks a new client against that list by email or phone
 * before saving it, and then adds it to the list in name order. The radio group switches between
 * the registered list and the temporal name entry, and AppConfig stores the chosen tab.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClienteModal extends AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener, ClienteAddModal.AddClienteResult, TextWatcher, RadioGroup.OnCheckedChangeListener {

    private final FloatingActionButton btnAdd;
    private final EditText txtSearch;
    private final FloatingActionButton btnImport;
    private final ProgressDialog progressDialog;
    private final Adaptador adaptador;
    private final TextView labHint;
    /**
     * Built once with its import-contact button hidden and reused on every add; it reports the new
     * client back through addClienteResult.
     */
    private final ClienteAddModal clienteAddModal;
    private final RadioGroup contentRadTipo;
    private final ViewGroup contentRegistro, contentTemporal;
    private final EditText txt;
    /**
     * Set on every show call; the import and done branches of onClick call it without a null
     * check, so the dialog must be opened through show(SetClienteResult).
     */
    private SetClienteResult setClienteResult;
    /**
     * Read once in the constructor; it decides whether loading and saving use the vendedor queries
     * or the general ones.
     */
    private int userModo;
    public ClienteModal(Context context) {
        super(context, R.style.AlertDialogCustom);
        View view = LayoutInflater.from(context).inflate(R.layout.view_cliente_list, null, false);
        GridView list = view.findViewById(R.id.list);
        adaptador = new Adaptador();
        list.setAdapter(adaptador);
        list.setOnItemClickListener(this);
        list.setOnItemClickListener(this);
        labHint = view.findViewById(R.id.labHint);
        txtSearch = view.findViewById(R.id.txtSearch);
        clienteAddModal = new ClienteAddModal(context);
        clienteAddModal.buttonImportContactoVisible(false);

        btnAdd = view.findViewById(R.id.btnAdd);
        btnImport = view.findViewById(R.id.btnImportContact);
        btnAdd.setOnClickListener(this);
        btnImport.setOnClickListener(this);
        txtSearch.addTextChangedListener(this);
        txtSearch.setHint(String.format("%s/%s",context.getString(R.string.cliente),context.getString(R.string.alias)));

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));

        contentRadTipo = view.findViewById(R.id.contentRadTipo);
        contentRegistro = view.findViewById(R.id.contentRegistrado);
        contentTemporal = view.findViewById(R.id.contentTemporal);
        ((RadioButton)view.findViewById(R.id.radTemporal)).setText(String.format("%s\n%s",context.getString(R.string.cliente),context.getString(R.string.temporal)));
        ((RadioButton)view.findViewById(R.id.radRegistro)).setText(String.format("%s\n%s",context.getString(R.string.cliente),context.getString(R.string.registrado)));
        txt = view.findViewById(R.id.txt);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.btnHelp).setOnClickListener(this);
        contentRadTipo.setOnCheckedChangeListener(this);

        userModo = AppConfig.userModo(getContext());

        setView(view);
    }

    /**
     * Tipo 10 shows the registered list and any other value shows the temporal entry. When the
     * tipo_device resource is 1 the list takes 90% of the width and 80% of the height; otherwise
     * it takes 70% of each. The temporal entry takes 90% or 50% of the width. For example, a
     * 1080-pixel-wide screen with tipo_device not 1 gives 756 px for the list and 540 px for the
     * entry.
     */
    private void updateContentTipo(int tipo){
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the current attributes so that writing them back changes only the width and
        // height.
        params.copyFrom(getWindow().getAttributes());
        if(tipo == 10){
            if (contentRadTipo.getVisibility() == View.VISIBLE){
                // The radio is moved only while the tabs are visible; if the check changes the
                // selection, onCheckedChanged stores the type and calls this method again.
                contentRadTipo.check(R.id.radRegistro);
            }
            contentRegistro.setVisibility(View.VISIBLE);
            contentTemporal.setVisibility(View.GONE);
            if (getContext().getResources().getInteger(R.integer.tipo_device) == 1){
                params.width = (int)(getContext().getResources().getDisplayMetrics().widthPixels*0.9);
                params.height = (int)(getContext().getResources().getDisplayMetrics().heightPixels*0.8);
            }else {
                params.width = (int)(getContext().getResources().getDisplayMetrics().widthPixels*0.7);
                params.height = (int)(getContext().getResources().getDisplayMetrics().heightPixels*0.7);
            }
        }else {
            if (contentRadTipo.getVisibility() == View.VISIBLE){
                contentRadTipo.check(R.id.radTemporal);
            }
            contentRegistro.setVisibility(View.GONE);
            contentTemporal.setVisibility(View.VISIBLE);
            if (getContext().getResources().getInteger(R.integer.tipo_device) == 1){
                params.width =  (int)(getContext().getResources().getDisplayMetrics().widthPixels*0.9);
            }else {
                params.width =  (int)(getContext().getResources().getDisplayMetrics().widthPixels*0.5);
            }
            // Wrap height so the short temporal form is not stretched to a fixed share of the
            // screen.
            params.height =  WindowManager.LayoutParams.WRAP_CONTENT;
        }
        // launch calls this after super.show(), so the size is applied to the dialog as it is
        // displayed.
        getWindow().setAttributes(params);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnAdd){
            // This dialog closes first, and ClienteAddModal receives this as its result target.
            super.dismiss();
            clienteAddModal.show(this);
        }else if (v.getId() == R.id.btnImportContact){
            super.dismiss();
            setClienteResult.importCliente();
        }else if(v.getId() == R.id.btnDone){
            super.dismiss();
            // The temporal name is trimmed; a blank name closes the dialog with no callback, and
            // any other name is sent as a Cliente with id 0, null details and enLista false.
            String nombre = txt.getText().toString().trim();
            if(!ValidarInput.isEmpty(nombre)){
                setClienteResult.selectCliente(new Cliente(0,nombre,null,null, null),false);
            }
        }else if(v.getId() == R.id.btnHelp){
            Mensaje.alert(getContext(),R.string.add_cliente_help,null);
        }
    }

    public void hideButtons() {
        btnAdd.hide();
        btnImport.hide();
    }

    public void hideContentTipo() {
        contentRadTipo.setVisibility(View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke runs the filter, which publishes into currents and refreshes the grid.
        adaptador.getFilter().filter(s);
    }

    /**
     * Scans the full cached list, not the filtered one; returns null if the list was never loaded
     * or no id matches.
     */
    public Cliente searchId(long id){
        if(adaptador.clientes == null) {
            return null;
        }
        for (Cliente c:adaptador.clientes){
            if(c.getId() == id){
                return c;
            }
        }
        return null;
    }

    public void show(SetClienteResult resultListener){
        this.setClienteResult = resultListener;
        // Both fields are cleared on every open; launch then resets the grid to the full list.
        txtSearch.getText().clear();
        txt.getText().clear();
        // Null means the list was never loaded; an empty list counts as loaded and is not queried
        // again.
        if(adaptador.clientes == null){
            loadInfoTask();
        }else {
            launch();
        }
    }

    private void loadInfoTask(){
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the main thread and assigns the result straight into the adapter's full
                // list; onPostExecute then shows it.
                if (userModo == AppConfig.VENDEDOR_MODO){
                    adaptador.clientes = Cliente.getAllVendedor(getContext(), false);
                }else {
                    adaptador.clientes = Cliente.getAll(getContext(),false,true);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                progressDialog.dismiss();
                launch();
            }
        }.execute();
    }

    private void launch() {
        adaptador.update();
        // The hint is shown when the list is null or has no clients.
        labHint.setVisibility(adaptador.clientes == null || adaptador.clientes.size() == 0 ? View.VISIBLE : View.GONE);
        super.show();
        // With the tabs hidden by hideContentTipo, the stored type is ignored and the list view
        // (10) is always used.
        updateContentTipo(contentRadTipo.getVisibility() == View.VISIBLE ? AppConfig.getClienteTipo(getContext()) : 10);
    }

    public List<Cliente> getItems(){
        // Returns the adapter's own list object, so callers see the same list the grid and
        // searchId use.
        return adaptador.clientes;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored until a listener is set; the item comes from the parent, so it is taken
        // from the filtered list that is on screen.
        if (setClienteResult != null){
            setClienteResult.selectCliente((Cliente) parent.getItemAtPosition(position),true);
            super.dismiss();
        }
    }

    @Override
    public void addClienteResult(Cliente cliente) {
        if (setClienteResult != null){
            // The new client from ClienteAddModal is passed on with enLista false; this dialog was
            // already closed in onClick.
            setClienteResult.selectCliente(cliente, false);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // radRegistro stores 10 and any other radio stores 20, and the view is then rebuilt from
        // the stored value.
        AppConfig.setClienteTipo(getContext(), checkedId == R.id.radRegistro ? 10 : 20 );
        updateContentTipo(AppConfig.getClienteTipo(getContext()));
    }

    /**
     * Returns null when a new client was saved, the first cached client with the same email or
     * phone digits, or a Cliente with id -1 when the save failed. Phones are compared after
     * removing everything except digits and dots, so "+52 55 1234" and "52-55-1234" both become
     * "52551234" and match.
     */
    public Cliente checkSaveCliente(Cliente cliente){
        Cliente coincidencia = null;
        // If the list was never loaded, no duplicate check runs and the client goes straight to
        // saving.
        if (adaptador.clientes != null){
            if(cliente.getCorreo() == null){
                // A null email or phone is replaced with "" on the caller's own object, so the
                // compare below cannot hit a null.
                cliente.setCorreo("");
            }
            if(cliente.getTelefono() == null){
                cliente.setTelefono("");
            }
            for (Cliente c: adaptador.clientes){
                String tel1 = cliente.getTelefono().replaceAll("[^\\d.]","");
                String tel2 = c.getTelefono() == null ? "" : c.getTelefono().replaceAll("[^\\d.]","");
                if((!ValidarInput.isEmpty(cliente.getCorreo()) && !ValidarInput.isEmpty(c.getCorreo()) && cliente.getCorreo().equals(c.getCorreo()))||
                        (!ValidarInput.isEmpty(tel1) && !ValidarInput.isEmpty(tel2) && tel1.equals(tel2))){
                    coincidencia = c;
                    break;
                }
            }
        }

        if (coincidencia == null){
            boolean resp;
            if (userModo == AppConfig.VENDEDOR_MODO){
                resp = cliente.saveVendedor(getContext());
            }else {
                resp = cliente.save(getContext());
            }
            if(resp){
                // The client is added to the cache in name order; the grid shows it after the next
                // update or filter.
                adaptador.add(cliente);
            }else {
                // id -1 marks a failed save
                coincidencia = new Cliente(-1, null, null, null, null);
            }
        }
        return coincidencia;
    }

    @Override
    public void importarCliente(){

    }

    public interface SetClienteResult{
        void importCliente();
        void selectCliente(Cliente cliente, boolean enLista);
    }

    /**
     * clientes holds every loaded client; currents is what the grid shows, either that same list
     * or a filtered copy.
     */
    private class Adaptador extends BaseAdapter implements Filterable {

        private List<Cliente> clientes, currents;
        private Filtro filtro;

        /**
         * Creates the list on the first add and sorts it by name, ignoring case, after every
         * insert.
         */
        private void add(Cliente cliente) {
            if (clientes == null){
                clientes = new ArrayList<>();
            }
            clientes.add(cliente);
            Collections.sort(clientes,(o1, o2) -> o1.getNombre().compareToIgnoreCase(o2.getNombre()));
        }

        public void update() {
            // Points the grid back at the full list and drops any filter result.
            currents = clientes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return currents == null ? 0 : currents.size();
        }

        @Override
        public Object getItem(int position) {
            return currents.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids follow the order of the current list.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if(view == null){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cliente_simple,parent,false);
            }
            Cliente cliente = currents.get(position);
            ((TextView)view.findViewById(R.id.labNombre)).setText(cliente.getNombre());
            ((TextView)view.findViewById(R.id.labAlias)).setText(ValidarInput.isEmpty(cliente.getAlias()) ? getContext().getString(R.string.sin_alias) : cliente.getAlias());
            return view;
        }

        @Override
        public Filter getFilter() {
            if(filtro == null){
                // A single filter is created lazily and reused for every search.
                filtro = new Filtro();
            }
            return filtro;
        }

        private class Filtro extends Filter{

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults resultados = new FilterResults();
                // Spaces are removed only to decide whether the query is empty, so "  " shows
                // everything; matching below uses the query with its spaces, so "ana lo" must
                // appear as typed.
                String cadena = constraint == null ? "" : constraint.toString().replaceAll(" ","");
                Log.d("traza",cadena);
                if (cadena.length() == 0){
                    resultados.values = clientes;
                    resultados.count = clientes == null ? 0 : clientes.size();
                }else {
                    List<Cliente> contenedor = new ArrayList<>();
                    for (Cliente c: clientes){
                        // Matches a case-insensitive substring of either the name or the alias.
                        if(c.getNombre().toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                c.getAlias().toLowerCase().contains(constraint.toString().toLowerCase())){
                            contenedor.add(c);
                        }
                    }
                    resultados.values = contenedor;
                    resultados.count = contenedor.size();
                }

                Log.d("traza",""+resultados.count);
                return resultados;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces what the grid shows with the result list; clientes itself is left
                // unchanged.
                currents = (List<Cliente>) results.values;
                notifyDataSetChanged();
            }
        }
    }
}
