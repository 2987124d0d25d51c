/*
 * Shows Merma records in a grid and lets the user filter them, open or add one, and export them to
 * CSV. Every load goes through loadInfoTask, which runs a LoadInfoTask in the background with a
 * ContentValues filter code: 1010 for recent records, 1020 for one date, 1030 for one product. The
 * filter modal, the date picker and the product modal all end in that one call. The last filter is
 * kept in contentValues so that coming back from the detail screen reloads the same view. Export
 * writes either the rows on screen or an interval query (code 1040) to a CSV file, once the
 * storage permission is granted, and then hands the file to FileModal.
 */
package com.seldatia.minegocio2.fragments.inventario.merma;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.FiltroModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modelo.Merma;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.controllers.MermaController;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The fragment is the listener for the add button, grid taps, product selection, date selection
 * and interval selection, so each of those inputs returns here.
 */
public class MermaList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        ProductoByCategoriaModal.OnSelectProducto, DatePickerDialog.OnDateSetListener, IntervaloModal.OnSelectIntervaloListener{
    private Activity activity;
    private ActionBar actionBar;
    private MermaController mermaController;
    private IndicadorLoadView indicadorLoadView;
    private Adaptador adaptador;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private FiltroModal filtroModal;
    /**
     * Last filter given to a LoadInfoTask. The same object is passed back in when onActivityResult
     * restores the previous view, and it gets a "tipo" entry added during the load.
     */
    private ContentValues contentValues;
    private FechaFormato fechaFormato;
    private DatePickerDialog datePickerDialog;
    private NumeroFormato numeroFormato;
    private String moneda;
    private ProgressDialog progressDialog;
    private IntervaloModal intervaloModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Product type taken from the "producto" argument, defaulting to 10. It is given to the
     * product modal, to the add screen and, as "tipo", to every query.
     */
    private int tipoProducto;
    /**
     * Id of the export menu item, which is added in code rather than inflated from the menu
     * resource.
     */
    private final int EXPORT_OPTION = 300;
    /**
     * When true, row totals use the average cost instead of the plain cost. The product modal is
     * given the same setting.
     */
    private boolean usingCostoPromedio;
    /**
     * Most recent load. onPause cancels it and sets it to null, and onResume treats null plus a
     * still-loading indicator as an interrupted load.
     */
    private LoadInfoTask loadInfoTask;

    /**
     * Factory that stores the product type under "producto", which onCreateView reads back with
     * the same default handling.
     */
    public static MermaList getInstance(int producto){
        MermaList mermaList = new MermaList();
        Bundle bundle = new Bundle();
        bundle.putInt("producto",producto);
        mermaList.setArguments(bundle);
        return mermaList;
    }

