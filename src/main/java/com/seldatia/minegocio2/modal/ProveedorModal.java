/*
 * Shows a searchable grid of suppliers (Proveedor) in a dialog and hands the tapped one back to
 * the caller through SetProveedorResult. The first show(...) loads the full list on a background
 * task behind a progress dialog. Later calls reuse the list already held by the inner adapter.
 * Typing in the search box runs the adapter's Filter, which swaps the visible list without
 * touching the full one. The add button closes this dialog and opens ProveedorAddModal. A supplier
 * created there comes back through addProveedorResult, which selects it and inserts it, kept
 * sorted by name.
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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the add-modal callback and TextWatcher itself, so a new supplier and each search
 * keystroke are handled by methods of this class.
 */
public class ProveedorModal extends AlertDialog implements AdapterView.OnItemClickListener, View.OnClickListener, ProveedorAddModal.AddProveedorResult, TextWatcher {

    /**
     * Holds both the full supplier list and the currently filtered subset shown in the grid.
     */
    private final Adaptador adaptador;
    private final TextView labHint;
    private final EditText txtSearch;
    /**
     * Created once and reused for every add; its result returns through addProveedorResult because
     * onClick passes this dialog to it.
     */
    private final ProveedorAddModal proveedorAddModal;
    private final FloatingActionButton btnAdd;
    private final FloatingActionButton btnImport;
    /**
     * Cannot be cancelled by back or outside touch, so the user waits until loading finishes and
     * launch() runs.
     */
    private final ProgressDialog progressDialog;
    /**
     * Set by show(...) and null until then; item taps and new suppliers are only reported when it
     * is set.
     */
    private SetProveedorResult setProveedorResult;

    public interface SetProveedorResult
    {
        void selectProveedor(Proveedor proveedor);

        void importContact();
    }

    public ProveedorModal(Context context) {
        super(context, R.style.AlertDialogCustom);
        View view = LayoutInflater.from(context).inflate(R.layout.view_proveedor_list, null, false);
        GridView grid = (GridView) view.findViewById(R.id.list);
        adaptador = new Adaptador();
        grid.setAdapter(adaptador);
        grid.setOnItemClickListener(this);
        labHint = (TextView) view.findViewById(R.id.labHint);
        txtSearch = (EditText) view.findViewById(R.id.txtSearch);

        proveedorAddModal = new ProveedorAddModal(context);
        proveedorAddModal.buttonImportContactoVisible(false);

        btnAdd = (FloatingActionButton) view.findViewById(R.id.btnAdd);
        btnImport = (FloatingActionButton) view.findViewById(R.id.btnImportContact);
        btnAdd.setOnClickListener(this);
        btnImport.setOnClickListener(this);
        txtSearch.addTextChangedListener(this);
        // The hint joins two strings with a slash, for example "Proveedor/Empresa", because the
        // filter matches either field.
        txtSearch.setHint(String.format("%s/%s", context.getString(R.string.proveedor), context.getString(R.string.empresa)));

        this.progressDialog = new ProgressDialog(context);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setMessage(context.getString(R.string.load_info));

        setView(view);
    }

