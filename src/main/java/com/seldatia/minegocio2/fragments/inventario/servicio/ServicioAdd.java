/*
 * Provides the screen for entering a new service record. It reads key, name, purchase price, sale
 * price and notes from text fields, keeps a horizontal list of additional prices in
 * PreciosAdicionalesAdapter, and saves a Servicio when the toolbar's done item is pressed. Adding
 * or editing an additional price opens PrecioPorcentajeAdicionalModal with the current sale price
 * as its base, and every edit of the sale price is passed to the adapter as its reference price.
 * The additional price list survives recreation as a JSON string in the saved state, and a scan
 * button fills the key field from a barcode result. Callbacks rely on onAttach storing the host
 * activity and on onCreateView building the modal, formatter and input manager before
 * onViewCreated wires the views.
 */
package com.seldatia.minegocio2.fragments.inventario.servicio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.seldatia.minegocio2.fragments.adapter.PreciosAdicionalesAdapter;
import com.seldatia.minegocio2.modal.PrecioPorcentajeAdicionalModal;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * The host must be a DetailActivity, because onCreateView casts the attached activity to it to
 * reach the support action bar.
 */
public class ServicioAdd extends Fragment implements View.OnClickListener {

    /**
     * Id of the only item added in onCreateOptionsMenu; onOptionsItemSelected routes it to save.
     */
    private final int DONE_MENU = 100;

    /**
     * Set in onAttach and cleared in onDetach, so the callbacks that use it only work while the
     * fragment is attached.
     */
    private Activity activity;
    private InputMethodManager imm;

    /**
     * Read once from AppConfig in onCreateView and handed to the adapter; numeroFormato also
     * rounds both prices in save.
     */
    private String moneda;
    private NumeroFormato numeroFormato;

    private TextInputEditText txtClave;
    private TextInputEditText txtNombre;
    private TextInputEditText txtCompra;
    private TextInputEditText txtVenta;
    private TextInputEditText txtInfo;
    private TextInputLayout inputNombre;
    private TextInputLayout inputVenta;

    /**
     * Shown while no additional price has been added; hidden after the first add or a restore, and
     * shown again by clean.
     */
    private TextView labHintAddPrecio;
    /**
     * Takes focus on button clicks so the keyboard can be hidden through its window token.
     */
    private View viewRef;

