/*
 * Builds a form that creates a manufactured item from a key, name, notes, unit, category, optional
 * cropped picture and a list of component lines. The component lines can be raw materials,
 * products or services, and the price section shows their cost plus an extra percentage. Picker
 * modals call back into this fragment, which adds the pick to the inner Adaptador and then calls
 * calcularTotal to refresh the cost and total labels. The chosen unit, category, percentage and
 * picture flag are kept in view tags, which are read by save, written to the Bundle in
 * onSaveInstanceState and restored in onViewStateRestored. Pictures go through UCrop into a temp
 * file; after a good crop the picture flag is 1, and save writes the bitmap only after the record
 * itself is stored.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.ItemModal;
import com.seldatia.minegocio2.modal.NumberIncrementModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeExtraModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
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
import com.seldatia.minegocio2.view.SelectTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for every modal it opens: SelectTextView clicks open the unit or category
 * picker, OnItemListener receives and edits those picks, and OnSelectProducto and OnSelectItem
 * receive the component lines.
 */
public class ManufacturaAdd extends Fragment implements SelectTextView.OnClickSelectTextView, View.OnClickListener,
        SimpleSelectItemModal.OnItemListener,ProductoByCategoriaModal.OnSelectProducto,ItemModal.OnSelectItem{

    /**
     * Set in onAttach and cleared in onDetach; used as the context for modals, dialogs, config
     * reads and image files.
     */
    private Activity activity;
    /**
     * Item id of the done button added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private final int DONE_MENU = 100;
    private TextInputEditText txtClave, txtNombre, txtInfo;
    private SelectTextView labUnidad, labCategoria;
    private TextView labCosto, labHintAddItem, labTotal, labPorcentaje;
    private ImageView img;
    private ViewGroup contentPrecio;
    /**
     * A focus sink: focus moves here before the keyboard is hidden, so no text field keeps focus
     * while a modal is open.
     */
    private View viewRef;
    private Adaptador adaptador;
    private TextInputLayout inputNombre;
    private InputMethodManager imm;
    /**
     * Two instances of the same modal built with different settings in onCreateView; either one
     * can call SetOnSelectProducto, and Adaptador.add updates the marker of whichever is showing.
     */
    private ProductoByCategoriaModal materiaByCategoriaModal,productoByCategoriaModal;
    private NumeroFormato numeroFormato;
    private String moneda;
    private NumberIncrementModal numberIncrementModal;
    private PrecioPorcentajeExtraModal precioPorcentajeExtraModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private EscannerExternoModal escannerExternoModal;
    private ItemModal servicioModal;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The fragment depends on an Activity host; any other context fails here with a
            // ClassCastException.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detach.
        activity=null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which adds the done button.
        setHasOptionsMenu(true);
        // The host must be a DetailActivity, or this cast throws.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.manufactura);
        }
        // All modals are built once per view creation with the activity as context, and they stay
        // alive until the view is created again.
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        numberIncrementModal = new NumberIncrementModal(activity);
        numberIncrementModal.setTitulo(getString(R.string.cantidad));
        materiaByCategoriaModal = new ProductoByCategoriaModal(activity, 15);
        productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
        productoByCategoriaModal.setShowPrecioVenta(true);
        servicioModal = new ItemModal(activity,20);
        precioPorcentajeExtraModal = new PrecioPorcentajeExtraModal(activity);
        precioPorcentajeExtraModal.setTitulo(getString(R.string.precio));
        // The currency prefix and number format are used by every amount this screen shows,
        // including the adapter rows.
        moneda = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        escannerExternoModal = new EscannerExternoModal(activity);
        return inflater.inflate(R.layout.fragment_manufactura_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);
        labCosto = view.findViewById(R.id.labCosto);
        txtClave = view.findViewById(R.id.txtClave);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtInfo = view.findViewById(R.id.txtInfo);
        labPorcentaje = view.findViewById(R.id.labPorcentaje);
        inputNombre = view.findViewById(R.id.inputNombre);
        img = view.findViewById(R.id.img);
        viewRef = view.findViewById(R.id.viewRef);
        labHintAddItem = view.findViewById(R.id.labHintAddItem);
        labTotal = view.findViewById(R.id.labTotal);
        contentPrecio = view.findViewById(R.id.contentPrecio);
        // The price section stays hidden until the first component line is added or restored.
        contentPrecio.setVisibility(View.GONE);
        RecyclerView listItem = view.findViewById(R.id.listItems);
        listItem.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        // The adapter must exist before clean() runs below, because clean() calls
        // adaptador.clean().
        listItem.setAdapter(adaptador = new Adaptador());
        labUnidad.setThumb(R.drawable.ic_baseline_straighten_black_18);
        labCategoria.setThumb(R.drawable.ic_baseline_category_black_18);
        labUnidad.setHint(getString(R.string.unidad));
        labUnidad.setOnClickSelectTextView(this);
        labCategoria.setHint(getString(R.string.categoria));
        labCategoria.setOnClickSelectTextView(this);
        view.findViewById(R.id.btnItemAdd).setOnClickListener(this);
        view.findViewById(R.id.btnScan).setOnClickListener(this);
        view.findViewById(R.id.btnCamara).setOnClickListener(this);
        view.findViewById(R.id.btnGaleria).setOnClickListener(this);
        view.findViewById(R.id.btnRemove).setOnClickListener(this);
        view.findViewById(R.id.labPorcentaje).setOnClickListener(this);
        // Gives every tag its default (picture flag 0, others null); onSaveInstanceState unboxes
        // the picture tag with an int cast and would fail on null.
        clean();
        // Keeps the text fields from taking focus, and so opening the keyboard, when the screen
        // appears.
        viewRef.requestFocus();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The unit and category tags may be null, which the Bundle accepts; a null percentage is
        // stored as a null Serializable.
        outState.putParcelable("unidad",(Unidad)this.labUnidad.getTag());
        outState.putParcelable("categoria",(Categoria)this.labCategoria.getTag());
        outState.putInt("img",(int)this.img.getTag());
        outState.putSerializable("porcentaje",(Double) this.labPorcentaje.getTag());
        // Items are null after clean(), so the key is left out and the restore code keeps the
        // empty state.
        if(adaptador.getItems()!=null){
            outState.putParcelableArrayList("items",new ArrayList<>(adaptador.getItems()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if(savedInstanceState==null){
            // Nothing to restore on a first start; the defaults from clean() stand.
            return;
        }
        Unidad u=savedInstanceState.getParcelable("unidad");
        if(u!=null){
            labUnidad.setText(u.getNombre());
            labUnidad.setTag(u);
        }
        Categoria c=savedInstanceState.getParcelable("categoria");
        if (c!=null){
            labCategoria.setText(c.getNombre());
            labCategoria.setTag(c);
        }
        // 1 = a cropped image is waiting in the temp file
        int imgPosi = savedInstanceState.getInt("img", 0);
        // Reloads the picture from the same temp slot (2) that UCrop writes, and keeps the flag so
        // that save still writes it.
        if (imgPosi == 1) {
            img.setImageURI(Uri.fromFile(ImageTools.getTemp(activity,2)));
        }
        img.setTag(imgPosi);
        List<ManufacturaItem> items = savedInstanceState.getParcelableArrayList("items");
        // The percentage and totals are restored only together with a non-empty list, because the
        // price section exists only then.
        if(items!=null&&items.size()>0){
            adaptador.update(items);
            labHintAddItem.setVisibility(View.GONE);
            contentPrecio.setVisibility(View.VISIBLE);
            Double porcentaje=(Double) savedInstanceState.getSerializable("porcentaje");
            if(porcentaje!=null){
                // Positive values get a leading "+": 10 shows as "+10", while -5 keeps its own
                // minus and 0 has no sign.
                labPorcentaje.setText(String.format("%s%s",porcentaje>0?"+":"",numeroFormato.formatoShow(porcentaje)));
            }
            labPorcentaje.setTag(porcentaje);
            // The cost and total labels are not saved, so they are recomputed from the restored
            // lines and percentage.
            calcularTotal();
        }
    }

    /**
     * Returns the form to its empty state after a successful save and at view creation; it also
     * sets adapter items to null and shows the add-item hint again.
     */
    private void clean() {
        txtClave.setText("");
        txtNombre.setText("");
        txtInfo.setText("");
        labCategoria.setText("");
        labCategoria.setTag(null);
        labUnidad.setText("");
        labUnidad.setTag(null);
        labPorcentaje.setText("");
        labPorcentaje.setTag(null);
        labCosto.setText("");
        labTotal.setText("");
        contentPrecio.setVisibility(View.GONE);
        labHintAddItem.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.ic_producto_default);
        img.setTag(0);
        adaptador.clean();
    }

    /**
     * Checks the name first and then checks for at least one component line, and stops at the
     * first failure. An empty list opens an alert whose button leads to the raw material picker.
     */
    private void save() {
        if (txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
            inputNombre.setError(getString(R.string.obligatorio));
            txtNombre.requestFocus();
            return;
        } else {
            inputNombre.setError(null);
        }
        if (adaptador.items==null||adaptador.items.size()==0) {
            Mensaje.alert(activity, R.string.agregar_materia_manufactura, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    materiaByCategoriaModal.show(ManufacturaAdd.this);
                }
            });
            return;
        }
        // The key is optional: a blank key becomes null, and any other key is upper-cased and
        // trimmed, so " ab1 " becomes "AB1".
        String clave=txtClave.getText() == null || ValidarInput.isEmpty(txtClave.getText().toString())?null:txtClave.getText().toString().toUpperCase().trim();
        String info=txtInfo.getText() == null ? "" : txtInfo.getText().toString();
        // A percentage that was never set counts as 0, so the stored total equals the cost.
        double porcentaje=labPorcentaje.getTag()==null?0:(double)labPorcentaje.getTag();
        // Built with id -1L; only the reactivation path below replaces the id, through setId.
        Manufactura m=new Manufactura(-1L,clave,1,
                txtNombre.getText().toString().toUpperCase().trim(),
                porcentaje,info,(Unidad)labUnidad.getTag(),
                (Categoria) labCategoria.getTag(),0,0,0);
        m.setItems(adaptador.items);
        if (m.save(activity)) {
            // The picture is written only when the flag is 1, meaning a crop succeeded, and only
            // after the record has been stored.
            if ((int) img.getTag() == 1) {
                ImageTools.saveBitmap(activity, ((BitmapDrawable) img.getDrawable()).getBitmap(), "items", m.getNameImg(), 2);
            }
            Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
            clean();
        } else {
            // an inactive element with the same key or name can be reactivated instead
            Long id = Item.getInactivo(activity, m.getClave(), m.getNombre(), 30);
            // A null id means there is no inactive match, so the failure is shown as a clash of
            // key or name.
            if (id == null) {
                Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
                return;
            } else {
                // On confirmation the record takes the inactive element's id and is written with
                // update. The success steps (picture, toast, clean) are the same as for a new
                // record.
                Mensaje.confirm(activity, null,
                        getString(R.string.elemento_inactivo_activar_sustituto), (dialog, which) -> {
                    m.setId(id);
                    if (m.update(activity)) {
                        if ((int) img.getTag() == 1) {
                            ImageTools.saveBitmap(activity, ((BitmapDrawable) img.getDrawable()).getBitmap(), "items", m.getNameImg(), 2);
                        }
                        Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
                        clean();
                    } else {
                        Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
                    }
                },null);
            }

        }
    }

    @Override
    public void setOnClickSelectTextView(View v) {
        // Hides the keyboard before the modal opens, so the modal is not covered.
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        if (v.getId() == R.id.labUnidad) {
            unidadModal.show(this);
        } else if (v.getId() == R.id.labCategoria) {
            categoriaModal.show(this);
        }
    }

    /**
     * Only the tag is dropped here; save and onSaveInstanceState read the tag, so a cleared field
     * is saved as null.
     */
    @Override
    public void setOnClickSelectTextViewClean(View v) {
        if (v.getId() == R.id.labUnidad) {
            labUnidad.setTag(null);
        } else if (v.getId() == R.id.labCategoria) {
            labCategoria.setTag(null);
        }
    }

    @Override
    public void onClick(View v) {
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        int id = v.getId();
        if (id == R.id.btnItemAdd) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The order of these labels must match the case indexes 0, 1 and 2 of the switch
            // below.
            builder.setItems( new String []{getString(R.string.materia_prima),getString(R.string.producto),getString(R.string.servicio)},(dialog, which) -> {
                switch (which){
                    case 0:
                        materiaByCategoriaModal.show(ManufacturaAdd.this);
                        break;
                    case 1:
                        productoByCategoriaModal.show(ManufacturaAdd.this);
                        break;
                    case 2:
                        servicioModal.show(ManufacturaAdd.this);
                        break;
                }
            });
            builder.show();
        } else if (id == R.id.btnScan) {
            // With an external scanner enabled, the modal writes the scanned text straight into
            // the key field. Otherwise the camera scan result comes back through onActivityResult
            // under IntentIntegrator.REQUEST_CODE.
            if(AppConfig.getUseScannerExterno(activity)){
                escannerExternoModal.show(false,s->{
                    txtClave.setText(s);
                });
            }else{
                IntentComun.initScan(this);
            }
        } else if (id == R.id.btnCamara) {
            IntentComun.intentCamara(this);
        } else if (id == R.id.btnGaleria) {
            IntentComun.intentGaleria(this);
        } else if (id == R.id.btnRemove) {
            img.setImageResource(R.mipmap.ic_launcher);
            // Flag 0 makes save skip writing a picture.
            img.setTag(0);
        }else if (id == R.id.labPorcentaje) {
            // The modal gets the current cost and the current percentage, which may be null, and
            // hands back a new percentage. The label, the tag and the totals are then updated
            // together.
            precioPorcentajeExtraModal.show(adaptador.getCosto(),(Double) labPorcentaje.getTag(),porcentaje->{
                labPorcentaje.setText(String.format("%s%s",porcentaje>0?"+":"",numeroFormato.formatoShow(porcentaje)));
                labPorcentaje.setTag(porcentaje);
                calcularTotal();
            });
        }
    }

    /**
     * Computes total = cost × (1 + p/100); for example, a cost of 200 with p = 15 gives 230, and
     * with p = -10 gives 180. It runs only after lines exist, because getCosto walks the adapter
     * list directly.
     */
    private void calcularTotal(){
        double porcentaje=labPorcentaje.getTag()==null?0:(double)labPorcentaje.getTag();
        double costo=adaptador.getCosto();
        labCosto.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(costo)));
        labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(costo*((porcentaje)/100+1))));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When permission is granted, the camera or gallery intent is started again. A denied
        // camera permission shows a toast, and a denied gallery permission is silently ignored.
        if (requestCode == 1010) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                IntentComun.intentCamara(ManufacturaAdd.this);
            } else {
                Toast.makeText(activity, R.string.error_camara, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 210) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                IntentComun.intentGaleria(ManufacturaAdd.this);
            }
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        // The picked object goes into the tag, which is what save and state saving read; the label
        // shows only its text.
        if(item instanceof Categoria){
            labCategoria.setText(item.getItemText());
            labCategoria.setTag(item);
        }else if(item instanceof Unidad){
            labUnidad.setText(item.getItemText());
            labUnidad.setTag(item);
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {
        if(item instanceof Categoria){
            Categoria categoria = (Categoria) labCategoria.getTag();
            // Only an edit to the currently selected category or unit changes the form, matched by
            // id. A null name clears the selection, and any other name refreshes both the label
            // and the tag.
            if (categoria != null && categoria.getId() == ((Categoria) item).getId()) {
                if (((Categoria) item).getNombre() == null) {
                    labCategoria.setText("");
                    labCategoria.setTag(null);
                } else {
                    labCategoria.setText(((Categoria) item).getNombre());
                    labCategoria.setTag(item);
                }
            }
        }else if(item instanceof Unidad){
            Unidad unidad = (Unidad) labUnidad.getTag();
            if (unidad != null && unidad.getId() == ((Unidad) item).getId()) {
                if (((Unidad) item).getNombre() == null) {
                    labUnidad.setText("");
                    labUnidad.setTag(null);
                } else {
                    labUnidad.setText(((Unidad) item).getNombre());
                    labUnidad.setTag(item);
                }
            }
        }
    }

    @Override
    public void SetOnSelectProducto(Producto producto) {
        // Each pick starts as a line with quantity 1, the unit's name or null, the cost, average
        // cost and price. Adaptador.add merges it with an equal line that already exists.
        adaptador.add(new ManufacturaItem(producto.getId(), producto.getClave(), producto.getNombre(),
                producto.getUnidad()==null?null:producto.getUnidad().getNombre(), producto.getPrototipo(), 1, producto.getCosto(), producto.getCostoPromedio(),producto.getPrecio()));
        calcularTotal();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are ignored, so a cancelled crop or pick leaves the current
        // picture and flag as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // A picked content Uri is cropped into the temp file; the crop result comes back
                // under UCrop.REQUEST_CROP.
                case 210:
                    if (data == null || data.getData() == null) {
                        return;
                    }
                    UCrop.of(data.getData(), Uri.fromFile(ImageTools.getTemp(activity,2)))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16, 10)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, ManufacturaAdd.this, UCrop.REQUEST_CROP);
                    break;
                case 200:
                    // Here the picture is already in the temp file, so it is cropped in place: the
                    // source and the destination are the same file.
                    File temp = ImageTools.getTemp(activity,2);
                    UCrop.of(Uri.fromFile(temp), Uri.fromFile(temp))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16, 10)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, ManufacturaAdd.this, UCrop.REQUEST_CROP);
                    break;
                case UCrop.REQUEST_CROP:
                    // Clearing first is required, because ImageView ignores setImageURI with the
                    // same Uri it already shows, and the temp file's Uri never changes.
                    img.setImageBitmap(null);
                    img.setImageURI(Uri.fromFile(ImageTools.getTemp(activity,2)));
                    // If the file cannot be decoded, the default picture comes back with flag 0,
                    // so save does not try to write an empty bitmap.
                    if (!(img.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable) img.getDrawable()).getBitmap() == null) {
                        img.setImageResource(R.drawable.ic_producto_default);
                        img.setTag(0);
                    } else {
                        img.setTag(1);
                    }
                    break;
                case IntentIntegrator.REQUEST_CODE:
                    IntentResult scanResult =
                            IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanResult != null) {
                        // A null content means the scan was cancelled, and the key field is left
                        // unchanged.
                        if (scanResult.getContents() != null) {
                            txtClave.setText(scanResult.getContents());
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The empty title means the done icon alone represents the action; it is always shown in
        // the bar.
        menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case DONE_MENU:
                save();
                return true;
            case android.R.id.home:
                // Closes the screen without saving; any unsaved form data is lost.
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void SetOnSelectItem(Item item) {
        // The cast relies on servicioModal returning only Servicio objects. A service line has no
        // unit and uses its cost as both the cost and the average cost.
        Servicio servicio = (Servicio) item;
        adaptador.add(new ManufacturaItem(servicio.getId(), servicio.getClave(), servicio.getNombre(),
                null, servicio.getPrototipo(), 1, servicio.getCosto(), servicio.getCosto(),servicio.getPrecio()));
        calcularTotal();
    }


    /**
     * Holds the component lines shown in the horizontal list. The items list is null until the
     * first add and again after clean(). Each row's position is kept in its clickable views' tags,
     * and the shared listener reads it from there.
     */
    private class Adaptador extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NumberIncrementModal.ListenerNumberIncrement {
        private List<ManufacturaItem> items;
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.labCantidad) {
                    // The position tag set in onBindViewHolder is copied onto the modal, so that
                    // doneNumberIncrement knows which row to change.
                    int p = (int) v.getTag();
                    ManufacturaItem item = items.get(p);
                    numberIncrementModal.setTitulo(getString(R.string.cantidad));
                    numberIncrementModal.setTag(p);
                    numberIncrementModal.show(item.getCantidad(), Adaptador.this);
                } else if (id == R.id.btnRemove) {
                    remove((int) v.getTag());
                }
            }
        };

        public List<ManufacturaItem> getItems() {
            return items;
        }

        @Override
        public void doneNumberIncrement(double numero) {
            Integer i = numberIncrementModal.getTag();
            // No row position was stored, so the result has nowhere to go.
            if (i == null) {
                return;
            }
            ManufacturaItem item = items.get(i);
            // The new quantity is passed through the number format's rounding before it is stored,
            // the same as line amounts in getCosto.
            item.setCantidad(numeroFormato.getDoubleFormat(numero));
            notifyItemChanged(i);
            calcularTotal();
        }

        public void update(List<ManufacturaItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        public void add(ManufacturaItem item) {
            if (items == null) {
                items = new ArrayList<>();
            }
            // Matching relies on ManufacturaItem.equals. When the same item is picked again, its
            // quantity goes up by 1 instead of adding a second row.
            int i = items.lastIndexOf(item);
            if (i < 0) {
                items.add(item);
                notifyItemInserted(items.size() - 1);
                // The open picker shows the last change as "name: #quantity", for example "#3"
                // after the third pick of the same item.
                if(productoByCategoriaModal.isShowing()){
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                }else if(materiaByCategoriaModal.isShowing()){
                    materiaByCategoriaModal.setMarcador(String.format("%s: #%s",item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                }
            } else {
                item = items.get(i);
                item.setCantidad(item.getCantidad() + 1);
                notifyItemChanged(i);
                if(productoByCategoriaModal.isShowing()){
                    productoByCategoriaModal.setMarcador(String.format("%s: #%s",item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                }else if(materiaByCategoriaModal.isShowing()){
                    materiaByCategoriaModal.setMarcador(String.format("%s: #%s",item.getNombre(),numeroFormato.formatoShow(item.getCantidad())));
                }
            }
            // Any add leaves at least one line, so the hint hides and the price section shows.
            labHintAddItem.setVisibility(View.GONE);
            contentPrecio.setVisibility(View.VISIBLE);
        }

        private void clean() {
            // Setting items to null makes getItems return null and getItemCount return 0.
            items = null;
            notifyDataSetChanged();
        }

        private void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            // The full rebind after the removal renumbers the position tags on every row, so later
            // clicks hit the correct index.
            notifyDataSetChanged();
            calcularTotal();
            if (items.isEmpty()) {
                labHintAddItem.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Adds quantity × price for each line, rounding each product first; for example, 2 × 3.50
         * plus 1 × 10 gives 7 + 10 = 17. It uses getPrecio, not the cost fields.
         */
        private double getCosto() {
            double costo=0;
            for (ManufacturaItem item : items) {
                double sub=item.getCantidad()*item.getPrecio();
                costo += numeroFormato.getDoubleFormat(sub);
            }
            return costo;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_manufactura_producto, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ManufacturaItem item = items.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;
            vh.labClave.setText(item.getClave()==null?getString(R.string.sin_informacion):item.getClave());
            vh.labNombre.setText(item.getNombre());
            int icon;
            // The prototype value picks the row icon. Value 20 hides the unit with INVISIBLE,
            // which keeps its space in the row; 15 and all other values show it.
            switch (item.getPrototipo()){
                case 15:
                    icon=R.drawable.baseline_extension_black_18;
                    vh.labUnidad.setVisibility(View.VISIBLE);
                    break;
                case 20:
                    icon=R.drawable.baseline_work_black_18;
                    vh.labUnidad.setVisibility(View.INVISIBLE);
                    break;
                default:
                    icon=R.drawable.ic_producto_18dp;
                    vh.labUnidad.setVisibility(View.VISIBLE);
                    break;
            }
            vh.labNombre.setCompoundDrawablesWithIntrinsicBounds(icon,0,0,0);
            vh.labUnidad.setText(item.getUnidad()==null? getString(R.string.sin_informacion) :item.getUnidad());
            vh.labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(item.getCantidad())));
            // Tags are refreshed on every bind, because a recycled holder may have belonged to
            // another position.
            vh.labCantidad.setTag(position);
            double sub=item.getPrecio()*item.getCantidad();
            vh.labCosto.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(numeroFormato.getDoubleFormat(sub))));
            vh.btnRemove.setTag(position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so the RecyclerView can bind before any item exists.
            return items == null ? 0 : items.size();
        }

        /**
         * Both clickable views share the outer listener, which tells them apart by view id and
         * finds the row through the view's tag.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView labClave, labUnidad, labNombre, labCantidad,labCosto;
            ImageButton btnRemove;

            ItemViewHolder(View itemView) {
                super(itemView);
                labClave = itemView.findViewById(R.id.labClave);
                labUnidad = itemView.findViewById(R.id.labUnidad);
                labNombre = itemView.findViewById(R.id.labNombre);
                labCantidad = itemView.findViewById(R.id.labCantidad);
                labCosto = itemView.findViewById(R.id.labCosto);
                btnRemove = itemView.findViewById(R.id.btnRemove);
                labCantidad.setOnClickListener(onClickListener);
                btnRemove.setOnClickListener(onClickListener);
            }
        }
    }
}
