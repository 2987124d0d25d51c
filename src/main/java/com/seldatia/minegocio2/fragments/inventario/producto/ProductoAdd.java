/*
 * A form screen for adding one product: it collects key, name, purchase and sale prices, initial
 * and reserve quantities, notes, unit, category, an image, extra prices and expiry events, then
 * validates them and saves a Producto. onAttach keeps the host activity, onCreateView builds the
 * modals and number formatting, and onViewCreated binds views, adapters and listeners, then calls
 * clean. Choices from the modals live in view tags: the unit and category tags hold the chosen
 * objects, and the image tag holds 0 or 1. save, onSaveInstanceState and onViewStateRestored all
 * read those tags. An image goes from a camera or gallery intent, through a UCrop pass into a temp
 * file, and is written to storage only after the product saves.
 */
package com.seldatia.minegocio2.fragments.inventario.producto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.CaducidadAdapter;
import com.seldatia.minegocio2.fragments.adapter.PreciosAdicionalesAdapter;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeAdicionalModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Producto;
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

/**
 * Implements four listener interfaces so the select views, the event modal and the unit and
 * category modals call straight back into this fragment.
 */
public class ProductoAdd extends Fragment implements View.OnClickListener, SelectTextView.OnClickSelectTextView, EventoModal.EventoListener, SimpleSelectItemModal.OnItemListener {

    /**
     * Built in onCreateView and shown from setOnClickSelectTextView; a pick comes back through
     * selectItem and an edit through editItem.
     */
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private SimpleSelectItemModal<Unidad> unidadModal;
    /**
     * A focus sink: a click handler or clean requests focus here so no text field keeps focus, and
     * its window token is used to hide the keyboard.
     */
    private View viewRef;
    private EventoModal eventoModal;
    private InputMethodManager imm;
    private SelectTextView labUnidad, labCategoria;
    private TextInputEditText txtClave, txtNombre, txtVenta, txtCompra, txtCantidad, txtReserva, txtInfo;
    private TextInputLayout inputNombre, inputVenta, inputCompra;
    private PreciosAdicionalesAdapter adapterPrecios;
    private CaducidadAdapter caducidadAdapter;
    private PrecioPorcentajeAdicionalModal precioPorcentajeAdicionalModal;
    /**
     * Read from AppConfig in onCreateView and handed to adapterPrecios, so it must be set before
     * onViewCreated builds the adapter.
     */
    private String moneda;
    private EscannerExternoModal escannerExternoModal;
    /**
     * Rounds parsed numbers in save through getDoubleFormat and formats values inside the price
     * adapter.
     */
    private NumeroFormato numeroFormato;
    /**
     * The tag is 0 while the default picture shows and 1 once a cropped image from the temp file
     * is loaded; save writes the bitmap only when it is 1.
     */
    private ImageView imgProducto;
    /**
     * Set in onAttach and cleared in onDetach; every method that uses it assumes the fragment is
     * attached.
     */
    private Activity activity;
    /**
     * Menu item id, added in onCreateOptionsMenu and matched in onOptionsItemSelected to start
     * save.
     */
    private final int DONE_MENU = 100;
    private TextView labHintCaducidad, labHintAddPrecio;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not an Activity ends the attach with a ClassCastException that
            // carries no message.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity once it is detached.
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is not called, and the done item that triggers
        // save never appears.
        setHasOptionsMenu(true);

