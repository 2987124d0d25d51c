/*
 * Builds a sale on one Android screen. The user adds catalog items from category pickers, a search
 * box or a barcode scan, then edits quantities, prices, discount, tax, first payment, customer,
 * tags and date before saving. The inner Adaptador owns the Venta being edited and draws one row
 * per item plus a trailing totals row at index items.size(). Each change to the sale goes through
 * that adapter and then refreshes the changed row, the totals row, or both. Catalogs load in a
 * background task: from a JSON string in app settings when the user mode is VENDEDOR_MODO, and
 * from local storage otherwise. The same task rebuilds a sale from saved state or from a
 * Cotizacion passed as an argument; save() then validates, confirms and stores the sale, deleting
 * the source quote when there is one.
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
import android.util.Log;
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
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own click listener for the catalog shortcuts, scan buttons and interface radios.
 * It also implements ItemModal.OnSelectItem so services picked in the service list arrive in
 * SetOnSelectItem, and LectorModal.OnResultScanner so camera scans arrive in resultScanListener.
 * PressBackAdminListener lets the host send back presses to onBackAdminPressed.
 */
public class VentaAdd extends Fragment implements View.OnClickListener, ItemModal.OnSelectItem, LectorModal.OnResultScanner,
        PressBackAdminListener {

    /**
     * Set in onAttach and cleared in onDetach. Every modal, settings read and dialog in this class
     * uses it as the context.
     */
    Activity activity;

    /**
     * Holds the sale being built. It is created in onViewCreated only after contentHint is found,
     * because its constructor calls clean(), which shows that hint.
     */
    private Adaptador adaptador;
    private AutoCompleteTextView txtSearch;
    /**
     * Shown while the sale has no items and hidden by Adaptador.add and Adaptador.update once rows
     * exist.
     */
    private ViewGroup contentHint;
    /**
     * loadInfo shows exactly one of these two, according to the saved interface setting:
     * contentSearch for the typed search interface and contentControl for the picker buttons.
     */
    private ViewGroup contentControl, contentSearch;
    private LectorModal lectorModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Besides opening a picker, these three catalog modals serve as lookup indexes:
     * searchItemScanner, loadInfo and the info button search them by key or id instead of querying
     * storage again.
     */
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    private ItemModal servicioModal;
    private NumberIncrementModal numberIncrementModal;
    private SimpleTextoModal simpleTextoModal;
    private ImpuestoModal impuestoModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private ClienteModal clienteModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    private ProgramarPagosModal programarPagosModal;
    private SuccesTransaccionModal succesTransaccionModal;
    private PrecioPorcentajeModal precioPorcentajeModal;
    private PrecioEditTransaccionModal precioEditTransaccionModal;
    private ConfirmarVentaModal confirmarVentaModal;
    private ProgressDialog progressDialog;
    private InfoItemModal infoItemModal;

    /**
     * Read once in onCreateView. A change to the scanner settings takes effect the next time the
     * view is created.
     */
    private boolean isContinuoScanner;
    private boolean usingScannerExterno;

    /**
     * Currency prefix placed before every amount on screen and handed to the autocomplete adapter.
     */
    private String moneda;
    /**
     * Compared with AppConfig.VENDEDOR_MODO throughout the class. That one mode reads its catalogs
     * from stored JSON and saves through the saveVendedor methods.
     */
    private int userModo;

    /**
     * Stores the quote under the key "cotizacion". onViewStateRestored, save and
     * confirmarVentaModal read it back from the arguments to tell a quote conversion from a plain
     * sale. A null quote fails each of those instanceof checks, so it behaves like no quote.
     */
    public static VentaAdd getInstance(Cotizacion cotizacion) {
        VentaAdd ventaAdd = new VentaAdd();
        Bundle bundle = new Bundle();
        bundle.putParcelable("cotizacion", cotizacion);
        ventaAdd.setArguments(bundle);
        return ventaAdd;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The context is cast to Activity because the modals and dialogs built in onCreateView
        // take an Activity.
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
        // Cleared so that the fragment keeps no reference to a destroyed activity.
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        // The host activity must be a DetailActivity, or this cast throws.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.venta);
        }
        productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        // Makes the product picker show the selling price next to each product.
        productoByCategoriaModal.setShowPrecioVenta(true);
        manufacturaByCategoriaModal = new ManufacturaByCategoriaModal(activity);
        servicioModal = new ItemModal(activity, 20);
        numberIncrementModal = new NumberIncrementModal(activity);
        numberIncrementModal.setTitulo(getString(R.string.cantidad));
        simpleTextoModal = new SimpleTextoModal(activity);
        impuestoModal = new ImpuestoModal(activity);
        // Each select modal receives an empty instance of its item type as a template.
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
        etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
        clienteModal = new ClienteModal(activity);
        empleadoModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados), new Empleado());
        // Employees can only be picked here; through onItemListenerEmpleado they are turned into
        // tags of the sale.
        empleadoModal.setOnlySelect(true);
        // The formatter shows amounts and, through getDoubleFormat, handles every computed price,
        // discount and tax before it is stored or summed. The footer and save() apply it in the
        // same places, so both compute the same total.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        precioPorcentajeModal = new PrecioPorcentajeModal(activity);
        precioPorcentajeModal.setTitulo(getString(R.string.descuento));
        // Marks the percentage modal as a discount editor. The same instance serves both the
        // sale-wide discount and each row's discount.
        precioPorcentajeModal.setDescuento(true);
        programarPagosModal = new ProgramarPagosModal(activity);
        infoItemModal = new InfoItemModal(activity);
        // One progress dialog shared by loadInfo and loadItemsExtra. It cannot be dismissed by the
        // user, so only the tasks' onPostExecute methods close it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));
        // The success modal gets the fragment itself, the transaction label and the receipt format
        // from the settings.
        succesTransaccionModal = new SuccesTransaccionModal(this, getString(R.string.venta), AppConfig.getComprobanteFormato(activity));
        precioEditTransaccionModal = new PrecioEditTransaccionModal(activity);
        confirmarVentaModal = new ConfirmarVentaModal(activity);
        lectorModal = new LectorModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);

        // Chooses between the continuous camera reader inside LectorModal and a one-shot scan
        // through IntentComun.initScan.
        isContinuoScanner = AppConfig.getScannerContinuo(activity);
        // When set, the external scanner dialog is used in place of both camera paths.
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);

        userModo = AppConfig.userModo(activity);
        // In VENDEDOR_MODO the tax comes from the stored JSON in loadInfo, so the tax modal is
        // disabled here.
        if (userModo == AppConfig.VENDEDOR_MODO) {
            impuestoModal.disabled();
        }

        return inflater.inflate(R.layout.fragment_venta_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView listItems = view.findViewById(R.id.listItems);
        txtSearch = view.findViewById(R.id.txtSearch);
        // Starts with no entries. loadInfo fills it with every catalog item when the typed search
        // interface is active.
        AutoCompleteItemAdapter autoCompleteItemAdapter = new AutoCompleteItemAdapter(numeroFormato, moneda, userModo);
        // The hint names both search fields, the item name and its key.
        txtSearch.setHint(String.format("%s / %s", getString(R.string.nombre), getString(R.string.clave)));
        txtSearch.setAdapter(autoCompleteItemAdapter);
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the query before the item is added, so the next search starts from an
                // empty box.
                txtSearch.getText().clear();
                Item object = (Item) parent.getItemAtPosition(position);
                // Routes on the item's prototype. Items with 20 are cast to Servicio and added at
                // once. Items with 30 go to loadItemsExtra, which first loads their components.
                // Items with 10 are cast to Producto. Any other value adds nothing.
                switch (object.getPrototipo()) {
                    case 20:
                        Servicio servicio = (Servicio) object;
                        // Services pass their cost as both cost and average cost, and start with
                        // quantity 1, discount 0 and percentage 0.
                        TransaccionItem itemServicio = new TransaccionItem(-1, servicio.getId(), servicio.getClave(),
                                null, servicio.getNombre(), servicio.getCosto(), servicio.getCosto(),
                                servicio.getPrecio(), 1, 0, 0, 20);
                        // precioRef keeps the catalog price. Later choices of an additional price
                        // are computed from it even after the row's own price has been edited.
                        itemServicio.setPrecioRef(servicio.getPrecio());
                        itemServicio.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                        adaptador.add(itemServicio);
                        break;
                    case 30:
                        loadItemsExtra(object);
                        break;
                    case 10:
                        Producto producto = (Producto) object;
                        // A product without a unit gets a null unit, which the row later shows as
                        // the sin_unidad text.
                        TransaccionItem item = new TransaccionItem(-1, producto.getId(), producto.getClave(),
                                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                                producto.getNombre(), producto.getCosto(), producto.getCostoPromedio(),
                                producto.getPrecio(), 1, 0, 0, 10);
                        item.setPrecioRef(producto.getPrecio());
                        item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                        adaptador.add(item);
                        break;
                }
            }
        });
        contentHint = view.findViewById(R.id.contentHint);
        contentControl = view.findViewById(R.id.contentControl);
        contentSearch = view.findViewById(R.id.contentSearch);
        // Vertical list whose rows are the sale items followed by the totals row.
        listItems.setLayoutManager(new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false));
        listItems.setAdapter(adaptador = new Adaptador());

        // Each catalog shortcut and both scan controls are handled in this fragment's onClick.
        view.findViewById(R.id.labProducto).setOnClickListener(this);
        view.findViewById(R.id.labManufactura).setOnClickListener(this);
        view.findViewById(R.id.labServicios).setOnClickListener(this);
        view.findViewById(R.id.labScanner).setOnClickListener(this);
        view.findViewById(R.id.btnScanner).setOnClickListener(this);

        RadioGroup radioGroup = view.findViewById(R.id.contentRadInterfaz);
        // The interface code is saved by the radio handlers in onClick. A value of 2000 selects
        // the search interface; any other value selects the picker buttons.
        int interfaz = AppConfig.getInterfazTransaccion(activity);
        if (interfaz == 2000) {
            radioGroup.check(R.id.radInterfaz2);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.venta_text_info);
        } else {
            radioGroup.check(R.id.radInterfaz1);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
        }
        // Listeners are set on each radio button rather than on the group, so onClick receives the
        // button's own id.
        radioGroup.findViewById(R.id.radInterfaz1).setOnClickListener(this);
        radioGroup.findViewById(R.id.radInterfaz2).setOnClickListener(this);

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Writes the sale field by field. The keys must match those read by the Bundle branch of
        // loadInfo, including the "desuento" spelling used on both sides.
        Venta venta = adaptador.getVenta();
        outState.putLong("id", venta.getId());
        outState.putString("fecha", venta.getFecha());
        outState.putInt("status", venta.getStatus());
        outState.putString("info", venta.getInfo());
        outState.putInt("tipo", venta.getTipo());
        // The lists are copied into ArrayList instances because putParcelableArrayList accepts
        // only that type.
        outState.putParcelableArrayList("pagos", new ArrayList<>(venta.getPagos()));
        outState.putLong("folio", venta.getFolio());
        outState.putDouble("desuento", venta.getDescuento());
        outState.putParcelable("impuesto", venta.getImpuesto());
        outState.putParcelable("cliente", venta.getCliente());
        outState.putString("clienteTemp", venta.getClienteTemp());
        outState.putParcelableArrayList("items", new ArrayList<>(venta.getItems()));
        // Tags and scheduled payments may be null, so they are written only when present.
        // Restoring then reads a missing key back as null.
        if (venta.getEtiquetas() != null) {
            outState.putParcelableArrayList("etiquetas", new ArrayList<>(venta.getEtiquetas()));
        }

        if (venta.getEventosPagos() != null) {
            outState.putParcelableArrayList("eventos", new ArrayList<>(venta.getEventosPagos()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Called after onViewCreated, so adaptador exists here.
        super.onViewStateRestored(savedInstanceState);
        // On a fresh start, a quote argument resets the sale and fills it from the quote; without
        // one, only the catalogs load. After a configuration change, the saved bundle takes
        // priority. A sale started from a quote is therefore rebuilt from the bundle and the quote
        // is not applied a second time.
        if (savedInstanceState == null) {
            if (getArguments() != null) {
                if (getArguments().getParcelable("cotizacion") instanceof Cotizacion) {
                    adaptador.clean();
                    loadInfo(getArguments().getParcelable("cotizacion"));
                    return;
                }
            }
            loadInfo(null);
        } else {
            loadInfo(savedInstanceState);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.labProducto) {
            // The picker stays open across picks; each chosen product goes through add(). Picking
            // one that is already on the sale raises its quantity.
            productoByCategoriaModal.show(producto -> {
                TransaccionItem item = new TransaccionItem(-1, producto.getId(), producto.getClave(),
                        producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                        producto.getNombre(), producto.getCosto(), producto.getCostoPromedio(), producto.getPrecio(),
                        1, 0, 0, 10);
                item.setPrecioRef(producto.getPrecio());
                item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                adaptador.add(item);
            });
        } else if (id == R.id.labManufactura) {
            // Manufactured items need their components loaded first, so they go through
            // loadItemsExtra rather than straight into the sale.
            manufacturaByCategoriaModal.show(VentaAdd.this::loadItemsExtra);
        } else if (id == R.id.labServicios) {
            // The service list answers through SetOnSelectItem.
            servicioModal.show(this);
        } else if (id == R.id.labScanner || id == R.id.btnScanner) {
            // Only the search-interface button clears and unfocuses the box and hides the
            // keyboard; the picker-interface label skips this.
            if (id == R.id.btnScanner) {
                txtSearch.getText().clear();
                txtSearch.clearFocus();
                TaskView.keyboardHide(activity, view);
            }
            if (usingScannerExterno) {
                // Empty codes from the external scanner are dropped. The continuous flag is passed
                // so that the dialog can stay open between scans.
                escannerExternoModal.show(isContinuoScanner, code -> {
                    if (ValidarInput.isEmpty(code)) return;
                    searchItemScanner(code);
                });
            } else {
                if (isContinuoScanner) {
                    // The continuous reader needs the camera permission. Without it, the
                    // permission is requested with code 1010, and onRequestPermissionsResult opens
                    // the reader once the permission is granted.
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        lectorModal.show(VentaAdd.this);
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1010);
                    }
                } else {
                    // The one-shot scan reports back in onActivityResult under
                    // IntentIntegrator.REQUEST_CODE.
                    IntentComun.initScan(this);
                }
            }
        } else if (id == R.id.radInterfaz1) {
            // Saves the new interface and reloads through loadInfo(null), which swaps the visible
            // controls and rebuilds or leaves the search list. The items already on the sale stay,
            // except that in VENDEDOR_MODO an empty sale is reset.
            AppConfig.setInterfazTransaccion(activity, 1000);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
            loadInfo(null);
        } else if (id == R.id.radInterfaz2) {
            AppConfig.setInterfazTransaccion(activity, 2000);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.venta_text_info);
            loadInfo(null);
        }
    }

    /**
     * Searches the product catalog first, then manufactured items by key, then services by key,
     * and adds the first match. A code that is both a product key and a service key therefore adds
     * the product. Returns false when nothing matches, after reporting the miss in the open camera
     * reader, the open external scanner dialog, or else an alert.
     */
    private boolean searchItemScanner(String code) {
        Producto producto = productoByCategoriaModal.searchProducto(code);
        if (producto == null) {
            Manufactura manufactura = manufacturaByCategoriaModal.searchKey(code);
            if (manufactura == null) {
                // searchKey returns a plain Item, so the result is cast to Servicio for the fields
                // it needs.
                Servicio servicio = (Servicio) servicioModal.searchKey(code);
                if (servicio == null) {
                    if (lectorModal.isShowing()) {
                        // The camera reader shows the code and the not-found text on two lines, in
                        // capitals; the true flag goes with each miss message.
                        lectorModal.setTextInfo(String.format("%s\n%s", code, getString(R.string.no_encontro).toUpperCase()), true);
                    } else if (escannerExternoModal.isShowing()) {
                        escannerExternoModal.setTextInfo(String.format("%s : %s", code, getString(R.string.no_encontro)), true);
                    } else {
                        Mensaje.alert(activity, String.format("%s : %s", code, getString(R.string.no_encontro)), null);
                    }
                    return false;
                }
                TransaccionItem item = new TransaccionItem(-1, servicio.getId(), servicio.getClave(), null,
                        servicio.getNombre(), servicio.getCosto(), servicio.getCosto(),
                        servicio.getPrecio(), 1, 0, 0, 20);
                item.setPrecioRef(servicio.getPrecio());
                item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                adaptador.add(item);
                return true;
            }
            // The manufactured item is added later, in loadItemsExtra's onPostExecute, yet true is
            // returned at once. A scanner sees success before the row appears.
            loadItemsExtra(manufactura);
            return true;
        }

        // Unlike the other entry points, this path keeps the product's own prototype instead of
        // writing 10.
        TransaccionItem item = new TransaccionItem(-1, producto.getId(), producto.getClave(),
                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(), producto.getNombre(),
                producto.getCosto(), producto.getCostoPromedio(), producto.getPrecio(), 1, 0, 0,
                producto.getPrototipo());
        // The reference price is taken from the new row, which at this point holds the product's
        // catalog price.
        item.setPrecioRef(item.getPrecio());
        item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
        adaptador.add(item);
        return true;
    }

    @Override
    public boolean resultScanListener(String code) {
        // Empty camera reads count as misses without any lookup.
        if (ValidarInput.isEmpty(code)) return false;
        return searchItemScanner(code);
    }

    @Override
    public void SetOnSelectItem(Item object) {
        if (object instanceof Servicio) {
            Servicio servicio = (Servicio) object;
            TransaccionItem item = new TransaccionItem(-1, servicio.getId(), servicio.getClave(), null, servicio.getNombre(), servicio.getCosto(),
                    servicio.getCosto(), servicio.getPrecio(), 1, 0, 0, 20);
            item.setPrecioRef(servicio.getPrecio());
            item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
            adaptador.add(item);
        }
    }

    /**
     * Loads catalogs in a background task, then applies extra. Null only refreshes catalogs; a
     * Bundle rebuilds a saved sale; a Cotizacion copies a quote into the current sale. Each call
     * starts a new AsyncTask and keeps the shared progress dialog up until that task's
     * onPostExecute.
     */
    private void loadInfo(Object extra) {
        new AsyncTask<Void, Void, Void>() {

            // Set only by the Bundle branch. If it is still null afterwards, onPostExecute treats
            // the saved sale as lost and starts a new one.
            private Venta venta;
            private boolean interfazText;
            // Counts quote lines that could not be matched to the catalog; msg lists their key and
            // name for the final alert.
            private int noAgregado = 0;
            private StringBuilder msg;

            @Override
            protected void onPreExecute() {
                // Read here rather than from a field, so a change made by the radio buttons takes
                // effect on this run.
                interfazText = AppConfig.getInterfazTransaccion(activity) == 2000;
                if (interfazText) {
                    contentSearch.setVisibility(View.VISIBLE);
                    contentControl.setVisibility(View.GONE);
                } else {
                    contentSearch.setVisibility(View.GONE);
                    contentControl.setVisibility(View.VISIBLE);
                }
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... args) {

                boolean esVendedor = userModo == AppConfig.VENDEDOR_MODO;
                if (esVendedor) {
                    Gson gson = new Gson();
                    // Without stored JSON, the task returns early and leaves every catalog and the
                    // sale as they were; onPostExecute still runs.
                    String json = AppConfig.getInfoVendedor(activity);
                    if (json == null) return null;
                    JsonObject jsonObjectInfoVendedor = gson.fromJson(json, JsonObject.class);
                    // The tax is cleared first and set again from the JSON at the end of this
                    // branch.
                    impuestoModal.setImpuesto(null);
                    // In this mode the catalogs are built only while the modal's list is null, so
                    // later calls reuse what was parsed the first time.
                    if (productoByCategoriaModal.list == null) {
                        // The "producto" member holds a JSON string, which is parsed a second time
                        // into the item array.
                        ItemVendedor[] productos = gson.fromJson(jsonObjectInfoVendedor.get("producto").getAsString(), ItemVendedor[].class);
                        HashMap<Long, CategoriaProducto> hashMap = new HashMap<>();
                        for (ItemVendedor itemVendedor : productos) {
                            // Groups products by category id, with 0 for items without a category.
                            // For example, items in category 5, category 5 and none give two
                            // groups: id 5 with two products, and id 0 named with the
                            // sin_categoria text.
                            CategoriaProducto categoriaProducto = hashMap.get(itemVendedor.getCategoria() == null? 0 : itemVendedor.getCategoria().getId());
                            if (categoriaProducto == null) {
                                if (itemVendedor.getCategoria() == null) {
                                    categoriaProducto = new CategoriaProducto(0, getString(R.string.sin_categoria));
                                } else {
                                    categoriaProducto = new CategoriaProducto(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoriaProducto.setProductos(new ArrayList<>());
                                // The stored data carries price but no cost here, so cost and
                                // average cost are set to 0 and the prototype to 10.
                                Producto producto = new Producto(itemVendedor.getId(), itemVendedor.getClave(), itemVendedor.getNombre(), 0, 0,
                                        itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo(), 1,
                                        itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, 10);
                                categoriaProducto.getProductos().add(producto);
                                hashMap.put(categoriaProducto.getId(), categoriaProducto);
                            } else {
                                Producto producto = new Producto(itemVendedor.getId(), itemVendedor.getClave(), itemVendedor.getNombre(), 0, 0,
                                        itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo(), 1,
                                        itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, 10);
                                categoriaProducto.getProductos().add(producto);
                            }
                        }
                        // An empty catalog is passed on as null, so the list stays null and the
                        // next call parses the JSON again.
                        List<CategoriaProducto> listProductos = hashMap.size() == 0 ? null : new ArrayList<>(hashMap.values());
                        if (listProductos != null)
                            Collections.sort(listProductos, (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                        productoByCategoriaModal.update(listProductos);
                    }

                    if (manufacturaByCategoriaModal.list == null) {
                        ItemVendedor[] manufacturas = gson.fromJson(jsonObjectInfoVendedor.get("manufactura").getAsString(), ItemVendedor[].class);
                        HashMap<Long, CategoriaManufactura> hashMap = new HashMap<>();
                        for (ItemVendedor itemVendedor : manufacturas) {
                            // Manufactured items without any components are skipped, because such
                            // an item cannot be added to a sale.
                            if (itemVendedor.getItemsExtra() == null || itemVendedor.getItemsExtra().size() < 1) continue;
                            CategoriaManufactura categoriaManufactura = hashMap.get(itemVendedor.getCategoria() == null? 0 : itemVendedor.getCategoria().getId());
                            if (categoriaManufactura == null) {
                                if (itemVendedor.getCategoria() == null) {
                                    categoriaManufactura = new CategoriaManufactura(0, getString(R.string.sin_categoria));
                                } else {
                                    categoriaManufactura = new CategoriaManufactura(itemVendedor.getCategoria().getId(), itemVendedor.getCategoria().getNombre());
                                }
                                categoriaManufactura.setProductos(new ArrayList<>());
                                Manufactura manufactura = new Manufactura(itemVendedor.getId(), itemVendedor.getClave(), 1,
                                        itemVendedor.getNombre(), itemVendedor.getPorentaje(), itemVendedor.getInfo(),
                                        itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, itemVendedor.getPrecio());
                                // Components come from the JSON here, which is why loadItemsExtra
                                // and the restore paths skip loadItems in this mode.
                                manufactura.setItems(itemVendedor.getItemsExtra());
                                categoriaManufactura.getProductos().add(manufactura);
                                hashMap.put(categoriaManufactura.getId(), categoriaManufactura);
                            } else {
                                Manufactura manufactura = new Manufactura(itemVendedor.getId(), itemVendedor.getClave(), 1,
                                        itemVendedor.getNombre(), itemVendedor.getPorentaje(), itemVendedor.getInfo(),
                                        itemVendedor.getUnidad(), itemVendedor.getCategoria(), 0, 0, itemVendedor.getPrecio());
                                manufactura.setItems(itemVendedor.getItemsExtra());
                                categoriaManufactura.getProductos().add(manufactura);

                            }
                        }
                        List<CategoriaManufactura> listManufacturas = hashMap.size() == 0 ? null : new ArrayList<>(hashMap.values());
                        if (listManufacturas != null)
                            Collections.sort(listManufacturas, (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                        manufacturaByCategoriaModal.update(listManufacturas);
                    }

                    // Services are checked through the list adapter's items, the same field later
                    // read for the search box.
                    if (servicioModal.adaptador.items == null) {
                        ItemVendedor[] servicios = gson.fromJson(jsonObjectInfoVendedor.get("servicio").getAsString(), ItemVendedor[].class);
                        List<Item> list = new ArrayList<>();
                        for (ItemVendedor itemVendedor : servicios) {
                            Servicio servicio = new Servicio(itemVendedor.getId(), itemVendedor.getClave(), 1,
                                    itemVendedor.getNombre(), 0, itemVendedor.getPrecio(), itemVendedor.getPrecios(), itemVendedor.getInfo());
                            list.add(servicio);
                        }
                        servicioModal.update(list);
                    }

                    if (formaPagoModal.getItems() == null) {
                        // Payment forms and tags are filled only when the JSON gives a non-null
                        // array; otherwise their modals keep a null list.
                        FormaPago[] formasPagos = gson.fromJson(jsonObjectInfoVendedor.get("forma_pago").getAsString(), FormaPago[].class);
                        if (formasPagos != null) {
                            formaPagoModal.update(Arrays.asList(formasPagos));
                        }
                    }

                    if (etiquetaModal.getItems() == null) {
                        Etiqueta[] etiquetas= gson.fromJson(jsonObjectInfoVendedor.get("etiqueta").getAsString(), Etiqueta[].class);
                        if (etiquetas != null) {
                            etiquetaModal.update(Arrays.asList(etiquetas));
                        }
                    }

                    // The tax is replaced from the JSON on every call in this mode, unlike the
                    // catalogs above.
                    impuestoModal.setImpuesto(gson.fromJson(jsonObjectInfoVendedor.get("impuesto").getAsString(), Impuesto.class));


                } else {
                    // In the other mode every call reloads all three catalogs from local storage,
                    // sorting the products in each category by name.
                    List<CategoriaProducto> categorias = CategoriaProducto.getAll(activity, 10);
                    if (categorias != null) {
                        for (CategoriaProducto listProducto : categorias) {
                            Collections.sort(listProducto.getProductos(), (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                        }
                    }
                    productoByCategoriaModal.update(categorias);

                    List<CategoriaManufactura> manufacturas = CategoriaManufactura.getAllItems(activity);
                    if (manufacturas != null) {
                        for (CategoriaManufactura listManufactura : manufacturas) {
                            Collections.sort(listManufactura.getProductos(), (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                        }
                    }
                    manufacturaByCategoriaModal.update(manufacturas);

                    List<Servicio> servicios = Servicio.getAll(activity, 1);
                    // The typed service list is copied into a List of Item, the type the service
                    // modal accepts.
                    servicioModal.update(servicios == null ? null : new ArrayList<>(servicios));

                }

                // For the search interface, products, manufactured items and services are
                // flattened into one list for the autocomplete box.
                if (interfazText) {
                    List<Item> items = new ArrayList<>();
                    if (productoByCategoriaModal.list != null) {
                        for (CategoriaProducto categoriaProducto : productoByCategoriaModal.list) {
                            items.addAll(categoriaProducto.getProductos());
                        }
                    }
                    if (manufacturaByCategoriaModal.list != null) {
                        for (CategoriaManufactura categoriaManufactura : manufacturaByCategoriaModal.list) {
                            items.addAll(categoriaManufactura.getProductos());
                        }
                    }
                    if (servicioModal.adaptador.items != null) {
                        items.addAll(servicioModal.adaptador.items);
                    }
                    ((AutoCompleteItemAdapter) txtSearch.getAdapter()).update(items);
                }

                // Rebuilds a saved sale. The header fields come from the bundle and each item is
                // matched against the freshly loaded catalogs.
                if (extra instanceof Bundle) {
                    Bundle bundle = (Bundle) extra;
                    List<TransaccionPago> pagos = bundle.getParcelableArrayList("pagos");
                    List<TransaccionItem> itemsBundle = bundle.getParcelableArrayList("items");
                    // Returning here leaves venta null, so onPostExecute starts a new sale.
                    if (itemsBundle == null) return null;
                    for (TransaccionItem item : itemsBundle) {
                        switch (item.getPrototipo()) {
                            case 10:
                                // The reference price and the additional prices are taken from the
                                // current catalog. A product no longer in the catalog keeps the
                                // values that came back from the bundle.
                                Producto producto = productoByCategoriaModal.searchProducto(item.getItem());
                                if (producto != null) {
                                    item.setPrecioRef(producto.getPrecio());
                                    item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                                }
                                break;
                            case 20:
                                Servicio servicio = (Servicio) servicioModal.searchItem(item.getItem());
                                if (servicio != null) {
                                    item.setPrecioRef(servicio.getPrecio());
                                    item.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                                }
                                break;
                            case 30:
                                Manufactura manufactura = manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                                // A manufactured item that is missing, or has no components,
                                // abandons the whole restore: venta stays null and onPostExecute
                                // calls clean().
                                if (manufactura == null) {
                                    Log.d("traza", "null");
                                    return null;
                                }
                                if (!esVendedor) {
                                    manufactura.loadItems(activity);
                                }
                                if (manufactura.getItems() == null || manufactura.getItems().size() < 1) {
                                    return null;
                                }
                                // The components are copied into a new list, so the row does not
                                // share the catalog item's list.
                                item.setItems(new ArrayList<>(manufactura.getItems()));
                                break;
                        }
                    }
                    // An absent payments list becomes an empty one, because the footer and save()
                    // read getPagos() without a null check.
                    venta = new Venta(bundle.getLong("id"), bundle.getString("fecha"), bundle.getInt("status"),
                            bundle.getString("info"), bundle.getInt("tipo"), pagos == null ? new ArrayList<>() : pagos,
                            bundle.getLong("folio"), bundle.getParcelable("impuesto"), bundle.getDouble("desuento"),
                            bundle.getParcelable("cliente"), itemsBundle);
                    venta.setClienteTemp(bundle.getString("clienteTemp"));
                    venta.setEtiquetas(bundle.getParcelableArrayList("etiquetas"));
                    venta.setEventosPagos(bundle.getParcelableArrayList("eventos"));
                } else if (extra instanceof Cotizacion) {
                    Cotizacion cotizacion = (Cotizacion) extra;
                    // Writes straight into the adapter's current sale, which onViewStateRestored
                    // reset just before this task started.
                    adaptador.venta.setCliente(cotizacion.getCliente());
                    adaptador.venta.setClienteTemp(cotizacion.getClienteTemp());
                    adaptador.venta.setImpuesto(cotizacion.getImpuesto());
                    adaptador.venta.setDescuento(cotizacion.getDescuento());
                    // A quote without notes gets an empty string, matching the "" used by clean().
                    adaptador.venta.setInfo(cotizacion.getInfo() == null ? "" : cotizacion.getInfo());
                    msg = new StringBuilder();
                    for (TransaccionItem item : cotizacion.getItems()) {

                        // These defaults remain when the quote line is not found in the catalog;
                        // such a line is skipped further down anyway.
                        String clave = null;
                        String unidadProducto = null;
                        String preciosJson = null;
                        Double precioRef = null;
                        double costo = 0.0;
                        double costoPromedio = 0.0;
                        Item itemObject = null;

                        switch (item.getPrototipo()) {
                            case 10:
                                itemObject = productoByCategoriaModal.searchProducto(item.getItem());
                                Producto producto = (Producto) itemObject;
                                if (producto != null) {
                                    clave = producto.getClave();
                                    unidadProducto = producto.getUnidad() == null ? null : producto.getUnidad().getNombre();
                                    costo = producto.getCosto();
                                    costoPromedio = producto.getCostoPromedio();
                                    preciosJson = producto.getPreciosAdicionalJson();
                                    precioRef = producto.getPrecio();
                                }
                                break;
                            case 20:
                                itemObject = servicioModal.searchItem(item.getItem());
                                Servicio servicio = (Servicio) itemObject;
                                if (servicio != null) {
                                    clave = servicio.getClave();
                                    costo = servicio.getCosto();
                                    preciosJson = servicio.getPreciosAdicionalJson();
                                    precioRef = servicio.getPrecio();
                                    // Services reuse their cost as the average cost, as in the
                                    // other places that add a service.
                                    costoPromedio = costo;
                                }
                                break;
                            case 30:
                                itemObject = manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                                Manufactura manufactura = (Manufactura) itemObject;
                                // No additional prices are read for manufactured items, so their
                                // rows get no reference price. The price editor refuses these rows
                                // anyway.
                                if (manufactura != null) {
                                    if (!esVendedor) {
                                        manufactura.loadItems(activity);
                                    }
                                    clave = manufactura.getClave();
                                    unidadProducto = manufactura.getUnidad() == null ? null : manufactura.getUnidad().getNombre();
                                    costo = manufactura.getCosto();
                                    costoPromedio = manufactura.getCostoPromedio();
                                }
                                break;
                        }

                        // Lines not in the catalog are counted and, when they have a name, listed
                        // as "key : name", with the sin_clave text standing in for a missing key.
                        if (itemObject == null) {
                            if (item.getNombre() != null) {
                                msg.append(String.format("%s : %s", item.getClave() == null ? getString(R.string.sin_clave) : item.getClave(), item.getNombre())).append("\n\n");
                            }
                            noAgregado++;
                            continue;
                        }

                        // The new row keeps the quote's price, quantity, discount and percentage.
                        // Key, unit and costs come from the current catalog.
                        TransaccionItem itemTmp = new TransaccionItem(-1, itemObject.getId(), clave, unidadProducto,
                                itemObject.getNombre(), costo, costoPromedio, item.getPrecio(), item.getCantidad(),
                                item.getDescuento(), item.getPorcentaje(), item.getPrototipo());

                        // The reference price is set only together with the additional prices,
                        // that is for products and services found with a prices JSON.
                        if (preciosJson != null) {
                            itemTmp.setPrecioRef(precioRef);
                            itemTmp.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(preciosJson));
                        }

                        // A manufactured item whose components are missing is reported like a
                        // missing line instead of being added without them.
                        if (itemObject instanceof Manufactura) {
                            Manufactura manufactura = (Manufactura) itemObject;
                            if (manufactura.getItems() == null || manufactura.getItems().size() < 1) {
                                if (item.getNombre() != null) {
                                    msg.append(String.format("%s : %s", item.getClave() == null ? getString(R.string.sin_clave) : item.getClave(), item.getNombre())).append("\n\n");
                                }
                                noAgregado++;
                                continue;
                            }
                            itemTmp.setItems(new ArrayList<>(manufactura.getItems()));
                        }

                        // add() changes views and notifies the adapter, so it is posted to the UI
                        // thread from this background method.
                        activity.runOnUiThread(() -> adaptador.add(itemTmp));

                    }
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // Runs on the UI thread after doInBackground, including after each of its early
                // returns.
                progressDialog.dismiss();

                // With no extra, only user mode 200 resets an empty sale here, so that it picks up
                // the tax just loaded.
                if (extra == null) {
                    if (userModo == AppConfig.VENDEDOR_MODO && adaptador.getVenta().getItems().size() == 0) {
                        adaptador.clean();
                    }
                } else if (extra instanceof Bundle) {
                    // Null means the restore was abandoned in doInBackground; otherwise the
                    // rebuilt sale replaces the adapter's.
                    if (venta == null) {
                        adaptador.clean();
                    } else {
                        adaptador.update(venta);
                    }
                } else if (extra instanceof Cotizacion) {
                    // For example, if 2 of 5 quote lines are missing, the alert shows "2", the
                    // items_no_agregados_transaccion text and the two "key : name" entries.
                    if (noAgregado > 0) {
                        Mensaje.alert(activity, String.format("%s %s:\n\n%s", noAgregado,
                                getString(R.string.items_no_agregados_transaccion), msg.toString().trim()), null);
                    }
                }
            }
        }.execute();
    }

    /**
     * Adds one manufactured item with its components. Outside VENDEDOR_MODO, the components are
     * loaded from storage in the background first.
     */
    private void loadItemsExtra(Item object) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... args) {
                // In VENDEDOR_MODO the components were already attached when the catalog was
                // parsed from the JSON.
                if (userModo == AppConfig.VENDEDOR_MODO) return null;
                if (object instanceof Manufactura)
                    ((Manufactura) object).loadItems(activity);
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                progressDialog.dismiss();
                if (object instanceof Manufactura) {
                    Manufactura manufactura = (Manufactura) object;
                    TransaccionItem item = new TransaccionItem(-1, manufactura.getId(), manufactura.getClave(),
                            manufactura.getUnidad() == null ? null : manufactura.getUnidad().getNombre(),
                            manufactura.getNombre(), manufactura.getCosto(), manufactura.getCostoPromedio(),
                            manufactura.getPrecio(), 1, 0, manufactura.getPorcentaje(), 30);
                    // With no component list, the item is not added and an error alert is shown
                    // instead.
                    if (manufactura.getItems() == null) {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    } else {
                        item.setItems(new ArrayList<>(manufactura.getItems()));
                        adaptador.add(item);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission result is checked. Code 220 continues the contact import and
        // code 1010 opens the camera reader.
        if (grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                switch (requestCode) {
                    case 220:
                        IntentComun.importContact(this);
                        break;
                    case 1010:
                        lectorModal.show(VentaAdd.this);
                        break;
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 220) {
                if (data != null && data.getData() != null) {
                    // The picked contact URI is turned into a Cliente, which is then checked
                    // against existing customers in addNewCliente.
                    Cliente cliente = new ImportarContactoAgenda(activity, data.getData()).getCliente();
                    if (cliente != null) {
                        addNewCliente(cliente);
                    } else {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                } else {
                    Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
                }
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                // searchItemScanner's result is not used here. A miss shows as an alert, because
                // no scanner dialog is open at this point.
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result != null) {
                    searchItemScanner(result.getContents());
                }
            }
        }
    }

    @Override
    public void onBackAdminPressed() {
        // Asks before leaving only when the sale has items, since leaving discards the unsaved
        // sale.
        if (adaptador.getVenta().getItems().size() > 0) {
            Mensaje.confirm(activity, getString(R.string.salir), null, (dialog, which) -> activity.finish(),
                    null);
        } else {
            activity.finish();
        }
    }

    //Guardar
    private void save() {
        // Validates the sale and computes its total with the same formula as the footer, then
        // hands over to confirmarVentaModal. A quote with a temporary customer goes through a
        // registration prompt first.
        Venta venta = adaptador.getVenta();
        double subtotal = venta.getSubTotal();

        // A sale without items is refused with the required-fields alert.
        if (venta.getItems().size() < 1) {
            Mensaje.alert(activity, R.string.campos_obligatorios, null);
            return;
        }

        // The subtotal after the discount; the total then adds tax on it, for example
        // 200 → 180 → 208.8 at 16%.
        double subtotalConDescuento = subtotal - numeroFormato.getDoubleFormat(subtotal * venta.getDescuentoDecimal());

        // Tax is applied to the discounted subtotal and counts as 0 when the sale has no tax.
        double total = subtotalConDescuento + numeroFormato.getDoubleFormat(subtotalConDescuento *
                ((venta.getImpuesto() == null) ? 0.0 : venta.getImpuesto().getValorDecimal()));

        boolean esCredito = false;
        // Status 200 is set by the credit checkbox. A credit sale needs a saved or temporary
        // customer, and a positive first payment must stay below the total.
        if (venta.getStatus() == 200) {
            esCredito = true;
            if (venta.getCliente() == null && ValidarInput.isEmpty(venta.getClienteTemp())) {
                Mensaje.alert(activity, String.format("%s %s", getString(R.string.cliente), getString(R.string.obligatorio)),
                        null);
                return;
            }
            if (venta.getPagos().size() > 0) {
                if (venta.getPagos().get(0).getPago() > 0.0) {
                    // For example, with a total of 208.8, a first payment of 208.8 is refused
                    // while 50 is accepted. A payment of 0 skips this check.
                    if (total <= venta.getPagos().get(0).getPago()) {
                        Mensaje.alert(activity, getString(R.string.error_pago_inicial_mayor_total), null);
                        return;
                    }
                }
            }
        }

        if (getArguments() != null) {
            if (getArguments().getParcelable("cotizacion") instanceof Cotizacion) {
                // Only sales from a quote with a temporary customer name are offered the
                // registration of that name as a real customer.
                if (venta.getClienteTemp() != null) {
                    // Copies for the dialog lambdas, which can capture only effectively final
                    // locals.
                    boolean finalEsCredito = esCredito;
                    double finalTotal = total;
                    Mensaje.confirm(activity, null, getString(R.string.cliente_confirmar_registrado), (dialog, which) -> {
                        // VENDEDOR_MODO stores the new customer through saveVendedor. If storing
                        // works, the temporary name is replaced by the saved customer before
                        // confirming.
                        if (userModo == AppConfig.VENDEDOR_MODO) {
                            Cliente cliente = new Cliente(-1, venta.getClienteTemp(), "", "", "");
                            if (cliente.saveVendedor(activity)) {
                                venta.setClienteTemp(null);
                                venta.setCliente(cliente);
                                confirmarVentaModal(finalEsCredito, venta, finalTotal);
                            } else {
                                Mensaje.alert(activity, R.string.error_guardar, null);
                            }
                            return;
                        }
                        Cliente cliente = new Cliente(-1, venta.getClienteTemp(), "", "", "");
                        if (cliente.save(activity)) {
                            venta.setClienteTemp(null);
                            venta.setCliente(cliente);
                            confirmarVentaModal(finalEsCredito, venta, finalTotal);
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                    }, (dialog, which) -> confirmarVentaModal(finalEsCredito, venta, finalTotal));
                    return;
                }
            }
        }

        confirmarVentaModal(esCredito, venta, total);
    }

    private void confirmarVentaModal(boolean esCredito, Venta venta, double montoTotal) {
        // The amount shown is the first payment for a credit sale, or 0 without one, and the full
        // total otherwise. For example, a credit sale of 208.8 with 50 paid shows 50, while a cash
        // sale shows 208.8.
        confirmarVentaModal.show(esCredito ? venta.getPagos().size() > 0 ? venta.getPagos().get(0).getPago() : 0 : montoTotal,
                () -> {
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        // VENDEDOR_MODO saves through saveVendedor and deletes the source quote
                        // the same way. It does not reload catalogs afterwards.
                        if (venta.saveVendedor(activity)) {
                            if (getArguments() != null) {
                                if (getArguments().getParcelable("cotizacion") instanceof Cotizacion) {
                                    ((Cotizacion) getArguments().getParcelable("cotizacion")).deleteVendedor(activity);
                                    // When the sale came from a quote, the quote is deleted and
                                    // the screen closes once the success modal is dismissed.
                                    succesTransaccionModal.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            activity.finish();
                                        }
                                    });
                                }
                            }

                            // The lambda still holds the saved sale, so the success modal shows it
                            // even though the adapter now has a new one.
                            adaptador.clean();
                            succesTransaccionModal.show(activity, venta);
                            // A customer without an email address passes null, as does a sale
                            // without a saved customer.
                            succesTransaccionModal.setCorreo(venta.getCliente() == null ? null : ValidarInput.isEmpty(venta.getCliente().getCorreo()) ? null : venta.getCliente().getCorreo());
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                        return;
                    }
                    if (venta.save(activity)) {
                        if (getArguments() != null) {
                            if (getArguments().getParcelable("cotizacion") instanceof Cotizacion) {
                                ((Cotizacion) getArguments().getParcelable("cotizacion")).delete(activity);
                                succesTransaccionModal.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        activity.finish();
                                    }
                                });
                            }
                        }
                        adaptador.clean();
                        // After a sale is stored locally, the catalogs are loaded again from
                        // storage.
                        loadInfo(null);
                        succesTransaccionModal.show(activity, venta);
                        succesTransaccionModal.setCorreo(venta.getCliente() == null ? null : ValidarInput.isEmpty(venta.getCliente().getCorreo()) ? null : venta.getCliente().getCorreo());
                    } else {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                },
                esCredito);
    }

    /**
     * checkSaveCliente compares the given customer with the saved ones. A null result means the
     * given customer is used as is. A result without a name means the check failed. Otherwise the
     * user is asked to confirm the returned customer.
     */
    private void addNewCliente(Cliente cliente) {
        Cliente c = clienteModal.checkSaveCliente(cliente);
        if (c == null) {
            adaptador.venta.setCliente(cliente);
            adaptador.venta.setClienteTemp(null);
            // The customer is shown in the totals row, whose position equals the item count.
            adaptador.notifyItemChanged(adaptador.venta.getItems().size());
        } else {
            if (c.getNombre() == null) {
                Mensaje.alert(activity, R.string.error_guardar, null);
                return;
            }
            // Only the positive button assigns the returned customer; dismissing the dialog leaves
            // the sale's customer unchanged.
            Mensaje.confirmForce(activity, null, getString(R.string.revisar_cliente_registrado), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adaptador.venta.setCliente(c);
                    adaptador.venta.setClienteTemp(null);
                    adaptador.notifyItemChanged(adaptador.venta.getItems().size());
                }
            }, null);
        }
    }

    //Menus
    private final int CLEAN_ITEM = 150;
    /**
     * Each constant serves as both the item id and its order, so the clean icon comes before the
     * done icon.
     */
    private final int DONE_MENU = 200;

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, CLEAN_ITEM, CLEAN_ITEM, "").setIcon(R.drawable.outline_cleaning_services_white_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, DONE_MENU, DONE_MENU, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case CLEAN_ITEM:
                if (adaptador.getVenta().getItems().size() < 1) {
                    Mensaje.alert(activity, R.string.no_agregado_items, null);
                    return true;
                }
                // The sale is reset only after the user confirms.
                Mensaje.confirm(activity, getString(R.string.eliminar), null, (dialog, which) -> adaptador.clean(), null);
                break;
            case DONE_MENU:
                // An empty sale is refused here, before save() is called.
                if (adaptador.getVenta().getItems().size() < 1) {
                    Mensaje.alert(activity, R.string.no_agregado_items, null);
                    return true;
                }
                save();
                return true;
            // The Up arrow follows the same confirm-before-leaving rule as the hardware back
            // button.
            case android.R.id.home:
                onBackAdminPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the sale being edited and draws it. It also receives the quantity, date, time and
     * payment-schedule callbacks, and its listeners apply every edit made in the rows and the
     * totals row.
     */
    private class Adaptador
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements NumberIncrementModal.ListenerNumberIncrement,
            DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
            ProgramarPagosModal.SetOnDoneProgramarPagos {

        /**
         * Rows 0 to items.size()-1 are items, and the single totals row follows at index
         * items.size().
         */
        private final int ITEM_TIPO = 1, TOTAL_TIPO = 2;
        private final DatePickerDialog datePickerDialog;
        private final TimePickerDialog timePickerDialog;

        /**
         * Replaced by clean() and update(). Other code keeps the reference returned by getVenta,
         * so it must fetch it again after either call.
         */
        private Venta venta;

        private Adaptador() {
            // Called first so that venta exists before any binding can happen.
            clean();
            // The date picker allows from three months back up to the end of today. For example,
            // if today is 20 May, the latest choice is 20 May 23:59:59.999 and the earliest 20
            // February 00:00:00.000.
            Calendar maxCalendar = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(activity, this, maxCalendar.get(Calendar.YEAR),
                    maxCalendar.get(Calendar.MONTH), maxCalendar.get(Calendar.DAY_OF_MONTH));
            maxCalendar.set(Calendar.HOUR_OF_DAY, maxCalendar.getMaximum(Calendar.HOUR_OF_DAY));
            maxCalendar.set(Calendar.MINUTE, maxCalendar.getMaximum(Calendar.MINUTE));
            maxCalendar.set(Calendar.SECOND, maxCalendar.getMaximum(Calendar.SECOND));
            maxCalendar.set(Calendar.MILLISECOND, maxCalendar.getMaximum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());
            maxCalendar.add(Calendar.MONTH, -3);
            maxCalendar.set(Calendar.HOUR_OF_DAY, maxCalendar.getMinimum(Calendar.HOUR_OF_DAY));
            maxCalendar.set(Calendar.MINUTE, maxCalendar.getMinimum(Calendar.MINUTE));
            maxCalendar.set(Calendar.SECOND, maxCalendar.getMinimum(Calendar.SECOND));
            maxCalendar.set(Calendar.MILLISECOND, maxCalendar.getMinimum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMinDate(maxCalendar.getTimeInMillis());

            // The calendar now sits at midnight, so the time picker starts at 00:00. labHora
            // updates it to the sale's time before showing it.
            timePickerDialog = new TimePickerDialog(activity, this,
                    maxCalendar.get(Calendar.HOUR_OF_DAY), maxCalendar.get(Calendar.MINUTE), true);
        }

        /**
         * Starts a new sale dated now, with status 100, type 10, no customer and empty lists. Tax
         * is included only if the tax setting is active and the tax modal holds a value.
         */
        private void clean() {
            contentHint.setVisibility(View.VISIBLE);

            venta = new Venta(-1, fechaFormato.getFormatoSimple(Calendar.getInstance()), 100,
                    "", 10, new ArrayList<>(), -1,
                    AppConfig.getImpuestoActive(activity) && impuestoModal.getImpuesto() != null ?
                            impuestoModal.getImpuesto() : null, 0, null, new ArrayList<>());
            notifyDataSetChanged();
        }

        private void update(Venta venta) {
            // A null sale is ignored and the current one kept.
            if (venta == null) return;
            this.venta = venta;
            contentHint.setVisibility(venta.getItems().size() > 0 ? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        //Programar pagos
        @Override
        public void onDoneProgramarPagos(List<Evento> eventos) {
            // Stores the schedule returned by the payment-schedule modal, which reopens with it
            // the next time.
            venta.setEventosPagos(eventos);
        }

        //SelecDate
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Applies the date only while the picker is on screen.
            if (datePicker.isShown()) {
                Calendar c = Calendar.getInstance();
                // The sale's current time of day is kept, and only year, month and day change.
                Date d = fechaFormato.getDateFormatoSimple(venta.getFecha());
                if (d != null) {
                    c.setTime(d);
                }
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH, day);

                venta.setFecha(fechaFormato.getFormatoSimple(c));

                // The date is shown in the totals row.
                notifyItemChanged(venta.getItems().size());
            }
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            if (timePicker.isShown()) {
                Calendar c = Calendar.getInstance();
                Date d = fechaFormato.getDateFormatoSimple(venta.getFecha());
                if (d != null) {
                    c.setTime(d);
                }
                c.set(Calendar.HOUR_OF_DAY, hourOfDay);
                c.set(Calendar.MINUTE, minute);
                venta.setFecha(fechaFormato.getFormatoSimple(c));

                notifyItemChanged(venta.getItems().size());
            }
        }

        @Override
        public void doneNumberIncrement(double infoNumber) {
            // The tag holds the row index set when the quantity modal was opened; without it
            // nothing is changed.
            Integer position = numberIncrementModal.getTag();
            if (position == null) return;
            venta.getItems().get(position).setCantidad(infoNumber);
            notifyItemChanged(position);
            // The totals row is refreshed as well, because its subtotal depends on each quantity.
            notifyItemChanged(venta.getItems().size());
        }

        //Add y remove item
        public void add(TransaccionItem item) {
            // Adds a row, or raises the quantity by one when an equal item is already on the sale.
            // Whichever picker or scanner is open then shows the item name and its new quantity.
            contentHint.setVisibility(View.GONE);
            // Matching relies on TransaccionItem.equals, so scanning the same code twice gives one
            // row with quantity 2.
            int pos = venta.getItems().indexOf(item);
            if (pos < 0) {
                // A new row is refused once the sale has 50 distinct rows; raising the quantity of
                // an existing row is still allowed.
                if (venta.getItems().size() >= 50) {
                    Mensaje.alert(activity, R.string.max_items, null);
                    return;
                }
                venta.getItems().add(item);
                notifyItemInserted(venta.getItems().size() - 1);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s", item.getNombre(), numeroFormato.formatoShow(item.getCantidad())));
                } else if (manufacturaByCategoriaModal.isShowing()) {
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s", item.getNombre(), numeroFormato.formatoShow(item.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s", item.getNombre(), numeroFormato.formatoShow(item.getCantidad())), false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s", item.getNombre(), numeroFormato.formatoShow(item.getCantidad())), false);
                }
            } else {
                TransaccionItem i = venta.getItems().get(pos);
                i.setCantidad(i.getCantidad() + 1);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s", i.getNombre(), numeroFormato.formatoShow(i.getCantidad())));
                } else if (manufacturaByCategoriaModal.isShowing()) {
                    manufacturaByCategoriaModal.setMarcador(String.format("%s: #%s", i.getNombre(), numeroFormato.formatoShow(i.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s", i.getNombre(), numeroFormato.formatoShow(i.getCantidad())), false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s", i.getNombre(), numeroFormato.formatoShow(i.getCantidad())), false);
                }
                notifyItemChanged(pos);
            }
            // The totals row moves down one position when a row is inserted and must show the new
            // totals.
            notifyItemChanged(venta.getItems().size());
        }

        private void remove(int position) {
            venta.getItems().remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one, and the totals row, are bound again so that their index
            // tags match their new positions. Otherwise a tap could act on the wrong item.
            notifyItemRangeChanged(position, venta.getItems().size() + 1);

            // Removing the last item resets the whole sale, including customer, discount and
            // payments.
            if (venta.getItems().size() == 0) {
                clean();
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Row index items.size() is the totals row, and every lower index is an item.
            return (position == venta.getItems().size()) ? TOTAL_TIPO : ITEM_TIPO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if (viewType == ITEM_TIPO)
                return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_producto, parent, false));

            return new TotalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_footer, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            switch (holder.getItemViewType()) {
                case ITEM_TIPO:
                    // The position can be used as the list index, since item rows come before the
                    // totals row.
                    TransaccionItem item = venta.getItems().get(position);
                    ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                    itemViewHolder.labClave.setText(item.getClave() == null ? getString(R.string.sin_clave) : item.getClave());
                    itemViewHolder.labNombre.setText(item.getNombre());
                    itemViewHolder.labUnidad.setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad());
                    // The row index is stored in each control's tag, and the shared click listener
                    // reads it back.
                    itemViewHolder.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
                    itemViewHolder.labCantidad.setTag(position);
                    itemViewHolder.btnMas.setTag(position);
                    itemViewHolder.btnMenos.setTag(position);
                    // Unit price is price times the percentage's decimal form times the discount's
                    // decimal form; the row subtotal is that times the quantity.
                    double costo = item.getPrecio() * item.getPorcentajeDecimal() * item.getDescuentoDecimal();
                    itemViewHolder.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo)));
                    itemViewHolder.contentPrecio.setTag(position);
                    itemViewHolder.labSubtotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo * item.getCantidad())));

                    // With a row discount, the undiscounted unit price is shown struck through
                    // next to a tag with the discount percentage.
                    if (item.getDescuento() > 0.0) {
                        itemViewHolder.labDescuentoTag.setVisibility(View.VISIBLE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.VISIBLE);
                        SpannableString spannableString = new SpannableString(String.format("%s%s", moneda,
                                numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal())));
                        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), 0);
                        itemViewHolder.labPrecioInicial.setText(spannableString);
                        itemViewHolder.labDescuentoTag.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()), "%"));
                    } else {
                        itemViewHolder.labDescuentoTag.setVisibility(View.GONE);
                        itemViewHolder.labPrecioInicial.setVisibility(View.GONE);
                    }
                    itemViewHolder.labDescuento.setTag(position);
                    itemViewHolder.btnRemove.setTag(position);
                    itemViewHolder.btnInfo.setTag(position);

                    int drawableIcon;
                    // The icon depends on the prototype; only 20 hides the unit, keeping its space
                    // in the layout.
                    switch (item.getPrototipo()) {
                        case 20:
                            drawableIcon = R.drawable.baseline_work_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.INVISIBLE);
                            break;
                        case 30:
                            drawableIcon = R.drawable.baseline_developer_board_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        case 15:
                            drawableIcon = R.drawable.baseline_extension_black_18;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        default:
                            drawableIcon = R.drawable.ic_producto_18dp;
                            itemViewHolder.labUnidad.setVisibility(View.VISIBLE);
                    }
                    itemViewHolder.labNombre.setCompoundDrawablesWithIntrinsicBounds(drawableIcon, 0, 0, 0);

                    File nameImg;
                    // Images are looked up in a separate store in VENDEDOR_MODO. When no file is
                    // found, the view is hidden and its old bitmap cleared, so a reused holder
                    // shows no stale image.
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        nameImg = ImageTools.getItemVendedor(activity, item.getNameImg(), 2);
                    } else {
                        nameImg = ImageTools.getItem(activity, item.getNameImg(), 2);
                    }
                    if (nameImg == null) {
                        itemViewHolder.img.setImageBitmap(null);
                        itemViewHolder.img.setVisibility(View.GONE);
                    } else {
                        itemViewHolder.img.setVisibility(View.VISIBLE);
                        itemViewHolder.img.setImageURI(Uri.fromFile(nameImg));
                    }

                    break;
                case TOTAL_TIPO:
                    TotalViewHolder totalViewHolder = (TotalViewHolder) holder;

                    // Stays 0 when the sale has no discount, and the tax and total then use the
                    // full subtotal.
                    double descuento = 0;
                    totalViewHolder.labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
                    totalViewHolder.labTagSubtotal.setText(String.format("%s  %s", getString(R.string.subtotal), moneda));
                    totalViewHolder.labTagPago.setText(String.format("%s  %s", getString(R.string.pago_inicial), moneda));
                    totalViewHolder.labTagDeuda.setText(String.format("%s  %s", getString(R.string.deuda), moneda));
                    double subTotal = venta.getSubTotal();
                    totalViewHolder.labSubTotal.setText(numeroFormato.formatoShow(subTotal));
                    if (venta.getDescuento() == 0) {
                        totalViewHolder.checkDescuento.setChecked(false);
                        totalViewHolder.contentDescuento.setVisibility(View.GONE);
                    } else {
                        totalViewHolder.checkDescuento.setChecked(true);
                        totalViewHolder.contentDescuento.setVisibility(View.VISIBLE);
                        // Same discount formula as save(), so the total shown matches the one
                        // confirmed.
                        descuento = numeroFormato.getDoubleFormat(subTotal * venta.getDescuentoDecimal());
                        totalViewHolder.labTagDescuento.setText(String.format("%s(%s) %s", getString(R.string.descuento),
                                String.format("%s%%", numeroFormato.formatoShow(venta.getDescuento())), moneda));
                        totalViewHolder.labDescuento.setText(String.format("- %s", numeroFormato.formatoShow(descuento)));
                    }

                    double total;
                    double impuesto = 0;
                    if (venta.getImpuesto() == null) {
                        totalViewHolder.checkImpuesto.setChecked(false);
                        totalViewHolder.contentImpuesto.setVisibility(View.GONE);
                        total = subTotal - descuento;
                    } else {
                        totalViewHolder.checkImpuesto.setChecked(true);
                        totalViewHolder.contentImpuesto.setVisibility(View.VISIBLE);
                        // Tax is charged on the subtotal after discount.
                        impuesto = numeroFormato.getDoubleFormat((subTotal - descuento) * venta.getImpuesto().getValorDecimal());
                        // A tax name longer than four characters gets the smaller text size.
                        if (venta.getImpuesto().getNombre().length() > 4) {
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_13));
                        } else {
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_15));
                        }
                        totalViewHolder.labTagImpuesto.setText(String.format("%s(%s) %s", venta.getImpuesto().getNombre(),
                                String.format("%s%%", numeroFormato.formatoShow(venta.getImpuesto().getValor())), moneda));
                        totalViewHolder.labImpuesto.setText(String.format("+ %s", numeroFormato.formatoShow(impuesto)));
                        total = (subTotal - descuento) + impuesto;
                    }

                    totalViewHolder.labTotal.setText(numeroFormato.formatoShow(total));

                    // The subtotal line and separator show only when a discount or a tax changes
                    // the total.
                    if (descuento == 0 && venta.getImpuesto() == null) {
                        totalViewHolder.contentSubtotal.setVisibility(View.GONE);
                        totalViewHolder.contentLine.setVisibility(View.GONE);
                    } else {
                        totalViewHolder.contentSubtotal.setVisibility(View.VISIBLE);
                        totalViewHolder.contentLine.setVisibility(View.VISIBLE);
                    }

                    // An unreadable date falls back to the current date and time for display only;
                    // the stored value stays as it was.
                    Date date = FechaFormato.getInstance().getDateFormatoSimple(venta.getFecha());
                    Calendar calendar = Calendar.getInstance();
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    totalViewHolder.labFecha.setText(FechaFormato.getInstance().getFormatDate(calendar));
                    totalViewHolder.labHora.setText(FechaFormato.getInstance().getFormatTime(calendar));

                    // The first payment carries both the form of payment and the initial amount.
                    TransaccionPago pago = venta.getPagos().size() > 0 ? venta.getPagos().get(0) : null;
                    totalViewHolder.labFormaPago.setText((pago == null || pago.getFormaPago() == null) ? null : pago.getFormaPago().getNombre());

                    // The remove-customer button appears only when a saved customer or a temporary
                    // name is set.
                    totalViewHolder.btnRemoveCliente.setVisibility(View.GONE);
                    if (venta.getCliente() != null) {
                        totalViewHolder.btnRemoveCliente.setVisibility(View.VISIBLE);
                        totalViewHolder.labCliente.setText(venta.getCliente().getNombre());
                    } else if (venta.getClienteTemp() != null) {
                        totalViewHolder.btnRemoveCliente.setVisibility(View.VISIBLE);
                        totalViewHolder.labCliente.setText(venta.getClienteTemp());
                    } else {
                        totalViewHolder.labCliente.setText(null);
                    }


                    totalViewHolder.labInfo.setText(venta.getInfo());
                    boolean check = venta.getStatus() == 200;
                    totalViewHolder.checkCredito.setChecked(check);
                    totalViewHolder.contentCredito.setVisibility(check ? View.VISIBLE : View.GONE);
                    totalViewHolder.labCliente.setHint(String.format("%s %s", getString(R.string.cliente), getString(R.string.opcional)));
                    // On credit, the debt is the total minus the first payment. For example, a
                    // total of 208.8 with 50 paid shows 158.8.
                    if (check) {
                        totalViewHolder.labCliente.setHint(String.format("%s %s", getString(R.string.cliente), getString(R.string.obligatorio)));
                        if (pago != null) {
                            total -= pago.getPago();
                        }
                        totalViewHolder.labPago.setText(pago == null ? null : numeroFormato.formatoShow(pago.getPago()));
                        totalViewHolder.labDeuda.setText(numeroFormato.formatoShow(total));
                        // The debt is carried in the schedule label's tag and read back as a
                        // double when the schedule modal opens.
                        totalViewHolder.labProgramarPagos.setTag(total);
                    }

                    // Chips are rebuilt on each bind. Closing a chip removes that tag from the
                    // sale and redraws this row.
                    totalViewHolder.chipGroup.removeAllViews();
                    if (venta.getEtiquetas() != null) {
                        for (Etiqueta etiqueta : venta.getEtiquetas()) {
                            Chip chip = new Chip(activity);
                            chip.setCloseIconVisible(true);
                            chip.setText(etiqueta.getNombre());
                            chip.setOnCloseIconClickListener(view -> {
                                venta.getEtiquetas().remove(etiqueta);
                                notifyItemChanged(venta.getItems().size());
                            });
                            totalViewHolder.chipGroup.addView(chip);
                        }
                    }

                    // VENDEDOR_MODO hides the employee and tax-edit buttons, leaving their space
                    // in the layout.
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        totalViewHolder.btnAddEmpleado.setVisibility(View.INVISIBLE);
                        totalViewHolder.btnEditImpuesto.setVisibility(View.INVISIBLE);
                    }

                    break;
            }
        }

        @Override
        public int getItemCount() {
            // An empty sale shows no rows at all, not even the totals row.
            return venta.getItems().size() == 0 ? 0 : venta.getItems().size() + 1;
        }

        private Venta getVenta() {
            return venta;
        }

        /**
         * Sets the form of payment on the first payment, creating that payment with amount 0 when
         * the sale has none.
         */
        private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem object) {
                if (venta.getPagos().size() == 0) {
                    venta.getPagos().add(new TransaccionPago(-1, null, null, 0));
                }
                venta.getPagos().get(0).setFormaPago((FormaPago) object);
                notifyItemChanged(venta.getItems().size());
            }

            @Override
            public void editItem(SimpleSelectItem object) {
                // Reacts when the payment form attached to the sale is edited in the modal. A null
                // name clears it from the payment; otherwise the edited copy replaces it.
                if (venta.getPagos().size() > 0) {
                    if (venta.getPagos().get(0).getFormaPago() != null) {
                        FormaPago formaPago = (FormaPago) object;
                        if (venta.getPagos().get(0).getFormaPago().getId() == formaPago.getId()) {
                            if (formaPago.getNombre() == null) {
                                venta.getPagos().get(0).setFormaPago(null);
                            } else {
                                venta.getPagos().get(0).setFormaPago(formaPago);
                            }
                            notifyItemChanged(venta.getItems().size());
                        }
                    }
                }
            }
        };

        /**
         * An employee becomes a tag with the employee's id and name and type 20, and is added only
         * if no equal tag is present.
         */
        private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado = new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem object) {
                Empleado empleado = (Empleado) object;
                Etiqueta etiqueta = new Etiqueta(empleado.getId(), empleado.getNombre());
                etiqueta.setTipo(20);
                if (venta.getEtiquetas() == null) venta.setEtiquetas(new ArrayList<>());
                if (venta.getEtiquetas().indexOf(etiqueta) < 0) {
                    venta.getEtiquetas().add(etiqueta);
                    notifyItemChanged(venta.getItems().size());
                }
            }

            @Override
            public void editItem(SimpleSelectItem object) {

            }
        };

        private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta = new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem object) {
                // Tags are added only if not already present; equality is decided by
                // Etiqueta.equals.
                if (venta.getEtiquetas() == null) venta.setEtiquetas(new ArrayList<>());
                Etiqueta etiqueta = (Etiqueta) object;
                if (venta.getEtiquetas().indexOf(etiqueta) < 0) {
                    venta.getEtiquetas().add(etiqueta);
                    notifyItemChanged(venta.getItems().size());
                }
            }

            @Override
            public void editItem(SimpleSelectItem object) {
                // Reacts when a tag attached to the sale is edited in the modal. A null name
                // removes the tag; otherwise the edited copy replaces it.
                Etiqueta etiqueta = (Etiqueta) object;
                if (venta.getEtiquetas() != null) {
                    if (venta.getEtiquetas().size() > 0) {
                        int p = venta.getEtiquetas().indexOf(etiqueta);
                        if (p > -1) {
                            Etiqueta etiquetaTmp = venta.getEtiquetas().get(p);
                            if (etiqueta.getNombre() == null) {
                                venta.getEtiquetas().remove(p);
                            } else {
                                venta.getEtiquetas().set(p, etiqueta);
                            }
                            notifyItemChanged(venta.getItems().size());
                        }
                    }
                }
            }
        };

        /**
         * Both user modes treat the result the same way. Id 0 stores only the name as a temporary
         * customer; a customer picked from the list is set directly; anything else goes through
         * addNewCliente.
         */
        private final ClienteModal.SetClienteResult setClienteResult = new ClienteModal.SetClienteResult() {

            @Override
            public void selectCliente(Cliente cliente, boolean eligio) {
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    if (cliente.getId() == 0) {
                        venta.setCliente(null);
                        venta.setClienteTemp(cliente.getNombre());
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    if (eligio) {
                        venta.setCliente(cliente);
                        venta.setClienteTemp(null);
                        notifyItemChanged(venta.getItems().size());
                        return;
                    }
                    addNewCliente(cliente);
                    return;
                }

                if (cliente.getId() == 0) {
                    venta.setCliente(null);
                    venta.setClienteTemp(cliente.getNombre());
                    notifyItemChanged(venta.getItems().size());
                    return;
                }
                if (eligio) {
                    venta.setCliente(cliente);
                    venta.setClienteTemp(null);
                    notifyItemChanged(venta.getItems().size());
                    return;
                }
                addNewCliente(cliente);
            }

            @Override
            public void importCliente() {
                // The contact picker answers in onActivityResult under request code 220.
                IntentComun.importContact(VentaAdd.this);
            }
        };

        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int id = view.getId();
                // In the search interface, any tap in the list clears and unfocuses the search box
                // first.
                if (txtSearch.getVisibility() == View.VISIBLE) {
                    txtSearch.getText().clear();
                    txtSearch.clearFocus();
                }
                if (id == R.id.btnRemove) {
                    // The tag holds the row index bound in onBindViewHolder.
                    remove((Integer) view.getTag());
                } else if (id == R.id.labCantidad) {
                    int position = (Integer) view.getTag();
                    TransaccionItem item = venta.getItems().get(position);
                    // The row index is kept on the modal and read back in doneNumberIncrement.
                    numberIncrementModal.setTag(position);
                    numberIncrementModal.show(item.getCantidad(), Adaptador.this);
                } else if (id == R.id.contentCosto) {
                    // With an access password and locked prices only the predefined prices can be chosen
                    if (!ValidarInput.isEmpty(AppConfig.getPasswordAcceso(activity)) && AppConfig.getBloquearEditarPrecioVenta(activity)) {
                        // The row index comes from the price area's tag. Prototype 30 rows cannot
                        // change price in either branch.
                        int position = (int) view.getTag();
                        TransaccionItem transaccionItem = venta.getItems().get(position);
                        if (transaccionItem.getPrototipo() == 30) {
                            Mensaje.alert(activity, R.string.sin_precios_adicionales_2, null);
                            return;
                        }
                        List<PrecioAdicional> precios = transaccionItem.getPrecioAdicionals();
                        if (precios != null && precios.size() != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            // Falls back to the row's own price when no reference price was
                            // recorded.
                            double pprecioRef = transaccionItem.getPrecioRef() == null ? transaccionItem.getPrecio() : transaccionItem.getPrecioRef();
                            builder.setTitle(R.string.precios);
                            // Entry 0 is the reference price and entry i+1 is additional price i.
                            // For example, a reference price of 100 with a fixed extra of 15 lists
                            // 100 and then 115.
                            String[] items = new String[precios.size() + 1];
                            items[0] = String.format("%s\n\r%s%s", getString(R.string.precio), moneda, numeroFormato.formatoShow(pprecioRef));
                            for (int i = 0; i < precios.size(); i++) {
                                PrecioAdicional precioAdicional = precios.get(i);
                                if (precioAdicional.isFijo()) {
                                    items[i + 1] = String.format("%s\n\r%s%s",
                                            ValidarInput.isEmpty(precioAdicional.getAlias()) ? getString(R.string.sin_alias) : precioAdicional.getAlias(),
                                            moneda,
                                            numeroFormato.formatoShow(pprecioRef + precioAdicional.getPorcentaje()));
                                } else {
                                    items[i + 1] = String.format("%s\n\r%s%s",
                                            ValidarInput.isEmpty(precioAdicional.getAlias()) ? getString(R.string.sin_alias) : precioAdicional.getAlias(),
                                            moneda,
                                            numeroFormato.formatoShow(pprecioRef * precioAdicional.getPorcentajeDecimal()));
                                }
                            }
                            // The chosen entry becomes the row's price, and the row and totals are
                            // refreshed.
                            builder.setItems(items, (dialog, which) -> {
                                if (which == 0) {
                                    transaccionItem.setPrecio(pprecioRef);
                                    notifyItemChanged(position);
                                    notifyItemChanged(venta.getItems().size());
                                } else {
                                    PrecioAdicional precioAdicional = precios.get(which - 1);
                                    if (precioAdicional.isFijo()) {
                                        transaccionItem.setPrecio(numeroFormato.getDoubleFormat(pprecioRef + precioAdicional.getPorcentaje()));
                                    } else {
                                        transaccionItem.setPrecio(numeroFormato.getDoubleFormat(pprecioRef * precioAdicional.getPorcentajeDecimal()));
                                    }
                                    notifyItemChanged(position);
                                    notifyItemChanged(venta.getItems().size());
                                }
                            });
                            builder.create().show();
                        } else {
                            Mensaje.alert(activity, R.string.sin_precios_adicionales, null);
                        }
                    } else {
                        int position = (int) view.getTag();
                        TransaccionItem transaccionItem = venta.getItems().get(position);
                        if (transaccionItem.getPrototipo() == 30) {
                            Mensaje.alert(activity, R.string.sin_precios_adicionales_2, null);
                            return;
                        }
                        // Outside the lock, the modal returns either a typed price or a chosen
                        // additional price. The latter is computed from the row's reference price.
                        precioEditTransaccionModal.show(transaccionItem, new PrecioEditTransaccionModal.ListenerPrecioEditTransaccion() {
                            @Override
                            public void resultPrecioEditTransaccion(double precio) {
                                transaccionItem.setPrecio(precio);
                                notifyItemChanged(position);
                                notifyItemChanged(venta.getItems().size());
                            }

                            @Override
                            public void resultPrecioEditTransaccion(PrecioAdicional precioAdicional) {
                                if (precioAdicional.isFijo()) {
                                    transaccionItem.setPrecio(numeroFormato.getDoubleFormat(transaccionItem.getPrecioRef() +
                                            precioAdicional.getPorcentaje()));
                                } else {
                                    transaccionItem.setPrecio(numeroFormato.getDoubleFormat(precioAdicional.getPorcentajeDecimal() *
                                            transaccionItem.getPrecioRef()));
                                }
                                notifyItemChanged(position);
                                notifyItemChanged(venta.getItems().size());
                            }
                        });
                    }
                } else if (id == R.id.checkImpuesto) {
                    // Turning tax on with no tax set unchecks the box and opens the tax modal. The
                    // box is checked again only once a tax is picked.
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        Impuesto impuesto = impuestoModal.getImpuesto();
                        if (impuesto == null) {
                            checkBox.setChecked(false);
                            impuestoModal.show(newImpuesto -> {
                                AppConfig.setImpuestoActive(activity, true);
                                checkBox.setChecked(true);
                                venta.setImpuesto(newImpuesto);
                                notifyItemChanged(venta.getItems().size());
                            });
                            return;
                        }
                        // The active flag is saved so that new sales started by clean() include
                        // the tax.
                        AppConfig.setImpuestoActive(activity, true);
                        venta.setImpuesto(impuesto);
                        notifyItemChanged(venta.getItems().size());
                    } else {
                        AppConfig.setImpuestoActive(activity, false);
                        venta.setImpuesto(null);
                        notifyItemChanged(venta.getItems().size());
                    }
                } else if (id == R.id.checkDescuento) {
                    CheckBox checkBox = (CheckBox) view;
                    if (checkBox.isChecked()) {
                        // The box stays unchecked until a percentage is confirmed in the modal.
                        checkBox.setChecked(false);
                        precioPorcentajeModal.show(venta.getSubTotal(), null, new PrecioPorcentajeModal.ListenerDonePrecioPorcentaje() {
                            @Override
                            public void donePrecioPorcentaje(double porcentaje) {
                                venta.setDescuento(porcentaje);
                                notifyItemChanged(venta.getItems().size());
                                checkBox.setChecked(true);
                            }
                        }, null);
                    } else {
                        venta.setDescuento(0);
                        notifyItemChanged(venta.getItems().size());
                    }
                } else if (id == R.id.checkCredito) {
                    // Checking the credit box sets status 200, which save() treats as credit;
                    // unchecking sets 100.
                    venta.setStatus(((CheckBox) view).isChecked() ? 200 : 100);
                    notifyItemChanged(venta.getItems().size());
                } else if (id == R.id.btnEditImpuesto) {
                    impuestoModal.show(newImpuesto -> {
                        venta.setImpuesto(newImpuesto);
                        notifyItemChanged(venta.getItems().size());
                    });
                } else if (id == R.id.btnEditDescuento) {
                    // The third argument applies the new discount and the fourth clears it.
                    precioPorcentajeModal.show(venta.getSubTotal(), venta.getDescuento(), newDescuento -> {
                        venta.setDescuento(newDescuento);
                        notifyItemChanged(venta.getItems().size());
                    }, () -> {
                        venta.setDescuento(0);
                        notifyItemChanged(venta.getItems().size());
                    });
                } else if (id == R.id.labFormaPago) {
                    formaPagoModal.show(onItemListenerFormaPago);
                } else if (id == R.id.labCliente) {
                    clienteModal.show(setClienteResult);
                } else if (id == R.id.labInfo) {
                    simpleTextoModal.setLines(3);
                    simpleTextoModal.setHint(getString(R.string.info_adicional));
                    simpleTextoModal.setTextNormal();
                    simpleTextoModal.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                    // Notes are limited to the length given by the infoLength resource.
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                    simpleTextoModal.show(venta.getInfo(), info -> {
                        venta.setInfo(info);
                        notifyItemChanged(venta.getItems().size());
                    });
                } else if (id == R.id.labPago) {
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setHint(getString(R.string.pago_inicial));
                    simpleTextoModal.setTextMax();
                    simpleTextoModal.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                    // The box starts empty when no payment has been entered.
                    double pago = venta.getPagosTotal();
                    simpleTextoModal.show(pago == 0 ? null : numeroFormato.formato(pago), text -> {
                        if (venta.getPagos().size() == 0) {
                            venta.getPagos().add(new TransaccionPago(-1, null, null, 0));
                        }
                        // Text that is not a number sets the payment to 0; a placeholder payment
                        // is created first when there is none.
                        venta.getPagos().get(0).setPago(ValidarInput.isNumberParse(text) ?
                                numeroFormato.getDoubleFormat(Double.parseDouble(text)) : 0);
                        notifyItemChanged(venta.getItems().size());
                    });
                } else if (id == R.id.labFecha) {
                    Calendar c = Calendar.getInstance();
                    Date d = fechaFormato.getDateFormatoSimple(venta.getFecha());
                    if (d != null) {
                        c.setTime(d);
                    }
                    // The picker opens on the sale's current date.
                    datePickerDialog.getDatePicker().updateDate(c.get(Calendar.YEAR),
                            c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                } else if (id == R.id.labHora) {
                    Calendar c = Calendar.getInstance();
                    Date d = fechaFormato.getDateFormatoSimple(venta.getFecha());
                    if (d != null) {
                        c.setTime(d);
                    }
                    // The picker opens on the sale's current time, replacing the midnight set in
                    // the constructor.
                    timePickerDialog.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
                    timePickerDialog.show();
                } else if (id == R.id.labDescuento) {
                    int position = (Integer) view.getTag();
                    TransaccionItem item = venta.getItems().get(position);
                    // The row discount applies to price times percentage, the same base struck
                    // through on the row.
                    precioPorcentajeModal.show(item.getPrecio() * item.getPorcentajeDecimal(), item.getDescuento(),
                            newDescuento -> {
                                item.setDescuento(newDescuento);
                                notifyItemChanged(position);
                                notifyItemChanged(venta.getItems().size());
                            }, () -> {
                                item.setDescuento(0);
                                notifyItemChanged(position);
                                notifyItemChanged(venta.getItems().size());
                            });
                } else if (id == R.id.btnRemoveCliente) {
                    venta.setCliente(null);
                    venta.setClienteTemp(null);
                    notifyItemChanged(venta.getItems().size());
                } else if (id == R.id.btnAddEtiqueta) {
                    // Tags and employee tags share one list, limited to 5 entries together.
                    if (venta.getEtiquetas() != null) {
                        if (venta.getEtiquetas().size() >= 5) {
                            Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    etiquetaModal.show(onItemListenerEtiqueta);
                } else if (id == R.id.btnAddEmpleado) {
                    if (venta.getEtiquetas() != null) {
                        if (venta.getEtiquetas().size() >= 5) {
                            Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    empleadoModal.show(onItemListenerEmpleado);
                } else if (id == R.id.btnRemoveFormaPago) {
                    // Clearing the form of payment keeps the payment's amount.
                    if (venta.getPagos().size() == 0) return;
                    venta.getPagos().get(0).setFormaPago(null);
                    notifyItemChanged(venta.getItems().size());
                } else if (id == R.id.labProgramarPagos) {

                    // The tag holds the debt computed when the totals row was bound.
                    programarPagosModal.show((double) view.getTag(), venta.getEventosPagos(), Adaptador.this);

                } else if (id == R.id.btnInfo) {
                    int position = (int) view.getTag();
                    TransaccionItem transaccionItem = venta.getItems().get(position);
                    Item item = null;
                    // Opens the catalog entry behind the row. Rows with another prototype, or no
                    // longer in the catalog, show nothing.
                    switch (transaccionItem.getPrototipo()) {
                        case 20:
                            item = servicioModal.searchItem(transaccionItem.getItem());
                            break;
                        case 30:
                            item = manufacturaByCategoriaModal.searchManuafactura(transaccionItem.getItem());
                            break;
                        case 10:
                            item = productoByCategoriaModal.searchProducto(transaccionItem.getItem());
                            break;
                    }
                    if (item != null) {
                        infoItemModal.show(item);
                    }
                } else if (id == R.id.btnEtiquetaHelp) {
                    Mensaje.alert(activity, R.string.etiquetas_ayuda, null);
                } else if (id == R.id.btnMas) {
                    int position = (int) view.getTag();
                    venta.getItems().get(position).setCantidad(venta.getItems().get(position).getCantidad() + 1);
                    notifyItemChanged(position);
                    notifyItemChanged(venta.getItems().size());
                } else if (id == R.id.btnMenos) {
                    int position = (int) view.getTag();
                    TransaccionItem item = venta.getItems().get(position);
                    // The quantity must stay above 0. For example, 1 stays 1 and 2.5 becomes 1.5.
                    if (item.getCantidad() - 1 > 0) {
                        item.setCantidad(item.getCantidad() - 1);
                        notifyItemChanged(position);
                        notifyItemChanged(venta.getItems().size());
                    }
                }
            }
        };

        /**
         * Listeners are set once when the holder is created. The values and the schedule label's
         * tag are set on each bind.
         */
        class TotalViewHolder extends RecyclerView.ViewHolder {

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
                ((TextView) itemView.findViewById(R.id.labTagEtiquetas)).setText(String.format("%s/%s",
                        getString(R.string.etiquetas), getString(R.string.empleados)));

                // Every control uses the adapter's one shared click listener, which tells them
                // apart by view id.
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

        /**
         * The controls are wired once; onBindViewHolder puts the row index in each tag.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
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

            ItemViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.img);
                labClave = itemView.findViewById(R.id.labClave);
                labUnidad = itemView.findViewById(R.id.labUnidad);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                // The price text and its clickable area use the labCosto and contentCosto ids.
                // That is why the shared listener checks R.id.contentCosto for price edits.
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

    }
}
