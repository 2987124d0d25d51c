/*
 * Shows one product passed in as a parcelable argument and lets the user edit each field in place.
 * Tapping a TextEditView opens a modal whose callback writes the new value through a Producto
 * update method, and the label is refreshed only when that call returns true. Additional prices
 * live in PreciosAdicionalesAdapter and are stored back on the product as JSON, while expiry
 * events are loaded in the background and changed through EventoModal callbacks. Images arrive
 * from camera or gallery, pass through UCrop and are saved under the product's image name. All
 * handlers share the product, the reload flag and one NumeroFormato, and onBackPressed hands the
 * product and the flag back to the host activity as its result.
 */
package com.seldatia.minegocio2.fragments.inventario.producto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.seldatia.minegocio2.fragments.adapter.PreciosAdicionalesAdapter;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeAdicionalModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.util.FechaFormato;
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
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as the listener for every modal and view it opens: TextEditView taps and clean taps, plain
 * button clicks, unit and category selection and editing from SimpleSelectItemModal, event add and
 * remove from EventoModal, and the back press relayed by the host activity.
 */
public class ProductoDetail extends Fragment implements TextEditView.OnClickTextEditView,
        View.OnClickListener, SimpleSelectItemModal.OnItemListener, EventoModal.EventoListener,
        PressBackListener {

    /**
     * Set in onAttach and cleared in onDetach. Every modal, dialog and Producto update call uses
     * it as the context, so the handlers below only work while the fragment is attached.
     */
    private Activity activity;

    /**
     * Working copy read from the arguments. The update methods change it in place, and
     * onBackPressed returns it to the host activity.
     */
    private Producto producto;
    private NumeroFormato numeroFormato;
    private SimpleTextoModal simpleTextoModal;
    /**
     * Currency prefix read once in onCreateView and put before every money label.
     */
    private String moneda;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private CodigoModal codigoModal;
    private PrecioPorcentajeAdicionalModal precioPorcentajeAdicionalModal;
    private EventoModal eventoModal;
    /**
     * Built once by cantidadEditDialog. Its item handler reads producto when an option is clicked,
     * so the dialog does not need rebuilding after edits.
     */
    private AlertDialog cantidadEditModal;
    private NumberIncrementModal numberIncrementModal;
    private EscannerExternoModal escannerExternoModal;
    private PreciosAdicionalesAdapter adapterPrecios;
    private CaducidadAdapter adapterCadcucidad;

    private TextEditView labClave, labNombre, labUnidad, labCategoria, labReserva, labInfo,
            labCantidad, labCompra, labCompraPromedio, labVenta;
    private RecyclerView listPrecios, listCaducidad;
    private TextView labHintAddPrecio, labHintAddCaducidad;
    private ImageView imgProducto;
    private ImageButton btnView;
    private ProgressDialog progressDialog;
    /**
     * Set to true only by editItem and reset in onCreateView. onBackPressed sends it back so the
     * caller can tell that a unit or category itself was edited from this screen.
     */
    private boolean reload = false;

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
     * Puts the product under the "producto" key, which onCreateView and onBackPressed both use.
     */
    public static ProductoDetail getInstance(Producto producto) {
        ProductoDetail productoDetail = new ProductoDetail();
        Bundle bundle = new Bundle();
        bundle.putParcelable("producto", producto);
        productoDetail.setArguments(bundle);
        return productoDetail;
    }

    /**
     * An empty public constructor lets the framework recreate the fragment. Its state comes only
     * from the arguments bundle set in getInstance.
     */
    public ProductoDetail() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() == null) {
            activity.finish();
        }
        // Without this call onCreateOptionsMenu is never called, and the delete and activate items
        // would not appear.
        setHasOptionsMenu(true);
        // The host must be a DetailActivity, otherwise this cast throws.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.detalle_producto);
        }

        // Read here so the product is already set when onViewCreated fills the labels and when the
        // options menu is built.
        producto = getArguments().getParcelable("producto");
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        simpleTextoModal = new SimpleTextoModal(activity);
        moneda = AppConfig.getMoneda(activity);
        // Each select modal is given an empty instance of its item type. Selections come back
        // through selectItem and edits through editItem.
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        codigoModal = new CodigoModal(activity);
        // Created after producto is set, although the dialog only reads it when an option is
        // picked.
        cantidadEditModal = cantidadEditDialog();
        precioPorcentajeAdicionalModal = new PrecioPorcentajeAdicionalModal(activity);
        precioPorcentajeAdicionalModal.setTitulo(getString(R.string.precios_adicionales));
        eventoModal = new EventoModal(activity);
        eventoModal.setTitulo(getString(R.string.caducidad));
        numberIncrementModal = new NumberIncrementModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.load_info));
        // Cleared on every view creation, so a rebuilt view starts with no pending reload.
        reload = false;

        return inflater.inflate(R.layout.fragment_producto_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        labClave = view.findViewById(R.id.labClave);
        labNombre = view.findViewById(R.id.labNombre);
        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);
        labCantidad = view.findViewById(R.id.labCantidad);
        labReserva = view.findViewById(R.id.labReserva);
        labCompra = view.findViewById(R.id.labCompra);
        labCompraPromedio = view.findViewById(R.id.labCompraPromedio);
        labVenta = view.findViewById(R.id.labVenta);
        labInfo = view.findViewById(R.id.labInfo);
        labHintAddPrecio = view.findViewById(R.id.labHintAddPrecio);
        // The focus is requested on this reference view at the end of onViewCreated.
        View focus = view.findViewById(R.id.viewRef);
        listPrecios = view.findViewById(R.id.listPrecios);
        listCaducidad = view.findViewById(R.id.listCaducidad);

        labClave.setHint(R.string.clave);
        // An empty or null clave shows the sin_clave placeholder instead of a blank label. The
        // same rule is applied after every clave update below.
        labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
        labClave.setOnClickSelectTextView(this);
        labClave.setDrawableStart(R.drawable.ic_baseline_vpn_key_black_18);
        // hideClean removes the clear control from fields that cannot be emptied. labUnidad and
        // labCategoria keep theirs, and it leads to setOnClickTextCleanView.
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
        labUnidad.setText(producto.getUnidad() == null ? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
        labUnidad.setOnClickSelectTextView(this);
        labUnidad.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labCategoria.setHint(R.string.categoria);
        labCategoria.setDrawableStart(R.drawable.ic_baseline_category_black_18);
        labCategoria.setText(producto.getCategoria() == null ? getString(R.string.sin_categoria) : producto.getCategoria().getNombre());
        labCategoria.setOnClickSelectTextView(this);
        labCategoria.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labCantidad.setHint(R.string.cantidad);
        // Stock amounts are shown with a "#" prefix before the formatted number, and money amounts
        // with the currency prefix. For example a quantity of 12 appears as "#" followed by
        // formatoShow(12).
        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
        labCantidad.setOnClickSelectTextView(this);
        labCantidad.hideClean();
        labCantidad.singleLine();
        labCantidad.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labReserva.setHint(R.string.reserva);
        labReserva.setText(String.format("#%s", numeroFormato.formatoShow(producto.getReserva())));
        labReserva.setOnClickSelectTextView(this);
        labReserva.hideClean();
        labReserva.singleLine();
        labReserva.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labCompra.setHint(R.string.costo);
        // Reads the currency from AppConfig again instead of the moneda field. Both come from the
        // same getter.
        labCompra.setText(String.format("%s%s", AppConfig.getMoneda(activity), numeroFormato.formatoShow(producto.getCosto())));
        labCompra.setOnClickSelectTextView(this);
        labCompra.hideClean();
        labCompra.singleLine();
        labCompra.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labCompraPromedio.setHint(R.string.costo_promedio);
        labCompraPromedio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCostoPromedio())));
        labCompraPromedio.hideClean();
        labCompraPromedio.singleLine();
        labCompraPromedio.setOnClickSelectTextView(this);
        labCompraPromedio.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labVenta.setHint(R.string.precio);
        labVenta.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getPrecio())));
        labVenta.setOnClickSelectTextView(this);
        labVenta.hideClean();
        labVenta.singleLine();
        labVenta.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        labInfo.setHint(R.string.info_adicional);
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        // Calls equals on getInfo directly, so the product's info is expected to be non-null here.
        // An empty string shows the sin_informacion placeholder.
        labInfo.setText(producto.getInfo().equals("") ? getString(R.string.sin_informacion) : producto.getInfo());
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();
        labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

        imgProducto = view.findViewById(R.id.img);

        // Both lists scroll horizontally.
        listPrecios.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The adapter is given the base price so it can show each additional price relative to it.
        // It is updated again whenever the base price changes in the labVenta handler.
        adapterPrecios = new PreciosAdicionalesAdapter(moneda, numeroFormato);
        adapterPrecios.setPrecioReferencia(producto.getPrecio());
        // The hint shows when the stored JSON is null or shorter than 3 characters, so a
        // two-character value such as an empty array "[]" counts as having no additional prices.
        labHintAddPrecio.setVisibility(producto.getPreciosAdicionalJson() == null ||
                producto.getPreciosAdicionalJson().length() < 3 ? View.VISIBLE : View.GONE);
        listPrecios.setAdapter(adapterPrecios);
        adapterPrecios.update(producto.getPreciosAdicionalJson());
        // The adapter's item views carry their list position as an Integer tag, and the click
        // handler reads it back to find the tapped price.
        adapterPrecios.setOnClickListener(v -> {
            int pos = (int) v.getTag();
            PrecioAdicional precio = adapterPrecios.getItem(pos);
            // The first callback runs on accept and the second on delete. An accepted price with a
            // 0 percentage is ignored. After the change is saved, the adapter is reloaded from the
            // product's JSON so the list shows exactly what was stored.
            precioPorcentajeAdicionalModal.show(producto.getPrecio(), precio, precioAdicional -> {
                if (precioAdicional.getPorcentaje() != 0) {
                    adapterPrecios.updateItem(precioAdicional, pos);
                    producto.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                    adapterPrecios.update(producto.getPreciosAdicionalJson());
                }
            }, () -> {
                // Deleting removes the item at the tapped position, saves the reduced JSON and
                // reloads the list from it.
                adapterPrecios.remove(pos);
                producto.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                adapterPrecios.update(producto.getPreciosAdicionalJson());
            });
        });

        adapterCadcucidad = new CaducidadAdapter();
        // The event's position is passed to the modal so that doneRemoveEvento can remove the same
        // index from the adapter.
        adapterCadcucidad.setOnClickListener(v -> {
            int position = (int) v.getTag();
            Evento evento = adapterCadcucidad.getItem(position);
            eventoModal.show(evento, position, ProductoDetail.this);
        });
        listCaducidad.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        listCaducidad.setAdapter(adapterCadcucidad);
        labHintAddCaducidad = view.findViewById(R.id.labHintAddCaducidad);

        view.findViewById(R.id.btnCamara).setOnClickListener(this);
        view.findViewById(R.id.btnGaleria).setOnClickListener(this);
        view.findViewById(R.id.btnRemove).setOnClickListener(this);
        view.findViewById(R.id.btnQR).setOnClickListener(this);
        view.findViewById(R.id.btnPrecioAdd).setOnClickListener(this);
        view.findViewById(R.id.btnCaducidadAdd).setOnClickListener(this);
        btnView = view.findViewById(R.id.btnView);
        btnView.setOnClickListener(this);

        // Products with prototipo 15 have their additional-price section hidden.
        if (producto.getPrototipo() == 15) {
            view.findViewById(R.id.contentPrecios).setVisibility(View.GONE);
        }

        // The image loads synchronously. Events load on a background task that shows the progress
        // dialog until it finishes.
        loadImg();
        loadCaducidad();
        focus.requestFocus();
    }

    @Override
    public void onPause() {
        // Closes the external scanner dialog when the fragment pauses.
        escannerExternoModal.dismiss();
        super.onPause();
    }

    /**
     * Looks up the stored image by the product's image name in store 2. A null file means there is
     * no image, so the default drawable is shown and the view button is hidden; INVISIBLE keeps
     * its layout space.
     */
    private void loadImg() {
        File file = ImageTools.getItem(activity, producto.getNameImg(), 2);
        if (file == null) {
            btnView.setVisibility(View.INVISIBLE);
            imgProducto.setImageResource(R.drawable.ic_producto_default);
        } else {
            imgProducto.setImageURI(Uri.fromFile(file));
            btnView.setVisibility(View.VISIBLE);
        }
    }

    private void loadCaducidad() {
        // The progress dialog is shown on the UI thread. The database work runs in doInBackground,
        // and the list is updated back on the UI thread in onPostExecute.
        // The task keeps its own reference, since the field is cleared on detach while it runs.
        final Activity activity = this.activity;
        new AsyncTask<Void, Void, List<Evento>>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<Evento> doInBackground(Void... voids) {
                // Evento.clean runs before the query, so the list reflects the data after that
                // cleanup. The query asks for type-2 events of this product id.
                Evento.clean(activity);
                return Evento.getAll(activity, 2, producto.getId());
            }

            @Override
            protected void onPostExecute(List<Evento> eventos) {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                progressDialog.dismiss();
                // The hint shows when the result is null or empty.
                labHintAddCaducidad.setVisibility(eventos == null || eventos.size() == 0 ? View.VISIBLE : View.GONE);
                adapterCadcucidad.update(eventos);
                // Scrolls to the first event dated after today. The comparison is on strings from
                // FechaFormato. For example, with events [past, past, future] the position becomes
                // 2; with every event dated today or earlier it stays at the last index.
                if (eventos != null && listCaducidad.getLayoutManager() != null) {
                    String fecha = FechaFormato.getInstance().getFormatoSimple(Calendar.getInstance());
                    int position = eventos.size() - 1;
                    for (int i = 0; i < eventos.size(); i++) {
                        if (eventos.get(i).getFecha().compareTo(fecha) > 0) {
                            position = i;
                            break;
                        }
                    }
                    listCaducidad.getLayoutManager().scrollToPosition(position);
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // When the product's status is 2, every button action is blocked with an alert.
        if (producto.getStatus() == 2) {
            Mensaje.alert(activity, R.string.productos_desactivar_no_editar, null);
        } else {
            int id = v.getId();
            if (id == R.id.btnCamara) {
                IntentComun.intentCamara(this);
            } else if (id == R.id.btnGaleria) {
                IntentComun.intentGaleria(this);
            } else if (id == R.id.btnRemove) {
                // After deleting the stored file, loadImg shows the default image and hides the
                // view button.
                ImageTools.deleteItem(activity, producto.getNameImg(), 2);
                loadImg();
            } else if (id == R.id.btnQR) {
                // A QR code needs a clave, so an empty one only shows an alert.
                if (ValidarInput.isEmpty(producto.getClave())) {
                    Mensaje.alert(activity, R.string.sin_clave, null);
                } else {
                    try {
                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        // Encodes the clave as a 400x400 QR bitmap and writes it as PNG to temp
                        // file 1 before showing it. Any exception is only logged, and the modal is
                        // then not shown.
                        Bitmap bitmap = barcodeEncoder.encodeBitmap(producto.getClave(), BarcodeFormat.QR_CODE, 400, 400);
                        OutputStream out = new FileOutputStream(ImageTools.getTemp(activity, 1));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                        codigoModal.show(producto.getClave(), bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (id == R.id.btnPrecioAdd) {
                // A null existing price puts the modal in add mode, and a null delete callback is
                // passed. A 0 percentage is ignored, as in the edit path.
                precioPorcentajeAdicionalModal.show(producto.getPrecio(), null, precioAdicional -> {
                    if (precioAdicional.getPorcentaje() != 0) {
                        labHintAddPrecio.setVisibility(View.GONE);
                        adapterPrecios.add(precioAdicional);
                        producto.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                        adapterPrecios.update(producto.getPreciosAdicionalJson());
                    }
                }, null);
            } else if (id == R.id.btnCaducidadAdd) {
                // This add-mode call returns through doneAddEvento.
                eventoModal.show(ProductoDetail.this);
            } else if (id == R.id.btnView) {
                // Opens the image viewer screen (fragment 231) and passes the stored image File as
                // an extra.
                Intent intent = new Intent(activity, DetailActivity.class);
                intent.putExtra("fragment", 231);
                intent.putExtra("image", ImageTools.getItem(activity, producto.getNameImg(), 2));
                startActivity(intent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1010: camera permission, 210: gallery permission
        if (requestCode == 1010) {
            // If the camera permission was granted, the camera intent is started again; otherwise
            // an error toast is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentComun.intentCamara(this);
            } else {
                Toast.makeText(activity, R.string.error_camara, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 210) {
            // If the gallery permission was denied, nothing is shown.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentComun.intentGaleria(this);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored for every request code, including a cancelled
        // crop.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case IntentIntegrator.REQUEST_CODE:
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null && result.getContents() != null) {
                        String codigo = result.getContents();
                        // A scanned code is saved only if it is non-empty and differs from the
                        // current clave when both are lower-cased. For example, current "ABC" and
                        // scanned "abc" change nothing. A false return from updateClave is
                        // reported as a clave conflict.
                        if (!ValidarInput.isEmpty(codigo) && (producto.getClave() == null || !producto.getClave().toLowerCase().equals(codigo.toLowerCase()))) {
                            if (producto.updateClave(activity, codigo)) {
                                labClave.setText(producto.getClave());
                            } else {
                                Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                            }
                        }
                    }
                    break;
                case 210:
                    // gallery result
                    if (data == null || data.getData() == null) return;
                    // The picked gallery image is cropped into temp file 2. Request code 69 brings
                    // the crop result back to this fragment's onActivityResult.
                    UCrop uCrop = UCrop.of(data.getData(), Uri.fromFile(ImageTools.getTemp(activity, 2)));
                    uCrop.withOptions(ImageTools.getOptionsUcrop(activity, 2));
                    uCrop.withAspectRatio(16, 10);
                    // The width resource is used as both the maximum width and the maximum height.
                    uCrop.withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width));
                    uCrop.useSourceImageAspectRatio();
                    uCrop.start(activity, ProductoDetail.this, UCrop.REQUEST_CROP);
                    break;
                case 200:
                    // camera result
                    File file = ImageTools.getTemp(activity, 2);
                    UCrop uCropC = UCrop.of(Uri.fromFile(file), Uri.fromFile(file));
                    uCropC.withOptions(ImageTools.getOptionsUcrop(activity, 2));
                    uCropC.withAspectRatio(16, 10);
                    uCropC.withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width));
                    uCropC.useSourceImageAspectRatio();
                    uCropC.start(activity, ProductoDetail.this, UCrop.REQUEST_CROP);
                    break;
                case UCrop.REQUEST_CROP:
                    // cropped image
                    imgProducto.setImageBitmap(null);
                    imgProducto.setImageURI(Uri.fromFile(ImageTools.getTemp(activity, 2)));
                    btnView.setVisibility(View.VISIBLE);
                    // The decoded bitmap is saved under the product's image name in "items", store
                    // 2. If no bitmap was decoded, loadImg restores whatever image is stored.
                    Bitmap bitmap = imgProducto.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) imgProducto.getDrawable()).getBitmap() : null;
                    if (bitmap == null) {
                        loadImg();
                    } else {
                        ImageTools.saveBitmap(activity, bitmap, "items", producto.getNameImg(), 2);
                    }
                    break;
                case 218:
                    if (data != null) {
                        // The purchase screen returns the bought amount under "compra", which is
                        // added to the in-memory quantity: 10 in stock plus 3 bought shows 13.
                        // setCantidad only changes the local object; this branch does not call
                        // updateCantidad.
                        producto.setCantidad(producto.getCantidad() + data.getDoubleExtra("compra", 0));
                        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                    }
                    break;
                case 216:
                    if (data != null) {
                        // Screen 216 returns an amount under "producto", which is subtracted in
                        // memory the same way: 10 minus 4 shows 6.
                        producto.setCantidad(producto.getCantidad() - data.getDoubleExtra("producto", 0));
                        labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                    }
                    break;
            }
        }
    }

    @Override
    public void setOnClicktTextEditView(View textedit) {
        // Each field's tap is matched to its handler by the view id.
        int id = textedit.getId();
        if (id == R.id.labNombre) {
            simpleTextoModal.setHint(getString(R.string.nombre));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.nombreLength));
            simpleTextoModal.show(producto.getNombre(), texto -> {
                // Names are upper-cased and trimmed before the check. An empty name, or one equal
                // to the current name, is not saved.
                texto = texto.toUpperCase().trim();
                if (!ValidarInput.isEmpty(texto) && !producto.getNombre().equals(texto)) {
                    if (producto.updateNombre(activity, texto)) {
                        labNombre.setText(producto.getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (id == R.id.labClave) {
            // Offers two ways to set the clave: option 0 types it and option 1 scans it.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.editar_clave);
            builder.setItems(R.array.editar_clave, (dialog, which) -> {
                switch (which) {
                    case 0:
                        simpleTextoModal.setHint(getString(R.string.clave));
                        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                        simpleTextoModal.setLines(1);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.claveLength));
                        simpleTextoModal.show(producto.getClave(), texto -> {
                            texto = texto.toUpperCase().trim();
                            // The typed clave is saved when there is no current clave or when it
                            // differs from it. An empty entry becomes null, which removes the
                            // clave, and the label then shows the placeholder.
                            if (producto.getClave() == null || (producto.getClave() != null && !producto.getClave().equals(texto))) {
                                if (ValidarInput.isEmpty(texto)) texto = null;
                                if (producto.updateClave(activity, texto)) {
                                    labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
                                } else {
                                    Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                                }
                            }
                        });
                        break;
                    case 1:
                        // With the external-scanner setting on, the code comes back from the
                        // modal's callback. Otherwise the ZXing camera scan returns through
                        // onActivityResult with IntentIntegrator.REQUEST_CODE.
                        if (AppConfig.getUseScannerExterno(activity)) {
                            escannerExternoModal.show(false, texto -> {
                                // The external scanner's text goes to updateClave with no empty
                                // check and no comparison to the current clave.
                                if (producto.updateClave(activity, texto)) {
                                    labClave.setText(ValidarInput.isEmpty(producto.getClave()) ? getString(R.string.sin_clave) : producto.getClave());
                                } else {
                                    Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                                }
                            });
                        } else {
                            IntentComun.initScan(ProductoDetail.this);
                        }
                        break;
                }
            }).create().show();
        } else if (id == R.id.labUnidad) {
            // The chosen unit comes back through selectItem, and an edited one through editItem.
            unidadModal.show(ProductoDetail.this);
        } else if (id == R.id.labCategoria) {
            categoriaModal.show(ProductoDetail.this);
        } else if (id == R.id.labCantidad) {
            // Opens the three-option quantity dialog built by cantidadEditDialog.
            cantidadEditModal.show();
        } else if (id == R.id.labReserva) {
            numberIncrementModal.setTitulo(getString(R.string.reserva));
            numberIncrementModal.show(producto.getReserva(), number -> {
                // Old and new values are compared as strings from numeroFormato.formato, so two
                // values that format the same count as unchanged and nothing is saved.
                if (numeroFormato.formato(number).equals(numeroFormato.formato(producto.getReserva()))) return;
                if (producto.updateReserva(activity, number)) {
                    labReserva.setText(String.format("#%s", numeroFormato.formatoShow(producto.getReserva())));
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (id == R.id.labCompra) {
            // Cost changes ask for confirmation first. After a save the average-cost label is
            // refreshed as well, with the value read back from the product after updateCosto.
            Mensaje.confirm(activity, null, getString(R.string.precaucion_modificar_costo), (dialog, which) -> {
                numberIncrementModal.setTitulo(getString(R.string.costo));
                numberIncrementModal.show(producto.getCosto(), number -> {
                    if (numeroFormato.formato(number).equals(numeroFormato.formato(producto.getCosto()))) return;
                    if (producto.updateCosto(activity, number)) {
                        labCompra.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCosto())));
                        labCompraPromedio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCostoPromedio())));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                });
            }, null);
        } else if (id == R.id.labCompraPromedio) {
            // Average-cost changes also ask for confirmation, and use the same formatted
            // comparison to skip unchanged values.
            Mensaje.confirm(activity, null, getString(R.string.precaucion_modificar_costo_promedio), (dialog, which) -> {
                numberIncrementModal.setTitulo(getString(R.string.costo_promedio));
                numberIncrementModal.show(producto.getCostoPromedio(), number -> {
                    if (numeroFormato.formato(number).equals(numeroFormato.formato(producto.getCostoPromedio()))) return;
                    if (producto.updateCostoPromedio(activity, number)) {
                        labCompraPromedio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getCostoPromedio())));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                });
            }, null);
        } else if (id == R.id.labVenta) {
            numberIncrementModal.setTitulo(getString(R.string.precio));
            numberIncrementModal.show(producto.getPrecio(), number -> {
                if (numeroFormato.formato(number).equals(numeroFormato.formato(producto.getPrecio()))) return;
                if (producto.updatePrecio(activity, number)) {
                    labVenta.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(producto.getPrecio())));
                    // The new base price is passed to the price adapter as its reference.
                    adapterPrecios.setPrecioReferencia(producto.getPrecio());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        } else if (id == R.id.labInfo) {
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            // Info is multi-line with four visible lines. It is not trimmed or upper-cased, and it
            // is saved even if unchanged. An empty result shows the placeholder.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(4);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(producto.getInfo(), texto -> {
                if (producto.updateInfo(activity, texto)) {
                    labInfo.setText(ValidarInput.isEmpty(producto.getInfo()) ? getString(R.string.sin_informacion) : producto.getInfo());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    public void setOnClickTextCleanView(View textedit) {
        // Only categoria and unidad keep a clear control. Clearing saves null through the matching
        // update method, and the status-2 block applies here too.
        if (producto.getStatus() == 2) {
            Mensaje.alert(activity, R.string.productos_desactivar_no_editar, null);
        } else {
            int idTextEdit = textedit.getId();
            if (idTextEdit == R.id.labCategoria) {
                if (producto.updateCategoria(activity, null)) {
                    labCategoria.setText(getString(R.string.sin_categoria));
                } else {
                    Mensaje.alert(activity, R.string.error_guardar, null);
                }
            } else if (idTextEdit == R.id.labUnidad) {
                if (producto.updateUnidad(activity, null)) {
                    labUnidad.setText(getString(R.string.sin_unidad));
                } else {
                    Mensaje.alert(activity, R.string.error_guardar, null);
                }
            }
        }
    }

    /**
     * Option 0 opens the purchase screen (218) with a one-unit TransaccionItem built from the
     * product's current data. Option 1 opens screen 216 with the product itself. Both return
     * through onActivityResult. Option 2 edits the quantity directly and saves it with
     * updateCantidad.
     */
    private AlertDialog cantidadEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.cantidad);
        builder.setItems(R.array.editar_cantidad, (dialog, which) -> {
            switch (which) {
                case 0:
                    Intent intent = new Intent(activity, DetailActivity.class);
                    intent.putExtra("fragment", 218);
                    // The item carries id -1L, the product's id, clave, unit name (or null), name,
                    // cost, average cost and price, quantity 1.0, two 0.0 values and the
                    // prototipo.
                    TransaccionItem compraItem = new TransaccionItem(-1L, producto.getId(), producto.getClave(), producto.getUnidad() == null ? null : producto.getUnidad().getNombre(), producto.getNombre(), producto.getCosto(), producto.getCostoPromedio(), producto.getPrecio(), 1.0, 0.0, 0.0, producto.getPrototipo());
                    intent.putExtra("compra", compraItem);
                    startActivityForResult(intent, 218);
                    break;
                case 1:
                    Intent intentS = new Intent(activity, DetailActivity.class);
                    intentS.putExtra("fragment", 216);
                    intentS.putExtra("producto", producto);
                    startActivityForResult(intentS, 216);
                    break;
                case 2:
                    numberIncrementModal.setTitulo(getString(R.string.cantidad));
                    numberIncrementModal.show(producto.getCantidad(), number -> {
                        if (numeroFormato.formato(number).equals(numeroFormato.formato(producto.getCantidad()))) return;
                        if (producto.updateCantidad(activity, number)) {
                            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
                        } else {
                            Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
            }
        });
        return builder.create();
    }

    /**
     * Kept so the delete and activate items can be swapped after activar or desactivar without
     * rebuilding the menu.
     */
    private Menu menu;
    private final int DELETE_MENU = 100;
    private final int DONE_MENU = 200;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        // A product with status 2 gets the activate (done) item; any other status gets the delete
        // item.
        if (producto != null && producto.getStatus() == 2) {
            menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, DELETE_MENU, 0, "").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == DELETE_MENU) {
            Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                // A successful delete closes the screen. If delete fails, the user is asked
                // whether to call desactivar instead, and on success the delete item is swapped
                // for the activate item.
                if (producto.delete(activity)) {
                    activity.finish();
                    Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                } else {
                    Mensaje.confirm(activity, null, getString(R.string.error_eliminar_elemento), (dialog1, which1) -> {
                        if (producto.desactivar(activity)) {
                            menu.removeItem(DELETE_MENU);
                            menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            Mensaje.alert(activity, R.string.done_guardar, null);
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                    }, null);
                }
            }, null);
            return true;
        } else if (i == DONE_MENU) {
            Mensaje.confirm(activity, null, getString(R.string.question_activar), (dialog, which) -> {
                // A successful activar swaps the activate item back for the delete item.
                if (producto.activar(activity)) {
                    menu.removeItem(DONE_MENU);
                    menu.add(0, DELETE_MENU, 0, "").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    Mensaje.alert(activity, R.string.done_guardar, null);
                } else {
                    Mensaje.alert(activity, R.string.error_guardar, null);
                }
            }, null);
            return true;
        } else if (i == android.R.id.home) {
            // Sets the result first and then finishes, so the caller receives the product and the
            // reload flag.
            onBackPressed();
            activity.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof Unidad) {
            if (producto.updateUnidad(activity, (Unidad) item)) {
                labUnidad.setText(producto.getUnidad() == null ? getString(R.string.sin_unidad) : producto.getUnidad().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        } else if (item instanceof Categoria) {
            if (producto.updateCategoria(activity, (Categoria) item)) {
                labCategoria.setText(producto.getCategoria() == null ? getString(R.string.sin_categoria) : producto.getCategoria().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {
        reload = true;
        if (item instanceof Unidad) {
            if (producto.getUnidad() != null && producto.getUnidad().getId() == ((Unidad) item).getId()) {
                if (((Unidad) item).getNombre() == null) {
                    if (producto.updateUnidad(activity, null)) {
                        labUnidad.setText(getString(R.string.sin_unidad));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else if (producto.updateUnidad(activity, ((Unidad) item)) && producto.getUnidad() != null) {
                    labUnidad.setText(producto.getUnidad().getNombre());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (item instanceof Categoria) {
            if (producto.getCategoria() != null && producto.getCategoria().getId() == ((Categoria) item).getId()) {
                if (((Categoria) item).getNombre() == null) {
                    if (producto.updateCategoria(activity, null)) {
                        labCategoria.setText(getString(R.string.sin_categoria));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else if (producto.updateCategoria(activity, ((Categoria) item)) && producto.getCategoria() != null) {
                    labCategoria.setText(producto.getCategoria().getNombre());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void doneAddEvento(String fecha, String nota) {
        // A new event gets id -1L and type 2 for this product. It is added to the list only after
        // save succeeds.
        Evento evento = new Evento(-1L, 2, fecha, producto.getId(), nota);
        if (evento.save(activity)) {
            adapterCadcucidad.add(evento);
            labHintAddCaducidad.setVisibility(View.GONE);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
    }

    @Override
    public void doneRemoveEvento(Evento evento, int position) {
        // The position comes from the click handler that opened the modal, and the adapter removes
        // that index once the delete succeeds.
        if (evento.delete(activity)) {
            adapterCadcucidad.remove(position);
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("producto", producto);
        intent.putExtra("reload", reload);
        activity.setResult(Activity.RESULT_OK, intent);
    }
}
