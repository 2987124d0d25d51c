/*
 * Shows a history report for one item over a date range. A picker chosen by the tipo argument lets
 * the user select an item, and that selection is stored as the current item. A background task
 * then sends the item id and the formatted range to ReporteController.getPersonByProducto. The
 * task uses the result to fill the header, the client and supplier totals with their horizontal
 * lists, and the mermas figures. The title, menu icon, picker and visible cards all branch on the
 * same tipo codes 530 to 533. The host must be a DetailActivity, and onCreateView must run before
 * any selection so that the formatters, controller and range modal exist.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.app.Activity;
import android.content.ContentValues;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.ItemModal;
import com.seldatia.minegocio2.modal.ManufacturaByCategoriaModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class ItemHistorialReporte extends Fragment implements ProductoByCategoriaModal.OnSelectProducto, ItemModal.OnSelectItem, ManufacturaByCategoriaModal.OnSelectProducto{

    /**
     * Menu item ids, each also passed as the item's order, so the date button (400) sorts before
     * the search button (500).
     */
    private final int BUSCAR_MENU=500;
    private final int FECHA_MENU=400;
    private final int PDF_MENU=300;
    private final static String TAG="tag";
    private NumeroFormato numeroFormato;
    /**
     * Currency symbol from AppConfig, placed between each label's prefix string and its formatted
     * number.
     */
    private String simbolo;
    private Activity activity;
    private ImageView img;
    private AdaptadorPerson adaptadorClientes, adaptadorProveedor;
    /**
     * Report kind read from the arguments in onCreate; the values 530 to 533 pick the title, menu
     * icon, picker and visible cards.
     */
    private int tipo;
    private IndicadorLoadView indicadorLoadView;
    private TextView labNombre;/**Nombre del producto*/
    private TextView labUnidad;/**Unidad del producto*/
    private TextView labClave;/**Clave del producto*/
    private TextView labFecha;/**Rango de fecha*/
    private TextView labCantidad;
    private TextView labTotal;
    private TextView labGanancia;
    private TextView labCantidad2;
    private TextView labTotal2;
    private TextView labCantidad3;
    private TextView labTotal3;
    private FechaFormato fechaFormato;/**Util para formato de fecha*/
    /**
     * Current selection, shared by the three selection callbacks and the date menu; it stays null
     * until the first pick, and the date menu does nothing while it is null.
     */
    private Item item;
    private ReporteController reporteController;
    /**
     * Holds the current date range; every task launch reads its start and end from this modal's
     * getters.
     */
    private IntervaloModal intervaloModal;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ItemModal servicioModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;

    public ItemHistorialReporte(){

    }

    /**
     * Crear un nueva Instancia de este fragmento
     *
     * @param tag identificador, indicar el tipo de reporte
     *
     * @see Item
     * */
    public static ItemHistorialReporte newInstance(int tag){
        // The tag is stored under the key TAG, which onCreate reads back into tipo.
        ItemHistorialReporte fragment = new ItemHistorialReporte();
        Bundle bundle=new Bundle();
        bundle.putInt(TAG, tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context must be an Activity; onCreate later also casts it to DetailActivity to
            // reach the support action bar.
            activity=(Activity)context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to a host it is no longer attached to.
        activity=null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the tag argument the report has no kind to show, so the host activity is asked
        // to finish.
        if(getArguments()==null || !getArguments().containsKey(TAG)){
            activity.finish();
        }
        setHasOptionsMenu(true);
        tipo=getArguments().getInt(TAG);

        // Titles are set only for the four known codes; any other tipo leaves the current title in
        // place.
        ActionBar actionBar=(((DetailActivity)activity).getSupportActionBar());
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            switch (tipo){
                case 530:
                    actionBar.setTitle(R.string.producto);
                    break;
                case 531:
                    actionBar.setTitle(R.string.materia_prima);
                    break;
                case 532:
                    actionBar.setTitle(R.string.servicio);
                    break;
                case 533:
                    actionBar.setTitle(R.string.manufactura);
                    break;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // These helpers are built here, before the view exists and before any picker can call
        // back, because each task launch uses intervaloModal, fechaFormato, numeroFormato, simbolo
        // and reporteController.
        intervaloModal=new IntervaloModal(activity);
        intervaloModal.setLimitTime(-24);
        fechaFormato=FechaFormato.getInstance();/**Obtener instancia de la clase*/
        simbolo= AppConfig.getMoneda(activity);
        numeroFormato=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        reporteController =new ReporteController(activity);
        return inflater.inflate(R.layout.fragment_item_historial_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        /**Indicador de progreso*/
        indicadorLoadView=(IndicadorLoadView)view.findViewById(R.id.indicadorLoad);
        labNombre=(TextView)view.findViewById(R.id.labNombre);
        labUnidad=(TextView)view.findViewById(R.id.labUnidad);
        labClave=(TextView)view.findViewById(R.id.labClave);
        labFecha=(TextView)view.findViewById(R.id.labFecha);
        labCantidad=(TextView)view.findViewById(R.id.labCantidad);
        labTotal=(TextView)view.findViewById(R.id.labTotal);
        labGanancia =(TextView)view.findViewById(R.id.labGanancia);
        labCantidad2=(TextView)view.findViewById(R.id.labCantidad2);
        labTotal2=(TextView)view.findViewById(R.id.labTotal2);
        labCantidad3=(TextView)view.findViewById(R.id.labCantidad3);
        labTotal3=(TextView)view.findViewById(R.id.labTotal3);
        img=(ImageView)view.findViewById(R.id.img);
        CardView contentCompras=(CardView)view.findViewById(R.id.contentCompras);
        CardView contentMerma=(CardView)view.findViewById(R.id.contentMerma);
        // The indicator stays visible with a prompt built from the seleccione and producto strings
        // until the first load hides it.
        indicadorLoadView.load();
        indicadorLoadView.finishLoad();
        indicadorLoadView.setText(String.format("%s %s", getString(R.string.seleccione), getString(R.string.producto)));

        /**Lista de clientes*/
        RecyclerView listClientes=(RecyclerView)view.findViewById(R.id.listClientes);
        // The client list shows each row's ganancia; the supplier list below is built with false
        // and hides it.
        adaptadorClientes=new AdaptadorPerson(true);
        listClientes.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        listClientes.setAdapter(adaptadorClientes);

        /**Lista de proveedores*/
        RecyclerView listProveedor=(RecyclerView)view.findViewById(R.id.listProveedor);
        adaptadorProveedor=new AdaptadorPerson(false);
        listProveedor.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        listProveedor.setAdapter(adaptadorProveedor);

        // The picker opens as soon as the view exists, with this fragment as listener, so choosing
        // an item goes straight to a selection callback that starts the load; types 532 and 533
        // hide the purchases and mermas cards and keep only the client section.
        switch (tipo){
            case 530:
                productoByCategoriaModal=new ProductoByCategoriaModal(activity, 10);
                productoByCategoriaModal.setShowPrecioVenta(true);
                productoByCategoriaModal.setSelectDimiss(true);
                productoByCategoriaModal.show(this);
                break;
            case 531:
                productoByCategoriaModal=new ProductoByCategoriaModal(activity, 15);
                productoByCategoriaModal.setShowPrecioVenta(false);
                productoByCategoriaModal.setSelectDimiss(true);
                productoByCategoriaModal.show(this);
                break;
            case 532:
                contentCompras.setVisibility(View.GONE);
                contentMerma.setVisibility(View.GONE);
                servicioModal=new ItemModal(activity, 20);
                servicioModal.setSelectDimiss(true);
                servicioModal.show(this);
                break;
            case 533:
                contentCompras.setVisibility(View.GONE);
                contentMerma.setVisibility(View.GONE);
                manufacturaByCategoriaModal =new ManufacturaByCategoriaModal(activity);
                manufacturaByCategoriaModal.setSelectDimiss(true);
                manufacturaByCategoriaModal.show(this);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The date button is added for every tipo; the search button below changes only its icon
        // per tipo and is omitted for unknown codes.
        menu.add(0, FECHA_MENU, FECHA_MENU, "")
                .setIcon(R.drawable.range_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        switch (tipo){
            case 530:
                menu.add(0, BUSCAR_MENU, BUSCAR_MENU, "")
                        .setIcon(R.drawable.ic_producto_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case 531:
                menu.add(0, BUSCAR_MENU, BUSCAR_MENU, "")
                        .setIcon(R.drawable.ic_extension_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case 532:
                menu.add(0, BUSCAR_MENU, BUSCAR_MENU, "")
                        .setIcon(R.drawable.ic_servicio_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
            case 533:
                menu.add(0, BUSCAR_MENU, BUSCAR_MENU, "")
                        .setIcon(R.drawable.ic_manufactura_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case FECHA_MENU:
                // The callback ignores its own arguments and reads the range back from the modal's
                // getters; if no item has been chosen yet, nothing is reloaded.
                intervaloModal.show((fechainicial, fechafinal) -> {
                    if(ItemHistorialReporte.this.item==null){
                        return;
                    }
                    new ThreadBackgroung(ItemHistorialReporte.this.item, intervaloModal.getFechaInicial(), intervaloModal.getFechaFinal()).execute();
                });
                break;
            case BUSCAR_MENU:
                // Reuses the picker created in onViewCreated for the same tipo, so 530 and 531
                // share one field but keep the settings each was given there.
                switch (tipo){
                    case 530:
                    case 531:
                        productoByCategoriaModal.show(this);
                        break;
                    case 532:
                        servicioModal.show(this);
                        break;
                    case 533:
                        manufacturaByCategoriaModal.show(this);
                        break;
                }
                break;
            // The home arrow enabled in onCreate closes the whole host activity.
            case android.R.id.home:
                activity.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each of the three callbacks stores the picked object as the current item and starts a fresh
     * task with the modal's current range; the overloads differ only in parameter type.
     */
    @Override
    public void SetOnSelectProducto(Producto item) {
        this.item=item;
        new ThreadBackgroung(this.item, intervaloModal.getFechaInicial(), intervaloModal.getFechaFinal()).execute();
    }

    @Override
    public void SetOnSelectItem(Item item) {
        this.item=item;
        new ThreadBackgroung(this.item, intervaloModal.getFechaInicial(), intervaloModal.getFechaFinal()).execute();
    }

    @Override
    public void SetOnSelectProducto(Manufactura item) {
        this.item =item;
        new ThreadBackgroung(this.item, intervaloModal.getFechaInicial(), intervaloModal.getFechaFinal()).execute();
    }

    /**
     * Loads one report off the main thread; the item and dates are captured at construction, so a
     * later pick or range change does not alter a task that is already running.
     */
    private class ThreadBackgroung extends AsyncTask<Void, Void, Object[]>{

        private final Item item;
        private final Calendar fechaInicial;
        private final Calendar fechaFinal;

        public ThreadBackgroung(Item item, Calendar fechaInicial, Calendar fechaFinal) {
            this.item = item;
            this.fechaInicial = fechaInicial;
            this.fechaFinal = fechaFinal;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            // The controller receives the item id under "item" and both dates formatted by
            // getFormatDateSimple; the returned array is read as clients at 0, suppliers at 1 and
            // a Double pair of mermas quantity and total at 2.
            ContentValues data=new ContentValues();
            data.put("item", item.getId());
            data.put("fechaInicial", fechaFormato.getFormatDateSimple(fechaInicial));
            data.put("fechaFinal", fechaFormato.getFormatDateSimple(fechaFinal));
            return reporteController.getPersonByProducto(data);
        }

        @SuppressWarnings(value = "unchecked")
        @Override
        protected void onPostExecute(Object[] objects) {
            // The screen may be gone (turned or closed) by now; then nothing is shown.
            if (!isAdded()) return;
            // The indicator is hidden only after the result arrives, uncovering the report filled
            // in below.
            indicadorLoadView.finishLoad();
            indicadorLoadView.hide();
            labNombre.setText(item.getNombre());

            // Only Producto and Manufactura carry a unit and an image name; for any other item the
            // unit label keeps its previous text and file stays null, so the fallback image is
            // used.
            File file=null;
            if(item instanceof Producto){
                Producto producto=((Producto)item);
                labUnidad.setText(producto.getUnidad()==null ? getString(R.string.sin_unidad):producto.getUnidad().getNombre());
                file= ImageTools.getItem(activity, producto.getNameImg(), 2);
            }else if(item instanceof Manufactura){
                Manufactura producto=((Manufactura)item);
                labUnidad.setText(producto.getUnidad()==null ? getString(R.string.sin_unidad):producto.getUnidad().getNombre());
                file= ImageTools.getItem(activity, producto.getNameImg(), 2);
            }

            // A null clave is shown as the sin_clave placeholder instead of empty text.
            labClave.setText(item.getClave()==null ? getString(R.string.sin_clave):item.getClave());
            // Only the first ten characters of each formatted date are shown; getFormatoShow must
            // return at least ten characters or substring throws.
            labFecha.setText(String.format("%s - %s", fechaFormato.getFormatoShow(fechaInicial).substring(0,10),
                    fechaFormato.getFormatoShow(fechaFinal).substring(0,10)));
            if(file==null){
                // Type 532 gets the work icon as its fallback and every other type gets the
                // default product icon.
                img.setImageResource(tipo==532 ? R.drawable.baseline_work_black_24:R.drawable.ic_producto_default);
            }else {
                img.setImageURI(Uri.fromFile(file));
            }

            /**Muestra analisis de ventas*/
            List<GrupoAtributoItem> clientes=(List<GrupoAtributoItem>)objects[0];
            // A null client list shows zero totals, and update(null) makes the adapter report zero
            // rows.
            if(clientes==null){
                labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(0D)));
                labTotal.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(0D)));
                labGanancia.setText(String.format("%s%s%s", getString(R.string.check), simbolo, numeroFormato.formatoShow(0D)));
                adaptadorClientes.update(null);
            }else {

                /**Calcular detalles de la info acutal*/
                double totalCantidad=0;
                double  totalImporte=0;
                double totalGanancia=0;
                for(GrupoAtributoItem item : clientes){
                    totalCantidad +=item.cantidad;
                    totalImporte +=item.total;
                    totalGanancia+=item.ganancia;
                }
                labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(totalCantidad)));
                labTotal.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(totalImporte)));
                labGanancia.setText(String.format("%s%s%s", getString(R.string.check), simbolo, numeroFormato.formatoShow(totalGanancia)));
                // At most 300 rows are handed to the adapter; subList returns a view of the first
                // 300, while the totals above still include all rows.
                adaptadorClientes.update(clientes.size()>300 ? clientes.subList(0, 300):clientes);
            }

            /**muestra analisis de compras*/
            List<GrupoAtributoItem> proveedores=(List<GrupoAtributoItem>)objects[1];
            // Supplier totals mirror the client ones but have no ganancia, matching the adapter
            // built with false.
            if(proveedores==null){
                labCantidad2.setText(String.format("#%s", numeroFormato.formatoShow(0D)));
                labTotal2.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(0D)));
                adaptadorProveedor.update(null);
            }else {

                /**Calcula detalles de la info*/
                double totalCantidad=0;
                double  totalImporte=0;
                for(GrupoAtributoItem item : proveedores){
                    totalCantidad +=item.cantidad;
                    totalImporte +=item.total;
                }
                labCantidad2.setText(String.format("#%s", numeroFormato.formatoShow(totalCantidad)));
                labTotal2.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(totalImporte)));

                // Same 300-row display cap as the client list.
                adaptadorProveedor.update(proveedores.size()>300 ? proveedores.subList(0,300):proveedores);
            }

            /**Muestra analisis de mermas*/
            Double[] mermas=(Double[])objects[2];
            // With no mermas array both labels show zero; the return only skips the last two
            // lines, since this is the final section.
            if(mermas==null){
                labCantidad3.setText(String.format("#%s", numeroFormato.formatoShow(0D)));
                labTotal3.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(0D)));
                return;
            }
            // Index 0 is shown as the quantity and index 1 as the amount, so the array must hold
            // at least two values.
            labCantidad3.setText(String.format("#%s", numeroFormato.formatoShow(mermas[0])));
            labTotal3.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(mermas[1])));
        }
    }

    /**
     * Shared by both lists; the flag set at construction decides whether each row's ganancia label
     * is visible.
     */
    private class AdaptadorPerson extends RecyclerView.Adapter<AdaptadorPerson.ItemHolder>{
        private List<GrupoAtributoItem> items;
        private boolean showGanancia;

        public AdaptadorPerson(boolean ganancia) {
            this.showGanancia=ganancia;
        }

        /**
         * Replaces the list reference, which may be null, and redraws every row, since no finer
         * change notification is sent.
         */
        private void update(List<GrupoAtributoItem> clientes){
            items=clientes;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(activity).inflate(R.layout.item_grupo_atributo_2, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            GrupoAtributoItem item=items.get(position);
            // Empty alias or identificador values fall back to the sin_clave and no_registrado
            // strings.
            holder.labAlias.setText(ValidarInput.isEmpty(item.alias) ? getString(R.string.sin_clave):item.alias);
            holder.labNombre.setText(ValidarInput.isEmpty(item.identificador) ? getString(R.string.no_registrado):item.identificador);
            holder.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.cantidad)));
            holder.labTotal.setText(String.format("%s%s%s", getString(R.string.suma), simbolo, numeroFormato.formatoShow(item.total)));
            // Ganancia text is still written when the label is hidden, so one bind path serves
            // both lists.
            holder.labGanancia.setVisibility(showGanancia ? View.VISIBLE:View.GONE);
            holder.labGanancia.setText(String.format("%s%s%s", getString(R.string.check), simbolo, numeroFormato.formatoShow(item.ganancia)));
            // Total text is recolored on each bind because recycled rows come back through this
            // method.
            holder.labTotal.setTextColor(ContextCompat.getColor(activity, R.color.colorTextAzul));
        }

        @Override
        public int getItemCount() {
            // A null list, before the first load or after update(null), counts as zero rows, so
            // onBindViewHolder is never called on it.
            return items==null ? 0:items.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder{
            private final TextView labAlias;
            private final TextView labNombre;
            private final TextView labCantidad;
            private final TextView labTotal;
            private final TextView labGanancia;

            public ItemHolder(@NonNull View itemView) {
                super(itemView);
                // The leading icons are set once when the row is created, so binding only has to
                // change text.
                labAlias=(TextView)itemView.findViewById(R.id.labNombre);
                labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_emoji_emotions_black_18, 0, 0, 0);
                labNombre=(TextView)itemView.findViewById(R.id.labAlias);
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twotone_perm_identity_black_18, 0, 0, 0);
                labCantidad=(TextView)itemView.findViewById(R.id.labCantidad);
                labTotal=(TextView)itemView.findViewById(R.id.labTotal);
                labGanancia=(TextView)itemView.findViewById(R.id.labGanancia);
            }
        }
    }
}