        // Casts the host to DetailActivity, so this fragment can only be hosted by that activity.
        ActionBar ab = ((DetailActivity) activity).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.agregar_producto);
        }

        // Each select modal gets a title, an empty instance of its item type and the same icon
        // that its SelectTextView shows.
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        categoriaModal.setIconDrawable(R.drawable.ic_baseline_category_black_18);

        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        unidadModal.setIconDrawable(R.drawable.ic_baseline_straighten_black_18);

        precioPorcentajeAdicionalModal = new PrecioPorcentajeAdicionalModal(activity);
        precioPorcentajeAdicionalModal.setTitulo(getString(R.string.precios_adicionales));

        eventoModal = new EventoModal(activity);
        eventoModal.setTitulo(getString(R.string.caducidad));

        // Currency and number format come from app settings, and the input method service comes
        // from the activity, so all three need the attached activity.
        moneda = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        escannerExternoModal = new EscannerExternoModal(activity);

        // Inflated without attaching to the container; the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_producto_add, container, false);
    }


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);

        txtClave = view.findViewById(R.id.txtClave);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtCantidad = view.findViewById(R.id.txtCantidad);
        txtReserva = view.findViewById(R.id.txtReserva);
        txtCompra = view.findViewById(R.id.txtCompra);
        txtVenta = view.findViewById(R.id.txtVenta);
        txtInfo = view.findViewById(R.id.txtInfo);

        inputNombre = view.findViewById(R.id.inputNombre);
        inputVenta = view.findViewById(R.id.inputVenta);
        inputCompra = view.findViewById(R.id.inputCompra);
        imgProducto = view.findViewById(R.id.img);

        labHintAddPrecio = view.findViewById(R.id.labHintAddPrecio);
        labHintCaducidad = view.findViewById(R.id.labHintCaducidad);

        viewRef = view.findViewById(R.id.viewRef);

        RecyclerView listPrecios = view.findViewById(R.id.listPrecios);
        RecyclerView listCaducidad = view.findViewById(R.id.listCaducidad);

        adapterPrecios = new PreciosAdicionalesAdapter(moneda, numeroFormato);
        adapterPrecios.setOnClickListener((v) -> {
            // The clicked view's tag is read as the item's position in the adapter, and that same
            // position is later used to update or remove the entry.
            int pos = (int) v.getTag();
            PrecioAdicional precioAdicional = adapterPrecios.getItem(pos);
            // Extra prices are edited against the current sale price, so a non-numeric sale field
            // shows an alert and moves focus there instead of opening the modal.
            if (txtVenta.getText() != null && ValidarInput.isNumber(txtVenta.getText().toString())) {
                precioPorcentajeAdicionalModal.show(Double.parseDouble(txtVenta.getText().toString()), precioAdicional,
                        (item) -> {
                            // An edit that comes back with a percentage of 0 is ignored, so the
                            // existing entry stays unchanged.
                            if (item.getPorcentaje() != 0)
                                adapterPrecios.updateItem(item, pos);
                        }, () -> {
                            // The delete callback removes the entry and shows the empty hint again
                            // once the list has no items left.
                            adapterPrecios.remove(pos);
                            if (adapterPrecios.getItemCount() == 0)
                                labHintAddPrecio.setVisibility(View.VISIBLE);
                        });
            } else {
                Mensaje.alert(activity, String.format("%s %s", getString(R.string.agregar), getString(R.string.precio)), null);
                txtVenta.requestFocus();
            }
        });

        listPrecios.setAdapter(adapterPrecios);
        // Both lists scroll horizontally.
        listPrecios.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        caducidadAdapter = new CaducidadAdapter();
        // Opens the event modal with the tapped event and its position; a removal comes back
        // through doneRemoveEvento with that position.
        caducidadAdapter.setOnClickListener((v) -> {
            int pos = (int) v.getTag();
            Evento evento = caducidadAdapter.getItem(pos);
            eventoModal.show(evento, pos, this);
        });
        listCaducidad.setAdapter(caducidadAdapter);
        listCaducidad.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        labUnidad.setThumb(R.drawable.ic_baseline_straighten_black_18);
        labCategoria.setThumb(R.drawable.ic_baseline_category_black_18);

        labUnidad.setHint(getString(R.string.unidad));
        labUnidad.setOnClickSelectTextView(this);
        labCategoria.setHint(getString(R.string.categoria));
        labCategoria.setOnClickSelectTextView(this);

        view.findViewById(R.id.btnPrecioAdd).setOnClickListener(this);
        view.findViewById(R.id.btnScan).setOnClickListener(this);
        view.findViewById(R.id.btnCaducidadAdd).setOnClickListener(this);
        view.findViewById(R.id.btnCamara).setOnClickListener(this);
        view.findViewById(R.id.btnGaleria).setOnClickListener(this);
        view.findViewById(R.id.btnRemove).setOnClickListener(this);
        view.findViewById(R.id.btnSugCantidad).setOnClickListener(this);
        view.findViewById(R.id.btnSugReserva).setOnClickListener(this);

        txtVenta.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the adapter's reference price in step with the sale field: "12.5" gives
                // 12.5, while "" or any text that fails isNumberParse gives null.
                adapterPrecios.setPrecioReferencia(txtVenta.getText() != null && ValidarInput.isNumberParse(txtVenta.getText().toString())
                        ? Double.parseDouble(txtVenta.getText().toString()) : null);
            }
        });

        // Puts the form in its empty state, which also sets the image tag to 0, a value that
        // onSaveInstanceState casts to int.
        clean();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Reads back the keys that onSaveInstanceState writes; a missing key leaves the state that
        // clean set in onViewCreated.
        if (savedInstanceState != null) {

            // A restored selection needs both its text and its tag, since save reads the object
            // from the tag.
            Unidad unidad = savedInstanceState.getParcelable("unidad");
            if (unidad != null) {
                labUnidad.setText(unidad.getNombre());
                labUnidad.setTag(unidad);
            }

            Categoria categoria = savedInstanceState.getParcelable("categoria");
            if (categoria != null) {
                labCategoria.setText(categoria.getNombre());
                labCategoria.setTag(categoria);
            }

            // 1: la imagen recortada esta en el archivo temporal
            int img = savedInstanceState.getInt("img", 0);
            if (img == 1)
                imgProducto.setImageURI(Uri.fromFile(ImageTools.getTemp(activity, 2)));
            // The tag is restored even when it is 0, and in that case the default image from clean
            // stays shown.
            imgProducto.setTag(img);

            String precios = savedInstanceState.getString("precios");
            if (precios != null) {
                // The hint is hidden only when the restored list has entries.
                adapterPrecios.update(precios);
                labHintAddPrecio.setVisibility(adapterPrecios.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
            ArrayList<Evento> eventos = savedInstanceState.getParcelableArrayList("caducidad");
            if (eventos != null) {
                caducidadAdapter.update(eventos);
                // Unlike the prices, the hint here is decided from the restored list itself.
                labHintCaducidad.setVisibility(eventos.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        txtVenta.onSaveInstanceState();
        // Unit and category are saved as the tagged objects, which may be null when nothing is
        // chosen.
        outState.putParcelable("unidad", (Unidad) labUnidad.getTag());
        outState.putParcelable("categoria", (Categoria) labCategoria.getTag());
        // Unboxes the image tag, which clean always sets, so it is never null here.
        outState.putInt("img", (int) imgProducto.getTag());
        // Extra prices go into the bundle as the adapter's JSON string and are rebuilt with
        // adapterPrecios.update(String).
        outState.putString("precios", adapterPrecios.jsonPrecios());
        // Events are stored only when the adapter returns a list, matching the null check made on
        // restore.
        if (caducidadAdapter.getEventos() != null)
            outState.putParcelableArrayList("caducidad", new ArrayList<>(caducidadAdapter.getEventos()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Resets every field, both tags, the image and both lists to the empty state; it is used on
     * first display and after each successful save or reactivation.
     */
    private void clean() {
        txtClave.setText("");
        txtNombre.setText("");
        txtVenta.setText("");
        txtCompra.setText("");
        txtCantidad.setText("");
        txtReserva.setText("");
        txtInfo.setText("");
        labCategoria.setTag(null);
        labUnidad.setTag(null);
        labUnidad.clean();
        labCategoria.clean();
        imgProducto.setImageResource(R.drawable.ic_producto_default);
        imgProducto.setTag(0);

        // Passing null empties the extra-price list, and the hint is then shown.
        adapterPrecios.update(null);
        labHintAddPrecio.setVisibility(View.VISIBLE);

        labHintCaducidad.setVisibility(View.VISIBLE);
        caducidadAdapter.clean();
        viewRef.requestFocus();
    }

    /**
     * Validates name, then purchase price, then sale price; the first failure marks its field,
     * focuses it and returns. A field that passes has its error cleared, but fields after a
     * failing one keep any old error until a later attempt reaches them.
     */
    private void save() {

        if (txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
            inputNombre.setError(getString(R.string.obligatorio));
            txtNombre.requestFocus();
            return;
        } else
            inputNombre.setError(null);

        if (txtCompra.getText() == null || !ValidarInput.isNumberParse(txtCompra.getText().toString())) {
            inputCompra.setError(getString(R.string.obligatorio));
            txtCompra.requestFocus();
            return;
        } else
            inputCompra.setError(null);

        if (txtVenta.getText() == null || !ValidarInput.isNumberParse(txtVenta.getText().toString())) {
            inputVenta.setError(getString(R.string.obligatorio));
            txtVenta.requestFocus();
            return;
        } else
            inputVenta.setError(null);

        // An empty key becomes null; otherwise it is trimmed and uppercased, so " ab12 " becomes
        // "AB12".
        String clave = txtClave.getText() != null && !ValidarInput.isEmpty(txtClave.getText().toString())
                ? txtClave.getText().toString().trim().toUpperCase() : null;
        // An empty or unparseable quantity or reserve counts as 0; otherwise the value is rounded
        // through numeroFormato, so "3" gives the rounded 3.0.
        double cantidadInicial = txtCantidad.getText() != null && ValidarInput.isNumberParse(txtCantidad.getText().toString())
                ? numeroFormato.getDoubleFormat(Double.parseDouble(txtCantidad.getText().toString())) : 0;
        double reserva = txtReserva.getText() != null && ValidarInput.isNumberParse(txtReserva.getText().toString())
                ? numeroFormato.getDoubleFormat(Double.parseDouble(txtReserva.getText().toString())) : 0;
        String info = txtInfo.getText() != null ? txtInfo.getText().toString() : "";

        String extras = adapterPrecios.jsonPrecios();

        // Both prices passed isNumberParse above before they are parsed and rounded here.
        double precioReferencia = numeroFormato.getDoubleFormat(Double.parseDouble(txtCompra.getText().toString()));
        double precioVenta = numeroFormato.getDoubleFormat(Double.parseDouble(txtVenta.getText().toString()));

        // A cost above the sale price is rejected, while equal prices pass: compra 12 with venta
        // 10 shows the alert, and 10 with 10 goes on.
        if (precioReferencia > precioVenta) {
            txtCompra.requestFocus();
            Mensaje.alert(activity, R.string.precio_mayor_costo, null);
            return;
        }

        // A new product uses id -1, the purchase price fills two price slots, and the name is
        // uppercased and trimmed.
        Producto p = new Producto(
                -1,
                clave,
                txtNombre.getText().toString().toUpperCase().trim(),
                precioReferencia, precioReferencia, precioVenta,
                extras, info, 1,
                (Unidad) labUnidad.getTag(), (Categoria) labCategoria.getTag(),
                cantidadInicial, reserva, 10
        );

        // The expiry events collected in the list are attached before the product is saved.
        p.setCaducidad(caducidadAdapter.getEventos());

        // After a successful save, the cropped bitmap is written under the product's image name
        // only if the image tag is 1, and then the form is cleared for the next entry.
        if (p.save(getActivity())) {
            if ((int) imgProducto.getTag() == 1)
                ImageTools.saveBitmap(activity, ((BitmapDrawable) imgProducto.getDrawable()).getBitmap(), "items", p.getNameImg(), 2);
            Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
            clean();
        } else {
            // si existe un elemento inactivo con la misma clave o nombre se ofrece reactivarlo con estos datos
            Long idItmInactivo = Item.getInactivo(activity, p.getClave(), p.getNombre(), 10);
            // When no inactive item matches, the failed save is reported as a key or name
            // conflict.
            if (idItmInactivo == null)
                Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
            else
                Mensaje.confirm(activity, null, getString(R.string.elemento_inactivo_activar_sustituto), (dialogInterface, i) -> {
                    // Confirming reuses the inactive item's id and runs an update instead of an
                    // insert, followed by the same image, toast and clean steps as a normal save.
                    p.setId(idItmInactivo);
                    if (p.update(activity)) {
                        if ((int) imgProducto.getTag() == 1)
                            ImageTools.saveBitmap(activity, ((BitmapDrawable) imgProducto.getDrawable()).getBitmap(), "items", p.getNameImg(), 2);
                        Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
                        clean();
                    } else
                        Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
                }, null);
        }
    }

    @Override
    public void onClick(View v) {
        // Each button click first moves focus to the sink and hides the keyboard.
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        int id = v.getId();
        if (id == R.id.btnPrecioAdd) {
            // A new extra price needs a numeric sale price, because the modal is given that value
            // as its base.
            if (txtVenta.getText() != null && ValidarInput.isNumber(txtVenta.getText().toString()))
                precioPorcentajeAdicionalModal.show(Double.parseDouble(txtVenta.getText().toString()), null, (item) -> {
                    // A percentage of 0 adds nothing; otherwise the entry is added and the empty
                    // hint is hidden.
                    if (item.getPorcentaje() != 0) {
                        adapterPrecios.add(item);
                        labHintAddPrecio.setVisibility(View.GONE);
                    }
                }, null);
            else {
                Mensaje.alert(activity, String.format("%s %s", getString(R.string.agregar), getString(R.string.precio)), null);
                txtVenta.requestFocus();
            }
        } else if (id == R.id.btnScan) {
            // The app setting picks the path: the external-scanner modal writes the key directly,
            // while the scan intent returns through onActivityResult.
            if (AppConfig.getUseScannerExterno(activity))
                escannerExternoModal.show(false, (clave) -> txtClave.setText(clave));
            else
                IntentComun.initScan(this);
        } else if (id == R.id.btnCaducidadAdd) {
            eventoModal.show(this);
        } else if (id == R.id.btnCamara) {
            // The camera and gallery intents return through onActivityResult, where the picked
            // image is sent on to cropping.
            IntentComun.intentCamara(this);
        } else if (id == R.id.btnGaleria) {
            IntentComun.intentGaleria(this);
        } else if (id == R.id.btnRemove) {
            // Goes back to the default picture and sets the tag to 0, so save no longer writes an
            // image.
            imgProducto.setImageResource(R.drawable.ic_producto_default);
            imgProducto.setTag(0);
        } else if (id == R.id.btnSugCantidad) {
            Mensaje.alert(activity, R.string.cantidad_inicial_sugerenica, null);
        } else if (id == R.id.btnSugReserva) {
            Mensaje.alert(activity, R.string.reserva_sugerenica, null);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When request 1010 is granted, the camera intent is tried again, and a denial shows an
        // error toast; request 210 opens the gallery only when granted, and a denial there does
        // nothing.
        if (requestCode == 1010) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                IntentComun.intentCamara(this);
            else
                Toast.makeText(activity, R.string.error_camara, Toast.LENGTH_SHORT).show();
        } else if (requestCode == 210 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            IntentComun.intentGaleria(this);
        }
    }

    @Override
    public void doneAddEvento(String fecha, String info) {
        // New expiry events are built with id -1 and the date and info from the modal, and the
        // hint is hidden since the list now has at least one entry.
        caducidadAdapter.add(new Evento(-1, 2, fecha, -1L, info));
        labHintCaducidad.setVisibility(View.GONE);
    }

    @Override
    public void doneRemoveEvento(Evento item, int pos) {
        // Removes by the position the modal got from the adapter click, and shows the hint again
        // once the list is empty.
        caducidadAdapter.remove(pos);
        if (caducidadAdapter.getItemCount() == 0) {
            labHintCaducidad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnClickSelectTextView(View v) {
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        // Opens the modal that matches the tapped select view; the chosen item comes back through
        // selectItem.
        if (v.getId() == R.id.labUnidad) {
            unidadModal.show(this);
        } else if (v.getId() == R.id.labCategoria) {
            categoriaModal.show(this);
        }
    }

    @Override
    public void setOnClickSelectTextViewClean(View v) {
        // Clearing the tag makes save pass null for that field.
        if (v.getId() == R.id.labUnidad) {
            labUnidad.setTag(null);
        } else if (v.getId() == R.id.labCategoria) {
            labCategoria.setTag(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent dataIntent) {
        // Results other than RESULT_OK are ignored, so a cancelled crop leaves the previous image
        // and tag in place.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // recorte terminado: se carga la imagen desde el archivo temporal
                case UCrop.REQUEST_CROP:
                    imgProducto.setImageBitmap(null);
                    imgProducto.setImageURI(Uri.fromFile(ImageTools.getTemp(activity, 2))); //actualiza vista
                    // If the temp file does not give a BitmapDrawable, the default picture and tag
                    // 0 come back, so save never casts a missing bitmap.
                    Bitmap bitmap = imgProducto.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) imgProducto.getDrawable()).getBitmap() : null;
                    if (bitmap == null) {
                        imgProducto.setImageResource(R.drawable.ic_producto_default);
                        imgProducto.setTag(0);
                    } else {
                        Log.d("traza", bitmap.getWidth() + "  " + bitmap.getHeight());
                        imgProducto.setTag(1);
                    }
                    break;

                // camara: se recorta la foto sobre el mismo archivo temporal
                case 200:
                    // A camera photo is cropped in place, with the temp file as both source and
                    // destination.
                    File camaraFile = ImageTools.getTemp(activity, 2);
                    Uri camaraUri = Uri.fromFile(camaraFile);
                    // The crop result comes back to this fragment as UCrop.REQUEST_CROP, which
                    // loads the temp file.
                    UCrop.of(camaraUri, camaraUri)
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16.0f, 10.0f)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, this, UCrop.REQUEST_CROP);
                    break;

                // galeria: se recorta la imagen elegida hacia el archivo temporal
                case 210:
                    // A gallery result without a data URI does nothing.
                    if (dataIntent == null || dataIntent.getData() == null)
                        return;
                    // The picked image is cropped into the same temp file that the REQUEST_CROP
                    // case reads.
                    UCrop.of(dataIntent.getData(), Uri.fromFile(ImageTools.getTemp(activity, 2)))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 2))
                            .withAspectRatio(16.0f, 10.0f)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, this, UCrop.REQUEST_CROP);
                    break;

                case IntentIntegrator.REQUEST_CODE:
                    // A scan result with null contents leaves the key field unchanged.
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, dataIntent);
                    if (scanningResult != null) {
                        if (scanningResult.getContents() != null)
                            txtClave.setText(scanningResult.getContents());
                    }
                    break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The done item has an empty title and is always shown as an icon in the action bar.
        menu.add(0, DONE_MENU, 0, "").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case DONE_MENU:
                save();
                return true;
            case android.R.id.home:
                // Home closes the host activity without saving.
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        // The chosen object is kept in the label's tag, where save and onSaveInstanceState read
        // it.
        if (item instanceof Categoria) {
            labCategoria.setText(item.getItemText());
            labCategoria.setTag(item);
        } else if (item instanceof Unidad) {
            labUnidad.setText(item.getItemText());
            labUnidad.setTag(item);
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {
        // Reacts only when the edited item has the same id as the current selection, and a null
        // name counts as a deletion that clears the selection. For example, if id 3 is selected
        // and renamed, the label shows the new name; an edit to id 5 changes nothing.
        if (item instanceof Categoria) {

            Categoria cat = (Categoria) labCategoria.getTag();
            Categoria categoria = (Categoria) item;
            if (cat != null && cat.getId() == categoria.getId()) {
                if (categoria.getNombre() == null) {
                    labCategoria.setText("");
                    labCategoria.setTag(null);
                } else {
                    labCategoria.setText(categoria.getNombre());
                    labCategoria.setTag(item);
                }
            }

        } else if (item instanceof Unidad) {

            Unidad seleccionada = (Unidad) labUnidad.getTag();
            Unidad unidad = (Unidad) item;

            if (seleccionada != null && seleccionada.getId() == unidad.getId()) {
                if (unidad.getNombre() == null) {
                    labUnidad.setText("");
                    labUnidad.setTag(null);
                } else {
                    labUnidad.setText(unidad.getNombre());
                    labUnidad.setTag(item);
                }
            }
        }
    }

}
