/*
 * Shows a grid of recent inventory modifications, each row with an item image, key, name, info
 * text and date. onViewCreated starts a background task that calls MovimientoInventario.clean and
 * then getAll with the application context, while a progress dialog blocks the screen until the
 * list reaches the adapter. onDestroyView cancels the task and dismisses the dialog so neither
 * acts on a view that is gone. The options menu adds an instructions alert, and the up button
 * finishes the host activity.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.MovimientoInventario;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;

import java.io.File;
import java.util.List;

public class InventarioModificacionReporte extends Fragment {

    private Activity activity;
    private Adaptador adaptador;
    private ProgressDialog progressDialog;
    /**
     * Kept in a field so onDestroyView can cancel the load started by loadInfo.
     */
    private AsyncTask<Void, Void, List<MovimientoInventario>> task;

    private final int INFO_MENU = 400;

    public InventarioModificacionReporte() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            this.activity = (Activity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // The host is cast to DetailActivity for its support action bar; the title and subtitle
        // are fixed for this report.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.modificacion_inventario);
            actionBar.setSubtitle(R.string.ultimos_movimientos);
        }

        // The dialog cannot be dismissed by back or an outside touch, so only onPostExecute or
        // onDestroyView closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        return inflater.inflate(R.layout.fragment_inventario_modificacion_reporte, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = (GridView) view.findViewById(R.id.list);
        gridView.setAdapter(adaptador = new Adaptador());

        loadInfo();
    }

    @Override
    public void onDestroyView() {
        if (task != null) {
            // cancel(false) lets doInBackground run to its end but skips onPostExecute, so the
            // adapter is not updated after the view is destroyed.
            task.cancel(false);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    private void loadInfo(){
        // This task is kept so it can be cancelled when the view is destroyed.
        final Context context = activity.getApplicationContext();
        // The background work uses the application context captured above instead of the activity
        // field, which onDetach sets to null.
        task = new AsyncTask<Void, Void, List<MovimientoInventario>>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<MovimientoInventario> doInBackground(Void... voids) {
                // clean runs before getAll on the same background thread, so the returned list is
                // read after the cleanup.
                MovimientoInventario.clean(context);
                return MovimientoInventario.getAll(context);
            }

            @Override
            protected void onPostExecute(List<MovimientoInventario> movimientoInventarios) {
                // The dialog is dismissed before the grid is filled; a null list shows as an empty
                // grid.
                progressDialog.dismiss();
                adaptador.update(movimientoInventarios);
            }
        };
        task.execute();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, INFO_MENU, INFO_MENU, "").setIcon(R.drawable.help_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()){
            case android.R.id.home:
                activity.finish();
                return true;
            case INFO_MENU:
                // This case breaks instead of returning, so after the alert the method returns the
                // superclass result for this item.
                Mensaje.alert(activity, R.string.ins_reprote_modificacion_inv, null);
                break;

        }


        return super.onOptionsItemSelected(menuItem);
    }


    private class Adaptador extends BaseAdapter{
        /**
         * Null counts as empty, for which getCount returns 0.
         */
        private List<MovimientoInventario> items;

        private void update(List<MovimientoInventario> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if(view == null){
                // Inflated with the grid as parent for layout params but not attached, as the
                // adapter must return an unattached view.
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_modificado, viewGroup, false);
            }

            MovimientoInventario inventario = items.get(position);

            ImageView img = (ImageView) view.findViewById(R.id.img);
            // Looks up an image file named from the item value with an "img_" prefix; when none is
            // found the default product drawable is shown, so a recycled row never keeps the
            // previous row's image.
            File file = ImageTools.getItem(activity, String.format("img_%s", inventario.getItem()), 2);
            if(file == null){
                img.setImageResource(R.drawable.ic_producto_default);
            }else{
                img.setImageURI(Uri.fromFile(file));
            }

            ((TextView) view.findViewById(R.id.labClave)).setText(ValidarInput.isEmpty(inventario.getClave()) ? getString(R.string.sin_clave) : inventario.getClave());
            ((TextView) view.findViewById(R.id.labNombre)).setText(ValidarInput.isEmpty(inventario.getNombre()) ? "..." : inventario.getNombre());
            ((TextView) view.findViewById(R.id.labInfo)).setText(inventario.getInfo());
            ((TextView) view.findViewById(R.id.labFecha)).setText(inventario.getFecha());

            return view;
        }
    }
}
