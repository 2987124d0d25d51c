/*
 * Builds and saves a purchase (Compra) from line items picked in two catalog modals, a text search
 * box, an in-app camera scanner, an external scanner or a scan intent. Every entry path turns a
 * Producto into a TransaccionItem and hands it to the inner Adaptador. The Adaptador owns the one
 * Compra being edited and draws its items followed by a single footer row with totals, tax, date,
 * supplier, payment, credit and tags. loadInfoItems refills both catalog modals and the search
 * suggestions in the background, and save validates the Compra, persists it and resets the screen.
 * The editor can start empty, with one preset item, from a quotation, or from saved instance
 * state.
 */
package com.seldatia.minegocio2.fragments.compras;

import android.Manifest;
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
import com.seldatia.minegocio2.modal.CostoPrecioEditarModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.ImpuestoModal;
import com.seldatia.minegocio2.modal.InfoItemModal;
import com.seldatia.minegocio2.modal.LectorModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.ProveedorModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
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
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Fragment hosting the purchase editor. It receives catalog picks through SetOnSelectProducto,
 * camera scanner results through resultScanListener and the host's admin back press through
 * onBackAdminPressed, and routes picks and scans into the Adaptador.
 */
public class CompraAdd extends Fragment implements
        View.OnClickListener,
        ProductoByCategoriaModal.OnSelectProducto,
        LectorModal.OnResultScanner, PressBackAdminListener {

    /**
     * Host activity, set in onAttach and set to null in onDetach; the modals, preferences and
     * dialogs are all built from it, so it must be set whenever they are created or used.
     */
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Catalog modal built with prototype 10; scanned, typed and quoted codes are looked up here
     * first, or only here for prototype 10 items.
     */
    private ProductoByCategoriaModal productoByCategoriaModal;
    /**
     * Catalog modal built with prototype 15; a scanned code is searched here only when the first
     * modal finds nothing, and items of any prototype other than 10 are looked up here.
     */
    private ProductoByCategoriaModal materiaPrimaByCategoriaModal;
    private NumberIncrementModal numberIncrementModal;
    private CostoPrecioEditarModal costoPrecioEditarModal;
    private SimpleTextoModal simpleTextoModal;
    private ImpuestoModal impuestoModal;
    private ProveedorModal proveedorModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private ProgramarPagosModal programarPagosModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private SimpleSelectItemModal<Empleado> empleadoModal;
    private InfoItemModal infoItemModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String moneda;
    /**
     * Holds the Compra under edit; it is created in onViewCreated, so every path that touches it
     * must run after the view exists.
     */
    private Adaptador adaptador;
    /**
     * Shown only in the text interface (setting 2000), hidden otherwise by loadInfoItems.
     */
    private ViewGroup contentSearch;
    /**
     * Shown when the text interface is off; holds the catalog and scanner buttons.
     */
    private ViewGroup contentControl;
    /**
     * Visible while the purchase has no items; add hides it, clean shows it, and update sets it
     * from the item count.
     */
    private ViewGroup contentHint;
    private AutoCompleteTextView txtSearch;
    private LectorModal lectorModal;
    private SuccesTransaccionModal succesTransaccionModal;
    /**
     * Read once from AppConfig in onCreateView; when true and no external scanner is used, the
     * scan buttons open the in-app camera modal instead of the scan intent.
     */
    private boolean isContinuoScanner;

    private EscannerExternoModal escannerExternoModal;
    /**
     * Read once in onCreateView; when true the scan buttons open the external scanner modal, and
     * this takes precedence over both camera options.
     */
    private boolean usingScannerExterno;


    /**
     * Menu id of the save action; also passed as its order, so it sorts after CLEAN_ITEM.
     */
    private final int DONE_ITEM = 200;
    /**
     * Menu id of the clear action; also passed as its order.
     */
    private final int CLEAN_ITEM = 150;

    /**
     * Factory that opens the editor with one preset item; onViewStateRestored adds that item on a
     * fresh start, and save sends its final quantity back to the caller.
     */
    public static CompraAdd getInstance(TransaccionItem compra) {
        CompraAdd fragment = new CompraAdd();
        Bundle args = new Bundle();
        args.putParcelable("compra", compra);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory that opens the editor pre-filled from a quotation; the quotation is deleted after
     * the purchase is saved.
     */
    public static CompraAdd getInstance(Cotizacion cotizacion) {
        CompraAdd fragment = new CompraAdd();
        Bundle args = new Bundle();
        args.putParcelable("cotizacion", cotizacion);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keeps the context as the host activity; a context that is not an Activity ends in a
     * ClassCastException.
     */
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Required for onCreateOptionsMenu to be called, which adds the clear and done icons.
        setHasOptionsMenu(true);
        // The host must be a DetailActivity for this cast to succeed.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.compra);
        }
        // Both modals are built here, before onViewCreated, because the Adaptador and the search
        // handlers use them as soon as the view is ready.
        productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        materiaPrimaByCategoriaModal = new ProductoByCategoriaModal(activity, 15);
        // Add-product button of the first modal: resets the modal's items and opens DetailActivity
        // with the fragment extra 200.
        productoByCategoriaModal.setOnAddProducto(() -> {
            Intent intent = new Intent(activity, DetailActivity.class);
            intent.putExtra("fragment", 200);
            productoByCategoriaModal.resetItems();
            startActivity(intent);
        });
        // Same as above for the second modal, with the fragment extra 210.
        materiaPrimaByCategoriaModal.setOnAddProducto(() -> {
            Intent intent = new Intent(activity, DetailActivity.class);
            intent.putExtra("fragment", 210);
            materiaPrimaByCategoriaModal.resetItems();
            startActivity(intent);
        });
        numberIncrementModal = new NumberIncrementModal(activity);
        simpleTextoModal = new SimpleTextoModal(activity);
        impuestoModal = new ImpuestoModal(activity);
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
        etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
        proveedorModal = new ProveedorModal(activity);
        empleadoModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados), new Empleado());
        empleadoModal.setOnlySelect(true);
        // Number format and currency are read once here and reused by every item row, the footer
        // and the search suggestions.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        programarPagosModal = new ProgramarPagosModal(activity);
        infoItemModal = new InfoItemModal(activity);
        costoPrecioEditarModal = new CostoPrecioEditarModal(activity);
        succesTransaccionModal = new SuccesTransaccionModal(this,
                getString(R.string.compra), 100);
        lectorModal = new LectorModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        isContinuoScanner = AppConfig.getScannerContinuo(activity);
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);

        // Shown by loadInfoItems while the catalogs reload; with cancelable false neither back nor
        // an outside touch dismisses it, so it stays until onPostExecute.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));
        return inflater.inflate(R.layout.fragment_compra_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView listItems = view.findViewById(R.id.listItems);
        txtSearch = view.findViewById(R.id.txtSearch);

        // Suggestions start empty; loadInfoItems fills this adapter, and only in the text
        // interface.
        AutoCompleteItemAdapter adapterAutoComplete =
                new AutoCompleteItemAdapter(numeroFormato, moneda, 100);
        txtSearch.setHint(String.format("%s / %s", getString(R.string.nombre), getString(R.string.clave)));
        txtSearch.setAdapter(adapterAutoComplete);
        // Choosing a suggestion clears the box and adds the product with quantity 1 and its
        // catalog cost; if an equal item is already listed, Adaptador.add raises its quantity
        // instead.
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                txtSearch.getText().clear();
                Producto producto = (Producto) parent.getItemAtPosition(position);
                adaptador.add(new TransaccionItem(-1, producto.getId(), producto.getClave(),
                        producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                        producto.getNombre(), producto.getCosto(), producto.getCostoPromedio(),
                        producto.getPrecio(), 1, 0, 0,
                        producto.getPrototipo()));
            }
        });

        // contentHint must be found before new Adaptador() below, because the adapter constructor
        // calls clean(), which sets its visibility.
        contentHint = view.findViewById(R.id.contentHint);
        contentControl = view.findViewById(R.id.contentControl);
        contentSearch = view.findViewById(R.id.contentSearch);
        listItems.setLayoutManager(new LinearLayoutManager(getActivity(),
                LinearLayoutManager.VERTICAL, false));
        listItems.setAdapter(adaptador = new Adaptador());

        view.findViewById(R.id.labProducto).setOnClickListener(this);
        view.findViewById(R.id.labMateriaPrima).setOnClickListener(this);

        view.findViewById(R.id.labScanner).setOnClickListener(this);
        view.findViewById(R.id.btnScanner).setOnClickListener(this);

        RadioGroup radGroupInterfaz = view.findViewById(R.id.contentRadInterfaz);

        // Interface 2000 checks the second radio button and shows the text-search instructions;
        // any other value checks the first; loadInfoItems later applies the matching visibility of
        // the controls.
        if (AppConfig.getInterfazTransaccion(activity) == 2000) {
            radGroupInterfaz.check(R.id.radInterfaz2);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.compra_text_info);
        } else {
            radGroupInterfaz.check(R.id.radInterfaz1);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
        }
        // Both radio buttons go through onClick, which saves the choice and reloads the catalogs.
        radGroupInterfaz.findViewById(R.id.radInterfaz1).setOnClickListener(this);
        radGroupInterfaz.findViewById(R.id.radInterfaz2).setOnClickListener(this);
    }

    /**
     * Closes the camera scanner modal when the fragment pauses so it is not left open.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (lectorModal.isShowing()) {
            lectorModal.dismiss();
        }
    }

    /**
     * Copies each Compra field into the bundle under its own key; onViewStateRestored rebuilds the
     * Compra from the same keys, so a field added to one must be added to the other. getCompra is
     * used so scheduled payment events are pulled from the modal when the purchase is on credit.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Compra compra = adaptador.getCompra();
        outState.putLong("id", compra.getId());
        outState.putString("fecha", compra.getFecha());
        outState.putInt("status", compra.getStatus());
        outState.putString("info", compra.getInfo());
        outState.putInt("tipo", compra.getTipo());
        // Lists are wrapped in new ArrayLists because putParcelableArrayList takes that type.
        outState.putParcelableArrayList("pagos", new ArrayList<>(compra.getPagos()));
        outState.putLong("folio", compra.getFolio());
        outState.putParcelable("impuesto", compra.getImpuesto());
        outState.putParcelable("proveedor", compra.getProveedor());
        outState.putParcelableArrayList("items", new ArrayList<>(adaptador.getCompra().getItems()));
        // Tags and payment events may be null; their keys are then left out and the restore reads
        // them back as null.
        if (compra.getEtiquetas() != null) {
            outState.putParcelableArrayList("etiquetas", new ArrayList<>(compra.getEtiquetas()));
        }
        if (compra.getEventosPagos() != null) {
            outState.putParcelableArrayList("eventos", new ArrayList<>(compra.getEventosPagos()));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs after onViewCreated, so adaptador exists. Without saved state it seeds the purchase
     * from the arguments, if any; with saved state it rebuilds the Compra; both paths end with
     * loadInfoItems.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            // Preset item from the first factory is added as given, including its quantity and
            // cost.
            if (getArguments() != null && (getArguments().getParcelable("compra") instanceof TransaccionItem)) {
                adaptador.add((TransaccionItem) getArguments().getParcelable("compra"));
            } else if (getArguments() != null && (getArguments().getParcelable("cotizacion") instanceof Cotizacion)) {
                // Both catalogs are loaded one after the other before matching, because the
                // quote's items are looked up by id in the modals; all work runs in the innermost
                // callback.
                productoByCategoriaModal.loadInfo(() ->
                        materiaPrimaByCategoriaModal.loadInfo(() -> {
                            // Starts from a fresh Compra, then copies supplier and tax from the
                            // quote and its info, using an empty string when the quote has none.
                            adaptador.clean();
                            Cotizacion cotizacion = getArguments().getParcelable("cotizacion");
                            adaptador.compra.setProveedor(cotizacion.getProveedor());
                            adaptador.compra.setImpuesto(cotizacion.getImpuesto());
                            adaptador.compra.setInfo(cotizacion.getInfo() == null ? "" : cotizacion.getInfo());
                            int noAgregados = 0;
                            StringBuilder items = new StringBuilder();
                            for (TransaccionItem item : cotizacion.getItems()) {
                                Producto producto;
                                // Prototype 10 lines are looked up in the first modal, every other
                                // prototype in the second.
                                if (item.getPrototipo() == 10) {
                                    producto = productoByCategoriaModal.searchProducto(item.getItem());
                                } else {
                                    producto = materiaPrimaByCategoriaModal.searchProducto(item.getItem());
                                }
                                // Lines whose product no longer exists are counted, and those with
                                // a name are listed as clave : nombre for the alert; e.g. two
                                // missing lines, one of them unnamed, give a count of 2 and one
                                // listed line.
                                if (producto == null) {
                                    noAgregados++;
                                    if (item.getNombre() != null) {
                                        items.append(String.format("%s : %s",
                                                item.getClave() == null ? getString(R.string.sin_clave) : item.getClave(),
                                                item.getNombre()));
                                        items.append("\n\n");
                                    }
                                } else {
                                    // Matched lines keep the quote's price as the purchase cost
                                    // and the quote's quantity; the remaining fields come from the
                                    // current product.
                                    adaptador.add(new TransaccionItem(-1,
                                            producto.getId(),
                                            producto.getClave(),
                                            producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                                            producto.getNombre(),
                                            item.getPrecio(),
                                            producto.getCostoPromedio(),
                                            producto.getPrecio(),
                                            item.getCantidad(),
                                            0,
                                            0,
                                            producto.getPrototipo()));
                                }
                            }
                            if (noAgregados > 0) {
                                Mensaje.alert(activity,
                                        String.format("%s %s:\n\n%s", noAgregados,
                                                getString(R.string.items_no_agregados_transaccion),
                                                items.toString().trim()),
                                        null);
                            }
                        }));
            }
        } else {
            // Null lists fall back to empty ones so the Adaptador always has lists for items and
            // payments.
            ArrayList<TransaccionPago> pagos = savedInstanceState.getParcelableArrayList("pagos");
            ArrayList<TransaccionItem> items = savedInstanceState.getParcelableArrayList("items");
            Compra compra = new Compra(savedInstanceState.getLong("id"),
                    savedInstanceState.getString("fecha"),
                    savedInstanceState.getInt("status"),
                    savedInstanceState.getString("info"),
                    savedInstanceState.getInt("tipo"),
                    pagos == null ? new ArrayList<>() : pagos,
                    savedInstanceState.getLong("folio"),
                    (Impuesto) savedInstanceState.getParcelable("impuesto"),
                    (Proveedor) savedInstanceState.getParcelable("proveedor"),
                    items == null ? new ArrayList<>() : items);
            compra.setEtiquetas(savedInstanceState.getParcelableArrayList("etiquetas"));
            compra.setEventosPagos(savedInstanceState.getParcelableArrayList("eventos"));
            // update also hides the hint when the restored Compra has items.
            adaptador.update(compra);
        }
        loadInfoItems();
    }

    /**
     * Acts only when the first permission is granted: request 220 restarts contact import and 1010
     * opens the camera scanner; a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 220) {
                IntentComun.importContact(this);
            } else if (requestCode == 1010) {
                launchScanModal();
            }
        }
    }

    /**
     * Only RESULT_OK is handled: request 220 is the contact pick started from the supplier modal,
     * IntentIntegrator.REQUEST_CODE is the scan intent started from onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 220) {
                if (data == null || data.getData() == null) {
                    Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
                } else {
                    Uri contactData = data.getData();
                    // Builds a supplier from the picked contact; a null result shows an alert and
                    // changes nothing.
                    ImportarContactoAgenda importarContacto = new ImportarContactoAgenda(activity, contactData);
                    Proveedor proveedor = importarContacto.getProveedor();
                    if (proveedor == null) {
                        Mensaje.alert(getContext(), R.string.error_correo_telefono_registrados, null);
                    } else {
                        // The new supplier is added to the supplier modal and set on the purchase,
                        // then the footer row, at index items.size(), is redrawn.
                        proveedorModal.addProveedor(proveedor);
                        adaptador.compra.setProveedor(proveedor);
                        adaptador.notifyItemChanged(adaptador.compra.getItems().size());
                    }
                }
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                // This lookup is asynchronous: the first modal is asked first, the second only on
                // a miss, and the code is reported as not found only when both miss; a hit is
                // added with quantity 1.
                IntentResult scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scan != null) {
                    productoByCategoriaModal.searchProducto(scan.getContents(), producto -> {
                        if (producto == null) {
                            materiaPrimaByCategoriaModal.searchProducto(scan.getContents(), producto1 -> {
                                if (producto1 == null) {
                                    Mensaje.alert(activity,
                                            String.format("%s : %s",
                                                    scan.getContents(), getString(R.string.no_encontro)),
                                            null);
                                } else {
                                    adaptador.add(new TransaccionItem(-1,
                                            producto1.getId(),
                                            producto1.getClave(),
                                            producto1.getUnidad() == null ? null : producto1.getUnidad().getNombre(),
                                            producto1.getNombre(),
                                            producto1.getCosto(),
                                            producto1.getCostoPromedio(),
                                            producto1.getPrecio(), 1, 0, 0,
                                            producto1.getPrototipo()));
                                }
                            });
                        } else {
                            adaptador.add(new TransaccionItem(-1,
                                    producto.getId(),
                                    producto.getClave(),
                                    producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                                    producto.getNombre(),
                                    producto.getCosto(),
                                    producto.getCostoPromedio(),
                                    producto.getPrecio(), 1, 0, 0,
                                    producto.getPrototipo()));
                        }
                    });
                }
            }
        }
    }

    /**
     * Synchronous lookup of a scanned code in the first modal, then the second. A hit is added
     * with quantity 1 through Adaptador.add and returns true; a miss shows the code with a
     * not-found note in whichever scanner modal is open and returns false, which
     * resultScanListener passes back to the camera modal.
     */
    private boolean searchItemScanner(String code) {
        Producto producto = productoByCategoriaModal.searchProducto(code);
        if (producto == null) {
            Producto producto1 = materiaPrimaByCategoriaModal.searchProducto(code);
            if (producto1 == null) {
                // The camera modal gets a two-line upper-case note and the external modal a
                // one-line note; both pass true as the second argument, where add's success
                // messages pass false.
                if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n%s", code, getString(R.string.no_encontro).toUpperCase()), true);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s : %s", code, getString(R.string.no_encontro)), true);
                }
                return false;
            } else {
                adaptador.add(new TransaccionItem(-1,
                        producto1.getId(),
                        producto1.getClave(),
                        producto1.getUnidad() == null ? null : producto1.getUnidad().getNombre(),
                        producto1.getNombre(),
                        producto1.getCosto(),
                        producto1.getCostoPromedio(),
                        producto1.getPrecio(), 1, 0, 0,
                        producto1.getPrototipo()));
                return true;
            }
        }
        adaptador.add(new TransaccionItem(-1,
                producto.getId(),
                producto.getClave(),
                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                producto.getNombre(),
                producto.getCosto(),
                producto.getCostoPromedio(),
                producto.getPrecio(), 1, 0, 0,
                producto.getPrototipo()));
        return true;
    }

    /**
     * Handles the fixed buttons outside the list: the two catalog modals, the scan label and
     * button, and the interface radio buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.labProducto) {
            productoByCategoriaModal.show(this);
        } else if (id == R.id.labMateriaPrima) {
            materiaPrimaByCategoriaModal.show(this);
        } else if (id == R.id.labScanner || id == R.id.btnScanner) {
            // The scan button belongs to the search area, so the box is cleared and unfocused and
            // the keyboard hidden before scanning.
            if (id == R.id.btnScanner) {
                txtSearch.getText().clear();
                txtSearch.clearFocus();
                TaskView.keyboardHide(activity, v);
            }
            // Scanner choice, in order: the external scanner modal when configured; the in-app
            // camera modal when continuous scanning is on, asking for CAMERA first with request
            // 1010; otherwise the scan intent, whose result returns through onActivityResult.
            if (usingScannerExterno) {
                // Blank codes from the external scanner are dropped; each other code goes through
                // searchItemScanner.
                escannerExternoModal.show(isContinuoScanner, code -> {
                    if (ValidarInput.isEmpty(code)) {
                        return;
                    }
                    searchItemScanner(code);
                });
            } else if (isContinuoScanner) {
                int cameraPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1010);
                } else {
                    launchScanModal();
                }
            } else {
                IntentComun.initScan(this);
            }
        } else if (id == R.id.radInterfaz1) {
            // Saves the choice first because loadInfoItems reads it back to decide which controls
            // to show and whether to fill the suggestions.
            AppConfig.setInterfazTransaccion(activity, 1000);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.instruccion_ventas);
            loadInfoItems();
        } else if (id == R.id.radInterfaz2) {
            AppConfig.setInterfazTransaccion(activity, 2000);
            ((TextView) contentHint.findViewById(R.id.labText)).setText(R.string.compra_text_info);
            loadInfoItems();
        }
    }

    /**
     * Reloads both catalogs off the UI thread. onPreExecute reads the interface setting, shows
     * either the search box or the button controls, and shows the progress dialog; doInBackground
     * fetches the categories for prototypes 10 and 15, sorts each category's products by name and
     * hands them to the modals; onPostExecute dismisses the dialog.
     */
    private void loadInfoItems() {
        new AsyncTask<Void, Void, Void>() {
            // Captured in onPreExecute so the background step uses the same choice that set the
            // visibility.
            private boolean interfazText;

            @Override
            protected void onPreExecute() {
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
            protected Void doInBackground(Void... voids) {

                List<CategoriaProducto> listItems = CategoriaProducto.getAll(activity, 10);
                List<CategoriaProducto> listMateriaPrima = CategoriaProducto.getAll(activity, 15);

                // Orders products by getNombre with String.compareTo, which is case-sensitive, so
                // uppercase names sort before lowercase ones.
                Comparator<Item> itemComparator = (o1, o2) -> o1.getNombre().compareTo(o2.getNombre());

                // A null category list skips sorting but is still handed to the modal below.
                if (listItems != null) {
                    for (CategoriaProducto categoriaProducto : listItems) {
                        Collections.sort(categoriaProducto.getProductos(), itemComparator);
                    }
                }
                if (listMateriaPrima != null) {
                    for (CategoriaProducto categoriaProducto : listMateriaPrima) {
                        Collections.sort(categoriaProducto.getProductos(), itemComparator);
                    }
                }
                productoByCategoriaModal.update(listItems);
                materiaPrimaByCategoriaModal.update(listMateriaPrima);

                // Only in the text interface are all products of both modals flattened into one
                // list for the search suggestions; the loops read the modals' list fields right
                // after update, so they see the lists just set.
                if (interfazText) {
                    List<Item> itemList = new ArrayList<>();
                    if (productoByCategoriaModal.list != null) {
                        for (CategoriaProducto categoriaProducto : productoByCategoriaModal.list) {
                            itemList.addAll(categoriaProducto.getProductos());
                        }
                    }
                    if (materiaPrimaByCategoriaModal.list != null) {
                        for (CategoriaProducto categoriaProducto : materiaPrimaByCategoriaModal.list) {
                            itemList.addAll(categoriaProducto.getProductos());
                        }
                    }
                    AutoCompleteItemAdapter adapter = (AutoCompleteItemAdapter) txtSearch.getAdapter();
                    adapter.update(itemList);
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
     * Opens the camera scanner modal with this fragment as listener, so each scan arrives in
     * resultScanListener.
     */
    private void launchScanModal() {
        lectorModal.show(CompraAdd.this);
    }

    /**
     * Catalog pick: adds the product with quantity 1 and its catalog cost; picking the same
     * product again raises its quantity by 1 in Adaptador.add.
     */
    @Override
    public void SetOnSelectProducto(Producto producto) {
        adaptador.add(new TransaccionItem(-1, producto.getId(), producto.getClave(),
                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                producto.getNombre(), producto.getCosto(), producto.getCostoPromedio(),
                producto.getPrecio(), 1, 0, 0, producto.getPrototipo()));
    }

    /**
     * Camera scanner callback: a blank code returns false without searching; otherwise returns
     * whether searchItemScanner found and added the code.
     */
    @Override
    public boolean resultScanListener(String code) {
        if (ValidarInput.isEmpty(code)) {
            return false;
        }
        return searchItemScanner(code);
    }

    /**
     * With items listed, leaving asks for confirmation before finishing the activity; an empty
     * list finishes at once.
     */
    @Override
    public void onBackAdminPressed() {
        if (adaptador.getCompra().getItems().size() > 0) {
            Mensaje.confirm(activity, getString(R.string.salir), null,
                    (dialog, which) -> activity.finish(), null);
        } else {
            activity.finish();
        }
    }

    /**
     * Both actions are always shown as icons; since each order equals its id, the clear icon (150)
     * comes before the done icon (200).
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu m, @NonNull MenuInflater inflater) {
        m.add(0, CLEAN_ITEM, CLEAN_ITEM, "").setIcon(R.drawable.outline_cleaning_services_white_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        m.add(0, DONE_ITEM, DONE_ITEM, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Save and clear both refuse with an alert when no items are listed and otherwise ask for
     * confirmation first; every branch returns true, so the selection is always consumed.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackAdminPressed();
                break;
            case DONE_ITEM:
                if (adaptador.getCompra().getItems().size() < 1) {
                    Mensaje.alert(activity, R.string.no_agregado_items, null);
                    return true;
                }
                Mensaje.confirm(activity, getString(R.string.confirmar), null,
                        (dialog, which) -> save(), null);
                break;
            case CLEAN_ITEM:
                if (adaptador.getCompra().getItems().size() < 1) {
                    Mensaje.alert(activity, R.string.no_agregado_items, null);
                    return true;
                }
                Mensaje.confirm(activity, getString(R.string.eliminar), null,
                        (dialog, which) -> adaptador.clean(), null);
                break;
        }
        return true;
    }

    /**
     * Validates and persists the purchase. On credit (status 200) a supplier is required, and a
     * positive first payment must be strictly less than the total with tax; e.g. subtotal 100 with
     * tax decimal 0.16 gives total 116, so a payment of 116 is rejected and 115 passes.
     */
    private void save() {
        Compra compra = adaptador.getCompra();
        double subTotal = compra.getSubTotal();
        if (compra.getStatus() == 200) {
            if (compra.getProveedor() == null) {
                Mensaje.alert(activity, String.format("%s %s",
                        getString(R.string.proveedor), getString(R.string.obligatorio)), null);
                return;
            } else if (compra.getPagos().size() > 0 && compra.getPagos().get(0).getPago() > 0) {
                // Total is computed like the footer: tax decimal times subtotal, passed through
                // getDoubleFormat, added to the subtotal; no tax counts as 0.
                double total = subTotal + numeroFormato.getDoubleFormat(
                        (compra.getImpuesto() == null ? 0 : compra.getImpuesto().getValorDecimal()) * subTotal
                );
                if (total <= compra.getPagos().get(0).getPago()) {
                    Mensaje.alert(activity, getString(R.string.error_pago_inicial_mayor_total), null);
                    return;
                }
            }
        }
        // compra.save reports success as a boolean; on false only an error alert is shown and the
        // editor keeps its data.
        if (compra.save(activity)) {
            // Opened with a preset item: sends that item's final quantity as the compra extra, or
            // 0 when it is no longer listed, and finishes; the lookup uses indexOf, so it depends
            // on TransaccionItem equality.
            if (getArguments() != null && (getArguments().getParcelable("compra") instanceof TransaccionItem)) {
                int pos = compra.getItems().indexOf((TransaccionItem) getArguments().getParcelable("compra"));
                Intent intent = new Intent();
                intent.putExtra("compra", pos < 0 ? 0 : compra.getItems().get(pos).getCantidad());
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            } else if (getArguments() != null && (getArguments().getParcelable("cotizacion") instanceof Cotizacion)) {
                // Opened from a quotation: the quotation is deleted once the purchase is saved,
                // and the editor stays open for a new one.
                Cotizacion cotizacion = getArguments().getParcelable("cotizacion");
                cotizacion.delete(activity);
            }
            // Resets to a new empty Compra and reloads the catalogs; the local compra still points
            // at the saved object, which is what the success modal receives.
            adaptador.clean();
            loadInfoItems();
            succesTransaccionModal.show(activity, compra);
            // The supplier's email is passed only when a supplier is set and its email is
            // non-empty, otherwise null.
            String correo = null;
            if (compra.getProveedor() != null && !ValidarInput.isEmpty(compra.getProveedor().getCorreo())) {
                correo = compra.getProveedor().getCorreo();
            }
            succesTransaccionModal.setCorreo(correo);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
    }

    /**
     * Owns the Compra under edit and draws it as one row per TransaccionItem plus a footer row at
     * position items.size(). Every change to purchase-level data calls
     * notifyItemChanged(items.size()) to redraw that footer. It also receives the date, time,
     * quantity and payment-schedule dialog results.
     */
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
            DatePickerDialog.OnDateSetListener,
            TimePickerDialog.OnTimeSetListener,
            NumberIncrementModal.ListenerNumberIncrement,
            ProgramarPagosModal.SetOnDoneProgramarPagos {
        /**
         * Replaced whole by clean() and update(); never null once the constructor has run.
         */
        private Compra compra;
        /**
         * View types returned by getItemViewType: ITEM_TIPO for item rows, TOTAL_TIPO for the
         * footer.
         */
        private final int ITEM_TIPO = 1;
        private final int TOTAL_TIPO = 2;

        /**
         * Single date dialog reused for every date edit; its allowed range is set once in the
         * constructor.
         */
        private final DatePickerDialog datePickerDialog;
        private final TimePickerDialog timePickerDialog;

        /**
         * Payment-method results always go to the first payment, which is created with a zero
         * amount when none exists yet.
         */
        private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem item) {
                if (compra.getPagos().size() == 0) {
                    compra.getPagos().add(new TransaccionPago(-1, null, null, 0));
                }

                compra.getPagos().get(0).setFormaPago((FormaPago) item);
                notifyItemChanged(compra.getItems().size());
            }

            // An edit in the picker only matters when it is the method now on the first payment; a
            // null name is taken as the method being gone, so it is cleared from the payment.
            @Override
            public void editItem(SimpleSelectItem item) {
                if (compra.getPagos().size() > 0 && compra.getPagos().get(0).getFormaPago() != null) {
                    long formaId = compra.getPagos().get(0).getFormaPago().getId();
                    FormaPago formaPago = (FormaPago) item;
                    if (formaId == formaPago.getId()) {
                        if (formaPago.getNombre() == null) {
                            compra.getPagos().get(0).setFormaPago(null);
                        } else {
                            compra.getPagos().get(0).setFormaPago(formaPago);
                        }
                        notifyItemChanged(compra.getItems().size());
                    }
                }
            }
        };

        private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado = new SimpleSelectItemModal.OnItemListener() {
            // An employee is stored as a tag built from its id and name with type 20; contains
            // skips one already present according to Etiqueta equality.
            @Override
            public void selectItem(SimpleSelectItem item) {
                Empleado e = (Empleado) item;
                Etiqueta etiqueta = new Etiqueta(e.getId(), e.getNombre());
                etiqueta.setTipo(20);
                if (compra.getEtiquetas() == null) {
                    compra.setEtiquetas(new ArrayList<>());
                }
                if (!compra.getEtiquetas().contains(etiqueta)) {
                    compra.getEtiquetas().add(etiqueta);
                    notifyItemChanged(compra.getItems().size());
                }
                Log.d("traza", "empleados");
            }

            @Override
            public void editItem(SimpleSelectItem item) {
            }
        };

        private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta = new SimpleSelectItemModal.OnItemListener() {
            // Adds the chosen tag unless an equal one is present, creating the list on first use.
            @Override
            public void selectItem(SimpleSelectItem item) {
                if (compra.getEtiquetas() == null) {
                    compra.setEtiquetas(new ArrayList<>());
                }
                Etiqueta etiqueta = (Etiqueta) item;
                if (!compra.getEtiquetas().contains(etiqueta)) {
                    compra.getEtiquetas().add(etiqueta);
                    notifyItemChanged(compra.getItems().size());
                }
            }

            // Finds the edited tag by equality; a null name removes it, otherwise the stored entry
            // is replaced by the edited one.
            @Override
            public void editItem(SimpleSelectItem item) {
                Etiqueta etiquetaEdit = (Etiqueta) item;
                if (compra.getEtiquetas() != null && compra.getEtiquetas().size() > 0) {
                    int i = compra.getEtiquetas().indexOf(etiquetaEdit);
                    if (i > -1) {
                        if (etiquetaEdit.getNombre() == null) {
                            compra.getEtiquetas().remove(i);
                        } else {
                            compra.getEtiquetas().set(i, etiquetaEdit);
                        }
                        notifyItemChanged(compra.getItems().size());
                    }
                }
            }
        };

        /**
         * One click handler for every clickable view in item rows and the footer, told apart by
         * view id. Item views carry their adapter position as tag, set in onBindViewHolder. Any
         * click first clears the search box when it is visible.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (txtSearch.getVisibility() == View.VISIBLE) {
                    txtSearch.getText().clear();
                    txtSearch.clearFocus();
                }
                if (id == R.id.btnRemove) {
                    // The tag is the row position at its last bind.
                    remove((int) v.getTag());
                } else if (id == R.id.labCantidad) {
                    // The row position is stored on the modal's tag and read back in
                    // doneNumberIncrement.
                    int pos = (int) v.getTag();
                    TransaccionItem item = compra.getItems().get(pos);
                    numberIncrementModal.setTag(pos);
                    numberIncrementModal.setTitulo(getString(R.string.cantidad));
                    numberIncrementModal.show(item.getCantidad(), Adaptador.this);
                } else if (id == R.id.labCosto) {

                    int position = (int) v.getTag();
                    TransaccionItem transaccionItem = compra.getItems().get(position);

                    // Opens the cost and price editor for one item; a null value or a cost above
                    // the price is refused with an alert, equal values pass. Both the row and the
                    // footer are redrawn after a change.
                    costoPrecioEditarModal.show(transaccionItem.getCosto(),
                            transaccionItem.getPrecio(),
                            transaccionItem.getPrototipo(),
                            (costo, precio) -> {
                                if (costo == null || precio == null || costo > precio) {
                                    Mensaje.alert(activity, R.string.precio_mayor_costo, null);
                                    return;
                                }
                                transaccionItem.setCosto(costo);
                                // la materia prima usa el costo también como precio
                                transaccionItem.setPrecio(transaccionItem.getPrototipo() != 15 ? precio : costo);
                                notifyItemChanged(position);
                                notifyItemChanged(compra.getItems().size());
                            });
                } else if (id == R.id.checkCredito) {
                    CheckBox c = (CheckBox) v;
                    // Checked sets status 200 and unchecked 100; the footer then shows or hides
                    // the credit section, and save and getCompra apply their credit-only steps.
                    compra.setStatus(c.isChecked() ? 200 : 100);
                    notifyItemChanged(compra.getItems().size());
                } else if (id == R.id.btnEditImpuesto) {
                    // Picks a tax and applies it directly, without touching the saved active flag.
                    impuestoModal.show(impuesto -> {
                        compra.setImpuesto(impuesto);
                        notifyItemChanged(compra.getItems().size());
                    });
                } else if (id == R.id.checkImpuesto) {
                    CheckBox c = (CheckBox) v;
                    // Checking with no stored tax unchecks the box and opens the tax picker; the
                    // box is re-checked, the flag saved and the tax applied only once a tax is
                    // picked. Unchecking clears the tax and saves the flag as inactive, which
                    // clean() reads for the next purchase.
                    if (c.isChecked()) {
                        Impuesto impuesto = impuestoModal.getImpuesto();
                        if (impuesto == null) {
                            c.setChecked(false);
                            impuestoModal.show(impuesto1 -> {
                                AppConfig.setImpuestoActive(activity, true);
                                c.setChecked(true);
                                compra.setImpuesto(impuesto1);
                                notifyItemChanged(compra.getItems().size());
                            });
                        } else {
                            AppConfig.setImpuestoActive(activity, true);
                            compra.setImpuesto(impuesto);
                            notifyItemChanged(compra.getItems().size());
                        }
                    } else {
                        AppConfig.setImpuestoActive(activity, false);
                        compra.setImpuesto(null);
                        notifyItemChanged(compra.getItems().size());
                    }
                } else if (id == R.id.labFecha) {
                    // Opens the date dialog at the purchase's current date, or at today when fecha
                    // does not parse.
                    Calendar calendar = Calendar.getInstance();
                    Date date = fechaFormato.getDateFormatoSimple(compra.getFecha());
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    datePickerDialog.getDatePicker().updateDate(
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    datePickerDialog.show();
                } else if (id == R.id.labHora) {
                    // Same for the time; updateTime replaces the time the dialog was built with
                    // before each show.
                    Calendar calendar = Calendar.getInstance();
                    Date date = fechaFormato.getDateFormatoSimple(compra.getFecha());
                    if (date != null) {
                        calendar.setTime(date);
                    }
                    timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    timePickerDialog.show();
                } else if (id == R.id.labProveedor) {
                    // Supplier picker; importContact starts the contact import, whose result comes
                    // back in onActivityResult with request 220.
                    proveedorModal.show(new ProveedorModal.SetProveedorResult() {
                        @Override
                        public void selectProveedor(Proveedor proveedor) {
                            compra.setProveedor(proveedor);
                            notifyItemChanged(compra.getItems().size());
                        }

                        @Override
                        public void importContact() {
                            IntentComun.importContact(CompraAdd.this);
                        }
                    });
                } else if (id == R.id.labFormaPago) {
                    formaPagoModal.show(onItemListenerFormaPago);
                } else if (id == R.id.labInfo) {
                    // The shared text modal is configured for multi-line info before each show,
                    // because the payment field reuses it with other settings.
                    simpleTextoModal.setTextNormal();
                    simpleTextoModal.setLines(3);
                    simpleTextoModal.setHint(getString(R.string.info_adicional));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT |
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                    simpleTextoModal.show(compra.getInfo(), result -> {
                        compra.setInfo(result);
                        notifyItemChanged(compra.getItems().size());
                    });
                } else if (id == R.id.btnAddEtiqueta) {
                    // Tags and employee tags share one list capped at 5; the cap is checked before
                    // either picker opens.
                    if (compra.getEtiquetas() != null && compra.getEtiquetas().size() >= 5) {
                        Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    etiquetaModal.show(onItemListenerEtiqueta);
                } else if (id == R.id.btnAddEmpleado) {
                    if (compra.getEtiquetas() != null && compra.getEtiquetas().size() >= 5) {
                        Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    empleadoModal.show(onItemListenerEmpleado);
                } else if (id == R.id.labProgramarPagos) {
                    // The tag is the remaining debt set on this view in onBindViewHolder for
                    // credit purchases; it is passed with the current events.
                    programarPagosModal.show((Double) v.getTag(), compra.getEventosPagos(), Adaptador.this);
                } else if (id == R.id.labPago) {
                    // Initial payment: shown empty when there is no payment or it is 0; on return,
                    // text that does not parse as a number sets the payment to 0, otherwise
                    // getDoubleFormat of the parsed value.
                    simpleTextoModal.setTextMax();
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setHint(getString(R.string.pago_inicial));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                    String number = compra.getPagos().size() == 0 || compra.getPagos().get(0).getPago() == 0 ?
                            null : numeroFormato.formato(compra.getPagos().get(0).getPago());
                    simpleTextoModal.show(number, texto -> {
                        if (compra.getPagos().size() == 0) {
                            compra.getPagos().add(new TransaccionPago(-1, null, null, 0));
                        }
                        compra.getPagos().get(0).setPago(ValidarInput.isNumberParse(texto)
                                ? numeroFormato.getDoubleFormat(Double.parseDouble(texto)) : 0);
                        notifyItemChanged(compra.getItems().size());
                    });
                } else if (id == R.id.btnRemoveProveedor) {
                    compra.setProveedor(null);
                    notifyItemChanged(compra.getItems().size());
                } else if (id == R.id.btnRemoveFormaPago) {
                    // With no payment entry there is no method to clear.
                    if (compra.getPagos().size() == 0) {
                        return;
                    }
                    compra.getPagos().get(0).setFormaPago(null);
                    notifyItemChanged(compra.getItems().size());
                } else if (id == R.id.btnInfo) {
                    // Looks up the full product by item id in the modal matching its prototype;
                    // nothing opens when the product no longer exists.
                    int position = (int) v.getTag();
                    TransaccionItem transaccionItem = compra.getItems().get(position);
                    Producto producto;
                    if (transaccionItem.getPrototipo() == 10) {
                        producto = productoByCategoriaModal.searchProducto(transaccionItem.getItem());
                    } else {
                        producto = materiaPrimaByCategoriaModal.searchProducto(transaccionItem.getItem());
                    }
                    if (producto != null) {
                        infoItemModal.show(producto);
                    }
                } else if (id == R.id.btnEtiquetaHelp) {
                    Mensaje.alert(activity, R.string.etiquetas_ayuda, null);
                } else if (id == R.id.btnMas) {
                    int position = (int) v.getTag();
                    TransaccionItem transaccionItem = compra.getItems().get(position);
                    // Plus adds 1 to the quantity.
                    transaccionItem.setCantidad(transaccionItem.getCantidad() + 1);
                    // Both the row and the footer are redrawn because the totals change.
                    notifyItemChanged(position);
                    notifyItemChanged(compra.getItems().size());
                } else if (id == R.id.btnMenos) {
                    int position = (int) v.getTag();
                    TransaccionItem transaccionItem = compra.getItems().get(position);
                    if ((transaccionItem.getCantidad() - 1) > 0) {
                        transaccionItem.setCantidad(transaccionItem.getCantidad() - 1);
                        notifyItemChanged(position);
                        notifyItemChanged(compra.getItems().size());
                    }
                }
            }

        };

        /**
         * clean() runs first so compra exists. The bounds come from one Calendar: first moved to
         * the last millisecond of today for the max date, then moved back three months and set to
         * the day's first millisecond for the min date.
         */
        private Adaptador() {
            clean();
            Calendar calendar = Calendar.getInstance();
            datePickerDialog = new DatePickerDialog(activity, this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            // la fecha se limita a hoy y a los tres meses anteriores
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            calendar.add(Calendar.MONTH, -3);
            calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
            // Built from the moved calendar, so it starts at the day's first minute; the labHora
            // handler sets the real time before each show.
            timePickerDialog = new TimePickerDialog(activity, this,
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true);
        }

        /**
         * Quantity result: ignored when no row position was stored or the number is not above 0.
         */
        @Override
        public void doneNumberIncrement(double number) {
            Integer pos = numberIncrementModal.getTag();
            if (pos == null || number <= 0) {
                return;
            }
            compra.getItems().get(pos).setCantidad(number);
            notifyItemChanged(pos);
            notifyItemChanged(compra.getItems().size());
        }

        /**
         * The isShown check ignores callbacks while the picker is not on screen. Only year, month
         * and day change; hour and minute are kept from the current fecha.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            if (view.isShown()) {
                Calendar calendar = Calendar.getInstance();
                Date date = fechaFormato.getDateFormatoSimple(compra.getFecha());
                if (date != null) {
                    calendar.setTime(date);
                }
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                compra.setFecha(fechaFormato.getFormatoSimple(calendar));
                notifyItemChanged(compra.getItems().size());
            }
        }

        /**
         * Same guard; only hour and minute change, the date and seconds are kept from the current
         * fecha.
         */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (view.isShown()) {
                Calendar calendar = Calendar.getInstance();
                Date date = fechaFormato.getDateFormatoSimple(compra.getFecha());
                if (date != null) {
                    calendar.setTime(date);
                }
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                compra.setFecha(fechaFormato.getFormatoSimple(calendar));
                notifyItemChanged(compra.getItems().size());
            }
        }

        /**
         * Stores the schedule from the payments modal; getCompra also refreshes it from the modal
         * while on credit.
         */
        @Override
        public void onDoneProgramarPagos(List<Evento> eventos) {
            compra.setEventosPagos(eventos);
        }

        /**
         * Starts a brand-new Compra: id -1, current date and time, status 100, empty info, tipo
         * 20, no payments, folio -1, the configured tax only when the active flag is set, no
         * supplier and no items; it also clears the payment schedule and shows the hint.
         */
        private void clean() {
            contentHint.setVisibility(View.VISIBLE);
            programarPagosModal.clean();
            compra = new Compra(-1,
                    fechaFormato.getFormatoSimple(Calendar.getInstance()),
                    100,
                    "",
                    20,
                    new ArrayList<>(),
                    -1,
                    AppConfig.getImpuestoActive(activity) ? impuestoModal.getImpuesto() : null,
                    null,
                    new ArrayList<>());
            notifyDataSetChanged();
        }

        /**
         * Adopts a restored Compra; null is ignored and the current one is kept.
         */
        private void update(Compra compra) {
            if (compra == null) {
                return;
            }
            this.compra = compra;
            contentHint.setVisibility(compra.getItems().size() > 0 ? View.GONE : View.VISIBLE);
            notifyDataSetChanged();
        }

        /**
         * Adds an item or, when an equal one is listed, adds 1 to its quantity; e.g. adding the
         * same product three times leaves one row with quantity 3. New items are refused with an
         * alert once 50 are listed, but existing ones can still be raised. The name and resulting
         * quantity are echoed to the first showing modal, checked in a fixed order.
         */
        public void add(TransaccionItem transaccionItem) {
            contentHint.setVisibility(View.GONE);
            int pos = compra.getItems().indexOf(transaccionItem);
            if (pos < 0) {
                if (compra.getItems().size() >= 50) {
                    Mensaje.alert(activity, R.string.max_items, null);
                    return;
                }
                compra.getItems().add(transaccionItem);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",
                            transaccionItem.getNombre(), numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (materiaPrimaByCategoriaModal.isShowing()) {
                    materiaPrimaByCategoriaModal.setMarcador(String.format("%s: #%s",
                            transaccionItem.getNombre(), numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s",
                            transaccionItem.getNombre(), numeroFormato.formatoShow(transaccionItem.getCantidad())), false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",
                            transaccionItem.getNombre(), numeroFormato.formatoShow(transaccionItem.getCantidad())), false);
                }
                // The new row is last, at size-1; the footer moves to position size and is
                // refreshed below.
                notifyItemInserted(compra.getItems().size() - 1);
            } else {
                TransaccionItem itemSearch = compra.getItems().get(pos);
                itemSearch.setCantidad(itemSearch.getCantidad() + 1);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",
                            itemSearch.getNombre(), numeroFormato.formatoShow(itemSearch.getCantidad())));
                } else if (materiaPrimaByCategoriaModal.isShowing()) {
                    materiaPrimaByCategoriaModal.setMarcador(String.format("%s: #%s",
                            itemSearch.getNombre(), numeroFormato.formatoShow(itemSearch.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s",
                            itemSearch.getNombre(), numeroFormato.formatoShow(itemSearch.getCantidad())), false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",
                            itemSearch.getNombre(), numeroFormato.formatoShow(itemSearch.getCantidad())), false);
                }
                notifyItemChanged(pos);
            }
            // Totals change on every add, so the footer is redrawn in both branches.
            notifyItemChanged(compra.getItems().size());
        }

        /**
         * Removes a row, then rebinds from pos through the footer so the position tags match the
         * new positions. When the last item goes, clean() replaces the whole Compra, dropping
         * supplier, payments, tags and info too.
         */
        private void remove(int pos) {
            compra.getItems().remove(pos);
            notifyItemRemoved(pos);
            notifyItemRangeChanged(pos, compra.getItems().size() + 1);
            if (compra.getItems().size() == 0) {
                clean();
            }
        }

        /**
         * While on credit, pulls the current payment events from the schedule modal into the
         * Compra before returning it; save and onSaveInstanceState both read the purchase through
         * here.
         */
        private Compra getCompra() {
            if (compra.getStatus() == 200) {
                compra.setEventosPagos(programarPagosModal.getPagosEventos());
            }
            return compra;
        }

        /**
         * Position items.size() is the footer; e.g. with 3 items, positions 0 to 2 are items and 3
         * is the footer.
         */
        @Override
        public int getItemViewType(int position) {
            return position == compra.getItems().size() ? TOTAL_TIPO : ITEM_TIPO;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_TIPO) {
                return new ItemViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_compra_producto, parent, false));
            }
            return new TotalViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_compra_footer, parent, false));
        }

        /**
         * Binds either the footer (totals, tax, date, payment, supplier, credit, tags) or one item
         * row, chosen by the holder's view type.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case TOTAL_TIPO:
                    TotalViewHolder vh3 = (TotalViewHolder) holder;
                    vh3.labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
                    vh3.labTagSubTotal.setText(String.format("%s  %s", getString(R.string.subtotal), moneda));
                    vh3.labTagPago.setText(String.format("%s  %s", getString(R.string.pago_inicial), moneda));
                    vh3.labTagDeuda.setText(String.format("%s  %s", getString(R.string.deuda), moneda));
                    // Total is subtotal plus tax, with tax = getDoubleFormat(tax decimal ×
                    // subtotal); e.g. subtotal 200 and decimal 0.16 give tax 32 and total 232.
                    // With no tax the tax and subtotal rows are hidden and total equals the
                    // subtotal.
                    double subTotal = compra.getSubTotal();
                    double total;
                    if (compra.getImpuesto() == null) {
                        vh3.checkImpuesto.setChecked(false);
                        vh3.contentImpuesto.setVisibility(View.GONE);
                        vh3.contentSubtotal.setVisibility(View.GONE);
                        total = subTotal;
                    } else {
                        vh3.checkImpuesto.setChecked(true);
                        vh3.contentImpuesto.setVisibility(View.VISIBLE);

                        // Tax names longer than 4 characters use the smaller text size so the
                        // label fits.
                        if (compra.getImpuesto().getNombre().length() > 4) {
                            vh3.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_13));
                        } else {
                            vh3.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_15));
                        }
                        double impuesto = numeroFormato.getDoubleFormat(compra.getImpuesto().getValorDecimal() * subTotal);
                        vh3.labTagImpuesto.setText(String.format("%s(%s) %s",
                                compra.getImpuesto().getNombre(),
                                numeroFormato.formatoShow(compra.getImpuesto().getValor()) + "%", moneda));
                        vh3.labImpuesto.setText(String.format("+ %s", numeroFormato.formatoShow(impuesto)));
                        vh3.contentSubtotal.setVisibility(View.VISIBLE);
                        vh3.labSubTotal.setText(numeroFormato.formatoShow(subTotal));
                        total = subTotal + impuesto;
                    }
                    vh3.labTotal.setText(numeroFormato.formatoShow(total));
                    Date date = FechaFormato.getInstance().getDateFormatoSimple(compra.getFecha());
                    Calendar cal = Calendar.getInstance();
                    if (date != null) {
                        cal.setTime(date);
                    }
                    vh3.labFecha.setText(FechaFormato.getInstance().getFormatDate(cal));
                    vh3.labHora.setText(FechaFormato.getInstance().getFormatTime(cal));

                    TransaccionPago pagoVenta = compra.getPagos().size() > 0 ? compra.getPagos().get(0) : null;
                    vh3.labFormaPago.setText(pagoVenta != null && pagoVenta.getFormaPago() != null ?
                            pagoVenta.getFormaPago().getNombre() : "");

                    vh3.labProveedor.setText(compra.getProveedor() == null ? "" : compra.getProveedor().getNombre());
                    vh3.labInfo.setText(compra.getInfo());

                    // Credit section: the debt is total minus the first payment, e.g. 232 - 100 =
                    // 132, and that debt is also stored as tag on labProgramarPagos for the
                    // schedule modal.
                    boolean isVisibleCredito = compra.getStatus() == 200;

                    vh3.checkCredito.setChecked(isVisibleCredito);
                    vh3.contentCredito.setVisibility(isVisibleCredito ? View.VISIBLE : View.GONE);
                    // The optional hint is set first and replaced when on credit, so a rebound
                    // footer never keeps the other state's hint.
                    vh3.labProveedor.setHint(String.format("%s %s", getString(R.string.proveedor), getString(R.string.opcional)));
                    if (isVisibleCredito) {
                        vh3.labProveedor.setHint(String.format("%s %s", getString(R.string.proveedor), getString(R.string.obligatorio)));
                        vh3.labPago.setText(pagoVenta != null ? numeroFormato.formatoShow(pagoVenta.getPago()) : "");
                        if (pagoVenta != null) {
                            total -= pagoVenta.getPago();
                        }
                        vh3.labDeuda.setText(numeroFormato.formatoShow(total));
                        vh3.labProgramarPagos.setTag(total);
                    }

                    // Chips are rebuilt on every bind; closing one removes that tag from the list
                    // and redraws the footer.
                    vh3.chipGroup.removeAllViews();
                    if (compra.getEtiquetas() != null) {
                        for (Etiqueta etiqueta : compra.getEtiquetas()) {
                            Chip chip = new Chip(activity);
                            chip.setCloseIconVisible(true);
                            chip.setText(etiqueta.getNombre());
                            chip.setOnCloseIconClickListener(v -> {
                                compra.getEtiquetas().remove(etiqueta);
                                notifyItemChanged(compra.getItems().size());
                            });
                            vh3.chipGroup.addView(chip);
                        }
                    }
                    break;
                case ITEM_TIPO:
                    // Every clickable view gets the row position as tag for onClickListener. The
                    // price label shows the item's cost, and the row subtotal is cost × quantity.
                    TransaccionItem transaccionItem = compra.getItems().get(position);
                    ItemViewHolder holderItem = (ItemViewHolder) holder;
                    holderItem.labClave.setText(transaccionItem.getClave() == null ?
                            getString(R.string.sin_clave) : transaccionItem.getClave());
                    holderItem.labNombre.setText(transaccionItem.getNombre());
                    holderItem.labUnidad.setText(transaccionItem.getUnidad() == null ?
                            getString(R.string.sin_unidad) : transaccionItem.getUnidad());
                    holderItem.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(transaccionItem.getCantidad())));
                    holderItem.labCantidad.setTag(position);
                    holderItem.btnMas.setTag(position);
                    holderItem.btnMenos.setTag(position);
                    holderItem.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(transaccionItem.getCosto())));
                    holderItem.labPrecio.setTag(position);
                    holderItem.labSubtotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(transaccionItem.getCosto() * transaccionItem.getCantidad())));
                    holderItem.btnRemove.setTag(position);
                    holderItem.btnInfo.setTag(position);
                    holderItem.labNombre.setCompoundDrawablesWithIntrinsicBounds(
                            transaccionItem.getPrototipo() == 15 ? R.drawable.baseline_extension_black_18 : R.drawable.ic_producto_18dp,
                            0, 0, 0);

                    // Looks up the item's image through ImageTools with argument 2; a null file
                    // falls back to the default drawable.
                    File img = ImageTools.getItem(activity, transaccionItem.getNameImg(), 2);
                    if (img == null) {
                        holderItem.img.setImageResource(R.drawable.ic_producto_default);
                    } else {
                        holderItem.img.setImageURI(Uri.fromFile(img));
                    }
                    break;
            }
        }

        /**
         * No footer while empty: 0 items give a count of 0, otherwise items plus 1 for the footer.
         */
        @Override
        public int getItemCount() {
            return compra.getItems().size() == 0 ? 0 : compra.getItems().size() + 1;
        }

        /**
         * Finds the item row views once and wires the clickable ones to the shared
         * onClickListener.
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
            ImageButton btnMenos;
            ImageButton btnMas;

            ItemViewHolder(View itemView) {
                super(itemView);

                img = itemView.findViewById(R.id.img);
                labClave = itemView.findViewById(R.id.labClave);
                labUnidad = itemView.findViewById(R.id.labUnidad);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                // labPrecio is the view with id labCosto, so its clicks reach the cost editor
                // branch of onClickListener.
                labPrecio = itemView.findViewById(R.id.labCosto);
                labSubtotal = itemView.findViewById(R.id.labSubtotal);
                btnRemove = itemView.findViewById(R.id.btnRemove);
                btnInfo = itemView.findViewById(R.id.btnInfo);
                btnMenos = itemView.findViewById(R.id.btnMenos);
                btnMenos = itemView.findViewById(R.id.btnMenos);
                btnMas = itemView.findViewById(R.id.btnMas);

                btnMenos.setOnClickListener(onClickListener);
                btnMas.setOnClickListener(onClickListener);
                labCantidad.setOnClickListener(onClickListener);
                labPrecio.setOnClickListener(onClickListener);
                btnRemove.setOnClickListener(onClickListener);
                btnInfo.setOnClickListener(onClickListener);
            }
        }

        /**
         * Footer row views; the clickable ones share onClickListener, which tells them apart by
         * view id.
         */
        class TotalViewHolder extends RecyclerView.ViewHolder {

            TextView labTotal;
            TextView labSubTotal;
            ViewGroup contentSubtotal;
            TextView labTagTotal;
            TextView labTagSubTotal;
            TextView labTagPago;
            TextView labTagDeuda;
            ViewGroup contentImpuesto;
            TextView labImpuesto;
            TextView labTagImpuesto;
            CheckBox checkImpuesto;
            CheckBox checkCredito;
            TextView labFormaPago;
            TextView labProveedor;
            TextView labInfo;
            TextView labPago;
            TextView labDeuda;
            ViewGroup contentCredito;
            TextView labFecha;
            TextView labHora;
            TextView labProgramarPagos;
            ChipGroup chipGroup;

            TotalViewHolder(View itemView) {
                super(itemView);
                labTotal = itemView.findViewById(R.id.labTotal);
                labSubTotal = itemView.findViewById(R.id.labSubtotal);
                contentSubtotal = itemView.findViewById(R.id.contentSubtotal);
                labTagTotal = itemView.findViewById(R.id.labTagTotal);
                labTagSubTotal = itemView.findViewById(R.id.labTagSubtotal);
                labTagPago = itemView.findViewById(R.id.labTagPago);
                labTagDeuda = itemView.findViewById(R.id.labTagDeuda);
                contentImpuesto = itemView.findViewById(R.id.contentImpuesto);
                labImpuesto = itemView.findViewById(R.id.labImpuesto);
                labTagImpuesto = itemView.findViewById(R.id.labTagImpuesto);
                checkImpuesto = itemView.findViewById(R.id.checkImpuesto);
                checkCredito = itemView.findViewById(R.id.checkCredito);
                labFormaPago = itemView.findViewById(R.id.labFormaPago);
                labProveedor = itemView.findViewById(R.id.labProveedor);
                labInfo = itemView.findViewById(R.id.labInfo);
                labPago = itemView.findViewById(R.id.labPago);
                labDeuda = itemView.findViewById(R.id.labDeuda);
                contentCredito = itemView.findViewById(R.id.contentCredito);
                labFecha = itemView.findViewById(R.id.labFecha);
                labHora = itemView.findViewById(R.id.labHora);
                labProgramarPagos = itemView.findViewById(R.id.labProgramarPagos);

                // The heading joins the tags and employees labels because both are kept in the
                // same tag list.
                TextView labEtiqueta = itemView.findViewById(R.id.labTagEtiquetas);
                labEtiqueta.setText(String.format("%s/%s", getString(R.string.etiquetas), getString(R.string.empleados)));

                checkImpuesto.setOnClickListener(onClickListener);
                checkCredito.setOnClickListener(onClickListener);
                chipGroup = itemView.findViewById(R.id.chipGroup);

                itemView.findViewById(R.id.btnEditImpuesto).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnAddEtiqueta).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnAddEmpleado).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEtiquetaHelp).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnRemoveProveedor).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnRemoveFormaPago).setOnClickListener(onClickListener);
                labProgramarPagos.setOnClickListener(onClickListener);
                labFormaPago.setOnClickListener(onClickListener);
                labProveedor.setOnClickListener(onClickListener);
                labInfo.setOnClickListener(onClickListener);
                labPago.setOnClickListener(onClickListener);
                labFecha.setOnClickListener(onClickListener);
                labHora.setOnClickListener(onClickListener);
            }
        }
    }
}
