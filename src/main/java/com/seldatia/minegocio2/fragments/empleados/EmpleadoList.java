/*
 * Shows the business's employees in a searchable grid and lets the user open one, add one, import
 * one from a phone contact, or export the full list as a CSV file. Loading runs in LoadInfoTask,
 * which first purges attendance records older than twelve months and payroll history, then hands
 * the list to Adapter.update. The adapter keeps two lists: empleadosRef is the full list, used for
 * export and as the filter's source, while empleados is what the grid shows. The activity field
 * exists only between onAttach and onDetach. A load cancelled in onPause is restarted in onResume
 * while the load indicator still reports loading.
 */
package com.seldatia.minegocio2.fragments.empleados;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.EmpleadoAddModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Asistencia;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.controllers.EmpleadoController;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImportarContactoAgenda;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class EmpleadoList extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, EmpleadoAddModal.AddEmpleadoResult {
    /**
     * Item id of the export menu entry; it is also passed as that entry's order in
     * onCreateOptionsMenu.
     */
    private final int EXPORTAR_MENU = 200;
    private Activity activity;
    private ActionBar actionBar;
    private Menu menu;
    /**
     * Created in onViewCreated, so callbacks such as addEmpleadoResult and onActivityResult assume
     * the view already exists.
     */
    private Adapter adapter;
    private EmpleadoAddModal empleadoAddModal;
    private IndicadorLoadView indicadorLoadView;
    /**
     * The load task currently running, or null once onPause has cancelled it.
     */
    private LoadInfoTask loadInfoTask;
    private ProgressDialog progressDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // The cast assumes the host activity is MainActivity; any other host throws
        // ClassCastException here.
        actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.empleados);
            actionBar.setSubtitle("");
        }
        empleadoAddModal = new EmpleadoAddModal(activity);
        // The dialog cannot be cancelled or touched away, so it stays up until the export task's
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_empleado_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridClientes = view.findViewById(R.id.gridClientes);
        // The adapter is assigned before loadInfoTask starts, because the task's onPostExecute
        // writes into it.
        gridClientes.setAdapter(adapter = new Adapter());
        gridClientes.setOnItemClickListener(this);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        loadInfoTask();
    }

    @Override
    public void onPause() {
        if (loadInfoTask != null) {
            // AsyncTask skips onPostExecute for a cancelled task, so finishLoad is never called
            // and the indicator keeps reporting loading; onResume depends on that to restart the
            // load.
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts only a load that was interrupted; a finished load leaves isLoading false and is
        // not repeated.
        if (loadInfoTask == null && indicadorLoadView.isLoading())
            loadInfoTask();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, DetailActivity.class);
        // The same number serves as the extra and as the request code, and onActivityResult
        // reloads the list when that request returns RESULT_OK.
        intent.putExtra("fragment", 226);
        intent.putExtra("empleado", (Empleado)parent.getItemAtPosition(position));
        startActivityForResult(intent, 226);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            collapseSearchView();
            empleadoAddModal.show(this);
        }
    }

    @Override
    public void addEmpleadoResult(Empleado empleado) {
        // Called back by EmpleadoAddModal after it creates an employee.
        adapter.add(empleado);
    }

    @Override
    public void importarEmpleado() {
        IntentComun.importContact(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 220) {
                // A result with no contact URI cannot be read, so the user gets a toast and
                // nothing is added.
                if (data == null || data.getData() == null) {
                    Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
                    return;
                }
                ImportarContactoAgenda importarContactoAgenda = new ImportarContactoAgenda(activity, data.getData());
                Empleado empleado = importarContactoAgenda.getEmpleado();
                // A null employee from the contact reader is dropped silently.
                if (empleado != null)
                    adapter.add(empleado);
                return;
            }
            if (requestCode == 226) {
                // Skips the reload while a load is already running, so two tasks do not race to
                // fill the adapter.
                if (!indicadorLoadView.isLoading()) {
                    collapseSearchView();
                    loadInfoTask();
                }
                return;
            }
        }
    }

    private void loadInfoTask() {
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result is checked. The action that needed the permission is retried
        // only when it was granted.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 220)
                IntentComun.importContact(this);
            else if (requestCode == 2323)
                exportTask();
        }
    }

    private void collapseSearchView() {
        if (menu != null) {
            menu.findItem(R.id.action_search).collapseActionView();
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Kept for collapseSearchView; until this runs, menu is null and collapsing does nothing.
        this.menu = menu;
        inflater.inflate(R.menu.menu_search_filtro, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setFocusable(false);
        searchView.setQueryHint(String.format("%s/%s", getString(R.string.nombre), getString(R.string.clave)));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filtering runs asynchronously on every keystroke, and Filtro.publishResults
                // swaps the shown list.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        // The shared menu resource brings a filter item that this screen drops, and an icon-only
        // export item takes its place.
        menu.removeItem(R.id.action_filtro);
        menu.add(0, EXPORTAR_MENU, 200, "").setIcon(R.drawable.cloud_upload_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == EXPORTAR_MENU) {
            // The check uses the full list rather than the filtered one, so an active search never
            // shrinks the export.
            if (adapter.empleadosRef == null || adapter.empleadosRef.size() < 1)
                Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2323);
            else
                exportTask();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void exportTask() {
        new AsyncTask<Void, Void, File>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                // Any exception while writing the CSV becomes a null file, which onPostExecute
                // reports as an alert.
                try {
                    return new CSVManager(activity).exportarEmpleados(adapter.empleadosRef);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                    return;
                }
                FileModal modal = new FileModal(activity, true);
                modal.show(activity, 10, file, String.format("%s: %s", getString(R.string.empleados), getString(R.string.formato_csv)));
            }
        }.execute();
    }

    /**
     * Cleans old data and reads all employees off the main thread, then fills the adapter and sets
     * the subtitle to the count.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Empleado>> {

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected List<Empleado> doInBackground(Void... voids) {
            // The cutoff is the current time moved back twelve months, formatted by FechaFormato
            // before being passed to Asistencia.cleanTime.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MONTH, -12);
            FechaFormato fechaFormato = FechaFormato.getInstance();
            Asistencia.cleanTime(activity, fechaFormato.getFormatoSimple(calendar));

            EmpleadoController empleadoController = new EmpleadoController(activity);
            empleadoController.cleanHistoricoNomina();
            return empleadoController.getAll();
        }

        @Override
        protected void onPostExecute(List<Empleado> empleados) {
            // finishLoad runs first; update then shows the indicator view again if the list came
            // back null or empty.
            indicadorLoadView.finishLoad();
            adapter.update(empleados);
            if (actionBar != null)
                actionBar.setSubtitle(String.format("#%s", empleados == null ? 0 : empleados.size()));
        }
    }

    /**
     * Backs the grid. getCount, getItem and getView read only the shown list, while add and the
     * filter work from empleadosRef.
     */
    private class Adapter extends BaseAdapter implements Filterable {
        private List<Empleado> empleadosRef, empleados;
        private Filtro filtro;

        private void update(List<Empleado> empleados)
        {
            // Both fields point to the same list, so any search result shown before the reload is
            // replaced by the full list.
            this.empleados = this.empleadosRef = empleados;
            notifyDataSetChanged();
            indicadorLoadView.setVisibility(empleados == null || empleados.size() == 0 ? View.VISIBLE : View.GONE);
        }

        private void add(Empleado empleado)
        {
            // Adding guarantees at least one item, so the empty or loading indicator is hidden.
            indicadorLoadView.setVisibility(View.GONE);
            if (empleadosRef == null) {
                empleadosRef = new ArrayList<>();
            }
            empleadosRef.add(empleado);
            // The sort uses String.compareTo, which is case-sensitive: names "beto", "Ana" and
            // "Carlos" end up ordered "Ana", "Carlos", "beto".
            Collections.sort(empleadosRef, (empleado1, empleado2) -> empleado1.getNombre().compareTo(empleado2.getNombre()));
            if (actionBar != null)
                actionBar.setSubtitle(String.format("#%s", empleadosRef == null ? 0 : empleadosRef.size()));
            // The grid goes back to the full list after an add, even if a search filter was
            // active.
            this.empleados = empleadosRef;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return empleados == null ? 0 : empleados.size();
        }

        @Override
        public Object getItem(int position) {
            return empleados.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so ids change whenever the shown list is filtered or
            // re-sorted.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, and every field below is reset so no value carries over
            // from the previous employee.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empleado, parent, false);
            Empleado empleado = empleados.get(position);
            ((TextView)convertView.findViewById(R.id.labNombre)).setText(empleado.getNombre());
            ((TextView)convertView.findViewById(R.id.labPuesto)).setText(ValidarInput.isEmpty(empleado.getPuesto()) ?
                    getString(R.string.sin_informacion) : empleado.getPuesto());
            // Each icon is shown only when its field is non-empty according to
            // ValidarInput.isEmpty.
            convertView.findViewById(R.id.iconTelefono).setVisibility(ValidarInput.isEmpty(empleado.getTelefono()) ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.iconCorreo).setVisibility(ValidarInput.isEmpty(empleado.getCorreo()) ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.iconDireccion).setVisibility(ValidarInput.isEmpty(empleado.getDireccion()) ? View.GONE : View.VISIBLE);
            convertView.findViewById(R.id.iconInfo).setVisibility(ValidarInput.isEmpty(empleado.getInfo()) ? View.GONE : View.VISIBLE);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter is created lazily and reused for every query.
            if (filtro == null)
                filtro = new Filtro();
            return filtro;
        }

        private class Filtro extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                // A query made only of spaces counts as empty: "  " with the spaces removed has
                // length 0, so the full list is returned.
                if (constraint.toString().replaceAll(" ", "").length() == 0) {
                    filterResults.values = empleadosRef;
                    filterResults.count = empleadosRef == null ? 0 : empleadosRef.size();
                } else {

                    // The match is a case-insensitive substring test on the name only. For
                    // example, "an" matches "Ana" and "Juan" but not "Luis".
                    String filtro = constraint.toString().toLowerCase();
                    List<Empleado> filtrados = new ArrayList<>();
                    for (Empleado c : empleadosRef) {
                        if (c.getNombre().toLowerCase().contains(filtro))
                            filtrados.add(c);
                    }
                    filterResults.values = filtrados;
                    filterResults.count = filtrados.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The result replaces the shown list, also when nothing matches.
                empleados = (List<Empleado>) results.values;
                // An empty result invalidates the data set instead of just notifying a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
