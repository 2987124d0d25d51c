/*
 * Lets the user edit the business details printed on receipts, pick the receipt format, switch
 * optional receipt sections on or off and set a logo image. Each value is read from AppConfig when
 * the view is built and written back to AppConfig as soon as the user changes it, so there is no
 * separate save step. Text labels open one shared SimpleTextoModal whose callback stores the text
 * and refreshes the label. The logo goes through a gallery pick, a UCrop crop and ImageTools
 * storage, handled over two onActivityResult calls. In vendedor mode the business name and logo
 * come from vendedor-specific values, the name's edit control is hidden and the logo buttons are
 * hidden.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;
import com.yalantis.ucrop.UCrop;

import java.io.File;

public class ReciboConfig extends Fragment implements TextEditView.OnClickTextEditView, View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; every AppConfig and ImageTools call
     * passes it, so those calls depend on the fragment being attached.
     */
    private Activity activity;
    private TextEditView labTextoFinal, labNegocio, labContacto, labTelefono, labCorreo, labInfo;
    private ImageView logo;
    /**
     * One modal serves all six text labels, so each click branch sets hint, input type, line count
     * and length limit before calling show.
     */
    private SimpleTextoModal simpleTextoModal;
    /**
     * Read once in onCreateView and compared with AppConfig.VENDEDOR_MODO in onViewCreated to
     * choose which business name and logo are shown.
     */
    private int userModo;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A context that is not an Activity fails this cast, and a ClassCastException
            // propagates out of onAttach.
            activity = (Activity) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Casts the host to MainActivity; setting an empty subtitle clears any subtitle already
        // shown.
        ActionBar actionBar = ((MainActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(R.string.recibo_ticket);
            actionBar.setSubtitle("");
        }
        // Built here rather than in onViewCreated; onAttach has already run, so activity is set.
        simpleTextoModal = new SimpleTextoModal(activity);
        userModo = AppConfig.userModo(activity);
        return inflater.inflate(R.layout.fragment_recibo_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

       labNegocio = view.findViewById(R.id.labNegocio);
       labContacto = view.findViewById(R.id.labContacto);
       labTelefono = view.findViewById(R.id.labTelefono);
       labCorreo = view.findViewById(R.id.labCorreo);
       labInfo = view.findViewById(R.id.labInfo);
       labTextoFinal = view.findViewById(R.id.labTextoFinal);
       RadioGroup radioGroup = view.findViewById(R.id.contentRadio);

       // Each label shows the stored value, or the sin_informacion placeholder when
       // ValidarInput.isEmpty reports it empty; the modal callbacks apply the same rule so the
       // display stays consistent after edits.
       String txtNegocio = AppConfig.getNegocio(activity);
       labNegocio.setHint(R.string.nombre_negocio);
       labNegocio.setText(ValidarInput.isEmpty(txtNegocio) ? getString(R.string.sin_informacion) : txtNegocio);
       labNegocio.setOnClickSelectTextView(this);
       // The clear control is hidden on every label, which is why setOnClickTextCleanView has no
       // body.
       labNegocio.hideClean();
       labNegocio.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       String txtContacto = AppConfig.getContacto(activity);
       labContacto.setHint(R.string.contacto);
       labContacto.setText(ValidarInput.isEmpty(txtContacto) ? getString(R.string.sin_informacion) : txtContacto);
       labContacto.setOnClickSelectTextView(this);
       labContacto.hideClean();
       labContacto.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       String txtTelefono = AppConfig.getTelefono(activity);
       labTelefono.setHint(R.string.telefono);
       labTelefono.setText(ValidarInput.isEmpty(txtTelefono) ? getString(R.string.sin_informacion) : txtTelefono);
       labTelefono.setOnClickSelectTextView(this);
       labTelefono.hideClean();
       labTelefono.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       String txtCorreo = AppConfig.getCorreo(activity);
       labCorreo.setHint(R.string.correo);
       labCorreo.setText(ValidarInput.isEmpty(txtCorreo) ? getString(R.string.sin_informacion) : txtCorreo);
       labCorreo.setOnClickSelectTextView(this);
       labCorreo.hideClean();
       labCorreo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       String txtInfo = AppConfig.getInfo(activity);
       labInfo.setHint(R.string.info_adicional);
       labInfo.setText(ValidarInput.isEmpty(txtInfo) ? getString(R.string.sin_informacion) : txtInfo);
       labInfo.setOnClickSelectTextView(this);
       labInfo.hideClean();
       labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       String textoFinal = AppConfig.getTextoFinal(activity);
       labTextoFinal.setHint(R.string.pie_pagina);
       labTextoFinal.setText(ValidarInput.isEmpty(textoFinal) ? getString(R.string.sin_informacion) : textoFinal);
       labTextoFinal.setOnClickSelectTextView(this);
       labTextoFinal.hideClean();
       labTextoFinal.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));

       logo = view.findViewById(R.id.logo);
       // 200 = ticket format, 100 = letter format
       radioGroup.check(AppConfig.getComprobanteFormato(activity) == 200 ? R.id.radTicket : R.id.radCarta);
       // The listener is attached only after check(), so setting the initial selection does not
       // write the format back to AppConfig.
       radioGroup.setOnCheckedChangeListener(this);

        CheckBox checkBoxAddQR = view.findViewById(R.id.checkAddQR);
        // Label is the agregar string followed by " QR", for example "Agregar QR" if that string
        // is "Agregar".
        checkBoxAddQR.setText(String.format("%s QR", getString(R.string.agregar)));
        checkBoxAddQR.setChecked(AppConfig.getUsingReciboQR(activity));
        // As with the radio group, each checkbox gets its listener after setChecked, so the
        // initial state is not written back to AppConfig.
        checkBoxAddQR.setOnCheckedChangeListener(this);

        CheckBox checkBoxInfCliente = view.findViewById(R.id.checkInfoCliente);
        checkBoxInfCliente.setChecked(AppConfig.getUsingInfoClienteRecibo(activity));
        checkBoxInfCliente.setOnCheckedChangeListener(this);

        CheckBox checkBoxDesglosePagos = view.findViewById(R.id.checkDesglosePagos);
        checkBoxDesglosePagos.setChecked(AppConfig.getDesglosePagos(activity));
        checkBoxDesglosePagos.setOnCheckedChangeListener(this);

        CheckBox checkBoxPagosProgramados = view.findViewById(R.id.checkPagosProgramados);
        checkBoxPagosProgramados.setChecked(AppConfig.getShowPagosProgramados(activity));
        checkBoxPagosProgramados.setOnCheckedChangeListener(this);

        CheckBox checkBoxClaveUnidad = view.findViewById(R.id.checkClaveUnidad);
        checkBoxClaveUnidad.setChecked(AppConfig.getShowClaveUnidad(activity));
        checkBoxClaveUnidad.setOnCheckedChangeListener(this);

        // In vendedor mode the business name set above is replaced with the vendedor value, and
        // both logo buttons are hidden, so no gallery pick or removal can start from this screen;
        // the logo is read from the logo_vendedor item.
        if(userModo == AppConfig.VENDEDOR_MODO){
            String value = AppConfig.getNegocioVendedor(activity);
            labNegocio.setText(ValidarInput.isEmpty(value) ? getString(R.string.sin_informacion) : value);
            labNegocio.hideEdit();
            labNegocio.hideClean();

            view.findViewById(R.id.btnGaleria).setVisibility(View.GONE);
            view.findViewById(R.id.btnRemove).setVisibility(View.GONE);
            loadImg("logo_vendedor");
        }else{
            // In other modes both logo buttons get click handlers and the logo is read from the
            // logo item.
            view.findViewById(R.id.btnGaleria).setOnClickListener(this);
            view.findViewById(R.id.btnRemove).setOnClickListener(this);
            loadImg("logo");
        }
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        int id = view.getId();
        if(id == R.id.labNegocio){
            simpleTextoModal.setHint(getString(R.string.nombre_negocio));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(AppConfig.getNegocio(activity), text -> {
                AppConfig.setNegocio(activity, text);
                labNegocio.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });

        }else if(id == R.id.labContacto){
            simpleTextoModal.setHint(getString(R.string.contacto));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(AppConfig.getContacto(activity), text -> {
                AppConfig.setContacto(activity, text);
                labContacto.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });

        }else if(id == R.id.labTelefono){
            simpleTextoModal.setHint(getString(R.string.telefono));
            // Phone input type with a single line; same length limit as the name, contact and
            // email fields.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_PHONE);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(AppConfig.getTelefono(activity), text -> {
                AppConfig.setTelefono(activity, text);
                labTelefono.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });

        }else if(id == R.id.labCorreo){
            simpleTextoModal.setHint(getString(R.string.correo));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(AppConfig.getCorreo(activity), text -> {
                AppConfig.setCorreo(activity, text);
                labCorreo.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });

        }else if(id == R.id.labInfo){
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            // Additional info allows multiple lines, shows 4 lines and uses the longer infoLength
            // limit; the footer below uses the same limit with 3 lines.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(4);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(AppConfig.getInfo(activity), text -> {
                AppConfig.setInfo(activity, text);
                labInfo.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });

        }else if(id == R.id.labTextoFinal){
            simpleTextoModal.setHint(getString(R.string.pie_pagina));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(AppConfig.getTextoFinal(activity), text -> {
                AppConfig.setTextoFinal(activity, text);
                labTextoFinal.setText(ValidarInput.isEmpty(text) ? getString(R.string.sin_informacion) : text);
            });
        }
    }

    @Override
    public void setOnClickTextCleanView(View view) {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btnGaleria){
            IntentComun.intentGaleria(this);

        }else if(id == R.id.btnRemove){
            // Deletes the stored logo item and shows the same placeholder drawable that loadImg
            // uses when no file exists.
            ImageTools.deleteItem(activity, "logo", 1);
            logo.setImageResource(R.drawable.outline_vignette_black_144);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 210: // gallery pick
                    // A result without a content URI has nothing to crop.
                    if(data==null || data.getData()==null){
                        return;
                    }
                    // The crop output goes to the ImageTools.getTemp file, which the REQUEST_CROP
                    // branch reads back. The width integer is used for both maximum dimensions, so
                    // the result fits inside a square of that size. Starting with this fragment
                    // sends the crop result back to this method.
                    UCrop.of(data.getData(), Uri.fromFile(ImageTools.getTemp(activity, 1)))
                            .withOptions(ImageTools.getOptionsUcrop(activity, 1))
                            .withAspectRatio(10, 10)
                            .withMaxResultSize(getResources().getInteger(R.integer.size_image_width), getResources().getInteger(R.integer.size_image_width))
                            .useSourceImageAspectRatio()
                            .start(activity, this, UCrop.REQUEST_CROP);
                    break;
                case UCrop.REQUEST_CROP: // crop result
                    // Clearing the drawable first resets the ImageView's stored URI, so setting
                    // the same temp-file URI again reloads the new crop instead of being skipped.
                    logo.setImageBitmap(null);
                    logo.setImageURI(Uri.fromFile(ImageTools.getTemp(activity, 1)));
                    // An undecodable file leaves no BitmapDrawable, which counts as no bitmap.
                    Bitmap bmp = logo.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable)logo.getDrawable()).getBitmap() : null;
                    // With no bitmap the crop could not be shown, so the previously stored logo is
                    // reloaded and nothing is saved. Otherwise the bitmap is stored as the logo
                    // item, which loadImg("logo") reads later.
                    if(bmp==null){
                        loadImg("logo");
                    }else{
                        ImageTools.saveBitmap(activity, bmp, "items", "logo", 1);
                    }
                    break;
            }
        }
    }

    private void loadImg(String idstr){
        // A null result from ImageTools.getItem means no stored file for this id, so the
        // placeholder drawable is shown.
        File f =  ImageTools.getItem(activity, idstr, 1);
        if(f==null){
            logo.setImageResource(R.drawable.outline_vignette_black_144);
        }else{
            logo.setImageURI(Uri.fromFile(f));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The radTicket id maps to 200; any other checked id maps to 100.
        AppConfig.setComprobanteFormato(activity, i == R.id.radTicket ?
                200 : 100);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Each checkbox id writes its own AppConfig flag; a compound button with any other id is
        // ignored.
        if(compoundButton.getId() == R.id.checkAddQR){
            AppConfig.setUsingReciboQR(activity, b);
        }else if(compoundButton.getId() == R.id.checkInfoCliente){
            AppConfig.setUsingInfoClienteRecibo(activity, b);
        }else if(compoundButton.getId() == R.id.checkDesglosePagos){
            AppConfig.setDesglosePagos(activity, b);
        }else if(compoundButton.getId() == R.id.checkPagosProgramados){
            AppConfig.setShowPagosProgramados(activity, b);
        }else if(compoundButton.getId() == R.id.checkClaveUnidad){
            AppConfig.setShowClaveUnidad(activity, b);
        }
    }
}
