/*
 * Shows one service record received as a parcelable argument and lets the user edit its key, name,
 * cost, sale price, extra info and a horizontal list of additional percentage prices. Each edit is
 * saved right away through the service's own update methods. Labels are filled in onViewCreated.
 * Tapping one opens a reusable text modal whose callback checks the input, skips unchanged values,
 * saves, and then refreshes the label. The key can also be read with the barcode scanner, whose
 * result comes back through onActivityResult. The toolbar offers delete, or reactivation for
 * status 2. onBackPressed returns the edited service as the activity result.
 */
package com.seldatia.minegocio2.fragments.inventario.servicio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import com.seldatia.minegocio2.fragments.adapter.PreciosAdicionalesAdapter;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modal.CodigoModal;
import com.seldatia.minegocio2.modal.PrecioPorcentajeAdicionalModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Servicio;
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

/**
 * Acts as its own listener for the label taps, the QR and add-price buttons, and the back-press
 * hook, so every user action comes back to the methods of this class.
 */
public class ServicioDetail extends Fragment implements TextEditView.OnClickTextEditView, View.OnClickListener, PressBackListener {

    /**
     * Captured in onAttach and cleared in onDetach. Every context-needing call here, including
     * those inside dialog and modal callbacks, goes through this field, so it only holds the host
     * between those two callbacks.
     */
    private Activity activity;
    /**
     * Menu item ids for the two toolbar actions. Only one of them is in the menu at a time, and
     * the delete/deactivate and activate flows swap them.
     */
    private final int DELETE_MENU = 100;
    private final int DONE_MENU = 200;
    /**
     * Edited in place by every update call. The same instance is put in the result intent by
     * onBackPressed.
     */
    private Servicio servicio;
    private NumeroFormato numeroFormato;
    private TextEditView labClave, labNombre, labCosto, labPrecio, labInfo;
    private TextView labHintAddPrecio;
    /**
     * Created once in onCreateView and shared by all text fields. Each caller must set hint, input
     * type, line count and length before show, or the last field's settings carry over.
     */
    private SimpleTextoModal simpleTextoModal;
    private CodigoModal codigoModal;
    private PrecioPorcentajeAdicionalModal precioPorcentajeAdicionalModal;
    private String moneda;
    /**
     * Holds the additional prices. jsonPrecios serializes the current items for storage, and
     * update reloads them from a stored string.
     */
    private PreciosAdicionalesAdapter adapterPrecios;
    /**
     * Kept from onCreateOptionsMenu so the confirmation callbacks can replace the delete and done
     * items later.
     */
    private Menu menu;

