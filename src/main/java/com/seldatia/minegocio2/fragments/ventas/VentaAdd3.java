/*
 * Builds a sale as an editable list: one row per item, then a footer row holding totals, discount,
 * tax, payment, client, date and tags. The inner Adaptador owns a Preventa whose Venta carries all
 * of that state. Nearly every edit ends with notifyItemChanged(items.size()), because the footer
 * sits at that position and recomputes the totals when it is rebound. The parent fragment pushes
 * items in through addItem and starts checkout through saveVenta. save then validates the sale,
 * computes the total and passes it to a confirm modal that persists the Venta and resets the list.
 * Unsaved items are stored as JSON through the controller when instance state is saved, and are
 * read back by id when the view state is restored.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackAdminListener;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.ClienteModal;
import com.seldatia.minegocio2.modal.ConfirmarVentaModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.ImpuestoModal;
import com.seldatia.minegocio2.modal.InfoItemModal;
import com.seldatia.minegocio2.modal.ItemModal;
import com.seldatia.minegocio2.modal.LectorModal;
import com.seldatia.minegocio2.modal.ManufacturaByCategoriaModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Preventa;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.ImportarContactoAgenda;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Needs DetailActivity as host and a fragment tagged "VentaAdd2" in its fragment manager. Nearly
 * all modals and the controller come from that fragment, so this fragment works on the same loaded
 * catalogs and selections that the parent uses.
 */
public class VentaAdd3 extends Fragment implements PressBackAdminListener, VentaAdd2.ListenerVenta{

    /**
     * Set in onAttach and nulled in onDetach, so it is only usable while the fragment is attached.
     * It serves as the context for dialogs, AppConfig reads and writes, and model saves.
     */
    private Activity activity;
    private long id;
    /**
     * Created at the end of onViewCreated. onSaveInstanceState, onViewStateRestored,
     * onBackAdminPressed, save and the listener callbacks all reach the current sale through it.
     */
    private Adaptador adaptador;

    /**
     * Every modal field except programarPagosModal is a reference copied from the parent in
     * onViewCreated. Lists loaded into them, and their showing state, are therefore shared with
     * the parent.
     */
    private SuccesTransaccionModal succesTransaccionModal;
    private LectorModal lectorModal;
    private EscannerExternoModal escannerExternoModal;
    private ConfirmarVentaModal confirmarVentaModal;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    private ItemModal servicioModal;
    private ImpuestoModal impuestoModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private ClienteModal clienteModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private NumberIncrementModal numberIncrementModal;
    private SimpleTextoModal simpleTextoModal;
    private PrecioPorcentajeModal precioPorcentajeModal;
    private InfoItemModal infoItemModal;
    /**
     * The only modal this fragment builds itself, in onCreateView. Adaptador is passed to it as
     * the done callback for scheduled payments.
     */
    private ProgramarPagosModal programarPagosModal;

    /**
     * Taken from the parent. It stores and loads Preventa records by id, for onSaveInstanceState
     * and onViewStateRestored.
     */
    private VentaController ventaController;
    /**
     * Hint view that is visible while the sale has no items: clean() shows it, add() hides it and
     * update() sets it from the item count.
     */
    private ViewGroup contentHint;

    /**
     * Cannot be cancelled by touch or back. It is shown in loadInfoItems' onPreExecute and
     * dismissed only in its onPostExecute.
     */
    private ProgressDialog progressDialog;

    private boolean isContinuoScanner, usingScannerExterno;
    /**
     * Formats amounts for display and rounds them with getDoubleFormat; the same instance is used
     * for the footer totals and for save, so both round alike.
     */
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    /**
     * Currency symbol placed before every displayed amount.
     */
    private String moneda;

    /**
     * Puts the quotation under the "cotizacion" key. While that key is present,
     * onViewStateRestored resets the list, save offers to register a temporary client, and a
     * successful sale deletes the quotation.
     */
    public static VentaAdd3 getInstance(Cotizacion cotizacion){
        VentaAdd3 fragmentVentaAdd3 = new VentaAdd3();
        Bundle args = new Bundle();
        args.putParcelable("cotizacion", cotizacion);
        fragmentVentaAdd3.setArguments(args);
        return fragmentVentaAdd3;
    }

    /**
     * Puts the id of a stored Preventa under "id"; onViewStateRestored loads that record and shows
     * it in the list.
     */
    public static VentaAdd3 getInstance(long id){
        VentaAdd3 fragmentVentaAdd3 = new VentaAdd3();
        Bundle args = new Bundle();
        args.putLong("id", id);
        fragmentVentaAdd3.setArguments(args);
        return fragmentVentaAdd3;
    }

    ///////////////////Fin constructores
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that is not an Activity ends the attach with a ClassCastException.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("traza3", "OnCreate" + Math.random() * 10);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("traza3", "OnCreateView");
        // Number format, date format and currency are read again each time the view is created, so
        // settings changed in between take effect.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);

        programarPagosModal = new ProgramarPagosModal(activity);

