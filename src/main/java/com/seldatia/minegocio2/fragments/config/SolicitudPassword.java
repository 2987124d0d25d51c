/*
 * Protects screens with an access password. A caller builds this fragment with getInstance and an
 * option code. When the typed password matches the stored one, the fragment replaces itself in
 * contentMain with the screen that code selects. A wrong password shows an error on the input
 * layout and the screen stays open. The option travels in the fragment arguments, so it is still
 * available when the fragment is recreated.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.clientes.ClienteList;
import com.seldatia.minegocio2.fragments.compras.HomeCompras;
import com.seldatia.minegocio2.fragments.empleados.EmpleadoList;
import com.seldatia.minegocio2.fragments.inventario.HomeInventario;
import com.seldatia.minegocio2.fragments.proveedores.ProveedorList;
import com.seldatia.minegocio2.fragments.reporte.Reportes;
import com.seldatia.minegocio2.fragments.tranextra.TranExtraList;
import com.seldatia.minegocio2.fragments.ventas.HomeVentas;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public class SolicitudPassword extends Fragment implements View.OnClickListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; onClick reads the stored password
     * through it.
     */
    private Activity activity;
    private TextInputEditText textInputEditText;
    private TextInputLayout textInputLayout;

    /**
     * The option code chooses the destination in onClick. Codes 110 to 200 in steps of 10 each
     * open one screen; any other code opens nothing even after a correct password.
     */
    public static SolicitudPassword getInstance(int option) {

        Bundle args = new Bundle();
        args.putInt("option", option);
        SolicitudPassword fragment = new SolicitudPassword();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A context that is not an Activity fails this cast and throws ClassCastException from
            // onAttach.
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

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Casts the host to MainActivity to set the password title and confirmation subtitle.
        ActionBar actionBar = ((MainActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(R.string.password);
            actionBar.setSubtitle(R.string.password_confirm);
        }
        return inflater.inflate(R.layout.fragment_solicitud_pasword, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        textInputLayout = view.findViewById(R.id.inputPassword);
        textInputEditText = view.findViewById(R.id.txtPassword);
        view.findViewById(R.id.btnDone).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.btnDone){
            // Compares the stored password with the typed text after trimming surrounding
            // whitespace; String.equals is case-sensitive, and the stored value is not trimmed.
            String pass = AppConfig.getPasswordAcceso(activity);
            if(pass.equals(textInputEditText.getText().toString().trim())){
                // A missing option defaults to 0, which matches no case.
                int option = getArguments().getInt("option", 0);
                // opens the protected screen that was requested
                switch (option){
                    case 110:
                        // Each branch replaces this fragment without addToBackStack, so Back does
                        // not return to the password prompt.
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new HomeInventario(), "HomeInventario").commit();
                        break;
                    case 120:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new HomeVentas(), "HomeVentas").commit();
                        break;
                    case 130:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new HomeCompras(), "HomeCompras").commit();
                        break;
                    case 140:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new ClienteList(), "HomeClientes").commit();
                        break;
                    case 150:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new ProveedorList(), "ProveedorList").commit();
                        break;
                    case 160:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new EmpleadoList(), "EmpleadoList").commit();
                        break;
                    case 170:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new TranExtraList(), "TranExtraList").commit();
                        break;
                    case 180:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new Reportes(), "Reportes").commit();
                        break;
                    case 190:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new Configuracion(), "Configuracion").commit();
                        break;
                    case 200:
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.contentMain, new ReciboConfig(), "ReciboConfig").commit();
                        break;
                }
            }else{
                // The error stays on the layout until something clears it; the typed text is kept.
                textInputLayout.setError(getString(R.string.password_incorrecto));
            }
        }
    }
}
