/*
 * Runs a sale-entry screen as a ViewPager of VentaAdd3 pages, one page per pending sale. The pages
 * are rebuilt from the controller's preventas each time the view state is restored, or a single
 * blank page is used when there are none. The header buttons open product, manufactured-item and
 * service pickers, or a camera or external scanner. Each choice becomes a TransaccionItem that is
 * handed to whichever page is showing, through Adaptador.getFragmentCurrent. The lifecycle sets
 * things up in order: onAttach stores the activity, onCreate builds the pickers with it,
 * onCreateView builds the dialogs and controller, and onViewCreated creates the adapter that
 * onViewStateRestored fills.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackAdminListener;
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
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Preventa;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes"})
public class VentaAdd2 extends Fragment implements View.OnClickListener,
        ItemModal.OnSelectItem,
        LectorModal.OnResultScanner,
        PressBackAdminListener {

    // Set in onAttach and cleared in onDetach. Every modal built in onCreate and onCreateView
    // receives it, so those builders depend on attach having run first.
    private Activity activity;
    private ViewPager viewPager;
    // Read from AppConfig in onCreateView. Together with usingScannerExterno it picks one of three
    // scanning paths in onClick.
    private boolean isContinuoScanner;
    private boolean usingScannerExterno;
    private FechaFormato fechaFormato;
    private ProgressDialog progressDialog;
    // Created in onViewCreated and filled in onViewStateRestored. Every item-adding path goes
    // through it to reach the visible VentaAdd3.
    public Adaptador adaptador;
    public VentaController ventaController;

    public ClienteModal clienteModal;
    public EscannerExternoModal escannerExternoModal;
    public ManufacturaByCategoriaModal manufacturaByCategoriaModal;
    public ProductoByCategoriaModal productoByCategoriaModal;
    public PrecioPorcentajeModal precioPorcentajeModal;
    public InfoItemModal infoItemModal;
    // Lists services. Its searchKey result is cast to Servicio in searchItemScanner, and its picks
    // come back through SetOnSelectItem because this fragment is passed as the listener.
    public ItemModal servicioModal;
    public LectorModal lectorModal;
    public ImpuestoModal impuestoModal;
    public NumberIncrementModal numberIncrementModal;
    public SimpleTextoModal simpleTextoModal;
    public ConfirmarVentaModal confirmarVentaModal;
    public SuccesTransaccionModal succesTransaccionModal;
    public SimpleSelectItemModal<FormaPago> formaPagoModal;
    public SimpleSelectItemModal<Etiqueta> etiquetaModal;
    public SimpleSelectItemModal<Empleado> empleadoModal;


    // These three ids also serve as the menu order argument in onCreateOptionsMenu, so the icons
    // appear as add, clean, done.
    private final int DONE_MENU = 200;
    private final int CLEAN_ITEM = 150;
    private final int ADD_ITEM = 100;

    // Stores the Cotizacion in the fragment arguments under the key "cotizacion", so it survives
    // the fragment being recreated by the framework.
    public static VentaAdd2 getInstance(Cotizacion cotizacion) {
        VentaAdd2 fragment = new VentaAdd2();
        Bundle args = new Bundle();
        args.putParcelable("cotizacion", cotizacion);
        fragment.setArguments(args);
        return fragment;
    }

    // The cast makes attaching to a context that is not an Activity fail at once with a
    // ClassCastException.
    @Override
    public void onAttach(@NonNull Context context) {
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

    // The Fragment lifecycle runs onAttach before onCreate, so activity is already set when these
    // pickers are built with it.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("traza","onCreate1:VentaAdd2");
        super.onCreate(savedInstanceState);
        Log.d("traza","onCreate2:VentaAdd2");

        // Product prices are shown in this picker because items are added at their sale price.
        this.productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        this.productoByCategoriaModal.setShowPrecioVenta(true);
        this.manufacturaByCategoriaModal = new ManufacturaByCategoriaModal(activity);
        this.servicioModal = new ItemModal(activity, 20);
        this.numberIncrementModal = new NumberIncrementModal(activity);
        this.numberIncrementModal.setTitulo(getString(R.string.cantidad));
        this.simpleTextoModal = new SimpleTextoModal(activity);
        this.impuestoModal = new ImpuestoModal(activity);
        this.formaPagoModal = new SimpleSelectItemModal<>(activity,getString(R.string.forma_pago), new FormaPago());
        this.etiquetaModal = new SimpleSelectItemModal<>(activity,getString(R.string.etiquetas), new Etiqueta());
        this.clienteModal = new ClienteModal(activity);
        this.empleadoModal = new SimpleSelectItemModal<>(activity,getString(R.string.empleados), new Empleado());
        // With only-select mode on, this picker is limited to choosing an employee.
        this.empleadoModal.setOnlySelect(true);

        Log.d("traza","onCreate3:VentaAdd2");
    }

    // Turns on the fragment's options menu and sets up the bar. The cast below requires the host
    // to be a DetailActivity.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.venta);
        }
        fechaFormato = FechaFormato.getInstance();
        precioPorcentajeModal = new PrecioPorcentajeModal(activity);
        precioPorcentajeModal.setTitulo(getString(R.string.descuento));
        precioPorcentajeModal.setDescuento(true);
        infoItemModal = new InfoItemModal(activity);
        //modal progres
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));
        //modal succes transaccion
        succesTransaccionModal = new SuccesTransaccionModal(this, getString(R.string.venta),
                AppConfig.getComprobanteFormato(activity));
        confirmarVentaModal = new ConfirmarVentaModal(activity);
        //lector modal
        lectorModal = new LectorModal(activity);
        //escanner externo
        escannerExternoModal = new EscannerExternoModal(activity);

        // The scanner settings are read here on each view creation, so a changed setting takes
        // effect the next time the view is built.
        isContinuoScanner = AppConfig.getScannerContinuo(activity);
        usingScannerExterno = AppConfig.getUseScannerExterno(activity);

        ventaController = new VentaController(activity);
        Log.d("traza","onCreateView:VentaAdd2");
        return inflater.inflate(R.layout.fragment_venta_add_2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Uses the child fragment manager so the VentaAdd3 pages are owned by this fragment and go
        // away with it.
        adaptador = new Adaptador(getChildFragmentManager());
        this.viewPager = view.findViewById(R.id.viewPager);
        // Keeps the pager from saving and restoring its own state with the view hierarchy. The
        // page list is rebuilt from the controller's preventas instead.
        this.viewPager.setSaveFromParentEnabled(false);
        this.viewPager.setAdapter(adaptador);
        view.findViewById(R.id.labProducto).setOnClickListener(this);
        view.findViewById(R.id.labManufactura).setOnClickListener(this);
        view.findViewById(R.id.labServicios).setOnClickListener(this);
        view.findViewById(R.id.labScanner).setOnClickListener(this);
        Log.d("traza","onViewCreated:VentaAdd2");
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d("traza","onSaveInstanceState 1:VentaAdd2");
        super.onSaveInstanceState(outState);
    }

    // The Fragment lifecycle calls this after onViewCreated even when savedInstanceState is null,
    // so the adapter exists here and is filled on every view creation.
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.d("traza","onViewStateRestored:VentaAdd2");
        super.onViewStateRestored(savedInstanceState);
        // Asks the controller for the stored preventas, passing 0. A null or empty result gives
        // one new blank page.
        List<Preventa> preventas = ventaController.getPreventasInfo(0);
        if (preventas == null || preventas.size() < 1) {
            adaptador.add(new VentaAdd3());
        } else {
            //restore
            Log.d("traza","prevetas size:"+preventas.size());
            List<VentaAdd3> ventas = new ArrayList<>();
            for (Preventa preventa : preventas) {
                // Each stored preventa gets its own page built from its id. Three stored preventas
                // give three pages, in the controller's order.
                ventas.add(VentaAdd3.getInstance(preventa.getId()));
                Log.d("traza","prevetas id: "+preventa.getId());
            }
            adaptador.update(ventas);
        }
    }

    // Dispatches the four header buttons. Each item picked ends up on the page the pager is
    // currently showing.
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.labProducto) {

            productoByCategoriaModal.show(producto -> {
                // Builds a line with id -1, quantity 1 and price from the product. The trailing
                // argument is 10 on this path, while the scanner path passes
                // producto.getPrototipo().
                TransaccionItem transaccionItem = new TransaccionItem(-1,producto.getId(),
                        producto.getClave(), producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                        producto.getNombre(),producto.getCosto(), producto.getCostoPromedio(), producto.getPrecio(),
                        1,0, 0, 10);
                // The product's list price is kept as the reference price, and any extra price
                // tiers are parsed from the product's JSON.
                transaccionItem.setPrecioRef(producto.getPrecio());
                transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
                adaptador.getFragmentCurrent().addItem(transaccionItem);
            });
        } else if (id == R.id.labManufactura) {
            // Manufactured items need their components loaded first, so the pick goes through
            // loadItemsExtra instead of being added directly.
            manufacturaByCategoriaModal.show(this::loadItemsExtra);
        } else if (id == R.id.labServicios) {
            servicioModal.show(this);
        } else if (id == R.id.labScanner) {
            if (usingScannerExterno) {
                // The external scanner reports each read value here. Blank values are ignored, and
                // the rest go through the same lookup as camera scans.
                escannerExternoModal.show(isContinuoScanner, value -> {
                    if (ValidarInput.isEmpty(value)) {
                        return;
                    }
                    searchItemScanner(value);
                });
            } else {
                // Continuous mode uses the in-app LectorModal, which needs the camera permission.
                // The single-shot path instead hands off to IntentComun.initScan, whose result
                // comes back in onActivityResult.
                if (isContinuoScanner) {
                    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        // Request code 1010 is matched in onRequestPermissionsResult, which opens
                        // the reader once the user grants the permission.
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1010);
                        return;
                    }
                    lectorModal.show(VentaAdd2.this);
                } else {
                    IntentComun.initScan(VentaAdd2.this);
                }
            }
        }
    }

    // Looks up a scanned code as a product first, then as a manufactured item, then as a service;
    // the first match wins. It returns true when something was added or its loading was started,
    // and false when nothing matched. resultScanListener passes that result on to the reader.
    private boolean searchItemScanner(String value) {
        Producto producto = productoByCategoriaModal.searchProducto(value);
        if (producto == null) {
            Manufactura manufactura = manufacturaByCategoriaModal.searchKey(value);
            if (manufactura == null) {
                //busca servicios
                Servicio servicio = (Servicio) servicioModal.searchKey(value);
                if (servicio == null) {
                    if (lectorModal.isShowing()) {
                        // When nothing matches, the message goes to whichever scanner dialog is
                        // open. For a value such as 7501, LectorModal shows 7501 on one line and
                        // the upper-cased not-found text on the next, while the external scanner
                        // shows both on one line separated by a colon.
                        lectorModal.setTextInfo(String.format("%s\n%s", value, getString(R.string.no_encontro).toUpperCase()), true);
                    } else if (escannerExternoModal.isShowing()) {
                        escannerExternoModal.setTextInfo(String.format("%s : %s", value, getString(R.string.no_encontro)), true);
                    }
                    return false;
                } else {
                    //add Servucio
                    TransaccionItem transaccionItem = new TransaccionItem(-1,servicio.getId(),
                            servicio.getClave(), null,
                            servicio.getNombre(),servicio.getCosto(), servicio.getCosto(), servicio.getPrecio(),
                            1, 0, 0, 20);
                    transaccionItem.setPrecioRef(servicio.getPrecio());
                    transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
                    adaptador.getFragmentCurrent().addItem(transaccionItem);
                    return true;
                }
            }//fin manufactura

            // Returns true as soon as the background load starts, before the item is actually
            // added to the page.
            loadItemsExtra(manufactura);
            return true;
        }
        //producto
        TransaccionItem transaccionItem = new TransaccionItem(-1,producto.getId(),producto.getClave(),
                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                producto.getNombre(),producto.getCosto(), producto.getCostoPromedio(),
                producto.getPrecio(),1, 0, 0, producto.getPrototipo());
        // The reference price is read back from the line just built, which holds the product's
        // price at this point.
        transaccionItem.setPrecioRef(transaccionItem.getPrecio());
        transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(producto.getPreciosAdicionalJson()));
        adaptador.getFragmentCurrent().addItem(transaccionItem);
        return true;
    }

    // Callback from servicioModal. Only a Servicio is turned into a line; any other Item type is
    // ignored.
    @Override
    public void SetOnSelectItem(Item item) {
        if (item instanceof Servicio) {
            Servicio servicio = (Servicio) item;
            //add servicio
            TransaccionItem transaccionItem = new TransaccionItem(-1,servicio.getId(), servicio.getClave(), null,
                    servicio.getNombre(),servicio.getCosto(), servicio.getCosto(), servicio.getPrecio(),
                    1, 0, 0, 20);
            transaccionItem.setPrecioRef(servicio.getPrecio());
            transaccionItem.setPrecioAdicionals(PrecioAdicional.getPreciosAdicional(servicio.getPreciosAdicionalJson()));
            adaptador.getFragmentCurrent().addItem(transaccionItem);
        }
    }

    // Loads the components of a manufactured item on a background thread while the progress dialog
    // is shown, then adds the item to the current page as a single line that carries its
    // components. Only Manufactura items are handled; any other Item shows and dismisses the
    // dialog and adds nothing.
    private void loadItemsExtra(Item item) {
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        final Activity activity = this.activity;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // This runs off the main thread and uses the task's own activity reference.
                if (item instanceof Manufactura) {
                    ((Manufactura) item).loadItems(activity);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                // The dialog is only dismissed once isAdded has been checked, which gates this on
                // the fragment still being attached.
                progressDialog.dismiss();
                if (item instanceof Manufactura) {
                    Manufactura manufactura = (Manufactura) item;
                    TransaccionItem transaccionItem = new TransaccionItem(-1,manufactura.getId(),
                            manufactura.getClave(),
                            manufactura.getUnidad() == null ? null : manufactura.getUnidad().getNombre(),
                            manufactura.getNombre(),
                            manufactura.getCosto(),
                            manufactura.getCostoPromedio(),
                            manufactura.getPrecio(),
                            1,
                            0,
                            manufactura.getPorcentaje(),
                            30
                    );
                    // A null component list after loading is reported with the save-error alert,
                    // and no line is added.
                    if (manufactura.getItems() == null) {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    } else {
                        // The line gets its own list holding the loaded components, with the
                        // percentage from the manufactured item passed in the constructor above.
                        transaccionItem.setItems(new ArrayList<>(manufactura.getItems()));
                        adaptador.getFragmentCurrent().addItem(transaccionItem);
                    }
                }
            }
        }.execute();
    }


    // Both the home arrow and the admin back hook close the whole host activity, not just this
    // fragment.
    public void onBackAdminPressed() {
        activity.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Runs only when the first permission in the request was granted. Code 1010 is the camera
        // request made in onClick, and code 220 starts a contact import.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            if (requestCode == 220) {
                IntentComun.importContact(VentaAdd2.this);
            } else if (requestCode == 1010) {
                lectorModal.show(VentaAdd2.this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful result from the scan request code is parsed. Its contents go through
        // the same lookup as the other scanners.
        if ((resultCode == Activity.RESULT_OK) && requestCode == IntentIntegrator.REQUEST_CODE) {
            final IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result != null) {
                searchItemScanner(result.getContents());
            }
        }
    }

    // Called by LectorModal for each read. A blank value returns false without a lookup; otherwise
    // it returns whether searchItemScanner found a match.
    @Override
    public boolean resultScanListener(String value) {
        if (ValidarInput.isEmpty(value)) {
            return false;
        }
        return searchItemScanner(value);
    }

    // Holds the VentaAdd3 pages in a list and uses the pager's current index to pick the page that
    // receives new items, is removed or is saved.
    public class Adaptador extends FragmentStatePagerAdapter {
        private List<VentaAdd3> ventas;

        public Adaptador(@NonNull FragmentManager fm) {
            // With this behaviour only the visible page is resumed, and the pages beside it stay
            // at the started state.
            super(fm,FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
            ventas = new ArrayList<>();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return ventas.get(position);
        }

        @Override
        public int getCount() {
            return ventas.size();
        }

        /**
         * Looks the page up by the pager's current index, so it always returns the page the user
         * is looking at.
         */
        public VentaAdd3 getFragmentCurrent() {
            return ventas.get(viewPager.getCurrentItem());
        }

        /**
         * Replaces the whole page list with the given one, then calls notifyDataSetChanged so the
         * pager rebuilds its pages.
         */
        public void update(List<VentaAdd3> ventas) {
            this.ventas = ventas;
            notifyDataSetChanged();
        }

        /**
         * Appends a page and then moves to it. Passing getCount, one past the last index, works
         * because ViewPager clamps the index to the last page; with three pages, index 3 becomes
         * page 2.
         */
        public void add(VentaAdd3 ventaAdd3) {
            ventas.add(ventaAdd3);
            notifyDataSetChanged();
            viewPager.setCurrentItem(adaptador.getCount(), true);
        }

        /**
         * Removes the page at the current index; the pager then shows the page that moves into
         * that slot.
         */
        public void remove() {
            ventas.remove(viewPager.getCurrentItem());
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Log.d("traza","instatiate p:"+position);
            return super.instantiateItem(container, position);
        }
    }

    // Three icon-only actions are always shown on the bar. Their ids are handled in
    // onOptionsItemSelected.
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, ADD_ITEM, ADD_ITEM, "")
                .setIcon(R.drawable.ic_add_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, CLEAN_ITEM, CLEAN_ITEM, "")
                .setIcon(R.drawable.outline_cleaning_services_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, DONE_MENU, DONE_MENU, "")
                .setIcon(R.drawable.ic_done_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    // Add and clean fall through to the superclass result, while save and home report the event as
    // handled.
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Adds a new blank sale page and shows it.
            case ADD_ITEM: {
                adaptador.add(new VentaAdd3());
                Log.d("traza","add venta");
                break;
            }
            // Drops the page currently shown.
            case CLEAN_ITEM: {
                adaptador.remove();
                break;
            }
            // Saving acts on the visible page only; the other pages are left as they are.
            case DONE_MENU: {
                adaptador.getFragmentCurrent().saveVenta();
                return true;
            }
            case android.R.id.home: {
                onBackAdminPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // The three operations the sale pages offer for adding a line, restoring a sale and saving it.
    public interface ListenerVenta {
        void addItem(TransaccionItem transaccionItem);
        void launchRestoreVenta();
        void saveVenta();
    }
}