        // The dialog is blocking so the catalogs cannot be used while loadInfoItems rebuilds them
        // in the background.
        progressDialog=new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));

        // Both scanner preferences are read from AppConfig at view creation.
        isContinuoScanner = AppConfig.getScannerContinuo(activity);
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);

        // Modals and the adapter are not wired here; that waits for onViewCreated, where the
        // parent fragment can be looked up.
        return inflater.inflate(R.layout.fragment_venta_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("traza3", "OnViewCreate");
        RecyclerView listItems=view.findViewById(R.id.listItems);
        contentHint=view.findViewById(R.id.contentHint);

        // Vertical list: the item rows come first and the totals footer is last.
        listItems.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        Log.d("traza3", "OnViewCreate2");
        //Recuperar padre
        VentaAdd2 parentFragment=(VentaAdd2)((DetailActivity)activity).getSupportFragmentManager().findFragmentByTag("VentaAdd2");
        // With no parent there are no modals or controller, so the activity is closed. The early
        // return means the adapter is never created.
        if(parentFragment==null){
            activity.finish();
            Log.d("traza", "finish");
            return;
        }
        Log.d("traza3", "OnViewCreate3");
        //modal
        productoByCategoriaModal =parentFragment.productoByCategoriaModal;
        manufacturaByCategoriaModal =parentFragment.manufacturaByCategoriaModal;
        servicioModal =parentFragment.servicioModal;
        lectorModal =parentFragment.lectorModal;
        escannerExternoModal=parentFragment.escannerExternoModal;
        impuestoModal =parentFragment.impuestoModal;
        formaPagoModal=parentFragment.formaPagoModal;
        etiquetaModal = parentFragment.etiquetaModal;
        clienteModal =parentFragment.clienteModal;
        empleadoModal =parentFragment.empleadoModal;
        numberIncrementModal = parentFragment.numberIncrementModal;
        simpleTextoModal = parentFragment.simpleTextoModal;
        precioPorcentajeModal = parentFragment.precioPorcentajeModal;
        infoItemModal = parentFragment.infoItemModal;
        confirmarVentaModal = parentFragment.confirmarVentaModal;
        succesTransaccionModal = parentFragment.succesTransaccionModal;
        ventaController = parentFragment.ventaController;

        // Created last, because the constructor calls clean(), which needs contentHint,
        // fechaFormato, impuestoModal and activity set above.
        listItems.setAdapter(adaptador=new Adaptador());
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        //persistir preventa
        Preventa preventa= adaptador.getPreventa();
        if(preventa.getVenta().getItems().size()>0) {
            // The record is keyed by the Preventa's own id. For a sale started by clean() that id
            // is the creation time in milliseconds.
            ventaController.preventaSave(preventa.getId(), preventa.getAlias(), new Gson().toJson(preventa.getVenta()));
        }

        Log.d("traza3", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d("traza3", "OnViewStateRestored");
        // A null bundle means first creation rather than recreation; the two branches differ only
        // in whether the quotation reset runs.
        if(savedInstanceState==null){
            // Starting from a quotation gives a fresh sale. The quotation itself is only used
            // again when saving and confirming.
            if(getArguments()!=null && getArguments().getParcelable("cotizacion") instanceof Cotizacion){ //Si es una cotizacion
                adaptador.clean();
                Cotizacion cotizacion = getArguments().getParcelable("cotizacion");
            }
            //sino se recuperar preventa
            if(getArguments()!=null && getArguments().containsKey("id")){
                Preventa preventa=ventaController.getPreventa(getArguments().getLong("id"));
                adaptador.update(preventa);
            }
        }else{  //recuperar anteriores
            // On recreation, only an "id" argument brings back stored data. Without one, the list
            // keeps the empty sale from the new adapter.
            if(getArguments()!=null && getArguments().containsKey("id")){
                Preventa preventa=ventaController.getPreventa(getArguments().getLong("id"));
                adaptador.update(preventa);
            }
        }
    }

    @Override
    public void onBackAdminPressed() {
        // Asks for confirmation only when there are items; leaving drops the in-memory sale either
        // way.
        if(adaptador.getPreventa().getVenta().getItems().size()>0) {
            Mensaje.confirm(activity , getString(R.string.salir), null, (dialog, which) -> activity.finish(), null);
        }else{
            activity.finish();
        }
    }

    /**
     * Order of work: reject an empty sale, apply the sale discount and then tax to the item
     * subtotal, check the credit rules, then either resolve a quotation's temporary client or go
     * straight to the confirm modal. Any failed check shows an alert and returns without saving.
     */
    private void save(){
        Venta venta = adaptador.getPreventa().getVenta();
        double total = venta.getSubTotal();

        // Repeats the empty check from saveVenta, so save stays correct when reached another way.
        if(venta.getItems().size() <1){
            Mensaje.alert(activity, R.string.campos_obligatorios, null);
            return;
        }

        //calcular subtotal
        total -= numeroFormato.getDoubleFormat((total*venta.getDescuentoDecimal()));
        //calcular totales
        total += numeroFormato.getDoubleFormat((total*(venta.getImpuesto()==null?0:venta.getImpuesto().getValorDecimal())));

        boolean credito=false;
        // Status 200 is the credit state: the footer checkbox sets 200 when checked and 100 when
        // not.
        if(venta.getStatus()==200){
            // A credit sale needs either a registered client or a typed temporary name.
            if(venta.getCliente()==null && ValidarInput.isEmpty(venta.getClienteTemp())) {
                Mensaje.alert(activity, String.format("%s %s", getString(R.string.cliente), getString(R.string.obligatorio)), null);
                return;
            }
            // A positive initial payment must be strictly less than the total: with total 208.8, a
            // payment of 208.8 is rejected and 100 is accepted. A zero or absent payment is
            // allowed.
            if(venta.getPagos().size()>0 && venta.getPagos().get(0).getPago()>0){  //calcular el pago inicial que se puede aceptar
                if(total<=venta.getPagos().get(0).getPago()){
                    Mensaje.alert(activity, getString(R.string.error_pago_inicial_mayor_total), null);
                    return;
                }
            }
            credito=true;
        }
        // Final copies so the dialog lambdas below can capture them.
        final boolean creditoConfirmar=credito;
        final double totalConfirmar=total;

        //si hay finalizar cotizacion
        if(getArguments()!=null && getArguments().getParcelable("cotizacion") instanceof Cotizacion && venta.getClienteTemp()!=null){
            // Yes saves a new Cliente with id -1 built from the name, swaps it in for the
            // temporary name and then confirms; a failed save stops with an error. No confirms
            // with the temporary name kept.
            Mensaje.confirm(activity, null, getString(R.string.cliente_confirmar_registrado), (dialog, which) -> {
                Cliente cliente = new Cliente(-1,venta.getClienteTemp(),"","","");
                if(cliente.save(activity)){
                    venta.setClienteTemp(null);
                    venta.setCliente(cliente);
                    confirmarVentaModal(creditoConfirmar, venta, totalConfirmar);
                }else{
                    Mensaje.alert(activity, R.string.error_guardar, null);
                }
            }, (dialog, which) -> confirmarVentaModal(creditoConfirmar, venta, totalConfirmar));
            // Returns so the confirm modal is not opened a second time while the question is
            // pending.
            return;
        }

        confirmarVentaModal(credito,venta, total);
    }

    /**
     * The amount shown is the initial payment for a credit sale (0 with no payments) and the full
     * total otherwise. The modal runs the lambda on confirmation.
     */
    private void confirmarVentaModal(boolean isCredito, Venta venta, double total){
        confirmarVentaModal.show(isCredito? (venta.getPagos().size() > 0 ? venta.getPagos().get(0).getPago() : 0.0D) : total,
                () -> {
                    // On a successful save: delete the source quotation, reset the list to a new
                    // sale, reload the catalogs with forzar set, then show the success modal. The
                    // success modal gets an email address only when a registered client has a
                    // non-empty one.
                    if(venta.save(activity)){
                        //eliminar cotizacion
                        if(getArguments()!=null && getArguments().getParcelable("cotizacion") instanceof Cotizacion){ //Si es cotizacion
                            ((Cotizacion)getArguments().getParcelable("cotizacion")).delete(activity);
                        }

                        //limpiar en memoria
                        adaptador.clean();

                        //recargar items
                        loadInfoItems(true);

                        //Mensaje de que se ha completado el proceso
                        succesTransaccionModal.show(activity, venta);
                        //Con correo
                        succesTransaccionModal.setCorreo(venta.getCliente() != null && !ValidarInput.isEmpty(venta.getCliente().getCorreo())? venta.getCliente().getCorreo() : null);

                    }else{
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                },
                isCredito);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 220 is the request code shared with onActivityResult. A grant for that request goes
        // straight to the contact import again.
        if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED && requestCode == 220){
            IntentComun.importContact(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 220 is handled. A missing Uri shows an error toast;
        // a contact that yields no Cliente is ignored without a message.
        if(resultCode== Activity.RESULT_OK && requestCode== 220) {
            if (data != null && data.getData()!=null) {
                Cliente cliente = new ImportarContactoAgenda(activity, data.getData()).getCliente();
                if (cliente != null) {
                    // The imported contact is handed to clienteModal before it is set on the sale,
                    // and the temporary name is cleared so only one client form remains.
                    clienteModal.checkSaveCliente(cliente);
                    adaptador.preventa.getVenta().setCliente(cliente);
                    adaptador.preventa.getVenta().setClienteTemp(null);
                    // Position items.size() is the footer, where the client name is shown.
                    adaptador.notifyItemChanged(adaptador.preventa.getVenta().getItems().size());
                }
            } else {
                Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
            }
        }
    }

    ////////////////////////////////Implements
    @Override
    public void addItem(TransaccionItem transaccionItem) {
        // Duplicate detection, the 50-item limit and the scanner markers are handled in
        // Adaptador.add.
        adaptador.add(transaccionItem);
    }

    @Override
    public void saveVenta() {
        // Gives a specific "no items" alert before save, whose own empty check uses a generic
        // message.
        if(adaptador.getPreventa().getVenta().getItems().size()<1){
            Mensaje.alert(activity,R.string.no_agregado_items,null);
            return;
        }
        save();
    }

    @Override
    public void launchRestoreVenta() {

    }

    ////////////////////General metodos
    public void loadInfoItems(final boolean forzar){
        Log.d("traza", "loaInfo");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // A null list means the catalog was never loaded; forzar reloads it anyway, which
                // happens after each confirmed sale.
                if(productoByCategoriaModal.list== null || forzar) {
                    List<CategoriaProducto> tempList1 = CategoriaProducto.getAll(activity, 10);
                    if (tempList1 != null)
                        for (CategoriaProducto categoriaProducto : tempList1) {
                            // Sorted in place with String.compareTo, so the order is
                            // case-sensitive (uppercase letters before lowercase) and a null name
                            // would throw.
                            Collections.sort(categoriaProducto.getProductos(), (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
                        }
                    productoByCategoriaModal.update(tempList1);
                }

                if(manufacturaByCategoriaModal.list== null || forzar) {
                    List<CategoriaManufactura> tempList2=CategoriaManufactura.getAllItems(activity);
                    if(tempList2!=null)
                        for (CategoriaManufactura categoriaManufactura: tempList2){
                            Collections.sort(categoriaManufactura.getProductos(), (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
                        }
                    manufacturaByCategoriaModal.update(tempList2);

                }

                if(servicioModal.adaptador.items== null || forzar) {
                    List<Servicio> tempList3 = Servicio.getAll(activity, 1);
                    // Services are copied into a List<Item> for the modal; a null result is passed
                    // on as null.
                    servicioModal.update(tempList3 == null ? null : new ArrayList<Item>(tempList3));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Checks a sale against the current catalogs before showing it. Each item of prototype 30 is
     * looked up among the manufactured items and has its component list reloaded.
     */
    private void restorePreventa(final Preventa preventa){
        new AsyncTask<Void, Void, Preventa>(){
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Preventa doInBackground(Void... params) {
                Manufactura manufactura;
                for(TransaccionItem item : preventa.getVenta().getItems()){
                    Log.d("traza3",item.getNombre());
                    switch (item.getPrototipo()){
                        case 30:
                            manufactura=manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                            // One manufactured item that can no longer be found makes the whole
                            // result null, and onPostExecute then replaces the sale with an empty
                            // one.
                            if(manufactura==null){
                                //Si no existe
                                return null;
                            }else{
                                manufactura.loadItems(activity);
                                // Copies the freshly loaded component list, so later changes to
                                // the catalog object do not alter the sale.
                                item.setItems(new ArrayList<>(manufactura.getItems()));
                            }
                            break;
                    }
                }
                return preventa;
            }

            @Override
            protected void onPostExecute(Preventa preventa) {
                if(preventa==null) {
                    adaptador.clean();
                    return;
                }
                adaptador.update(preventa);
            }
        }.execute();
    }
    ////////////////Internal Clases
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NumberIncrementModal.ListenerNumberIncrement, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ProgramarPagosModal.SetOnDoneProgramarPagos{
        /**
         * Never null once the constructor has run: clean() always assigns it and update() ignores
         * null.
         */
        private Preventa preventa;

        /**
         * Item rows are positions 0 to size − 1; the one footer row is at position size.
         */
        private final int ITEM_TIPO=1;
        private final int TOTAL_TIPO=2;

        /**
         * Built once in the constructor and reused: each labFecha or labHora click moves the
         * picker to the sale's current date before showing it.
         */
        private final DatePickerDialog datePickerDialog;
        private final TimePickerDialog timePickerDialog;

        private Adaptador() {
            // Called first so that preventa exists before any bind or picker callback.
            clean();

            Calendar cal=Calendar.getInstance();
            datePickerDialog=new DatePickerDialog(activity,this,cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH));
            //limite maximo
            cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMaxDate(cal.getTimeInMillis());
            //Limite minimo
            cal.add(Calendar.MONTH, -3);
            cal.set(Calendar.HOUR_OF_DAY, cal.getMinimum(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, cal.getMinimum(Calendar.MINUTE));
            cal.set(Calendar.SECOND, cal.getMinimum(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, cal.getMinimum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMinDate(cal.getTimeInMillis());

            // At this point cal holds midnight, so the picker starts at 00:00 in 24-hour format;
            // labHora clicks overwrite this with the sale's time.
            timePickerDialog=new TimePickerDialog(activity,this,cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),true);
        }

        /**
         * Replaces the sale with a new empty one and redraws the list. The new id is the current
         * time in milliseconds, so each reset gets a new storage key. The date is now, and
         * payments and items are empty. Tax is pre-set from impuestoModal only while AppConfig
         * marks tax as active.
         */
        private void clean(){
            Log.d("traza", "clean");
            contentHint.setVisibility(View.VISIBLE);

            long idPreventa=System.currentTimeMillis();

            //create default venta
            String fechaFormat= fechaFormato.getFormatoSimple(Calendar.getInstance());
            List<TransaccionPago> pagos=new ArrayList<>();
            Impuesto impuesto = AppConfig.getImpuestoActive(activity)? impuestoModal.getImpuesto() : null;
            List<TransaccionItem> items= new ArrayList<>();
            Venta venta=new Venta(-1,fechaFormat, 100
                    ,"",10,pagos,-1L, impuesto,0,null,items);
            preventa=new Preventa(idPreventa, "", venta, 0);

            notifyDataSetChanged();
        }

        /**
         * Swaps in a whole loaded sale, shows the hint only if that sale has no items, and redraws
         * every row.
         */
        private void update(Preventa preventa){
            if(preventa ==null) return;

            this.preventa=preventa;
            VentaAdd3.this.contentHint.setVisibility(preventa.getVenta().getItems().size()>0? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        @Override
        public void doneNumberIncrement(double number) {
            // The row index was stored in the modal's tag by the labCantidad click. A null tag
            // means no row was chosen, so the result is dropped.
            Integer index=VentaAdd3.this.numberIncrementModal.getTag();
            if(index==null) return;

            preventa.getVenta().getItems().get(index).setCantidad(number);
            notifyItemChanged(index);
            // The footer is redrawn as well, because the quantity changes the subtotal.
            notifyItemChanged(preventa.getVenta().getItems().size()); //Para calcular totales
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // Only applied while the picker is on screen. The sale keeps its time of day, and only
            // year, month and day change. An unparsable stored date falls back to now.
            if (view.isShown()) {
                Calendar cal=Calendar.getInstance();
                Date date=fechaFormato.getDateFormatoSimple(preventa.getVenta().getFecha());
                if(date!=null) cal.setTime(date);

                cal.set(Calendar.YEAR,year);
                cal.set(Calendar.MONTH,month);
                cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);

                preventa.getVenta().setFecha(fechaFormato.getFormatoSimple(cal));
                notifyItemChanged(preventa.getVenta().getItems().size());
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Same pattern as onDateSet: hour and minute change, the day and the seconds stay.
            if(view.isShown()) {
                Calendar cal = Calendar.getInstance();
                Date date=fechaFormato.getDateFormatoSimple(preventa.getVenta().getFecha());
                if(date!=null) cal.setTime(date);

                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);

                preventa.getVenta().setFecha(fechaFormato.getFormatoSimple(cal));
                notifyItemChanged(preventa.getVenta().getItems().size());
            }
        }

        @Override
        public void onDoneProgramarPagos(List<Evento> eventos) {
            // The scheduled events are stored on the sale only; no row shows them, so nothing is
            // redrawn.
            preventa.getVenta().setEventosPagos(eventos);
        }

        /**
         * An item the list already holds (matched with indexOf, so by the item's equals) gets
         * quantity + 1 instead of a new row: 2 becomes 3 whatever quantity the new object carries.
         * A new item is refused once 50 are present. The first modal in the chain that is showing
         * gets a marker with the name and the resulting quantity.
         */
        public void add(TransaccionItem item){
            VentaAdd3.this.contentHint.setVisibility(View.GONE);

            int position=preventa.getVenta().getItems().indexOf(item);
            if(position<0){ //Nuevo item
                if(preventa.getVenta().getItems().size()>=50) { //Maximo items para preventa/venta
                    Mensaje.alert(activity, R.string.max_items, null);
                    return;
                }
                preventa.getVenta().getItems().add(item);
                // The new row is inserted at the old footer position, so the footer moves down to
                // size.
                notifyItemInserted(preventa.getVenta().getItems().size()-1);
                //marcador
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s", item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                } else if (manufacturaByCategoriaModal.isShowing()) {
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s", item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s", item.getNombre(),numeroFormato.formatoShow(item.getCantidad())),false);
                }else if(escannerExternoModal.isShowing()){
                    escannerExternoModal.setTextInfo(String.format("%s: #%s", item.getNombre(),numeroFormato.formatoShow(item.getCantidad())),false);
                }
            }else{
                TransaccionItem transaccionItem=preventa.getVenta().getItems().get(position);
                transaccionItem.setCantidad(transaccionItem.getCantidad()+1);
                //marcador
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s", transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (manufacturaByCategoriaModal.isShowing()) {
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s", transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s", transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                }else if(escannerExternoModal.isShowing()){
                    escannerExternoModal.setTextInfo(String.format("%s: #%s", transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                }
                notifyItemChanged(position);
            }

            // The footer is at items.size() after the change, and its totals depend on every row.
            notifyItemChanged(preventa.getVenta().getItems().size()); //para actualizar footer
        }

        /**
         * The range refresh from position through the footer rebinds the rows that shifted up.
         * Their views hold positions in tags, and the click listener reads those tags. Removing
         * the last item calls clean(), which starts a new sale with a new id and drops the
         * discount, client, payments and tags.
         */
        private void remove(int position){
            preventa.getVenta().getItems().remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, preventa.getVenta().getItems().size()+1);
            if(preventa.getVenta().getItems().size()==0){
                clean();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 0–2 are items and position 3 is the footer.
            return position==preventa.getVenta().getItems().size() ? TOTAL_TIPO : ITEM_TIPO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType==ITEM_TIPO)
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_producto,parent,false));
            else
                return new TotalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_footer,parent,false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case ITEM_TIPO:
                    // Item row: the texts, the row's position stored in the tags of its clickable
                    // views, the effective unit price and subtotal, the discount markers, an icon
                    // by prototype, and an optional image.
                    TransaccionItem producto = preventa.getVenta().getItems().get(position);
                    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                    itemViewHolder.labClave.setText(producto.getClave() == null ? VentaAdd3.this.getString(R.string.sin_clave) : producto.getClave());
                    itemViewHolder.labNombre.setText(producto.getNombre());
                    itemViewHolder.labUnidad.setText(producto.getUnidad() == null ? VentaAdd3.this.getString(R.string.sin_unidad) : producto.getUnidad());
                    itemViewHolder.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                    // Tags carry the row position to the shared click listener; each bind
                    // refreshes them.
                    itemViewHolder.labCantidad.setTag(position);

                    // Unit price after the price factor and the item discount. With price 100,
                    // porcentaje decimal 1.2 and discount decimal 0.9 it is 108, and the subtotal
                    // for 3 units is 324.
                    double precioFinal=producto.getPrecio()*producto.getPorcentajeDecimal()*producto.getDescuentoDecimal();
                    itemViewHolder.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(precioFinal)));
                    itemViewHolder.contentPrecio.setTag(position);

                    itemViewHolder.labSubtotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(precioFinal*producto.getCantidad())));

                    //Si tiene descuento agregado
                    if(producto.getDescuento()>0){
                        itemViewHolder.labDescuentoTag.setVisibility(View.VISIBLE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.VISIBLE);
                        SpannableString spannableString=new SpannableString(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getPrecio() * producto.getPorcentajeDecimal())));
                        spannableString.setSpan(new StrikethroughSpan(),
                                0,
                                spannableString.length(),
                                0
                        );
                        itemViewHolder.labPrecioInicial.setText(spannableString);
                        itemViewHolder.labDescuentoTag.setText(String.format("-%s%s",numeroFormato.formatoShow(producto.getDescuento()), "%"));
                    } else{
                        itemViewHolder.labDescuentoTag.setVisibility(View.GONE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.GONE);
                    }

                    itemViewHolder.labDescuento.setTag(position);
                    itemViewHolder.btnRemove.setTag(position);
                    itemViewHolder.btnInfo.setTag(position);

                    // The default icon and a visible unit apply to any other prototype. Prototype
                    // 20 hides the unit as INVISIBLE, so the row keeps its layout.
                    int imgId = R.drawable.ic_producto_18dp;
                    itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                    switch (producto.getPrototipo()){
                        case 30:
                            imgId = R.drawable.baseline_developer_board_black_18;
                            break;
                        case 20:
                            imgId = R.drawable.baseline_work_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.INVISIBLE);
                            break;
                        case 15:
                            imgId = R.drawable.baseline_extension_black_18;
                            break;
                    }
                    itemViewHolder.labNombre.setCompoundDrawablesWithIntrinsicBounds(imgId,0,0,0);

                    // The bitmap is cleared as well as hidden, so a recycled holder does not keep
                    // the previous item's picture.
                    File file = ImageTools.getItem(activity, producto.getNameImg(),2);
                    if(file == null){
                        itemViewHolder.img.setImageBitmap(null);
                        itemViewHolder.img.setVisibility(View.GONE);
                    }else{
                        itemViewHolder.img.setVisibility(View.VISIBLE);
                        itemViewHolder.img.setImageURI(Uri.fromFile(file));
                    }

                    break;
                case TOTAL_TIPO:
                    TotalViewHolder footer = (TotalViewHolder) holder;

                    footer.labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
                    footer.labTagSubtotal.setText(String.format("%s  %s",getString(R.string.subtotal), moneda));
                    footer.labTagPago.setText(String.format("%s  %s",getString(R.string.pago_inicial), moneda));
                    footer.labTagDeuda.setText(String.format("%s  %s",getString(R.string.deuda), moneda));

                    // Footer total in the order save uses: subtotal, minus the rounded sale
                    // discount, plus the tax rounded on the discounted amount. For credit, the
                    // initial payment is then subtracted to give the debt.
                    double subTotal = preventa.getVenta().getSubTotal(); //Solo calcular con items
                    double total=subTotal;
                    double descuento=0;
                    footer.labSubTotal.setText(numeroFormato.formatoShow(total));
                    if (preventa.getVenta().getDescuento() == 0) {
                        footer.checkDescuento.setChecked(false);
                        footer.contentDescuento.setVisibility(View.GONE);
                    } else {
                        footer.checkDescuento.setChecked(true);
                        footer.contentDescuento.setVisibility(View.VISIBLE);
                        descuento = numeroFormato.getDoubleFormat((total * preventa.getVenta().getDescuentoDecimal()));
                        footer.labTagDescuento.setText(String.format("%s(%s) %s", VentaAdd3.this.getString(R.string.descuento), numeroFormato.formatoShow(preventa.getVenta().getDescuento()) + "%",moneda));
                        footer.labDescuento.setText(String.format("- %s", numeroFormato.formatoShow(descuento)));
                    }
                    if (preventa.getVenta().getImpuesto() == null) {
                        footer.checkImpuesto.setChecked(false);
                        footer.contentImpuesto.setVisibility(View.GONE);
                        // Without tax, the total is just the subtotal minus the discount.
                        total-=descuento;
                    } else {
                        footer.checkImpuesto.setChecked(true);
                        footer.contentImpuesto.setVisibility(View.VISIBLE);
                        double aux=total-descuento; //calcular value impuesto
                        double valorImpuesto=numeroFormato.getDoubleFormat(preventa.getVenta().getImpuesto().getValorDecimal()*aux);
                        // Tax names longer than 4 characters get the smaller text size so the
                        // label fits.
                        if(preventa.getVenta().getImpuesto().getNombre().length()>4)
                            footer.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, VentaAdd3.this.getResources().getDimension(R.dimen.text_13));
                        else
                            footer.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, VentaAdd3.this.getResources().getDimension(R.dimen.text_15));

                        footer.labTagImpuesto.setText(String.format("%s(%s) %s",preventa.getVenta().getImpuesto().getNombre(), numeroFormato.formatoShow(preventa.getVenta().getImpuesto().getValor()) + "%",moneda));
                        footer.labImpuesto.setText(String.format("+ %s", numeroFormato.formatoShow(valorImpuesto)));
                        total=aux+valorImpuesto;
                    }
                    footer.labTotal.setText(numeroFormato.formatoShow(total));

                    // The subtotal line is only worth showing when a discount or tax changes the
                    // total.
                    if (descuento == 0 && preventa.getVenta().getImpuesto()==null){
                        footer.contentSubtotal.setVisibility(View.GONE); //ocultar subtotal
                        footer.contentLine.setVisibility(View.GONE);
                    }else {
                        footer.contentSubtotal.setVisibility(View.VISIBLE); //mostrar subtotal
                        footer.contentLine.setVisibility(View.VISIBLE);
                    }

                    // An unparsable stored date shows the current date and time instead.
                    Date fecha = FechaFormato.getInstance().getDateFormatoSimple(preventa.getVenta().getFecha());
                    Calendar cal=Calendar.getInstance();
                    if (fecha != null)
                        cal.setTime(fecha);

                    footer.labFecha.setText(FechaFormato.getInstance().getFormatDate(cal));
                    footer.labHora.setText(FechaFormato.getInstance().getFormatTime(cal));

                    // Only the first payment counts as the initial payment and carries the payment
                    // method.
                    TransaccionPago pago= preventa.getVenta().getPagos().size()>0 ? preventa.getVenta().getPagos().get(0) : null;
                    footer.labFormaPago.setText(pago == null || pago.getFormaPago() == null? null : pago.getFormaPago().getNombre());

                    // The remove button is shown for either a registered client or a typed name;
                    // both are cleared together.
                    footer.btnRemoveCliente.setVisibility(View.GONE);
                    if(preventa.getVenta().getCliente()!=null) {
                        footer.btnRemoveCliente.setVisibility(View.VISIBLE);
                        footer.labCliente.setText(preventa.getVenta().getCliente().getNombre());
                    }else if(preventa.getVenta().getClienteTemp()!=null){
                        footer.btnRemoveCliente.setVisibility(View.VISIBLE);
                        footer.labCliente.setText(preventa.getVenta().getClienteTemp());
                    }else {
                        footer.labCliente.setText(null);
                    }

                    footer.labInfo.setText(preventa.getVenta().getInfo());

                    boolean isCredito= preventa.getVenta().getStatus()==200;
                    footer.checkCredito.setChecked(isCredito);
                    footer.contentCredito.setVisibility(isCredito? View.VISIBLE : View.GONE);
                    // The hint says optional by default and is switched to required below for
                    // credit sales, matching the check in save.
                    footer.labCliente.setHint(String.format("%s %s", getString(R.string.cliente), getString(R.string.opcional)));
                    if(isCredito){
                        footer.labCliente.setHint(String.format("%s %s", getString(R.string.cliente), getString(R.string.obligatorio)));
                        double pagoCalcular = pago == null ? 0.0D : pago.getPago();
                        // Debt = total − initial payment: 208.8 − 50 = 158.8. The debt is stored
                        // in the labProgramarPagos tag and read back as a double when scheduling
                        // payments.
                        total-= pagoCalcular; //restar pago
                        footer.labPago.setText(pago ==  null? null : numeroFormato.formatoShow(pago.getPago()));
                        footer.labDeuda.setText(numeroFormato.formatoShow(total));
                        footer.labProgramarPagos.setTag(total);
                    }

                    // Chips are rebuilt on every bind, so they always match the tag list. Closing
                    // one removes that tag by equals and redraws the footer.
                    footer.chipGroup.removeAllViews();
                    if(preventa.getVenta().getEtiquetas()!=null){
                        for(Etiqueta etiqueta: preventa.getVenta().getEtiquetas()){
                            Chip chip=new Chip(activity);
                            chip.setCloseIconVisible(true);
                            chip.setText(etiqueta.getNombre());
                            chip.setOnCloseIconClickListener(view -> {
                                preventa.getVenta().getEtiquetas().remove(etiqueta);
                                notifyItemChanged(preventa.getVenta().getItems().size());
                            });
                            footer.chipGroup.addView(chip);
                        }
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // The footer only exists when there are items: 0 items gives 0 rows, 3 items give 4.
            return preventa.getVenta().getItems().size()==0? 0 : preventa.getVenta().getItems().size()+1; //Si hay items mostrar footer;
        }

        private Preventa getPreventa(){
            return preventa;
        }
        /////////////////////Internal classes
        class ItemViewHolder extends RecyclerView.ViewHolder{
            ImageView img;
            TextView labClave, labUnidad, labNombre, labCantidad, labPrecio, labSubtotal;
            ImageView btnRemove;
            ImageView btnInfo;
            TextView labDescuento;
            ViewGroup contentPrecio;
            TextView labPrecioInicial;
            TextView labDescuentoTag;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                labClave = itemView.findViewById(R.id.labClave);
                labUnidad = itemView.findViewById(R.id.labUnidad);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                labPrecio = itemView.findViewById(R.id.labCosto);
                labSubtotal = itemView.findViewById(R.id.labSubtotal);
                btnRemove =  itemView.findViewById(R.id.btnRemove);
                btnInfo = itemView.findViewById(R.id.btnInfo);
                labDescuento = itemView.findViewById(R.id.labDescuento);
                contentPrecio = itemView.findViewById(R.id.contentCosto);
                labPrecioInicial = itemView.findViewById(R.id.labCostoInit);
                labDescuentoTag = itemView.findViewById(R.id.labTagDescuento);

                labDescuento.setOnClickListener(onClickListener);
                labCantidad.setOnClickListener(onClickListener);
                contentPrecio.setOnClickListener(onClickListener);
                btnRemove.setOnClickListener(onClickListener);
                btnInfo.setOnClickListener(onClickListener);
            }
        }

        /**
         * Holder for the single footer row. All of its controls go to the shared onClickListener,
         * which tells them apart by view id.
         */
        class TotalViewHolder extends RecyclerView.ViewHolder  {
            TextView labTotal, labSubTotal ;
            ViewGroup contentSubtotal;
            TextView labDescuento;
            ViewGroup contentDescuento;
            CheckBox checkDescuento;
            TextView labTagDescuento;
            ViewGroup contentImpuesto;
            TextView labImpuesto;
            TextView labTagImpuesto;
            CheckBox checkImpuesto;
            CheckBox checkCredito;
            TextView labFormaPago;
            TextView labCliente;
            TextView labInfo;
            TextView labPago;
            TextView labDeuda;
            ViewGroup contentCredito;
            TextView labFecha;
            TextView labHora;
            TextView labTagSubtotal;
            TextView labTagPago;
            TextView labTagDeuda;
            TextView labTagTotal;
            TextView labProgramarPagos;
            ViewGroup contentLine;
            ChipGroup chipGroup;
            ImageButton btnRemoveCliente;

            TotalViewHolder(@NonNull View itemView) {
                super(itemView);
                labTotal = itemView.findViewById(R.id.labTotal);
                labSubTotal = itemView.findViewById(R.id.labSubtotal);
                contentSubtotal = itemView.findViewById(R.id.contentSubtotal);
                labDescuento = itemView.findViewById(R.id.labDescuento);
                contentDescuento = itemView.findViewById(R.id.contentDescuento);
                checkDescuento = itemView.findViewById(R.id.checkDescuento);
                labTagDescuento = itemView.findViewById(R.id.labTagDescuento);
                contentImpuesto = itemView.findViewById(R.id.contentImpuesto);
                labImpuesto = itemView.findViewById(R.id.labImpuesto);
                labTagImpuesto = itemView.findViewById(R.id.labTagImpuesto);
                checkImpuesto = itemView.findViewById(R.id.checkImpuesto);
                checkCredito = itemView.findViewById(R.id.checkCredito);
                labFormaPago = itemView.findViewById(R.id.labFormaPago);
                labCliente = itemView.findViewById(R.id.labCliente);
                labInfo = itemView.findViewById(R.id.labInfo);
                labPago = itemView.findViewById(R.id.labPago);
                labDeuda = itemView.findViewById(R.id.labDeuda);
                contentCredito = itemView.findViewById(R.id.contentCredito);
                labFecha =  itemView.findViewById(R.id.labFecha);
                labHora = itemView.findViewById(R.id.labHora);
                labTagSubtotal = itemView.findViewById(R.id.labTagSubtotal);
                labTagPago = itemView.findViewById(R.id.labTagPago);
                labTagDeuda = itemView.findViewById(R.id.labTagDeuda);
                labTagTotal = itemView.findViewById(R.id.labTagTotal);
                labProgramarPagos = itemView.findViewById(R.id.labProgramarPagos);
                contentLine = itemView.findViewById(R.id.contentLine);
                chipGroup = itemView.findViewById(R.id.chipGroup);
                btnRemoveCliente = itemView.findViewById(R.id.btnRemoveCliente);

                ((TextView)itemView.findViewById(R.id.labTagEtiquetas)).setText(String.format("%s/%s", getString(R.string.etiquetas), getString(R.string.empleados)));

                checkImpuesto.setOnClickListener(onClickListener);
                checkDescuento.setOnClickListener(onClickListener);
                checkCredito.setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEditImpuesto).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEditDescuento).setOnClickListener(onClickListener);
                btnRemoveCliente.setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnAddEtiqueta).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnAddEmpleado).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEtiquetaHelp).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnRemoveFormaPago).setOnClickListener(onClickListener);
                labFormaPago.setOnClickListener(onClickListener);
                labCliente.setOnClickListener(onClickListener);
                labInfo.setOnClickListener(onClickListener);
                labPago.setOnClickListener(onClickListener);
                labFecha.setOnClickListener(onClickListener);
                labHora.setOnClickListener(onClickListener);
                labProgramarPagos.setOnClickListener(onClickListener);
            }
        }
        ////////////Internal Interfaces
        private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago=new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem item) {
                if (preventa.getVenta().getPagos().size()==0) { //Si no hay pago inicial
                    preventa.getVenta().getPagos().add(new TransaccionPago(-1,null,null,0));
                }
                preventa.getVenta().getPagos().get(0).setFormaPago((FormaPago)item);
                notifyItemChanged(preventa.getVenta().getItems().size());
            }

            @Override
            public void editItem(SimpleSelectItem item) {
                if(preventa.getVenta().getPagos().size()>0 && preventa.getVenta().getPagos().get(0).getFormaPago()!=null){
                    long select= preventa.getVenta().getPagos().get(0).getFormaPago().getId();
                    FormaPago modificado=(FormaPago)item;
                    if(select==modificado.getId()){
                        if(modificado.getNombre()==null) //esta eliminada
                            preventa.getVenta().getPagos().get(0).setFormaPago(null);
                        else
                            preventa.getVenta().getPagos().get(0).setFormaPago(modificado);

                        notifyItemChanged(preventa.getVenta().getItems().size());
                    }
                }
            }
        };

        /**
         * An employee is stored as a tag with the employee's id and name and tipo 20. indexOf
         * skips one already present. The five-tag limit is checked before the modal opens, not
         * here.
         */
        private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado=new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem item) {
                Empleado empleado= (Empleado)item;
                Etiqueta etiqueta= new Etiqueta(empleado.getId(), empleado.getNombre());
                etiqueta.setTipo(20);

                if(preventa.getVenta().getEtiquetas()==null)
                    preventa.getVenta().setEtiquetas(new ArrayList<>());

                if(preventa.getVenta().getEtiquetas().indexOf(etiqueta)<0){
                    preventa.getVenta().getEtiquetas().add(etiqueta);
                    notifyItemChanged(preventa.getVenta().getItems().size());
                }

                Log.d("traza","empleados");
            }

            @Override
            public void editItem(SimpleSelectItem item) {

            }
        };

        /**
         * Adds a tag unless indexOf finds it already. editItem replaces the matching tag in place,
         * or removes it when the edited tag has a null name.
         */
        private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta=new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem item) {
                if(preventa.getVenta().getEtiquetas()==null)
                    preventa.getVenta().setEtiquetas(new ArrayList<>());

                Etiqueta etiqueta=(Etiqueta)item;
                if(preventa.getVenta().getEtiquetas().indexOf(etiqueta)<0){
                    preventa.getVenta().getEtiquetas().add(etiqueta);
                    notifyItemChanged(preventa.getVenta().getItems().size());
                }

            }

            @Override
            public void editItem(SimpleSelectItem item) {
                Etiqueta modificada=(Etiqueta)item;
                if(preventa.getVenta().getEtiquetas()!=null && preventa.getVenta().getEtiquetas().size()>0){
                    int index=preventa.getVenta().getEtiquetas().indexOf(modificada);
                    if(index>-1) {
                        Etiqueta etiquetaActual = preventa.getVenta().getEtiquetas().get(index);
                        if (modificada.getNombre()==null) //esta eliminada
                            preventa.getVenta().getEtiquetas().remove(index);
                        else
                            preventa.getVenta().getEtiquetas().set(index,modificada);

                        notifyItemChanged(preventa.getVenta().getItems().size());
                    }
                }
            }
        };

        private final ClienteModal.SetClienteResult setClienteResult=new ClienteModal.SetClienteResult() {
            @Override
            public void selectCliente(Cliente cliente, boolean enLista) {
                // The id 0 marks a name typed as a temporary client. A temporary name and a
                // registered client are never both set.
                if(cliente.getId()==0){ //Cliente temporal
                    preventa.getVenta().setCliente(null);
                    preventa.getVenta().setClienteTemp(cliente.getNombre());
                }else{
                    preventa.getVenta().setCliente(cliente);
                    preventa.getVenta().setClienteTemp(null);
                }
                notifyItemChanged(preventa.getVenta().getItems().size());
            }

            @Override
            public void importCliente() {
                IntentComun.importContact(VentaAdd3.this);
            }
        };

        /**
         * One listener serves every clickable view in the item rows and the footer, and branches
         * on the view id. Item actions take the row position from the view's tag.
         */
        private final View.OnClickListener onClickListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index;
                switch (v.getId()) {
                    case R.id.btnRemove: //Eliminar de la lista
                        remove((int)v.getTag());
                        break;
                    case R.id.labCantidad: //Cambiar cantidades
                        index = (int) v.getTag();
                        TransaccionItem transaccionItem=preventa.getVenta().getItems().get(index);

                        // The tag is set before showing so doneNumberIncrement knows which row to
                        // update.
                        numberIncrementModal.setTag(index);
                        numberIncrementModal.show(transaccionItem.getCantidad(), Adaptador.this);
                        numberIncrementModal.show();
                        break;
                    // Builds a price list: entry 0 is the reference price (precioRef, or the
                    // current price when that is null), and each extra entry is reference × its
                    // percentage decimal. Picking entry which uses additional price which − 1.
                    // With reference 100 and decimal 1.15, the new price is 115. Both the row and
                    // the footer are redrawn.
                    case R.id.contentCosto: { //Mostrar precios adicionales
                        index = (int) v.getTag();
                        final int indexItem = index;
                        TransaccionItem transaccionItem2 = preventa.getVenta().getItems().get(index);
                        List<PrecioAdicional> adicionalList = transaccionItem2.getPrecioAdicionals();

                        if(adicionalList==null || adicionalList.size()==0){
                            Mensaje.alert(activity, R.string.sin_precios_adicionales, null);
                            return;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        final double precioReferencia= transaccionItem2.getPrecioRef()==null? transaccionItem2.getPrecio() : transaccionItem2.getPrecioRef();

                        builder.setTitle(R.string.precios);
                        String[] items=new String[adicionalList.size()+1];
                        items[0] = String.format("%s\n\r%s%s", getString(R.string.precio), moneda, numeroFormato.formatoShow(precioReferencia));     //Precio inicial;
                        for(int i=0; i< adicionalList.size(); i++) {
                            PrecioAdicional precioAdicional=adicionalList.get(i);
                            items[i+1] = String.format("%s\n\r%s%s", (ValidarInput.isEmpty(precioAdicional.getAlias()) ? getString(R.string.sin_alias) : precioAdicional.getAlias()), moneda, numeroFormato.formatoShow(precioReferencia * precioAdicional.getPorcentajeDecimal()));    //Precios Adicionales
                        }
                        builder.setItems(items, (dialog, which) -> {
                            if(which==0){
                                transaccionItem2.setPrecio(precioReferencia);
                                notifyItemChanged(indexItem);
                                notifyItemChanged(preventa.getVenta().getItems().size()); //para actualizar total
                            }else{
                                transaccionItem2.setPrecio(numeroFormato.getDoubleFormat(precioReferencia* adicionalList.get(which -1).getPorcentajeDecimal()));
                                notifyItemChanged(indexItem);
                                notifyItemChanged(preventa.getVenta().getItems().size()); //para actualizar total
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                        break;
                    }
                    // Checking with no configured tax unchecks the box and opens the tax modal;
                    // the box is re-checked only when a tax comes back. The AppConfig flag is
                    // written either way, and it decides whether clean() starts the next sale with
                    // tax.
                    case R.id.checkImpuesto: { //Agregar impuesto
                        CheckBox checkBox = (CheckBox) v;
                        if (checkBox.isChecked()) {
                            Impuesto impuesto=impuestoModal.getImpuesto();
                            if(impuesto==null){
                                checkBox.setChecked(false); //Apagar el check pricipal
                                impuestoModal.show(impuesto1 -> {
                                    AppConfig.setImpuestoActive(activity,true);
                                    checkBox.setChecked(true); //encender switch si se guarda el objeto
                                    preventa.getVenta().setImpuesto(impuesto1);
                                    notifyItemChanged(preventa.getVenta().getItems().size());
                                });
                            }else{
                                AppConfig.setImpuestoActive(activity,true);
                                preventa.getVenta().setImpuesto(impuesto);
                                notifyItemChanged(preventa.getVenta().getItems().size());
                            }
                        } else {
                            AppConfig.setImpuestoActive(activity,false);
                            preventa.getVenta().setImpuesto(null);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        }
                        break;
                    }
                    // The box stays unchecked until the modal returns a discount. The modal gets
                    // the subtotal as the base the percentage applies to.
                    case R.id.checkDescuento: {//Agregar Descuento
                        CheckBox checkBox = (CheckBox) v;
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false); //Hasta que se termine cambiar a true
                            precioPorcentajeModal.show(preventa.getVenta().getSubTotal(), null, descuento -> {
                                preventa.getVenta().setDescuento(descuento);
                                notifyItemChanged(preventa.getVenta().getItems().size());
                                checkBox.setChecked(true);
                            }, null);
                        } else {
                            preventa.getVenta().setDescuento(0);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        }
                        break;
                    }
                    case R.id.checkCredito: //Para definir como credito la cuenta
                        CheckBox checkBox = (CheckBox) v;
                        // Stores the credit state as status 200, or 100 when unchecked, which save
                        // and the footer test.
                        int estatus = checkBox.isChecked() ? 200 : 100;

                        preventa.getVenta().setStatus(estatus);
                        notifyItemChanged(preventa.getVenta().getItems().size());
                        break;
                    case R.id.btnEditImpuesto: //Edit Impuesto su valor unicamente
                        // Changes the tax value without touching the AppConfig active flag.
                        impuestoModal.show(impuesto -> {
                            preventa.getVenta().setImpuesto(impuesto);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        });
                        break;
                    case R.id.btnEditDescuento: //Editar descuento nada mas
                        // The second callback clears the discount, which also hides the discount
                        // line on the next footer bind.
                        precioPorcentajeModal.show(preventa.getVenta().getSubTotal(), preventa.getVenta().getDescuento(), descuento -> {
                            preventa.getVenta().setDescuento(descuento);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        }, () -> {
                            preventa.getVenta().setDescuento(0);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        });
                        break;
                    case R.id.labDescuento:
                        index = (int) v.getTag();
                        final int indexItem = index;
                        TransaccionItem item = preventa.getVenta().getItems().get(index);
                        // The modal's base for an item discount is the price before discount,
                        // price × porcentaje decimal, the same value the struck-through label
                        // shows.
                        double limiteDescuento=item.getPrecio() * item.getPorcentajeDecimal();
                        precioPorcentajeModal.show(limiteDescuento, item.getDescuento(), descuento -> {
                            item.setDescuento(descuento);
                            notifyItemChanged(indexItem);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        }, () -> {
                            item.setDescuento(0);
                            notifyItemChanged(indexItem);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        });

                        break;
                    case R.id.labFormaPago: //Elegir la forma de pago inicial
                        formaPagoModal.show(onItemListenerFormaPago);
                        break;
                    case R.id.btnRemoveFormaPago:
                        // With no payments there is no method to clear.
                        if(preventa.getVenta().getPagos().size()==0) return;

                        preventa.getVenta().getPagos().get(0).setFormaPago(null);
                        notifyItemChanged(preventa.getVenta().getItems().size());
                        break;
                    case R.id.labCliente:
                        clienteModal.show(setClienteResult);
                        break;
                    case R.id.labInfo:
                        // The shared text modal is reconfigured on every use, because labPago sets
                        // it up for numbers.
                        simpleTextoModal.setLines(3);
                        simpleTextoModal.setHint(getString(R.string.info_adicional));
                        simpleTextoModal.setTextNormal();
                        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        simpleTextoModal.setTextLenght(VentaAdd3.this.getResources().getInteger(R.integer.infoLength));
                        simpleTextoModal.show(preventa.getVenta().getInfo(), texto -> {
                            preventa.getVenta().setInfo(texto);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        });

                        break;
                    case R.id.labPago:  //Elegir un pago inicial
                        simpleTextoModal.setLines(1);
                        simpleTextoModal.setHint(getString(R.string.pago_inicial));
                        simpleTextoModal.setTextMax();
                        simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        simpleTextoModal.setTextLenght(VentaAdd3.this.getResources().getInteger(R.integer.numberLength));

                        double pago=preventa.getVenta().getPagosTotal();
                        // Prefills with the current payments total, or blank when that is zero.
                        String cantidad= pago!=0? numeroFormato.formato(pago) : null;
                        simpleTextoModal.show(cantidad, texto -> {
                            if(preventa.getVenta().getPagos().size()==0){
                                preventa.getVenta().getPagos().add(new TransaccionPago(-1,null,null,0));
                            }
                            // Text that does not parse as a number stores 0; otherwise the value
                            // is rounded and stored on the first payment, which is created when
                            // absent.
                            preventa.getVenta().getPagos().get(0).setPago(ValidarInput.isNumberParse(texto)? numeroFormato.getDoubleFormat(Double.parseDouble(texto)) : 0);
                            notifyItemChanged(preventa.getVenta().getItems().size());
                        });
                        break;
                    case R.id.labFecha: //Canbiar fecha gral de la venta
                        Calendar calendar = Calendar.getInstance();
                        Date date=fechaFormato.getDateFormatoSimple(preventa.getVenta().getFecha());
                        if(date!=null) calendar.setTime(date);

                        // The picker is moved to the sale's stored date, or today when that does
                        // not parse, before showing.
                        datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                        break;
                    case R.id.labHora: //Cambiar hora general de la venta
                        Calendar c1 = Calendar.getInstance();
                        Date date2=fechaFormato.getDateFormatoSimple(preventa.getVenta().getFecha());
                        if(date2 !=null) c1.setTime(date2);

                        timePickerDialog.updateTime(c1.get(Calendar.HOUR_OF_DAY),c1.get(Calendar.MINUTE));
                        timePickerDialog.show();

                        break;
                    case R.id.btnAddEtiqueta: //Agregar Etiquetas a la Venta
                        // Tags and employees share one list, so together they are capped at 5.
                        if(preventa.getVenta().getEtiquetas()!=null && preventa.getVenta().getEtiquetas().size()>=5){
                            Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        etiquetaModal.show(onItemListenerEtiqueta);
                        break;
                    case R.id.btnAddEmpleado: //Agregar Etiquetas a la Venta
                        if(preventa.getVenta().getEtiquetas()!=null && preventa.getVenta().getEtiquetas().size()>=5){
                            Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        empleadoModal.show(onItemListenerEmpleado);
                        break;
                    case R.id.labProgramarPagos:
                        // Uses the debt the footer stored in this view's tag at its last bind.
                        programarPagosModal.show((double)v.getTag(), preventa.getVenta().getEventosPagos(), Adaptador.this);
                        break;
                    case R.id.btnInfo:
                        index = (int) v.getTag();
                        TransaccionItem item2=preventa.getVenta().getItems().get(index);
                        Item item3 = null;
                        // Looks up the full catalog object by prototype: 10 among products, 30
                        // among manufactured items, 20 among services. Any other prototype, or an
                        // item not found, shows nothing.
                        switch (item2.getPrototipo()){
                            case 10:
                                item3 = productoByCategoriaModal.searchProducto(item2.getItem());
                                break;
                            case 30:
                                item3 = manufacturaByCategoriaModal.searchManuafactura(item2.getItem());
                                break;
                            case 20:
                                item3 = servicioModal.searchItem(item2.getItem());
                                break;
                        }
                        if(item3!=null)
                            infoItemModal.show(item3);
                        break;
                    case R.id.btnEtiquetaHelp:
                        Mensaje.alert(activity, R.string.etiquetas_ayuda, null);
                        break;
                    case R.id.btnRemoveCliente:
                        // Clears both client forms so the footer shows neither name.
                        preventa.getVenta().setCliente(null);
                        preventa.getVenta().setClienteTemp(null);
                        notifyItemChanged(preventa.getVenta().getItems().size());
                        break;
                }
            }
        };
    }
}