    /**
     * Stores the service under the key "servicio", the same key onCreateView reads it back from.
     */
    public static ServicioDetail getInstance(Servicio servicio) {
        ServicioDetail fragment = new ServicioDetail();
        Bundle b = new Bundle();
        b.putParcelable("servicio", servicio);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A context that is not an Activity ends in a ClassCastException with no message.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed so the framework calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
        // With no arguments the host activity is asked to finish.
        if (getArguments() == null) {
            activity.finish();
        }
        // The cast requires the host to be a DetailActivity.
        ActionBar bar = ((DetailActivity) activity).getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.servicio);
        }
        servicio = (Servicio) getArguments().getParcelable("servicio");
        // The number format and currency prefix come from app configuration and are reused for
        // every label and for the price adapter.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        codigoModal = new CodigoModal(activity);
        simpleTextoModal = new SimpleTextoModal(activity);
        precioPorcentajeAdicionalModal = new PrecioPorcentajeAdicionalModal(activity);
        precioPorcentajeAdicionalModal.setTitulo(getString(R.string.precios_adicionales));
        return inflater.inflate(R.layout.fragment_servicio_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labClave = view.findViewById(R.id.labClave);
        labNombre = view.findViewById(R.id.labNombre);
        labCosto = view.findViewById(R.id.labCosto);
        labPrecio = view.findViewById(R.id.labPrecio);
        labInfo = view.findViewById(R.id.labInfo);
        labHintAddPrecio = view.findViewById(R.id.labHintAddPrecio);
        RecyclerView listPrecios = view.findViewById(R.id.listPrecios);
        labClave.setHint(R.string.clave);
        // An empty key shows a placeholder instead of a blank label.
        labClave.setText(ValidarInput.isEmpty(servicio.getClave()) ? getString(R.string.sin_clave) : servicio.getClave());
        labClave.setOnClickSelectTextView(this);
        labClave.setDrawableStart(R.drawable.ic_baseline_vpn_key_black_18);
        labClave.hideClean();
        labClave.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labNombre.setHint(R.string.nombre);
        labNombre.setText(servicio.getNombre());
        labNombre.setDrawableStart(R.drawable.baseline_work_black_18);
        labNombre.setOnClickSelectTextView(this);
        labNombre.hideClean();
        labNombre.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labCosto.setHint(R.string.costo);
        // The currency prefix is joined to the formatted number with no separator between them.
        labCosto.setText(String.format("%s%s", AppConfig.getMoneda(activity),
                numeroFormato.formatoShow(servicio.getCosto())));
        labCosto.setOnClickSelectTextView(this);
        labCosto.hideClean();
        labCosto.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labPrecio.setHint(R.string.precio_venta);
        labPrecio.setText(String.format("%s%s", AppConfig.getMoneda(activity),
                numeroFormato.formatoShow(servicio.getPrecio())));
        labPrecio.setOnClickSelectTextView(this);
        labPrecio.hideClean();
        labPrecio.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        labInfo.setHint(R.string.info_adicional);
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        // Empty info shows the "no information" placeholder.
        labInfo.setText(servicio.getInfo().equals("")
                ? getString(R.string.sin_informacion) : servicio.getInfo());
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();
        labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
        listPrecios.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        adapterPrecios = new PreciosAdicionalesAdapter(moneda, numeroFormato);
        // The sale price is passed as the adapter's reference. It is set again whenever the price
        // is edited, so the list follows the current price.
        adapterPrecios.setPrecioReferencia(servicio.getPrecio());
        // the hint stays visible while there is no stored list of additional prices
        labHintAddPrecio.setVisibility(servicio.getPreciosAdicionalJson() == null || servicio.getPreciosAdicionalJson().length() < 3 ? View.VISIBLE : View.GONE);
        listPrecios.setAdapter(adapterPrecios);
        // Only a non-empty stored list is loaded into the adapter.
        if (!ValidarInput.isEmpty(servicio.getPreciosAdicionalJson())) {
            adapterPrecios.update(servicio.getPreciosAdicionalJson());
        }
        // The tapped item's position comes from the view tag. The modal opens with that item for
        // editing. Its first callback keeps a change, and its second removes the item. After
        // either one, the list is serialized, saved through updatePrecioAdicional, and reloaded
        // from the saved string, so the adapter shows what was stored.
        adapterPrecios.setOnClickListener(view1 -> {
            int pos = (Integer) view1.getTag();
            PrecioAdicional precioAdicional = adapterPrecios.getItem(pos);
            precioPorcentajeAdicionalModal.show(servicio.getPrecio(), precioAdicional, precioAdicional1 -> {
                // A zero percentage is ignored, which leaves the item as it was.
                if (precioAdicional1.getPorcentaje() != 0) {
                    adapterPrecios.updateItem(precioAdicional1, pos);
                    servicio.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                    adapterPrecios.update(servicio.getPreciosAdicionalJson());
                }
            }, () -> {
                adapterPrecios.remove(pos);
                servicio.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                adapterPrecios.update(servicio.getPreciosAdicionalJson());
            });
        });
        view.findViewById(R.id.btnQR).setOnClickListener(this);
        view.findViewById(R.id.btnPrecioAdd).setOnClickListener(this);
    }


    @Override
    public void setOnClicktTextEditView(View view) {
        // Dispatches on the id of the tapped label. Each case opens its own editor.
        switch (view.getId()) {
            case R.id.labClave:
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.editar_clave);
                // The editar_clave array gives two choices: index 0 types the key by hand, and
                // index 1 starts the scanner.
                dialog.setItems(R.array.editar_clave, (dialogInterface, i) -> {
                    switch (i) {
                        case 0:
                            simpleTextoModal.setHint(getString(R.string.clave));
                            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                            simpleTextoModal.setLines(1);
                            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.claveLength));
                            simpleTextoModal.show(servicio.getClave(), s -> {
                                // Input is uppercased and trimmed before the comparison. For
                                // example, " ab1 " typed over a stored "AB1" becomes "AB1" and
                                // nothing is saved.
                                s = s.toUpperCase().trim();
                                if (servicio.getClave() != null && servicio.getClave().equals(s)) {
                                    return;
                                }
                                // A blank key is stored as null, which clears it.
                                s = ValidarInput.isEmpty(s) ? null : s;
                                // updateClave returns false when saving fails. The label then
                                // keeps its old text and an error is shown.
                                if (servicio.updateClave(activity, s)) {
                                    labClave.setText(ValidarInput.isEmpty(servicio.getClave()) ? getString(R.string.sin_clave) : servicio.getClave());
                                } else {
                                    Mensaje.alert(activity, R.string.error_guardar, null);
                                }
                            });
                            break;
                        case 1:
                            // Passing this fragment means the scan result arrives in this
                            // fragment's onActivityResult.
                            IntentComun.initScan(this);
                            break;
                    }
                }).create().show();
                break;
            case R.id.labNombre:
                simpleTextoModal.setHint(getString(R.string.nombre));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.nombreLength));
                simpleTextoModal.show(servicio.getNombre(), s -> {
                    // The name is normalized the same way as the key.
                    s = s.toUpperCase().trim();
                    // An empty name is rejected, and an unchanged name is not saved again.
                    if (ValidarInput.isEmpty(s) || servicio.getNombre().equals(s)) {
                        return;
                    }
                    if (servicio.updateNombre(activity, s)) {
                        labNombre.setText(servicio.getNombre());
                    } else {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                });
                break;
            case R.id.labCosto:
                simpleTextoModal.setHint(getString(R.string.costo));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                simpleTextoModal.show(numeroFormato.formato(servicio.getCosto()), new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String texto) {
                        // Text that cannot be parsed as a number is dropped without a message.
                        if (!ValidarInput.isNumberParse(texto)) {
                            return;
                        }
                        // The parsed value is adjusted by getDoubleFormat. It is then compared
                        // with the stored cost as formatted strings, so a value that formats the
                        // same as the current one is not saved.
                        double formato = numeroFormato.getDoubleFormat(Double.parseDouble(texto));
                        if (numeroFormato.formato(formato).equals(numeroFormato.formato(servicio.getCosto()))) {
                            return;
                        }
                        if (servicio.updateCosto(activity, formato)) {
                            labCosto.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(servicio.getCosto())));
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                    }
                });
                break;
            case R.id.labPrecio:
                simpleTextoModal.setHint(getString(R.string.precio));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                simpleTextoModal.show(numeroFormato.formato(servicio.getPrecio()), new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String texto) {
                        if (!ValidarInput.isNumberParse(texto)) {
                            return;
                        }
                        double formato = numeroFormato.getDoubleFormat(Double.parseDouble(texto));
                        // Same formatted-string comparison as for cost, against the sale price.
                        if (numeroFormato.formato(formato).equals(numeroFormato.formato(servicio.getPrecio()))) {
                            return;
                        }
                        if (servicio.updatePrecio(activity, formato)) {
                            labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(servicio.getPrecio())));
                            // Keeps the additional prices tied to the new sale price.
                            adapterPrecios.setPrecioReferencia(servicio.getPrecio());
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                    }
                });
                break;
            case R.id.labInfo:
                simpleTextoModal.setHint(getString(R.string.info_adicional));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                simpleTextoModal.setLines(4);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                simpleTextoModal.show(servicio.getInfo(), new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String texto) {
                        // Info is saved as typed, with no trim, empty check or unchanged check. An
                        // empty result shows the placeholder.
                        if (servicio.updateInfo(activity, texto)) {
                            labInfo.setText(ValidarInput.isEmpty(servicio.getInfo())
                                    ? getString(R.string.sin_informacion) : servicio.getInfo());
                        } else {
                            Mensaje.alert(activity, R.string.error_guardar, null);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Nothing happens when the clean icon is used on these labels.
     */
    @Override
    public void setOnClickTextCleanView(View view) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnQR:
                // A QR code can only be made from an existing key.
                if (ValidarInput.isEmpty(servicio.getClave())) {
                    Mensaje.alert(activity, R.string.sin_clave, null);
                    return;
                }
                try {
                    BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                    // Encodes the key as a 400 by 400 QR bitmap and writes it as PNG to the temp
                    // file that ImageTools.getTemp returns for index 1, then shows it in the code
                    // modal. Any exception is only logged, and the modal is not shown.
                    Bitmap bitmap = barcodeEncoder.encodeBitmap(servicio.getClave(), BarcodeFormat.QR_CODE, 400, 400);
                    OutputStream outStream = new FileOutputStream(ImageTools.getTemp(activity, 1));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    outStream.close();
                    codigoModal.show(servicio.getClave(), bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btnPrecioAdd:
                // A null item opens the modal for a new entry, and a null delete callback means
                // there is no remove action. A non-zero percentage hides the hint, appends the
                // item, and saves and reloads the list the same way as an edit.
                precioPorcentajeAdicionalModal.show(servicio.getPrecio(), null, item -> {
                    if (item.getPorcentaje() != 0) {
                        labHintAddPrecio.setVisibility(View.GONE);
                        adapterPrecios.add(item);
                        servicio.updatePrecioAdicional(activity, adapterPrecios.jsonPrecios());
                        adapterPrecios.update(servicio.getPreciosAdicionalJson());
                    }
                }, null);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results with the scanner's request code are handled. Everything else is
        // ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null) {
                if (intentResult.getContents() != null) {
                    String ref = intentResult.getContents();
                    if (!ValidarInput.isEmpty(ref)) {
                        // The scanned text is compared with the stored key ignoring case, so
                        // scanning "ab1" over "AB1" saves nothing. When it is saved, it is saved
                        // as scanned, without the uppercasing that manual entry applies.
                        if (servicio.getClave() == null || !servicio.getClave().toLowerCase().equals(ref.toLowerCase())) {
                            if (servicio.updateClave(activity, ref)) {
                                labClave.setText(servicio.getClave());
                            } else {
                                // A failed save is reported with the unique key/name error
                                // message.
                                Mensaje.alert(activity, R.string.error_clave_nombre_unico, null);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Kept so items can be swapped later without rebuilding the menu.
        this.menu = menu;
        // status 2: deactivated service, offer reactivation instead of deletion
        if (servicio != null && servicio.getStatus() == 2) {
            // Icon-only item with an empty title, always shown in the action bar.
            menu.add(0, DONE_MENU, 0, "")
                    .setIcon(R.drawable.ic_done_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.add(0, DELETE_MENU, 0, "")
                    .setIcon(R.drawable.delete_white_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Sets the result before finishing, so the caller receives the edited service.
                onBackPressed();
                activity.finish();
                return true;
            case DELETE_MENU:
                // Asks for confirmation first. If deletion succeeds, the activity finishes and a
                // toast confirms it. If it fails, a second confirmation offers to deactivate the
                // service instead. A successful deactivation swaps the delete item for the
                // activate item.
                Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                    if (servicio.delete(activity)) {
                        activity.finish();
                        Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                    } else {
                        Mensaje.confirm(activity, null, getString(R.string.error_eliminar_elemento), (dialog1, which1) -> {
                            if (servicio.desactivar(activity)) {
                                menu.removeItem(DELETE_MENU);
                                menu.add(0, DONE_MENU, 0, "")
                                        .setIcon(R.drawable.ic_done_24dp)
                                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                                Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                            } else {
                                Mensaje.alert(activity, R.string.error_guardar, null);
                            }
                        }, null);
                    }
                }, null);
                return true;
            case DONE_MENU:
                // Confirms reactivation. On success the activate item is replaced by the delete
                // item. On failure the save error is shown.
                Mensaje.confirm(activity, null, getString(R.string.question_activar), (dialog, which) -> {
                    if (servicio.activar(activity)) {
                        menu.removeItem(DONE_MENU);
                        menu.add(0, DELETE_MENU, 0, "")
                                .setIcon(R.drawable.delete_white_24dp)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                    } else {
                        Mensaje.alert(activity, R.string.error_guardar, null);
                    }
                }, null);
                return true;
        }
        // Any item not handled here goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Returns the current service under the same key it arrived with, and always reports
        // RESULT_OK, whether or not anything was edited.
        Intent intent = new Intent();
        intent.putExtra("servicio", servicio);
        activity.setResult(Activity.RESULT_OK, intent);
    }
}
