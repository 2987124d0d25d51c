/*
 * Shows one sale in an Android fragment and lets the user edit it. A ListView draws the sale's
 * line items under a scrolling header that holds the folio, date, client, payment form, notes,
 * tags, totals and payments. LoadInfoTask loads the sale in the background and hands it to initUI,
 * and updateTotalUI then redraws the header after every change. Each edit first works out the new
 * total and rejects it if a credit sale would no longer exceed its payments. In userModo 200 an
 * edit changes the in-memory venta, saves it with updateVendedor and restores the old values if
 * that fails; in other modes it calls a Venta or payment persistence method and refreshes only on
 * success. Handlers read the numeric tags that updateTotalUI puts on labDeuda and labTotal, so
 * they need a completed load.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.PagosAdapter;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EliminarTrasaccionModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.ImpuestoModal;
import com.seldatia.minegocio2.modal.InfoPersonModal;
import com.seldatia.minegocio2.modal.ItemEditVentaModal;
import com.seldatia.minegocio2.modal.ItemModal;
import com.seldatia.minegocio2.modal.LectorModal;
import com.seldatia.minegocio2.modal.ManufacturaByCategoriaModal;
import com.seldatia.minegocio2.modal.PagoModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.ItemVendedor;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives results from the modals it opens: payments added, edited or removed, and products,
 * services or manufacturas picked from a catalog. It also handles clicks on header text fields and
 * buttons.
 */
