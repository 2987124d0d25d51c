/*
 * Shows the history of one client or supplier over a date range, chosen by the int argument given
 * to newInstance: 525 for a client, 526 for a supplier. When the view is built, the matching
 * picker modal opens. Picking a person, or picking a new range from the date menu, starts a
 * ThreadBackgroung task that asks ReporteController for the history off the main thread. Its
 * onPostExecute totals paid, credit and loan movements, fills the summary labels and debt cards,
 * and hands the lists to three horizontal adapters. The task reads fragment fields set in
 * onCreate, onCreateView and onViewCreated, so those must have run before any load starts.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.seldatia.minegocio2.fragments.adapter.HorizontalSimpleAdapter;
import com.seldatia.minegocio2.modal.ClienteModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.ProveedorModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.GrupoAtributoItem;
import com.seldatia.minegocio2.modelo.controllers.items.ItemDiaInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class PersonHistorialReporte extends Fragment implements
        ClienteModal.SetClienteResult,
        ProveedorModal.SetProveedorResult{
    /**
     * Key under which newInstance stores the person kind in the arguments Bundle and under which
     * onCreate reads it back.
     */
    private static final String TAG = "tag";

    /**
     * These values are used both as menu item ids and as their order in onCreateOptionsMenu, so
     * the date item (400) sorts before the person item (500).
     */
    private final int BUSCAR_MENU = 500, FECHA_MENU = 400, PDF_MENU = 300;

    private ClienteModal clienteModal;
    private ProveedorModal proveedorModal;
    private IntervaloModal intervaloModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;

    private TextView labNombre, labAlias, labFecha, labCantidadPagados, labCantidadCredito, labPagados, labCredito,
            labGanancia, labCantidadPrestamo, labCreditoGanacia,
            labPrestamo, labPrestamoGanancia, labTagGanancia, labTagGananciaCredito, labDeuda, labTagGananciaPrestamo,labTituloTag1;

    private IndicadorLoadView indicadorLoadView;

    /**
     * Two instances of the same adapter: one lists the plain movements and the other lists the
     * loans, both taken from the same history result.
     */
    private AdaptadorVentas adaptadorVentas,adaptadorPrestamo;

    private AdaptadorElementos adaptadorElementos;

    private Activity activity;
    private ReporteController reporteController;

    // 525 = cliente, 526 = proveedor
    private int tipo;
    /**
     * Holds either a Cliente or a Proveedor, set by selectCliente or selectProveedor. It stays
     * null until a person is picked, and onPostExecute and the date menu branch on its runtime
     * type.
     */
    private Object person;
    private String simbolo;

    /**
     * Card for the loan section. onPostExecute hides it when the loan list comes back empty.
     */
    private CardView cardPrestamo;

    /**
     * Feeds the debt strip with label and amount pairs built in onPostExecute: credit, payments
     * and debt for the credit summary, then the same three for the loan summary.
     */
    private HorizontalSimpleAdapter adaptadorDeuda;

    public PersonHistorialReporte() {
    }

    /**
     * The tag must be 525 or 526. onCreate reads it into tipo, and every later branch (title,
     * picker, query, colours) switches on that value.
     */
    public static PersonHistorialReporte newInstance(int tag) {
        PersonHistorialReporte fragment = new PersonHistorialReporte();
        Bundle args = new Bundle();
        args.putInt(TAG, tag);
        fragment.setArguments(args);
        return fragment;
    }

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
        // Cleared here, which is why ThreadBackgroung captures its own copy when it is
        // constructed.
        activity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the tag argument the host activity is asked to finish, since no person kind can
        // be chosen.
        if (getArguments() == null || !getArguments().containsKey(TAG)) {
            activity.finish();
        }
        setHasOptionsMenu(true);
        tipo = getArguments().getInt(TAG);

        // The host must be a DetailActivity for this cast; the action bar title then follows the
        // person kind.
        ActionBar bar = ((DetailActivity) activity).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            switch (tipo){
                case 525: bar.setTitle(R.string.cliente_historial);break;
                case 526: bar.setTitle(R.string.proveedor_historial);break;
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the pickers, controller, interval modal and formatters here, before onViewCreated
        // opens a picker that calls back into this fragment. The client picker gets both its
        // buttons and its tipo content hidden, while the supplier picker only gets its buttons
        // hidden.
        clienteModal = new ClienteModal(activity);
        clienteModal.hideButtons();
        clienteModal.hideContentTipo();
        proveedorModal = new ProveedorModal(activity);
        proveedorModal.hideButtons();

        reporteController = new ReporteController(activity);
        intervaloModal = new IntervaloModal(activity);
        intervaloModal.setLimitTime(-24);

        fechaFormato = FechaFormato.getInstance();
        // Currency symbol from app settings. It is prefixed to every amount the fragment and its
        // adapters display.
        simbolo = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        return inflater.inflate(R.layout.fragment_person_historial_reporte, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labNombre = view.findViewById(R.id.labNombre);
        labAlias = view.findViewById(R.id.labAlias);

        labFecha = view.findViewById(R.id.labFecha);
        labCantidadPagados = view.findViewById(R.id.labCantidadPagados);
        labCantidadCredito = view.findViewById(R.id.labCantidadCredito);
        labPagados = view.findViewById(R.id.labPagadas);
        labCredito = view.findViewById(R.id.labCredito);
        labCreditoGanacia = view.findViewById(R.id.labGananciaCredito);
        labPrestamo = view.findViewById(R.id.labPrestamo);
        labPrestamoGanancia = view.findViewById(R.id.labPrestamoGanancia);

        labCantidadPrestamo = view.findViewById(R.id.labCantidadPrestamo);

        labDeuda = view.findViewById(R.id.labDeuda);

        labTagGanancia = view.findViewById(R.id.labTagGanancia);
        labTagGananciaCredito = view.findViewById(R.id.labTagGananciaCredito);
        labTagGananciaPrestamo = view.findViewById(R.id.labTagPrestamoGanancia);
        labGanancia = view.findViewById(R.id.labGanancia);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        cardPrestamo = view.findViewById(R.id.contentPrestamo);
        labTituloTag1 = view.findViewById(R.id.labTagTitulo1);

        // Before any person is picked, the indicator shows a prompt such as "select client" or
        // "select supplier", with the noun chosen by tipo.
        indicadorLoadView.load();
        indicadorLoadView.finishLoad();
        indicadorLoadView.setText(String.format("%s %s",getString(R.string.seleccione),getString(tipo == 526?R.string.proveedor:R.string.cliente)));

        // All four lists scroll horizontally. Each adapter starts empty because its list is null,
        // so getItemCount returns 0 until the first load.
        RecyclerView listVentas = view.findViewById(R.id.listVentas);
        adaptadorVentas = new AdaptadorVentas();
        listVentas.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        listVentas.setAdapter(adaptadorVentas);

        RecyclerView listPrestamo = view.findViewById(R.id.listPrestamo);
        adaptadorPrestamo = new AdaptadorVentas();
        listPrestamo.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        listPrestamo.setAdapter(adaptadorPrestamo);

        RecyclerView listProductos = view.findViewById(R.id.listProductos);
        adaptadorElementos = new AdaptadorElementos();
        listProductos.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        listProductos.setAdapter(adaptadorElementos);

        RecyclerView listDeuda = view.findViewById(R.id.listDeuda);
        adaptadorDeuda = new HorizontalSimpleAdapter();
        listDeuda.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));
        listDeuda.setAdapter(adaptadorDeuda);

        // Opens the picker at once and passes this fragment as the result listener. Its select
        // callback then starts the first load, using the interval modal's current range.
        switch (tipo){
            case 525: clienteModal.show(this);
                labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_emoji_emotions_black_18,0,0,0);
                labTituloTag1.setText(R.string.ventas);break;
            case 526:
                proveedorModal.show(this);
                labAlias.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_business_black_18,0,0,0);
                labTituloTag1.setText(R.string.compras);
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both icons are always shown in the action bar. The titles are empty, so only the icons
        // identify the items.
        menu.add(Menu.NONE,FECHA_MENU,FECHA_MENU,"")
                .setIcon(R.drawable.range_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.add(Menu.NONE,BUSCAR_MENU,BUSCAR_MENU,"")
                .setIcon(R.drawable.person_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Re-opens the picker for the current kind, so the user can switch person and keep the
            // chosen range.
            case BUSCAR_MENU:
                switch (tipo){
                    case 525:clienteModal.show(this);break;
                    case 526:proveedorModal.show(this);break;
                }
                break;
            case FECHA_MENU:
                // The callback reloads only for a person already picked. If person is still null,
                // neither instanceof branch matches and nothing loads.
                intervaloModal.show((fechaInicial, fechaFinal) -> {
                    if(person instanceof Cliente){
                        new ThreadBackgroung(((Cliente) person).getId(),fechaInicial, fechaFinal).execute(new Void[]{});
                    }else if(person instanceof  Proveedor){
                        new ThreadBackgroung(((Proveedor) person).getId(),fechaInicial, fechaFinal).execute(new Void[]{});
                    }
                });
                break;
            // The home arrow closes the whole host activity rather than popping a fragment.
            case android.R.id.home:activity.finish();break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void selectCliente(Cliente cliente, boolean importAlias) {
        person = cliente;
        new ThreadBackgroung(cliente.getId()
                ,intervaloModal.getFechaInicial(),intervaloModal.getFechaFinal()).execute(new Void[]{});
    }

    @Override
    public void importCliente() {

    }

    @Override
    public void importContact() {

    }

    @Override
    public void selectProveedor(Proveedor proveedor) {
        // Same flow as selectCliente: store first, then load with the interval modal's current
        // dates.
        person = proveedor;
        new ThreadBackgroung(proveedor.getId(),intervaloModal.getFechaInicial(),intervaloModal.getFechaFinal()).execute(new Void[]{});
    }

    /**
     * One load of the history for a person id and a range. onPreExecute shows the loading state,
     * doInBackground builds the query and calls the controller, and onPostExecute renders the
     * result. Each execute needs a new instance, as with any AsyncTask.
     */
    class ThreadBackgroung extends AsyncTask<Void,Void, Object[]> {

        private long id;
        private Calendar fechaInicial;
        private Calendar fechaFinal;
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        private final Activity activity = PersonHistorialReporte.this.activity;

        /**
         * The person id is passed in separately from the person field; the caller takes it from
         * the Cliente or Proveedor it just stored.
         */
        public ThreadBackgroung(long _id,Calendar _fechaInicial, Calendar _fechaFinal) {
            id = _id;
            fechaInicial = _fechaInicial;
            fechaFinal = _fechaFinal;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected Object[] doInBackground(Void... voids) {
            // Both dates are sent in the simple date format under fechaInicial and fechaFinal, and
            // the person id goes under cliente or proveedor depending on tipo.
            ContentValues data = new ContentValues();
            data.put("fechaInicial",fechaFormato.getFormatDateSimple(fechaInicial));
            data.put("fechaFinal",fechaFormato.getFormatDateSimple(fechaFinal));
            // In seller mode no query runs and null is returned, so onPostExecute shows the no
            // information message instead of the report.
            if(AppConfig.userModo(activity) == AppConfig.VENDEDOR_MODO){
                Log.d("traza","personHis");
                return null;
            }else if(tipo == 525){
                data.put("cliente",id);
                // Both controller calls return the same shape: element 0 is an Object[] with the
                // movement list, loan list, credit summary and loan summary, and element 1 is the
                // list of grouped elements.
                return reporteController.getClienteHistorial(data);
            }else if(tipo == 526){
                data.put("proveedor",id);
                return reporteController.getProveedorHistorial(data);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object[] objects) {
            // The screen may be gone (turned or closed) by now; then nothing is shown.
            if (!isAdded()) return;
            indicadorLoadView.finishLoad();
            // An empty result still tells the user who and when: the no information text, the
            // person's name, and the first 10 characters of each formatted date joined by a dash.
            if (objects == null || objects[0] == null){
                indicadorLoadView.setText(String.format("%s\n%s\n%s - %s",getString(R.string.sin_informacion)
                        ,person instanceof Cliente ?((Cliente) person).getNombre():((Proveedor) person).getNombre()
                        ,fechaFormato.getFormatoShow(fechaInicial).substring(0,10)
                        ,fechaFormato.getFormatoShow(fechaFinal).substring(0,10)));
            }else{
                indicadorLoadView.hide();
                if(person instanceof Cliente){
                    Cliente cliente = (Cliente) person;
                    labNombre.setText(cliente.getNombre());
                    labAlias.setText(ValidarInput.isEmpty(cliente.getAlias())?getString(R.string.sin_alias):cliente.getAlias());
                    labFecha.setText(String.format("%s - %s"
                            ,fechaFormato.getFormatoShow(fechaInicial).substring(0,10)
                            ,fechaFormato.getFormatoShow(fechaFinal).substring(0,10)));
                }else if(person instanceof  Proveedor){
                    Proveedor proveedor = (Proveedor) person;
                    labNombre.setText(proveedor.getNombre());
                    // For a supplier, the alias line shows the company name, or the no information
                    // text when it is empty.
                    labAlias.setText(ValidarInput.isEmpty(proveedor.getEmpresa())?getString(R.string.sin_informacion):proveedor.getEmpresa());
                    labFecha.setText(String.format("%s - %s"
                            ,fechaFormato.getFormatoShow(fechaInicial).substring(0,10)
                            ,fechaFormato.getFormatoShow(fechaFinal).substring(0,10)));

                    // INVISIBLE keeps the view's space, so its layout params are also set to 10 by
                    // 10 pixels to shrink the gap left by the hidden profit figure.
                    labTagGanancia.setVisibility(View.INVISIBLE);
                    labGanancia.setVisibility(View.INVISIBLE);
                    ViewGroup.LayoutParams params = labGanancia.getLayoutParams();
                    params.width = 10;
                    params.height = 10;
                    labGanancia.setLayoutParams(params);
                }

                // Unpacks the result in the order the controller fills it, as described in
                // doInBackground. The casts throw if that order changes.
                Object[] historial = (Object[]) objects[0];
                List<ItemDiaInfo> lista = (List<ItemDiaInfo>) historial[0];
                List<ItemDiaInfo> prestamos = (List<ItemDiaInfo>) historial[1];
                ItemDiaInfo itemCredito = (ItemDiaInfo) historial[2];
                ItemDiaInfo itemPrestamo = (ItemDiaInfo) historial[3];
                List<GrupoAtributoItem> elementos = (List<GrupoAtributoItem>) objects[1];

                // Sorts elements by total, largest first: totals 5, 20 and 12 become 20, 12, 5. A
                // null list is skipped here and shows as empty in its adapter.
                if(elementos != null){
                    Collections.sort(elementos, (lhs, rhs) ->
                            Double.compare(lhs.total,rhs.total) * - 1);
                }

                double deuda = 0;

                double ingreso = 0;
                double ganancia = 0;

                int cantidadPagados = 0, cantidadCredito = 0, cantidadPrestamo = 0;
                double ingresoCredito = 0,gananciaCredito = 0, ingresoPrestamo = 0, gananciaPrestamo = 0, ingresoPrestamoLocal = 0;
                // Movements with indicador 100 are split by status. For example, status 200 with
                // total 50 and ganancia 10 adds 1 to cantidadCredito, 50 to ingresoCredito and 10
                // to gananciaCredito. Status 100 and 300 count as paid. Any other status, such as
                // 900, is counted nowhere.
                for (ItemDiaInfo itemDiaInfo :lista){
                    switch (itemDiaInfo.indicador){
                        default: ingresoPrestamoLocal += itemDiaInfo.total;break;
                        case 100:switch (itemDiaInfo.status){
                            case 200:
                                cantidadCredito ++;
                                ingresoCredito += itemDiaInfo.total;
                                gananciaCredito += itemDiaInfo.ganancia;
                                break;
                            case 100:
                            case 300:
                                cantidadPagados ++;
                                ingreso += itemDiaInfo.total;
                                ganancia += itemDiaInfo.ganancia;
                                break;
                        }
                    }
                }

                // Only loans with indicador 100 add to the loan count and sums. The loan card is
                // still shown whenever the list has any entry.
                for (ItemDiaInfo itemDiaInfo :prestamos){
                    if(itemDiaInfo.indicador == 100){
                        cantidadPrestamo++;
                        ingresoPrestamo += itemDiaInfo.total;
                        gananciaPrestamo += itemDiaInfo.ganancia;
                    }
                }

                cardPrestamo.setVisibility(prestamos.size() == 0?View.GONE:View.VISIBLE);

                // Counts are shown with a leading '#', for example "#3"; amounts are the currency
                // symbol followed by the formatted number.
                labCantidadPagados.setText(String.format("#%s",cantidadPagados));
                labCantidadCredito.setText(String.format("#%s",cantidadCredito));
                labCantidadPrestamo.setText(String.format("#%s",cantidadPrestamo));

                labPagados.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(ingreso)));
                labCredito.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(ingresoCredito)));
                labPrestamo.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(gananciaPrestamo)));

                labGanancia.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(ganancia)));
                // A loan's ganancia is its total with interest, so the loan "profit" label shows the
                // interest: 400 lent at 10% shows 40.
                labPrestamoGanancia.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(gananciaPrestamo - ingresoPrestamo)));
                labCreditoGanacia.setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(gananciaCredito)));

                // For each summary, ganancia is shown as the amount paid and total minus ganancia
                // as the amount owed. A credit of 300 with 120 paid shows debt 180; with a loan of
                // 400 and 100 paid, labDeuda shows 180 + 300 = 480.
                List<HorizontalSimpleAdapter.Item> items = new ArrayList<>();
                // A null summary adds no entries, so the strip can hold zero, three or six items.
                if(itemCredito != null){
                    String monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemCredito.total));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.credito,monto));

                    monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemCredito.ganancia));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.pagos,monto));

                    deuda += itemCredito.total - itemCredito.ganancia;
                    monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemCredito.total - itemCredito.ganancia));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.deuda, monto));
                }

                if(itemPrestamo != null){
                    String monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemPrestamo.total));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.prestamo,monto));

                    monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemPrestamo.ganancia));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.pagos,monto));

                    deuda += itemPrestamo.total - itemPrestamo.ganancia;
                    monto = String.format("%s%s",simbolo,numeroFormato.formatoShow(itemPrestamo.total - itemPrestamo.ganancia));
                    items.add(new HorizontalSimpleAdapter.Item(R.string.deuda, monto));
                }
                labDeuda.setText(String.format("%s%s",simbolo,numeroFormato.formatoShow(deuda)));
                adaptadorDeuda.update(items);

                // For a supplier, the profit labels and their tags are blanked, and the loan
                // profit tag is relabeled as an expense.
                if(person instanceof Proveedor){
                    labGanancia.setText("");
                    labTagGanancia.setText("");

                    labCreditoGanacia.setText("");
                    labTagGananciaCredito.setText("");

                    labTagGananciaPrestamo.setText(R.string.gasto);
                }

                // The adapters are updated last, after all totals are computed, because
                // AdaptadorVentas.update sorts the list it receives in place and so reorders lista
                // and prestamos.
                adaptadorVentas.update(lista);
                adaptadorElementos.update(elementos);
                adaptadorPrestamo.update(prestamos);
            }
        }
    }

    /**
     * Lists the grouped elements from the history result, already sorted by total in
     * onPostExecute. For clients, the profit line is shown as well.
     */
    private class AdaptadorElementos extends RecyclerView.Adapter<AdaptadorElementos.ItemHolder> {

        private List<GrupoAtributoItem> items;

        private class ItemHolder extends RecyclerView.ViewHolder{
            private final TextView labCantidad,labTotal,labAlias,labNombre,labGanancia;

            public ItemHolder(View itemView) {
                super(itemView);
                labAlias = itemView.findViewById(R.id.labAlias);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                labTotal = itemView.findViewById(R.id.labTotal);
                labGanancia = itemView.findViewById(R.id.labGanancia);
            }
        }


        /**
         * Keeps the given list by reference and redraws every row. A null list shows no rows.
         */
        private void update(List<GrupoAtributoItem> _items){
            items = _items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public AdaptadorElementos.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new AdaptadorElementos.ItemHolder(LayoutInflater.from(activity).inflate(R.layout.item_grupo_atributo_2,parent,false));
        }

        @Override
        public void onBindViewHolder( ItemHolder holder, int position) {
            GrupoAtributoItem item = items.get(position);
            // An empty alias falls back to the no key text; the identifier is shown as the name.
            holder.labAlias.setText(ValidarInput.isEmpty(item.alias)?getString(R.string.sin_clave):item.alias);
            holder.labNombre.setText(item.identificador);
            holder.labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(item.cantidad)));
            holder.labTotal.setText(String.format("%s%s",simbolo,numeroFormato.formatoShow(item.total)));

            // For clients, profit is shown with a check prefix and the total in blue. For
            // suppliers, the profit view is GONE and the total is grey. Both branches set
            // visibility and colour because holders are recycled.
            if(tipo == 525){
                holder.labGanancia.setVisibility(View.VISIBLE);
                holder.labGanancia.setText(String.format("%s%s%s",getString(R.string.check),simbolo,numeroFormato.formatoShow(item.ganancia)));
                holder.labTotal.setTextColor(ContextCompat.getColor(activity,R.color.colorTextAzul));
            }else{
                holder.labGanancia.setVisibility(View.GONE);
                holder.labTotal.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));
            }
        }

        @Override
        public int getItemCount() {
            return items == null?0:items.size();
        }
    }

    /**
     * Lists movements, newest hora first. It is used both for the plain movements and for the
     * loans.
     */
    private class AdaptadorVentas extends RecyclerView.Adapter<AdaptadorVentas.ItemHolder> {

        private List<ItemDiaInfo> items;

        private class ItemHolder extends RecyclerView.ViewHolder{
            private final TextView labStatus, labFolio, labHora, labEntidad, labFormaPago, labTotal,labGanancia;
            public ItemHolder(View view) {
                super(view);
                labStatus = view.findViewById(R.id.labStatus);
                labFolio = view.findViewById(R.id.labFolio);
                labHora = view.findViewById(R.id.labHora);
                labEntidad = view.findViewById(R.id.labEntidad);
                labFormaPago = view.findViewById(R.id.labFormaPago);
                labTotal = view.findViewById(R.id.labTotal);
                labGanancia = view.findViewById(R.id.labGanancia);
            }
        }

        /**
         * Sorts the received list itself, not a copy, by hora in reverse order. The list must be
         * non-null and mutable.
         */
        private void update(List<ItemDiaInfo> _items){
            items = _items;
            Collections.sort(items, (lhs, rhs) -> lhs.hora.compareTo(rhs.hora) * -1);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemHolder(LayoutInflater.from(activity).inflate(R.layout.item_reporte_dia_info_2,parent,false));
        }

        @Override
        public void onBindViewHolder( ItemHolder holder, int position) {
            ItemDiaInfo item = items.get(position);

            // Items with indicador 100 are labeled by status. Status 200 reads active for tipo 60
            // or 70 and credit otherwise; status 300 reads paid for tipo 60 or 70 and credit paid
            // otherwise. Other items are labeled by tipo: 10 sale, 20 purchase, 30 income, 40
            // expense, all in grey.
            if(item.indicador == 100){
                switch (item.status){
                    case 200: holder.labStatus.setText(item.tipo == 60 || item.tipo == 70?R.string.activo:R.string.credito);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextNaranja));break;
                    case 900: holder.labStatus.setText(R.string.eliminado);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextRojo));break;
                    case 100: holder.labStatus.setText(R.string.pagado);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));break;
                    case 300: holder.labStatus.setText(item.tipo == 60 || item.tipo == 70?R.string.pagado:R.string.credito_pagado);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));break;
                }
            }else{
                switch (item.tipo){
                    case 10: holder.labStatus.setText(R.string.venta);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));break;
                    case 20: holder.labStatus.setText(R.string.compra);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));break;
                    case 30: holder.labStatus.setText(R.string.ingreso);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));break;
                    case 40: holder.labStatus.setText(R.string.gasto);
                        holder.labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));break;
                }
            }

            holder.labFolio.setText(item.folio);
            // The folio and time are set for every row, but the folio is shown only for tipo 10
            // and 20, with a document icon.
            holder.labHora.setText(fechaFormato.formatSimpleShow(item.hora));

            if(item.tipo == 10 || item.tipo == 20){
                holder.labFolio.setVisibility(View.VISIBLE);
                holder.labFolio.setTextColor(ContextCompat.getColor(activity,R.color.colorTextGris));
                holder.labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_description_black_18,0,0,0);
            }else{
                // Holders are recycled, so each branch sets the visibility of the folio, total and
                // ganancia it shows or hides.
                holder.labFolio.setVisibility(View.GONE);
            }

            // Entity and payment method are never shown in this report.
            holder.labEntidad.setVisibility(View.GONE);

            holder.labFormaPago.setVisibility(View.GONE);

            holder.labTotal.setVisibility(View.VISIBLE);
            holder.labGanancia.setVisibility(View.GONE);
            // Tipo 10 shows profit with a check prefix. Tipo 20 hides the total but keeps its
            // space, and shows the total in purple in the profit slot. Tipo 60 or 70 shows
            // ganancia with a sum prefix in purple. Each of these needs indicador 100; other rows
            // keep the defaults set just above.
            if(item.tipo == 10 && item.indicador == 100){
                holder.labGanancia.setVisibility(View.VISIBLE);
                holder.labGanancia.setText(String.format("%s%s%s",getString(R.string.check),simbolo,numeroFormato.formatoShow(item.ganancia)));
            }else if(item.tipo == 20 && item.indicador == 100){
                holder.labTotal.setVisibility(View.INVISIBLE);
                holder.labGanancia.setVisibility(View.VISIBLE);
                holder.labGanancia.setText(String.format("%s%s",simbolo,numeroFormato.formatoShow(item.total)));
                holder.labGanancia.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));
            }else if((item.tipo == 60 || item.tipo == 70) && item.indicador == 100){
                holder.labGanancia.setVisibility(View.VISIBLE);
                holder.labGanancia.setText(String.format("%s%s%s",getString(R.string.suma),simbolo,numeroFormato.formatoShow(item.ganancia)));
                holder.labGanancia.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));
            }

            // The total text is set for every row, even when tipo 20 hides the view, so a recycled
            // holder never keeps an earlier row's amount.
            holder.labTotal.setText(String.format("%s%s",simbolo,numeroFormato.formatoShow(item.total)));
        }

        @Override
        public int getItemCount() {
            return items == null?0:items.size();
        }
    }
}
