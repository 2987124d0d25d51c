/*
 * Builds one sale from several items and keeps it as a pending sale (Preventa) that is saved when
 * the screen goes away or the user switches to another pending sale. Items come from category
 * pickers, a service list, an autocomplete search box, a camera scanner or an external scanner.
 * Each one becomes a TransaccionItem that is passed to the inner Adaptador. The adapter shows one
 * row per item plus a final footer row with discount, tax, credit, client, date, tags and first
 * payment. loadPreventas fills the pickers in the background, then chooses which pending sale to
 * show. Saving runs save, then confirmarVentaModal, then Venta.save or saveVendedor, and then
 * resets the pending sale; every handler reads and writes the adapter's preventa and venta.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.AutoCompleteItemAdapter;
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
import com.seldatia.minegocio2.modal.PrecioEditTransaccionModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modal.VentasPendientesModal;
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
import com.seldatia.minegocio2.modelo.ItemVendedor;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Preventa;
import com.seldatia.minegocio2.modelo.Producto;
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
import com.seldatia.minegocio2.util.TaskView;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementing the modal listener interfaces lets this fragment receive service picks, camera scan
 * results, back presses and pending-sale events, because it passes itself to servicioModal,
 * lectorModal and ventasPendientesModal.
 */
public class VentaMultipleAdd extends Fragment implements View.OnClickListener, ItemModal.OnSelectItem
        ,LectorModal.OnResultScanner, PressBackAdminListener, VentasPendientesModal.VentasPendientesListener {
    private ActionBar actionBar;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    private ItemModal servicioModal;
    private ImpuestoModal impuestoModal;
    private ClienteModal clienteModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private NumberIncrementModal numberIncrementModal;
    private SimpleTextoModal simpleTextoModal;
    private PrecioPorcentajeModal precioPorcentajeModal;
    private ProgramarPagosModal programarPagosModal;
    private InfoItemModal infoItemModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String moneda;
    private AutoCompleteTextView txtSearch;
    private ViewGroup contentHint;
    private ViewGroup contentControl;
    private ViewGroup contentSearch;
    private ProgressDialog progressDialog;
    private SuccesTransaccionModal succesTransaccionModal;
    private PrecioEditTransaccionModal precioEditTransaccionModal;
    private ConfirmarVentaModal confirmarVentaModal;
    private Activity activity;
    private LectorModal lectorModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Holds the value from AppConfig.userModo. Every branch in this fragment compares it with
     * AppConfig.VENDEDOR_MODO to choose between data parsed from the stored vendor JSON and
     * locally stored data.
     */
    private int userModo;
    /**
     * Owns the pending sale being edited. Most of the fragment's methods reach the current
     * Preventa and Venta through this field, so it must be set in onViewCreated before
     * loadPreventas or any click can run.
     */
    private Adaptador adaptador;
    /**
     * Read once in onCreateView. When true, onClick opens lectorModal (which needs the camera
     * permission); when false, it starts a one-shot scan through IntentComun.initScan.
     */
    private boolean isContinuoScanner;
    /**
     * Also read once in onCreateView; when true, the external scanner dialog is used and the
     * camera setting is ignored.
     */
    private boolean usingScannerExterno;
    private VentasPendientesModal ventasPendientesModal;

    /**
     * The three menu ids are also passed as the order argument to menu.add. The lowest order comes
     * first, so the icons appear as open (100), clean (150) and done (200).
     */
    private final int DONE_MENU = 200;
    private final int CLEAN_ITEM = 150;
    private final int OPEN_ITEM = 100;

    /**
     * Stores the quotation in the arguments bundle. The shown code reads it back only in save,
     * where it decides whether a temporary client name should be offered for registration.
     */
    public static VentaMultipleAdd getInstance(Cotizacion cotizacion){
        VentaMultipleAdd ventaMultipleAdd = new VentaMultipleAdd();
        Bundle bundle = new Bundle();
        bundle.putParcelable("cotizacion",cotizacion);
        ventaMultipleAdd.setArguments(bundle);
        return ventaMultipleAdd;
    }

    /**
     * Keeps the host Activity because every modal, AppConfig call and save in this fragment needs
     * it as a Context. A context that is not an Activity ends in a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.activity = (Activity) context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    /**
     * Dropping the reference here is why loadItemsExtra copies the activity into a local variable
     * before starting its background task.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Creates every modal once per view and reads the display settings (number format, currency,
     * scanner mode, user mode) that the rest of the fragment uses without reading them again. The
     * cast needs the host to be a DetailActivity, whose action bar shows the pending sale's alias
     * as subtitle.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.seldatia.minegocio2.R.layout.fragment_venta_add,container,false);
        setHasOptionsMenu(true);
        this.actionBar = ((DetailActivity)this.activity).getSupportActionBar();
        if(this.actionBar!=null) {
            this.actionBar.setDisplayHomeAsUpEnabled(true);
            this.actionBar.setTitle(R.string.venta);
        }
        this.productoByCategoriaModal = new ProductoByCategoriaModal(this.activity, 10);
        this.productoByCategoriaModal.setShowPrecioVenta(true);
        this.manufacturaByCategoriaModal = new ManufacturaByCategoriaModal(this.activity);
        this.servicioModal = new ItemModal(this.activity,20);
        this.numberIncrementModal = new NumberIncrementModal(this.activity);
        this.numberIncrementModal.setTitulo(getString(R.string.cantidad));
        this.simpleTextoModal = new SimpleTextoModal(this.activity);
        this.impuestoModal = new ImpuestoModal(this.activity);
        this.formaPagoModal = new SimpleSelectItemModal<>(this.activity,getString(R.string.forma_pago),new FormaPago());
        this.etiquetaModal = new SimpleSelectItemModal<>(this.activity,getString(R.string.etiquetas),new Etiqueta());
        this.clienteModal = new ClienteModal(this.activity);
        this.empleadoModal = new SimpleSelectItemModal<>(this.activity,getString(R.string.empleados),new Empleado());
        this.empleadoModal.setOnlySelect(true);
        this.numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(this.activity));
        this.fechaFormato = FechaFormato.getInstance();
        this.moneda = AppConfig.getMoneda(this.activity);
        this.precioPorcentajeModal = new PrecioPorcentajeModal(this.activity);
        this.precioPorcentajeModal.setTitulo(getString(R.string.descuento));
        this.precioPorcentajeModal.setDescuento(true);
        this.programarPagosModal = new ProgramarPagosModal(this.activity);
        this.infoItemModal = new InfoItemModal(this.activity);
        // The dialog cannot be cancelled by touch or back, so the user cannot edit the sale while
        // loadPreventas, loadItemsExtra or selectPreventa is still filling lists or swapping the
        // pending sale.
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setMessage(getString(R.string.load_info));
        // Takes the fragment itself instead of the activity, together with the receipt format read
        // from AppConfig.
        this.succesTransaccionModal = new SuccesTransaccionModal(this,getString(R.string.venta), AppConfig.getComprobanteFormato(this.activity));
        this.precioEditTransaccionModal = new PrecioEditTransaccionModal(this.activity);
        this.confirmarVentaModal = new ConfirmarVentaModal(this.activity);
        this.lectorModal = new LectorModal(this.activity);
        this.escannerExternoModal = new EscannerExternoModal(this.activity);
        // Scanner settings are cached at view creation, so a change to them in settings only takes
        // effect after this view is created again.
        this.isContinuoScanner = AppConfig.getScannerContinuo(this.activity);
        this.usingScannerExterno = AppConfig.getUseScannerExterno(activity);
        this.ventasPendientesModal = new VentasPendientesModal(this.activity);

        this.userModo = AppConfig.userModo(this.activity);
        // Modo vendedor: el impuesto no se puede editar
        if(this.userModo == AppConfig.VENDEDOR_MODO){
           this.impuestoModal.disabled();
        }
        return view;
    }

    /**
     * Wires the search box, the item list and the entry buttons. The search adapter starts empty
     * and gets its items from loadPreventas when the text interface is active.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView listItems = (RecyclerView) view.findViewById(R.id.listItems);
        this.txtSearch = (AutoCompleteTextView) view.findViewById(R.id.txtSearch);
        AutoCompleteItemAdapter itemAdapter = new AutoCompleteItemAdapter(this.numeroFormato,this.moneda,this.userModo);
        txtSearch.setHint(String.format("%s / %s",getString(R.string.nombre),getString(R.string.clave)));
        txtSearch.setAdapter(itemAdapter);
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The search text is cleared first so the next search starts empty. The picked
                // item is still read from the adapter view at position i.
                txtSearch.getText().clear();
                Item item = (Item) adapterView.getItemAtPosition(i);
                TransaccionItem transaccionItem;
                // The prototipo decides how the pick is handled: 20 is cast to Servicio and 10 to
                // Producto, and both are added at once. 30 goes through loadItemsExtra so its
                // component list can be loaded first. Any other value is ignored.
                switch (item.getPrototipo()){
                    case 20:
                        Servicio servicio = (Servicio) item;
                        // For services the unit is null and getCosto is passed twice, in the
                        // positions where products pass getCosto and getCostoPromedio.
                        transaccionItem = new TransaccionItem(-1L,servicio.getId(),servicio.getClave(),null,servicio.getNombre(),servicio.getCosto(),servicio.getCosto(),servicio.getPrecio(),1.0,0.0,0.0,20);
                        // precioRef is the base price that the price dialog in Adaptador uses when
                        // it computes additional prices. It is set apart from the current price so
                        // that switching between price options always starts from the same value.
                        transaccionItem.setPrecioRef(servicio.getPrecio());
                        transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                        // If an equal item is already in the sale, add increments that line's
                        // quantity instead of adding a second line.
                        adaptador.add(transaccionItem);
                        break;
                    case 10:
                        Producto producto = (Producto) item;
                        transaccionItem = new TransaccionItem(-1L,producto.getId(),producto.getClave(),producto.getUnidad()==null?null:producto.getUnidad().getNombre(),producto.getNombre(),producto.getCosto(),producto.getCostoPromedio(),producto.getPrecio(),1.0,0.0,0.0,10);
                        transaccionItem.setPrecioRef(producto.getPrecio());
                        transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                        adaptador.add(transaccionItem);
                        break;
                    case 30:
                        loadItemsExtra(item);
                        break;
                }

            }
        });
        // These three containers must be looked up before the Adaptador is created, because its
        // constructor calls clean(), which changes contentHint's visibility.
        this.contentHint = (ViewGroup) view.findViewById(R.id.contentHint);
        this.contentControl = (ViewGroup) view.findViewById(R.id.contentControl);
        this.contentSearch = (ViewGroup) view.findViewById(R.id.contentSearch);
        listItems.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        // The adapter is created and attached in one statement. From here on,
        // adaptador.getPreventa() returns a blank, unsaved pending sale until loadPreventas
        // replaces it.
        listItems.setAdapter(this.adaptador = new Adaptador());

        view.findViewById(R.id.labProducto).setOnClickListener(this);
        view.findViewById(R.id.labManufactura).setOnClickListener(this);
        view.findViewById(R.id.labServicios).setOnClickListener(this);
        view.findViewById(R.id.labScanner).setOnClickListener(this);
        view.findViewById(R.id.btnScanner).setOnClickListener(this);
        RadioGroup radioGroup = view.findViewById(R.id.contentRadInterfaz);
        // A stored interface value of 2000 selects the search-box interface; loadPreventas shows
        // contentSearch for it and hides contentControl. Any other value selects the button
        // interface.
        if(AppConfig.getInterfazTransaccion(this.activity)==2000){
            radioGroup.check(R.id.radInterfaz2);
            ((TextView)contentHint.findViewById(R.id.labText)).setText(R.string.venta_text_info);
        }else{
            radioGroup.check(R.id.radInterfaz1);
            ((TextView)contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
        }
        // Both radio buttons go through onClick, which stores the choice and reloads the lists
        // without changing the current pending sale.
        radioGroup.findViewById(R.id.radInterfaz1).setOnClickListener(this);
        radioGroup.findViewById(R.id.radInterfaz2).setOnClickListener(this);
    }

    /**
     * Persists the whole current pending sale and puts only its id in the bundle;
     * onViewStateRestored uses that id to find it again among the stored pending sales.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        this.adaptador.getPreventa().save(this.activity);
        outState.putLong("idPreventa",this.adaptador.preventa.getId());
        super.onSaveInstanceState(outState);
    }

    /**
     * On first creation no id is given, so loadPreventas shows the first stored pending sale. On
     * restore the saved id is passed; an id of 0 or below is ignored there and also falls back to
     * the first one.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState==null){
            loadPreventas(null,false);
        }else{
            loadPreventas(savedInstanceState.getLong("idPreventa"),false);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches the entry buttons, the scanner buttons and the two interface radio buttons by
        // view id.
        int id = view.getId();
        if(id == R.id.labProducto){
            // Products picked in the category modal are added one at a time, and the modal can
            // stay open. Adaptador.add then writes the product name and new quantity into the
            // modal's marker.
            this.productoByCategoriaModal.show(new ProductoByCategoriaModal.OnSelectProducto() {
                @Override
                public void SetOnSelectProducto(Producto producto) {
                    TransaccionItem transaccionItem = new TransaccionItem(-1L,producto.getId(),producto.getClave(),producto.getUnidad()==null?null:producto.getUnidad().getNombre(),producto.getNombre(),producto.getCosto(),producto.getCostoPromedio(),producto.getPrecio(),1.0,0.0,0.0,10);
                    transaccionItem.setPrecioRef(producto.getPrecio());
                    transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                    adaptador.add(transaccionItem);
                }
            });
        }else if(id == R.id.labManufactura){
            this.manufacturaByCategoriaModal.show(new ManufacturaByCategoriaModal.OnSelectProducto() {
                @Override
                public void SetOnSelectProducto(Manufactura manufactura) {
                    loadItemsExtra(manufactura);
                }
            });
        }else if(id == R.id.labServicios){
            // servicioModal reports the choice back through SetOnSelectItem, because the fragment
            // passes itself as the listener.
            this.servicioModal.show(this);
        }else if(id == R.id.labScanner || id == R.id.btnScanner){
            // Only the button inside the search area clears the text, removes focus and hides the
            // keyboard, so the scanner dialog is not covered by the keyboard.
            if(id == R.id.btnScanner){
                this.txtSearch.getText().clear();
                this.txtSearch.clearFocus();
                TaskView.keyboardHide(this.activity,view);
            }
            // With the external scanner, every non-empty code that is read is looked up with
            // searchItemScanner; empty reads are dropped.
            if(this.usingScannerExterno){
                this.escannerExternoModal.show(this.isContinuoScanner, new EscannerExternoModal.CodigoExternoReconocido() {
                    @Override
                    public void codigoExternoReconocidoListener(String code) {
                        if(ValidarInput.isEmpty(code))
                            return;
                        searchItemScanner(code);
                    }
                });
            }else {
                // The continuous camera reader needs the camera permission. If it is missing, the
                // permission is requested with request code 1010 and the method returns;
                // onRequestPermissionsResult opens the reader once the permission is granted.
                if(this.isContinuoScanner){
                    if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1010);
                        return;
                    }
                    this.lectorModal.show(this);
                }else{
                    // The one-shot scan returns through onActivityResult with
                    // IntentIntegrator.REQUEST_CODE.
                    IntentComun.initScan(this);
                }
            }
        }else if(id == R.id.radInterfaz1){
            AppConfig.setInterfazTransaccion(this.activity,1000);
            ((TextView)contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
            loadPreventas(null,true);
        }else if(id == R.id.radInterfaz2){
            AppConfig.setInterfazTransaccion(this.activity,2000);
            ((TextView)contentHint.findViewById(R.id.labText)).setText(R.string.venta_text_info);
            loadPreventas(null,true);
        }
    }

    /**
     * Looks the code up in order: product, then manufacture, then service, and the first match
     * wins. Returns true when a line was added or a manufacture load was started. It returns true
     * for a manufacture before its components have loaded. Returns false when nothing matched; the
     * not-found message goes to the open camera reader, else to the open external scanner, else to
     * a plain alert.
     */
    private boolean searchItemScanner(String txtCode){
       Producto producto = this.productoByCategoriaModal.searchProducto(txtCode);
       TransaccionItem transaccionItem;
       if(producto == null){
           Manufactura manufactura = this.manufacturaByCategoriaModal.searchKey(txtCode);
           if(manufactura==null){
               Servicio servicio = (Servicio) this.servicioModal.searchKey(txtCode);
               if(servicio==null){
                   if(this.lectorModal.isShowing()) {
                       this.lectorModal.setTextInfo(String.format("%s\n%s",txtCode,getString(R.string.no_encontro).toUpperCase()),true);
                   }else if(this.escannerExternoModal.isShowing()){
                       this.escannerExternoModal.setTextInfo(String.format("%s : %s",txtCode,getString(R.string.no_encontro)),true);
                   }else{
                       Mensaje.alert(this.activity, String.format("%s : %s", txtCode, getString(R.string.no_encontro)), null);
                   }
               }else{
                   transaccionItem = new TransaccionItem(-1L,servicio.getId(),servicio.getClave(),null,servicio.getNombre(),servicio.getCosto(),servicio.getCosto(),servicio.getPrecio(),1.0,0.0,0.0,20);
                   transaccionItem.setPrecioRef(servicio.getPrecio());
                   transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                   this.adaptador.add(transaccionItem);
                   return true;
               }
           }else{
               loadItemsExtra(manufactura);
               return true;
           }
           return false;
       }else{
           // Unlike the other entry points, this one copies the product's own prototipo instead of
           // the literal 10, and sets precioRef from the line's price, which was built from
           // producto.getPrecio().
           transaccionItem = new TransaccionItem(-1L,producto.getId(),producto.getClave(),producto.getUnidad()==null?null:producto.getUnidad().getNombre(),producto.getNombre(),producto.getCosto(),producto.getCostoPromedio(),producto.getPrecio(),1.0,0.0,0.0,producto.getPrototipo());
           transaccionItem.setPrecioRef(transaccionItem.getPrecio());
           transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
           this.adaptador.add(transaccionItem);
           return true;
       }
    }

    /**
     * Called by servicioModal; anything that is not a Servicio is ignored.
     */
    @Override
    public void SetOnSelectItem(Item item) {
        if(item instanceof Servicio){
            Servicio servicio = (Servicio) item;
            TransaccionItem transaccionItem = new TransaccionItem(-1L,servicio.getId(),servicio.getClave(),null,servicio.getNombre(),servicio.getCosto(),servicio.getCosto(),servicio.getPrecio(),1.0,0.0,0.0,20);
            transaccionItem.setPrecioRef(servicio.getPrecio());
            transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
            this.adaptador.add(transaccionItem);
        }
    }

    /**
     * Shows the progress dialog, loads a manufacture's component list in the background, and then
     * adds it as a sale line whose items are those components. In vendor mode nothing is loaded,
     * because loadPreventas already attached the components from the vendor JSON.
     */
    private void loadItemsExtra(final Item item){
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        final Activity activity = this.activity;
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if(userModo == AppConfig.VENDEDOR_MODO){
                    return null;
                }
                // loadItems fills the manufacture's item list from local data; onPostExecute reads
                // that list.
                if(item instanceof Manufactura){
                    ((Manufactura)item).loadItems(activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                // The dialog is dismissed before the check, so an error alert never shows on top
                // of the progress dialog.
                progressDialog.dismiss();
                if(item instanceof Manufactura){
                    Manufactura manufactura = (Manufactura) item;
                    // The manufacture's percentage goes in the constructor slot where products and
                    // services pass 0.0. Rows show price times the line's percentage factor, so
                    // this percentage changes the displayed price of manufactured lines.
                    TransaccionItem transaccionItem = new TransaccionItem(-1L,manufactura.getId(),manufactura.getClave(),manufactura.getUnidad()==null?null:manufactura.getUnidad().getNombre(),manufactura.getNombre(),manufactura.getCosto(),manufactura.getCostoPromedio(),manufactura.getPrecio(),1.0,0.0,manufactura.getPorcentaje(),30);
                    // A null component list means the load produced nothing. The user sees the
                    // save error and no line is added.
                    if(manufactura.getItems()==null){
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }else{
                        // The line gets a new list, so adding or removing components on the line
                        // does not change the manufacture's own list; the component objects
                        // themselves are shared.
                        transaccionItem.setItems(new ArrayList<>(manufactura.getItems()));
                        adaptador.add(transaccionItem);
                    }
                }
            }
        }.execute();
    }

    /**
     * Refreshes the item sources, and unless onlyRefresh is set, chooses and shows a pending sale.
     * Vendor mode builds the pickers from the JSON stored by AppConfig.getInfoVendedor; otherwise
     * it reads categories, manufactures and services from local data. With idPreventa above 0 the
     * matching stored pending sale is shown, otherwise the first one. Before it is shown, its
     * lines are checked against the fresh lists by updateCostosItems.
     */
    private void loadPreventas(final Long idPreventa,final boolean onlyRefresh){
        new AsyncTask<Void,Void,Preventa>(){
            // Captured in onPreExecute so doInBackground uses the same interface choice that
            // decided which container is visible.
            private boolean interfazText;
            // Names of removed lines, newline separated, computed in the background and shown in
            // onPostExecute.
            private String itemsDelete;
            @Override
            protected void onPreExecute() {
                progressDialog.show();
                // The interface setting is read again on every call, which is how the radio
                // buttons take effect without recreating the view.
                interfazText = AppConfig.getInterfazTransaccion(activity)==2000;
                if(interfazText){
                    contentSearch.setVisibility(View.VISIBLE);
                    contentControl.setVisibility(View.GONE);
                }else{
                    contentSearch.setVisibility(View.GONE);
                    contentControl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Preventa doInBackground(Void... voids) {
                if(userModo == AppConfig.VENDEDOR_MODO){
                    Gson gson = new Gson();
                    String info = AppConfig.getInfoVendedor(activity);
                    // No stored vendor info makes the task return null; onPostExecute then shows
                    // the no-information toast and finishes the activity.
                    if(info == null){
                       return null;
                    }
                    JsonObject jsonInfo = gson.fromJson(info,JsonObject.class);
                    // The tax is cleared first and replaced at the end of this branch with the one
                    // from the JSON, so a vendor sale uses the vendor's tax, never a local one.
                    impuestoModal.setImpuesto(null);
                    // Each picker list is built only while it is still null, so later refreshes in
                    // vendor mode keep the lists already parsed.
                    if(productoByCategoriaModal.list==null) {
                        // The JSON value under "producto" is itself a string that holds a JSON
                        // array, so it is read with getAsString and parsed a second time with
                        // Gson.
                        ItemVendedor[] productos = gson.fromJson(jsonInfo.get("producto").getAsString(), ItemVendedor[].class);

                        Map<Long, CategoriaProducto> hashMap = new HashMap<>();
                        CategoriaProducto categoriaProducto;
                        for (ItemVendedor itemVendedor : productos) {
                            // Products are grouped by category id, and items without a category go
                            // under id 0 with the no-category name. For example, two items in
                            // category 5 and one without a category produce two groups: id 5 with
                            // two products and id 0 with one.
                            categoriaProducto = hashMap.get(itemVendedor.getCategoria() == null ? 0L : itemVendedor.getCategoria().getId());
                            if (categoriaProducto == null) {
                                if (itemVendedor.getCategoria() == null) {
                                    categoriaProducto = new CategoriaProducto(0, getString(R.string.sin_categoria));
                                } else {
                                    categoriaProducto = new CategoriaProducto(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoriaProducto.setProductos(new ArrayList<Producto>());
                                // The new-group and existing-group branches build the Producto
                                // with the same arguments, so a change to this construction must
                                // be made in both places.
                                categoriaProducto.getProductos().add(new Producto(itemVendedor.getId(), itemVendedor.getClave(), itemVendedor.getNombre(), 0, 0, itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo(), 1, itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, 10));
                                hashMap.put(categoriaProducto.getId(), categoriaProducto);
                            } else {
                                categoriaProducto.getProductos().add(new Producto(itemVendedor.getId(), itemVendedor.getClave(), itemVendedor.getNombre(), 0, 0, itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo(), 1, itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, 10));
                            }
                        }
                        // An empty map yields null instead of an empty list, and the categories
                        // are sorted by name before the modal receives them.
                        List<CategoriaProducto> categoriaProductos = hashMap.size() == 0 ? null : new ArrayList<>(hashMap.values());
                        if (categoriaProductos != null) {
                            Collections.sort(categoriaProductos, new Comparator<CategoriaProducto>() {
                                @Override
                                public int compare(CategoriaProducto o1, CategoriaProducto o2) {
                                    return o1.getNombre().compareTo(o2.getNombre());
                                }
                            });
                        }
                        productoByCategoriaModal.update(categoriaProductos);
                    }
                    if(manufacturaByCategoriaModal.list==null) {
                        ItemVendedor[] manufacturas = gson.fromJson(jsonInfo.get("manufactura").getAsString(), ItemVendedor[].class);

                        Map<Long, CategoriaManufactura> hashMap = new HashMap<>();
                        CategoriaManufactura categoriaManufactura;
                        for (ItemVendedor itemVendedor : manufacturas) {
                            // Vendor manufactures without any components are skipped, so they
                            // never appear in the manufacture picker.
                            if (itemVendedor.getItemsExtra() == null || itemVendedor.getItemsExtra().size() < 1) {
                                continue;
                            }
                            categoriaManufactura = hashMap.get(itemVendedor.getCategoria() == null ? 0L : itemVendedor.getCategoria().getId());
                            if (categoriaManufactura == null) {
                                if (itemVendedor.getCategoria() == null) {
                                    categoriaManufactura = new CategoriaManufactura(0, getString(R.string.sin_categoria));
                                } else {
                                    categoriaManufactura = new CategoriaManufactura(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoriaManufactura.setProductos(new ArrayList<Manufactura>());
                                // The manufacture's components come from the JSON and are attached
                                // here. That is why loadItemsExtra and updateCostosItems do not
                                // load them again in vendor mode.
                                Manufactura manufactura = new Manufactura(itemVendedor.getId(), itemVendedor.getClave(), 1, itemVendedor.getNombre(), itemVendedor.getPorentaje(), itemVendedor.getInfo(), itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, itemVendedor.getPrecio());
                                manufactura.setItems(itemVendedor.getItemsExtra());
                                categoriaManufactura.getProductos().add(manufactura);
                                hashMap.put(categoriaManufactura.getId(), categoriaManufactura);
                            } else {
                                Manufactura manufactura = new Manufactura(itemVendedor.getId(), itemVendedor.getClave(), 1, itemVendedor.getNombre(), itemVendedor.getPorentaje(), itemVendedor.getInfo(), itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, itemVendedor.getPrecio());
                                manufactura.setItems(itemVendedor.getItemsExtra());
                                categoriaManufactura.getProductos().add(manufactura);
                            }
                        }
                        List<CategoriaManufactura> categoriaManufacturas = hashMap.size() == 0 ? null : new ArrayList<>(hashMap.values());
                        if (categoriaManufacturas != null) {
                            Collections.sort(categoriaManufacturas, new Comparator<CategoriaManufactura>() {
                                @Override
                                public int compare(CategoriaManufactura o1, CategoriaManufactura o2) {
                                    return o1.getNombre().compareTo(o2.getNombre());
                                }
                            });
                        }
                        manufacturaByCategoriaModal.update(categoriaManufacturas);
                    }
                    // The service list is checked through the modal's adapter items, since that is
                    // where servicioModal.update stores them.
                    if(servicioModal.adaptador.items==null) {
                        ItemVendedor[] itemsServicio = gson.fromJson(jsonInfo.get("servicio").getAsString(), ItemVendedor[].class);
                        List<Item> servicios = new ArrayList<>();
                        for (ItemVendedor servicio : itemsServicio) {
                            servicios.add(new Servicio(servicio.getId(), servicio.getClave(), 1, servicio.getNombre(), 0, servicio.getPrecio(), servicio.getPrecios(), servicio.getInfo()));
                        }
                        servicioModal.update(servicios);
                    }
                    // Payment forms and tags are only set when Gson returns a non-null array, so a
                    // null value in the JSON leaves the modal empty.
                    if(formaPagoModal.getItems()==null) {
                        FormaPago[] formaPagos = gson.fromJson(jsonInfo.get("forma_pago").getAsString(), FormaPago[].class);
                        if(formaPagos!=null)
                            formaPagoModal.update(Arrays.asList(formaPagos));
                    }
                    if(etiquetaModal.getItems()==null) {
                        Etiqueta[] etiquetas = gson.fromJson(jsonInfo.get("etiqueta").getAsString(), Etiqueta[].class);
                        if(etiquetas!=null)
                            etiquetaModal.update(Arrays.asList(etiquetas));
                    }
                    impuestoModal.setImpuesto(gson.fromJson(jsonInfo.get("impuesto").getAsString(),Impuesto.class));
                }else{
                    // Outside vendor mode the lists are reloaded on every call, including
                    // refreshes, so stock and price changes saved elsewhere are picked up.
                    // Products are sorted by name inside each category; categories keep the order
                    // getAll returns.
                    List<CategoriaProducto> items = CategoriaProducto.getAll(activity,10);
                    if(items!=null){
                        for(CategoriaProducto categoriaProducto : items){
                            Collections.sort(categoriaProducto.getProductos(),new Comparator<Producto>(){
                                @Override
                                public int compare(Producto o1, Producto o2) {
                                    return o1.getNombre().compareTo(o2.getNombre());
                                }
                            });
                        }
                    }
                    productoByCategoriaModal.update(items);

                    List<CategoriaManufactura> itemsManufacturas = CategoriaManufactura.getAllItems(activity);
                    if(itemsManufacturas!=null){
                        for(CategoriaManufactura categoriaManufactura : itemsManufacturas){
                            Collections.sort(categoriaManufactura.getProductos(),new Comparator<Manufactura>(){
                                @Override
                                public int compare(Manufactura o1, Manufactura o2) {
                                    return o1.getNombre().compareTo(o2.getNombre());
                                }
                            });
                        }
                    }
                    manufacturaByCategoriaModal.update(itemsManufacturas);
                    Collection<Servicio> servicios = Servicio.getAll(activity, 1);
                    servicioModal.update(servicios == null ? null : new ArrayList<>(servicios));
                }
                // For the search-box interface, products, manufactures and services are put into
                // one flat list for the autocomplete adapter. This happens in both modes and on
                // refreshes, so a newly saved item becomes searchable.
                if(interfazText){
                    List<Item>items = new ArrayList<>();
                    if(productoByCategoriaModal.list!=null){
                        for(CategoriaProducto categoriaProducto : productoByCategoriaModal.list){
                            items.addAll(categoriaProducto.getProductos());
                        }
                    }
                    if(manufacturaByCategoriaModal.list!=null){
                        for(CategoriaManufactura categoriaManufactura : manufacturaByCategoriaModal.list){
                            items.addAll(categoriaManufactura.getProductos());
                        }
                    }
                    if(servicioModal.adaptador.items!=null){
                        items.addAll(servicioModal.adaptador.items);
                    }
                    ((AutoCompleteItemAdapter)txtSearch.getAdapter()).update(items);
                }
                // A refresh stops here, before the pending sales are touched, and onPostExecute
                // returns at once for it.
                if(onlyRefresh){
                    return null;
                }else{
                    List<Preventa> preventas = new VentaController(activity).getPreventas(userModo);
                    // When there is no stored pending sale, the adapter's current blank one is
                    // saved and used, so the pending-sales list always has at least one entry
                    // after this point.
                    if(preventas == null || preventas.size()==0){
                        preventas = new ArrayList<>();
                        Preventa preventa = adaptador.getPreventa();
                        preventa.save(activity);
                        preventas.add(preventa);
                    }
                    ventasPendientesModal.update(preventas);
                    // The id restored from the bundle is looked for among the stored pending
                    // sales; if none matches, the first one is used.
                    if(idPreventa!=null && idPreventa > 0){
                        for(Preventa preventa : preventas){
                            if(preventa.getId() == idPreventa){
                                // Refreshes costs from the lists loaded above and removes lines
                                // whose item no longer exists, before the sale is shown.
                                itemsDelete = updateCostosItems(preventa);
                                return preventa;
                            }
                        }
                    }
                    itemsDelete = updateCostosItems(preventas.get(0));
                    return preventas.get(0);
                }
            }

            @Override
            protected void onPostExecute(Preventa preventa) {
                progressDialog.dismiss();
                if(onlyRefresh){
                    return;
                }else if(userModo == AppConfig.VENDEDOR_MODO && preventa==null){
                    Toast.makeText(activity, R.string.sin_informacion,Toast.LENGTH_LONG).show();
                    activity.finish();
                }else {
                    if(actionBar!=null)
                       actionBar.setSubtitle(ValidarInput.isEmpty(preventa.getAlias())?getString(R.string.sin_alias):preventa.getAlias());
                   // The removed names are shown in one alert, so the user knows why lines
                   // disappeared from a pending sale.
                   if(!ValidarInput.isEmpty(itemsDelete)){
                       Mensaje.alert(activity, String.format("%s\n\n%s",getString(R.string.elementos_no_existen_inventario),itemsDelete),null);
                   }
                    adaptador.update(preventa);
                }
            }
        }.execute();
    }

    /**
     * Both paths save the current pending sale before finishing, so it is still listed the next
     * time the screen opens. Only a sale with items asks for confirmation, and cancelling keeps
     * the user on the screen.
     */
    @Override
    public void onBackAdminPressed() {
       if(adaptador.getPreventa().getVenta().getItems().size()>0){
            Mensaje.confirm(activity, getString(R.string.salir), null, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                  adaptador.getPreventa().save(activity);
                  activity.finish();
              }
            },null);
            return;
       }
        adaptador.getPreventa().save(activity);
       activity.finish();
    }

    /**
     * Validates and computes the total, then hands over to confirmarVentaModal. With checkFecha
     * true, a sale date more than 30 minutes before now asks whether to move it to the current
     * time. Both answers call save(false), so the question is asked at most once per attempt.
     */
    private void save(final boolean checkFecha){
        final Venta venta = this.adaptador.getPreventa().getVenta();
        final double subTotal = venta.getSubTotal();
        if(venta.getItems().size()<1){
            Mensaje.alert(this.activity,R.string.campos_obligatorios,null);
            return;
        }

        if(checkFecha) {
            Calendar minutos_atras = Calendar.getInstance();
            minutos_atras.add(Calendar.MINUTE, -30);
            // The stored date string is compared with now minus 30 minutes, formatted the same
            // way, so this check depends on getFormatoSimple producing strings that sort in time
            // order.
            if (venta.getFecha().compareTo(this.fechaFormato.getFormatoSimple(minutos_atras)) < 0) {
                Mensaje.confirm(this.activity, null, String.format("%s: %s\n\n%s", getString(R.string.fecha_registro_anterior), this.fechaFormato.formatSimpleShow(venta.getFecha()), getString(R.string.actulizar_fecha)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        venta.setFecha(fechaFormato.getFormatoSimple(Calendar.getInstance()));
                        // The footer row sits at position items.size(), so notifying that position
                        // redraws the new date.
                        adaptador.notifyItemChanged(venta.getItems().size());
                        save(false);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        save(false);
                    }
                });
                return;
            }
        }

        // Same arithmetic as the footer row, and the two must stay in step. The discount is
        // rounded, tax applies to the amount after discount, and the tax is rounded too. For
        // example, subtotal 200 with a discount factor of 0.1 gives 20, total 180; a tax factor of
        // 0.16 gives 28.8, total 208.8.
        final double  descuento = this.numeroFormato.getDoubleFormat(subTotal * venta.getDescuentoDecimal());
        double total = subTotal - descuento;
        double restante = total;
        double impuesto = 0;
        if(venta.getImpuesto()!=null) {
            restante = total;
            impuesto = this.numeroFormato.getDoubleFormat(restante * venta.getImpuesto().getValorDecimal());
            total = total + impuesto;
        }
        // Status 200 is what checkCredito sets. A credit sale needs a registered client or a
        // temporary name, and a first payment that is below the total. With total 208.8, a first
        // payment of 208.8 or more is rejected; 0 or no payment passes.
        final boolean credito = venta.getStatus()== 200;
        if(credito){
            if(venta.getCliente()==null && ValidarInput.isEmpty(venta.getClienteTemp())){
                Mensaje.alert(this.activity,String.format("%s %s",getString(R.string.cliente),getString(R.string.obligatorio)),null);
                return;
            }
            if(venta.getPagos().size()>0 && venta.getPagos().get(0).getPago() > 0 && total <= venta.getPagos().get(0).getPago()) {
                Mensaje.alert(this.activity, getString(R.string.error_pago_inicial_mayor_total), null);
                return;
            }
        }
        final double totalVenta = total;
        // Only when the screen was opened from a quotation and the sale carries a temporary client
        // name, the user is asked whether to register that name as a client. Yes saves a Cliente
        // with only the name and swaps it in. No keeps the temporary name. Both continue to
        // confirmation, but a failed client save stops with an error.
        if(getArguments()!=null && getArguments().getParcelable("cotizacion") instanceof Cotizacion && venta.getClienteTemp()!=null) {
            Mensaje.confirm(activity, null, getString(R.string.cliente_confirmar_registrado), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Cliente cliente = new Cliente(-1L,venta.getClienteTemp(),"","","");
                    if(cliente.save(activity)) {
                        venta.setClienteTemp(null);
                        venta.setCliente(cliente);
                        confirmarVentaModal(credito,venta,totalVenta);
                    }else{
                        Mensaje.alert(activity,R.string.error_guardar,null);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmarVentaModal(credito,venta,totalVenta);
                }
            });
        }else {
            confirmarVentaModal(credito,venta,totalVenta);
        }
    }

    /**
     * The amount shown for confirmation is the first payment for credit (0 when there is none) and
     * the full total otherwise. On confirm, vendor mode uses saveVendedor and other modes use
     * save. After a successful save the pending sale is reset with its id and alias kept, and the
     * success modal gets the client's email when there is one.
     */
    private void confirmarVentaModal(boolean credito,final Venta venta,double saldo){
        this.confirmarVentaModal.show(credito ? (venta.getPagos().size()>0 ? venta.getPagos().get(0).getPago():0) :saldo, new ConfirmarVentaModal.OnConfirmVenta() {
            @Override
            public void confirmVentaListaner() {
                if(userModo==AppConfig.VENDEDOR_MODO){
                    if(venta.saveVendedor(activity)){
                        adaptador.clean(adaptador.getPreventa());
                        succesTransaccionModal.show(activity, venta);
                        succesTransaccionModal.setCorreo(venta.getCliente()==null || ValidarInput.isEmpty(venta.getCliente().getCorreo())?null:venta.getCliente().getCorreo());
                    }else{
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }
                }else{
                    if(venta.save(activity)){
                        adaptador.clean(adaptador.getPreventa());
                        // Only outside vendor mode are the picker lists reloaded after saving, so
                        // values changed by the saved sale show up in the pickers and search list.
                        loadPreventas(null,true);
                        succesTransaccionModal.show(activity, venta);
                        succesTransaccionModal.setCorreo(venta.getCliente()==null || ValidarInput.isEmpty(venta.getCliente().getCorreo())?null:venta.getCliente().getCorreo());
                    }else{
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }
                }
            }
        }, credito);
    }

    /**
     * Only the first grant result is checked. Code 220 continues the contact import and 1010 opens
     * the camera reader. A denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(requestCode == 220){
                IntentComun.importContact(this);
            }else if(requestCode == 1010){
                this.lectorModal.show(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == 220){
                // A missing contact URI shows a short error toast; otherwise the contact is read
                // into a Cliente and passed to addNewCliente.
                if(data==null || data.getData()==null){
                    Toast.makeText(activity, R.string.error_contacto,Toast.LENGTH_SHORT).show();
                }else{
                    Cliente cliente = new ImportarContactoAgenda(activity,data.getData()).getCliente();
                    if(cliente!=null){
                        addNewCliente(cliente);
                    }else{
                        Mensaje.alert(activity, R.string.error_guardar,null);
                    }
                }
            }else if(requestCode == IntentIntegrator.REQUEST_CODE){
                // parseActivityResult returns null for results that are not scans. The scanned
                // text goes through the same lookup as the other scanners.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if(result!=null) {
                    searchItemScanner(result.getContents());
                }
            }
        }
    }

    /**
     * checkSaveCliente decides what to do with an imported or newly entered client. Null means the
     * given client is used as it is. A returned client without a name means an error. Any other
     * returned client replaces the given one only after the user confirms.
     */
    private void addNewCliente(final Cliente cl){
        final Cliente cliente = this.clienteModal.checkSaveCliente(cl);
        if(cliente==null){
            this.adaptador.venta.setCliente(cl);
            this.adaptador.venta.setClienteTemp(null);
            this.adaptador.notifyItemChanged(this.adaptador.venta.getItems().size());
        }else if(cliente.getNombre()==null){
            Mensaje.alert(activity,R.string.error_guardar,null);
        }else{
            Mensaje.confirmForce(activity, null, getString(R.string.revisar_cliente_registrado), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adaptador.venta.setCliente(cliente);
                    adaptador.venta.setClienteTemp(null);
                    adaptador.notifyItemChanged(adaptador.venta.getItems().size());
                }
            },null);
        }
    }

    /**
     * Called by the camera reader with each code. Returning whether the item was found lets the
     * reader react; empty codes count as not found.
     */
    @Override
    public boolean resultScanListener(String code) {
        if(ValidarInput.isEmpty(code))
            return false;
        return searchItemScanner(code);
    }

    /**
     * Saves the current pending sale, then starts a new one with a time-based id, gives it the
     * alias, saves it and lists it. The alias must be set before the second save so it is stored.
     */
    @Override
    public void addPreventa(String alias) {
        this.adaptador.getPreventa().save(activity);
        this.adaptador.clean();
        if(this.actionBar!=null)
           this.actionBar.setSubtitle(ValidarInput.isEmpty(alias)?getString(R.string.sin_alias):alias);
        this.adaptador.getPreventa().setAlias(alias);
        this.adaptador.getPreventa().save(activity);
        this.ventasPendientesModal.add(adaptador.getPreventa());
    }

    /**
     * The pending sale on screen is saved before switching, so its edits are kept. The chosen one
     * has its lines checked against the current lists in the background before it is shown.
     */
    @Override
    public void selectPreventa(final Preventa preventa) {
        adaptador.getPreventa().save(activity);
        new AsyncTask<Void,Void,Void>(){
            private String itemsDelete;
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }
            @Override
            protected Void doInBackground(Void... voids) {
                itemsDelete = updateCostosItems(preventa);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(actionBar!=null)
                    actionBar.setSubtitle(ValidarInput.isEmpty(preventa.getAlias())?getString(R.string.sin_alias):preventa.getAlias());
                progressDialog.dismiss();
                if(!ValidarInput.isEmpty(itemsDelete)){
                    Mensaje.alert(activity, String.format("%s\n\n%s",getString(R.string.elementos_no_existen_inventario),itemsDelete),null);
                }
                adaptador.update(preventa);
            }
        }.execute();
    }

    /**
     * Reacts only when the deleted pending sale is the one on screen. It shows the first pending
     * sale still in the modal's list, or, when the list is empty, creates a blank one, saves it,
     * lists it and closes the modal so there is always one to edit.
     */
    @Override
    public void deletePreventa(long id) {
        List<Preventa> preventas = this.ventasPendientesModal.getItems();
        if(this.adaptador.getPreventa().getId() == id){
            if(preventas.size()>0){
                Preventa preventa = preventas.get(0);
                if(this.actionBar!=null)
                   this.actionBar.setSubtitle(ValidarInput.isEmpty(preventa.getAlias())?getString(R.string.sin_alias):preventa.getAlias());
                this.adaptador.update(preventa);
            }else{
                this.adaptador.clean();
                Preventa preventa = this.adaptador.getPreventa();
                preventa.save(activity);
                this.ventasPendientesModal.add(preventa);
                if(this.actionBar!=null)
                   this.actionBar.setSubtitle(ValidarInput.isEmpty(preventa.getAlias())?getString(R.string.sin_alias):preventa.getAlias());
                this.ventasPendientesModal.dismiss();
            }
        }
    }

    /**
     * The alias is stored elsewhere; here only the subtitle changes, and only when the renamed
     * pending sale is the one on screen.
     */
    @Override
    public void updateAliasPreventa(long id, String alias) {
        if(this.adaptador.getPreventa().getId() == id){
            if(this.actionBar!=null)
                this.actionBar.setSubtitle(ValidarInput.isEmpty(alias)?getString(R.string.sin_alias):alias);
        }
    }

    // Actualiza costos de los items de la preventa y elimina los que ya no existen; devuelve sus nombres
    private String updateCostosItems(Preventa preventa){
        // Lines to drop are collected during the loop and removed afterwards, because removing
        // from venta.getItems() while iterating over it would throw
        // ConcurrentModificationException.
        StringBuilder stringBuilder = new StringBuilder();
        List<TransaccionItem> itemsDelete = new ArrayList<>();
        Venta venta = preventa.getVenta();
        for(TransaccionItem item : venta.getItems()){
            // Each line is matched in the list for its prototipo: 10 in products, 30 in
            // manufactures, 20 in services. Lines with any other prototipo are left as they are,
            // and the sale price the user set is kept in every case.
            switch (item.getPrototipo()){
                case 10:
                    Producto producto = this.productoByCategoriaModal.searchProducto(item.getItem());
                    if(producto == null){
                        itemsDelete.add(item);
                    }else{
                        item.setCosto(producto.getCosto());
                        item.setCostoPromedio(producto.getCostoPromedio());
                        item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                    }
                    break;
                case 30:
                    Manufactura manufactura = this.manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                    if(manufactura == null){
                        itemsDelete.add(item);
                    }else{
                        // Outside vendor mode the manufacture's components are reloaded so the
                        // line gets the current ones; in vendor mode the components from the JSON
                        // are used.
                        if(this.userModo != AppConfig.VENDEDOR_MODO)
                            manufactura.loadItems(activity);
                        item.setCosto(manufactura.getCosto());
                        item.setCostoPromedio(manufactura.getCostoPromedio());
                        item.setItems(manufactura.getItems());
                    }
                    break;
                case 20:
                    Servicio servicio = (Servicio) this.servicioModal.searchItem(item.getItem());
                    if(servicio == null){
                        itemsDelete.add(item);
                    }else{
                        item.setCostoPromedio(servicio.getCosto());
                        item.setCosto(servicio.getCosto());
                        item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                    }
                    break;
            }
        }
        // Each removed line adds its name and a newline. For example, removing lines named A and B
        // returns "A\nB\n"; nothing removed returns an empty string, which callers skip.
        for(TransaccionItem delete : itemsDelete){
            stringBuilder.append(delete.getNombre());
            stringBuilder.append("\n");
            venta.getItems().remove(delete);
        }

        return stringBuilder.toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Icon-only actions with empty titles, always shown in the action bar.
        menu.add(Menu.NONE, CLEAN_ITEM, CLEAN_ITEM, "").setIcon(R.drawable.outline_cleaning_services_white_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, DONE_MENU, DONE_MENU, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, OPEN_ITEM, OPEN_ITEM, "").setIcon(R.drawable.open_new_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        // Home acts like back. Open and clean break out and return the superclass result; done
        // returns true after starting the save checks.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackAdminPressed();
                return true;
            case OPEN_ITEM:
                this.ventasPendientesModal.show(this);
                break;
            case CLEAN_ITEM:
                // Clearing an empty sale only shows a notice; otherwise, after confirmation,
                // clean(Preventa) empties the sale but keeps its id and alias.
                if(this.adaptador.getPreventa().getVenta().getItems().size()<1){
                    Mensaje.alert(activity,R.string.no_agregado_items,null);
                    return true;
                }
                Mensaje.confirm(activity, getString(R.string.eliminar), null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        adaptador.clean(adaptador.getPreventa());
                    }
                },null);
                break;
            case DONE_MENU:
                if(this.adaptador.getPreventa().getVenta().getItems().size()<1){
                    Mensaje.alert(activity,R.string.no_agregado_items,null);
                    return true;
                }
                save(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the current sale as item rows at positions 0 to n−1 plus one footer row at position n.
     * Every total-changing edit therefore calls notifyItemChanged(venta.getItems().size()). All
     * row and footer clicks go to a single onClickListener, which finds the row through the view
     * tag that onBindViewHolder sets.
     */
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NumberIncrementModal.ListenerNumberIncrement, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, ProgramarPagosModal.SetOnDoneProgramarPagos {
        /**
         * preventa and venta are always replaced together, by clean, clean(Preventa) or update, so
         * venta is always preventa.getVenta().
         */
        private Preventa preventa;
        private Venta venta;

        private final int ITEM_TIPO = 1;
        private final int TOTAL_TIPO = 2;

        private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago;
        private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado;
        private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta;
        private final ClienteModal.SetClienteResult setClienteResult;
        private final View.OnClickListener onClickListener;
        private final DatePickerDialog datePickerDialog;
        private final TimePickerDialog timePickerDialog;

        /**
         * Builds every listener once, then calls clean() so preventa and venta are non-null before
         * the first bind. After that it creates the date and time pickers.
         */
        private Adaptador() {
            super();
            this.onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
                @Override
                public void selectItem(SimpleSelectItem item) {
                    // The sale uses only its first TransaccionPago, which is created empty on
                    // first use by either the payment-form or the first-payment editor.
                    if(venta.getPagos().size()==0){
                        venta.getPagos().add(new TransaccionPago(-1,null,null,0));
                    }
                    venta.getPagos().get(0).setFormaPago((FormaPago) item);
                    notifyItemChanged(venta.getItems().size());
                }

                @Override
                public void editItem(SimpleSelectItem item) {
                    // Handles an edit to the payment form that is set on the sale. A null name
                    // means that payment form was deleted, so it is removed from the sale;
                    // otherwise the edited one replaces it.
                    if(venta.getPagos().size()>0 && venta.getPagos().get(0).getFormaPago()!=null && venta.getPagos().get(0).getFormaPago().getId()== ((FormaPago) item).getId()){
                        if(((FormaPago) item).getNombre()==null){
                            venta.getPagos().get(0).setFormaPago(null);
                        }else{
                            venta.getPagos().get(0).setFormaPago((FormaPago) item);
                        }
                        notifyItemChanged(venta.getItems().size());
                    }
                }
            };

            this.onItemListenerEmpleado = new SimpleSelectItemModal.OnItemListener() {
                @Override
                public void selectItem(SimpleSelectItem item) {
                    // Employees are stored as an Etiqueta with type 20, so they share the tags
                    // list and its limit of five. The indexOf check relies on Etiqueta.equals to
                    // skip an employee who is already attached.
                    Empleado empleado = (Empleado) item;
                    Etiqueta etiqueta = new Etiqueta(empleado.getId(),empleado.getNombre());
                    etiqueta.setTipo(20);
                    if(venta.getEtiquetas()==null){
                        venta.setEtiquetas(new ArrayList<Etiqueta>());
                    }
                    if(venta.getEtiquetas().indexOf(etiqueta)<0) {
                        venta.getEtiquetas().add(etiqueta);
                        notifyItemChanged(venta.getItems().size());
                    }
                }

                @Override
                public void editItem(SimpleSelectItem item) {

                }
            };

            this.onItemListenerEtiqueta = new SimpleSelectItemModal.OnItemListener() {
                @Override
                public void selectItem(SimpleSelectItem item) {
                    if(venta.getEtiquetas()==null){
                        venta.setEtiquetas(new ArrayList<Etiqueta>());
                    }
                    Etiqueta etiqueta = (Etiqueta)item;
                    // A tag that is already attached is not added twice; equality is decided by
                    // Etiqueta.equals.
                    if(venta.getEtiquetas().indexOf(etiqueta)<0) {
                        venta.getEtiquetas().add(etiqueta);
                        notifyItemChanged(venta.getItems().size());
                    }
                }

                @Override
                public void editItem(SimpleSelectItem item) {
                    Etiqueta etiqueta = (Etiqueta) item;
                    if(venta.getEtiquetas()!=null && venta.getEtiquetas().size()>0){
                        // The edited tag is found by equality, which lets an edited copy with a
                        // new name replace the entry for the same tag.
                        int index = venta.getEtiquetas().indexOf(etiqueta);
                        if(index>-1){
                            Etiqueta et = venta.getEtiquetas().get(index);
                            // A null name means the tag was deleted, so it is removed from the
                            // sale. Otherwise the entry at that index is replaced by the edited
                            // tag.
                            if(etiqueta.getNombre()==null){
                                venta.getEtiquetas().remove(index);
                            }else{
                                venta.getEtiquetas().set(index,etiqueta);
                            }
                            notifyItemChanged(venta.getItems().size());
                        }
                    }
                }
            };

            this.setClienteResult = new ClienteModal.SetClienteResult() {
                @Override
                public void selectCliente(Cliente cliente, boolean isSave) {
                    // An id of 0 is a typed name without a registered client and is kept as
                    // clienteTemp. isSave means an already registered client. Anything else goes
                    // through addNewCliente. The vendor and non-vendor branches do the same steps,
                    // so a change to one must be made in the other.
                    if(userModo == AppConfig.VENDEDOR_MODO){
                        if(cliente.getId() == 0){
                            venta.setCliente(null);
                            venta.setClienteTemp(cliente.getNombre());
                            notifyItemChanged(venta.getItems().size());
                        }else if(isSave) {
                            venta.setCliente(cliente);
                            venta.setClienteTemp(null);
                            notifyItemChanged(venta.getItems().size());
                        }else{
                            addNewCliente(cliente);
                        }
                    }else {
                        if (cliente.getId() == 0) {
                            venta.setCliente(null);
                            venta.setClienteTemp(cliente.getNombre());
                            notifyItemChanged(venta.getItems().size());
                        } else if (isSave) {
                            venta.setCliente(cliente);
                            venta.setClienteTemp(null);
                            notifyItemChanged(venta.getItems().size());
                        } else {
                            addNewCliente(cliente);
                        }
                    }
                }

                @Override
                public void importCliente() {
                    // Contact import goes through the fragment, so the result arrives in
                    // onActivityResult with request code 220.
                    IntentComun.importContact(VentaMultipleAdd.this);
                }
            };

            this.onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int id = view.getId();
                    // Any tap on a row or on the footer clears the search box, so the text does
                    // not stay after an item was picked.
                    if(txtSearch.getVisibility()==View.VISIBLE){
                        txtSearch.getText().clear();
                        txtSearch.clearFocus();
                    }
                    if(id==R.id.btnRemove){
                        // The tag is the row position set in onBindViewHolder.
                        remove((Integer) view.getTag());
                        return;
                    }
                    if(id==R.id.labCantidad){
                        final int index = (Integer) view.getTag();
                        TransaccionItem transaccionItem = venta.getItems().get(index);
                        // The row index is stored on the modal so that doneNumberIncrement knows
                        // which line gets the new quantity.
                        numberIncrementModal.setTag(index);
                        numberIncrementModal.show(transaccionItem.getCantidad(),Adaptador.this);
                        numberIncrementModal.show();
                        return;
                    }
                    if(id==R.id.contentCosto){
                        // Con contraseña y precio bloqueado solo se puede elegir entre los precios adicionales
                        if(!ValidarInput.isEmpty(AppConfig.getPasswordAcceso(activity)) && AppConfig.getBloquearEditarPrecioVenta(activity)){
                            final int index = (Integer) view.getTag();
                            final TransaccionItem transaccionItem = venta.getItems().get(index);
                            if(transaccionItem.getPrototipo() == 30){
                                Mensaje.alert(activity, R.string.sin_precios_adicionales_2,null);
                                return;
                            }
                            List<PrecioAdicional> precioAdicionals = transaccionItem.getPrecioAdicionals();
                            if(precioAdicionals == null || precioAdicionals.size() == 0){
                                Mensaje.alert(activity, R.string.sin_precios_adicionales,null);
                                return;
                            }
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // The base for every option is precioRef, or the current price when
                            // none was set. Entry 0 is the base, and each additional price either
                            // adds a fixed amount or multiplies by getPorcentajeDecimal(). For
                            // example, base 100 with a fixed 15 shows 115, and with a factor of
                            // 1.2 shows 120.
                            final double precio =  transaccionItem.getPrecioRef()==null?transaccionItem.getPrecio():transaccionItem.getPrecioRef();

                            builder.setTitle(R.string.precios);
                            String[] items = new String[precioAdicionals.size() + 1];
                            items[0] = String.format("%s\n\r%s%s",getString(R.string.precio),moneda,numeroFormato.formatoShow(precio));
                            for (int i = 0; i < precioAdicionals.size(); i++) {
                                PrecioAdicional dp = precioAdicionals.get(i);
                                if (dp.isFijo()) {
                                    items[i + 1] = String.format("%s\n\r%s%s", ValidarInput.isEmpty(dp.getAlias()) ? getString(R.string.sin_alias) : dp.getAlias(), moneda, numeroFormato.formatoShow(precio + dp.getPorcentaje()));
                                } else {
                                    items[i + 1] = String.format("%s\n\r%s%s", ValidarInput.isEmpty(dp.getAlias()) ? getString(R.string.sin_alias) : dp.getAlias(), moneda, numeroFormato.formatoShow(precio * dp.getPorcentajeDecimal()));
                                }
                            }

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface v, int id) {
                                    // Choosing entry 0 puts back the base price, unrounded; other
                                    // choices are rounded with getDoubleFormat.
                                    if (id == 0) {
                                        transaccionItem.setPrecio(precio);
                                        notifyItemChanged(index);
                                        notifyItemChanged(venta.getItems().size());
                                        return;
                                    }
                                    PrecioAdicional dp = precioAdicionals.get(id - 1);
                                    if (dp.isFijo()) {
                                        transaccionItem.setPrecio(numeroFormato.getDoubleFormat(precio + dp.getPorcentaje()));
                                    } else {
                                        transaccionItem.setPrecio(numeroFormato.getDoubleFormat(precio * dp.getPorcentajeDecimal()));
                                    }
                                    notifyItemChanged(index);
                                    notifyItemChanged(venta.getItems().size());
                                }
                            });
                            final AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        }
                        final int index = (Integer) view.getTag();
                        final TransaccionItem transaccionItem = venta.getItems().get(index);
                        // Manufactured lines are refused here, so their price cannot be edited.
                        if(transaccionItem.getPrototipo() == 30){
                            Mensaje.alert(activity, R.string.sin_precios_adicionales_2,null);
                            return;
                        }
                        precioEditTransaccionModal.show(transaccionItem, new PrecioEditTransaccionModal.ListenerPrecioEditTransaccion() {
                            @Override
                            public void resultPrecioEditTransaccion(double precio) {
                                transaccionItem.setPrecio(precio);
                                notifyItemChanged(index);
                                notifyItemChanged(venta.getItems().size());
                            }

                            @Override
                            public void resultPrecioEditTransaccion(PrecioAdicional precioAdicional) {
                                if(precioAdicional.isFijo()){
                                    // This path uses getPrecioRef() directly as the base for both
                                    // fixed and percentage prices.
                                    transaccionItem.setPrecio(numeroFormato.getDoubleFormat(transaccionItem.getPrecioRef() + precioAdicional.getPorcentaje()));
                                }else {
                                    transaccionItem.setPrecio(numeroFormato.getDoubleFormat(precioAdicional.getPorcentajeDecimal() * transaccionItem.getPrecioRef()));
                                }
                                notifyItemChanged(index);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.checkImpuesto){
                        final CheckBox checkBox = (CheckBox) view;
                        // Checking the box with no tax configured unchecks it again and opens the
                        // tax modal, and the box is checked once a tax is chosen. The active state
                        // is stored in AppConfig, so clean() puts the tax on new sales.
                        if(checkBox.isChecked()){
                            final Impuesto impuesto = impuestoModal.getImpuesto();
                            if(impuesto==null){
                                checkBox.setChecked(false);
                                impuestoModal.show(new ImpuestoModal.ImpuestoResult() {
                                    @Override
                                    public void setImpuesto(Impuesto im) {
                                        AppConfig.setImpuestoActive(activity,true);
                                        checkBox.setChecked(true);

                                        venta.setImpuesto(im);
                                        notifyItemChanged(venta.getItems().size());
                                    }
                                });
                            }else{
                                AppConfig.setImpuestoActive(activity,true);
                                venta.setImpuesto(impuesto);
                                notifyItemChanged(venta.getItems().size());
                            }
                        }else{
                            AppConfig.setImpuestoActive(activity,false);
                            venta.setImpuesto(null);
                            notifyItemChanged(venta.getItems().size());
                        }
                        return;
                    }
                    if(id==R.id.checkDescuento){
                        final CheckBox checkBox = (CheckBox) view;
                        if(checkBox.isChecked()){
                            // The box stays unchecked until a discount percentage is confirmed;
                            // cancelling the modal leaves the sale without a discount.
                            checkBox.setChecked(false);
                            precioPorcentajeModal.show(venta.getSubTotal(), null, new PrecioPorcentajeModal.ListenerDonePrecioPorcentaje() {
                                @Override
                                public void donePrecioPorcentaje(double porcentaje) {
                                    venta.setDescuento(porcentaje);
                                    notifyItemChanged(venta.getItems().size());
                                    checkBox.setChecked(true);
                                }
                            },null);
                        }else{
                            venta.setDescuento(0);
                            notifyItemChanged(venta.getItems().size());
                        }
                        return;
                    }
                    if(id==R.id.checkCredito){
                        // Status 200 marks a credit sale and 100 a cash sale; the footer shows the
                        // credit section and requires a client for 200.
                        venta.setStatus(((CheckBox)view).isChecked()?200:100);
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    if(id==R.id.btnEditImpuesto){
                        impuestoModal.show(new ImpuestoModal.ImpuestoResult() {
                            @Override
                            public void setImpuesto(Impuesto im) {
                                venta.setImpuesto(im);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.btnEditDescuento){
                        precioPorcentajeModal.show(venta.getSubTotal(), venta.getDescuento(), new PrecioPorcentajeModal.ListenerDonePrecioPorcentaje() {
                            @Override
                            public void donePrecioPorcentaje(double porcentaje) {
                                venta.setDescuento(porcentaje);
                                notifyItemChanged(venta.getItems().size());
                            }
                        }, new PrecioPorcentajeModal.ListenerDeletePrecioPorcentaje() {
                            @Override
                            public void deletePrecioPorcentaje() {
                                venta.setDescuento(0.0);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.labFormaPago){
                        formaPagoModal.show(onItemListenerFormaPago);
                        return;
                    }
                    if(id==R.id.labCliente){
                        clienteModal.show(setClienteResult);
                        return;
                    }
                    if(id == R.id.labInfo){
                        simpleTextoModal.setLines(3);
                        simpleTextoModal.setHint(getString(R.string.info_adicional));
                        simpleTextoModal.setTextNormal();
                        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                        simpleTextoModal.show(venta.getInfo(), new SimpleTextoModal.OnTextDone() {

                            @Override
                            public void setOnTextDone(String info) {
                                venta.setInfo(info);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.labPago){
                        simpleTextoModal.setLines(1);
                        simpleTextoModal.setHint(getString(R.string.pago_inicial));
                        simpleTextoModal.setTextMax();
                        simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                        double pagoTotal = venta.getPagosTotal();
                        // Only the first payment is edited. Text that does not parse as a number
                        // sets the payment to 0, and valid text is rounded.
                        simpleTextoModal.show(pagoTotal==0?null:numeroFormato.formato(pagoTotal), new SimpleTextoModal.OnTextDone() {

                            @Override
                            public void setOnTextDone(String info) {
                                if(venta.getPagos().size()==0){
                                    venta.getPagos().add(new TransaccionPago(-1,null,null,0));
                                }
                                venta.getPagos().get(0).setPago(ValidarInput.isNumberParse(info)?numeroFormato.getDoubleFormat(Double.parseDouble(info)):0);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.labFecha){
                        Calendar calendar = Calendar.getInstance();
                        // The picker opens on the sale's stored date, or on today when that string
                        // cannot be parsed.
                        Date fecha = fechaFormato.getDateFormatoSimple(venta.getFecha());
                        if(fecha!=null)
                            calendar.setTime(fecha);
                        datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                        return;
                    }
                    if(id==R.id.labHora){
                        Calendar calendar = Calendar.getInstance();
                        Date fecha = fechaFormato.getDateFormatoSimple(venta.getFecha());
                        if(fecha!=null)
                            calendar.setTime(fecha);
                        timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));
                        timePickerDialog.show();
                        return;
                    }
                    if(id==R.id.labDescuento){
                        final int index = (Integer) view.getTag();
                        final TransaccionItem transaccionItem = venta.getItems().get(index);

                        // The line discount modal gets the line's price after the percentage
                        // factor as its base.
                        precioPorcentajeModal.show(transaccionItem.getPrecio() * transaccionItem.getPorcentajeDecimal(), transaccionItem.getDescuento(), new PrecioPorcentajeModal.ListenerDonePrecioPorcentaje() {
                            @Override
                            public void donePrecioPorcentaje(double porcentaje) {
                                transaccionItem.setDescuento(porcentaje);
                                notifyItemChanged(index);
                                notifyItemChanged(venta.getItems().size());
                            }
                        }, new PrecioPorcentajeModal.ListenerDeletePrecioPorcentaje() {
                            @Override
                            public void deletePrecioPorcentaje() {
                                transaccionItem.setDescuento(0.0);
                                notifyItemChanged(index);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                        return;
                    }
                    if(id==R.id.btnRemoveCliente){
                        venta.setCliente(null);
                        venta.setClienteTemp(null);
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    if(id == R.id.btnAddEtiqueta){
                        // Tags and employees share one list capped at five entries.
                        if(venta.getEtiquetas()!=null && venta.getEtiquetas().size()>=5){
                            Toast.makeText(activity,R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        etiquetaModal.show(onItemListenerEtiqueta);
                        return;
                    }
                    if(id == R.id.btnAddEmpleado){
                        if(venta.getEtiquetas()!=null && venta.getEtiquetas().size()>=5){
                            Toast.makeText(activity,R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        empleadoModal.show(onItemListenerEmpleado);
                        return;
                    }
                    if(id == R.id.btnRemoveFormaPago){
                        if(venta.getPagos().size()==0){
                            return;
                        }
                        venta.getPagos().get(0).setFormaPago(null);
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    if(id==R.id.labProgramarPagos){
                        // The tag holds the remaining debt set on the footer bind for credit
                        // sales; the modal returns the schedule through onDoneProgramarPagos.
                        programarPagosModal.show((Double) view.getTag(), venta.getEventosPagos(), Adaptador.this);
                        return;
                    }
                    if(id==R.id.btnInfo){
                        final int index = (Integer) view.getTag();
                        final TransaccionItem transaccionItem = venta.getItems().get(index);
                        Item item = null;
                        // The source item is looked up again by prototipo to show its details; a
                        // line whose item is no longer in the lists does nothing.
                        switch (transaccionItem.getPrototipo()){
                            case 10:
                                item = productoByCategoriaModal.searchProducto(transaccionItem.getItem());
                                break;
                            case 20:
                                item = servicioModal.searchItem(transaccionItem.getItem());
                                break;
                            case 30:
                                item = manufacturaByCategoriaModal.searchManuafactura(transaccionItem.getItem());
                                break;
                        }
                        if(item==null)
                            return;
                        infoItemModal.show(item);
                        return;
                    }
                    if(id==R.id.btnEtiquetaHelp){
                        Mensaje.alert(activity, R.string.etiquetas_ayuda,null);
                        return;
                    }
                    if(id==R.id.btnMas){
                        final int index = (Integer) view.getTag();
                        final TransaccionItem transaccionItem = venta.getItems().get(index);
                        transaccionItem.setCantidad(transaccionItem.getCantidad() + 1);
                        notifyItemChanged(index);
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    if(id==R.id.btnMenos){
                        final int index = (Integer) view.getTag();
                        final TransaccionItem transaccionItem = venta.getItems().get(index);
                        // The quantity can only go down while it stays above 0. For example, 2
                        // becomes 1 and 1.5 becomes 0.5, but 1 stays 1.
                        if((transaccionItem.getCantidad()-1) > 0) {
                            transaccionItem.setCantidad(transaccionItem.getCantidad() - 1);
                            notifyItemChanged(index);
                            notifyItemChanged(venta.getItems().size());
                        }
                        return;
                    }
                }
            };

            // clean() needs contentHint, which the fragment sets before it creates this adapter.
            clean();

            // La fecha se puede elegir entre hoy y tres meses atrás
            Calendar calendar = Calendar.getInstance();
            // The picker starts on today. The upper limit is set to the end of today and the lower
            // limit to the start of the day three months earlier.
            this.datePickerDialog = new DatePickerDialog(activity,this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            calendar.set(Calendar.HOUR_OF_DAY,calendar.getMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE,calendar.getMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND,calendar.getMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND,calendar.getMaximum(Calendar.MILLISECOND));
            this.datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH,-3);
            calendar.set(Calendar.HOUR_OF_DAY,calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE,calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND,calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND,calendar.getMinimum(Calendar.MILLISECOND));
            this.datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Created after the calendar was moved to midnight, so it starts at 00:00; the labHora
            // click sets the sale's time before showing it.
            this.timePickerDialog = new TimePickerDialog(activity,this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true);
        }

        /**
         * Replaces the sale with a blank one that has a new time-based id, status 100, the current
         * date, and the tax only if tax is active in AppConfig. It is neither saved nor listed
         * here; callers that need that do it themselves.
         */
        private void clean(){
            contentHint.setVisibility(View.VISIBLE);
            long idPreventa = System.currentTimeMillis();
            String info = "";
            String fecha = fechaFormato.getFormatoSimple(Calendar.getInstance());
            List<TransaccionPago> pagoList = new ArrayList<>();
            Impuesto impuesto = null;
            if(AppConfig.getImpuestoActive(activity)){
                impuesto = impuestoModal.getImpuesto();
            }
            List<TransaccionItem> items = new ArrayList<>();
            Venta v = new Venta(-1L,fecha,100,info,10,pagoList,-1,impuesto,0,null,items);
            this.preventa = new Preventa(idPreventa,"",v,userModo);
            this.venta = this.preventa.getVenta();
            notifyDataSetChanged();
        }

        /**
         * Same blank sale as clean(), but it keeps the given pending sale's id and alias, saves
         * it, and replaces that entry in the pending list (or adds it if Preventa.equals finds no
         * match).
         */
        private void clean(Preventa p){
            contentHint.setVisibility(View.VISIBLE);
            int find = ventasPendientesModal.getItems().indexOf(p);
            long idPreventa = p.getId();
            String alias = p.getAlias();
            String info = "";
            String fecha = fechaFormato.getFormatoSimple(Calendar.getInstance());
            List<TransaccionPago> pagoList = new ArrayList<>();
            Impuesto impuesto = null;
            if(AppConfig.getImpuestoActive(activity)){
                impuesto = impuestoModal.getImpuesto();
            }
            List<TransaccionItem> items = new ArrayList<>();
            Venta v = new Venta(-1L,fecha,100,info,10,pagoList,-1,impuesto,0,null,items);
            this.preventa = new Preventa(idPreventa,alias,v,userModo);
            this.preventa.save(activity);
            this.venta = this.preventa.getVenta();
            if(find<0){
                ventasPendientesModal.add(this.preventa);
            }else{
                ventasPendientesModal.getItems().set(find,this.preventa);
            }
            notifyDataSetChanged();
        }

        /**
         * A null pending sale falls back to a blank one; otherwise the hint is shown only when the
         * sale has no items.
         */
        private void update(Preventa p){
            if(p==null){
                clean();
                return;
            }
            this.preventa = p;
            this.venta = this.preventa.getVenta();
            contentHint.setVisibility(venta.getItems().size()>0?View.GONE:View.VISIBLE);
            notifyDataSetChanged();
        }

        @Override
        public void doneNumberIncrement(double cantidad) {
            // The index stored by the quantity click; without it the result is dropped.
            Integer index = numberIncrementModal.getTag();
            if (index == null)
                return;
            venta.getItems().get(index).setCantidad(cantidad);
            notifyItemChanged(index);
            notifyItemChanged(venta.getItems().size());
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            // The isShown check makes a date that is set only when the picker is on screen get
            // applied.
            if(view.isShown()){
                Calendar calendar = Calendar.getInstance();
                Date fecha = fechaFormato.getDateFormatoSimple(venta.getFecha());
                if(fecha!=null)
                    calendar.setTime(fecha);
                // Only the day changes; the time of the stored date is kept. onTimeSet does the
                // reverse.
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,month);
                calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                venta.setFecha(fechaFormato.getFormatoSimple(calendar));
                notifyItemChanged(venta.getItems().size());
            }
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if(view.isShown()){
                Calendar calendar = Calendar.getInstance();
                Date fecha = fechaFormato.getDateFormatoSimple(venta.getFecha());
                if(fecha!=null)
                    calendar.setTime(fecha);
                calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
                calendar.set(Calendar.MINUTE,minute);
                venta.setFecha(fechaFormato.getFormatoSimple(calendar));
                notifyItemChanged(venta.getItems().size());
            }
        }

        @Override
        public void onDoneProgramarPagos(List<Evento> eventosPagos) {
           this.venta.setEventosPagos(eventosPagos);
        }

        /**
         * Adds a line or, when an equal line exists (TransaccionItem.equals via indexOf), raises
         * its quantity by 1. A first item resets the sale date to now. New lines are refused once
         * there are 50. The name and quantity are written into whichever picker or scanner is
         * open, so the user sees each add while it stays open.
         */
        public void add(TransaccionItem tv) {
            if(venta.getItems().size()==0)
                venta.setFecha(fechaFormato.getFormatoSimple(Calendar.getInstance()));
            contentHint.setVisibility(View.GONE);
            int index = venta.getItems().indexOf(tv);
            if (index < 0) {
                if (venta.getItems().size() >= 50) {
                    Mensaje.alert(activity, R.string.max_items, null);
                    return;
                }
                venta.getItems().add(tv);
                notifyItemInserted(venta.getItems().size() - 1);
                if(productoByCategoriaModal.isShowing()){
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",tv.getNombre(),numeroFormato.formatoShow(tv.getCantidad())));
                }else if(manufacturaByCategoriaModal.isShowing()){
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s",tv.getNombre(),numeroFormato.formatoShow(tv.getCantidad())));
                }else if(lectorModal.isShowing()){
                    lectorModal.setTextInfo(String.format("%s\n#%s",tv.getNombre(),numeroFormato.formatoShow(tv.getCantidad())),false);
                }else if(escannerExternoModal.isShowing()){
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",tv.getNombre(),numeroFormato.formatoShow(tv.getCantidad())),false);
                }
            }else{
                TransaccionItem transaccionItem = venta.getItems().get(index);
                transaccionItem.setCantidad(transaccionItem.getCantidad() + 1);
                if(productoByCategoriaModal.isShowing()){
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                }else if(manufacturaByCategoriaModal.isShowing()){
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                }else if(lectorModal.isShowing()){
                    lectorModal.setTextInfo(String.format("%s\n#%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                }else if(escannerExternoModal.isShowing()){
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                }
                notifyItemChanged(index);
            }
            // The footer is notified in both cases, since the subtotal changed. When the first
            // item is added the footer is new, and this call covers it.
            notifyItemChanged(venta.getItems().size());
        }

        private void remove(int position){
            venta.getItems().remove(position);
            notifyItemRemoved(position);
            // The remaining rows are rebound too, because each one stores its position in view
            // tags and those positions moved up by one.
            notifyItemRangeChanged(position,venta.getItems().size()+1);
            // Removing the last item resets the current pending sale through clean(Preventa),
            // keeping its id and alias.
            if(venta.getItems().size()==0){
                clean(preventa);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The position just past the last item is the footer.
            return position == venta.getItems().size() ? TOTAL_TIPO : ITEM_TIPO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == ITEM_TIPO) {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_producto, parent, false));
            }
            return new TotalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()){
                case ITEM_TIPO:
                    TransaccionItem tv = venta.getItems().get(position);
                    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                    itemViewHolder.labClave.setText(tv.getClave()==null?getString(R.string.sin_clave):tv.getClave());
                    itemViewHolder.labNombre.setText(tv.getNombre());
                    itemViewHolder.labUnidad.setText(tv.getUnidad()==null?getString(R.string.sin_unidad):tv.getUnidad());
                    itemViewHolder.labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(tv.getCantidad())));
                    itemViewHolder.labCantidad.setTag(position);
                    itemViewHolder.btnMas.setTag(position);
                    itemViewHolder.btnMenos.setTag(position);
                    // The row price is price × percentage factor × discount factor. For example,
                    // 100 × 1 × 0.9 gives 90, and quantity 3 gives a row subtotal of 270.
                    double monto = tv.getPrecio() * tv.getPorcentajeDecimal() * tv.getDescuentoDecimal();
                    itemViewHolder.labPrecio.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(monto)));
                    itemViewHolder.contentPrecio.setTag(position);
                    itemViewHolder.labSubtotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(monto * tv.getCantidad())));
                    // With a discount, the price before discount is shown struck through next to
                    // the discount tag.
                    if(tv.getDescuento()>0) {
                        itemViewHolder.labDescuentoTag.setVisibility(View.VISIBLE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.VISIBLE);
                        SpannableString spannableString = new SpannableString(String.format("%s%s",moneda,numeroFormato.formatoShow(tv.getPrecio() * tv.getPorcentajeDecimal())));
                        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                        itemViewHolder.labPrecioInicial.setText(spannableString);
                        itemViewHolder.labDescuentoTag.setText(String.format("-%s%s",numeroFormato.formatoShow(tv.getDescuento()),"%"));
                    }else{
                        itemViewHolder.labDescuentoTag.setVisibility(View.GONE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.GONE);
                    }
                    itemViewHolder.labDescuento.setTag(position);
                    itemViewHolder.btnRemove.setTag(position);
                    itemViewHolder.btnInfo.setTag(position);
                    int icon;
                    // The icon depends on the prototipo. Services make the unit INVISIBLE instead
                    // of GONE, so the row layout keeps its space.
                    switch (tv.getPrototipo()){
                        case 10:
                            icon = R.drawable.ic_producto_18dp;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        case 30:
                            icon = R.drawable.baseline_developer_board_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        case 20:
                            icon = R.drawable.baseline_work_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.INVISIBLE);
                            break;
                        case 15:
                            icon = R.drawable.baseline_extension_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        default:
                            icon = R.drawable.ic_producto_18dp;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                    }
                    itemViewHolder.labNombre.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
                    File imgFile;
                    // Vendor mode reads item images from the vendor image store; without an image
                    // file the view is cleared and hidden.
                    if(userModo == AppConfig.VENDEDOR_MODO){
                        imgFile = ImageTools.getItemVendedor(activity,tv.getNameImg(),2);
                    }else {
                        imgFile = ImageTools.getItem(activity, tv.getNameImg(), 2);
                    }
                    if(imgFile==null){
                        itemViewHolder.img.setImageBitmap(null);
                        itemViewHolder.img.setVisibility(View.GONE);
                    }else {
                        itemViewHolder.img.setVisibility(View.VISIBLE);
                        itemViewHolder.img.setImageURI(Uri.fromFile(imgFile));
                    }
                    break;
                case TOTAL_TIPO:
                    TotalViewHolder totalViewHolder = (TotalViewHolder) holder;
                    totalViewHolder.labTagTotal.setText(String.format("%s  %s",getString(R.string.total),moneda));
                    totalViewHolder.labTagSubtotal.setText(String.format("%s  %s",getString(R.string.subtotal),moneda));
                    totalViewHolder.labTagPago.setText(String.format("%s  %s",getString(R.string.pago_inicial),moneda));
                    totalViewHolder.labTagDeuda.setText(String.format("%s  %s",getString(R.string.deuda),moneda));
                    // Computes the totals with the same arithmetic as save(): discount on the
                    // subtotal, tax on the amount after discount, both rounded.
                    double subtotal = venta.getSubTotal();
                    totalViewHolder.labSubTotal.setText(numeroFormato.formatoShow(subtotal));
                    double descuento = 0;
                    if(venta.getDescuento()==0){
                        totalViewHolder.checkDescuento.setChecked(false);
                        totalViewHolder.contentDescuento.setVisibility(View.GONE);
                    }else{
                        totalViewHolder.checkDescuento.setChecked(true);
                        totalViewHolder.contentDescuento.setVisibility(View.VISIBLE);
                        descuento = numeroFormato.getDoubleFormat(subtotal * venta.getDescuentoDecimal());
                        totalViewHolder.labTagDescuento.setText(String.format("%s(%s) %s",getString(R.string.descuento),numeroFormato.formatoShow(venta.getDescuento()) + "%",moneda));
                        totalViewHolder.labDescuento.setText(String.format("- %s",numeroFormato.formatoShow(descuento)));
                    }
                    double total;
                    if(venta.getImpuesto()==null){
                        totalViewHolder.checkImpuesto.setChecked(false);
                        totalViewHolder.contentImpuesto.setVisibility(View.GONE);
                        total = subtotal - descuento;
                    }else{
                        totalViewHolder.checkImpuesto.setChecked(true);
                        totalViewHolder.contentImpuesto.setVisibility(View.VISIBLE);
                        double restante = subtotal - descuento;
                        double impuesto = numeroFormato.getDoubleFormat(venta.getImpuesto().getValorDecimal() * restante);
                        // Tax names longer than four characters get the smaller text size so the
                        // label fits.
                        if(venta.getImpuesto().getNombre().length()>4) {
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_13));
                        }else{
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_15));
                        }
                        totalViewHolder.labTagImpuesto.setText(String.format("%s(%s) %s",venta.getImpuesto().getNombre(),numeroFormato.formatoShow(venta.getImpuesto().getValor()) + "%",moneda));
                        totalViewHolder.labImpuesto.setText(String.format("+ %s",numeroFormato.formatoShow(impuesto)));
                        total = restante + impuesto;
                    }
                    totalViewHolder.labTotal.setText(numeroFormato.formatoShow(total));

                    // The subtotal line and divider are shown only when a discount or a tax
                    // changes the total.
                    if(descuento==0 && venta.getImpuesto()==null){
                        totalViewHolder.contentSubtotal.setVisibility(View.GONE);
                        totalViewHolder.contentLine.setVisibility(View.GONE);
                    }else{
                        totalViewHolder.contentSubtotal.setVisibility(View.VISIBLE);
                        totalViewHolder.contentLine.setVisibility(View.VISIBLE);
                    }

                    Calendar calendar = Calendar.getInstance();
                    Date d = FechaFormato.getInstance().getDateFormatoSimple(venta.getFecha());
                    if(d!=null)
                        calendar.setTime(d);
                    totalViewHolder.labFecha.setText(FechaFormato.getInstance().getFormatDate(calendar));
                    totalViewHolder.labHora.setText(FechaFormato.getInstance().getFormatTime(calendar));
                    TransaccionPago transaccionPago = venta.getPagos().size()>0?venta.getPagos().get(0):null;
                    totalViewHolder.labFormaPago.setText(transaccionPago==null||transaccionPago.getFormaPago()==null?null:transaccionPago.getFormaPago().getNombre());
                    totalViewHolder.btnRemoveCliente.setVisibility(View.GONE);
                    if(venta.getCliente()!=null){
                        totalViewHolder.btnRemoveCliente.setVisibility(View.VISIBLE);
                        totalViewHolder.labCliente.setText(venta.getCliente().getNombre());
                    }else if(venta.getClienteTemp()!=null){
                        totalViewHolder.btnRemoveCliente.setVisibility(View.VISIBLE);
                        totalViewHolder.labCliente.setText(venta.getClienteTemp());
                    }else{
                        totalViewHolder.labCliente.setText(null);
                    }
                    totalViewHolder.labInfo.setText(venta.getInfo());
                    boolean isCredit = venta.getStatus()==200;
                    totalViewHolder.checkCredito.setChecked(isCredit);
                    totalViewHolder.contentCredito.setVisibility(isCredit?View.VISIBLE:View.GONE);
                    totalViewHolder.labCliente.setHint(String.format("%s %s",getString(R.string.cliente),getString(R.string.opcional)));
                    // For credit, the debt is the total minus the first payment. For example,
                    // 208.8 with a 50 payment shows 158.8, and that value is stored in the tag
                    // that the payment plan click reads.
                    if(isCredit){
                        totalViewHolder.labCliente.setHint(String.format("%s %s",getString(R.string.cliente),getString(R.string.obligatorio)));
                        if(transaccionPago!=null)
                            total -= transaccionPago.getPago();
                        totalViewHolder.labPago.setText(transaccionPago==null?null:numeroFormato.formatoShow(transaccionPago.getPago()));
                        totalViewHolder.labDeuda.setText(numeroFormato.formatoShow(total));
                        totalViewHolder.labProgramarPagos.setTag(total);
                    }
                    // The chips are rebuilt from the sale's tags on every bind; a chip's close
                    // icon removes that tag and redraws the footer.
                    totalViewHolder.chipGroup.removeAllViews();
                    if(venta.getEtiquetas()!=null) {
                        for (final Etiqueta etiqueta : venta.getEtiquetas()) {
                            Chip chip = new Chip(activity);
                            chip.setCloseIconVisible(true);
                            chip.setText(etiqueta.getNombre());
                            chip.setOnCloseIconClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    venta.getEtiquetas().remove(etiqueta);
                                    notifyItemChanged(venta.getItems().size());
                                }
                            });
                            totalViewHolder.chipGroup.addView(chip);
                        }
                    }
                    // Vendor mode hides the employee and tax edit buttons but keeps their space.
                    if(userModo == AppConfig.VENDEDOR_MODO){
                        totalViewHolder.btnAddEmpleado.setVisibility(View.INVISIBLE);
                        totalViewHolder.btnEditImpuesto.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // An empty sale has no rows at all, not even the footer; otherwise it has one more row
            // than items, so 3 items give 4 rows.
            return venta.getItems().size()==0?0:venta.getItems().size() + 1;
        }

        private Preventa getPreventa(){
            return this.preventa;
        }

        /**
         * Listeners are attached once per holder. The row positions they act on come from the tags
         * set on each bind.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{
            ImageView img;
            TextView labClave;
            TextView labUnidad;
            TextView labNombre;
            TextView labCantidad;
            TextView labPrecio;
            TextView labSubtotal;
            ImageView btnRemove;
            ImageView btnInfo;
            TextView labDescuento;
            ViewGroup contentPrecio;
            TextView labPrecioInicial;
            TextView labDescuentoTag;
            ImageButton btnMenos;
            ImageButton btnMas;

            ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                labClave = itemView.findViewById(R.id.labClave);
                labUnidad = itemView.findViewById(R.id.labUnidad);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                labPrecio = itemView.findViewById(R.id.labCosto);
                labSubtotal = itemView.findViewById(R.id.labSubtotal);
                btnRemove = itemView.findViewById(R.id.btnRemove);
                btnInfo = itemView.findViewById(R.id.btnInfo);
                labDescuento = itemView.findViewById(R.id.labDescuento);
                contentPrecio = itemView.findViewById(R.id.contentCosto);
                labPrecioInicial = itemView.findViewById(R.id.labCostoInit);
                labDescuentoTag = itemView.findViewById(R.id.labTagDescuento);
                btnMenos = itemView.findViewById(R.id.btnMenos);
                btnMas = itemView.findViewById(R.id.btnMas);
                labDescuento.setOnClickListener(onClickListener);
                labCantidad.setOnClickListener(onClickListener);
                contentPrecio.setOnClickListener(onClickListener);
                btnRemove.setOnClickListener(onClickListener);
                btnInfo.setOnClickListener(onClickListener);
                btnMenos.setOnClickListener(onClickListener);
                btnMas.setOnClickListener(onClickListener);
            }
        }

        /**
         * Every tap in the footer goes to the same shared onClickListener; the values shown are
         * filled in onBindViewHolder.
         */
        class TotalViewHolder extends RecyclerView.ViewHolder{
            TextView labTotal;
            TextView labSubTotal;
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
            ImageView btnEditImpuesto;
            ImageButton btnAddEmpleado;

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
                labFecha = itemView.findViewById(R.id.labFecha);
                labHora = itemView.findViewById(R.id.labHora);
                labTagSubtotal = itemView.findViewById(R.id.labTagSubtotal);
                labTagPago = itemView.findViewById(R.id.labTagPago);
                labTagDeuda = itemView.findViewById(R.id.labTagDeuda);
                labTagTotal = itemView.findViewById(R.id.labTagTotal);
                labProgramarPagos = itemView.findViewById(R.id.labProgramarPagos);
                contentLine = itemView.findViewById(R.id.contentLine);
                chipGroup = itemView.findViewById(R.id.chipGroup);
                btnRemoveCliente = itemView.findViewById(R.id.btnRemoveCliente);
                ((TextView)itemView.findViewById(R.id.labTagEtiquetas)).setText(String.format("%s/%s",getString(R.string.etiquetas),getString(R.string.empleados)));
                checkImpuesto.setOnClickListener(onClickListener);
                checkDescuento.setOnClickListener(onClickListener);
                checkCredito.setOnClickListener(onClickListener);
                btnEditImpuesto = itemView.findViewById(R.id.btnEditImpuesto);
                btnEditImpuesto.setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEditDescuento).setOnClickListener(onClickListener);
                btnRemoveCliente.setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnAddEtiqueta).setOnClickListener(onClickListener);
                btnAddEmpleado = itemView.findViewById(R.id.btnAddEmpleado);
                btnAddEmpleado.setOnClickListener(onClickListener);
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
    }
}
