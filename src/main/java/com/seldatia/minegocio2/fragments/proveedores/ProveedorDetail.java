/*
 * Shows one supplier's fields on a detail screen and lets the user edit, clear or delete them.
 * getInstance packs a Proveedor into the fragment arguments, and onViewCreated reads it back and
 * fills six TextEditView labels. A tap on a label reaches setOnClicktTextEditView, which
 * configures the one SimpleTextoModal, saves the typed value through the matching Proveedor update
 * method and then refreshes that label from the model. The host, kept from onAttach to onDetach,
 * must be a DetailActivity. The up button and the delete action both set RESULT_OK on it and then
 * finish it.
 */
package com.seldatia.minegocio2.fragments.proveedores;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;

/**
 * Detalle del Proveedor
 */
public class ProveedorDetail extends Fragment implements TextEditView.OnClickTextEditView, PressBackListener {

    //region VARIABLES
    private final int DELETE_MENU = 100;
    /**
     * Host reference; it is null before onAttach and after onDetach, so every use must happen
     * while the fragment is attached.
     */
    private Activity activity;

    /**
     * A single dialog instance, reused for every field, that is reconfigured before each show.
     */
    private SimpleTextoModal simpleTextoModal;

    //NO GUARDAR, SOLO SON REFERENCIAS DE LA LABELS
    //Campos del Proveedor
    private TextEditView labNombre;
    /**
     * Filled in onViewCreated; they stay null if the arguments were missing.
     */
    private TextEditView labEmpresa;
    private TextEditView labTelefono;
    private TextEditView labCorreo;
    private TextEditView labDireccion;
    private TextEditView labInfo;

    //Variable del Proveedor
    private Proveedor proveedor;
    //endregion