    private PreciosAdicionalesAdapter adapterPrecios;
    private PrecioPorcentajeAdicionalModal precioPorcentajeAdicionalModal;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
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
        // Without this call onCreateOptionsMenu is not invoked and the done item never appears.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.servicios);
        }
        // Built here rather than in onViewCreated because the click listeners set up there call
        // it.
        precioPorcentajeAdicionalModal = new PrecioPorcentajeAdicionalModal(activity);
        precioPorcentajeAdicionalModal.setTitulo(getString(R.string.precios_adicionales));
        moneda = AppConfig.getMoneda(activity);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        return inflater.inflate(R.layout.fragment_servicio_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        txtClave = view.findViewById(R.id.txtClave);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtCompra = view.findViewById(R.id.txtCompra);
        txtVenta = view.findViewById(R.id.txtVenta);
        txtInfo = view.findViewById(R.id.txtInfo);

        inputNombre = view.findViewById(R.id.inputNombre);
        inputVenta = view.findViewById(R.id.inputVenta);

        labHintAddPrecio = view.findViewById(R.id.labHintAddPrecio);
        viewRef = view.findViewById(R.id.viewRef);

        RecyclerView listPrecios = view.findViewById(R.id.listPrecios);

        //Create List Price:
        adapterPrecios = new PreciosAdicionalesAdapter(moneda,numeroFormato);

        // The clicked view's tag holds its adapter position, and that index is captured by both
        // callbacks so the chosen price is replaced or removed in place.
        adapterPrecios.setOnClickListener((vista) -> {
            //show dialog with porcentaje
            int index = (int) vista.getTag();
            PrecioAdicional precioAdicional = adapterPrecios.getItem(index);
            // The modal needs a base price, so an empty or non-numeric sale price stops here with
            // an alert and focus moves to the sale field.
            if(txtVenta.getText()==null || !ValidarInput.isNumber(txtVenta.getText().toString()))
            {
                Mensaje.alert(activity,
                        String.format("%s %s",
                                getString(R.string.agregar),getString(R.string.precio)),
                        null);
                txtVenta.requestFocus();
            }
            else {
                precioPorcentajeAdicionalModal.show(Double.parseDouble(txtVenta.getText().toString()),
                        precioAdicional,
                        (PrecioAdicional precio) -> {
                            // A result with zero percentage leaves the list unchanged; any other
                            // result replaces the entry at index.
                            if(precio.getPorcentaje()!=0)
                                adapterPrecios.updateItem(precio,index);
                        },
                        () -> adapterPrecios.remove(index));
            }
        });

        listPrecios.setAdapter(adapterPrecios);
        listPrecios.setLayoutManager(new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false));

        txtVenta.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit of the sale price: text that parses, such as "12.5",
                // becomes the reference 12.5, while empty or unparseable text sets the reference
                // to null.
                adapterPrecios.setPrecioReferencia(txtVenta.getText() != null && ValidarInput.isNumberParse(txtVenta.getText().toString())?
                        Double.parseDouble(txtVenta.getText().toString()):null);
            }
        });

        view.findViewById(R.id.btnPrecioAdd).setOnClickListener(this);
        view.findViewById(R.id.btnScan).setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stored under the key "precios", which onViewStateRestored reads back.
        outState.putString("precios",adapterPrecios.jsonPrecios());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only a restored bundle that holds a stored list reloads the adapter and hides the hint.
        if(savedInstanceState!=null){
            String json = savedInstanceState.getString("precios");
            if(json!=null) {
                adapterPrecios.update(json);
                labHintAddPrecio.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called after each successful save so the form is ready for the next service.
     */
    private void clean() {
        txtClave.setText("");
        txtNombre.setText("");
        // Clearing the sale price also fires the text watcher, which sets the adapter's reference
        // price to null.
        txtVenta.setText("");
        txtCompra.setText("");
        txtInfo.setText("");
        adapterPrecios.update(null);
        labHintAddPrecio.setVisibility(View.VISIBLE);
    }

    private void save() {
        // Name is checked before sale price; each failure marks its layout with an error, focuses
        // the field and returns, and the error is cleared once the field passes.
        if(txtNombre.getText()==null || ValidarInput.isEmpty(txtNombre.getText().toString())){
            inputNombre.setError(getString(R.string.obligatorio));
            txtNombre.requestFocus();
            return;
        }
        inputNombre.setError(null);
        if(txtVenta.getText()==null || !ValidarInput.isNumberParse(txtVenta.getText().toString())){
            inputVenta.setError(getString(R.string.obligatorio));
            txtVenta.requestFocus();
            return;
        }
        inputVenta.setError(null);

        // A non-empty key is uppercased and trimmed, so " ab12 " becomes "AB12"; an empty key is
        // stored as null.
        String clave = (txtClave.getText()!=null && !ValidarInput.isEmpty(txtClave.getText().toString()))?
                txtClave.getText().toString().toUpperCase().trim():null;
        String info = txtInfo.getText()!=null?
                txtInfo.getText().toString():"";
        String jsonPrecios = adapterPrecios.jsonPrecios();

        // A missing or unparseable purchase price becomes 0; otherwise it is rounded by
        // numeroFormato like the sale price.
        double compra = (txtCompra.getText()!=null && ValidarInput.isNumberParse(txtCompra.getText().toString()))?
                numeroFormato.getDoubleFormat(Double.parseDouble(txtCompra.getText().toString())):0;
        // Relies on the isNumberParse check above, which returns before this line for text that
        // does not parse.
        double venta = numeroFormato.getDoubleFormat(Double.parseDouble(txtVenta.getText().toString()));

        Servicio servicio = new Servicio(-1L,
                clave,
                1,
                txtNombre.getText().toString().toUpperCase().trim(),
                compra,
                venta,
                jsonPrecios,
                info);

        // On success the user gets a toast and the form is cleared; a failed save falls through to
        // the search for an inactive item.
        if(servicio.save(getActivity())){
            Toast.makeText(getActivity(),
                    R.string.done_guardar,
                    Toast.LENGTH_SHORT).show();
            clean();
        }
        else
        {
            // A non-null result is taken as the id of an inactive item matching the key or name;
            // null means the key or name clash with an active item and only an alert is shown.
            Long inactivo = Item.getInactivo(activity,servicio.getClave(),servicio.getNombre(),20);
            if(inactivo==null)
                Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico,null);
            else
                Mensaje.confirm(activity,null, getString(R.string.elemento_inactivo_activar_sustituto),
                    (dialog, which) -> {
                        // Reusing the inactive record's id makes update overwrite that record with
                        // the new data instead of inserting a new row.
                        servicio.setId(inactivo);
                        if(servicio.update(activity)){
                            Toast.makeText(getActivity(),
                                    R.string.done_guardar,
                                    Toast.LENGTH_SHORT).show();
                            clean();
                        }
                        else
                            Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico,null);
                    }, null);
        }
    }

    @Override
    public void onClick(View view) {
        // Moves focus away from the text fields and hides the keyboard before either button is
        // handled.
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(),0);
        switch (view.getId()) {
            case R.id.btnPrecioAdd:
                // Same base price check as the list click listener, since the modal computes
                // percentages from the sale price.
                if(txtVenta.getText()==null || !ValidarInput.isNumber(txtVenta.getText().toString()))
                {
                    Mensaje.alert(activity,
                            String.format("%s %s",
                                    getString(R.string.agregar),getString(R.string.precio)),
                            null);
                    txtVenta.requestFocus();
                }
                else
                    precioPorcentajeAdicionalModal.show(Double.parseDouble(txtVenta.getText().toString()),
                            null,
                            (PrecioAdicional precio) -> {
                                // Zero percentage adds nothing; any other result is appended and
                                // the hint is hidden.
                                if(precio.getPorcentaje()!=0) {
                                    adapterPrecios.add(precio);
                                    labHintAddPrecio.setVisibility(View.GONE);
                                }
                            },
                            null);
                break;
            case R.id.btnScan:
                // The scanner result comes back through onActivityResult.
                IntentComun.initScan(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 49374 is the request code used by the barcode scanner
        if(resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            // Only a successful result with non-null contents replaces the key field.
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,intent);
            if (scanResult != null) {
                if(scanResult.getContents()!=null)
                    txtClave.setText(scanResult.getContents());
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item has an empty title and is always shown as an icon in the action bar.
        menu.add(0, DONE_MENU,0, "").setIcon(R.drawable.ic_done_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case DONE_MENU:
                save();
                return true;
            case android.R.id.home:
                // The up arrow finishes the whole host activity instead of popping a fragment.
                activity.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
