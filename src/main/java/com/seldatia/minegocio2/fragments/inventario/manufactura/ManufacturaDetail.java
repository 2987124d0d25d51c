/*
 * Displays and edits one Manufactura record: its key, name, unit, category, extra info, image, a
 * horizontal list of component items with quantities, and a percentage applied to the summed item
 * cost. Edits to the record's fields and items go through a Manufactura update method, and the
 * matching label is redrawn only when that call returns true; otherwise a toast or alert reports
 * the save error. Items come from three pickers (two product pickers and a service picker), and
 * the inner adapter holds the item list, sums its cost and handles quantity changes and removal,
 * each followed by calcularTotal. Images pass from camera or gallery through a uCrop step into a
 * temporary file before being saved. Back and home navigation put the record and a reload flag
 * into the activity result.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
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
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.ItemModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeExtraModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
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
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the callback interfaces of the text views and modals so that every picker, text
 * dialog and list event returns to this fragment, which saves the change and refreshes its labels.
 */
public class ManufacturaDetail extends Fragment implements View.OnClickListener, TextEditView.OnClickTextEditView,
        SimpleSelectItemModal.OnItemListener, ProductoByCategoriaModal.OnSelectProducto, ItemModal.OnSelectItem,
        PressBackListener {

    /**
     * Set in onAttach and cleared in onDetach. Every modal, save call and dialog in this class
     * uses it as its context.
     */
    private Activity activity;
    private Manufactura manufactura;
    /**
     * Kept from onCreateOptionsMenu so the confirm-dialog callbacks can later swap the delete and
     * activate actions without rebuilding the menu.
     */
    private Menu menu;
    private NumeroFormato numeroFormato;
    private String moneda;
    /**
     * Menu item ids. The menu holds only one of the two at a time, chosen by the record's status
     * and swapped after a successful deactivate or activate.
     */
    private final int DELETE_MENU = 100;
    private final int DONE_MENU = 200;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private ProductoByCategoriaModal materiaByCategoriaModal;
    private ProductoByCategoriaModal productoByCategoriaModal;
    private ItemModal servicioModal;
    private SimpleTextoModal simpleTextoModal;
    private PrecioPorcentajeExtraModal precioPorcentajeExtraModal;
    private EscannerExternoModal escannerExternoModal;

    private TextEditView labClave;
    private TextEditView labNombre;
    private TextEditView labUnidad;
    private TextEditView labCategoria;
    private TextEditView labInfo;
    private ImageView img;
    private TextView labCosto;
    private TextView labPorcentaje;
    private TextView labTotal;
    private NumberIncrementModal numberIncrementModal;
    private CodigoModal codigoModal;
    private ImageButton btnView;

    /**
     * Becomes true only in editItem, when a unit or category is edited through its picker.
     * onBackPressed returns it in the result intent.
     */
    private boolean reload;
    /**
     * Replaced with a fresh instance in onViewCreated before it is attached to the RecyclerView.
     */
    private Adaptador adaptador = new Adaptador();

    /**
     * Puts the record into the arguments under the key "manufactura", which onCreateView reads
     * back with getParcelable.
     */
    public static ManufacturaDetail getInstance(Manufactura manufactura) {
        ManufacturaDetail manufacturaDetail = new ManufacturaDetail();
        Bundle b = new Bundle();
        b.putParcelable("manufactura", manufactura);
        manufacturaDetail.setArguments(b);
        return manufacturaDetail;
    }

    public ManufacturaDetail() {}

    /**
     * The host is stored as a plain Activity here and cast to DetailActivity in onCreateView, so
     * the fragment expects to run inside that activity.
     */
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

    /**
     * Builds every modal and reads the arguments and number and currency settings before inflating
     * the layout. The views themselves are bound in onViewCreated, which relies on manufactura,
     * numeroFormato and moneda being set here.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getArguments() == null) {
            activity.finish();
        }
        setHasOptionsMenu(true);

        // The support action bar shows the up arrow, and onOptionsItemSelected handles its
        // android.R.id.home press.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.manufactura_paquete);
        }

        simpleTextoModal = new SimpleTextoModal(activity);
        codigoModal = new CodigoModal(activity);
        manufactura = getArguments().getParcelable("manufactura");
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        numberIncrementModal = new NumberIncrementModal(activity);
        numberIncrementModal.setTitulo(getString(R.string.cantidad));
        // The integer given to each picker matches the prototype values that onBindViewHolder
        // switches on: 15 and 20 pick the row icon, and any other value, such as 10, gets the
        // default product icon.
        materiaByCategoriaModal = new ProductoByCategoriaModal(activity, 15);
        productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        // Only the second product picker shows the sale price. Both product pickers report back
        // through SetOnSelectProducto.
        productoByCategoriaModal.setShowPrecioVenta(true);
        servicioModal = new ItemModal(activity, 20);
        precioPorcentajeExtraModal = new PrecioPorcentajeExtraModal(activity);
        precioPorcentajeExtraModal.setTitulo(getString(R.string.precio));
        // Starts false for each new view. Only editItem sets it to true.
        reload = false;
        escannerExternoModal = new EscannerExternoModal(activity);

        return inflater.inflate(R.layout.fragment_manufactura_detail, container, false);
    }

    /**
     * Binds the header labels, loads the record's items into the adapter, and only then draws the
     * image and totals. calcularTotal needs the adapter's list to be filled first.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labClave = view.findViewById(R.id.labClave);
        labNombre = view.findViewById(R.id.labNombre);
        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);
        labInfo = view.findViewById(R.id.labInfo);
        img = view.findViewById(R.id.img);
        labCosto = view.findViewById(R.id.labCosto);
        labTotal = view.findViewById(R.id.labTotal);
        labPorcentaje = view.findViewById(R.id.labPorcentaje);

        RecyclerView recyclerView = view.findViewById(R.id.listItems);
        // Items scroll horizontally. Each row is the item_manufactura_producto layout bound by
        // Adaptador.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        recyclerView.setAdapter(adaptador = new Adaptador());
        // The items are loaded onto the record first, and then the record's list is handed to the
        // adapter. Later add, update and delete calls go through manufactura and then refresh the
        // adapter.
        manufactura.loadItems(activity);
        adaptador.update(manufactura.getItems());

        labClave.setHint(R.string.clave);
        // An empty or null key shows the "no key" placeholder instead of a blank label.
        labClave.setText(ValidarInput.isEmpty(manufactura.getClave()) ? getString(R.string.sin_clave) : manufactura.getClave());
        labClave.setOnClickSelectTextView(this);
        labClave.setDrawableStart(R.drawable.ic_baseline_vpn_key_black_18);
        // Key, name and info hide their clear action. Unit and category keep it, and their clear
        // presses arrive in setOnClickTextCleanView, which sets them to null.
        labClave.hideClean();
        labClave.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labNombre.setHint(R.string.nombre);
        labNombre.setText(manufactura.getNombre());
        labNombre.setDrawableStart(R.drawable.ic_producto_18dp);
        labNombre.setOnClickSelectTextView(this);
        labNombre.hideClean();
        labNombre.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labUnidad.setHint(R.string.unidad);
        labUnidad.setDrawableStart(R.drawable.ic_baseline_straighten_black_18);
        labUnidad.setText(manufactura.getUnidad() == null ? getString(R.string.sin_unidad) : manufactura.getUnidad().getNombre());
        labUnidad.setOnClickSelectTextView(this);
        labUnidad.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCategoria.setHint(R.string.categoria);
        labCategoria.setDrawableStart(R.drawable.ic_baseline_category_black_18);
        labCategoria.setText(manufactura.getCategoria() == null ? getString(R.string.sin_categoria) : manufactura.getCategoria().getNombre());
        labCategoria.setOnClickSelectTextView(this);
        labCategoria.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labInfo.setHint(R.string.info_adicional);
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        // An empty info string shows the placeholder text.
        labInfo.setText(manufactura.getInfo().equals("") ? getString(R.string.sin_informacion) : manufactura.getInfo());
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();
        labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        view.findViewById(R.id.btnCamara).setOnClickListener(this);
        view.findViewById(R.id.btnGaleria).setOnClickListener(this);
        view.findViewById(R.id.btnRemove).setOnClickListener(this);
        view.findViewById(R.id.btnQR).setOnClickListener(this);
        view.findViewById(R.id.btnItemAdd).setOnClickListener(this);
        labPorcentaje.setOnClickListener(this);
        btnView = view.findViewById(R.id.btnView);
        btnView.setOnClickListener(this);

        loadImg();
        calcularTotal();
    }

    /**
     * Looks up the stored image under the record's image name with ImageTools type 2. With no
     * file, the default product drawable is shown and the full-screen view button is hidden, so
     * btnView is visible only when a stored file exists.
     */
    private void loadImg() {
        File file = ImageTools.getItem(activity, manufactura.getNameImg(), 2);
        if (file == null) {
            btnView.setVisibility(View.INVISIBLE);
            img.setImageResource(R.drawable.ic_producto_default);
        } else {
            btnView.setVisibility(View.VISIBLE);
            img.setImageURI(Uri.fromFile(file));
        }
    }

    /**
     * Recomputes all three header amounts from the adapter's current items. Example: items costing
     * 40 and 60 give a cost of 100, and if getPorcentajeDecimal returns 1.2 the total shows the
     * currency sign followed by 120. The percentage gets a leading "+" only when it is greater
     * than 0, so a value of 0 shows no sign.
     */
    private void calcularTotal() {
        double costo = adaptador.getCosto();
        labCosto.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo)));
        labPorcentaje.setText(String.format("%s%s", manufactura.getPorcentaje() > 0 ? "+" : "", numeroFormato.formatoShow(manufactura.getPorcentaje())));
        labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(costo * manufactura.getPorcentajeDecimal())));
    }

    /**
     * A record with status 2 gets the activate (done) action, and any other status, or a missing
     * record, gets the delete action.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        this.menu = menu;
        if (manufactura == null || manufactura.getStatus() != 2) {
            menu.add(0, DELETE_MENU, 0, "").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_MENU:
                // Deleting takes two steps. First the user confirms and the record is deleted,
                // which closes the screen on success. If the delete fails, a second confirm offers
                // to deactivate the record instead.
                Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                    if (manufactura.delete(activity)) {
                        activity.finish();
                        Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                    } else {
                        Mensaje.confirm(activity, null, getString(R.string.error_eliminar_elemento), (dialog1, which1) -> {
                            // After a successful deactivate, the delete action is swapped for the
                            // activate action in place, matching what onCreateOptionsMenu would
                            // show for the new status.
                            if (manufactura.desactivar(activity)) {
                                menu.removeItem(DELETE_MENU);
                                menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                            } else {
                                Mensaje.alert(activity, R.string.error_guardar, null);
                            }
                        }, null);
                    }
                }, null);
                return true;
            case DONE_MENU:
                // Activating reverses the deactivate swap: the done action is removed and the
                // delete action is added back once activar returns true.
                DialogInterface.OnClickListener confirm = (dialog, which) -> {
                    if (manufactura.activar(activity)) {
                        menu.removeItem(DONE_MENU);
                        menu.add(0, DELETE_MENU, 0, "").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                    } else {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                };
                Mensaje.confirm(activity, null, getString(R.string.question_activar), confirm, null);
                return true;
            // Fills the result intent through onBackPressed before finishing, so up navigation
            // returns the same data as the back key.
            case android.R.id.home:
                onBackPressed();
                activity.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dispatches clicks from the image buttons, the QR button, the add-item button, the percentage
     * label and the image view button by view id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnCamara) {
            IntentComun.intentCamara(this);
        } else if (id == R.id.btnGaleria) {
            IntentComun.intentGaleria(this);
        } else if (id == R.id.btnRemove) {
            // Deletes the stored image file. loadImg then shows the default drawable and hides the
            // view button.
            ImageTools.deleteItem(activity, manufactura.getNameImg(), 2);
            loadImg();
        } else if (id == R.id.btnQR) {
            // A QR code needs a key, so a record without one only gets an alert.
            if (ValidarInput.isEmpty(manufactura.getClave())) {
                Mensaje.alert(activity, R.string.sin_clave, null);
                return;
            }
            try {
                // Encodes the key as a 400 by 400 QR bitmap, writes it as a PNG to temp file 1,
                // and then shows it in the code modal. Any encode or write exception is printed,
                // and the modal is not shown.
                Bitmap bitmap = new BarcodeEncoder().encodeBitmap(manufactura.getClave(), BarcodeFormat.QR_CODE, 400, 400);
                OutputStream outStream = new FileOutputStream(ImageTools.getTemp(activity, 1));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
                codigoModal.show(manufactura.getClave(), bitmap);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (id == R.id.btnItemAdd) {
            // The list indexes 0, 1 and 2 map to the raw-material picker, the product picker and
            // the service picker. Their choices arrive in SetOnSelectProducto for the first two
            // and in SetOnSelectItem for the third.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String[] array = new String[]{
                    getString(R.string.materia_prima),
                    getString(R.string.producto),
                    getString(R.string.servicio)
            };
            DialogInterface.OnClickListener listener = (dialog, which) -> {
                switch (which) {
                    case 0:
                        materiaByCategoriaModal.show(this);
                        break;
                    case 1:
                        productoByCategoriaModal.show(this);
                        break;
                    case 2:
                        servicioModal.show(this);
                        break;
                }
            };
            builder.setItems(array, listener);
            builder.show();
        } else if (id == R.id.labPorcentaje) {
            // The modal gets the current summed cost and the stored percentage. The header is
            // recomputed only if the new percentage is saved.
            precioPorcentajeExtraModal.show(adaptador.getCosto(), manufactura.getPorcentaje(), porcentaje-> {
                if (manufactura.updatePorcentaje(activity, porcentaje)) {
                    calcularTotal();
                }
            });
        } else if (id == R.id.btnView) {
            // Opens DetailActivity with fragment code 231 and passes the image File as an extra.
            // The button is visible only when loadImg or a crop has found an image.
            Intent i = new Intent(activity, DetailActivity.class);
            i.putExtra("fragment", 231);
            i.putExtra("image", ImageTools.getItem(activity, manufactura.getNameImg(), 2));
            startActivity(i);
        }
    }

    /**
     * If a permission is granted after being requested, the camera or gallery intent is launched
     * again. A refused camera permission shows a toast, and a refused gallery permission is
     * ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1010) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentComun.intentCamara(this);
            } else {
                Toast.makeText(activity, R.string.error_camara, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 210) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                IntentComun.intentGaleria(this);
            }
        }
    }

    /**
     * Any result other than RESULT_OK is ignored. This includes a cancelled crop or scan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // foto tomada con la camara
                case 200: {
                    // The camera result is read from temp file 2, and uCrop writes the cropped
                    // image back to that same file. This is why the crop result case reads temp
                    // file 2.
                    File temp = ImageTools.getTemp(activity, 2);
                    UCrop.of(Uri.fromFile(temp), Uri.fromFile(temp))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16, 10)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width),
                                    getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, this, UCrop.REQUEST_CROP);
                    break;
                }
                // imagen elegida de la galeria
                case 210: {
                    // A gallery result without a URI ends the handling with no crop.
                    if (data == null || data.getData() == null) {
                        return;
                    }
                    // The picked image is cropped into temp file 2, so both sources end in the
                    // same file for the crop result case.
                    UCrop.of(data.getData(), Uri.fromFile(ImageTools.getTemp(activity, 2)))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16, 10)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width),
                                    getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, this, UCrop.REQUEST_CROP);
                    break;
                }
                case UCrop.REQUEST_CROP: {
                    // Clearing the view first makes the following setImageURI decode the temp file
                    // again rather than treat the same URI as unchanged.
                    img.setImageBitmap(null);
                    img.setImageURI(Uri.fromFile(ImageTools.getTemp(activity, 2)));
                    btnView.setVisibility(View.VISIBLE);
                    // The decoded bitmap is saved as the record's image. If the view holds no
                    // BitmapDrawable, loadImg restores whatever image is already stored.
                    Bitmap bitmap = img.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)img.getDrawable()).getBitmap() : null;
                    if (bitmap == null) {
                        loadImg();
                    } else {
                        ImageTools.saveBitmap(activity, bitmap, "items", manufactura.getNameImg(), 2);
                    }
                    break;
                }
                // Scan result from IntentComun.initScan. The key is saved only when the scan is
                // non-empty and differs from the current key.
                case IntentIntegrator.REQUEST_CODE: {
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (result != null && result.getContents() != null) {
                        String clave = result.getContents();
                        if (!ValidarInput.isEmpty(clave) && !clave.equals(manufactura.getClave())) {
                            if (manufactura.updateClave(activity, clave)) {
                                labClave.setText(manufactura.getClave());
                            } else {
                                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Opens the matching editor for each header label. Name, key and info use the shared text
     * modal, so hint, input type, line count and length are set again before each use.
     */
    @Override
    public void setOnClicktTextEditView(View v) {
        int id = v.getId();
        if (id == R.id.labNombre) {
            simpleTextoModal.setHint(getString(R.string.nombre));
            simpleTextoModal.setInputType(4097);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.nombreLength));
            simpleTextoModal.show(manufactura.getNombre(), text -> {
                // The name is upper-cased and trimmed. It is saved only when the result is
                // non-empty and differs from the current name.
                String n = text.toUpperCase().trim();
                if (!ValidarInput.isEmpty(n) && !manufactura.getNombre().equals(n)) {
                    if (manufactura.updateNombre(activity, n)) {
                        labNombre.setText(manufactura.getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else if (id == R.id.labClave) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.editar_clave);
            // Option 0 types the key. Option 1 scans it, using either the external scanner modal
            // or the camera scan, whose result comes back through onActivityResult.
            DialogInterface.OnClickListener onClick = (dialog, which) -> {
                switch (which) {
                    case 0:
                        simpleTextoModal.setHint(getString(R.string.clave));
                        simpleTextoModal.setInputType(4097);
                        simpleTextoModal.setLines(1);
                        simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.claveLength));
                        simpleTextoModal.show(manufactura.getClave(), text -> {
                            // The null check lets a record without a key accept any text. Entering
                            // the same key as now does nothing.
                            if (manufactura.getClave() == null || !manufactura.getClave().equals(text)) {
                                // Empty text is stored as null, which clears the key, and the
                                // label then shows whatever getClave returns.
                                String n = ValidarInput.isEmpty(text) ? null : text;
                                if (manufactura.updateClave(activity, n)) {
                                    labClave.setText(manufactura.getClave());
                                } else {
                                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        break;
                    case 1:
                        if (AppConfig.getUseScannerExterno(activity)) {
                            // The external scanner path follows the same rule as the camera scan:
                            // empty or unchanged keys are not saved.
                            escannerExternoModal.show(false, clave-> {
                                if (!ValidarInput.isEmpty(clave) && !clave.equals(manufactura.getClave())) {
                                    if (manufactura.updateClave(activity, clave)) {
                                        labClave.setText(manufactura.getClave());
                                    } else {
                                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            IntentComun.initScan(this);
                        }
                        break;
                }
            };
            builder.setItems(R.array.editar_clave, onClick).create().show();
        } else if (id == R.id.labUnidad) {
            unidadModal.show(this);
        } else if (id == R.id.labCategoria) {
            categoriaModal.show(this);
        } else if (id == R.id.labInfo) {
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(147457);
            simpleTextoModal.setLines(4);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            // Unlike the name, info is saved even when empty. The label then falls back to the "no
            // information" placeholder.
            simpleTextoModal.show(manufactura.getInfo(), text -> {
                if (manufactura.updateInfo(activity, text)) {
                    labInfo.setText(ValidarInput.isEmpty(manufactura.getInfo()) ? getString(R.string.sin_informacion) : manufactura.getInfo());
                } else {
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Reached from the clear action that only the unit and category labels keep. Either field is
     * set to null and its placeholder is shown.
     */
    @Override
    public void setOnClickTextCleanView(View v) {
        int id = v.getId();
        if (id == R.id.labCategoria) {
            if (manufactura.updateCategoria(activity, null)) {
                labCategoria.setText(getString(R.string.sin_categoria));
            } else {
                Mensaje.alert(activity, R.string.error_guardar, null);
            }
        } else if (id == R.id.labUnidad) {
            if (manufactura.updateUnidad(activity, null)) {
                labUnidad.setText(getString(R.string.sin_unidad));
            } else {
                Mensaje.alert(activity, R.string.error_guardar, null);
            }
        }
    }

    /**
     * Called when a unit or category is picked. The label is redrawn from the value the record
     * holds after the save.
     */
    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof Unidad) {
            if (manufactura.updateUnidad(activity, (Unidad) item)) {
                labUnidad.setText(manufactura.getUnidad() == null ? getString(R.string.sin_unidad) : manufactura.getUnidad().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        } else if (item instanceof Categoria) {
            if (manufactura.updateCategoria(activity, (Categoria) item)) {
                labCategoria.setText(manufactura.getCategoria() == null ? getString(R.string.sin_categoria) : manufactura.getCategoria().getNombre());
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Called when a unit or category is edited inside its picker. The reload flag is set even if
     * the record does not use that entry, so the caller is told that shared data changed.
     */
    @Override
    public void editItem(SimpleSelectItem item) {
        reload = true;
        if (item instanceof Unidad) {
            // Only an edit to the entry the record uses matters. The ids are compared, so editing
            // some other unit leaves this screen as it is.
            if (manufactura.getUnidad() != null && manufactura.getUnidad().getId() == ((Unidad) item).getId()) {
                // An edited entry with a null name is treated as removed, and the record's
                // reference to it is cleared.
                if (((Unidad) item).getNombre() == null) {
                    if (manufactura.updateUnidad(activity, null)) {
                        labUnidad.setText(getString(R.string.sin_unidad));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (manufactura.updateUnidad(activity, (Unidad)item) && manufactura.getUnidad() != null) {
                        labUnidad.setText(manufactura.getUnidad().getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } else if (item instanceof Categoria) {
            if (manufactura.getCategoria() != null && manufactura.getCategoria().getId() == ((Categoria) item).getId()) {
                if (((Categoria) item).getNombre() == null) {
                    if (manufactura.updateCategoria(activity, null)) {
                        labCategoria.setText(getString(R.string.sin_categoria));
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (manufactura.updateCategoria(activity, (Categoria) item) && manufactura.getCategoria() != null) {
                        labCategoria.setText(manufactura.getCategoria().getNombre());
                    } else {
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    /**
     * Turns a picked product into a ManufacturaItem with quantity 1, the product's cost, average
     * cost and price. If the adapter already has an equal item, that item's quantity goes up by
     * one instead, for example from 2 to 3.
     */
    @Override
    public void SetOnSelectProducto(Producto producto) {
        ManufacturaItem addItem = new ManufacturaItem(
                producto.getId(),
                producto.getClave(),
                producto.getNombre(),
                producto.getUnidad() == null ? null : producto.getUnidad().getNombre(),
                producto.getPrototipo(),
                1,
                producto.getCosto(),
                producto.getCostoPromedio(),
                producto.getPrecio()
        );
        // checkItem returns the existing list element when one is equal to the new item, or null
        // when none is.
        ManufacturaItem checkItem = adaptador.checkItem(addItem);
        if (checkItem == null) {
            if (manufactura.addItem(activity, addItem)) {
                adaptador.notifyDataSetChanged();
                calcularTotal();
            }
        } else {
            if (manufactura.updateItem(activity, checkItem, (checkItem.getCantidad() + 1))) {
                adaptador.notifyDataSetChanged();
                calcularTotal();
            }
        }
    }

    /**
     * Receives picks from the service picker. The item is cast to Servicio, and with no average
     * cost, its cost is used for both cost fields, and the unit is null.
     */
    @Override
    public void SetOnSelectItem(Item item) {
        Servicio servicio = (Servicio) item;
        ManufacturaItem addItem = new ManufacturaItem(
                servicio.getId(),
                servicio.getClave(),
                servicio.getNombre(),
                null,
                servicio.getPrototipo(),
                1,
                servicio.getCosto(),
                servicio.getCosto(),
                servicio.getPrecio()
        );
        ManufacturaItem checkItem = adaptador.checkItem(addItem);
        if (checkItem == null) {
            if (manufactura.addItem(activity, addItem)) {
                adaptador.notifyDataSetChanged();
                calcularTotal();
            }
        } else {
            if (manufactura.updateItem(activity, checkItem, (checkItem.getCantidad() + 1))) {
                adaptador.notifyDataSetChanged();
                calcularTotal();
            }
        }
    }

    /**
     * Does not finish the activity itself. It only sets a RESULT_OK intent holding the current
     * record and the reload flag, which the home action follows with finish.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("manufactura", manufactura);
        i.putExtra("reload", reload);
        activity.setResult(Activity.RESULT_OK, i);
    }

    /**
     * Holds the record's item list for the RecyclerView. It sums the cost shown in the header, and
     * it receives quantity results from the shared NumberIncrementModal.
     */
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NumberIncrementModal.ListenerNumberIncrement {

        /**
         * Set through update. Adding, updating and removing go through manufactura first, followed
         * by a refresh of this adapter.
         */
        private List<ManufacturaItem> items;

        /**
         * One listener serves every row. The row position comes from the view tag that
         * onBindViewHolder sets on the quantity label and the remove button.
         */
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.labCantidad) {
                    // The position is stored as the modal's tag so that doneNumberIncrement knows
                    // which row the chosen quantity belongs to.
                    int pos = (int)v.getTag();
                    ManufacturaItem manufacturaItem = items.get(pos);
                    numberIncrementModal.setTag(pos);
                    numberIncrementModal.show(manufacturaItem.getCantidad(), Adaptador.this);
                } else if (id == R.id.btnRemove) {
                    Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                        // The last remaining item cannot be removed. A record always keeps at
                        // least one item from this screen, and the user is shown the minimum-items
                        // alert.
                        if (items.size() > 1) {
                            remove((int)v.getTag());
                        } else {
                            Mensaje.alert(activity, R.string.minimo_elementos, null);
                        }
                    }, null);
                }
            }
        };

        /**
         * Replaces the list and redraws every row.
         */
        public void update(List<ManufacturaItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Finds an existing item through List.lastIndexOf, so the match uses
         * ManufacturaItem.equals. When the list is null, an empty list is created and null is
         * returned.
         */
        public ManufacturaItem checkItem(ManufacturaItem item) {
            ManufacturaItem result = null;
            if (items == null) {
                items = new ArrayList<>();
            } else {
                int pos = items.lastIndexOf(item);
                if (pos >= 0) {
                    result = items.get(pos);
                }
            }
            return result;
        }

        /**
         * Applies the quantity chosen for the row saved in the modal's tag.
         */
        @Override
        public void doneNumberIncrement(double cantidad) {
            Integer pos = numberIncrementModal.getTag();
            // A missing tag, or a quantity of zero or less, is ignored.
            if (pos == null || cantidad <= 0) {
                return;
            }
            ManufacturaItem item = items.get(pos);
            // A quantity equal to the current one is not saved again.
            if (item.getCantidad() == cantidad) {
                return;
            }
            if (manufactura.updateItem(activity, item, cantidad)) {
                notifyItemChanged(pos);
                labCosto.setText(numeroFormato.formatoShow(getCosto()));
                calcularTotal();
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The item is deleted through manufactura, and then all rows are redrawn, because the
         * positions after it shift and the tags set in onBindViewHolder must be rebound.
         */
        private void remove(int pos) {
            if (manufactura.deleteItem(activity, items.get(pos))) {
                notifyDataSetChanged();
                calcularTotal();
            } else {
                Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Sums quantity times price over all items, passing each subtotal through getDoubleFormat
         * before adding. The header total therefore matches the per-row amounts. Example: 2 × 3.5
         * + 1 × 10 gives 17. The list must already be set through update.
         */
        private double getCosto() {
            double costo = 0;
            for (ManufacturaItem item : items) {
                double sub = item.getCantidad() * item.getPrecio();
                costo += numeroFormato.getDoubleFormat(sub);
            }
            return costo;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manufactura_producto, parent, false));
        }

        /**
         * Fills one row. A null key or unit shows a placeholder, and the unit label is hidden for
         * service items but kept in place as INVISIBLE.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ManufacturaItem item = items.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            viewHolder.labClave.setText(item.getClave() == null ? getString(R.string.sin_clave) : item.getClave());
            viewHolder.labNombre.setText(item.getNombre());
            int drawable = R.drawable.ic_producto_18dp;
            // 15: materia prima, 20: servicio
            switch (item.getPrototipo()) {
                case 15:
                    drawable = R.drawable.baseline_extension_black_18;
                    viewHolder.labUnidad.setVisibility(View.VISIBLE);
                    break;
                case 20:
                    drawable = R.drawable.baseline_work_black_18;
                    viewHolder.labUnidad.setVisibility(View.INVISIBLE);
                    break;
                default:
                    viewHolder.labUnidad.setVisibility(View.VISIBLE);
                    break;
            }
            viewHolder.labNombre.setCompoundDrawablesWithIntrinsicBounds(drawable, 0,0 , 0);
            viewHolder.labUnidad.setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad());
            // The quantity is shown with a leading "#", formatted the same way as the header
            // amounts.
            viewHolder.labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
            // The current position is written as a tag on both clickable views. The shared
            // listener reads it back, so rows must be rebound after any change of positions.
            viewHolder.labCantidad.setTag(position);
            // The row amount is formatted from price times quantity with the same getDoubleFormat
            // step that getCosto uses.
            double precio = numeroFormato.getDoubleFormat(item.getPrecio() * item.getCantidad());
            viewHolder.labCosto.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(precio)));
            viewHolder.btnRemove.setTag(position);
        }

        /**
         * A list that update has not yet set counts as empty.
         */
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Finds the row's views once. Both clickable views are attached to the adapter's shared
         * listener, which tells them apart by view id.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView labClave;
            TextView labUnidad;
            TextView labNombre;
            TextView labCantidad;
            TextView labCosto;
            ImageButton btnRemove;

            ItemViewHolder(View v) {
                super(v);
                labClave = v.findViewById(R.id.labClave);
                labUnidad = v.findViewById(R.id.labUnidad);
                labNombre = v.findViewById(R.id.labNombre);
                labCantidad = v.findViewById(R.id.labCantidad);
                labCosto = v.findViewById(R.id.labCosto);
                btnRemove = v.findViewById(R.id.btnRemove);
                labCantidad.setOnClickListener(onClickListener);
                btnRemove.setOnClickListener(onClickListener);
            }
        }
    }
}