    //Crea el fragmento con la data a mostrar
    public static ProveedorDetail getInstance(Proveedor model) {
        // The supplier travels as a Parcelable under the key "proveedor", the same key
        // onViewCreated reads back.
        ProveedorDetail proveedorDetail = new ProveedorDetail();
        Bundle args = new Bundle();
        args.putParcelable("proveedor", model);
        proveedorDetail.setArguments(args);
        return proveedorDetail;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so the supplier must
     * come from the arguments, not from constructor parameters.
     */
    public ProveedorDetail() {

    }

    /**
     * A fragment is first attached to the activity
     * Context is reference to the parent Activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A non-Activity context fails this cast, and the catch rethrows it as a new
            // ClassCastException without a message.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    //Called after onDestroy(), prepare the Fragment to be attached to a different Activity
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * Turns on the options menu, sets the toolbar title and back arrow, and builds the modal
     * before inflating the layout. The cast to DetailActivity requires that host type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //Menu de Opciones
        setHasOptionsMenu(true);

        //Titulo del Menu
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.proveedor);
        }

        // The modal is built here from the attached activity, so onViewCreated and the click
        // handler can rely on it.
        simpleTextoModal = new SimpleTextoModal(activity);
        return inflater.inflate(R.layout.fragment_proveedor_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Without arguments there is no supplier, so the host is finished and the method returns
        // before any label is bound.
        if (getArguments() == null){
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
            return;
        }

        proveedor = getArguments().getParcelable("proveedor");

        //Inicialisar componentes
        labNombre = view.findViewById(R.id.labNombre);
        labEmpresa = view.findViewById(R.id.labEmpresa);
        labTelefono = view.findViewById(R.id.labTelefono);
        labCorreo = view.findViewById(R.id.labCorreo);
        labDireccion = view.findViewById(R.id.labDireccion);
        labInfo = view.findViewById(R.id.labInfo);

        // The name is shown as stored. Every other field shows the sin_informacion text when
        // empty, for example an empty empresa shows that placeholder instead of a blank line.
        labNombre.setHint(R.string.nombre);
        labNombre.setText(proveedor.getNombre());
        labNombre.setDrawableStart(R.drawable.twotone_perm_identity_black_18);
        labNombre.setOnClickSelectTextView(this);
        // hideClean is called on all six labels, so each edit goes through a tap on the label.
        labNombre.hideClean();

        labEmpresa.setHint(R.string.empresa);
        labEmpresa.setText(ValidarInput.isEmpty(proveedor.getEmpresa()) ? getString(R.string.sin_informacion) : proveedor.getEmpresa());
        labEmpresa.setDrawableStart(R.drawable.baseline_business_black_18);
        labEmpresa.setOnClickSelectTextView(this);
        labEmpresa.hideClean();

        labTelefono.setHint(R.string.telefono);
        // Phone, email, address and info use setTextLink, while name and company use plain
        // setText.
        labTelefono.setTextLink(ValidarInput.isEmpty(proveedor.getTelefono()) ? getString(R.string.sin_informacion) : proveedor.getTelefono());
        labTelefono.setDrawableStart(R.drawable.baseline_phone_black_18);
        labTelefono.setOnClickSelectTextView(this);
        labTelefono.hideClean();

        labCorreo.setHint(R.string.correo);
        labCorreo.setTextLink(ValidarInput.isEmpty(proveedor.getCorreo()) ? getString(R.string.sin_informacion) : proveedor.getCorreo());
        labCorreo.setDrawableStart(R.drawable.baseline_email_black_18);
        labCorreo.setOnClickSelectTextView(this);
        labCorreo.hideClean();

        labDireccion.setHint(R.string.direccion);
        labDireccion.setTextLink(ValidarInput.isEmpty(proveedor.getDireccion()) ? getString(R.string.sin_informacion) : proveedor.getDireccion());
        labDireccion.setDrawableStart(R.drawable.baseline_person_pin_circle_black_18);
        labDireccion.setOnClickSelectTextView(this);
        labDireccion.hideClean();

        labInfo.setHint(R.string.info_adicional);
        labInfo.setTextLink(ValidarInput.isEmpty(proveedor.getInfo()) ? getString(R.string.sin_informacion) : proveedor.getInfo());
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();

    }
    /**
     * Metodo para Editar Datos
     */
    @Override
    public void setOnClicktTextEditView(View view) {
        // Dispatches on the tapped label's id. Each branch sets hint, input type, line count and
        // maximum length on the shared modal, then calls show with the current value.
        int id = view.getId();
        if (id == R.id.labNombre){
            //region ==NOMBRE==
            simpleTextoModal.setHint(getString(R.string.nombre));
            // CAP_WORDS capitalises each word of the name. The length limit comes from the integer
            // resource normalExtraLength.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            // This branch passes only a save callback and no clear callback, so the name can be
            // changed but not removed.
            simpleTextoModal.show(proveedor.getNombre(), value -> {
                // An empty name is refused with a required-fields toast, and nothing is saved.
                if (ValidarInput.isEmpty(value))
                    Toast.makeText(activity, R.string.campos_obligatorios, Toast.LENGTH_SHORT).show();
                else {
                    // The label is refreshed from the getter only when updateNombre reports
                    // success; on failure the old text stays and an error toast appears.
                    if (proveedor.updateNombre(activity, value))
                        labNombre.setText(proveedor.getNombre());
                    else
                        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
            });
            //endregion
        } else if (id == R.id.labEmpresa) {
            //region ==EMPRESA==
            simpleTextoModal.setHint(getString(R.string.empresa));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            // The second lambda is the clear action: it saves an empty string, so the label falls
            // back to the sin_informacion placeholder.
            simpleTextoModal.show(proveedor.getEmpresa(), value -> {
                // An empty value here is saved as is, unlike the name, and is then shown as the
                // placeholder.
                if (proveedor.updateEmpresa(activity, value))
                    labEmpresa.setText(ValidarInput.isEmpty(proveedor.getEmpresa()) ? getString(R.string.sin_informacion) : proveedor.getEmpresa());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR EMPRESA
                if (proveedor.updateEmpresa(activity, ""))
                    labEmpresa.setText(ValidarInput.isEmpty(proveedor.getEmpresa()) ? getString(R.string.sin_informacion) : proveedor.getEmpresa());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
            //endregion
        } else if (id == R.id.labTelefono) {
            //region ==TELEFONO==
            simpleTextoModal.setHint(getString(R.string.telefono));
            // Phone input class, one line, limited to normalExtraLength characters.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_PHONE);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            // On clear, the refresh uses setText, while a normal save uses setTextLink.
            simpleTextoModal.show(proveedor.getTelefono(), value -> {
                if (proveedor.updateTelefono(activity, value))
                    labTelefono.setTextLink(ValidarInput.isEmpty(proveedor.getTelefono()) ? getString(R.string.sin_informacion) : proveedor.getTelefono());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR TELEFONO
                if (proveedor.updateTelefono(activity, ""))
                    labTelefono.setText(ValidarInput.isEmpty(proveedor.getTelefono()) ? getString(R.string.sin_informacion) : proveedor.getTelefono());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
            //endregion
        } else if (id == R.id.labCorreo) {
            //region ==CORREO==
            simpleTextoModal.setHint(getString(R.string.correo));
            // Email address variation on a single line.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(proveedor.getCorreo(), value -> {
                if (proveedor.updateCorreo(activity, value))
                    labCorreo.setTextLink(ValidarInput.isEmpty(proveedor.getCorreo()) ? getString(R.string.sin_informacion) : proveedor.getCorreo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR CORREO
                if (proveedor.updateCorreo(activity, ""))
                    labCorreo.setText(ValidarInput.isEmpty(proveedor.getCorreo()) ? getString(R.string.sin_informacion) : proveedor.getCorreo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
            //endregion
        } else if (id == R.id.labDireccion) {
            //region ==DIRECCION==
            simpleTextoModal.setHint(getString(R.string.direccion));
            // Address and info both allow multi-line input over 3 visible lines, limited by the
            // infoLength resource.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(proveedor.getDireccion(), value -> {
                if (proveedor.updateDireccion(activity, value))
                    labDireccion.setTextLink(ValidarInput.isEmpty(proveedor.getDireccion()) ? getString(R.string.sin_informacion) : proveedor.getDireccion());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR DIRECCION
                if (proveedor.updateDireccion(activity, ""))
                    labDireccion.setText(ValidarInput.isEmpty(proveedor.getDireccion()) ? getString(R.string.sin_informacion) : proveedor.getDireccion());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
            //endregion
        }else if (id == R.id.labInfo) {
            //region ==INFO==
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(proveedor.getInfo(), value -> {
                if (proveedor.updateInfo(activity, value))
                    labInfo.setTextLink(ValidarInput.isEmpty(proveedor.getInfo()) ? getString(R.string.sin_informacion) : proveedor.getInfo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //ELIMINAR INFO
                if (proveedor.updateInfo(activity, ""))
                    labInfo.setText(ValidarInput.isEmpty(proveedor.getInfo()) ? getString(R.string.sin_informacion) : proveedor.getInfo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
            //endregion
        }
    }

    @Override
    public void setOnClickTextCleanView(View v) {

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Adds the delete action with id DELETE_MENU (100) and an empty title, so only the icon
        // identifies it.
        MenuItem item = menu.add(
                Menu.NONE,
                DELETE_MENU,
                Menu.NONE,
                ""
        );
        // SHOW_AS_ACTION_ALWAYS keeps the icon in the toolbar rather than in the overflow menu.
        item.setIcon(R.drawable.delete_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The toolbar back arrow sets RESULT_OK through onBackPressed before finishing, so the
        // caller always sees an OK result.
        if (id == android.R.id.home) {
            onBackPressed();
            activity.finish();
            return true;
        } else if (id == DELETE_MENU) {
            //region ==ELIMINAR==
            Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                dialog.dismiss();
                // Eliminar elemento, o deshabilitarlo si no se puede eliminar
                if (proveedor.delete(activity) || proveedor.deshabilitar(activity)) {
                    onBackPressed();
                    activity.finish();
                } else
                    Mensaje.alert(activity, R.string.error_guardar, null);
            }, null);
            // Returning true marks the delete item as handled whether or not the user later
            // confirms.
            return true;
            //endregion
        }
        // Any other item goes to the default Fragment handling.
        return super.onOptionsItemSelected(item);
    }

    // Metodo OnBackPress
    @Override
    public void onBackPressed() {
        // Only the result code is set; no intent data is attached. The calls above make sure this
        // runs before activity.finish().
        activity.setResult(Activity.RESULT_OK);
    }
}