    public MermaList() {}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept as an Activity until onDetach clears it, and all dialogs and
        // controllers are built on it.
        try{
            this.activity = (Activity) context;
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
        setHasOptionsMenu(true);
        // The cast assumes the host is DetailActivity; any other host throws ClassCastException
        // here.
        actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.merma);
        }
        // With no arguments, or no "producto" key, the type falls back to 10.
        tipoProducto = getArguments()==null?10:getArguments().getInt("producto",10);
        productoByCategoriaModal = new ProductoByCategoriaModal(activity,tipoProducto);
        productoByCategoriaModal.setSelectDimiss(true);
        mermaController = new MermaController(activity);
        // Option 0 goes back to the recent list (1010). Option 1 opens the product picker, whose
        // choice arrives in SetOnSelectProducto. Option 2 opens the date picker, whose choice
        // arrives in onDateSet.
        filtroModal = new FiltroModal(activity,R.array.filtro_merma,(dialog, which) -> {
            switch (which){
                case 0:
                    ContentValues values = new ContentValues();
                    values.put("filtro", 1010);
                    loadInfoTask(values);
                    break;
                case 1:
                    productoByCategoriaModal.show(MermaList.this);
                    break;
                // datePickerDialog is assigned further down this method, but the lambda only runs
                // on a user tap after onCreateView has returned, so it is set by then.
                case 2:datePickerDialog.show();
                    break;
            }
        });
        filtroModal.setTitle(R.string.filtro);
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(activity,this,
                calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        // Pushing hour, minute, second and millisecond to their maximums makes the upper limit the
        // very end of today, so today can still be picked.
        calendar.set(Calendar.HOUR_OF_DAY,calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE,calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND,calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,calendar.getMaximum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        // The lower limit is three months back at the start of that day. Calendar.add clamps the
        // day when needed, so the 31st becomes the 30th if the earlier month has only 30 days.
        calendar.add(Calendar.MONTH,-3);
        calendar.set(Calendar.HOUR_OF_DAY,calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE,calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND,calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // The dialog cannot be dismissed by the user. It is shown only while an export runs and is
        // closed in that task's onPostExecute.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        intervaloModal = new IntervaloModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        usingCostoPromedio = AppConfig.getUsingCostoPromedio(activity);
        productoByCategoriaModal.setUsingCostoPromedio(usingCostoPromedio);
        return inflater.inflate(R.layout.fragment_merma_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridMerma);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        // The adapter is created before the first load because LoadInfoTask.onPostExecute writes
        // its results into it.
        gridView.setAdapter(adaptador = new Adaptador());
        gridView.setOnItemClickListener(this);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);
        // The first load always shows the recent list (1010).
        ContentValues values = new ContentValues();
        values.put("filtro", 1010);
        loadInfoTask(values);
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask does not run onPostExecute, so the indicator stays in its loading
        // state. onResume relies on that state.
        if (loadInfoTask!=null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The load restarts only if the earlier one was cancelled before it finished, and it
        // always uses 1010, whatever filter was active before.
        if(loadInfoTask == null && indicadorLoadView.isLoading()){
            ContentValues values = new ContentValues();
            values.put("filtro", 1010);
            loadInfoTask(values);
        }
    }

    @Override
    public void onClick(View v) {
        // 216 is both the "fragment" extra that picks the add screen in DetailActivity and the
        // request code that onActivityResult checks.
        if(v.getId() == R.id.btnAdd){
            Intent intent = new Intent(getActivity(),DetailActivity.class);
            intent.putExtra("producto",tipoProducto);
            intent.putExtra("fragment", 216);
            startActivityForResult(intent, 216);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity,DetailActivity.class);
        // The tapped record is sent to DetailActivity with request code 217, which opens the
        // existing entry.
        intent.putExtra("merma", (Merma) parent.getItemAtPosition(position));
        intent.putExtra("fragment", 217);
        startActivityForResult(intent, 217);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive while a load is running are dropped so two loads don't overlap.
        // resultCode is never read, so even a cancelled edit triggers a reload.
        if(indicadorLoadView.isLoading()) return;
        // After an add, the view goes back to the recent list. After anything else, the last
        // filter is run again; for example, a product filter (1030) stays on that product.
        if(requestCode == 216){
            ContentValues values = new ContentValues();
            values.put("filtro", 1010);
            loadInfoTask(values);
        }else if(contentValues!=null && contentValues.containsKey("filtro")){
            // The stored ContentValues is reused as is; its earlier "tipo" entry is simply
            // overwritten during the next load.
            loadInfoTask(contentValues);
        }else{
            ContentValues values = new ContentValues();
            values.put("filtro", 1010);
            loadInfoTask(values);
        }
    }

    @Override
    public void SetOnSelectProducto(Producto producto) {
        ContentValues values = new ContentValues();
        values.put("filtro",1030);
        values.put("id",producto.getId());
        values.put("nombre",producto.getNombre());
        loadInfoTask(values);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        ContentValues values = new ContentValues();
        values.put("filtro",1020);
        values.put("fecha",fechaFormato.getFormatDateSimple(new GregorianCalendar(year,month,dayOfMonth)));
        loadInfoTask(values);
    }

    @Override
    public void selectIntervaloListener(Calendar calendarI, Calendar calendarF) {
        ContentValues values = new ContentValues();
        values.put("filtro",1040);
        values.put("fecha_inicial",fechaFormato.getFormatDateSimple(calendarI));
        values.put("fecha_final",fechaFormato.getFormatDateSimple(calendarF));
        values.put("tipo",tipoProducto);
        exportTask(values);
    }

    /**
     * The task is stored so that onPause can cancel it. Its constructor also stores values in
     * contentValues.
     */
    private void loadInfoTask(ContentValues values){
        loadInfoTask = new LoadInfoTask(values);
        loadInfoTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The shared search/filter menu is reused with the search item removed, and the export
        // item is added with id 300 at order 10 as an icon that is always shown.
        inflater.inflate(R.menu.menu_search_filtro,menu);
        menu.removeItem(R.id.action_search);
        menu.add(0,EXPORT_OPTION,10,"").setIcon(R.drawable.cloud_upload_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
    /**
     * A null values exports the list the adapter already holds. Otherwise the controller runs a
     * fresh query with those values.
     */
    private void exportTask(final ContentValues values){
        new AsyncTask<Void,Void, File>(){
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try{
                    // Any exception becomes a null file, which onPostExecute shows as a load error
                    // alert.
                    return new CSVManager(activity).exportarMermas(values==null?adaptador.mermas:mermaController.getAll(values));
                }catch (Exception e){
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                // The progress dialog is closed before the result is shown, whether or not the
                // export succeeded.
                progressDialog.dismiss();
                if(file==null) Mensaje.alert(activity,R.string.error_cargar_info,null);
                else new FileModal(activity,true)
                        .show(activity,10,file,String.format("%s: %s",getString(R.string.merma),getString(R.string.formato_csv)));

            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1130 matches the request made from the export menu item. Only one permission is asked
        // for, so only the first result is checked, and a denial does nothing.
        if(1130==requestCode && grantResults.length>0){
            if(grantResults[0]==PackageManager.PERMISSION_GRANTED) exportOption();
        }
    }
    private void exportOption(){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Option 0 exports the rows on screen. Option 1 opens the interval picker, whose choice
        // arrives in selectIntervaloListener.
        builder.setItems(new String[]{getString(R.string.select_actual), getString(R.string.select_intervalo)}, (dialog, which) -> {
            switch (which){
                case 0:
                    // The check is needed because exportTask(null) would otherwise write the
                    // adapter's empty or null list.
                    if(adaptador.mermas==null || adaptador.mermas.size()<1){
                        Toast.makeText(activity,R.string.sin_informacion_exportar,Toast.LENGTH_SHORT).show();
                        return;
                    }
                    exportTask(null);
                    break;
                case 1:
                    intervaloModal.show(this);
                    break;
            }

        });
        builder.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation closes the whole host activity, not just this fragment.
        if(item.getItemId() == android.R.id.home){
            activity.finish();
        } else if(item.getItemId() == R.id.action_filtro){
            filtroModal.show();
        } else if(item.getItemId() == EXPORT_OPTION){
            // Without the permission, the request is made first and the export continues in
            // onRequestPermissionsResult once it is granted.
            if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1130);
            else exportOption();
        } else return super.onOptionsItemSelected(item);
        // Returns true only for the items handled above; anything else goes to the superclass.
        return true;
    }

    /**
     * Holds the list from the last load, replacing it in full on each update. Item ids are just
     * positions.
     */
    private class Adaptador extends BaseAdapter{
        private List<Merma> mermas;
        @Override
        public int getCount() {
            // A null list counts as empty, which covers the time before the first load and a query
            // that returns null.
            return mermas==null?0:mermas.size();
        }

        @Override
        public Object getItem(int position) {
            return mermas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        public void update(List<Merma> mermas){
            this.mermas = mermas;
            notifyDataSetChanged();
            // An empty result shows the indicator view; onPostExecute sets its text right after
            // this call according to the filter.
            indicadorLoadView.setVisibility(mermas==null||mermas.size()==0?View.VISIBLE:View.GONE);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every field below is set again each time, so a reused row never
            // keeps values from an earlier record.
            if(convertView == null) convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_merma,parent,false);
            // A missing key or unit, and an empty info text, are shown as placeholder strings. The
            // total is quantity times the chosen cost, so 3 at 12.5 shows the currency symbol
            // followed by the formatted 37.5.
            Merma merma = mermas.get(position);
            ((TextView)convertView.findViewById(R.id.labFecha)).setText(fechaFormato.formatSimpleShow(merma.getFecha()));
            ((TextView)convertView.findViewById(R.id.labClave)).setText(merma.getClave()==null?getString(R.string.sin_clave):merma.getClave());
            ((TextView)convertView.findViewById(R.id.labUnidad)).setText(merma.getUnidad()==null?getString(R.string.sin_unidad):merma.getUnidad());
            ((TextView)convertView.findViewById(R.id.labNombre)).setText(merma.getNombre());
            ((TextView)convertView.findViewById(R.id.labInfo)).setText(merma.getInfo().equals("")?getString(R.string.sin_informacion):merma.getInfo());
            ((TextView)convertView.findViewById(R.id.labCantidad))
                    .setText(String.format("#%s",numeroFormato.formatoShow(merma.getCantidad())));
            ((TextView)convertView.findViewById(R.id.labTotal)).setText(
                    String.format("%s%s",moneda
                            ,numeroFormato.formatoShow(
                            merma.getCantidad()*(usingCostoPromedio?merma.getCostoPromedio():merma.getCosto())
                    )
            ));
            ImageView imageView = convertView.findViewById(R.id.imgProducto);
            // When no image file is found, the bitmap is cleared and the view hidden, so a
            // recycled row does not show the previous product's picture.
            File file = ImageTools.getItem(parent.getContext(),merma.getNameImg(),2);
            if(file==null) {
                imageView.setImageBitmap(null);
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setImageURI(Uri.fromFile(file));
                imageView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
    /**
     * Each run first purges old records, then queries with the given filter, and in onPostExecute
     * fills the grid and sets the subtitle and empty-list text for that filter.
     */
    private class LoadInfoTask extends AsyncTask<Void,Void,List<Merma>> {
        private final ContentValues values;
        LoadInfoTask(ContentValues values){
            // The filter is recorded when the task is built, before it runs, so even a load
            // cancelled in onPause leaves it available to onActivityResult.
            contentValues = values;
            this.values = values;
        }
        @Override
        protected void onPreExecute() {
            // The indicator's loading state is what onResume and onActivityResult check to see
            // whether a load is in progress.
            indicadorLoadView.load();
        }

        @Override
        protected List<Merma> doInBackground(Void... voids) {
            //Limpia las mermas usando como corte la fecha de hace 24 meses
            Calendar calendar = Calendar.getInstance();
            // The cutoff is 24 months before now, and the purge runs on every load, before the
            // query.
            calendar.add(Calendar.MONTH,-24);
            mermaController.clean(fechaFormato.getFormatoSimple(calendar));
            // "tipo" is added on the background thread to the same object that contentValues
            // refers to.
            values.put("tipo",tipoProducto);
            return mermaController.getAll(values);
        }

        @Override
        protected void onPostExecute(List<Merma> mermas) {
            // The loading state ends before the update, and the update decides whether the
            // indicator stays visible.
            indicadorLoadView.finishLoad();
            adaptador.update(mermas);
            // Filter 1040 is never loaded here, so only the three codes below occur. The switch
            // has no default, so any other code would leave the subtitle unchanged.
            switch (values.getAsInteger("filtro")){
                case 1030:
                    // The subtitle shows the product name that SetOnSelectProducto stored.
                    actionBar.setSubtitle(String.format("%s: %s",getString(R.string.producto),values.getAsString("nombre")));
                    indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                    break;
                case 1020:
                    actionBar.setSubtitle(String.format("%s: %s",getString(R.string.fecha),values.getAsString("fecha")));
                    indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                    break;
                case 1010:
                    actionBar.setSubtitle(R.string.ultimos_movimientos);
                    // On the recent list, an empty result shows a hint to add a record instead of
                    // the no-match text that the filtered views use.
                    indicadorLoadView.setText(getString(R.string.press_add));
            }
        }
    }
}
