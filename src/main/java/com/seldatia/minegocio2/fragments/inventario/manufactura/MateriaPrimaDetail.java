/*
 * Shows and edits one raw-material Producto passed in the fragment arguments, inside a
 * DetailActivity host. onCreateView reads the producto and builds every modal and the
 * ProgressDialog. onViewCreated then fills each TextEditView and starts loadCaducidad, so the
 * modals already exist before any click can reach them. Each edit goes from a tap in
 * setOnClicktTextEditView, through a modal callback, to a Producto update method that returns
 * success; only on success is the label re-read from producto, otherwise a toast or alert appears.
 * Expiry dates are Evento rows of type 2 in a horizontal list, purchase and consumption screens
 * adjust the shown quantity through onActivityResult, and onBackPressed returns producto and the
 * reload flag to the host.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.CaducidadAdapter;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Acts as the callback target for its own widgets and modals: TextEditView taps and clear taps,
 * EventoModal add and remove, button clicks, select-modal choices and edits, and the host's back
 * handling.
 */
public class MateriaPrimaDetail extends Fragment implements TextEditView.OnClickTextEditView,
        EventoModal.EventoListener, View.OnClickListener, SimpleSelectItemModal.OnItemListener, PressBackListener {

    /**
     * Menu ids for the single action item; exactly one of DELETE_MENU or DONE_MENU is on the menu
     * at a time, and the two are swapped after deactivating or activating. Both differ from
     * android.R.id.home, which onOptionsItemSelected also handles.
     */
    private final int DELETE_MENU = 100;
    private final int DONE_MENU = 200;

    private Activity activity;
    private Producto producto;
    private String moneda;
    private NumeroFormato numeroFormato;
    private SimpleTextoModal simpleTextoModal;
    private NumberIncrementModal numberIncrementModal;
    private CodigoModal codigoModal;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Editable rows bound in onViewCreated; the click dispatch in setOnClicktTextEditView and
     * setOnClickTextCleanView tells them apart by view id, not by field.
     */
    private TextEditView labClave, labNombre, labUnidad, labCategoria, labCantidad,
            labReserva, labCompra, labCompraPromedio, labInfo;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private AlertDialog cantidadEditModal;
    private ProgressDialog progressDialog;
    private EventoModal eventoModal;
    private TextView labHintCaducidad;
    private CaducidadAdapter adapterCadcucidad;
    private Menu menu;
    /**
     * Set to true by editItem whenever a unit or category is edited in a select modal, and handed
     * to the host in onBackPressed under the "reload" key; onCreateView resets it to false.
     */
    private boolean reload;

    /**
     * Puts producto in the arguments under "producto", the key onCreateView reads back. Using
     * arguments rather than a field lets the framework restore it when the fragment is recreated.
     */
    public static MateriaPrimaDetail getInstance(Producto producto) {
        MateriaPrimaDetail detail = new MateriaPrimaDetail();
        Bundle bundle = new Bundle();
        bundle.putParcelable("producto", producto);
        detail.setArguments(bundle);
        return detail;
    }

    /**
     * Caches the host as an Activity, because every Producto, Evento, AppConfig and dialog call
     * below takes it as the Context; onDetach clears it again.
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

    /**
     * Builds all non-view state before onViewCreated runs, because the label setup and click
     * handlers there use numeroFormato, the modals and progressDialog. setHasOptionsMenu(true) is
     * what makes onCreateOptionsMenu get called, and the host is cast to DetailActivity to reach
     * its action bar.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null)
            activity.finish();

        setHasOptionsMenu(true);

        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.materia_prima);
        }

        producto = getArguments().getParcelable("producto");
        // The number format comes from app settings and is reused for every displayed amount;
        // moneda is cached once and used as the prefix for the cost labels after edits.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        simpleTextoModal = new SimpleTextoModal(activity);
        moneda = AppConfig.getMoneda(activity);
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad),
                new Unidad());
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria),
                new Categoria());
        codigoModal = new CodigoModal(activity);
        // The quantity action list is built once here and reused on every tap on labCantidad.
        cantidadEditModal = cantidadEditDialog();
        eventoModal = new EventoModal(activity);
        eventoModal.setTitulo(getString(R.string.caducidad));
        reload = false;
        numberIncrementModal = new NumberIncrementModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        // Shown by loadCaducidad while events load; it cannot be cancelled by back or by an
        // outside touch, so the list and hint are not used before onPostExecute dismisses it.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.load_info));


        return inflater.inflate(R.layout.fragment_materia_prima_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        labClave = view.findViewById(R.id.labClave);
        labNombre = view.findViewById(R.id.labNombre);
        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);
        labCantidad = view.findViewById(R.id.labCantidad);
        labReserva = view.findViewById(R.id.labReserva);
        labCompra = view.findViewById(R.id.labCompra);
        labCompraPromedio = view.findViewById(R.id.labCompraPromedio);
        labInfo = view.findViewById(R.id.labInfo);
        labHintCaducidad = view.findViewById(R.id.labHintCaducidad);
        RecyclerView listCaducidad = view.findViewById(R.id.listCaducidad);

        //init----------------------------------------------------------------------------------------
        labClave.setHint(R.string.clave);
        // A null or empty clave shows the sin_clave text instead; the same rule is repeated after
        // every clave update.
        labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
        labClave.setOnClickSelectTextView(this);
        labClave.setDrawableStart(R.drawable.ic_baseline_vpn_key_black_18);
        // hideClean removes the clear icon, so only labUnidad and labCategoria keep one and can
        // reach setOnClickTextCleanView.
        labClave.hideClean();
        labClave.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labNombre.setHint(R.string.nombre);
        labNombre.setText(producto.getNombre());
        labNombre.setDrawableStart(R.drawable.ic_producto_18dp);
        labNombre.setOnClickSelectTextView(this);
        labNombre.hideClean();
        labNombre.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labUnidad.setHint(R.string.unidad);
        labUnidad.setDrawableStart(R.drawable.ic_baseline_straighten_black_18);
        // With no unit assigned, the sin_unidad placeholder is shown; categoria below follows the
        // same rule.
        labUnidad.setText(producto.getUnidad() == null ? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
        labUnidad.setOnClickSelectTextView(this);
        labUnidad.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCategoria.setHint(R.string.categoria);
        labCategoria.setDrawableStart(R.drawable.ic_baseline_category_black_18);
        labCategoria.setText(producto.getCategoria() == null ? getString(R.string.sin_categoria) : producto.getCategoria().getNombre());
        labCategoria.setOnClickSelectTextView(this);
        labCategoria.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCantidad.setHint(R.string.cantidad);
        // Quantity and reserve are shown as "#" followed by formatoShow's text; the cost rows
        // below use the currency string as the prefix instead.
        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
        labCantidad.setOnClickSelectTextView(this);
        labCantidad.hideClean();
        labCantidad.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labReserva.setHint(R.string.reserva);
        labReserva.setText(String.format("#%s", numeroFormato.formatoShow(producto.getReserva())));
        labReserva.setOnClickSelectTextView(this);
        labReserva.hideClean();
        labReserva.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCompra.setHint(R.string.costo);
        labCompra.setText(String.format("%s%s", AppConfig.getMoneda(activity),
                numeroFormato.formatoShow(producto.getCosto())));
        labCompra.setOnClickSelectTextView(this);
        labCompra.hideClean();
        labCompra.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCompraPromedio.setHint(R.string.costo_promedio);
        labCompraPromedio.setText(String.format("%s%s", AppConfig.getMoneda(activity),
                numeroFormato.formatoShow(producto.getCostoPromedio())));
        labCompraPromedio.setOnClickSelectTextView(this);
        labCompraPromedio.hideClean();
        labCompraPromedio.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labInfo.setHint(R.string.info_adicional);
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        // Compares info with "" directly, so an empty info shows the sin_informacion text; later
        // refreshes in the info edit use ValidarInput.isEmpty for the same choice.
        labInfo.setText(producto.getInfo().equals("") ? getString(R.string.sin_informacion) : producto.getInfo());
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();
        labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        //----------caducidad
        adapterCadcucidad = new CaducidadAdapter();
        // The clicked view's tag carries its adapter position as an int. The item and that
        // position are passed to eventoModal, so a removal comes back to doneRemoveEvento with the
        // same row index.
        adapterCadcucidad.setOnClickListener(v -> {
            int position = (int) v.getTag();
            Evento item = adapterCadcucidad.getItem(position);
            eventoModal.show(item, position, this);
        });
        // Expiry dates scroll horizontally in one row.
        listCaducidad.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                false));
        listCaducidad.setAdapter(adapterCadcucidad);

        //----btnQR
        view.findViewById(R.id.btnQR).setOnClickListener(this);
        view.findViewById(R.id.btnCaducidadAdd).setOnClickListener(this);

        // Runs last, because its onPostExecute touches labHintCaducidad and adapterCadcucidad,
        // which are only ready at this point.
        loadCaducidad();
    }

    /**
     * The AsyncTask keeps database work off the main thread. onPreExecute and onPostExecute run on
     * the UI thread and show and dismiss the dialog. doInBackground calls Evento.clean and then
     * Evento.getAll for this product's id. The hint stays visible when the result is null or
     * empty, and the adapter is updated with whatever came back.
     */
    private void loadCaducidad() {
        new AsyncTask<Void, Void, List<Evento>>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<Evento> doInBackground(Void... voids) {
                // clean runs before getAll, so the fetched list already reflects whatever clean
                // removes.
                Evento.clean(activity);
                // tipo de evento 2: caducidad de materia prima
                return Evento.getAll(activity, 2, producto.getId());
            }

            @Override
            protected void onPostExecute(List<Evento> eventos) {
                progressDialog.dismiss();
                labHintCaducidad.setVisibility(eventos == null || eventos.size() < 1 ? TextView.VISIBLE :
                        TextView.GONE);
                adapterCadcucidad.update(eventos);
            }
        }.execute();
    }

    /**
     * Item indexes follow the order of R.array.editar_cantidad: 0 starts a purchase, 1 records
     * used quantity and 2 edits the quantity directly. Reordering that array changes which branch
     * runs.
     */
    private AlertDialog cantidadEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setItems(R.array.editar_cantidad, (dialog, which) -> {
            switch (which) {
                case 1://descontar cantidad usada
                    Intent intentProducto = new Intent(activity, DetailActivity.class);
                    // The "fragment" extra 216 selects the screen DetailActivity opens. The same
                    // number is the request code, so the result lands in the 216 case of
                    // onActivityResult.
                    intentProducto.putExtra("fragment", 216);
                    intentProducto.putExtra("producto", producto);
                    startActivityForResult(intentProducto, 216);
                    break;
                case 2://editar cantidad
                    numberIncrementModal.setTitulo(getString(R.string.cantidad));
                    numberIncrementModal.show(producto.getCantidad(), nuevaCantidad -> {
                        // Compares the formatted texts rather than the doubles, so two values that
                        // format the same count as unchanged and nothing is saved.
                        if (numeroFormato.formato(nuevaCantidad).equals(numeroFormato.formato(producto.getCantidad()))) return;
                        if (producto.updateCantidad(activity, nuevaCantidad)) {
                            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                        } else {
                            Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
                case 0://registrar compra
                    Intent intentCompra = new Intent(activity, DetailActivity.class);
                    intentCompra.putExtra("fragment", 218);

                    // Pre-fills a purchase line from producto's id, clave, unit name (null when
                    // there is no unit), name, cost, average cost, price and prototype, with 1D,
                    // 0D and 0D in the remaining numeric slots. The id is -1L, the same value
                    // doneAddEvento gives a new Evento before saving it.
                    TransaccionItem transaccionItem = new TransaccionItem(-1L,
                            producto.getId(),
                            producto.getClave(),
                            producto.getUnidad() == null ? null: producto.getUnidad().getNombre(),
                            producto.getNombre(),
                            producto.getCosto(),
                            producto.getCostoPromedio(),
                            producto.getPrecio(),
                            1D,
                            0D,
                            0D,
                            producto.getPrototipo());

                    intentCompra.putExtra("compra", transaccionItem);
                    // Request code 218 routes the result to onActivityResult, which adds the
                    // returned "compra" amount to the quantity.
                    startActivityForResult(intentCompra, 218);
                    break;
            }
        });
        return builder.create();
    }

    /**
     * Dispatches on the tapped view's id. Every branch opens a modal or dialog, and the real save
     * happens in that modal's callback.
     */
    @Override
    public void setOnClicktTextEditView(View view) {
        if (view.getId() == R.id.labNombre) {//------------------------------------------NOMBRE
            simpleTextoModal.setHint(getString(R.string.nombre));
            simpleTextoModal.setInputType(4097);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.nombreLength));
            simpleTextoModal.show(producto.getNombre(), texto -> {
                // Names are stored upper-cased and trimmed. An empty result or one equal to the
                // current name returns before any save.
                texto = texto.toUpperCase().trim();

                if (ValidarInput.isEmpty(texto) || producto.getNombre().equals(texto)) return;

                if (producto.updateNombre(activity, texto)) {
                    labNombre.setText(producto.getNombre());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == R.id.labClave) {//----------------------------------CLAVE
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.editar_clave);
            builder.setItems(R.array.editar_clave, (dialog, opcion) -> {
                switch (opcion) {
                    case 0:
                        simpleTextoModal.setHint(getString(R.string.clave));
                        simpleTextoModal.setInputType(4097);
                        simpleTextoModal.setLines(1);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.claveLength));
                        simpleTextoModal.show(producto.getClave(), texto -> {
                            texto = texto.toUpperCase().trim();
                            // An unchanged clave returns early. An empty one becomes null, so
                            // saving clears the clave. A failed update is reported as the unique
                            // clave/name error rather than a generic save error.
                            if (producto.getClave() != null && producto.getClave().equals(texto))
                                return;

                            texto = ValidarInput.isEmpty(texto) ? null : texto;
                            if (producto.updateClave(activity, texto)) {
                                labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
                            } else {
                                Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                            }
                        });
                        break;
                    case 1:
                        // Option 1 scans the code. With the external scanner setting on, the
                        // scanned text goes straight to updateClave; otherwise initScan starts a
                        // camera scan, whose result arrives in onActivityResult under
                        // IntentIntegrator.REQUEST_CODE.
                        if (AppConfig.getUseScannerExterno(activity)) {
                            escannerExternoModal.show(false, clave -> {
                                if (producto.updateClave(activity, clave)) {
                                    labClave.setText(ValidarInput.isEmpty(producto.getClave())
                                            ? getString(R.string.sin_clave) : producto.getClave());
                                } else {
                                    Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                                }
                            });
                        } else {
                            IntentComun.initScan(MateriaPrimaDetail.this);
                        }
                        break;
                }
            }).create().show();
        } else if (view.getId() == R.id.labUnidad) {//-----------------------------UNIDAD
            // A chosen unit comes back through selectItem; a unit edited inside the modal comes
            // back through editItem.
            unidadModal.show(this);
        } else if (view.getId() == R.id.labCategoria) {//-------------------------CATEGORIA
            categoriaModal.show(this);
        } else if (view.getId() == R.id.labCantidad) {//--------------------------CANTIDAD
            // Opens the three-option list built by cantidadEditDialog.
            cantidadEditModal.show();
        } else if (view.getId() == R.id.labReserva) {//---------------------------RESERVA
            numberIncrementModal.setTitulo(getString(R.string.reserva));
            numberIncrementModal.show(producto.getReserva(), nuevoValor -> {

                if (numeroFormato.formato(nuevoValor).equals(numeroFormato.formato(producto.getReserva()))) return;

                if (producto.updateReserva(activity, nuevoValor)) {
                    labReserva.setText(String.format("#%s", numeroFormato.formatoShow(producto.getReserva())));
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == R.id.labCompra) {//---------------------------COMPRA
            numberIncrementModal.setTitulo(getString(R.string.costo));
            // After a successful cost update, both the cost and average-cost labels are re-read
            // from producto, so the average row shows whatever updateCosto left there.
            numberIncrementModal.show(producto.getCosto(), nuevoValor -> {

                if (numeroFormato.formato(nuevoValor).equals(numeroFormato.formato(producto.getCosto()))) return;

                if (producto.updateCosto(activity, nuevoValor)) {
                    labCompra.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCosto())));
                    labCompraPromedio.setText(String.format("%s%s", moneda,
                            numeroFormato.formatoShow(producto.getCostoPromedio())));
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == R.id.labInfo) {//---------------------------INFO
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(147457);
            simpleTextoModal.setLines(4);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            // Info is saved exactly as typed, with no trimming and no check for an unchanged
            // value; an empty result shows the sin_informacion text.
            simpleTextoModal.show(producto.getInfo(), texto -> {
                if (producto.updateInfo(activity, texto)) {
                    labInfo.setText(ValidarInput.isEmpty(producto.getInfo()) ?
                            getString(R.string.sin_informacion) : producto.getInfo());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (view.getId() == R.id.labCompraPromedio) {//---------------------------COSTO PROMEDIO
            // The average cost can only be edited after the user accepts a warning; the cancel
            // button has no action.
            Mensaje.confirm(activity, null, getString(R.string.precaucion_modificar_costo_promedio),
                    (dialog, which) -> {
                        numberIncrementModal.setTitulo(getString(R.string.costo_promedio));
                        numberIncrementModal.show(producto.getCostoPromedio(), nuevoValor -> {

                            if (numeroFormato.formato(nuevoValor).equals(numeroFormato.formato(producto.getCostoPromedio())))
                                return;

                            if (producto.updateCostoPromedio(activity, nuevoValor)) {
                                labCompraPromedio.setText(String.format("%s%s", moneda,
                                        numeroFormato.formatoShow(producto.getCostoPromedio())));
                            } else {
                                Toast.makeText(activity, R.string.error_guardar,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }, null);
        }
    }

    /**
     * Only the unit and category rows keep a clear icon. Clearing saves null through the same
     * update methods used by selectItem and shows the placeholder only if the save succeeds.
     */
    @Override
    public void setOnClickTextCleanView(View view) {
        if (view.getId() == R.id.labCategoria) {
            if (producto.updateCategoria(activity, null)) {
                labCategoria.setText(getString(R.string.sin_categoria));
            } else {
                Mensaje.alert(activity, R.string.error_guardar, null);
            }
        } else if (view.getId() == R.id.labUnidad) {
            if (producto.updateUnidad(activity, null)) {
                labUnidad.setText(getString(R.string.sin_unidad));
            } else {
                Mensaje.alert(activity, R.string.error_guardar, null);
            }
        }
    }

    /**
     * Keeps the menu so the delete and activate handlers can swap the item later. A producto with
     * status 2 gets the DONE item, and any other status gets DELETE.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        this.menu = menu;
        // status 2: producto desactivado, se ofrece activarlo
        if (producto != null && producto.getStatus() == 2) {
            menu.add(0, DONE_MENU, 0, "")
                    .setIcon(R.drawable.ic_done_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, DELETE_MENU, 0, "")
                    .setIcon(R.drawable.delete_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    /**
     * Delete first asks for confirmation and tries producto.delete; on success it closes the
     * screen. If delete fails, a second confirmation offers desactivar, which swaps DELETE for
     * DONE. DONE calls activar and swaps back. Every branch except default returns true, marking
     * the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_MENU:
                Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento),//eliminar
                        (dialog, which) -> {
                            if (producto.delete(activity)) {
                                activity.finish();
                                Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                Mensaje.confirm(activity, null, getString(R.string.error_eliminar_elemento),//Desactivar
                                        (pDialog, pWhich) -> {
                                            if (producto.desactivar(activity)) {
                                                menu.removeItem(DELETE_MENU);
                                                menu.add(0, DONE_MENU, 0, "")
                                                        .setIcon(R.drawable.ic_done_24dp)
                                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                                Toast.makeText(activity, R.string.done_guardar,
                                                        Toast.LENGTH_SHORT).show();
                                            } else {
                                                Mensaje.alert(activity, R.string.error_guardar, null);
                                            }
                                        }, null);
                            }
                        }, null);
                break;
            case DONE_MENU:
                Mensaje.confirm(activity, null, getString(R.string.question_activar),
                        (dialog, which) -> {
                            if (producto.activar(activity)) {
                                menu.removeItem(DONE_MENU);
                                menu.add(0, DELETE_MENU, 0, "")
                                        .setIcon(R.drawable.delete_white_24dp)
                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT)
                                        .show();

                            } else {
                                Mensaje.alert(activity, R.string.error_guardar, null);
                            }
                        }, null);
                break;
            // onBackPressed is called first so the activity result, carrying producto and reload,
            // is set before finish closes the screen.
            case android.R.id.home:
                onBackPressed();
                activity.finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Creates a type-2 event for this product with id -1L. It joins the list only if save
     * succeeds. The hint visibility is recomputed from the adapter's count whether or not the save
     * worked.
     */
    @Override
    public void doneAddEvento(String fecha, String info) {
        Evento evento = new Evento(-1L, 2, fecha, producto.getId(), info);
        if (evento.save(activity)) {
            adapterCadcucidad.add(evento);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
        labHintCaducidad.setVisibility(adapterCadcucidad.getItemCount() < 1 ? TextView.VISIBLE :
                TextView.GONE);
    }

    /**
     * The position is the one eventoModal received from the adapter click; the row is removed only
     * if the database delete succeeds, and the hint is then recomputed from the remaining count.
     */
    @Override
    public void doneRemoveEvento(Evento evento, int position) {
        if (evento.delete(activity)) {
            adapterCadcucidad.remove(position);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
        labHintCaducidad.setVisibility(adapterCadcucidad.getItemCount() < 1 ? TextView.VISIBLE :
                TextView.GONE);
    }

    /**
     * The QR button needs a clave; with none, it alerts and returns. Otherwise it encodes the
     * clave as a 400x400 QR bitmap, writes it as PNG to ImageTools.getTemp(activity, 1) and only
     * then shows it in codigoModal. Any exception along the way is printed and the modal is not
     * shown.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnQR) {//---------------------------QR
            if (ValidarInput.isEmpty(producto.getClave())) {
                Mensaje.alert(activity, R.string.sin_clave, null);
                return;
            }
            try {
                BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                Bitmap bitmap = barcodeEncoder.encodeBitmap(producto.getClave(),
                        BarcodeFormat.QR_CODE, 400, 400);

                //guardamos la imagen en un archivo temporal de la app
                OutputStream fOutputStream = new FileOutputStream(ImageTools.getTemp(activity, 1));
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                fOutputStream.close();


                codigoModal.show(producto.getClave(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (view.getId() == R.id.btnCaducidadAdd) {//---------------------------CADUCIDAD
            // The add button opens eventoModal without an item; the new date comes back through
            // doneAddEvento.
            eventoModal.show(this);
        }
    }

    /**
     * Only RESULT_OK results are handled, and the request code selects the branch. The scan branch
     * skips empty text and any clave equal to the current one when case is ignored. Case 216
     * subtracts the returned double from the quantity and case 218 adds to it. These two branches
     * change only the in-memory producto and the label.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentIntegrator.REQUEST_CODE:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode,
                            resultCode, data);
                    if (result != null && result.getContents() != null) {
                        String texto = result.getContents();
                        if (ValidarInput.isEmpty(texto) || producto.getClave() != null && producto.getClave()
                                .toLowerCase().equals(texto.toLowerCase()))//no hay datos o es igual
                            return;

                        // On success the label shows getClave directly; the scan branch never
                        // reaches here with empty text, so the placeholder check is not needed.
                        if (producto.updateClave(activity, texto)) {
                            labClave.setText(producto.getClave());
                        } else {
                            Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                        }
                    }
                    break;
                case 216:
                    if (data != null) {
                        // The returned amount is read from the "producto" extra and defaults to
                        // 0D. For example, a quantity of 10 with 2.5 returned becomes 7.5, and a
                        // missing extra leaves 10.
                        producto.setCantidad(producto.getCantidad() - data.getDoubleExtra("producto", 0D));
                        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                    }
                    break;
                case 218:
                    if (data != null) {
                        // Adds the purchased amount from the "compra" extra; for example, 10 with
                        // 3 bought shows 13, and a missing extra adds 0.
                        producto.setCantidad(producto.getCantidad() + data.getDoubleExtra("compra", 0D));
                        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                    }
                    break;
            }
        }
    }

    /**
     * Both select modals report here, so the runtime type of the item decides whether the unit or
     * the category is saved.
     */
    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof Unidad) {
            if (producto.updateUnidad(activity, (Unidad) item)) {
                labUnidad.setText(producto.getUnidad() == null ? getString(R.string.sin_unidad)
                        : producto.getUnidad().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        } else if (item instanceof Categoria) {
            if (producto.updateCategoria(activity, (Categoria) item)) {
                labCategoria.setText(producto.getCategoria() == null ? getString(R.string.sin_categoria) :
                        producto.getCategoria().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reacts only when the edited item has the same id as producto's current unit or category;
     * edits to other items just set reload. A null name marks the item as deleted, so the
     * reference is cleared. Otherwise producto is saved again with the edited item, and its new
     * name is shown.
     */
    @Override
    public void editItem(SimpleSelectItem item) {
        reload = true;//volver a cargar los datos de nuevo cuando se detecta una modificacion.
        if (item instanceof Unidad) {
            if (producto.getUnidad() != null && producto.getUnidad().getId() == ((Unidad) item).getId()) {
                if (((Unidad) item).getNombre() == null) {//no nombre(borrar)
                    if (producto.updateUnidad(activity, null)) {
                        labUnidad.setText(getString(R.string.sin_unidad));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (producto.updateUnidad(activity, (Unidad) item) && producto.getUnidad() != null) {
                        labUnidad.setText(producto.getUnidad().getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (item instanceof Categoria) {
            if (producto.getCategoria() != null && producto.getCategoria().getId() == ((Categoria) item).getId()) {
                if (((Categoria) item).getNombre() == null) {//no nombre(borrar)
                    if (producto.updateCategoria(activity, null)) {
                        labCategoria.setText(getString(R.string.sin_categoria));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (producto.updateCategoria(activity, (Categoria) item) &&
                            producto.getCategoria() != null) {
                        labCategoria.setText(producto.getCategoria().getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Does not close the screen; it only stores the current producto and reload flag as a
     * RESULT_OK result for the host. The home button calls it before finish so the result is in
     * place.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("producto", producto);
        data.putExtra("reload", reload);
        activity.setResult(Activity.RESULT_OK, data);
    }
}
