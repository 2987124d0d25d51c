/*
 * Builds one quotation (type 10) or purchase order (type 20) on a single screen. The fragment
 * collects catalog items from several sources: category modals, a camera or external scanner, a
 * text search box, or pasted order text. Each pick becomes a TransaccionItem and is handed to the
 * inner Adaptador, which owns the one Cotizacion being edited and shows its lines followed by a
 * totals footer row. loadInfoItems fills the modals' catalogs in the background, so key and name
 * lookups work afterwards. The Cotizacion moves through the arguments and the saved state under
 * the key "cotizacion", and save() checks it before storing it.
 */
package com.seldatia.minegocio2.fragments.cotizacion;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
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
import com.seldatia.minegocio2.modal.ClienteModal;
import com.seldatia.minegocio2.modal.CostoPrecioEditarModal;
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
import com.seldatia.minegocio2.modal.ProveedorModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.ItemVendedor;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.ImportarContactoAgenda;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.TaskView;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CotizacionAdd extends Fragment implements View.OnClickListener, ProductoByCategoriaModal.OnSelectProducto ,
        ManufacturaByCategoriaModal.OnSelectProducto, ItemModal.OnSelectItem, LectorModal.OnResultScanner {

    /**
     * Menu item ids, also passed as the menu order, so the web item (100) sorts before clean (150)
     * and done (200); onOptionsItemSelected switches on the same constants.
     */
    private final int DONE_ITEM = 200,CLEAN_ITEM = 150,WEB_ITEM = 100;
    /**
     * Set in onAttach and cleared in onDetach. Every modal, AppConfig call and dialog in this
     * class is built or run with it, so they all rely on the fragment being attached.
     */
    private Activity activity;
    private ActionBar actionBar;

    /**
     * Currency symbol from AppConfig, put in front of every price and total shown in the rows, the
     * footer and the price-choice dialog.
     */
    private String moneda;
    /**
     * Read from AppConfig in onCreateView. The value 200 changes several things: the catalog is
     * read from stored seller JSON, save goes through saveVendedor, images come from
     * ImageTools.getItemVendedor, the tax modal is disabled and the web-order menu item is not
     * added.
     */
    private int userModo;

    /**
     * Two instances of the same modal class, built with 10 and 15, so each holds items of that
     * prototype. The 15 instance is only filled and offered for purchase orders, and
     * SetOnSelectProducto serves both because both get this fragment as listener.
     */
    private ProductoByCategoriaModal productoByCategoriaModal,materiaPrimaByCategoriaModal;
    private ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    private ItemModal servicioModal;
    /**
     * Its tag holds the row position whose quantity is being edited; Adaptador.doneNumberIncrement
     * reads that tag back when the user confirms.
     */
    private NumberIncrementModal numberIncrementModal;
    /**
     * Shared by three flows: pasted order text, purchase cost entry and additional info. Each
     * caller sets lines, hint, input type and length again before calling show, so no setting
     * carries over between flows.
     */
    private SimpleTextoModal simpleTextoModal;
    private ProveedorModal proveedorModal;
    private ClienteModal clienteModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private InfoItemModal infoItemModal;
    private PrecioPorcentajeModal precioPorcentajeModal;
    private CostoPrecioEditarModal costoPrecioEditarModal;
    private PrecioEditTransaccionModal precioEditTransaccionModal;

    private ImpuestoModal impuestoModal;
    private LectorModal lectorModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Both are read once in onCreateView. usingScannerExterno takes priority in onClick;
     * isContinuoScanner then chooses between the in-app LectorModal and a one-shot scan intent.
     */
    private boolean isContinuoScanner, usingScannerExterno;

    /**
     * Created in onViewCreated with a title that depends on the transaction type, and only shown
     * by save() after a new Cotizacion is stored. It stays null only when onViewCreated has
     * already finished the activity.
     */
    private SuccesTransaccionModal succesTransaccionModal;
    /**
     * Modal and not cancelable, shown for the whole run of loadInfoItems so nothing can be picked
     * while the catalogs are being replaced.
     */
    private ProgressDialog progressDialog;

    /**
     * Owns the Cotizacion under edit. Every add, remove and total change goes through it, and the
     * fragment reaches into its cotizacion and tipoTransaccion fields directly.
     */
    private Adaptador adaptador;

    /**
     * contentHint is visible while the list is empty: Adaptador.clean shows it, and add and update
     * hide it. contentControl and contentSearch are swapped by loadInfoItems according to the
     * interface preference.
     */
    private ViewGroup contentHint,contentControl,contentSearch;
    private TextView labHint;
    /**
     * Autocomplete box used when the interface preference is 2000. Its AutoCompleteItemAdapter is
     * refilled with every catalog item whenever loadInfoItems runs in that mode.
     */
    private AutoCompleteTextView txtSearch;


    /**
     * Factory for editing: the Cotizacion is stored as a Parcelable under the same key the int
     * overload uses, and onViewCreated and onViewStateRestored tell the two apart with instanceof.
     */
    public static CotizacionAdd getInstance(Cotizacion cotizacion){
        CotizacionAdd fragment = new CotizacionAdd();
        Bundle bundle = new Bundle();
        bundle.putParcelable("cotizacion",cotizacion);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Factory for a new transaction. Only 10 and 20 are accepted later; any other value makes
     * onViewCreated finish the activity with an error toast.
     */
    public static CotizacionAdd getInstance(int tipoTransaccion){
        CotizacionAdd fragment = new CotizacionAdd();
        Bundle bundle = new Bundle();
        bundle.putInt("cotizacion",tipoTransaccion);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Keeps the context as an Activity. A failed cast is rethrown as a new ClassCastException with
     * no message.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    /**
     * Drops the cached Activity when the fragment leaves its host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Builds every helper before the view exists so onViewCreated and onViewStateRestored can use
     * them. Also turns on the options menu and the action bar's up arrow. The action bar comes
     * from a cast to DetailActivity, so the host must be that class.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        actionBar = ((DetailActivity) activity).getSupportActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The numbers given to the modals (10, 15, 20) are the same prototipo codes the rest of
        // the class switches on when it builds lines, picks icons and finds items again.
        productoByCategoriaModal = new ProductoByCategoriaModal(activity,10);
        materiaPrimaByCategoriaModal = new ProductoByCategoriaModal(activity,15);
        manufacturaByCategoriaModal = new ManufacturaByCategoriaModal(activity);
        servicioModal = new ItemModal(activity,20);
        numberIncrementModal = new NumberIncrementModal(activity);
        numberIncrementModal.setTitulo(getString(R.string.cantidad));
        simpleTextoModal = new SimpleTextoModal(activity);
        impuestoModal = new ImpuestoModal(activity);
        proveedorModal = new ProveedorModal(activity);
        clienteModal = new ClienteModal(activity);
        // Number formatter built from the stored numeric format. getDoubleFormat rounds every
        // price and quantity written back into lines, and formatoShow renders them.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        precioPorcentajeModal = new PrecioPorcentajeModal(activity);
        precioPorcentajeModal.setTitulo(getString(R.string.descuento));
        // Puts the shared percentage modal in discount mode. Both the per-line discount and the
        // whole-cotizacion discount use this one instance.
        precioPorcentajeModal.setDescuento(true);
        moneda = AppConfig.getMoneda(activity);

        lectorModal = new LectorModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        infoItemModal = new InfoItemModal(activity);

        // Scanner preferences are read only here, so a change made elsewhere applies after this
        // fragment is created again.
        isContinuoScanner = AppConfig.getScannerContinuo(activity);
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);

        // The progress dialog can't be dismissed by the user; only onPostExecute of loadInfoItems
        // closes it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));

        costoPrecioEditarModal = new CostoPrecioEditarModal(activity);
        userModo = AppConfig.userModo(activity);
        precioEditTransaccionModal = new PrecioEditTransaccionModal(activity);
        // In seller mode the tax can't be edited here; loadInfoItems sets it from the "impuesto"
        // field of the stored seller JSON instead.
        if (userModo == AppConfig.VENDEDOR_MODO) {
            impuestoModal.disabled();
        }

        // The layout is inflated only after all modals exist, because the view setup in
        // onViewCreated and the Adaptador constructor use them.
        return inflater.inflate(R.layout.fragment_cotizacion_add, container, false);
    }

    /**
     * Wires the search box, the list and the type-specific pickers. It stops early, finishing the
     * activity with a toast, when there are no arguments or the type is neither 10 nor 20.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        RecyclerView listItem = view.findViewById(R.id.listItems);

        txtSearch = view.findViewById(R.id.txtSearch);
        // Starts with no items; loadInfoItems fills it when the text interface is active.
        final AutoCompleteItemAdapter adaptadorhint = new AutoCompleteItemAdapter(numeroFormato,moneda,userModo);
        txtSearch.setHint(String.format("%s / %s", getString(R.string.nombre), getString(R.string.clave)));
        txtSearch.setAdapter(adaptadorhint);
        txtSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The text is cleared first so the next search starts empty. The chosen item is
                // then turned into a line with the same mapping the picker callbacks use, chosen
                // by prototipo.
                txtSearch.getText().clear();
                Item item = (Item) parent.getItemAtPosition(position);
                TransaccionItem ti;
                switch (item.getPrototipo()){
                    case 10:
                        Producto producto = (Producto) item;
                        double precioProducto;
                        // For purchase orders (type 20) the product cost is the line price;
                        // otherwise the sale price is used. The chosen value goes into both price
                        // positions, while precioRef always gets the sale price. Example: costo 8
                        // and precio 10 give a purchase line at 8 and a quotation line at 10, both
                        // with precioRef 10.
                        if (adaptador.tipoTransaccion == 20)
                            precioProducto = producto.getCosto();
                        else
                            precioProducto = producto.getPrecio();
                        ti = new TransaccionItem(
                                -1,
                                producto.getId(),
                                producto.getClave(),
                                producto.getUnidad() == null?null:producto.getUnidad().getNombre(),
                                producto.getNombre(),
                                precioProducto,
                                producto.getCostoPromedio(),
                                precioProducto,
                                1,
                                0,
                                0,
                                producto.getPrototipo());
                        ti.setPrecioRef(producto.getPrecio());
                        // Additional prices are parsed from the product's JSON so the price
                        // dialogs in Adaptador can offer them for this line.
                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                        adaptador.add(ti);
                        break;
                    case 20:
                        Servicio servicio = (Servicio) item;
                        ti = new TransaccionItem(
                                -1,
                                servicio.getId(),
                                servicio.getClave(),
                                null,
                                servicio.getNombre(),
                                servicio.getPrecio(),
                                servicio.getCosto(),
                                servicio.getPrecio(),
                                1,
                                0,
                                0,
                                20);
                        ti.setPrecioRef(servicio.getPrecio());
                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                        adaptador.add(ti);
                        break;
                    // Manufactura lines carry getPorcentaje in the eleventh position and get no
                    // precioRef or additional prices; the sale-price editor refuses prototype 30
                    // lines.
                    case 30:
                        Manufactura manufactura = (Manufactura) item;
                        ti = new TransaccionItem(
                                -1,
                                manufactura.getId(),
                                manufactura.getClave(),
                                manufactura.getUnidad() != null?manufactura.getUnidad().getNombre():null,
                                manufactura.getNombre(),
                                manufactura.getPrecio(),
                                manufactura.getCosto(),
                                manufactura.getPrecio(),
                                1,
                                0,
                                manufactura.getPorcentaje(),
                                30);
                        adaptador.add(ti);
                        break;
                }
            }
        });


        LinearLayoutManager manager = new LinearLayoutManager(getActivity(),
                RecyclerView.VERTICAL, false);
        listItem.setLayoutManager(manager);

        TextView labMateriaPrima,labManufactura,labServicio;
        labMateriaPrima = view.findViewById(R.id.labMateriaPrima);
        labManufactura = view.findViewById(R.id.labManufactura);
        labServicio = view.findViewById(R.id.labServicios);

        contentHint = view.findViewById(R.id.contentHint);
        contentControl = view.findViewById(R.id.contentControl);
        contentSearch = view.findViewById(R.id.contentSearch);

        // The adapter is created only after contentHint has been looked up, because the Adaptador
        // constructor calls clean(), which sets that view's visibility.
        listItem.setAdapter(adaptador = new Adaptador());
        // Arguments are required: without them the screen can't know whether it is editing or
        // which type to create.
        if (getArguments() == null) {
            activity.finish();
            Toast.makeText(activity,R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
            return;
        }

        int tipoTransaccion;

        // instanceof tells the two factories apart. Editing adopts the whole passed Cotizacion and
        // its type; creating only stamps the type on the blank one that clean() built.
        if (getArguments().get("cotizacion") instanceof Cotizacion) {
            Cotizacion cotizacion = getArguments().getParcelable("cotizacion");
            tipoTransaccion = cotizacion.getTipo();
            adaptador.update(cotizacion);
        } else {
            // A missing int gives 0, which falls to the default case below and closes the screen.
            tipoTransaccion = getArguments().getInt("cotizacion",0);
            adaptador.setTipoTransaccion(tipoTransaccion);
        }

        // The type decides which pickers are reachable. A quotation hides materiaPrima and offers
        // manufactura and servicios. A purchase order hides those two and offers materiaPrima;
        // products and the scanner are always wired below.
        switch(tipoTransaccion) {
            case 10:
                labMateriaPrima.setVisibility(View.GONE);
                labManufactura.setOnClickListener(this);
                labServicio.setOnClickListener(this);

                actionBar.setTitle(R.string.cotizacion);

                productoByCategoriaModal.setShowPrecioVenta(true);
                // The quotation success modal takes its receipt format from AppConfig; the
                // purchase order always gets 100.
                succesTransaccionModal = new SuccesTransaccionModal(this,getString(R.string.cotizacion),
                        AppConfig.getComprobanteFormato(activity));
                break;
            case 20:
                labManufactura.setVisibility(View.GONE);
                labServicio.setVisibility(View.GONE);

                labMateriaPrima.setOnClickListener(this);

                actionBar.setTitle(R.string.orden_compra);

                succesTransaccionModal = new SuccesTransaccionModal(this,getString(R.string.orden_compra),
                        100);
                break;
            default:
                activity.finish();
                Toast.makeText(activity,R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
                return;
        }

        view.findViewById(R.id.labProducto).setOnClickListener(this);
        view.findViewById(R.id.labScanner).setOnClickListener(this);
        view.findViewById(R.id.btnScanner).setOnClickListener(this);

        // The hint label's tag stores the transaction type so the radio handlers in onClick can
        // pick the matching instruction text later without the arguments.
        labHint = contentHint.findViewById(R.id.labText);

        RadioGroup radioGroup = view.findViewById(R.id.contentRadInterfaz);
        // Interface preference 2000 means the text-search layout with longer info text; any other
        // stored value shows the button controls and their instructions.
        if (AppConfig.getInterfazTransaccion(activity) == 2000) {
            radioGroup.check(R.id.radInterfaz2);
            labHint.setText(tipoTransaccion == 20?R.string.compra_text_info:R.string.venta_text_info);
            labHint.setTag(tipoTransaccion);
        } else {
            radioGroup.check(R.id.radInterfaz1);
            labHint.setText(tipoTransaccion == 20?R.string.instruccion_compras:R.string.instruccion_ventas);
            labHint.setTag(tipoTransaccion);
        }

        radioGroup.findViewById(R.id.radInterfaz1).setOnClickListener(this);
        radioGroup.findViewById(R.id.radInterfaz2).setOnClickListener(this);
    }

    /**
     * Restores the Cotizacion, then starts catalog loading. On first creation the arguments are
     * applied again (onViewCreated already did so once). After a recreation the saved Cotizacion
     * wins, so edits survive. loadInfoItems always runs here, so catalogs and each line's
     * reference prices are refreshed every time the view comes back.
     */
    @Override
    public void onViewStateRestored(@Nullable final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState == null) {
            if (getArguments() != null) {
                if (getArguments().get("cotizacion") instanceof Cotizacion) {
                    adaptador.update((Cotizacion) getArguments().getParcelable("cotizacion"));
                } else {
                    adaptador.setTipoTransaccion(getArguments().getInt("cotizacion",0));
                }
            }
        } else {
            Cotizacion cotizacion = savedInstanceState.getParcelable("cotizacion");
            if (cotizacion != null) {
                // The type is stamped on the current blank cotizacion first; update then swaps in
                // the saved object and takes tipoTransaccion from it.
                adaptador.setTipoTransaccion(cotizacion.getTipo());
                adaptador.update(cotizacion);
            }
        }

        loadInfoItems();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The live Cotizacion is saved under the same key onViewStateRestored reads, so unsaved
        // lines, client and discounts survive a configuration change.
        outState.putParcelable("cotizacion",adaptador.cotizacion);

        super.onSaveInstanceState(outState);
    }

    /**
     * Only request 220 with its first result granted starts contact import again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 220) {
            IntentComun.importContact(this);
        }
    }

    /**
     * Only RESULT_OK results are handled. Request 220 carries a picked contact, turned into a
     * Proveedor for purchase orders or a Cliente otherwise. The scan request code is decoded by
     * IntentIntegrator and looked up like any scanned code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 220) {
                // A result with no data URI can't be read as a contact, so the user gets an error
                // toast and nothing changes.
                if (data == null || data.getData() == null) {
                    Toast.makeText(activity,R.string.error_contacto,Toast.LENGTH_SHORT).show();
                    return;
                }
                if (adaptador.tipoTransaccion == 20) {
                    // A null Proveedor makes the code show the already-registered email/phone
                    // message. Otherwise the Proveedor is added to the modal's list and set on the
                    // cotizacion, and the footer, which sits at index items.size(), is redrawn.
                    Proveedor proveedor = new ImportarContactoAgenda(activity, data.getData()).getProveedor();
                    if (proveedor == null) {
                        Mensaje.alert(getContext(),R.string.error_correo_telefono_registrados,null);
                    } else {
                        proveedorModal.addProveedor(proveedor);
                        adaptador.cotizacion.setProveedor(proveedor);
                        adaptador.notifyItemChanged(adaptador.cotizacion.getItems().size());
                    }
                } else {
                    // A client is only processed when the contact could be read; null is silently
                    // ignored, unlike the provider path.
                    Cliente cliente = new ImportarContactoAgenda(activity, data.getData()).getCliente();
                    if (cliente != null) {
                        addNewCliente(cliente);
                    }
                }
            } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (result == null) {
                    return;
                }
                // A code that isn't found produces an alert that names the scanned text.
                if (!searchItemScanner(result.getContents())) {
                    Mensaje.alert(activity,
                            String.format("%s : %s",result.getContents(),getString(R.string.no_encontro)),
                            null);
                }
            }
        }
    }

    /**
     * Checks a client against the registered ones before attaching it. A null result means no
     * conflict, so the given client is used as it is. A result with a null name means the check
     * failed, so a save error is shown. Any other result is an existing client, used only after
     * the user confirms. Setting a client always clears clienteTemp so the footer shows the
     * registered name.
     */
    private void addNewCliente(final Cliente cliente) {
        final Cliente c = clienteModal.checkSaveCliente(cliente);
        if (c == null) {
            adaptador.cotizacion.setCliente(cliente);
            adaptador.cotizacion.setClienteTemp(null);
            adaptador.notifyItemChanged(adaptador.cotizacion.getItems().size());
        } else {
            if (c.getNombre() == null) {
                Mensaje.alert(activity,R.string.error_guardar,null);
                return;
            }
            // A matching client is already registered; ask before using it
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    adaptador.cotizacion.setCliente(c);
                    adaptador.cotizacion.setClienteTemp(null);
                    adaptador.notifyItemChanged(adaptador.cotizacion.getItems().size());
                }
            };
            Mensaje.confirmForce(activity,null,getString(R.string.revisar_cliente_registrado),listener,null);
        }
    }

    /**
     * Handles the fragment-level controls: the picker labels, both scanner buttons and the two
     * interface radio buttons.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.labProducto) {
            productoByCategoriaModal.show(this);
        } else if (id == R.id.labMateriaPrima) {
            materiaPrimaByCategoriaModal.show(this);
        } else if (id == R.id.labScanner || id == R.id.btnScanner) {
            // When scanning starts from the search row, the typed text, focus and keyboard are
            // cleared first so they don't stay over the scanner.
            if (id == R.id.btnScanner) {
                txtSearch.getText().clear();
                txtSearch.clearFocus();
                TaskView.keyboardHide(activity,v);
            }
            // External scanner mode opens a modal that calls searchItemScanner for each code it
            // reads. Otherwise continuous mode uses the in-app camera reader, and the default
            // launches a one-shot scan whose result comes back through onActivityResult.
            if (usingScannerExterno) {
                escannerExternoModal.show(isContinuoScanner, this::searchItemScanner);
            } else {
                if (isContinuoScanner) {
                    int permission = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        // Without camera permission the scanner isn't opened in this pass; a later
                        // tap, once permission is granted, opens it.
                        requestPermissions(new String[]{Manifest.permission.CAMERA},1010);
                        return;
                    }
                    lectorModal.show(this);
                } else {
                    IntentComun.initScan(this);
                }
            }
        } else if (id == R.id.labManufactura) {
            manufacturaByCategoriaModal.show(this);
        } else if (id == R.id.labServicios) {
            servicioModal.show(this);
        } else if (id == R.id.radInterfaz1) {
            AppConfig.setInterfazTransaccion(activity,1000);
            labHint.setText(Integer.parseInt(labHint.getTag().toString()) == 20?
                    R.string.instruccion_compras:R.string.instruccion_ventas);
            loadInfoItems();
        } else if (id == R.id.radInterfaz2) {
            AppConfig.setInterfazTransaccion(activity,2000);
            labHint.setText(Integer.parseInt(labHint.getTag().toString()) == 20?
                    R.string.compra_text_info:R.string.venta_text_info);
            loadInfoItems();
        }
    }

    /**
     * Looks up a scanned or typed code and adds it as a line. Returns true when a line was added
     * or its quantity raised, and false when nothing matched, after writing a not-found message
     * into whichever scanner modal is showing. Quotations search products, then manufacturas, then
     * servicios; purchase orders search products, then materiaPrima.
     */
    private boolean searchItemScanner(String codigo) {
        Producto producto = productoByCategoriaModal.searchProducto(codigo);

        // The type is read from the cotizacion itself; it matches adaptador.tipoTransaccion
        // because setTipoTransaccion and update set both together.
        if (adaptador.getCotizacion().getTipo() != 20) {
            if (producto == null) {
                Manufactura manufactura = manufacturaByCategoriaModal.searchKey(codigo);
                if (manufactura == null) {
                    Servicio servicio = (Servicio) servicioModal.searchKey(codigo);
                    if (servicio == null) {
                        if (lectorModal.isShowing()) {
                            lectorModal.setTextInfo(String.format("%s\n%s", codigo, getString(R.string.no_encontro).toUpperCase()), true);
                        } else if (escannerExternoModal.isShowing()) {
                            escannerExternoModal.setTextInfo(String.format("%s : %s", codigo, getString(R.string.no_encontro)), true);
                        }

                        return false;
                    }

                    // The scanned service line is built from the service's cost and price.
                    // precioRef is set to the sale price so additional prices are worked out from
                    // it.
                    TransaccionItem ti = new TransaccionItem(
                            -1,
                            servicio.getId(),
                            servicio.getClave(),
                            null,
                            servicio.getNombre(),
                            servicio.getCosto(),
                            servicio.getCosto(),
                            servicio.getPrecio(),
                            1,
                            0,
                            0,
                            20);
                    ti.setPrecioRef(servicio.getPrecio());
                    ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                    adaptador.add(ti);
                    return true;
                }

                TransaccionItem ti = new TransaccionItem(
                        -1,
                        manufactura.getId(),
                        manufactura.getClave(),
                        manufactura.getUnidad() != null?manufactura.getUnidad().getNombre():null,
                        manufactura.getNombre(),
                        manufactura.getPrecio(),
                        manufactura.getCosto(),
                        manufactura.getPrecio(),
                        1,
                        0,
                        manufactura.getPorcentaje(),
                        30);
                adaptador.add(ti);
                return true;
            }
            // precioRef is copied from the price the new line just stored, and the additional
            // prices come from the product JSON.
            TransaccionItem ti = new TransaccionItem(
                    -1,
                    producto.getId(),
                    producto.getClave(),
                    producto.getUnidad() != null?producto.getUnidad().getNombre():null,
                    producto.getNombre(),
                    producto.getCosto(),
                    producto.getCostoPromedio(),
                    producto.getPrecio(),
                    1,
                    0,
                    0,
                    producto.getPrototipo());
            ti.setPrecioRef(ti.getPrecio());
            ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
            adaptador.add(ti);
            return true;
        }

        // Purchase-order lines from products or materiaPrima get no precioRef or additional
        // prices; for type 20 the cost is edited by free entry, which doesn't use them.
        if (producto == null) {
            producto = materiaPrimaByCategoriaModal.searchProducto(codigo);
            if (producto == null) {
                if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n%s",codigo,
                            getString(R.string.no_encontro).toUpperCase()),true);
                }
                else if (escannerExternoModal.isShowing())
                    escannerExternoModal.setTextInfo(String.format("%s : %s", codigo, getString(R.string.no_encontro)),true);

                return false;
            }

            TransaccionItem ti = new TransaccionItem(
                    -1,
                    producto.getId(),
                    producto.getClave(),
                    producto.getUnidad() != null?producto.getUnidad().getNombre():null,
                    producto.getNombre(),
                    producto.getCosto(),
                    producto.getCostoPromedio(),
                    producto.getPrecio(),
                    1,
                    0,
                    0,
                    producto.getPrototipo());
            adaptador.add(ti);
            return true;
        }
        TransaccionItem ti = new TransaccionItem(
                -1,
                producto.getId(),
                producto.getClave(),
                producto.getUnidad() != null?producto.getUnidad().getNombre():null,
                producto.getNombre(),
                producto.getCosto(),
                producto.getCostoPromedio(),
                producto.getPrecio(),
                1,
                0,
                0,
                producto.getPrototipo());
        adaptador.add(ti);
        return true;
    }

    /**
     * Called by both ProductoByCategoriaModal instances, so products and materiaPrima arrive here.
     * It uses the same cost-or-price rule by type as the autocomplete path.
     */
    @Override
    public void SetOnSelectProducto(Producto producto) {
        double precioProducto;
        if (adaptador.tipoTransaccion == 20)
            precioProducto = producto.getCosto();
        else
            precioProducto = producto.getPrecio();
        TransaccionItem ti = new TransaccionItem(
                -1,
                producto.getId(),
                producto.getClave(),
                producto.getUnidad() == null?null:producto.getUnidad().getNombre(),
                producto.getNombre(),
                precioProducto,
                producto.getCostoPromedio(),
                precioProducto,
                1,
                0,
                0,
                producto.getPrototipo());
        ti.setPrecioRef(producto.getPrecio());
        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
        adaptador.add(ti);
    }

    /**
     * Callback from the manufactura picker: one unit at the manufactura's price, with its
     * porcentaje and prototype 30.
     */
    @Override
    public void SetOnSelectProducto(Manufactura manufactura) {
        TransaccionItem ti = new TransaccionItem(
                -1,
                manufactura.getId(),
                manufactura.getClave(),
                manufactura.getUnidad() == null?null:manufactura.getUnidad().getNombre(),
                manufactura.getNombre(),
                manufactura.getPrecio(),
                manufactura.getCosto(),
                manufactura.getPrecio(),
                1,
                0,
                manufactura.getPorcentaje(),
                30);
        adaptador.add(ti);
    }

    /**
     * Only Servicio instances become lines; any other Item from this modal is ignored.
     */
    @Override
    public void SetOnSelectItem(Item item) {
        if (item instanceof Servicio) {
            Servicio servicio = (Servicio) item;
            TransaccionItem ti = new TransaccionItem(
                    -1,
                    servicio.getId(),
                    servicio.getClave(),
                    null,
                    servicio.getNombre(),
                    servicio.getPrecio(),
                    servicio.getCosto(),
                    servicio.getPrecio(),
                    1,
                    0,
                    0,
                    20);
            ti.setPrecioRef(servicio.getPrecio());
            ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
            adaptador.add(ti);
        }
    }

    /**
     * Callback from the in-app camera reader. An empty key is rejected without a lookup, and the
     * return value tells the reader whether the code was found.
     */
    @Override
    public boolean resultScanListener(String key) {
        if (ValidarInput.isEmpty(key)) {
            return false;
        }

        return searchItemScanner(key);
    }


    /**
     * Checks the Cotizacion, stores it and decides where the screen goes next. The checks run in
     * order: at least one line; type 10 or 20 (any other type closes the screen); a provider for
     * purchase orders; a client or temporary client name for quotations.
     */
    private void save() {

        Cotizacion cotizacion = adaptador.getCotizacion();
        if (cotizacion.getItems().size() < 1) {
            Mensaje.alert(activity,R.string.campos_obligatorios,null);
            return;
        }
        if (cotizacion.getTipo() != 20 && cotizacion.getTipo() != 10) {
            Mensaje.alert(activity,R.string.error_guardar,null);
            activity.finish();
            return;
        }
        if (cotizacion.getTipo() == 20 && cotizacion.getProveedor() == null) {
            Mensaje.alert(activity,
                    String.format("%s %s",getString(R.string.proveedor),getString(R.string.obligatorio)),
                    null);
            return;
        }
        if (cotizacion.getTipo() == 10
                && cotizacion.getCliente() == null
                && cotizacion.getClienteTemp() == null) {
            Mensaje.alert(activity,
                    String.format("%s %s",getString(R.string.cliente),getString(R.string.obligatorio)),
                    null);
            return;
        }

        // clean() builds every new Cotizacion with id -1, so any other id means an already-stored
        // one is being edited.
        boolean isEditar = cotizacion.getId() != -1;

        // Seller mode saves through saveVendedor. A new record opens the success modal prefilled
        // with the client's email when it has one.
        if (userModo == AppConfig.VENDEDOR_MODO) {
            if (cotizacion.saveVendedor(activity)) {
                // clean() puts a new blank Cotizacion into the adapter. The local variable still
                // points to the saved object, which is the one put into the result intent or shown
                // in the success modal.
                adaptador.clean();
                // When editing, the updated Cotizacion goes back to the caller as RESULT_OK and
                // the screen closes. A new record stays open on a blank form behind the success
                // modal.
                if (isEditar) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("cotizacion",cotizacion);
                    activity.setResult(Activity.RESULT_OK,resultIntent);
                    activity.finish();
                } else {
                    succesTransaccionModal.show(activity, cotizacion);
                    String correo = null;
                    if (cotizacion.getCliente() != null && !ValidarInput.isEmpty(cotizacion.getCliente().getCorreo())) {
                        correo = cotizacion.getCliente().getCorreo();
                    }
                    succesTransaccionModal.setCorreo(correo);
                }
            } else {
                Mensaje.alert(activity,R.string.error_guardar,null);
            }
            return;
        }

        // Normal save. The success modal gets the provider's email for purchase orders and the
        // client's for quotations, or null when it is missing or empty.
        if (cotizacion.save(activity)) {
            adaptador.clean();
            if (isEditar) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("cotizacion",cotizacion);
                activity.setResult(Activity.RESULT_OK,resultIntent);
                activity.finish();
            } else {
                succesTransaccionModal.show(activity, cotizacion);
                if (cotizacion.getTipo() == 20) {
                    String correo = null;
                    if (cotizacion.getProveedor() != null && !ValidarInput.isEmpty(cotizacion.getProveedor().getCorreo())) {
                        correo = cotizacion.getProveedor().getCorreo();
                    }
                    succesTransaccionModal.setCorreo(correo);
                } else {
                    String correo = null;
                    if (cotizacion.getCliente() != null && !ValidarInput.isEmpty(cotizacion.getCliente().getCorreo())) {
                        correo = cotizacion.getCliente().getCorreo();
                    }
                    succesTransaccionModal.setCorreo(correo);
                }
            }
        } else {
            Mensaje.alert(activity,R.string.error_guardar,null);
        }
    }

    /**
     * Refreshes every catalog in an AsyncTask. onPreExecute runs on the main thread: it reads the
     * interface preference, swaps the search and control containers and shows the progress dialog.
     * doInBackground fills the modals and, in text mode, the autocomplete list, and onPostExecute
     * closes the dialog. It is started from onViewStateRestored and from both interface radio
     * buttons.
     */
    private void loadInfoItems() {
        new AsyncTask<Void, Void, Void>() {
            // Captured in onPreExecute so the background work and the visible container follow the
            // same preference even if it changes during the run.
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
                // Seller mode reads everything from the stored seller JSON. Its "producto",
                // "manufactura", "servicio" and "impuesto" members each hold a JSON string that is
                // parsed a second time. When nothing is stored, the task ends without touching the
                // modals.
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    // Seller mode: catalog comes from the stored seller JSON
                    Gson gson = new Gson();
                    String infoJsonItem = AppConfig.getInfoVendedor(activity);
                    if (infoJsonItem == null) {
                        return null;
                    }
                    JsonObject listas = gson.fromJson(infoJsonItem, JsonObject.class);
                    // The tax is cleared before parsing and only set again from the "impuesto"
                    // member near the end.
                    impuestoModal.setImpuesto(null);

                    // Each seller list is built only while the modal's list is still null. Later
                    // runs reuse the first parse and only redo the tax, the autocomplete list and
                    // the line reference prices.
                    if (productoByCategoriaModal.list == null) {
                        ItemVendedor[] productos = gson.fromJson(listas.get("producto").getAsString(), ItemVendedor[].class);

                        // Groups products by category id, using 0 for products without one, and
                        // creates each group the first time its id appears. Example: A (category
                        // 3), B (none), C (category 3) give two groups: 3 holding A and C, and 0
                        // named sin_categoria holding B.
                        HashMap<Long, CategoriaProducto> map = new HashMap<>();

                        for (ItemVendedor iv : productos) {
                            CategoriaProducto categoria = map.get(iv.getCategoria() == null ? 0 : iv.getCategoria().getId());
                            if (categoria == null) {
                                if (iv.getCategoria() == null) {
                                    categoria = new CategoriaProducto(0, getString(R.string.sin_categoria));
                                } else {
                                    categoria = new CategoriaProducto(iv.getCategoria().getId(), iv.getCategoria().getNombre());
                                }
                                // Every seller product is built with prototype 10 and fixed zero
                                // and one values in the other numeric positions, so the seller
                                // catalog never has materiaPrima entries.
                                categoria.setProductos(new ArrayList<>());
                                categoria.getProductos().add(new Producto(
                                        iv.getId(),
                                        iv.getClave(),
                                        iv.getNombre(),
                                        0,
                                        0,
                                        iv.getPrecio(),
                                        iv.getPrecios(),
                                        iv.getInfo(),
                                        1,
                                        iv.getUnidad(),
                                        iv.getCategoria(),
                                        0,0,
                                        10));
                                map.put(categoria.getId(), categoria);
                            } else {
                                categoria.getProductos().add(
                                        new Producto(
                                                iv.getId(),
                                                iv.getClave(),
                                                iv.getNombre(),
                                                0,
                                                0,
                                                iv.getPrecio(),
                                                iv.getPrecios(),
                                                iv.getInfo(),
                                                1,
                                                iv.getUnidad(),
                                                iv.getCategoria(),
                                                0,0,
                                                10));
                            }
                        }

                        // An empty map gives a null list rather than an empty one. Groups are
                        // sorted by name, but products inside a group keep the order of the JSON
                        // array.
                        List<CategoriaProducto> result = map.size() == 0 ? null : new ArrayList<>(map.values());
                        if (result != null) {
                            Collections.sort(result, (cp, t1) -> cp.getNombre().compareTo(t1.getNombre()));
                        }
                        productoByCategoriaModal.update(result);

                    }

                    if (manufacturaByCategoriaModal.list == null) {
                        ItemVendedor[] items = gson.fromJson(listas.get("manufactura").getAsString(), ItemVendedor[].class);

                        HashMap<Long, CategoriaManufactura> map = new HashMap<>();
                        CategoriaManufactura categoria;

                        for (ItemVendedor iv : items) {
                            // A seller manufactura with no itemsExtra is skipped. The others keep
                            // those extras as their components through setItems.
                            if (iv.getItemsExtra() == null || iv.getItemsExtra().size() < 1) {
                                continue;
                            }
                            categoria = map.get(iv.getCategoria() == null ? 0 : iv.getCategoria().getId());
                            if (categoria == null) {
                                if (iv.getCategoria() == null) {
                                    categoria = new CategoriaManufactura(0, getString(R.string.sin_categoria));
                                } else {
                                    categoria = new CategoriaManufactura(iv.getCategoria().getId(), iv.getCategoria().getNombre());
                                }
                                categoria.setProductos(new ArrayList<>());
                                Manufactura manufactura = new Manufactura(
                                        iv.getId(),
                                        iv.getClave(),
                                        1,
                                        iv.getNombre(),
                                        iv.getPorentaje(),
                                        iv.getInfo(),
                                        iv.getUnidad(),
                                        iv.getCategoria(),
                                        0,0,
                                        iv.getPrecio());
                                manufactura.setItems(iv.getItemsExtra());
                                categoria.getProductos().add(manufactura);
                                map.put(categoria.getId(), categoria);
                            } else {
                                Manufactura manufactura = new Manufactura(
                                        iv.getId(),
                                        iv.getClave(),
                                        1,
                                        iv.getNombre(),
                                        iv.getPorentaje(),
                                        iv.getInfo(),
                                        iv.getUnidad(),
                                        iv.getCategoria(),
                                        0,0,
                                        iv.getPrecio());
                                manufactura.setItems(iv.getItemsExtra());
                                categoria.getProductos().add(manufactura);
                            }
                        }

                        List<CategoriaManufactura> result;

                        result = map.size() == 0 ? null : new ArrayList<>(map.values());
                        if (result != null) {
                            Collections.sort(result, (cm, t1) -> cm.getNombre().compareTo(t1.getNombre()));
                        }
                        manufacturaByCategoriaModal.update(result);
                    }

                    // Seller services form one flat list without categories, each built with the
                    // same fixed numeric values.
                    if (servicioModal.adaptador.items == null) {
                        ItemVendedor[] items = gson.fromJson(listas.get("servicio").getAsString(), ItemVendedor[].class);
                        List<Item> result = new ArrayList<>();
                        for (ItemVendedor iv : items) {
                            result.add(new Servicio(
                                    iv.getId(),
                                    iv.getClave(),
                                    1,
                                    iv.getNombre(),
                                    0,
                                    iv.getPrecio(),
                                    iv.getPrecios(),
                                    iv.getInfo()));
                        }
                        servicioModal.update(result);
                    }
                    impuestoModal.setImpuesto(gson.fromJson(listas.get("impuesto").getAsString(), Impuesto.class));

                    // In text mode the three catalogs are flattened into one list for the
                    // autocomplete box: products, then manufacturas, then services.
                    if (interfazText) {
                        List<Item> items = new ArrayList<>();
                        if (productoByCategoriaModal.list != null) {
                            for (CategoriaProducto c : productoByCategoriaModal.list) {
                                items.addAll(c.getProductos());
                            }
                        }

                        if (manufacturaByCategoriaModal.list != null) {
                            for (CategoriaManufactura c : manufacturaByCategoriaModal.list) {
                                items.addAll(c.getProductos());
                            }
                        }
                        if (servicioModal.adaptador.items != null) {
                            items.addAll(servicioModal.adaptador.items);
                        }
                        ((AutoCompleteItemAdapter) txtSearch.getAdapter()).update(items);
                    }

                    // Lines already in the cotizacion (edited or restored) get precioRef and
                    // additional prices again from the freshly loaded catalog, so the price
                    // dialogs work for them. Only prototypes 10 and 20 are refreshed, and lines
                    // whose item is no longer in the catalog are left as they are.
                    if (adaptador.cotizacion != null) {
                        for (TransaccionItem ti : adaptador.cotizacion.getItems()) {
                            switch (ti.getPrototipo()) {
                                case 10:
                                    Producto producto = productoByCategoriaModal.searchProducto(ti.getItem());
                                    if (producto != null) {
                                        ti.setPrecioRef(producto.getPrecio());
                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                                    }
                                    break;
                                case 20:
                                    Servicio servicio = (Servicio) servicioModal.searchItem(ti.getItem());
                                    if (servicio != null) {
                                        ti.setPrecioRef(servicio.getPrecio());
                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                                    }
                                    break;
                            }
                        }
                    }

                    return null;
                }

                // Outside seller mode the catalogs are always queried again. Products of prototype
                // 10 are loaded first, each category's products sorted by name.
                List<CategoriaProducto> categoriaProductos = CategoriaProducto.getAll(activity,10);
                if (categoriaProductos != null) {
                    for (CategoriaProducto lc : categoriaProductos) {
                        Collections.sort(lc.getProductos(), (producto, producto2) -> producto.getNombre().compareTo(producto2.getNombre()));
                    }
                }
                productoByCategoriaModal.update(categoriaProductos);

                // A purchase order also loads materiaPrima (prototype 15). Any other type loads
                // manufacturas and services instead and refreshes the reference prices of existing
                // lines the same way the seller branch does.
                if (adaptador.getCotizacion().getTipo() == 20) {
                    categoriaProductos = CategoriaProducto.getAll(activity,15);
                    if (categoriaProductos != null) {
                        for (CategoriaProducto lc : categoriaProductos) {
                            Collections.sort(lc.getProductos(), (producto, producto2) -> producto.getNombre().compareTo(producto2.getNombre()));
                        }
                    }
                    materiaPrimaByCategoriaModal.update(categoriaProductos);
                } else {
                    List<CategoriaManufactura> categoriaManufacturas = CategoriaManufactura.getAllItems(activity);

                    if (categoriaManufacturas != null) {
                        for (CategoriaManufactura c : categoriaManufacturas) {
                            Collections.sort(c.getProductos(), (manufactura, manufactura2) -> manufactura.getNombre().compareTo(manufactura2.getNombre()));
                        }
                    }
                    manufacturaByCategoriaModal.update(categoriaManufacturas);

                    List<Servicio> servicios = Servicio.getAll(activity,1);
                    servicioModal.update(servicios == null?null:new ArrayList<>(servicios));

                    if (adaptador.cotizacion != null) {
                        for (TransaccionItem ti : adaptador.cotizacion.getItems()) {
                            switch (ti.getPrototipo()) {
                                case 10:
                                    Producto producto = productoByCategoriaModal.searchProducto(ti.getItem());
                                    if (producto != null) {
                                        ti.setPrecioRef(producto.getPrecio());
                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                                    }
                                    break;
                                case 20:
                                    Servicio servicio = (Servicio) servicioModal.searchItem(ti.getItem());
                                    if (servicio != null) {
                                        ti.setPrecioRef(servicio.getPrecio());
                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                                    }
                                    break;
                            }
                        }
                    }
                }

                // Same flattening as in seller mode: in text mode the autocomplete list gets
                // everything now held by the product, manufactura and service modals.
                if (interfazText) {
                    List<Item> items = new ArrayList<>();
                    if (productoByCategoriaModal.list != null) {
                        for (CategoriaProducto c : productoByCategoriaModal.list) {
                            items.addAll(c.getProductos());
                        }
                    }

                    if (manufacturaByCategoriaModal.list != null) {
                        for (CategoriaManufactura c : manufacturaByCategoriaModal.list) {
                            items.addAll(c.getProductos());
                        }
                    }
                    if (servicioModal.adaptador.items != null) {
                        items.addAll(servicioModal.adaptador.items);
                    }
                    ((AutoCompleteItemAdapter) txtSearch.getAdapter()).update(items);
                }

                return null;
            }

            // Closes the progress dialog that onPreExecute opened.
            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
            }
        }.execute();
    }

    /**
     * Clean and done are always added. The web-order item appears only for a new quotation outside
     * seller mode: when a Cotizacion was passed, reading that key as an int gives the default 0,
     * so editing never shows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(
                Menu.NONE,
                CLEAN_ITEM,
                CLEAN_ITEM,
                "")
                .setIcon(R.drawable.outline_cleaning_services_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        menu.add(
                Menu.NONE,
                DONE_ITEM,
                DONE_ITEM,
                "")
                .setIcon(R.drawable.ic_done_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        if (getArguments() != null
                && getArguments().getInt("cotizacion",0) == 10
                && userModo != AppConfig.VENDEDOR_MODO) {
            menu.add(
                    Menu.NONE,
                    WEB_ITEM,
                    WEB_ITEM,
                    "")
                    .setIcon(R.drawable.web_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Runs the menu actions; every case then falls through to the superclass call.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Opens a multi-line text box of up to 6000 characters for pasted order text, then
            // rebuilds the lines from it.
            case WEB_ITEM:
                simpleTextoModal.setTextNormal();
                simpleTextoModal.setLines(8);
                simpleTextoModal.setHint(getString(R.string.text_orden_whats));
                simpleTextoModal.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
                simpleTextoModal.setTextLenght(6000);
                simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String text) {
                        // Order lines are separated by '*', each as "cantidad->nombre:...:clave"
                        String[] array = text.split("\\*");
                        // Text without any '*' is rejected as a whole. Otherwise the current lines
                        // are cleared before parsing, so the pasted order replaces them, and the
                        // piece before the first '*' is never read because the loop starts at 1.
                        if (array.length > 1) {
                            adaptador.clean();
                            Item i;
                            TransaccionItem ti;
                            StringBuilder textEror = new StringBuilder();
                            for (int j = 1;j < array.length;j++) {
                                text = array[j];
                                try {
                                    // Trace: the piece "2->Cafe:x:AB1 " is split on "->" into "2"
                                    // and "Cafe:x:AB1 ". The right side is split on ':', the name
                                    // is "Cafe" and the key is "AB1". A piece with fewer than
                                    // three ':' fields throws at index 2 and ends up in the error
                                    // text through the catch.
                                    if (text.contains("->") && text.contains(":")) {
                                        String[] producto = text.split("->");
                                        if (ValidarInput.isNumberParse(producto[0])) {
                                            double cantidad = Double.parseDouble(producto[0]);
                                            producto = producto[1].split(":");
                                            String nombre = producto[0].trim();
                                            String clave = producto[2].trim();

                                            // Lookup order: by key in products, manufacturas and
                                            // services, then by name in the same order, and the
                                            // first hit wins. The materiaPrima list is not
                                            // searched here.
                                            i = productoByCategoriaModal.searchProducto(clave);
                                            if (i == null) {
                                                i = manufacturaByCategoriaModal.searchKey(clave);
                                            }
                                            if (i == null) {
                                                i = servicioModal.searchKey(clave);
                                            }
                                            if (i == null) {
                                                i = productoByCategoriaModal.searchProductoName(nombre);
                                            }
                                            if (i == null) {
                                                i = manufacturaByCategoriaModal.searchName(nombre);
                                            }
                                            if (i == null) {
                                                i = servicioModal.searchName(nombre);
                                            }
                                            if (i == null) {
                                                textEror.append(text).append("\n");
                                            } else {
                                                switch (i.getPrototipo()) {
                                                    case 10:
                                                        Producto p = (Producto) i;
                                                        // The pasted quantity goes into the new line. add()
                                                        // merges by item id, so a second pasted line for an
                                                        // item already in the list raises its quantity by
                                                        // one, not by that line's amount.
                                                        ti = new TransaccionItem(
                                                                -1,
                                                                p.getId(),
                                                                p.getClave(),
                                                                p.getUnidad() == null?null:p.getUnidad().getNombre(),
                                                                p.getNombre(),
                                                                p.getCosto(),
                                                                p.getCostoPromedio(),
                                                                p.getPrecio(),
                                                                cantidad,
                                                                0,
                                                                0,
                                                                p.getPrototipo());
                                                        ti.setPrecioRef(p.getPrecio());
                                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(p.getPreciosAdicionalJson()));
                                                        adaptador.add(ti);
                                                        break;
                                                    case 20:
                                                        Servicio s = (Servicio) i;
                                                        ti = new TransaccionItem(
                                                                -1,
                                                                s.getId(),
                                                                s.getClave(),
                                                                null,
                                                                s.getNombre(),
                                                                s.getPrecio(),
                                                                s.getCosto(),
                                                                s.getPrecio(),
                                                                cantidad,
                                                                0,
                                                                0,
                                                                20);
                                                        ti.setPrecioRef(s.getPrecio());
                                                        ti.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(s.getPreciosAdicionalJson()));
                                                        adaptador.add(ti);
                                                        break;
                                                    case 30:
                                                        Manufactura m = (Manufactura) i;
                                                        ti = new TransaccionItem(
                                                                -1,
                                                                m.getId(),
                                                                m.getClave(),
                                                                m.getUnidad() == null?null:m.getUnidad().getNombre(),
                                                                m.getNombre(),
                                                                m.getPrecio(),
                                                                m.getCosto(),
                                                                m.getPrecio(),
                                                                cantidad,
                                                                0,
                                                                m.getPorcentaje(),
                                                                30);
                                                        adaptador.add(ti);
                                                        break;
                                                }
                                            }
                                        } else {
                                            textEror.append(text).append("\n");
                                        }
                                    } else {
                                        textEror.append(text).append("\n");
                                    }
                                } catch (Exception e) {
                                    // Any exception from a piece only marks that piece as failed;
                                    // the loop goes on with the rest.
                                    textEror.append(text).append("\n");
                                    e.printStackTrace();
                                }
                            }
                            // All failed pieces are reported in one alert once every piece has
                            // been tried; lines that were added stay in the list.
                            if (!ValidarInput.isEmpty(textEror.toString())) {
                                Mensaje.alert(activity, String.format("%s:\n%s",
                                        getString(R.string.error_cargar_info),
                                        textEror.toString()),
                                        null);
                            }
                        } else {
                            Mensaje.alert(activity, R.string.error_cargar_info, null);
                        }
                    }
                });
                break;
            case CLEAN_ITEM:
                // An empty list gets a message instead of a pointless confirmation. After
                // confirmation, clean() also drops the client, provider, discount and info, not
                // just the lines.
                if (adaptador.getCotizacion().getItems().size() < 1) {
                    Mensaje.alert(activity,R.string.no_agregado_items,null);
                    return true;
                }
                Mensaje.confirm(activity,
                        getString(R.string.eliminar),
                        null,
                        (dialogInterface, i) -> adaptador.clean(),
                        null);
                break;
            case DONE_ITEM:
                // The same empty-list guard as save(), checked here so the alert wording is the
                // one about no items being added.
                if (adaptador.getCotizacion().getItems().size() < 1) {
                    Mensaje.alert(activity,R.string.no_agregado_items,null);
                    return true;
                }
                save();
                break;
            // Up navigation closes the screen without saving or asking.
            case android.R.id.home:
                activity.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Owns the Cotizacion and shows it as rows 0 to size-1 for the lines and one footer row at
     * index size. That is why every change that affects totals, client or date ends with
     * notifyItemChanged(items.size()). It also acts as the date-picker and quantity-modal
     * callback.
     */
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements DatePickerDialog.OnDateSetListener, NumberIncrementModal.ListenerNumberIncrement {
        /**
         * View-type ids returned by getItemViewType: ITEM_TIPO for line rows and TOTAL_TIPO for
         * the footer.
         */
        private final int ITEM_TIPO = 1,TOTAL_TIPO = 2;
        /**
         * One listener is shared by every line row and the footer. Line controls carry their row
         * position as a view tag, set again in onBindViewHolder, so recycled holders always point
         * to the current line.
         */
        private final View.OnClickListener onClickListener;
        /**
         * One date picker, reused for every expiry change, whose minimum date is the start of
         * today.
         */
        private final DatePickerDialog datePickerDialog;
        /**
         * Today's date in the same getFormatDate format as the footer label, kept so the footer
         * can paint an expiry of today in red.
         */
        private String fechaHoy;
        private Cotizacion cotizacion;
        /**
         * Mirrors the cotizacion's type. clean() passes it to each new blank Cotizacion, so the
         * type survives clearing and saving.
         */
        private int tipoTransaccion;

        /**
         * Reads the row position from the modal's tag. A missing tag or a non-positive quantity is
         * ignored; otherwise the quantity is rounded with getDoubleFormat, and the row and the
         * footer are redrawn.
         */
        @Override
        public void doneNumberIncrement(double cantidad) {
            Integer position = numberIncrementModal.getTag();
            if (position == null || cantidad <= 0) {
                return;
            }
            cotizacion.getItems().get(position).setCantidad(numeroFormato.getDoubleFormat(cantidad));
            notifyItemChanged(position);
            notifyItemChanged(cotizacion.getItems().size());
        }

        /**
         * Builds the shared click listener, then calls clean() to create the first blank
         * Cotizacion, which needs activity, impuestoModal and contentHint to be ready. Finally
         * sets up the date picker.
         */
        private Adaptador() {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    int id = view.getId();
                    // Any tap in the list clears and unfocuses a visible search box, so a
                    // half-typed search doesn't linger.
                    if (txtSearch.getVisibility() == View.VISIBLE) {
                        txtSearch.getText().clear();
                        txtSearch.clearFocus();
                    }
                    if (id == R.id.btnRemove) {
                        remove((int) view.getTag());
                    } else if (id == R.id.btnInfo) {
                        // Opens the info modal, then looks up the full catalog item in the modal
                        // that matches the line's prototype; the item is passed on only when one
                        // is found.
                        infoItemModal.show();
                        int position = (int) view.getTag();
                        final TransaccionItem item = cotizacion.getItems().get(position);
                        Item i = null;
                        switch (item.getPrototipo()) {
                            case 10:
                                i = productoByCategoriaModal.searchProducto(item.getItem());
                                break;
                            case 15:
                                i = materiaPrimaByCategoriaModal.searchProducto(item.getItem());
                                break;
                            case 20:
                                i = servicioModal.searchItem(item.getItem());
                                break;
                            case 30:
                                i = manufacturaByCategoriaModal.searchManuafactura(item.getItem());
                                break;
                        }
                        if (i != null) {
                            infoItemModal.show(i);
                        }
                    } else if (id == R.id.labCantidad) {
                        // The position goes into the modal's tag so doneNumberIncrement knows
                        // which line to change when the user confirms.
                        int position = (int) view.getTag();
                        TransaccionItem item = cotizacion.getItems().get(position);
                        numberIncrementModal.setTag(position);
                        numberIncrementModal.show(item.getCantidad(),Adaptador.this);
                    } else if (id == R.id.labCosto) {
                        final int position = (int) view.getTag();
                        final TransaccionItem item = cotizacion.getItems().get(position);
                        // Purchase orders allow a free numeric cost. Text that doesn't parse as a
                        // number is ignored, and valid input is rounded with getDoubleFormat
                        // before the row and the footer are redrawn.
                        if (tipoTransaccion == 20) {
                            simpleTextoModal.setTextMax();
                            simpleTextoModal.setLines(1);
                            simpleTextoModal.setHint(getString(R.string.costo));
                            simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                            simpleTextoModal.show(numeroFormato.formato(item.getPrecio()), new SimpleTextoModal.OnTextDone() {
                                @Override
                                public void setOnTextDone(String text) {
                                    if (ValidarInput.isNumberParse(text)) {
                                        double precio = Double.parseDouble(text);
                                        item.setPrecio(numeroFormato.getDoubleFormat(precio));
                                        notifyItemChanged(position);
                                        notifyItemChanged(cotizacion.getItems().size());
                                    }
                                }
                            });
                        } else {
                            // When an access password is set and price editing is locked, no free
                            // entry is allowed: the user can only pick the base price or one of
                            // the line's additional prices. Manufactura lines and lines without
                            // additional prices get an alert instead.
                            if (!ValidarInput.isEmpty(AppConfig.getPasswordAcceso(activity)) && AppConfig.getBloquearEditarPrecioVenta(activity)) {
                                // Price editing is locked: only the base or additional prices can be chosen
                                if (item.getPrototipo() == 30) {
                                    Mensaje.alert(activity,R.string.sin_precios_adicionales_2,null);
                                    return;
                                }
                                final List<PrecioAdicional> preciosAdicionals = item.getPrecioAdicionals();
                                if (preciosAdicionals == null || preciosAdicionals.size() == 0) {
                                    Mensaje.alert(activity,R.string.sin_precios_adicionales, null);
                                    return;
                                }
                                // The base is precioRef when present, else the current price, so
                                // repeated picks are worked out from the same base and don't build
                                // on each other. Example: with base 50, a fixed extra of 5 gives
                                // 55; choosing a 1.2 multiplier next gives 60, not 66.
                                final double precioOriginal = item.getPrecioRef() == null ? item.getPrecio() : item.getPrecioRef();
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                builder.setTitle(R.string.precios);
                                // Entry 0 is the base price, and entry i+1 stands for
                                // preciosAdicionals[i]; the click handler undoes the shift with
                                // which - 1.
                                String[] list = new String[preciosAdicionals.size() + 1];
                                list[0] = String.format("%s\n\r%s%s",getString(R.string.precio),moneda,numeroFormato.formatoShow(precioOriginal));
                                PrecioAdicional pa;
                                for (int i = 0; i < preciosAdicionals.size(); i++) {
                                    pa = preciosAdicionals.get(i);
                                    // A fixed additional price adds getPorcentaje as an amount,
                                    // while any other multiplies by getPorcentajeDecimal. The list
                                    // text and the chosen value use the same rule.
                                    if (pa.isFijo()) {
                                        list[i + 1] = String.format("%s\n\r%s%s",
                                                ValidarInput.isEmpty(pa.getAlias()) ? getString(R.string.sin_alias) : pa.getAlias(),
                                                moneda,
                                                numeroFormato.formatoShow(precioOriginal + pa.getPorcentaje()));
                                    } else {
                                        list[i + 1] = String.format("%s\n\r%s%s",
                                                ValidarInput.isEmpty(pa.getAlias()) ? getString(R.string.sin_alias) : pa.getAlias(),
                                                moneda,
                                                numeroFormato.formatoShow(precioOriginal * pa.getPorcentajeDecimal()));
                                    }
                                }
                                builder.setItems(list, (dialog, which) -> {
                                    if (which == 0) {
                                        item.setPrecio(precioOriginal);
                                        notifyItemChanged(position);
                                        notifyItemChanged(cotizacion.getItems().size());
                                    } else {
                                        PrecioAdicional pa1 = preciosAdicionals.get(which - 1);
                                        if (pa1.isFijo()) {
                                            item.setPrecio(numeroFormato.getDoubleFormat(precioOriginal + pa1.getPorcentaje()));
                                        } else {
                                            item.setPrecio(numeroFormato.getDoubleFormat(precioOriginal * pa1.getPorcentajeDecimal()));
                                        }
                                        notifyItemChanged(position);
                                        notifyItemChanged(cotizacion.getItems().size());
                                    }
                                });
                                builder.create().show();
                            } else {
                                // In unlocked mode manufactura lines are still refused. Other
                                // lines open PrecioEditTransaccionModal, which returns either a
                                // free price or an additional price.
                                if (item.getPrototipo() == 30) {
                                    Mensaje.alert(activity,R.string.sin_precios_adicionales_2,null);
                                    return;
                                }
                                precioEditTransaccionModal.show(item, new PrecioEditTransaccionModal.ListenerPrecioEditTransaccion() {
                                    @Override
                                    public void resultPrecioEditTransaccion(double precio) {
                                        item.setPrecio(precio);
                                        notifyItemChanged(position);
                                        notifyItemChanged(cotizacion.getItems().size());
                                    }

                                    // An additional price is applied to precioRef with the same
                                    // fixed-or-multiplier rule as the locked dialog, then rounded.
                                    @Override
                                    public void resultPrecioEditTransaccion(PrecioAdicional pa) {
                                        if (pa.isFijo()) {
                                            item.setPrecio(numeroFormato.getDoubleFormat(item.getPrecioRef() + pa.getPorcentaje()));
                                        } else {
                                            item.setPrecio(numeroFormato.getDoubleFormat(pa.getPorcentajeDecimal() * item.getPrecioRef()));
                                        }
                                        notifyItemChanged(position);
                                        notifyItemChanged(cotizacion.getItems().size());
                                    }
                                });
                            }
                        }
                    } else if (id == R.id.btnEditImpuesto) {
                        // The chosen tax replaces the cotizacion's tax; only the footer depends on
                        // it.
                        impuestoModal.show(impuesto -> {
                            cotizacion.setImpuesto(impuesto);
                            notifyItemChanged(cotizacion.getItems().size());
                        });
                    } else if (id == R.id.checkImpuesto) {
                        // The checkbox has already toggled when this runs. Checking with no stored
                        // tax unchecks it at once and opens the tax modal; it is checked again
                        // only after a tax is picked. The active flag is saved so clean() starts
                        // new cotizaciones with or without tax to match.
                        final CheckBox checkBox = (CheckBox) view;
                        if (checkBox.isChecked()) {
                            Impuesto i = impuestoModal.getImpuesto();
                            if (i == null) {
                                checkBox.setChecked(false);
                                impuestoModal.show(impuesto -> {
                                    AppConfig.setImpuestoActive(activity, true);
                                    checkBox.setChecked(true);
                                    cotizacion.setImpuesto(impuesto);
                                    notifyItemChanged(cotizacion.getItems().size());
                                });
                            } else {
                                AppConfig.setImpuestoActive(activity, true);
                                cotizacion.setImpuesto(i);
                                notifyItemChanged(cotizacion.getItems().size());
                            }
                        } else {
                            // Unchecking removes the tax from this cotizacion and turns the saved
                            // flag off for the next clean().
                            AppConfig.setImpuestoActive(activity, false);
                            cotizacion.setImpuesto(null);
                            notifyItemChanged(cotizacion.getItems().size());
                        }
                    } else if (id == R.id.labFecha) {
                        // The picker starts at the current expiry, or at today when the stored
                        // text can't be parsed.
                        Calendar calendar = Calendar.getInstance();
                        Date date = fechaFormato.getDateFormatoSimple(cotizacion.getFechaCaducidad());
                        if (date != null) {
                            calendar.setTime(date);
                        }
                        datePickerDialog.getDatePicker().updateDate(
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.show();
                    } else if (id == R.id.labPersona) {
                        // Purchase orders pick a provider and quotations a client; the import
                        // choices in either modal hand off to IntentComun.importContact.
                        if (cotizacion.getTipo() == 20) {
                            proveedorModal.show(new ProveedorModal.SetProveedorResult() {
                                @Override
                                public void selectProveedor(Proveedor proveedor) {
                                    cotizacion.setProveedor(proveedor);
                                    notifyItemChanged(cotizacion.getItems().size());
                                }

                                @Override
                                public void importContact() {
                                    IntentComun.importContact(CotizacionAdd.this);
                                }
                            });
                        } else {
                            clienteModal.show(new ClienteModal.SetClienteResult() {
                                @Override
                                public void selectCliente(Cliente cliente, boolean enLista) {
                                    // In seller mode a client with an empty referencia is kept
                                    // only as a temporary name, with no Cliente object. One picked
                                    // from the modal's list is set directly, and any other client
                                    // goes through addNewCliente for the duplicate check.
                                    if (userModo == AppConfig.VENDEDOR_MODO) {
                                        if (ValidarInput.isEmpty(cliente.getReferencia())) {
                                            cotizacion.setCliente(null);
                                            cotizacion.setClienteTemp(cliente.getNombre());
                                            notifyItemChanged(cotizacion.getItems().size());
                                        } else {
                                            if (enLista) {
                                                cotizacion.setCliente(cliente);
                                                cotizacion.setClienteTemp(null);
                                                notifyItemChanged(cotizacion.getItems().size());
                                            } else {
                                                CotizacionAdd.this.addNewCliente(cliente);
                                            }
                                        }
                                    } else {
                                        // Outside seller mode id 0 marks a client that isn't
                                        // registered, so only its name is kept as clienteTemp; the
                                        // other cases mirror the seller branch.
                                        if (cliente.getId() == 0) {
                                            cotizacion.setCliente(null);
                                            cotizacion.setClienteTemp(cliente.getNombre());
                                            notifyItemChanged(cotizacion.getItems().size());
                                        } else {
                                            if (enLista) {
                                                cotizacion.setCliente(cliente);
                                                cotizacion.setClienteTemp(null);
                                                notifyItemChanged(cotizacion.getItems().size());
                                            } else {
                                                CotizacionAdd.this.addNewCliente(cliente);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void importCliente() {
                                    IntentComun.importContact(CotizacionAdd.this);
                                }
                            });
                        }
                    } else if (id == R.id.labInfo) {
                        // Three-line free text with the length limit taken from resources;
                        // whatever the user confirms replaces the info.
                        simpleTextoModal.setTextNormal();
                        simpleTextoModal.setLines(3);
                        simpleTextoModal.setHint(getString(R.string.info_adicional));
                        simpleTextoModal.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                        simpleTextoModal.show(cotizacion.getInfo(), new SimpleTextoModal.OnTextDone() {
                            @Override
                            public void setOnTextDone(String text) {
                                cotizacion.setInfo(text);
                                notifyItemChanged(cotizacion.getItems().size());
                            }
                        });
                    } else if (id == R.id.btnRemovePersona) {
                        // The remove-person button clears only the provider; a client or temporary
                        // client name is left unchanged.
                        cotizacion.setProveedor(null);
                        notifyItemChanged(cotizacion.getItems().size());
                    } else if (id == R.id.labDescuento) {
                        // The line discount modal starts from the line's price and current
                        // discount. The first callback stores the new percentage and the second
                        // resets it to 0, and both redraw the row and the footer.
                        int position = (int) view.getTag();
                        final TransaccionItem item = cotizacion.getItems().get(position);
                        final int finalPosition = position;
                        precioPorcentajeModal.show(item.getPrecio(), item.getDescuento(), porcentajeDouble -> {
                            item.setDescuento(porcentajeDouble);
                            notifyItemChanged(finalPosition);
                            notifyItemChanged(cotizacion.getItems().size());
                        }, () -> {
                            item.setDescuento(0.0);
                            notifyItemChanged(finalPosition);
                            notifyItemChanged(cotizacion.getItems().size());
                        });
                    } else if (id == R.id.checkDescuento) {
                        // The footer checkbox is unchecked right away; the footer rebind checks it
                        // again only when getDescuento() ends up above 0. Cancelling the modal
                        // therefore leaves it unchecked.
                        CheckBox checkBox = (CheckBox) view;
                        if (checkBox.isChecked()) {
                            checkBox.setChecked(false);
                            double subTotal = cotizacion.getSubTotal();
                            precioPorcentajeModal.show(subTotal, cotizacion.getDescuento(), porcentaje -> {
                                cotizacion.setDescuento(porcentaje);
                                notifyItemChanged(cotizacion.getItems().size());
                            }, () -> {
                                cotizacion.setDescuento(0.0);
                                notifyItemChanged(cotizacion.getItems().size());
                            });
                        } else {
                            // Unchecking the footer box drops the whole-cotizacion discount.
                            cotizacion.setDescuento(0);
                            notifyItemChanged(cotizacion.getItems().size());
                        }
                    } else if (id == R.id.btnEditDescuento) {
                        // Edits the whole-cotizacion discount against the current subtotal without
                        // touching the checkbox; clearing it also hides the discount block on the
                        // next bind.
                        double subTotal = cotizacion.getSubTotal();
                        precioPorcentajeModal.show(subTotal, cotizacion.getDescuento(), porcentaje -> {
                            cotizacion.setDescuento(porcentaje);
                            notifyItemChanged(cotizacion.getItems().size());
                        }, () -> {
                            cotizacion.setDescuento(0.0);
                            notifyItemChanged(cotizacion.getItems().size());
                        });
                    } else if (id == R.id.btnHelpVencimiento) {
                        Mensaje.alert(activity, R.string.help_fecha_vencimiento, null);
                    } else if (id == R.id.btnMas) {
                        // Raises the quantity by one with no upper limit.
                        int posicion = (int) view.getTag();
                        TransaccionItem ti = cotizacion.getItems().get(posicion);
                        ti.setCantidad(ti.getCantidad() + 1);
                        notifyItemChanged(posicion);
                        notifyItemChanged(cotizacion.getItems().size());
                    } else if (id == R.id.btnMenos) {
                        int posicion = (int) view.getTag();
                        TransaccionItem ti = cotizacion.getItems().get(posicion);
                        // Lowers the quantity only while the result stays above 0. Example: 2.5
                        // becomes 1.5, but 1 and 0.5 are left unchanged; removing a line needs the
                        // remove button.
                        if ((ti.getCantidad() - 1)  > 0) {
                            ti.setCantidad(ti.getCantidad() - 1);
                            notifyItemChanged(posicion);
                            notifyItemChanged(cotizacion.getItems().size());
                        }
                    }
                }
            };
            // clean() runs before the date picker is built because it only needs the helpers and
            // views already set up by the fragment.
            clean();

            // fechaHoy is taken from this calendar before it is moved to midnight below.
            Calendar calendar = Calendar.getInstance();
            fechaHoy = fechaFormato.getFormatDate(calendar);
            datePickerDialog = new DatePickerDialog(
                    activity,
                    this,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));

            // Expiry date cannot be earlier than today
            calendar.set(Calendar.HOUR_OF_DAY,calendar.getMinimum(Calendar.HOUR_OF_DAY));
            // Moving the minimum to the very start of today keeps today selectable.
            calendar.set(Calendar.MINUTE,calendar.getMinimum(Calendar.MINUTE));
            calendar.set(Calendar.SECOND,calendar.getMinimum(Calendar.SECOND));
            calendar.set(Calendar.MILLISECOND,calendar.getMinimum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }

        /**
         * A null argument is ignored. Otherwise the type and the object are adopted and everything
         * is redrawn; the hint is hidden even when the passed cotizacion has no lines.
         */
        public void update(Cotizacion cotizacion) {
            if (cotizacion != null) {
                tipoTransaccion = cotizacion.getTipo();
                this.cotizacion = cotizacion;
                notifyDataSetChanged();
                contentHint.setVisibility(View.GONE);
            }
        }

        /**
         * Acts only while the picker view is shown. It starts from the current expiry, replaces
         * year, month and day, and sets hour, minute and second to zero before storing the result
         * in getFormatoSimple form and redrawing the footer.
         */
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            if (datePicker.isShown()) {
                Calendar calendar = Calendar.getInstance();
                Date date = fechaFormato.getDateFormatoSimple(cotizacion.getFechaCaducidad());
                if (date != null) {
                    calendar.setTime(date);
                }
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                cotizacion.setFechaCaducidad(fechaFormato.getFormatoSimple(calendar));
                notifyItemChanged(cotizacion.getItems().size());
            }
        }

        /**
         * Replaces the whole Cotizacion with a blank one: id -1, the creation date now, expiry
         * today at 00:00:00, and the tax only when the saved flag is on. The remaining fields
         * start at 0, an empty string, the current type and an empty list. Client, provider,
         * discount and info are therefore dropped too, and the hint is shown again.
         */
        private void clean() {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            String caducidad = fechaFormato.getFormatoSimple(calendar);
            calendar = Calendar.getInstance();
            cotizacion = new Cotizacion(
                    -1,
                    fechaFormato.getFormatoSimple(calendar),
                    caducidad,
                    AppConfig.getImpuestoActive(activity) ? impuestoModal.getImpuesto() : null,
                    0,
                    "",
                    tipoTransaccion,
                    new ArrayList<>());
            notifyDataSetChanged();
            contentHint.setVisibility(View.VISIBLE);
        }

        /**
         * Hides the hint and merges by item id. A new item is appended as a row. An item already
         * in the list gets its quantity raised by one, whatever quantity the passed line carries.
         * Example: item 7 at quantity 2, added again with quantity 5, ends at 3. The first showing
         * picker or scanner gets the name and new quantity as feedback.
         */
        public void add(TransaccionItem ti) {
            contentHint.setVisibility(View.GONE);
            int position = searchItem(cotizacion.getItems(),ti);
            if (position < 0) {
                cotizacion.getItems().add(ti);
                notifyItemInserted(cotizacion.getItems().size() - 1);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",ti.getNombre(),numeroFormato.formatoShow(ti.getCantidad())));
                } else if (materiaPrimaByCategoriaModal.isShowing()) {
                    materiaPrimaByCategoriaModal.setMarcador(String.format("%s: #%s",ti.getNombre(),numeroFormato.formatoShow(ti.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s",ti.getNombre(),numeroFormato.formatoShow(ti.getCantidad())),false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",ti.getNombre(),numeroFormato.formatoShow(ti.getCantidad())),false);
                }
            } else {
                TransaccionItem transaccionItem = cotizacion.getItems().get(position);
                transaccionItem.setCantidad(transaccionItem.getCantidad() + 1);
                if (productoByCategoriaModal.isShowing()) {
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (materiaPrimaByCategoriaModal.isShowing()) {
                    materiaPrimaByCategoriaModal.setMarcador(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())));
                } else if (lectorModal.isShowing()) {
                    lectorModal.setTextInfo(String.format("%s\n#%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                } else if (escannerExternoModal.isShowing()) {
                    escannerExternoModal.setTextInfo(String.format("%s: #%s",transaccionItem.getNombre(),numeroFormato.formatoShow(transaccionItem.getCantidad())),false);
                }
                notifyItemChanged(position);
            }
            // Always redraws the footer, because totals change whether a row was added or its
            // quantity raised.
            notifyItemChanged(cotizacion.getItems().size());
        }

        /**
         * Linear scan that returns the index of the first line with the same getItem() value, or
         * -1 when none matches.
         */
        private int  searchItem(List<TransaccionItem> list, TransaccionItem find){
            for (int x = 0;x < list.size(); x++) {
                if (list.get(x).getItem() == find.getItem()) {
                    return x;
                }
            }
            return -1;
        }

        /**
         * A stored cotizacion (id other than -1) must keep at least one line, so removing its last
         * line is refused with an alert.
         */
        private void remove(int posicion) {

            if (cotizacion.getId() != -1 && cotizacion.getItems().size() == 1) {
                Mensaje.alert(activity,R.string.minimo_elementos,null);
                return;
            }

            cotizacion.getItems().remove(posicion);
            notifyItemRemoved(posicion);
            // Rebinding from the removed position to the end updates the position tags of the rows
            // that moved up, along with the footer.
            notifyItemRangeChanged(posicion,cotizacion.getItems().size() + 1);
            // Removing the last line of a new cotizacion calls clean(), which also drops its
            // client, discount and info.
            if (cotizacion.getItems().size() == 0) {
                clean();
            }
        }

        /**
         * Sets both the adapter's copy and the cotizacion's tipo, since different parts of the
         * class read each one.
         */
        private void setTipoTransaccion(int tipoTransaccion){
            this.tipoTransaccion = tipoTransaccion;
            cotizacion.setTipo(tipoTransaccion);
        }

        private Cotizacion getCotizacion(){
            return cotizacion;
        }

        /**
         * The row right after the last line is the footer, so there is exactly one TOTAL_TIPO row
         * whenever there are lines.
         */
        @Override
        public int getItemViewType(int position) {
            // The last row is the totals footer
            if (position == cotizacion.getItems().size()) {
                return TOTAL_TIPO;
            }
            return ITEM_TIPO;
        }

        /**
         * Line rows use item_cotizacion_item and the footer uses item_cotizacion_footer; each
         * holder attaches the shared click listener once here.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == ITEM_TIPO) {
                return new ItemViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cotizacion_item,
                        parent,
                        false));
            }

            return new TotalViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cotizacion_footer,
                    parent,
                    false));
        }

        /**
         * Line rows show the line's price after porcentaje and discount, and the footer shows
         * subtotal, discount, tax, total, expiry, info and person.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            switch (holder.getItemViewType()) {
                case ITEM_TIPO:

                    TransaccionItem ti = cotizacion.getItems().get(position);
                    ItemViewHolder viewHolder = (ItemViewHolder) holder;

                    viewHolder.labClave.setText(ti.getClave() == null?getString(R.string.sin_clave):ti.getClave());
                    viewHolder.labNombre.setText(ti.getNombre());
                    viewHolder.labUnidad.setText(ti.getUnidad() == null?getString(R.string.sin_unidad):ti.getUnidad());
                    viewHolder.labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(ti.getCantidad())));
                    viewHolder.labCantidad.setTag(position);

                    viewHolder.btnMas.setTag(position);
                    viewHolder.btnMenos.setTag(position);

                    // Shown unit price is precio × getPorcentajeDecimal() × getDescuentoDecimal().
                    // Example: precio 100 with factors 1.2 and 0.9 shows 108, and a quantity of 3
                    // gives a subtotal of 324.
                    double costo =
                            ti.getPrecio()*
                                    ti.getPorcentajeDecimal()*
                                    ti.getDescuentoDecimal();

                    viewHolder.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo)));
                    viewHolder.contentPrecio.setTag(position);
                    viewHolder.labPrecio.setTag(position);

                    viewHolder.labSubtotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo * ti.getCantidad())));

                    // A discounted line also shows the price before discount (precio ×
                    // getPorcentajeDecimal()) struck through, next to a "-N%" badge.
                    if (ti.getDescuento() > 0) {
                        viewHolder.labDescuentoTag.setVisibility(View.VISIBLE);
                        viewHolder.labPrecioInicial.setVisibility(View.VISIBLE);

                        SpannableString spannableString = new SpannableString(
                                String.format("%s%s",
                                        moneda,
                                        numeroFormato.formatoShow(ti.getPrecio() * ti.getPorcentajeDecimal())));
                        spannableString.setSpan(new StrikethroughSpan(), 0,
                                spannableString.length(),
                                0);
                        viewHolder.labPrecioInicial.setText(spannableString);

                        viewHolder.labDescuentoTag.setText(String.format("-%s%s", numeroFormato.formatoShow(ti.getDescuento()), "%"));
                    } else {
                        viewHolder.labDescuentoTag.setVisibility(View.GONE);
                        viewHolder.labPrecioInicial.setVisibility(View.GONE);
                    }

                    viewHolder.btnRemove.setTag(position);
                    viewHolder.btnInfo.setTag(position);

                    // INVISIBLE rather than GONE hides the discount control on purchase orders
                    // while keeping its space in the row layout.
                    viewHolder.labDescuento.setVisibility(cotizacion.getTipo() == 20?View.INVISIBLE:View.VISIBLE);
                    viewHolder.labDescuento.setTag(position);

                    int iconoProducto;
                    // Icon by prototype: 10 product, 15 materiaPrima, 20 service, 30 manufactura,
                    // with the product icon for anything else. Services hide the unit label but
                    // keep its space.
                    switch (ti.getPrototipo()) {
                        case 10:
                            iconoProducto = R.drawable.ic_producto_18dp;
                            viewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        case 15:
                            iconoProducto = R.drawable.baseline_extension_black_18;
                            viewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        case 20:
                            iconoProducto = R.drawable.baseline_work_black_18;
                            viewHolder.labUnidad.setVisibility(View.INVISIBLE);
                            break;
                        case 30:
                            iconoProducto = R.drawable.baseline_developer_board_black_18;
                            viewHolder.labUnidad.setVisibility(View.VISIBLE);
                            break;
                        default:
                            iconoProducto = R.drawable.ic_producto_18dp;
                            viewHolder.labUnidad.setVisibility(View.VISIBLE);
                    }
                    viewHolder.labNombre.setCompoundDrawablesWithIntrinsicBounds(iconoProducto, 0, 0, 0);

                    // Seller mode reads images from its own store. A missing file clears the
                    // bitmap as well as hiding the view, so a recycled row doesn't keep the
                    // previous line's picture.
                    File imagen;
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        imagen = ImageTools.getItemVendedor(activity, ti.getNameImg(), 2);
                    } else {
                        imagen = ImageTools.getItem(activity, ti.getNameImg(), 2);
                    }

                    if (imagen == null) {
                        viewHolder.img.setImageBitmap(null);
                        viewHolder.img.setVisibility(View.GONE);
                    } else {
                        viewHolder.img.setImageURI(Uri.fromFile(imagen));
                        viewHolder.img.setVisibility(View.VISIBLE);
                    }

                    break;
                case TOTAL_TIPO:
                    TotalViewHolder totalViewHolder = (TotalViewHolder) holder;

                    // Labels carry the currency symbol, and the amounts beside them are plain
                    // numbers.
                    totalViewHolder.labTagTotal.setText(String.format("%s  %s", getString(R.string.total),moneda));

                    totalViewHolder.labTagSubTotal.setText(String.format("%s  %s", getString(R.string.subtotal),moneda));
                    double subTotal = cotizacion.getSubTotal();
                    totalViewHolder.labSubTotal.setText(numeroFormato.formatoShow(subTotal));
                    totalViewHolder.labTagSubTotal.setText(String.format("%s %s", getString(R.string.subtotal),moneda));

                    totalViewHolder.labTagDescuento.setText(String.format("%s(%s)\n%s",
                            getString(R.string.descuento),
                            numeroFormato.formatoShow(cotizacion.getDescuento())+ "%",
                            moneda));
                    // The discount amount is getDescuentoDecimal() × subtotal, rounded. Example:
                    // subtotal 200 with a decimal of 0.10 shows "- 20".
                    double descuento = numeroFormato.getDoubleFormat(cotizacion.getDescuentoDecimal() * subTotal);
                    totalViewHolder.labDescuento.setText(String.format("- %s",numeroFormato.formatoShow(descuento)));
                    if (cotizacion.getDescuento() > 0) {
                        totalViewHolder.checkDescuento.setChecked(true);
                        totalViewHolder.contentDescuento.setVisibility(View.VISIBLE);
                    } else {
                        totalViewHolder.checkDescuento.setChecked(false);
                        totalViewHolder.contentDescuento.setVisibility(View.GONE);
                    }

                    // Without tax the total is subtotal - discount. With tax, the tax amount is
                    // getValorDecimal() × (subtotal - discount), rounded. Example: 200 - 20 = 180;
                    // a decimal of 0.16 adds 28.8, for a total of 208.8.
                    if (cotizacion.getImpuesto() == null) {
                        totalViewHolder.checkImpuesto.setChecked(false);
                        totalViewHolder.contentImpuesto.setVisibility(View.GONE);
                        totalViewHolder.labTotal.setText(numeroFormato.formatoShow(subTotal - descuento));
                    } else {
                        totalViewHolder.checkImpuesto.setChecked(true);
                        totalViewHolder.contentImpuesto.setVisibility(View.VISIBLE);
                        double importe = numeroFormato.getDoubleFormat(cotizacion.getImpuesto().getValorDecimal() * (subTotal - descuento));
                        // Tax names longer than four characters get the smaller text size so the
                        // label fits.
                        if (cotizacion.getImpuesto().getNombre().length() > 4) {
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_13));
                        } else {
                            totalViewHolder.labTagImpuesto.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_15));
                        }
                        totalViewHolder.labTagImpuesto.setText(
                                String.format("%s(%s) %s",
                                        cotizacion.getImpuesto().getNombre(),
                                        numeroFormato.formatoShow(cotizacion.getImpuesto().getValor())+ "%",
                                        moneda));

                        totalViewHolder.labImpuesto.setText(String.format("+ %s",numeroFormato.formatoShow(importe)));
                        totalViewHolder.labTotal.setText(numeroFormato.formatoShow((subTotal - descuento) + importe));
                    }

                    // The subtotal line and divider appear only when a discount or a tax makes the
                    // subtotal differ from the total.
                    if (cotizacion.getImpuesto() == null && cotizacion.getDescuento() == 0) {
                        totalViewHolder.contentSubtotal.setVisibility(View.GONE);
                        totalViewHolder.contentLine.setVisibility(View.GONE);
                    } else {
                        totalViewHolder.contentLine.setVisibility(View.VISIBLE);
                        totalViewHolder.contentSubtotal.setVisibility(View.VISIBLE);
                    }

                    // An unparsable expiry falls back to now. The expiry turns red when its
                    // formatted text equals fechaHoy, that is when it expires today.
                    Date date = FechaFormato.getInstance().getDateFormatoSimple(cotizacion.getFechaCaducidad());
                    Calendar calendar = Calendar.getInstance();

                    if (date != null) {
                        calendar.setTime(date);
                    }
                    String caducidad = fechaFormato.getFormatDate(calendar);
                    totalViewHolder.labFecha.setText(caducidad);
                    totalViewHolder.labFecha.setTextColor(
                            ContextCompat.getColor(activity,
                                    caducidad.equals(fechaHoy)?R.color.colorTextRojo:R.color.colorTextGris));

                    totalViewHolder.labInfo.setText(cotizacion.getInfo());

                    // Purchase orders hide the discount checkbox and show the provider. Quotations
                    // show the registered client's name, else the temporary client name, else
                    // nothing under the client hint.
                    if (cotizacion.getTipo() == 20) {
                        totalViewHolder.checkDescuento.setVisibility(View.GONE);
                        totalViewHolder.labPerson.setHint(R.string.proveedor);
                        if (cotizacion.getProveedor() == null) {
                            totalViewHolder.labPerson.setText(null);
                        } else {
                            totalViewHolder.labPerson.setText(cotizacion.getProveedor().getNombre());
                        }
                    } else {
                        totalViewHolder.checkDescuento.setVisibility(View.VISIBLE);
                        totalViewHolder.labPerson.setHint(R.string.cliente);
                        if (cotizacion.getCliente() != null) {
                            totalViewHolder.labPerson.setText(cotizacion.getCliente().getNombre());
                        } else if (cotizacion.getClienteTemp() != null) {
                            totalViewHolder.labPerson.setText(cotizacion.getClienteTemp());
                        } else {
                            totalViewHolder.labPerson.setText(null);
                        }
                    }

                    break;
            }
        }

        /**
         * No lines means no rows at all, footer included; otherwise the lines plus the one footer
         * row.
         */
        @Override
        public int getItemCount() {
            return cotizacion.getItems().size() == 0?0:cotizacion.getItems().size() + 1;
        }

        /**
         * Holder for the footer row, with the total, discount, tax, expiry, info and person
         * controls.
         */
        class TotalViewHolder extends RecyclerView.ViewHolder {

            TextView labTotal,labSubTotal,labTagTotal,labTagSubTotal,labImpuesto,labTagImpuesto,labPerson,labInfo,labFecha,labDescuento,labTagDescuento;
            CheckBox checkImpuesto,checkDescuento;
            ViewGroup contentSubtotal,contentImpuesto,contentLine,contentDescuento;

            /**
             * Looks up every footer view once and sends all footer clicks to the shared listener,
             * which handles each by view id.
             */
            public TotalViewHolder(View itemView){
                super(itemView);

                this.labTotal = itemView.findViewById(R.id.labTotal);
                this.labSubTotal = itemView.findViewById(R.id.labSubtotal);

                this.contentSubtotal = itemView.findViewById(R.id.contentSubtotal);

                this.labTagTotal = itemView.findViewById(R.id.labTagTotal);
                this.labTagSubTotal = itemView.findViewById(R.id.labTagSubtotal);

                this.contentImpuesto = itemView.findViewById(R.id.contentImpuesto);
                this.labImpuesto = itemView.findViewById(R.id.labImpuesto);
                this.labTagImpuesto = itemView.findViewById(R.id.labTagImpuesto);

                this.checkImpuesto = itemView.findViewById(R.id.checkImpuesto);
                this.checkDescuento = itemView.findViewById(R.id.checkDescuento);

                this.labPerson = itemView.findViewById(R.id.labPersona);
                this.labInfo = itemView.findViewById(R.id.labInfo);
                this.labFecha = itemView.findViewById(R.id.labFecha);

                this.contentDescuento = itemView.findViewById(R.id.contentDescuento);
                this.labDescuento = itemView.findViewById(R.id.labDescuento);
                this.labTagDescuento = itemView.findViewById(R.id.labTagDescuento);
                this.contentLine = itemView.findViewById(R.id.contentLine);

                checkImpuesto.setOnClickListener(onClickListener);
                checkDescuento.setOnClickListener(onClickListener);

                itemView.findViewById(R.id.btnEditDescuento).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnEditImpuesto).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnRemovePersona).setOnClickListener(onClickListener);
                itemView.findViewById(R.id.btnHelpVencimiento).setOnClickListener(onClickListener);

                labPerson.setOnClickListener(onClickListener);
                labInfo.setOnClickListener(onClickListener);
                labFecha.setOnClickListener(onClickListener);
            }
        }

        /**
         * Holder for one line row. Its clickable parts get their positions from tags set in
         * onBindViewHolder.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            ImageView img,btnInfo;
            TextView labClave,labUnidad,labNombre,labCantidad,labDescuento,labPrecio,labTagPrecio,labSubtotal,labPrecioInicial,labDescuentoTag;
            ViewGroup contentPrecio;
            ImageButton btnRemove,btnMenos,btnMas;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.img = itemView.findViewById(R.id.img);
                this.labClave = itemView.findViewById(R.id.labClave);
                this.labUnidad = itemView.findViewById(R.id.labUnidad);
                this.labNombre = itemView.findViewById(R.id.labNombre);
                this.labCantidad = itemView.findViewById(R.id.labCantidad);
                this.labPrecio = itemView.findViewById(R.id.labCosto);
                this.labSubtotal = itemView.findViewById(R.id.labSubtotal);
                this.btnRemove = itemView.findViewById(R.id.btnRemove);
                this.btnInfo = itemView.findViewById(R.id.btnInfo);
                this.labDescuento = itemView.findViewById(R.id.labDescuento);
                this.labTagPrecio = itemView.findViewById(R.id.labTagPrecio);
                // The price caption is chosen once, when the holder is created: "precio" for
                // quotations and "costo" for any other type.
                switch (tipoTransaccion) {
                    case 10:
                        this.labTagPrecio.setText(getString(R.string.precio));
                        break;
                    default:
                        this.labTagPrecio.setText(getString(R.string.costo));
                }

                // The price tap target is the labCosto view; the listener reads the same view id
                // to open cost or price editing.
                this.labCantidad.setOnClickListener(onClickListener);
                this.labPrecio.setOnClickListener(onClickListener);
                this.btnRemove.setOnClickListener(onClickListener);
                this.labDescuento.setOnClickListener(onClickListener);

                this.contentPrecio = itemView.findViewById(R.id.contentCosto);
                this.labPrecioInicial = itemView.findViewById(R.id.labCostoInit);
                this.labDescuentoTag = itemView.findViewById(R.id.labTagDescuento);

                this.btnInfo.setOnClickListener(onClickListener);

                this.btnMenos = itemView.findViewById(R.id.btnMenos);
                this.btnMas = itemView.findViewById(R.id.btnMas);

                this.btnMenos.setOnClickListener(onClickListener);
                this.btnMas.setOnClickListener(onClickListener);
            }
        }

    }
}