    /**
     * Fills adaptador.proveedors off the main thread, then shows the dialog from onPostExecute on
     * the main thread.
     */
    private void loadInfoTask()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Writes the full list only; currents stays untouched until launch() calls
                // update().
                adaptador.proveedors = Proveedor.getAll(getContext(), false);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                launch();
            }
        }.execute();
    }

    /**
     * Delegates to the adapter's add, which sorts but does not notify the grid; the change appears
     * on the next update() or redraw.
     */
    public void addProveedor(Proveedor proveedor)
    {
        adaptador.add(proveedor);
    }

    /**
     * Hides both floating buttons, leaving the dialog as a pick-only list.
     */
    public void hideButtons()
    {
        btnAdd.hide();
        btnImport.hide();
    }

    @Override
    public void importContact() {
    }

    /**
     * Publishes the full list to the grid, shows the dialog and sizes its window; the callers
     * reach it only after proveedors has been loaded or was already set.
     */
    private void launch()
    {
        adaptador.update();
        // The hint label appears only when there are no suppliers at all, not when a search
        // matches nothing.
        labHint.setVisibility((adaptador.proveedors == null || adaptador.proveedors.size() == 0) ? View.VISIBLE : View.GONE);
        // The window attributes are read and overwritten after show(), once the dialog window
        // exists.
        super.show();
        if (getWindow() == null)
        {
            return;
        }
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());

        // Phone-type devices (tipo_device 1) get 90% width by 80% height; others get 70% by 70%.
        // On a 1080x1920 screen the first case gives 972x1536.
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1)
        {
            lp.width = (int) ((double) getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
            lp.height = (int) ((double) getContext().getResources().getDisplayMetrics().heightPixels * 0.80);
        }
        else
        {
            lp.width = (int) ((double) getContext().getResources().getDisplayMetrics().widthPixels * 0.70);
            lp.height = (int) ((double) getContext().getResources().getDisplayMetrics().heightPixels * 0.70);
        }

        getWindow().setAttributes(lp);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Without a listener the tap does nothing and the dialog stays open.
        if (setProveedorResult != null)
        {
            // getItemAtPosition reads from the filtered currents list, so position i refers to
            // what is on screen, not to the full list.
            setProveedorResult.selectProveedor((Proveedor) adapterView.getItemAtPosition(i));
            super.dismiss();
        }
        Log.d("traza", "sfsf");
    }

    @Override
    public void addProveedorResult(Proveedor proveedor) {
        // A newly created supplier is reported as selected at once; it is added to the list only
        // when a listener exists.
        if (setProveedorResult != null)
        {
            setProveedorResult.selectProveedor(proveedor);
            adaptador.add(proveedor);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Each keystroke starts a new filter pass; Filter runs it off the main thread and
        // publishes the result on the main thread.
        adaptador.getFilter().filter(charSequence);
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    @Override
    public void onClick(View v) {

        // Both buttons dismiss this dialog first, so the next step appears alone.
        if (v.getId() == R.id.btnAdd)
        {
            super.dismiss();
            proveedorAddModal.show(this);
        }
        else if (v.getId() == R.id.btnImportContact)
        {
            super.dismiss();
            // Import is delegated entirely to the caller's listener.
            setProveedorResult.importContact();
        }

    }

    /**
     * Linear scan of the full list, ignoring any active search; returns null if nothing is loaded
     * yet or no id matches.
     */
    public Proveedor searchId(long id)
    {
        if (adaptador.proveedors == null)
        {
            return null;
        }

        for (Proveedor p : adaptador.proveedors)
        {
            if (p.getId() == id)
            {
                return p;
            }
        }

        return null;
    }

    /**
     * Each call replaces the listener, so only the latest caller receives a selection.
     */
    public void show(SetProveedorResult setProveedorResult) {

        this.setProveedorResult = setProveedorResult;
        // Clearing any earlier query fires onTextChanged, which resets the filtered view to the
        // full list.
        txtSearch.getText().clear();
        // The list is loaded only once; later shows skip the background task and go straight to
        // launch().
        if (adaptador.proveedors == null)
        {
            loadInfoTask();
        }
        else
        {
            launch();
        }
    }

    /**
     * Keeps proveedors as the full list and currents as the subset bound to the grid; both may be
     * null before the first load.
     */
    private static class Adaptador extends BaseAdapter implements Filterable
    {

        private List<Proveedor> currents;
        private List<Proveedor> proveedors;
        private Filtro filtro;

        @Override
        public int getCount() {
            return currents == null ? 0 : currents.size();
        }

        @Override
        public Object getItem(int i) {
            return currents.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; suppliers' own ids are not used here.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null)
            {
                // Inflates only when there is no recycled row to reuse.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_proveedor_simple, viewGroup, false);
            }
            Proveedor p = currents.get(i);
            ((TextView) view.findViewById(R.id.labNombre)).setText(p.getNombre());
            ((TextView) view.findViewById(R.id.labEmpresa)).setText(ValidarInput.isEmpty(p.getEmpresa()) ?
                    viewGroup.getContext().getString(R.string.sin_informacion) : p.getEmpresa());
            // Mail and phone icons use INVISIBLE rather than GONE, so every row keeps the same
            // layout width.
            view.findViewById(R.id.imgCorreo).setVisibility(ValidarInput.isEmpty(p.getCorreo()) ? View.INVISIBLE : View.VISIBLE);
            view.findViewById(R.id.imgTelefono).setVisibility(ValidarInput.isEmpty(p.getTelefono()) ? View.INVISIBLE : View.VISIBLE);

            return view;
        }

        /**
         * Points currents at the very same list object as proveedors, so later add() calls show up
         * in the grid without copying.
         */
        public void update()
        {
            currents = proveedors;
            notifyDataSetChanged();
        }

        /**
         * Creates the list on first use, so adding works even before any load.
         */
        private void add(Proveedor proveedor)
        {
            if (proveedors == null)
            {
                proveedors = new ArrayList<>();
            }

            proveedors.add(proveedor);
            // Re-sorts the whole list on every insert, case-insensitively by name.
            Collections.sort(proveedors, (o1, o2) -> o1.getNombre().compareToIgnoreCase(o2.getNombre()));
        }

        @Override
        public Filter getFilter() {

            // Created lazily and then reused for every query.
            if (filtro == null)
            {
                filtro = new Filtro();
            }

            return filtro;
        }

        private class Filtro extends Filter
        {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults results = new FilterResults();

                // Spaces are removed only to decide whether the query is blank; the matching below
                // uses the raw query text.
                String cadena = charSequence != null ? charSequence.toString().replaceAll(" ", "") : "";

                // A blank or space-only query yields the full list and its size, or a count of 0
                // when nothing is loaded.
                if (cadena.length() == 0)
                {
                    results.values = proveedors;
                    results.count = proveedors == null ? 0 : proveedors.size();
                }
                else
                {
                    List<Proveedor> list = new ArrayList<>();

                    for (Proveedor p : proveedors)
                    {
                        // Case-insensitive substring match on name or company; for example "ana"
                        // matches the name "Mariana" or the company "Banana SA".
                        if (p.getNombre().toLowerCase().contains(charSequence.toString().toLowerCase()) ||
                                p.getEmpresa().toLowerCase().contains(charSequence.toString().toLowerCase()))
                        {
                            list.add(p);
                        }
                    }


                    results.values = list;
                    results.count = list.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the main thread and replaces the visible list with the filter's output.
                currents = (List<Proveedor>) filterResults.values;
                notifyDataSetChanged();
            }
        }
    }

}