public class VentaDetail extends Fragment implements
        TextEditView.OnClickTextEditView,
        View.OnClickListener,
        PagoModal.SetOnPago,
        ProductoByCategoriaModal.OnSelectProducto,
        ItemModal.OnSelectItem,
        ManufacturaByCategoriaModal.OnSelectProducto,
        LectorModal.OnResultScanner{

    /**
     * Set in onAttach and cleared in onDetach. Every modal, format lookup, database call and toast
     * in this class goes through it, so all of them depend on the fragment being attached.
     */
    private Activity activity;
    /**
     * Stays null until LoadInfoTask.onPostExecute assigns the loaded sale. Only the menu handlers
     * check it for null; every other handler assumes the load has finished.
     */
    private Venta venta;
    /**
     * Read once from AppConfig in onCreateView. The value 200 sends every edit through the
     * in-memory change plus updateVendedor path, and it also builds the catalogs from the stored
     * seller info. The value 100 is one of the conditions in ventaVinculada.
     */
    private int userModo;

    private ImageButton btnInfoCliente;
    private TextEditView labFormaPago;
    private TextEditView labInfo;
    private FloatingActionButton btnAddPago,btnAddItem;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private FolioFormato folioFormato;
    private String moneda;
    private SimpleTextoModal simpleTextoModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    private ImpuestoModal impuestoModal;
    private PrecioPorcentajeModal precioPorcentajeModal;
    private EliminarTrasaccionModal eliminarTrasaccionModal;
    private PagoModal pagoModal;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ProgramarPagosModal programarPagosModal;
    private ItemModal servicioModal;
    private ItemEditVentaModal itemEditVentaModal;
    private FileModal fileModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Decides how the scanner option reads a code: through escannerExternoModal when true, or
     * through IntentComun.initScan with the result arriving in onActivityResult when false.
     */
    private boolean usingScannerExterno;
    /**
     * Cannot be cancelled by the user. It is shown and dismissed around the background loads in
     * necessaryLoadItems and loadItemsExtra, so the UI stays blocked until a catalog or sub-item
     * load ends.
     */
    private ProgressDialog progressDialog;

    private TextView labFolio,labFecha,labCliente;
    private TextView labStatus;
    private TextView labTagSubtotal,labSubtotal;
    private TextView labTagImpuesto,labImpuesto;
    private TextView labTagTotal,labTotal;
    private ViewGroup contentCredito;
    /**
     * updateTotalUI stores the current debt as a Double tag on labDeuda. OnPago, confirmarDeuda
     * and the schedule-payments button read it back by casting, so updateTotalUI must have run
     * before they do.
     */
    private TextView labPagos,labTagPagos,labDeuda,labTagDeuda,labDescuento,labTagDescuento,labConfirmarPago,labHintEtiqueta,labHintPagos;
    private CardView contentPagos,contentIrReportes;
    private RecyclerView listPagos;
    private ChipGroup chipGroup;
    private ImageButton btnEtiqueta,btnEmpleado;
    private ImageView btnDescuento,btnImpuesto;

    private CardView contentVendedorVinculado;

    private FloatingActionButton btnProgramarPagos;

    /**
     * Adapter for the item list under the header. It keeps a reference to venta's item list and
     * also receives the results of ItemEditVentaModal.
     */
    private Adaptador adaptador;

    /**
     * Menu ids that onCreateOptionsMenu registers and onOptionsItemSelected matches in its switch.
     */
    private final int DELETE_MENU = 100;
    private final int RECIBO_MENU = 200;
    /**
     * True when SystemApp.checkSystemX passes or the fragment was created with freeUse. It
     * controls whether the confirm-payment link shows and, for a status 200 sale, whether the
     * payments card or the reports shortcut is visible.
     */
    private boolean usingCreditoFuncion;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must be an Activity. Any other context fails here with a bare
            // ClassCastException.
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

    /**
     * Stores the numeric sale id under the key "venta". LoadInfoTask uses it when userModo is not
     * 200.
     */
    public static VentaDetail getInstance(long idVenta, boolean freeUse){
        VentaDetail fragment = new VentaDetail();
        Bundle bundle = new Bundle();
        bundle.putLong("venta", idVenta);
        bundle.putBoolean("freeUse", freeUse);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Writes the same "venta" key, this time as a String. onViewCreated reads the key both as a
     * long and as a String, and Bundle returns the default (0 or null) for the type that was not
     * stored, so only the supplied id reaches LoadInfoTask.
     */
    public static VentaDetail getInstance(String idVendedor, boolean freeUse){
        VentaDetail fragment = new VentaDetail();
        Bundle bundle = new Bundle();
        bundle.putString("venta", idVendedor);
        bundle.putBoolean("freeUse", freeUse);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu is called and the delete and receipt icons appear.
        setHasOptionsMenu(true);
        // Casts the host to DetailActivity, so this fragment can only be placed in that activity.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.venta);
        }

        fechaFormato = FechaFormato.getInstance();
        // Uses the configured numeric format. getDoubleFormat rounds every computed amount and
        // formatoShow prints it, so totals shown and totals compared use the same rounding.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        folioFormato = FolioFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);

        simpleTextoModal = new SimpleTextoModal(activity);
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago),new FormaPago() );
        etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas),new Etiqueta());
        pagoModal = new PagoModal(activity);
        itemEditVentaModal = new ItemEditVentaModal(activity);
        // Product picker. necessaryLoadItems fills it with CategoriaProducto.getAll(activity, 10),
        // and prototipo 10 items are looked up in it when edited.
        productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        productoByCategoriaModal.setShowPrecioVenta(true);
        productoByCategoriaModal.setSelectDimiss(true);
        manufacturaByCategoriaModal = new ManufacturaByCategoriaModal(activity);
        manufacturaByCategoriaModal.setSelectDimiss(true);
        // Service picker. Items with prototipo 20 are looked up here by searchItem when edited,
        // and searchKey is used when scanning.
        servicioModal = new ItemModal(activity, 20);
        servicioModal.setSelectDimiss(true);
        // Employees can only be picked here, not edited. A picked employee is stored as an
        // Etiqueta in the sale's tag list.
        empleadoModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados),new Empleado() );
        empleadoModal.setOnlySelect(true);
        impuestoModal = new ImpuestoModal(activity);
        precioPorcentajeModal = new PrecioPorcentajeModal(activity);
        precioPorcentajeModal.setTitulo(getString(R.string.descuento));
        precioPorcentajeModal.setDescuento(true);
        programarPagosModal = new ProgramarPagosModal(activity);

        eliminarTrasaccionModal = new EliminarTrasaccionModal(activity);

        // The dialog cannot be dismissed by a touch or by back, so the user waits for the
        // background load to finish.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));

        // Shows the generated receipt or ticket file from the receipt menu, with the JPG section
        // made visible.
        fileModal = new FileModal(activity, false);
        fileModal.visibleContentJPG(View.VISIBLE);
        escannerExternoModal = new EscannerExternoModal(activity);
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);
        // Read before the view is built, because onViewCreated and LoadInfoTask both branch on it.
        userModo = AppConfig.userModo(activity);

        return inflater.inflate(R.layout.fragment_venta_detail,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        ListView listView = view.findViewById(R.id.listView);
        // The header is inflated with no parent and then added with addHeaderView. It therefore
        // scrolls together with the item rows, and every header widget below is looked up inside
        // it.
        ViewGroup header = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_venta_header,null,false);
        labFecha = header.findViewById(R.id.labFecha);
        labStatus = header.findViewById(R.id.labStatus);
        labFolio = header.findViewById(R.id.labFolio);
        labCliente = header.findViewById(R.id.labCliente);
        labFormaPago = header.findViewById(R.id.labFormaPago);
        labFormaPago.setHint(R.string.forma_pago);
        labFormaPago.setBackground(ContextCompat.getColor(activity,R.color.colorCardBackground));
        labFormaPago.setDrawableStart(R.drawable.ic_forma_pago);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        indicadorLoadView.setText(getString(R.string.load_info));
        labTagSubtotal = header.findViewById(R.id.labTagSubtotal);
        labSubtotal = header.findViewById(R.id.labSubtotal);
        labTagImpuesto = header.findViewById(R.id.labTagImpuesto);
        labImpuesto = header.findViewById(R.id.labImpuesto);
        labTagTotal = header.findViewById(R.id.labTagTotal);
        labTotal = header.findViewById(R.id.labTotal);
        contentCredito = header.findViewById(R.id.contentCredito);
        labPagos = header.findViewById(R.id.labPagos);
        labTagPagos = header.findViewById(R.id.labTagPagos);
        labDeuda = header.findViewById(R.id.labDeuda);
        labTagDeuda = header.findViewById(R.id.labTagDeuda);
        labDescuento = header.findViewById(R.id.labDescuento);
        labTagDescuento = header.findViewById(R.id.labTagDescuento);
        contentPagos = header.findViewById(R.id.contentPagos);
        listPagos = header.findViewById(R.id.listPagos);
        labInfo = header.findViewById(R.id.labInfo);
        labInfo.setHint(R.string.info_adicional);
        labInfo.setBackground(ContextCompat.getColor(activity,R.color.colorCardBackground));
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        chipGroup = header.findViewById(R.id.chipGroup);
        labHintEtiqueta = header.findViewById(R.id.labHintEtiqueta);
        labHintPagos = header.findViewById(R.id.labHintPago);

        btnAddPago = header.findViewById(R.id.btnAddPago);
        btnProgramarPagos = header.findViewById(R.id.btnProgramarPagos);
        btnAddItem = header.findViewById(R.id.btnAddItem);
        btnAddItem.setOnClickListener(this);
        btnInfoCliente = header.findViewById(R.id.btnInfoCliente);
        btnInfoCliente.setOnClickListener(this);
        listPagos = header.findViewById(R.id.listPagos);
        listPagos.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false));
        PagosAdapter pagosAdapter = new PagosAdapter(numeroFormato,fechaFormato, moneda);
        // Tapping a payment card edits that payment, but only while the sale has status 200.
        // OnPago then finds the payment in venta's list and treats it as an edit. Other statuses
        // only get an alert.
        pagosAdapter.setOnClickListener(v -> {
            if(venta.getStatus() == 200){
                TransaccionPago pago = (TransaccionPago) v.getTag();
                pagoModal.setTitulo(getString(R.string.agregar_pago));
                pagoModal.show(pago,this, venta.getFecha());
            }else {
                Mensaje.alert(activity,R.string.transaccion_confirmada_pagos,null);
            }
        });
        listPagos.setAdapter(pagosAdapter);
        labFormaPago.setOnClickSelectTextView(this);
        labInfo.setOnClickSelectTextView(this);
        btnProgramarPagos.setOnClickListener(this);
        btnAddPago.setOnClickListener(this);

        labConfirmarPago = header.findViewById(R.id.labConfirmarPago);
        labConfirmarPago.setOnClickListener(this);

        btnEtiqueta = header.findViewById(R.id.btnAddEtiqueta);
        btnEtiqueta.setOnClickListener(this);
        btnEmpleado = header.findViewById(R.id.btnAddEmpleado);
        btnEmpleado.setOnClickListener(this);

        btnProgramarPagos.setOnClickListener(this);

        header.findViewById(R.id.btnEtiquetaHelp).setOnClickListener(this);

        btnDescuento = header.findViewById(R.id.btnEditDescuento);
        btnDescuento.setOnClickListener(this);
        btnImpuesto = header.findViewById(R.id.btnEditImpuesto);
        // In userModo 200 the tax cannot be chosen freely. LoadInfoTask sets the tax to use from
        // the stored seller info.
        if(userModo == AppConfig.VENDEDOR_MODO){
            impuestoModal.disabled();
        }
        btnImpuesto.setOnClickListener(this);

        header.findViewById(R.id.labIrReportes).setOnClickListener(this);
        header.findViewById(R.id.labDesvincular).setOnClickListener(this);

        // The header is added before setAdapter, so the adapter's position 0 is the first sale
        // item, not the header.
        listView.addHeaderView(header);
        adaptador = new Adaptador();
        listView.setAdapter(adaptador);

        contentIrReportes = header.findViewById(R.id.contentIrReportes);

        contentVendedorVinculado = header.findViewById(R.id.contentVendedorVinculado);
        // Evaluated before the null check on the arguments below. The confirm-payment link shows
        // only when this is true, and updateTotalUI uses the same flag.
        usingCreditoFuncion = SystemApp.checkSystemX(activity) || getArguments().getBoolean("freeUse",false);
        labConfirmarPago.setVisibility(usingCreditoFuncion?View.VISIBLE:View.GONE);



        // Without arguments there is no sale id to load, so the activity closes with an error
        // toast.
        if(getArguments() == null){
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
        }else {
            // Passes both readings of the "venta" key. doInBackground uses idVendedor in userModo
            // 200 and idVenta otherwise.
            loadInfoTask = new LoadInfoTask(getArguments().getLong("venta",0),getArguments().getString("venta",null));
            loadInfoTask.execute();
        }
    }

    /**
     * Counts as linked only when the sale has an update timestamp, a non-empty referenciaGlobal,
     * and userModo is 100. The result locks the header controls in checkLockEdit and hides each
     * row's edit button in the adapter.
     */
    private boolean ventaVinculada(){
        return venta.getUpdate() != null && !ValidarInput.isEmpty(venta.getReferenciaGlobal()) && userModo == AppConfig.ADMINISTRADOR_MODO;
    }

    /**
     * Hides every editing control and shows the linked-seller card. updateTotalUI first makes all
     * of these controls visible and then calls this method last, so the lock is applied again
     * after every refresh.
     */
    private void checkLockEdit(){
        if(ventaVinculada()){
            contentVendedorVinculado.setVisibility(View.VISIBLE);
            labInfo.hideClean();
            labInfo.hideEdit();
            labFormaPago.hideEdit();
            labFormaPago.hideClean();
            btnDescuento.setVisibility(View.GONE);
            btnImpuesto.setVisibility(View.GONE);
            btnEtiqueta.setVisibility(View.INVISIBLE);
            btnEmpleado.setVisibility(View.INVISIBLE);
            btnAddPago.hide();
            btnProgramarPagos.hide();
            btnAddItem.hide();
            labConfirmarPago.setVisibility(View.GONE);
        }
    }

    private LoadInfoTask loadInfoTask;
    private IndicadorLoadView indicadorLoadView;

    @Override
    public void onPause() {
        // Cancels an unfinished load and clears the reference. onResume can then tell that the
        // load was interrupted and start it again.
        if(loadInfoTask != null){
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts loading only when no task exists and the indicator is still in its loading
        // state. That means onPause cancelled a load before onPostExecute hid the indicator. On
        // the first resume the task from onViewCreated already exists, so it is not started twice.
        if(loadInfoTask == null && indicadorLoadView.isLoading()){
            if(getArguments() == null){
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
            }else {
                loadInfoTask = new LoadInfoTask(getArguments().getLong("venta",0),getArguments().getString("venta",null));
                loadInfoTask.execute();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnAddPago){
            pagoModal.setTitulo(getString(R.string.agregar_pago));
            // A null payment opens the modal empty. OnPago then does not find the result in
            // venta's list and handles it as a new payment.
            pagoModal.show(null,VentaDetail.this,venta.getFecha());
        }else if(v.getId() == R.id.labConfirmarPago){
            confirmarDeuda();
        }else if(v.getId() == R.id.btnAddEtiqueta){
            // Allows at most 5 entries in the tag list. Employees are stored in that same list, so
            // the employee button below applies the same limit.
            if(venta.getEtiquetas() != null && venta.getEtiquetas().size() >= 5){
                Toast.makeText(activity,R.string.max_etiquetas,Toast.LENGTH_SHORT).show();
                return;
            }
            etiquetaModal.show(onItemListenerEtiqueta);
        }else if(v.getId() == R.id.btnAddEmpleado){
            if(venta.getEtiquetas() != null && venta.getEtiquetas().size() >= 5){
                Toast.makeText(activity,R.string.max_etiquetas,Toast.LENGTH_SHORT).show();
                return;
            }
            empleadoModal.show(onItemListenerEmpleado);
        }else if(v.getId() == R.id.btnProgramarPagos){
            if(userModo == AppConfig.VENDEDOR_MODO){
                // Passes the current debt taken from labDeuda's tag. In userModo 200 the modal
                // gets the whole venta; otherwise it gets only the sale id.
                programarPagosModal.show(((Double) labDeuda.getTag()).doubleValue(),venta);
            }else {
                programarPagosModal.show(((Double) labDeuda.getTag()).doubleValue(),venta.getId());
            }

        }else if(v.getId() == R.id.btnEditDescuento){
            // A sale with status 300, which updateTotalUI labels as a paid credit, can no longer
            // have its discount changed.
            if(venta.getStatus() == 300){
                Mensaje.alert(activity,R.string.pagado_credito_no_editar,null);
                return;
            }
            // The first callback receives the new discount as a percentage. The second callback
            // clears the discount. Both work out the new total before saving anything.
            precioPorcentajeModal.show(venta.getSubTotal(), venta.getDescuento(),nuevoDescuento -> {
                // Picking the same percentage again saves nothing.
                if(venta.getDescuento() == nuevoDescuento) return;

                // Example: subTotal 200 with a 10% discount gives a discount of 20, tax at 0.16 on
                // 180 gives 28.8, and the total is 208.8. Each part is rounded through
                // getDoubleFormat before it is summed.
                double subTotal = venta.getSubTotal();
                double descuento = numeroFormato.getDoubleFormat(subTotal * nuevoDescuento / 100.0);
                double total = (subTotal - descuento) + (venta.getImpuesto() == null ? 0 : numeroFormato.getDoubleFormat((subTotal - descuento) * venta.getImpuesto().getValorDecimal()));

                // A credit sale (status 200) must keep its total above what has already been paid.
                // A total equal to the payments is rejected too: with 208.8 paid, a total of 208.8
                // is refused.
                if(venta.getStatus() == 200 && total <= venta.getPagosTotal()){
                    Mensaje.alert(activity,R.string.total_menor_pagos,null);
                    return;
                }

                // Keeps the old discount and the first payment's amount so both can be restored.
                // venta.getPagos() is assumed to hold at least one entry here.
                if(userModo == AppConfig.VENDEDOR_MODO){
                    double descuentoDB = venta.getDescuento();
                    double pagoDB = venta.getPagos().get(0).getPago();
                    venta.setDescuento(nuevoDescuento);
                    // In status 100, the status updateTotalUI labels as paid, the single payment
                    // mirrors the total, so it is rewritten to the new total before saving.
                    if(venta.getStatus() == 100){
                        venta.getPagos().get(0).setPago(total);
                    }

                    // On success the header is redrawn and the folio's day count refreshed. On
                    // failure the saved values go back, so the in-memory sale matches what was
                    // last stored.
                    if(venta.updateVendedor(activity)){
                        updateTotalUI();
                        refreshUpdateVendedor();
                    }else {
                        venta.setDescuento(descuentoDB);
                        if(venta.getStatus() == 100){
                            venta.getPagos().get(0).setPago(pagoDB);
                        }
                        Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Outside userModo 200, the percentage and the precomputed total are handed to
                // descuentoUpdate, and the header refreshes only if the save succeeds.
                if(venta.descuentoUpdate(activity, nuevoDescuento, total)){
                    updateTotalUI();
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }
            }, () -> {
                // Clearing the discount follows the same steps with a discount of 0. Only the tax
                // on the full subtotal is added back.
                double subTotal = venta.getSubTotal();
                double descuento = 0;
                double total = (subTotal - descuento) + (venta.getImpuesto() == null ? 0 : numeroFormato.getDoubleFormat((subTotal - descuento) * venta.getImpuesto().getValorDecimal()));

                if(venta.getStatus() == 200 && total <= venta.getPagosTotal()){
                    Mensaje.alert(activity,R.string.total_menor_pagos,null);
                    return;
                }

                if(userModo == AppConfig.VENDEDOR_MODO){
                    double descuentoDB = venta.getDescuento();
                    double pagoDB = venta.getPagos().get(0).getPago();
                    venta.setDescuento(0.0);
                    if(venta.getStatus() == 100){
                        venta.getPagos().get(0).setPago(total);
                    }

                    if(venta.updateVendedor(activity)){
                        updateTotalUI();
                        refreshUpdateVendedor();
                    }else {
                        venta.setDescuento(descuentoDB);
                        if(venta.getStatus() == 100){
                            venta.getPagos().get(0).setPago(pagoDB);
                        }
                        Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // A null percentage tells descuentoUpdate to remove the discount.
                if(venta.descuentoUpdate(activity, null, total)){
                    updateTotalUI();
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }
            });
        }else if(v.getId() == R.id.btnEditImpuesto){
            // As with the discount, the tax of a status 300 sale is locked.
            if(venta.getStatus() == 300){
                Mensaje.alert(activity,R.string.pagado_credito_no_editar,null);
                return;
            }
            // Index 0 of the list opens the tax picker and index 1 removes the current tax.
            new AlertDialog.Builder(activity)
                    .setItems(new String[]{String.format("%s %s", getString(R.string.editar), getString(R.string.impuesto)),
                                    String.format("%s %s", getString(R.string.eliminar), getString(R.string.impuesto))}
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(which == 0){
                                        impuestoModal.show(nuevoImpuesto -> {
                                            // Picking the tax that is already applied, matched by
                                            // id, saves nothing.
                                            if(venta.getImpuesto() != null && venta.getImpuesto().getId() == nuevoImpuesto.getId()) return;
                                            double subTotal = venta.getSubTotal();
                                            // Here the discount is the subtotal times
                                            // getDescuentoDecimal rather than a percentage divided
                                            // by 100. With 200 and a fraction of 0.1 the discount
                                            // is 20, and a new tax of 0.16 gives 180 + 28.8 =
                                            // 208.8.
                                            double descuento = numeroFormato.getDoubleFormat(venta.getDescuentoDecimal() * subTotal );
                                            double total = (subTotal - descuento) + numeroFormato.getDoubleFormat((subTotal - descuento) * nuevoImpuesto.getValorDecimal());

                                            if(venta.getStatus() == 200 && total <= venta.getPagosTotal()){
                                                Mensaje.alert(activity,R.string.total_menor_pagos,null);
                                                return;
                                            }

                                            if(userModo == AppConfig.VENDEDOR_MODO){
                                                Impuesto impuestoDB = venta.getImpuesto();
                                                double pagoDB = venta.getPagos().get(0).getPago();
                                                venta.setImpuesto(nuevoImpuesto);
                                                if(venta.getStatus() == 100){
                                                    venta.getPagos().get(0).setPago(total);
                                                }

                                                if(venta.updateVendedor(activity)){
                                                    // On success the header is redrawn, and the folio
                                                    // shows the day count again.
                                                    updateTotalUI();
                                                    refreshUpdateVendedor();
                                                }else {
                                                    venta.setImpuesto(impuestoDB);
                                                    if(venta.getStatus() == 100){
                                                        venta.getPagos().get(0).setPago(pagoDB);
                                                    }
                                                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                                                }
                                                return;
                                            }

                                            if(venta.impuestoUpdate(activity, nuevoImpuesto, total)){
                                                updateTotalUI();
                                            }else {
                                                Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }else if(which == 1){
                                        // Nothing to remove when the sale has no tax. Without a
                                        // tax the total is just the subtotal minus the discount.
                                        if(venta.getImpuesto() == null) return;
                                        double subTotal = venta.getSubTotal();
                                        double descuento = numeroFormato.getDoubleFormat(venta.getDescuentoDecimal() * subTotal );
                                        double total = (subTotal - descuento);
                                        if(venta.getStatus() == 200 && total <= venta.getPagosTotal()){
                                            Mensaje.alert(activity,R.string.total_menor_pagos,null);
                                            return;
                                        }

                                        if(userModo == AppConfig.VENDEDOR_MODO){
                                            Impuesto impuestoDB = venta.getImpuesto();
                                            double pagoDB = venta.getPagos().get(0).getPago();
                                            // In userModo 200 the tax is cleared in memory first,
                                            // and impuestoDB restores it if updateVendedor fails.
                                            venta.setImpuesto(null);
                                            if(venta.getStatus() == 100){
                                                venta.getPagos().get(0).setPago(total);
                                            }

                                            if(venta.updateVendedor(activity)){
                                                updateTotalUI();
                                                refreshUpdateVendedor();
                                            }else {
                                                venta.setImpuesto(impuestoDB);
                                                if(venta.getStatus() == 100){
                                                    venta.getPagos().get(0).setPago(pagoDB);
                                                }
                                                Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                                            }
                                            return;
                                        }

                                        // A null tax together with the reduced total removes the
                                        // tax from the stored sale.
                                        if(venta.impuestoUpdate(activity,null, total)){
                                            updateTotalUI();
                                        }else {
                                            Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            })
                    .create().show();
        }else if(v.getId() == R.id.btnAddItem){
            // While items are blocked no new item can be added. updateTotalUI shows a lock icon on
            // this same button.
            if(venta.getBlockEditItems() != null && venta.getBlockEditItems()){
                Mensaje.alert(activity, R.string.not_edit_items,null);
                return;
            }

            // The choice decides which picker opens, and each picker reports back through this
            // fragment's selection callbacks. The scanner option first waits for
            // necessaryLoadItems, because searchItemScanner searches the pickers' loaded lists.
            new AlertDialog.Builder(activity)
                    .setItems(new String[]{
                                    getString(R.string.producto),
                                    getString(R.string.manufactura),
                                    getString(R.string.servicio),
                                    getString(R.string.scanner)
                            },
                            (dialog, which) -> {
                                if(which == 0){
                                    productoByCategoriaModal.show(this);
                                }else if(which == 1){
                                    manufacturaByCategoriaModal.show(this);
                                }else if(which == 2){
                                    servicioModal.show(this);
                                }else if(which == 3) {
                                    necessaryLoadItems(() -> {
                                        if(usingScannerExterno){
                                            // An empty code from the external scanner is ignored.
                                            // Any other code goes through the same search as a
                                            // camera scan.
                                            escannerExternoModal.show(false,code -> {
                                                if(ValidarInput.isEmpty(code)) return;
                                                searchItemScanner(code);
                                            });
                                        }else {
                                            // The camera scan result comes back in
                                            // onActivityResult.
                                            IntentComun.initScan(VentaDetail.this);
                                        }
                                    });
                                }})
                    .create().show();
        }else if(v.getId() == R.id.btnEtiquetaHelp){
            Mensaje.alert(activity, R.string.etiquetas_ayuda,null);
        }else if(v.getId() == R.id.btnInfoCliente){
            InfoPersonModal infoPersonModal = new InfoPersonModal(activity);
            // The button is only visible when the client has a phone, address, email or note, as
            // set in initUI.
            infoPersonModal.show(venta.getCliente());
        }else if(v.getId() == R.id.labIrReportes){
            // Closes the detail screen with RESULT_OK and an "ir_reportes" extra for the calling
            // activity to read.
            Intent intent = new Intent();
            intent.putExtra("ir_reportes",true);
            activity.setResult(Activity.RESULT_OK,intent);
            activity.finish();
        }else if(v.getId() == R.id.labDesvincular){
            // After the user confirms, desvincularVendedor runs. On success the header is redrawn
            // and the rows are redrawn so their edit buttons reappear.
            Mensaje.confirm(activity, null, getString(R.string.desvincular_msg_info), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(venta.desvincularVendedor(activity)){
                        updateTotalUI();
                        adaptador.notifyDataSetChanged();
                    }else {
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }
                }
            },null);
        }
    }

    @Override
    public void OnPago(TransaccionPago pago) {
        // A position of -1 means the payment is new. Any other position means an existing payment
        // being edited.
        int position = venta.getPagos().indexOf(pago);
        double deuda = ((Double) labDeuda.getTag()).doubleValue();
        if(position < 0){
            // A new payment equal to or above the debt is not added here. The user is offered
            // confirmarDeuda instead, which records the full payment and sets status 300.
            if(pago.getPago() >= deuda){
                Mensaje.confirm(activity,null,String.format("%s, %s",getString(R.string.error_add_pago),getString(R.string.confirmar_pago_total)),(dialog, which) -> confirmarDeuda(),null);
                return;
            }
        }else {
            // For an edit only the increase counts. With a debt of 100, raising a payment from 30
            // to 140 is an increase of 110, which is at least the debt, so it is redirected to
            // confirmarDeuda.
            if((pago.getPago() - venta.getPagos().get(position).getPago()) >= deuda){
                Mensaje.confirm(activity,null,String.format("%s, %s",getString(R.string.error_add_pago),getString(R.string.confirmar_pago_total)),(dialog, which) -> confirmarDeuda(),null);
                return;
            }
        }

        if(userModo == AppConfig.VENDEDOR_MODO){

            TransaccionPago pagoAnterior = null;
            if(position < 0){
                // In userModo 200 payments have no database row, so the current time in
                // milliseconds serves as the new payment's id.
                pago.setId(System.currentTimeMillis());
                venta.getPagos().add(pago);
            }else {
                pagoAnterior = venta.getPagos().get(position);
                venta.getPagos().set(position,pago);
            }

            if(venta.updateVendedor(activity)){
                updateTotalUI();
                refreshUpdateVendedor();
            }else {
                // Undoes the list change so venta matches what was last stored: a new payment is
                // removed, and an edited one gets its previous object back.
                if(position < 0){
                    venta.getPagos().remove(pago);
                }else {
                    venta.getPagos().set(position,pagoAnterior);
                }
                Mensaje.alert(activity, R.string.error_guardar,null);
            }
            return;
        }

        // Outside userModo 200 the payment is saved first, and venta's list changes only after the
        // save succeeds.
        if(pago.save(getContext(),venta.getId())){
            if(position < 0){
                venta.getPagos().add(pago);
            }else {
                venta.getPagos().set(position,pago);
            }

            updateTotalUI();
        }else {
            Mensaje.alert(activity, R.string.error_guardar,null);
        }
    }

    /**
     * Settles the whole debt. The modal opens with the amount from labDeuda's tag, and its
     * callback records the final payment in one of two ways depending on userModo.
     */
    private void confirmarDeuda(){
        pagoModal.setTitulo(getString(R.string.confirmar_pago));
        pagoModal.show(((Double) labDeuda.getTag()).doubleValue(), new PagoModal.SetOnPago() {
            @Override
            public void OnPago(TransaccionPago pago) {
                if(userModo == AppConfig.VENDEDOR_MODO){
                    // Keeps the scheduled payment events before they are cleared. On success their
                    // alarms are deleted; on failure they are put back together with status 200.
                    List<Evento> eventos = venta.getEventosPagos();
                    pago.setId(System.currentTimeMillis());
                    venta.getPagos().add(pago);
                    venta.setStatus(300);
                    venta.setEventosPagos(null);

                    if(venta.updateVendedor(activity)){
                        updateTotalUI();
                        refreshUpdateVendedor();
                        // The success modal uses the configured receipt format and is given the
                        // client's email when there is one.
                        SuccesTransaccionModal succesTransaccionModal = new SuccesTransaccionModal(VentaDetail.this,getString(R.string.deuda_confirmada),AppConfig.getComprobanteFormato(activity));
                        succesTransaccionModal.show(activity,venta);
                        succesTransaccionModal.setCorreo(venta.getCliente() != null && !ValidarInput.isEmpty(venta.getCliente().getCorreo()) ? venta.getCliente().getCorreo() : null);
                        if(eventos != null){
                            for(Evento evento : eventos){
                                evento.deleteAlarma(activity);
                            }
                        }
                    }else {
                        venta.getPagos().remove(pago);
                        venta.setStatus(200);
                        venta.setEventosPagos(eventos);
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }
                    return;
                }

                // Outside userModo 200, venta.confirmarDeuda stores the payment and the status
                // change in a single call.
                if(venta.confirmarDeuda(activity,pago)){
                    updateTotalUI();
                    SuccesTransaccionModal succesTransaccionModal = new SuccesTransaccionModal(VentaDetail.this,getString(R.string.deuda_confirmada),AppConfig.getComprobanteFormato(activity));
                    succesTransaccionModal.show(activity,venta);
                    succesTransaccionModal.setCorreo(venta.getCliente() != null && !ValidarInput.isEmpty(venta.getCliente().getCorreo()) ? venta.getCliente().getCorreo() : null);
                }else {
                    Mensaje.alert(activity, R.string.error_guardar,null);
                }
            }

            // This modal only confirms the debt, so a removal coming from it does nothing.
            @Override
            public void OnPagoRemove(TransaccionPago pago) {
            }
        }, venta.getFecha());
    }

    @Override
    public void OnPagoRemove(TransaccionPago pago) {
        // In userModo 200 the payment is removed in memory before saving. If the save fails it is
        // added back at the end of the list.
        if(userModo == AppConfig.VENDEDOR_MODO){
            venta.getPagos().remove(pago);
            if(venta.updateVendedor(activity)){
                updateTotalUI();
                refreshUpdateVendedor();
            }else {
                venta.getPagos().add(pago);
                Mensaje.alert(activity, R.string.error_guardar,null);
            }
            return;
        }

        // Outside userModo 200 the stored payment is deleted first, and the in-memory list changes
        // only after that succeeds.
        if(pago.delete(activity)){
            venta.getPagos().remove(pago);
            updateTotalUI();
        }else {
            Mensaje.alert(activity, R.string.error_guardar,null);
        }
    }

    /**
     * The payment form is stored on the payment itself, so it can only be set when the sale has
     * exactly one payment. With any other count the user just gets the save-error toast.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {

            if(userModo == AppConfig.VENDEDOR_MODO){
                if(venta.getPagos().size() == 1){
                    FormaPago formaPagoDB = venta.getPagos().get(0).getFormaPago();
                    venta.getPagos().get(0).setFormaPago((FormaPago) item);
                    if(venta.updateVendedor(activity)){
                        labFormaPago.setText(venta.getFormasPago());
                        refreshUpdateVendedor();
                    }else {
                        venta.getPagos().get(0).setFormaPago(formaPagoDB);
                        Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }

                return;
            }

            if(venta.getPagos().size() == 1 && venta.getPagos().get(0).formaPagoUpdate(activity, (FormaPago) item)){
                labFormaPago.setText(venta.getFormasPago());
            }else {
                Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
            }
        }

        // Called when a payment form is edited inside the picker. If it is the form on the single
        // payment, matched by id, the local copy and the label are refreshed with no save.
        // userModo 200 ignores it because the picker there only allows selection.
        @Override
        public void editItem(SimpleSelectItem item) {
            if(userModo == AppConfig.VENDEDOR_MODO) return;
            if(venta.getPagos().size() == 1){
                if(venta.getPagos().get(0).getFormaPago() != null && venta.getPagos().get(0).getFormaPago().getId() == ((FormaPago) item).getId()){
                    venta.getPagos().get(0).setFormaPago((FormaPago) item);
                    labFormaPago.setText(venta.getFormasPago());
                }
            }
        }
    };

    @Override
    public void setOnClickTextCleanView(View view) {
        // The payment form can be cleared only on a status 100 sale with one payment. When no form
        // is left the label shows the sin_informacion text.
        if(view.getId() == R.id.labFormaPago){
            if(venta.getStatus() == 100){
                if(userModo == AppConfig.VENDEDOR_MODO){
                    if(venta.getPagos().size() == 1){
                        FormaPago formaPagoDB = venta.getPagos().get(0).getFormaPago();
                        if(formaPagoDB == null) return;
                        venta.getPagos().get(0).setFormaPago(null);
                        if(venta.updateVendedor(activity)){
                            String formas = venta.getFormasPago();
                            labFormaPago.setText( formas == null ? getString(R.string.sin_informacion) : formas);
                            refreshUpdateVendedor();
                        }else {
                            venta.getPagos().get(0).setFormaPago(formaPagoDB);
                            Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                        }
                    }
                    return;
                }

                if(venta.getPagos().size() == 1 && venta.getPagos().get(0).formaPagoUpdate(activity, null)){
                    String formas = venta.getFormasPago();
                    labFormaPago.setText( formas == null ? getString(R.string.sin_informacion) : formas);
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }
            }
        }else if(view.getId() == R.id.labInfo){
            // A note that is already empty is left alone. Clearing it stores an empty string, not
            // null.
            if(ValidarInput.isEmpty(venta.getInfo())) return;
            if(userModo == AppConfig.VENDEDOR_MODO){
                String infoDB = venta.getInfo();
                venta.setInfo("");
                if(venta.updateVendedor(activity)){
                    labInfo.setText(getString(R.string.sin_informacion));
                    refreshUpdateVendedor();
                }else {
                    venta.setInfo(infoDB);
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }

                return;
            }
            if(venta.infoUpdate(activity, "")){
                labInfo.setText(getString(R.string.sin_informacion));
            }
        }
    }

    /**
     * Opens the picker or text editor that belongs to the tapped header field.
     */
    @Override
    public void setOnClicktTextEditView(View view) {
        if(view.getId() == R.id.labFolio){
            simpleTextoModal.setLines(1);
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
        }else if(view.getId() == R.id.labFormaPago){
            formaPagoModal.show(onItemListenerFormaPago);
        }else if(view.getId() == R.id.labInfo){
            // The note editor is set to three lines, sentence capitalisation and a length limit
            // from R.integer.infoLength before it opens with the current note.
            simpleTextoModal.setLines(3);
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            // The callback receives the edited text. setTextLink displays it only after the save
            // succeeds.
            simpleTextoModal.show(venta.getInfo(), info -> {
                if(userModo == AppConfig.VENDEDOR_MODO){
                    String infoDB = venta.getInfo();
                    venta.setInfo(info);
                    if(venta.updateVendedor(activity)){
                        labInfo.setTextLink(venta.getInfo());
                        refreshUpdateVendedor();
                    }else {
                        venta.setInfo(infoDB);
                        Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                if(venta.infoUpdate(activity, info)){
                    labInfo.setTextLink(info);
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs once the loaded sale has been assigned, from LoadInfoTask.onPostExecute. It fills the
     * fields that do not change while editing, then draws the tags and the totals.
     */
    private void initUI(){
        // A new ProgramarPagosModal replaces the one created in onCreateView. A reload therefore
        // starts without payment events held by an earlier instance; those events are what the
        // receipt menu reads.
        programarPagosModal = new ProgramarPagosModal(activity);
        labTagTotal.setText(String.format("%s  %s",getString(R.string.total),moneda));
        labTagSubtotal.setText(String.format("%s  %s",getString(R.string.subtotal),moneda));
        labTagPagos.setText(String.format("%s  %s",getString(R.string.pagos),moneda));
        labTagDeuda.setText(String.format("%s  %s",getString(R.string.deuda),moneda));

        // In userModo 200 the folio label shows how old the last update is, not a folio number.
        if(userModo == AppConfig.VENDEDOR_MODO){
            refreshUpdateVendedor();
            labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_update_black_18,0,0,0);
        }else {
            labFolio.setText(folioFormato.formatoShow(venta.getFolio()));
        }

        // The parsed sale date is stored as a Calendar on labFecha's tag. If the date string
        // cannot be parsed, the tag holds the current time.
        Date dateTemp = fechaFormato.getDateFormatoSimple(venta.getFecha());
        Calendar calendarFecha = Calendar.getInstance();
        if(dateTemp != null) calendarFecha.setTime(dateTemp);

        labFecha.setText(fechaFormato.formatSimpleShow(venta.getFecha()));
        labFecha.setTag(calendarFecha);
        labCliente.setText(venta.getCliente() == null ? getString(R.string.sin_informacion): venta.getCliente().getNombre());
        // A sale with no client record can still have a free-text client name, and that name is
        // shown instead of sin_informacion.
        if(venta.getCliente() == null && !ValidarInput.isEmpty(venta.getClienteTemp())){
            labCliente.setText(venta.getClienteTemp());
        }
        labInfo.setTextLink(ValidarInput.isEmpty(venta.getInfo()) ? getString(R.string.sin_informacion) : venta.getInfo());


        // The client info button only appears when there is something to show: a phone, address,
        // email or note.
        btnInfoCliente.setVisibility((venta.getCliente() != null && (!ValidarInput.isEmpty(venta.getCliente().getTelefono()) || !ValidarInput.isEmpty(venta.getCliente().getDireccion()) || !ValidarInput.isEmpty(venta.getCliente().getCorreo()) || !ValidarInput.isEmpty(venta.getCliente().getInfo())  )) ? View.VISIBLE : View.GONE);

        updateEtiquetasUI();
        updateTotalUI();
    }

    // Shows in the folio label how many days ago the sale was last updated
    private void refreshUpdateVendedor(){
        // Both calendars are cut to midnight, so only calendar days are counted. An update at
        // 23:50 yesterday, seen at 00:10 today, counts as 1 day and shows the ayer text.
        Calendar fechaActual = Calendar.getInstance();
        fechaActual.set(Calendar.HOUR_OF_DAY,0);
        fechaActual.set(Calendar.MINUTE,0);
        fechaActual.set(Calendar.SECOND,0);
        fechaActual.set(Calendar.MILLISECOND,0);

        Calendar fecha = Calendar.getInstance();
        // A sale without an update timestamp uses today's midnight, so it shows as today.
        fecha.setTimeInMillis( venta.getUpdate() == null ? fechaActual.getTimeInMillis() : venta.getUpdate() );
        fecha.set(Calendar.HOUR_OF_DAY,0);
        fecha.set(Calendar.MINUTE,0);
        fecha.set(Calendar.SECOND,0);
        fecha.set(Calendar.MILLISECOND,0);

        // The millisecond difference is divided by 86,400,000, the length of a day, and rounded to
        // the nearest whole day, so a day that is an hour shorter or longer still counts as one.
        int days = (int) Math.round((fechaActual.getTimeInMillis() - fecha.getTimeInMillis()) / (1000.0 * 60 * 60 * 24));


        switch (days){
            case 0:labFolio.setText(getString(R.string.hoy)); break;
            case 1:labFolio.setText(getString(R.string.ayer)); break;
            default: labFolio.setText(String.format("%s %s",days,getString(R.string.dias))); break;
        }
    }

    private void updateEtiquetasUI(){
        // Removes all chips and builds them again from venta's tag list. Any change to that list
        // must be followed by a call here.
        chipGroup.removeAllViews();
        if(venta.getEtiquetas() != null && venta.getEtiquetas().size() > 0){
            labHintEtiqueta.setVisibility(View.GONE);
            for (Etiqueta item : venta.getEtiquetas()){
                Chip chip = new Chip(activity);
                chip.setCloseIconVisible(true);
                chip.setText(item.getNombre());
                // Each chip's close icon removes its own tag. In userModo 200 the removal is in
                // memory and is undone if updateVendedor fails.
                chip.setOnCloseIconClickListener(v -> {
                    if(userModo == AppConfig.VENDEDOR_MODO){
                        venta.getEtiquetas().remove(item);
                        if(venta.updateVendedor(activity)){
                            updateEtiquetasUI();
                            refreshUpdateVendedor();
                        }else {
                            venta.getEtiquetas().add(item);
                            Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                        }
                        return;
                    }

                    // While the linked-seller card is visible, removing a tag does nothing, which
                    // keeps a linked sale's tags unchanged.
                    if(contentVendedorVinculado.getVisibility() == View.VISIBLE) return;

                    if(venta.removeEtiqueta(activity,item)){
                        updateEtiquetasUI();
                    }else {
                        Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                    }
                });
                chipGroup.addView(chip);
            }
        }else labHintEtiqueta.setVisibility(View.VISIBLE);
    }

    /**
     * Redraws all money figures, the status label and the visibility of controls from the current
     * venta. Every successful edit calls it.
     */
    private void updateTotalUI(){
        // All editing controls are made visible first. The status branches below and checkLockEdit
        // at the end then hide what does not apply.
        contentVendedorVinculado.setVisibility(View.GONE);
        labInfo.showClean();
        labInfo.showEdit();
        labFormaPago.showEdit();
        labFormaPago.showClean();
        btnDescuento.setVisibility(View.VISIBLE);
        btnImpuesto.setVisibility(View.VISIBLE);
        btnEtiqueta.setVisibility(View.VISIBLE);
        // The employee button stays hidden in userModo 200; it is always shown otherwise.
        btnEmpleado.setVisibility( userModo == AppConfig.VENDEDOR_MODO ? View.INVISIBLE : View.VISIBLE);
        btnAddPago.show();
        btnProgramarPagos.show();
        btnAddItem.show();
        labConfirmarPago.setVisibility(View.VISIBLE);


        double subTotal = venta.getSubTotal();
        labSubtotal.setText(numeroFormato.formatoShow(subTotal));
        // A zero discount shows 0.00% and a placeholder instead of an amount.
        if(venta.getDescuento() == 0){
            labTagDescuento.setText(String.format("%s(%s)  %s",getString(R.string.descuento),"0.00%",moneda));
            labDescuento.setText("...");
        }else {
            // The discount amount is rounded and then subtracted from the running subtotal, so the
            // tax below is worked out on the discounted amount.
            double descuento = numeroFormato.getDoubleFormat(subTotal * venta.getDescuentoDecimal());
            labTagDescuento.setText(String.format("%s(%s)  %s",getString(R.string.descuento),numeroFormato.formatoShow(venta.getDescuento()) + "%",moneda));
            labDescuento.setText(String.format("- %s",numeroFormato.formatoShow(descuento)));
            subTotal -= descuento;
        }

        if(venta.getImpuesto() == null){
            labTagImpuesto.setText(String.format("%s %s",getString(R.string.impuesto),moneda));
            labImpuesto.setText("...");
        }else {
            // Example: a discounted subtotal of 180 with a tax fraction of 0.16 gives 28.8, so the
            // total is 208.8.
            double impuesto = numeroFormato.getDoubleFormat(venta.getImpuesto().getValorDecimal() * subTotal);
            labTagImpuesto.setText(String.format("%s(%s) %s",venta.getImpuesto().getNombre(),numeroFormato.formatoShow(venta.getImpuesto().getValor()) + "%",moneda));
            labImpuesto.setText(String.format("+ %s",numeroFormato.formatoShow(impuesto)));
            subTotal +=  impuesto;
        }

        labTotal.setText(numeroFormato.formatoShow(subTotal));
        // The total is stored as a Double tag. The delete menu writes it into the deletion info
        // under "t".
        labTotal.setTag(subTotal);

        // Status 200 is shown as credit. The debt is the total minus all payments, for example
        // 208.8 - 100 = 108.8. That value is stored on labDeuda's tag for the payment handlers.
        if(venta.getStatus() == 200){
            contentPagos.setVisibility(usingCreditoFuncion ? View.VISIBLE: View.GONE);
            contentIrReportes.setVisibility(usingCreditoFuncion ? View.GONE: View.VISIBLE);
            btnProgramarPagos.setVisibility(View.VISIBLE);
            btnAddPago.setVisibility(View.VISIBLE);
            contentCredito.setVisibility(View.VISIBLE);
            double pagos  = venta.getPagosTotal();
            labPagos.setText(String.format("- %s",numeroFormato.formatoShow(pagos)));
            double deuda = subTotal - pagos;
            labDeuda.setText(numeroFormato.formatoShow(deuda));
            labDeuda.setTag(deuda);
            labStatus.setText(R.string.credito);
            labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextNaranja));
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
            btnAddItem.setVisibility(View.VISIBLE);
        }else if(venta.getStatus() == 300){
            labConfirmarPago.setVisibility(View.GONE);
            contentPagos.setVisibility(View.VISIBLE);
            contentIrReportes.setVisibility(View.GONE);
            btnProgramarPagos.setVisibility(View.GONE);
            btnAddPago.setVisibility(View.INVISIBLE);
            contentCredito.setVisibility(View.VISIBLE);
            double pagos  = venta.getPagosTotal();
            labPagos.setText(String.format("- %s",numeroFormato.formatoShow(pagos)));
            labDeuda.setText(numeroFormato.formatoShow(0.0));
            labDeuda.setTag(0.0);
            labStatus.setText(R.string.credito_pagado);
            labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
            btnAddItem.setVisibility(View.GONE);
        }else {
            labConfirmarPago.setVisibility(View.GONE);
            contentPagos.setVisibility(View.GONE);
            contentIrReportes.setVisibility(View.GONE);
            btnProgramarPagos.setVisibility(View.GONE);
            btnAddPago.setVisibility(View.INVISIBLE);
            contentCredito.setVisibility(View.GONE);
            labStatus.setText(R.string.pagado);
            labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));
            labFormaPago.showClean();
            labFormaPago.showEdit();

            btnAddItem.setVisibility(View.VISIBLE);
        }

        String formas = venta.getFormasPago();
        labFormaPago.setText( formas == null ? getString(R.string.sin_informacion) : formas);

        // The payment cards are refreshed from the same list the totals were worked out from.
        if(listPagos.getAdapter() != null){
            ((PagosAdapter) listPagos.getAdapter()).update(venta.getPagos());
        }

        labHintPagos.setVisibility(venta.getPagos().size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter gets the sale's own item list, so later changes to venta.getItems() show up
        // the next time the rows are drawn.
        adaptador.update(venta.getItems());

        // The linked-sale lock must be applied after the visibility changes above, or they would
        // undo it.
        checkLockEdit();

        // A lock icon shows when items are blocked. onClick checks the same flag before any add
        // option is offered.
        btnAddItem.setImageResource(venta.getBlockEditItems() != null && venta.getBlockEditItems() ? R.drawable.lock_white_24dp: R.drawable.ic_add_24dp );
    }

    /**
     * Draws one row per sale item. isEnabled returns false for every row, so a row itself cannot
     * be tapped and editing starts only from its edit button. It also receives the save and delete
     * results from ItemEditVentaModal.
     */
    private class Adaptador extends BaseAdapter implements View.OnClickListener, ItemEditVentaModal.OnResultItemEditTransaccion {

        private List<TransaccionItem> items;

        /**
         * Keeps the list reference it is given rather than a copy.
         */
        private void update(List<TransaccionItem> items){
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
                // Row views are reused when the ListView offers one, and each child view is looked
                // up on every call.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_item_simple,null,false);
            }

            TransaccionItem item = items.get(position);

            TextView labCantidad = convertView.findViewById(R.id.labCantidad);
            TextView labNombre = convertView.findViewById(R.id.labNombre);
            TextView labUnidad = convertView.findViewById(R.id.labUnidad);
            TextView labDescuento = convertView.findViewById(R.id.labDescuento);
            TextView labPrecioInicial = convertView.findViewById(R.id.labPrecioInicial);
            TextView labClave = convertView.findViewById(R.id.labClave);

            labClave.setText(item.getClave() == null? getString(R.string.sin_clave) : item.getClave());

            labNombre.setText(item.getNombre());
            labUnidad.setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad());
            labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(item.getCantidad())));

            // The unit price is precio times porcentajeDecimal times descuentoDecimal. For example
            // precio 50, porcentajeDecimal 1.2 and descuentoDecimal 0.9 give 54, and 3 units give
            // 162 as the row subtotal.
            double costo = item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal();
            TextView labCosto = convertView.findViewById(R.id.labCosto);
            labCosto.setText(String.format("%s%s", moneda,numeroFormato.formatoShow(costo)));
            TextView labSubtotal = convertView.findViewById(R.id.labSubtotal);
            labSubtotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(costo * item.getCantidad())));

            // When the item has a discount, the price before that discount (precio times
            // porcentajeDecimal) is shown struck through, next to the percentage.
            if(item.getDescuento() > 0){
                SpannableString s1 = new SpannableString(String.format("%s%s",moneda,numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal())));

                s1.setSpan(new StrikethroughSpan(), 0, s1.length(), 0);
                labDescuento.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()) , "%"));
                labPrecioInicial.setText(s1);

                labDescuento.setVisibility(View.VISIBLE);
                labPrecioInicial.setVisibility(View.VISIBLE);
            }else {
                labDescuento.setText("");
                labPrecioInicial.setText("");

                labDescuento.setVisibility(View.GONE);
                labPrecioInicial.setVisibility(View.GONE);
            }

            int icon = 0;
            // The icon depends on prototipo. Prototipo 20 rows, built without a unit in
            // SetOnSelectItem, hide the unit label.
            switch (item.getPrototipo()){
                case 20:
                    icon = R.drawable.baseline_work_black_18;
                    labUnidad.setVisibility(View.INVISIBLE);
                    break;
                case 30:
                    icon = R.drawable.baseline_developer_board_black_18;
                    labUnidad.setVisibility(View.VISIBLE);
                    break;
                case 15:
                    icon = R.drawable.baseline_extension_black_18;
                    labUnidad.setVisibility(View.VISIBLE);
                    break;
                default:
                    icon = R.drawable.ic_producto_18dp;
                    labUnidad.setVisibility(View.VISIBLE);
                    break;
            }

            labNombre.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);

            ImageButton btnEditItem = convertView.findViewById(R.id.btnEditItem);
            // Rows can be edited only for status 100 or 200. The visibility set on the lines below
            // replaces the first one: linked sales hide the button, and in userModo 200 it depends
            // only on the item block flag.
            if(venta.getStatus() == 100 || venta.getStatus() == 200){
                btnEditItem.setVisibility(View.VISIBLE);
                btnEditItem.setTag(item);
                btnEditItem.setOnClickListener(this);
                btnEditItem.setVisibility(ventaVinculada() ? View.GONE : View.VISIBLE);

                if(userModo == AppConfig.VENDEDOR_MODO) btnEditItem.setVisibility(venta.getBlockEditItems() != null && venta.getBlockEditItems() ? View.GONE : View.VISIBLE);

            }else {
                btnEditItem.setVisibility(View.GONE);
            }

            // Even and odd rows get alternating background colors.
            if(position % 2 == 0){
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_a));
            }else {
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_b));
            }

            return convertView;
        }

        @Override
        public void onClick(View v) {
            // The catalogs are loaded first. For a product or service line, the additional prices
            // are then refreshed from the current catalog entry before the edit modal opens.
            necessaryLoadItems(new ResultThread() {
                @Override
                public void finishThread() {
                    TransaccionItem item = (TransaccionItem) v.getTag();
                    if(item.getPrototipo() == 10){
                        Producto producto = productoByCategoriaModal.searchProducto(item.getItem());
                        if(producto != null && producto.getPreciosAdicionalJson() != null){
                            item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                        }
                    }else if(item.getPrototipo() == 20){
                        Servicio servicio = (Servicio) servicioModal.searchItem(item.getItem());
                        if(servicio != null && servicio.getPreciosAdicionalJson() != null){
                            item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                        }
                    }

                    itemEditVentaModal.show((TransaccionItem) v.getTag(), Adaptador.this);
                }
            });

        }

        /**
         * Receives the item as saved in ItemEditVentaModal. itemEditVentaModal.getItemReferencia()
         * holds the line as it was before the edit.
         */
        @Override
        public void doneResultItemEditTransaccion(TransaccionItem item) {
            if(venta.getStatus() == 300){
                Mensaje.alert(activity,R.string.pagado_credito_no_editar,null);
                return;
            }
            if(userModo == AppConfig.VENDEDOR_MODO){
                TransaccionItem itemDB = itemEditVentaModal.getItemReferencia();
                // A new line (id -1) or any line on a status 100 sale is saved at once. Otherwise
                // the sale total with the edit must stay above what was paid.
                if(item.getId() == -1 || venta.getStatus() == 100){
                    saveItemVendedor(item,itemEditVentaModal.getItemReferencia());
                }else {
                    // Example: subTotal 200 with an old line of 2×30 = 60 changed to 1×30 = 30,
                    // and tax 1.16, gives (200 - 60 + 30) × 1.16 = 197.2. This must be greater
                    // than the payments total.
                    double subTotal = venta.getSubTotal();
                    double impuesto = venta.getImpuesto() != null ? 1 + venta.getImpuesto().getValorDecimal() : 1;
                    double minusItem = numeroFormato.getDoubleFormat(itemDB.getCantidad() * itemDB.getPrecio() * itemDB.getPorcentajeDecimal() * itemDB.getDescuentoDecimal() );
                    double pagosTotal = venta.getPagosTotal();
                    double totalTransaccion = numeroFormato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal());
                    if( numeroFormato.getDoubleFormat((subTotal - minusItem + totalTransaccion) * impuesto) > pagosTotal ){
                        saveItemVendedor(item,itemDB);
                    }else {
                        Mensaje.alert(activity,R.string.total_menor_pagos,null);
                    }
                }
                return;
            }
            // Outside userModo 200 the catalogs are loaded first, because the checks below look up
            // the current catalog cost of the item.
            necessaryLoadItems(() -> {
                TransaccionItem itemDB = itemEditVentaModal.getItemReferencia();
                if(item.getId() == -1 ){
                    // A new line takes the sub-items held by the reference item.
                    item.setItems(itemDB.getItems());
                }else if(item.getPrototipo() == 10){
                    Producto producto = productoByCategoriaModal.searchProducto(item.getItem());
                    // Raising the quantity of a product whose catalog cost or average cost has
                    // changed is not saved as an edit. The values are compared as formatted
                    // strings.
                    if(producto != null && itemDB.getCantidad() < item.getCantidad()){
                        if(!numeroFormato.formato(producto.getCosto()).equals(numeroFormato.formato(item.getCosto())) || !numeroFormato.formato(producto.getCostoPromedio()).equals(numeroFormato.formato(item.getCostoPromedio()))){
                            Mensaje.confirm(activity,null,getString(R.string.aumento_no_permitido_diferente_Costo),(dialog, which) -> {
                                // The increase becomes a new line at the current catalog values.
                                // Example: a line of 2 at cost 10, with the catalog now at 12,
                                // raised to 5 becomes a new line of 3 at cost 12, with no
                                // discount. That new line is then reopened in the editor.
                                item.setId(-1);
                                item.setCantidad(numeroFormato.getDoubleFormat(item.getCantidad() - itemDB.getCantidad()));
                                item.setCosto(producto.getCosto());
                                item.setCostoPromedio(producto.getCostoPromedio());
                                item.setDescuento(0);
                                item.setPrecio(producto.getPrecio());
                                item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                                itemEditVentaModal.show(item,adaptador);
                            },null);
                            return;
                        }
                    }
                }else if(item.getPrototipo() == 20){
                    Servicio servicio = (Servicio) servicioModal.searchItem(item.getItem());
                    if(servicio != null && itemDB.getCantidad() < item.getCantidad()){
                        // For a service only the cost is compared, and the new line uses the
                        // service cost as its average cost too.
                        if(!numeroFormato.formato(servicio.getCosto()).equals(numeroFormato.formato(item.getCosto()))){
                            Mensaje.confirm(activity,null,getString(R.string.aumento_no_permitido_diferente_Costo),(dialog, which) -> {
                                item.setId(-1);
                                item.setCantidad(numeroFormato.getDoubleFormat(item.getCantidad() - itemDB.getCantidad()));
                                item.setCosto(servicio.getCosto());
                                item.setCostoPromedio(servicio.getCosto());
                                item.setDescuento(0);
                                item.setPrecio(servicio.getPrecio());
                                item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                                itemEditVentaModal.show(item,adaptador);
                            },null);
                            return;
                        }
                    }
                }else if(item.getPrototipo() == 30){
                    // A manufactura also counts as changed when its catalog component count
                    // differs from the line's. Components are loaded for both the catalog entry
                    // and the reference line so the two sizes can be compared.
                    Manufactura temp = manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                    if(temp != null){
                        temp.loadItems(activity);
                    }
                    itemDB.loadItems(activity);
                    if(temp != null && temp.getItems() == null){
                        Log.d("traza","null1");
                    }

                    if(itemDB.getItems() == null){
                        Log.d("traza","null2");
                    }
                    if(temp != null && itemDB.getCantidad() < item.getCantidad()){
                        if(!numeroFormato.formato(temp.getCosto()).equals(numeroFormato.formato(item.getCosto())) || !numeroFormato.formato(temp.getCostoPromedio()).equals(numeroFormato.formato(item.getCostoPromedio())) || (temp.getItems() == null ? 0 : temp.getItems().size()) != (itemDB.getItems() == null ? 0 : itemDB.getItems().size())){
                            Mensaje.confirm(activity,null,getString(R.string.aumento_no_permitido_diferente_Costo),(dialog, which) -> {
                                item.setId(-1);
                                item.setCantidad(numeroFormato.getDoubleFormat(item.getCantidad() - itemDB.getCantidad()));
                                item.setCosto(temp.getCosto());
                                item.setCostoPromedio(temp.getCostoPromedio());
                                item.setDescuento(0);
                                item.setPrecio(temp.getPrecio());
                                Log.d("traza",""+ (temp.getItems() == null ? 0 : temp.getItems().size()));
                                item.setItems(temp.getItems() == null ? null : new ArrayList<>(temp.getItems()));
                                itemEditVentaModal.show(item,adaptador);
                            },null);
                            return;
                        }
                    }
                }

                // These are the same save rules as in userModo 200 above, except that saveItem
                // writes to the database.
                if(item.getId() == -1 || venta.getStatus() == 100){
                    saveItem(item);
                }else {
                    double subTotal = venta.getSubTotal();
                    double impuesto = venta.getImpuesto() != null ? 1 + venta.getImpuesto().getValorDecimal() : 1;
                    double minusItem = numeroFormato.getDoubleFormat(itemDB.getCantidad() * itemDB.getPrecio() * itemDB.getPorcentajeDecimal() * itemDB.getDescuentoDecimal() );
                    double pagosTotal = venta.getPagosTotal();
                    double totalTransaccion = numeroFormato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal());
                    if( numeroFormato.getDoubleFormat((subTotal - minusItem + totalTransaccion) * impuesto) > pagosTotal ){
                        saveItem(item);
                    }else {
                        Mensaje.alert(activity,R.string.total_menor_pagos,null);
                    }
                }
            });
        }

        private void saveItem(TransaccionItem item){
            // A sale can hold at most 50 lines. New lines past that limit are refused, while edits
            // to existing lines are always saved.
            if(venta.getItems().size() < 50 || item.getId() != -1){
                if(venta.saveItem(activity,item)){
                    updateTotalUI();
                    Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
                }else {
                    Mensaje.alert(activity, R.string.error_guardar,null);
                }
            }else {
                Mensaje.alert(activity, R.string.max_items,null);
            }
        }
        /**
         * Saves an item change in userModo 200; a null item deletes itemDB. The list is copied and
         * the first payment amount noted first, so both can be restored if updateVendedor fails.
         */
        private void saveItemVendedor(TransaccionItem item,TransaccionItem itemDB){
            List<TransaccionItem> itemsDB = new ArrayList<>(venta.getItems());

            double pagoDB = 0;
            if(venta.getStatus() == 100){
                pagoDB = venta.getPagos().get(0).getPago();
            }

            // The edited line replaces its reference at the same position. If the reference is not
            // in the list, the item is appended.
            int position = venta.getItems().indexOf(itemDB);

            // Local lines have no database id, so the current time in milliseconds plus 300 serves
            // as the id. A null item deletes the reference line.
            if(item != null) item.setId(System.currentTimeMillis() + 300);
            if(item == null){
                venta.getItems().remove(position);
            }else if(position < 0){
                venta.getItems().add(item);
            }else {
                venta.getItems().set(position,item);
            }

            // In status 100 the single payment follows the new total, worked out after the list
            // change. Example: 200 × (1 - 0.1) × 1.16 = 208.8.
            if(venta.getStatus() == 100){
                double subTotal = venta.getSubTotal();
                double impuesto = venta.getImpuesto() != null ? venta.getImpuesto().getValorDecimal() : 0;
                subTotal = subTotal * ( 1 - venta.getDescuentoDecimal() ) * (1 + impuesto);
                venta.getPagos().get(0).setPago(subTotal);
            }

            if(venta.updateVendedor(activity)){
                updateTotalUI();
                refreshUpdateVendedor();
            }else {
                venta.setItems(itemsDB);

                if(venta.getStatus() == 100){
                    venta.getPagos().get(0).setPago(pagoDB);
                }

                Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Called when a line is deleted from the edit modal. The loadItemsExtra step ensures every
         * line has its sub-items loaded before deleteItem runs.
         */
        @Override
        public void deleteResultItemEditTransaccion(TransaccionItem item) {
            if(venta.getStatus() == 300){
                Mensaje.alert(activity,R.string.pagado_credito_no_editar,null);
                return;
            }
            // A sale must keep at least one line, so its last item cannot be deleted.
            if(venta.getItems().size() < 2){
                Mensaje.alert(activity, R.string.error_minimo_elementos,null);
                return;
            }

            if(item.getId() == -1 || venta.getStatus() == 100){
                loadItemsExtra(() -> deleteItem(item));
            }else {
                // For a status 200 sale, the total without this line, tax included, must stay
                // above the payments. Example: (200 - 60) × 1.16 = 162.4 must exceed what was
                // paid.
                double subTotal = venta.getSubTotal();
                double impuesto = venta.getImpuesto() != null ? 1 + venta.getImpuesto().getValorDecimal() : 1;
                double pagosTotal = venta.getPagosTotal();
                double totalTransaccion = numeroFormato.getDoubleFormat(item.getCantidad() * item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal());
                if( numeroFormato.getDoubleFormat((subTotal - totalTransaccion) * impuesto) > pagosTotal ){
                    loadItemsExtra(() -> deleteItem(item));
                }else {
                    Mensaje.alert(activity,R.string.total_menor_pagos,null);
                }
            }
        }
    }

    /**
     * Builds a new line with id -1 and quantity 1 from the picked product. containItem then
     * decides whether an existing line is edited instead.
     */
    @Override
    public void SetOnSelectProducto(Producto producto) {
        TransaccionItem item = new TransaccionItem(-1,producto.getId(),producto.getClave(),producto.getUnidad() == null? null : producto.getUnidad().getNombre(),producto.getNombre(),producto.getCosto(),producto.getCostoPromedio(),producto.getPrecio(),1,0,0,producto.getPrototipo());
        List<PrecioAdicional> precioAdicionals = PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson());
        item.setPrecioAdicionals(precioAdicionals);

        // If a line for this product has the same cost, average cost, price and percentage, that
        // line is opened for editing. If a line for the product exists with different values,
        // containItem returns this new id -1 item and the user must confirm a separate line.
        // Otherwise the new line is edited.
        TransaccionItem itemDB = containItem(item);
        if(itemDB == null){
            itemDB = item;
        }else {
            itemDB.setPrecioAdicionals(precioAdicionals);
            if(itemDB.getId() == -1){
                TransaccionItem finalItem = item;
                Mensaje.confirm(activity,null,getString(R.string.item_diferente_transaccion),(dialog, which) -> {
                    itemEditVentaModal.show(finalItem,adaptador);
                },null);
                return;
            }
        }
        itemEditVentaModal.show(itemDB,adaptador);
    }

    @Override
    public void SetOnSelectItem(Item item) {
        Servicio servicio = (Servicio) item;
        // Service lines have no unit, and their average cost equals their cost.
        TransaccionItem transaccionItem = new TransaccionItem(-1,servicio.getId(),servicio.getClave(),null,servicio.getNombre(),servicio.getCosto(),servicio.getCosto(),servicio.getPrecio(),1,0,0,servicio.getPrototipo());
        List<PrecioAdicional> precioAdicionals = PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson());
        transaccionItem.setPrecioAdicionals(precioAdicionals);

        TransaccionItem itemDB = containItem(transaccionItem);

        if(itemDB == null){
            itemDB = transaccionItem;
        }else {
            itemDB.setPrecioAdicionals(precioAdicionals);
            if(itemDB.getId() == -1){
                TransaccionItem finalTransaccionItem = transaccionItem;
                Mensaje.confirm(activity,null,getString(R.string.item_diferente_transaccion),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemEditVentaModal.show(finalTransaccionItem,adaptador);
                    }
                },null);
                return;
            }
        }
        itemEditVentaModal.show(itemDB,adaptador);
    }

    @Override
    public void SetOnSelectProducto(Manufactura manufactura) {
        // A manufactura line carries the catalog percentage, which feeds porcentajeDecimal in the
        // row price.
        TransaccionItem item = new TransaccionItem(-1,manufactura.getId(),manufactura.getClave(),manufactura.getUnidad() == null? null : manufactura.getUnidad().getNombre(),manufactura.getNombre(),manufactura.getCosto(),manufactura.getCostoPromedio(),manufactura.getPrecio(),1,0,manufactura.getPorcentaje(),manufactura.getPrototipo());

        // In userModo 200 the components were set from the stored info in LoadInfoTask. Other
        // modes load them here.
        if(userModo != AppConfig.VENDEDOR_MODO) {
            manufactura.loadItems(activity);
        }

        // A manufactura with no components cannot be added, so the user gets the save-error alert.
        if(manufactura.getItems() == null){
            Mensaje.alert(activity, R.string.error_guardar,null);
            return;
        }

        // The component list is copied, so later changes to the line do not touch the catalog
        // entry.
        item.setItems(new ArrayList<>(manufactura.getItems()));

        TransaccionItem itemDB = containItem(item);
        if(itemDB == null){
            itemDB = item;
        } else if(itemDB.getId() == -1){
            TransaccionItem finalItem = item;
            Mensaje.confirm(activity,null,getString(R.string.item_diferente_transaccion),new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    itemEditVentaModal.show(finalItem,adaptador);
                }
            },null);
            return;
        }
        itemEditVentaModal.show(itemDB, adaptador);
    }

    /**
     * Callback run on the main thread from onPostExecute after necessaryLoadItems has finished.
     */
    private interface ResultThread{
        void finishThread();
    }

    /**
     * Callback run on the main thread from onPostExecute after loadItemsExtra has filled in the
     * sub-items.
     */
    interface OnPostLoadItemExtra{
        void postLoadItemExtra();
    }

    /**
     * Searches products first, then manufacturas by key, then services by key. The first match
     * opens its editor. When nothing matches, the alert shows the scanned code.
     */
    private void searchItemScanner(String contents){
        Producto producto = productoByCategoriaModal.searchProducto(contents);
        if(producto == null){
            Manufactura manufactura = manufacturaByCategoriaModal.searchKey(contents);
            if(manufactura == null){
                Servicio servicio = (Servicio) servicioModal.searchKey(contents);
                if(servicio == null) Mensaje.alert(activity, String.format("%s: %s",getString(R.string.no_encontro),contents),null);
                else SetOnSelectItem(servicio);
            }else {
                SetOnSelectProducto(manufactura);
            }
        }else {
            SetOnSelectProducto(producto);
        }
    }

    /**
     * Fills each picker from the database in the background, but only when its list is empty. It
     * then dismisses the dialog and runs the callback. In userModo 200 nothing is loaded because
     * LoadInfoTask already built the lists.
     */
    private void necessaryLoadItems(ResultThread resultThread){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if(userModo == AppConfig.VENDEDOR_MODO) return null;

                if(productoByCategoriaModal.list == null || productoByCategoriaModal.list.size() < 1){
                    List<CategoriaProducto> temp = CategoriaProducto.getAll(activity, 10);

                    if(temp != null){
                        for(CategoriaProducto item: temp){
                            // Products inside each category are sorted by name before the picker
                            // receives them.
                            Collections.sort(item.getProductos(), (productoLista, t1) -> productoLista.getNombre().compareTo(t1.getNombre()));
                        }
                    }

                    productoByCategoriaModal.update(temp);
                }

                if(manufacturaByCategoriaModal.list == null || manufacturaByCategoriaModal.list.size() < 1){
                    List<CategoriaManufactura> temp = CategoriaManufactura.getAllItems(activity);
                    if(temp != null){
                        for(CategoriaManufactura item: temp){
                            Collections.sort(item.getProductos(), (manufatura, t1) -> manufatura.getNombre().compareTo(t1.getNombre()));
                        }
                    }
                    manufacturaByCategoriaModal.update(temp);
                }

                // Services are read through the picker's adapter list, and a null result is passed
                // on as null rather than as an empty list.
                if(servicioModal.adaptador.items == null || servicioModal.adaptador.items.size() < 1){
                    List<? extends Item> temp = Servicio.getAll(activity,1);
                    servicioModal.update(temp == null ? null : new ArrayList<>(temp));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                if(resultThread != null) resultThread.finishThread();
            }
        }.execute();
    }

    /**
     * Looks for a line with the same item id. It returns the first such line whose cost, average
     * cost, price and percentage match. If some line shares the id but none matches, it returns
     * the given item itself, and callers spot this by its id of -1. If no line shares the id, it
     * returns null.
     */
    private TransaccionItem containItem(TransaccionItem item){
        TransaccionItem itemDB = null;
        for(TransaccionItem temp : venta.getItems()){
            if(temp.getItem() == item.getItem()){
                // Each value is rounded through getDoubleFormat before comparing, so values that
                // are equal at the configured precision count as equal.
                if(numeroFormato.getDoubleFormat(temp.getCosto()) == numeroFormato.getDoubleFormat(item.getCosto()) && numeroFormato.getDoubleFormat(temp.getCostoPromedio()) == numeroFormato.getDoubleFormat(item.getCostoPromedio()) && numeroFormato.getDoubleFormat(temp.getPrecio()) == numeroFormato.getDoubleFormat(item.getPrecio()) && numeroFormato.getDoubleFormat(temp.getPorcentaje()) == numeroFormato.getDoubleFormat(item.getPorcentaje())){
                    return temp;
                }
                itemDB = item;
            }
        }
        return itemDB;
    }

    private void deleteItem(TransaccionItem item){
        // A seller's sale is kept as JSON and the seller holds no stock.
        if(userModo == AppConfig.VENDEDOR_MODO){
            adaptador.saveItemVendedor(null,item);
            return;
        }
        // Service lines are deleted without asking and with the flag set to true. For every other
        // line the user chooses between returning the stock to inventory (index 0, passed as true)
        // and recording a loss.
        if(item.getPrototipo() == 20){
            if(venta.deleteItem(activity,item,true)){
                updateTotalUI();
                Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
            }else {
                Mensaje.alert(activity, R.string.error_guardar,null);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(String.format("%s %s",getString(R.string.eliminar),item.getNombre()));
        builder.setItems(new String[]{getString(R.string.devolucion_inevntario),getString(R.string.perdida_inevntario)}, (dialog, which) -> {
            if(venta.deleteItem(activity,item,which == 0)){
                updateTotalUI();
                Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
            }else {
                Mensaje.alert(activity, R.string.error_guardar,null);
            }
        });

        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only an OK result with request code 49374 is parsed with IntentIntegrator. A null parse
        // result is ignored.
        if(resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
            if(result != null){
                searchItemScanner(result.getContents());
            }
        }
    }

    @Override
    public boolean resultScanListener(String contents) {
        // Always returns false. Scanned codes reach this fragment through onActivityResult and the
        // external scanner callback.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Both actions always show in the action bar; the receipt action has order 200, so it sits
        // after delete.
        menu.add(0,DELETE_MENU,0,"").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0,RECIBO_MENU,200,"").setIcon(R.drawable.baseline_receipt_long_white_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home: activity.finish(); return true;
            case DELETE_MENU: {
                // The menu can be tapped before the load finishes, so a null sale is ignored.
                if(venta == null) return true;

                // In userModo 200 deleting is a status change. The sale gets status 900, its info
                // is replaced by a JSON summary, and its events and tags are cleared. All of it is
                // restored if updateVendedor fails.
                if(userModo == AppConfig.VENDEDOR_MODO){
                    Mensaje.confirm(activity, null, getString(R.string.eliminar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<Evento> eventos = venta.getEventosPagos();
                            List<Etiqueta> etiquetas = venta.getEtiquetas();
                            String info = venta.getInfo();
                            int status = venta.getStatus();
                            JSONObject deleteInfo = new JSONObject();
                            String formasPago = venta.getFormasPago();
                            String etiquetaTempo = "";
                            // Joins tag names with a leading ", " and then removes the first one.
                            // Tags A and B give ", A, B", which becomes "A, B".
                            if(venta.getEtiquetas() != null){
                                StringBuilder builder = new StringBuilder();
                                for(Etiqueta et: venta.getEtiquetas()){
                                    builder.append(", ");
                                    builder.append(et.getNombre());
                                }
                                etiquetaTempo = builder.toString();
                                etiquetaTempo = etiquetaTempo.replaceFirst(", ","");
                            }



                            // The summary keys are "f" for payment forms, "e" for tags, "o" for
                            // the reason text and "t" for the total taken from labTotal's tag.
                            try {
                                deleteInfo.put("f",formasPago == null ? "" : formasPago);
                                deleteInfo.put("e",etiquetaTempo);
                                deleteInfo.put("o",String.format("%s: %s",getString(R.string.venta),getString(R.string.eliminado)));
                                deleteInfo.put("t",labTotal.getTag());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            venta.setInfo(deleteInfo.toString());
                            venta.setEventosPagos(null);
                            venta.setEtiquetas(null);

                            venta.setStatus(900);

                            if(venta.updateVendedor(activity)){
                                activity.finish();
                                Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
                            }else {
                                venta.setInfo(info);
                                venta.setEventosPagos(eventos);
                                venta.setEtiquetas(etiquetas);
                                venta.setStatus(status);
                                Mensaje.alert(activity, R.string.error_guardar,null);
                            }
                        }
                    },null);

                    return true;
                }


                // While the sale is linked, the delete action offers to unlink it instead of
                // deleting it.
                if(contentVendedorVinculado.getVisibility() == View.VISIBLE){
                    Mensaje.confirm(activity, null, getString(R.string.desvincular_msg_info), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(venta.desvincularVendedor(activity)){
                                updateTotalUI();
                                adaptador.notifyDataSetChanged();
                            }else {
                                Mensaje.alert(activity, R.string.error_guardar,null);
                            }
                        }
                    },null);
                    return true;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(String.format("%s %s",getString(R.string.eliminar),getString(R.string.venta)));
                // The user first picks whether stock returns to inventory, then gives a reason in
                // eliminarTrasaccionModal. The reason goes into the "o" key of the summary.
                builder.setItems(new String[]{getString(R.string.devolucion_inevntario),getString(R.string.perdida_inevntario)}, (dialog, which) -> eliminarTrasaccionModal.show(info -> {

                    String infoDB = venta.getInfo();
                    JSONObject deleteInfo = new JSONObject();
                    String formasPago = venta.getFormasPago();
                    String etiquetaTempo = "";
                    if(venta.getEtiquetas() != null){
                        StringBuilder builder1 = new StringBuilder();
                        for(Etiqueta et: venta.getEtiquetas()){
                            builder1.append(", ");
                            builder1.append(et.getNombre());
                        }
                        etiquetaTempo = builder1.toString();
                        etiquetaTempo = etiquetaTempo.replaceFirst(", ","");
                    }



                    try {
                        deleteInfo.put("f",formasPago == null ? "" : formasPago);
                        deleteInfo.put("e",etiquetaTempo);
                        deleteInfo.put("o",info);
                        deleteInfo.put("t",labTotal.getTag());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The summary is written into the sale's info before deleting and put back if
                    // the delete fails.
                    venta.setInfo(deleteInfo.toString());

                    // Every line's sub-items are loaded before deleting. The inventory choice,
                    // index 0, is passed to venta.delete as true.
                    loadItemsExtra(() -> {
                        if(venta.delete(activity, which == 0)){
                            activity.finish();
                            Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
                        }else {
                            venta.setInfo(infoDB);
                            Mensaje.alert(activity, R.string.error_guardar,null);
                        }
                    });
                }));
                
                builder.create().show();
                return true;
            }
            case RECIBO_MENU:{
                if(venta == null) return true;
                // Without storage permission the app asks for it with request code 8787 and
                // returns. A receipt is only generated on a later tap once permission is granted.
                if (ContextCompat.checkSelfPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},8787);
                    return true;
                }else {
                    // A credit sale's receipt includes its scheduled payments. It uses the modal's
                    // events if payments were scheduled in this session, and otherwise reads them
                    // with Evento.getAll.
                    if(venta.getStatus() == 200){
                        List<Evento> eventos = programarPagosModal.getPagosEventos();
                        venta.setEventosPagos(eventos == null ? Evento.getAll(getContext(),3, venta.getId()) : eventos);
                    }
                    // The configured format 200 produces a ticket, and any other value produces a
                    // receipt. A null file means generation failed.
                    File file = AppConfig.getComprobanteFormato(activity) == 200 ?  new PDFManager(activity).ticketVenta(venta) : new PDFManager(activity).reciboVenta(venta);
                    if(file == null){
                        Mensaje.alert(activity,getString(R.string.error_cargar_info),null);
                        return true;
                    }
                    fileModal.show(activity,20, file, String.format("%s: %s/%s",getString(R.string.venta),getString(R.string.recibo),getString(R.string.ticket)));
                    if(venta.getCliente() != null){
                        fileModal.setCorreo(venta.getCliente().getCorreo());
                    }
                }

            }
        }
        // The receipt case has no return, so after showing the file it reaches this call, as does
        // any item the switch does not handle.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads sub-items in the background for every line that has none, then runs the callback on
     * the main thread. In userModo 200 nothing is loaded.
     */
    private void loadItemsExtra(OnPostLoadItemExtra listener){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if(userModo == AppConfig.VENDEDOR_MODO) return null;

                for(TransaccionItem item: venta.getItems()){
                    if(item.getItems() == null){
                        item.loadItems(activity);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                listener.postLoadItemExtra();
            }
        }.execute();

    }

    /**
     * Loads the sale off the main thread. In userModo 200 it also builds the pickers' catalogs
     * first, so that they are ready when initUI runs.
     */
    class LoadInfoTask extends AsyncTask<Void, Void, Venta> {
        private final long idVenta;
        private final String idVendedor;

        public LoadInfoTask(long idVenta, String idVendedor) {
            this.idVenta = idVenta;
            this.idVendedor = idVendedor;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected Venta doInBackground(Void... params) {
            if(userModo == AppConfig.VENDEDOR_MODO){
                // In seller mode the catalog is read from the stored seller info
                Gson gson = new Gson();
                String infoVendedor = AppConfig.getInfoVendedor(activity);
                // The tax is reset before parsing. If no seller info is stored, no tax is set.
                impuestoModal.setImpuesto(null);
                if(infoVendedor != null){
                    JsonObject infoJson = gson.fromJson(infoVendedor, JsonObject.class);

                    if(productoByCategoriaModal.list == null){
                        // Each catalog key holds a JSON string that is parsed a second time into
                        // an ItemVendedor array.
                        ItemVendedor[] productos = gson.fromJson(infoJson.get("producto").getAsString(), ItemVendedor[].class);
                        HashMap<Long, CategoriaProducto> categorias = new HashMap<>();
                        for(ItemVendedor itemVendedor : productos){
                            // Products with no category are grouped under id 0 with the
                            // sin_categoria name. Each category is created once and then reused
                            // through the map.
                            long idCategoria = itemVendedor.getCategoria() == null ? 0L : itemVendedor.getCategoria().getId();
                            CategoriaProducto categoria = categorias.get(idCategoria);
                            if(categoria == null){
                                if(itemVendedor.getCategoria() == null){
                                    categoria = new CategoriaProducto(0L, getString(R.string.sin_categoria));
                                }else {
                                    categoria = new CategoriaProducto(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoria.setProductos(new ArrayList<>());
                                categorias.put(categoria.getId(), categoria);
                            }
                            // Products are built with zero cost and zero average cost. Only the
                            // price, the additional prices and the descriptive fields come from
                            // the stored info.
                            categoria.getProductos().add(new Producto(itemVendedor.getId(), itemVendedor.getClave(), itemVendedor.getNombre(), 0.0, 0.0, itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo(), 1, itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0.0, 0.0, 10));
                        }
                        // Categories are sorted by name. When none exist, the picker gets null
                        // instead of an empty list.
                        List<CategoriaProducto> lista = categorias.size() == 0 ? null : new ArrayList<>(categorias.values());
                        if(lista != null){
                            Collections.sort(lista, (categoria1, categoria2) -> categoria1.getNombre().compareTo(categoria2.getNombre()));
                        }
                        productoByCategoriaModal.update(lista);
                    }

                    if(manufacturaByCategoriaModal.list == null){
                        ItemVendedor[] manufacturas = gson.fromJson(infoJson.get("manufactura").getAsString(), ItemVendedor[].class);
                        HashMap<Long, CategoriaManufactura> categorias = new HashMap<>();
                        for(ItemVendedor itemVendedor : manufacturas){
                            // A manufactura without extra items is skipped, so one with no
                            // components is never offered.
                            if(itemVendedor.getItemsExtra() == null || itemVendedor.getItemsExtra().size() < 1) continue;
                            long idCategoria = itemVendedor.getCategoria() == null ? 0L : itemVendedor.getCategoria().getId();
                            CategoriaManufactura categoria = categorias.get(idCategoria);
                            if(categoria == null){
                                if(itemVendedor.getCategoria() == null){
                                    categoria = new CategoriaManufactura(0L, getString(R.string.sin_categoria));
                                }else {
                                    categoria = new CategoriaManufactura(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoria.setProductos(new ArrayList<>());
                                categorias.put(categoria.getId(), categoria);
                            }
                            Manufactura manufactura = new Manufactura(itemVendedor.getId(), itemVendedor.getClave(), 1, itemVendedor.getNombre(), itemVendedor.getPorentaje(), itemVendedor.getInfo(), itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0.0, 0.0, itemVendedor.getPrecio());
                            manufactura.setItems(itemVendedor.getItemsExtra());
                            categoria.getProductos().add(manufactura);
                        }
                        List<CategoriaManufactura> lista = categorias.size() == 0 ? null : new ArrayList<>(categorias.values());
                        if(lista != null){
                            Collections.sort(lista, (categoria1, categoria2) -> categoria1.getNombre().compareTo(categoria2.getNombre()));
                        }
                        manufacturaByCategoriaModal.update(lista);
                    }

                    if(servicioModal.adaptador.items == null){
                        ItemVendedor[] servicios = gson.fromJson(infoJson.get("servicio").getAsString(), ItemVendedor[].class);
                        List<Item> lista = new ArrayList<>();
                        for(ItemVendedor itemVendedor : servicios){
                            lista.add(new Servicio(itemVendedor.getId(), itemVendedor.getClave(), 1, itemVendedor.getNombre(), 0.0, itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo()));
                        }
                        servicioModal.update(lista);
                    }

                    // Payment forms are loaded once. The picker is set to selection only, and the
                    // payment modal gets the same list.
                    if(formaPagoModal.getItems() == null){
                        FormaPago[] formasPago = gson.fromJson(infoJson.get("forma_pago").getAsString(), FormaPago[].class);
                        if(formasPago != null){
                            formaPagoModal.update(Arrays.asList(formasPago));
                        }
                        formaPagoModal.setOnlySelect(true);
                        pagoModal.updateFormaPago(formaPagoModal.getItems());
                    }

                    if(etiquetaModal.getItems() == null){
                        Etiqueta[] etiquetas = gson.fromJson(infoJson.get("etiqueta").getAsString(), Etiqueta[].class);
                        if(etiquetas != null){
                            etiquetaModal.update(Arrays.asList(etiquetas));
                        }
                        etiquetaModal.setOnlySelect(true);
                    }

                    // The stored tax is what impuestoModal offers, since its picker was disabled
                    // for userModo 200 in onViewCreated.
                    impuestoModal.setImpuesto(gson.fromJson(infoJson.get("impuesto").getAsString(), Impuesto.class));
                }

                ContentValues values = new ContentValues();
                values.put("id", idVendedor);
                // Loads the sale by the seller id and returns the first result; no rows yield
                // null, which onPostExecute treats as a missing record.
                List<Venta> lista = new VentaController(activity).getVentasVendedor(values);
                return lista == null || lista.isEmpty() ? null : lista.get(0);
            }
            return new VentaController(activity).getVenta(idVenta);
        }

        @Override
        protected void onPostExecute(Venta result) {
            // Hiding the indicator marks the load as done, so onResume does not start another one.
            // A null result closes the screen with an error.
            indicadorLoadView.hide();
            if(result == null){
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
                return;
            }
            venta = result;
            initUI();
        }
    }

    /**
     * Adding a tag that is already in the list does nothing. In userModo 200 the list is created
     * if needed and the tag is removed again if the save fails. Other modes use addEtiqueta.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            Etiqueta temp = (Etiqueta) item;
            if(venta.getEtiquetas() != null && venta.getEtiquetas().indexOf(temp) >= 0) return;
            if(VentaDetail.this.userModo == AppConfig.VENDEDOR_MODO) {
                if(venta.getEtiquetas() == null){
                    venta.setEtiquetas(new ArrayList<>());
                }
                venta.getEtiquetas().add(temp);
                if(venta.updateVendedor(activity)){
                    updateEtiquetasUI();
                    refreshUpdateVendedor();
                }else {
                    venta.getEtiquetas().remove(temp);
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }

                return;
            }
            if(venta.addEtiqueta(activity,temp)){
                updateEtiquetasUI();
            }else {
                Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
            }
        }

        // Called when a tag is edited in the picker. The tag gets tipo 10 and then replaces the
        // matching entry in the sale. If the edit left it without a name, the entry is removed.
        // Only the chips are redrawn; nothing is saved.
        @Override
        public void editItem(SimpleSelectItem item) {
            Etiqueta temp = (Etiqueta) item;
            temp.setTipo(10);
            if(venta.getEtiquetas() == null || venta.getEtiquetas().size() <= 0) return;
            int index = venta.getEtiquetas().indexOf(temp);
            if(index > -1){
                if(temp.getNombre() == null){
                    venta.getEtiquetas().remove(index);
                }else {
                    venta.getEtiquetas().set(index,temp);
                }
                updateEtiquetasUI();
            }
        }
    };

    /**
     * An employee is stored as an Etiqueta with tipo 20 in the sale's tag list. It is added
     * through addEtiqueta only if it is not already in the list.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            Etiqueta temp = new Etiqueta(((Empleado) item).getId(),((Empleado) item).getNombre());
            temp.setTipo(20);
            if(venta.getEtiquetas() == null || venta.getEtiquetas().indexOf(temp) < 0){
                if(venta.addEtiqueta(activity,temp)){
                    updateEtiquetasUI();
                }else {
                    Toast.makeText(activity, R.string.error_guardar,Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void editItem(SimpleSelectItem item) {

        }
    };
}
