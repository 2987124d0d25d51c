/*
 * Shows one client's details, taken from the fragment arguments, and lets each field be edited in
 * place. A tap on a field sets up one shared text dialog and shows it with the current value. Its
 * callbacks save the new or cleared value through Cliente and then refresh the label. Every save
 * and the delete choose the vendor variant of the Cliente method when the user mode read in
 * onCreateView is VENDEDOR_MODO. The delete menu item first asks for confirmation, then tries to
 * delete the record and, if that fails, to disable it. Leaving through delete or the up button
 * sets the host activity's result to OK before finishing it. The activity reference is only valid
 * between attach and detach.
 */
package com.seldatia.minegocio2.fragments.clientes;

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

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;

public class ClienteDetail extends Fragment implements TextEditView.OnClickTextEditView, PressBackListener {

    /**
     * Factory that stores the client under "cliente", the key onViewCreated reads back. A fragment
     * built without these arguments closes its activity as soon as its view is created.
     */
    public static ClienteDetail getInstance(Cliente cliente){
        ClienteDetail fragment = new ClienteDetail();
        Bundle args = new Bundle();
        args.putParcelable("cliente", cliente);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set in onAttach and cleared in onDetach. Every handler below uses it for the context, the
     * saves and finishing the screen.
     */
    private Activity activity;
    private Cliente cliente;
    /**
     * Read once in onCreateView. Compared against AppConfig.VENDEDOR_MODO to choose between the
     * vendor and standard Cliente methods.
     */
    private int userModo;

    //VISTA
    private TextEditView labNombre;
    private TextEditView labAlias;
    private TextEditView labTelefono;
    private TextEditView labCorreo;
    private TextEditView labDireccion;
    private TextEditView labInfo;

    /**
     * One dialog serves all six fields. Each branch of setOnClicktTextEditView resets the hint,
     * input type, line count and length before showing it, so nothing from the previous field
     * carries over.
     */
    private SimpleTextoModal simpleTextoModal;

    /**
     * Local id for the delete toolbar item. onOptionsItemSelected matches on it.
     */
    private final int DELETE_MENU = 100;

    /**
     * Android re-creates fragments through a public no-argument constructor. State travels only
     * through the arguments set by getInstance.
     */
    public ClienteDetail(){ }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host context is cast to Activity here, so a context that is not an Activity
            // fails at attach time.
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without this call onCreateOptionsMenu is never called and the delete icon does not
        // appear.
        setHasOptionsMenu(true);
        // The host must be a DetailActivity. The title and up arrow are only set when that
        // activity actually has an action bar.
        ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.cliente);
        }

        simpleTextoModal = new SimpleTextoModal(activity);
        // The dialog and the user mode are set up before the view exists, so they are ready when
        // the field listeners attached in onViewCreated first fire.
        userModo = AppConfig.userModo(activity);

        return inflater.inflate(R.layout.fragment_cliente_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Without arguments there is no client to show. The activity is closed, a message is
        // shown, and the early return leaves the fields unbound.
        if (getArguments() == null){
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
            return;
        }

        cliente = getArguments().getParcelable("cliente");

        labNombre = view.findViewById(R.id.labNombre);
        labAlias = view.findViewById(R.id.labAlias);
        labTelefono = view.findViewById(R.id.labTelefono);
        labCorreo = view.findViewById(R.id.labCorreo);
        labDireccion = view.findViewById(R.id.labDireccion);
        labInfo = view.findViewById(R.id.labInfo);

        // The name is shown as is, with no placeholder: the save handler below never stores an
        // empty name.
        labNombre.setHint(R.string.nombre);
        labNombre.setText(cliente.getNombre());
        labNombre.setDrawableStart(R.drawable.twotone_perm_identity_black_18);
        labNombre.setOnClickSelectTextView(this);
        // Each field hides its clean control. The clean callback, setOnClickTextCleanView, does
        // nothing.
        labNombre.hideClean();

        labAlias.setHint(R.string.alias);
        // An empty alias shows the sin_alias text instead of a blank line.
        labAlias.setText(ValidarInput.isEmpty(cliente.getAlias())? getString(R.string.sin_alias) : cliente.getAlias());
        labAlias.setDrawableStart(R.drawable.baseline_emoji_emotions_black_18);
        labAlias.setOnClickSelectTextView(this);
        labAlias.hideClean();

        labTelefono.setHint(R.string.telefono);
        // Contact fields are shown with setTextLink. When a field is empty, the sin_informacion
        // text is shown.
        labTelefono.setTextLink(ValidarInput.isEmpty(cliente.getTelefono())? getString(R.string.sin_informacion) : cliente.getTelefono());
        labTelefono.setDrawableStart(R.drawable.baseline_phone_black_18);
        labTelefono.setOnClickSelectTextView(this);
        labTelefono.hideClean();

        labCorreo.setHint(R.string.correo);
        labCorreo.setTextLink(ValidarInput.isEmpty(cliente.getCorreo())? getString(R.string.sin_informacion) : cliente.getCorreo());
        labCorreo.setDrawableStart(R.drawable.baseline_email_black_18);
        labCorreo.setOnClickSelectTextView(this);
        labCorreo.hideClean();

        labDireccion.setHint(R.string.direccion);
        labDireccion.setTextLink(ValidarInput.isEmpty(cliente.getDireccion())? getString(R.string.sin_informacion) : cliente.getDireccion());
        labDireccion.setDrawableStart(R.drawable.baseline_person_pin_circle_black_18);
        labDireccion.setOnClickSelectTextView(this);
        labDireccion.hideClean();

        labInfo.setHint(R.string.info_adicional);
        labInfo.setTextLink(ValidarInput.isEmpty(cliente.getInfo())? getString(R.string.sin_informacion) : cliente.getInfo());
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item has an empty title and shows only its icon, always placed in the action bar.
        MenuItem delete = menu.add(Menu.NONE, DELETE_MENU, Menu.NONE, "");
        delete.setIcon(R.drawable.delete_white_24dp);
        delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int idItem = item.getItemId();

        if (idItem == DELETE_MENU){
            // The delete work runs only in the confirm callback. The dialog is dismissed first,
            // then the removal is tried.
            Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, i) -> {
                dialog.dismiss();
                //remove
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.deleteVendedor(activity) || cliente.deshabilitarVendedor(activity);//si no se eliminó, se deshabilita el registro
                else
                    status = cliente.delete(activity) || cliente.deshabilitar(activity);

                if (!status)
                    Mensaje.alert(activity, R.string.error_guardar, null);
                else{
                    // onBackPressed sets RESULT_OK before finish, so the launching screen gets a
                    // result after a deletion.
                    onBackPressed();
                    activity.finish();
                }

            }, null);
            return true;
        }else if (idItem == android.R.id.home){
            // Up navigation also reports RESULT_OK before closing, even when nothing was edited.
            onBackPressed();
            activity.finish();
            return true;
        }

        // Items not handled here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        // Chooses the dialog setup by the id of the field tapped. Every branch opens the dialog
        // with the current value and a save callback. All branches except the name branch also
        // pass a second callback that clears the field by saving an empty string.
        if (view.getId() == R.id.labNombre){
            simpleTextoModal.setHint(getString(R.string.nombre));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(cliente.getNombre(), value -> {
                //guardar
                if (ValidarInput.isEmpty(value)){
                    Toast.makeText(activity, R.string.campos_obligatorios, Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean status;
                // The vendor variant is used when the user mode read in onCreateView is the vendor
                // mode. Every field below repeats this choice.
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateNombreVendedor(activity, value);
                else
                    status = cliente.updateNombre(activity, value);

                //validación de guardar
                if (status)
                    labNombre.setText(cliente.getNombre());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (view.getId() == R.id.labAlias){
            // The alias is optional, so it gets a clear callback as well as the save callback.
            simpleTextoModal.setHint(getString(R.string.alias));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.show(cliente.getAlias(), value -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateAliasVendedor(activity, value);
                else
                    status = cliente.updateAlias(activity, value);

                //validación de guardar
                if (status)
                    labAlias.setText(ValidarInput.isEmpty(cliente.getAlias())? getString(R.string.sin_alias) : cliente.getAlias());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateAliasVendedor(activity, "");
                else
                    status = cliente.updateAlias(activity, "");

                //validación de guardar
                if (status)
                    labAlias.setText(ValidarInput.isEmpty(cliente.getAlias())? getString(R.string.sin_alias) : cliente.getAlias());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (view.getId() == R.id.labTelefono){
            // Phone input type, with the same length limit as the name.
            simpleTextoModal.setHint(getString(R.string.telefono));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_PHONE);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(cliente.getTelefono(), value -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateTelefonoVendedor(activity, value);
                else
                    status = cliente.updateTelefono(activity, value);

                //validación de guardar
                if (status)
                    labTelefono.setTextLink(ValidarInput.isEmpty(cliente.getTelefono())? getString(R.string.sin_informacion) : cliente.getTelefono());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateTelefonoVendedor(activity, "");
                else
                    status = cliente.updateTelefono(activity, "");

                //validación de guardar
                if (status)
                    labTelefono.setText(ValidarInput.isEmpty(cliente.getTelefono())? getString(R.string.sin_informacion) : cliente.getTelefono());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }else if (view.getId() == R.id.labCorreo){
            // Text input with the email variation.
            simpleTextoModal.setHint(getString(R.string.correo));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(cliente.getCorreo(), value -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateCorreoVendedor(activity, value);
                else
                    status = cliente.updateCorreo(activity, value);

                //validación de guardar
                if (status)
                    labCorreo.setTextLink(ValidarInput.isEmpty(cliente.getCorreo())? getString(R.string.sin_informacion) : cliente.getCorreo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateCorreoVendedor(activity, "");
                else
                    status = cliente.updateCorreo(activity, "");

                //validación de guardar
                if (status)
                    labCorreo.setText(ValidarInput.isEmpty(cliente.getCorreo())? getString(R.string.sin_informacion) : cliente.getCorreo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }else if (view.getId() == R.id.labDireccion){
            simpleTextoModal.setHint(getString(R.string.direccion));
            // The two flags use separate bits, so + gives the same value as |.
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            // Three lines and the longer infoLength limit, because addresses can run long.
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(cliente.getDireccion(), value -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateDireccionVendedor(activity, value);
                else
                    status = cliente.updateDireccion(activity, value);

                //validación de guardar
                if (status)
                    labDireccion.setTextLink(ValidarInput.isEmpty(cliente.getDireccion())? getString(R.string.sin_informacion) : cliente.getDireccion());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateDireccionVendedor(activity, "");
                else
                    status = cliente.updateDireccion(activity, "");

                //validación de guardar
                if (status)
                    labDireccion.setText(ValidarInput.isEmpty(cliente.getDireccion())? getString(R.string.sin_informacion) : cliente.getDireccion());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }else if (view.getId() == R.id.labInfo){
            // Set up like the address field: multi-line, three lines and the infoLength limit.
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(cliente.getInfo(), value -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateInfoVendedor(activity, value);
                else
                    status = cliente.updateInfo(activity, value);

                //validación de guardar
                if (status)
                    labInfo.setTextLink(ValidarInput.isEmpty(cliente.getInfo())? getString(R.string.sin_informacion) : cliente.getInfo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                //guardar
                boolean status;
                if (userModo == AppConfig.VENDEDOR_MODO)
                    status = cliente.updateInfoVendedor(activity, "");
                else
                    status = cliente.updateInfo(activity, "");

                //validación de guardar
                if (status)
                    labInfo.setText(ValidarInput.isEmpty(cliente.getInfo())? getString(R.string.sin_informacion) : cliente.getInfo());
                else
                    Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }

    }

    /**
     * Does nothing; onViewCreated hides the clean control on every field.
     */
    @Override
    public void setOnClickTextCleanView(View view) { }

    @Override
    public void onBackPressed() {
        // Called just before finish, both after a successful delete and on up navigation, so the
        // caller always gets RESULT_OK from this screen.
        activity.setResult(Activity.RESULT_OK); //actualizar
    }
}
