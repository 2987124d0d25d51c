/*
 * Collects a new item's details in a form: key, name, purchase price, quantity, reserve and notes
 * in text fields. It also takes a Unidad and a Categoria chosen through SimpleSelectItemModal
 * dialogs, and a horizontal list of caducidad Evento entries edited through an EventoModal. The
 * chosen Unidad and Categoria live only as the tags of their SelectTextViews, which save() reads
 * and the state callbacks persist. The done action runs save(), which validates the fields, builds
 * a Producto of item type 15 and stores it. If storing fails and an inactive item with the same
 * key and name exists, the user may reuse that item's id and update it instead. The key can come
 * from a scan handled in onActivityResult or from an external scanner modal, depending on an
 * AppConfig setting.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.seldatia.minegocio2.fragments.adapter.CaducidadAdapter;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.SelectTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class MateriaPrimaAdd extends Fragment
        implements View.OnClickListener, EventoModal.EventoListener,
        SelectTextView.OnClickSelectTextView,
        SimpleSelectItemModal.OnItemListener {

    /**
     * Id of the done action added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int DONE_MENU = 100;
    private NumeroFormato numeroFormato;
    private Activity activity;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private EventoModal eventoModal;
    /**
     * The tags of these two labels hold the selected Unidad and Categoria, or null when none is
     * chosen; save() passes each tag straight to Producto.
     */
    private SelectTextView labUnidad;
    private SelectTextView labCategoria;
    private TextInputEditText txtNombre;
    private TextInputEditText txtCompra;
    private TextInputEditText txtClave;
    private TextInputEditText txtCantidad;
    private TextInputEditText txtInfo;
    private TextInputEditText txtReserva;
    private TextInputLayout inputNombre;
    private TextInputLayout inputCompra;
    private TextView labHintCaducidad;
    private CaducidadAdapter caducidadAdapter;

    private InputMethodManager imm;
    /**
     * Focus target used to pull focus off the text fields before the keyboard is hidden or a modal
     * opens.
     */
    private View viewRef;

    private EscannerExternoModal escannerExternoModal;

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
        // Cleared so the fragment keeps no activity reference once it is detached.
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; the cast below requires the host to be a
        // DetailActivity.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.materia_prima);
        }

        // The modals, formatter, input manager and scanner modal are built here, after onAttach,
        // because each one needs the host activity.
        categoriaModal = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new Categoria());
        unidadModal = new SimpleSelectItemModal<>(activity, getString(R.string.unidad), new Unidad());
        eventoModal = new EventoModal(activity);
        eventoModal.setTitulo(getString(R.string.caducidad));

        // The formatter follows the user's numeric format setting and is applied to every parsed
        // number in save().
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        escannerExternoModal = new EscannerExternoModal(activity);
        return inflater.inflate(R.layout.fragment_materia_prima_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        labUnidad = view.findViewById(R.id.labUnidad);
        labCategoria = view.findViewById(R.id.labCategoria);
        txtClave = view.findViewById(R.id.txtClave);
        txtNombre = view.findViewById(R.id.txtNombre);
        txtCompra = view.findViewById(R.id.txtCompra);
        txtCantidad = view.findViewById(R.id.txtCantidad);
        txtReserva = view.findViewById(R.id.txtReserva);
        txtInfo = view.findViewById(R.id.txtInfo);
        inputNombre = view.findViewById(R.id.inputNombre);
        inputCompra = view.findViewById(R.id.inputCompra);
        labHintCaducidad = view.findViewById(R.id.labHintCaducidad);
        viewRef = view.findViewById(R.id.viewRef);

        RecyclerView listCaducidad = view.findViewById(R.id.listCaducidad);
        caducidadAdapter = new CaducidadAdapter();
        // Each row carries its position as its view tag; a tap opens the event modal on that entry
        // and position, which doneRemoveEvento later receives.
        caducidadAdapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int pos = (int) v.getTag();
                final Evento evento = caducidadAdapter.getItem(pos);
                eventoModal.show(evento, pos, MateriaPrimaAdd.this);
            }
        });
        listCaducidad.setAdapter(caducidadAdapter);
        listCaducidad.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        labUnidad.setThumb(R.drawable.ic_baseline_straighten_black_18);
        labCategoria.setThumb(R.drawable.ic_baseline_category_black_18);
        labUnidad.setHint(getString(R.string.unidad));
        labUnidad.setOnClickSelectTextView(this);

        labCategoria.setHint(getString(R.string.categoria));
        labCategoria.setOnClickSelectTextView(this);

        view.findViewById(R.id.btnScan).setOnClickListener(this);
        view.findViewById(R.id.btnCaducidadAdd).setOnClickListener(this);

        // clean() empties every field and the caducidad list before any saved state is applied.
        // onViewStateRestored runs afterwards, so on recreation the restored values win.
        clean();
        // Focus goes to the reference view so no text field takes focus when the screen opens.
        viewRef.requestFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The selections exist only as view tags, which view state saving does not keep, so they
        // are stored by hand; a null tag is stored as null and skipped on restore.
        outState.putParcelable("unidad", (Unidad) labUnidad.getTag());
        outState.putParcelable("categoria", (Categoria) labCategoria.getTag());
        // The events are copied into an ArrayList because putParcelableArrayList needs that type.
        if (caducidadAdapter.getEventos() != null) {
            outState.putParcelableArrayList("caducidad",
                    new ArrayList<>(caducidadAdapter.getEventos()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // The super call restores the widgets' own saved state, such as the typed text; the code
        // below reapplies the tag-held selections and the event list.
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            Unidad aux = savedInstanceState.getParcelable("unidad");
            if (aux != null) {
                labUnidad.setText(aux.getNombre());
                labUnidad.setTag(aux);
            }
            Categoria aux2 = savedInstanceState.getParcelable("categoria");
            if (aux2 != null) {
                labCategoria.setText(aux2.getNombre());
                labCategoria.setTag(aux2);
            }
            ArrayList<Evento> aux3 = savedInstanceState.getParcelableArrayList("caducidad");
            if (aux3 != null) {
                // A restored list hides the empty hint only when that list has entries.
                caducidadAdapter.update(aux3);
                labHintCaducidad.setVisibility(aux3.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Resets the form: all texts, both selections with their tags, and the caducidad list, with
     * its empty hint shown again. Called when the view is first created and after each successful
     * save or update.
     */
    private void clean() {
        txtClave.setText("");
        txtNombre.setText("");
        txtCantidad.setText("");
        txtReserva.setText("");
        txtCompra.setText("");
        txtInfo.setText("");
        labCategoria.setText("");
        labCategoria.setTag(null);
        labUnidad.setText("");
        labUnidad.setTag(null);
        labHintCaducidad.setVisibility(View.VISIBLE);
        caducidadAdapter.clean();
    }

    private void save() {
        // Validation stops at the first failing field, marking its layout with an error and
        // focusing it; a passing check clears any earlier error. The name must be non-empty and
        // the purchase price must parse as a number.
        if (txtNombre.getText() == null || ValidarInput.isEmpty(txtNombre.getText().toString())) {
            inputNombre.setError(getString(R.string.obligatorio));
            txtNombre.requestFocus();
            return;
        } else {
            inputNombre.setError(null);
        }
        if (txtCompra.getText() == null || !ValidarInput.isNumberParse(txtCompra.getText().toString())) {
            inputCompra.setError(getString(R.string.obligatorio));
            txtCompra.requestFocus();
            inputCompra.setError(getString(R.string.obligatorio));
            txtCompra.requestFocus();
            return;
        } else {
            inputCompra.setError(null);
        }

        // An empty key is stored as null. A given key is upper-cased and trimmed, so " ab12 "
        // becomes "AB12".
        String clave = null;
        if (txtClave.getText() != null && !ValidarInput.isEmpty(txtClave.getText().toString())) {
            clave = txtClave.getText().toString().toUpperCase().trim();
        }

        // Quantity and reserve are optional: empty or unparsable text leaves them at 0.0;
        // otherwise the parsed value goes through the number formatter.
        double cantidad = 0.0;
        if (txtCantidad.getText() != null && ValidarInput.isNumberParse(txtCantidad.getText().toString())) {
            cantidad = numeroFormato.getDoubleFormat(Double.parseDouble(txtCantidad.getText().toString()));
        }

        double reserva = 0.0;
        if (txtReserva.getText() != null && ValidarInput.isNumberParse(txtReserva.getText().toString())) {
            reserva = numeroFormato.getDoubleFormat(Double.parseDouble(txtReserva.getText().toString()));
        }

        // Notes are kept exactly as typed, without trimming or case change.
        String info;
        if (txtInfo.getText() == null) {
            info = "";
        } else {
            info = txtInfo.getText().toString();
        }

        // Purchase price is used for all three price fields; item type 15
        final double doubleCompra = numeroFormato.getDoubleFormat(Double.parseDouble(txtCompra.getText().toString()));
        // The id starts at -1 and is replaced only when an inactive item's id is reused below. The
        // name is upper-cased and trimmed like the key, and the unit and category come from the
        // label tags, which may be null.
        final Producto producto = new Producto(
                -1, clave,
                txtNombre.getText().toString().toUpperCase().trim(),
                doubleCompra, doubleCompra, doubleCompra,
                "[]", info, 1,
                (Unidad) labUnidad.getTag(), (Categoria) labCategoria.getTag(),
                cantidad, reserva, 15);
        // The adapter's current events are attached as the item's caducidad list before storing.
        producto.setCaducidad(caducidadAdapter.getEventos());
        // On a failed save the code looks for an inactive item of type 15 with the same key and
        // name. If none is found, the unique key/name error is shown.
        if (producto.save(getActivity())) {
            Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
            clean();
        } else {
            Long sustitId = Item.getInactivo(activity, producto.getClave(),
                    producto.getNombre(), 15);
            if (sustitId == null) {
                Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
            } else {
                // When such an item exists, the user is asked to confirm reusing it. On confirm,
                // the new data is written over that id with update(), and the form is cleared only
                // if the update succeeds.
                Mensaje.confirm(activity, null, getString(R.string.elemento_inactivo_activar_sustituto),
                        (dialog, which) -> {
                            producto.setId(sustitId);
                            if (producto.update(activity)) {
                                Toast.makeText(getActivity(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
                                clean();
                            } else {
                                Mensaje.alert(getActivity(), R.string.error_clave_nombre_unico, null);
                            }
                        }, null);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Focus moves to the reference view and the keyboard is hidden before any modal or scanner
        // opens.
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        final int vistaId = v.getId();
        if (vistaId == R.id.btnCaducidadAdd) {
            eventoModal.show(this);
        } else if (vistaId == R.id.btnScan) {
            // An AppConfig flag chooses the external scanner modal, whose result fills the key
            // directly, or IntentComun.initScan, whose result is handled in onActivityResult.
            if (AppConfig.getUseScannerExterno(activity)) {
                escannerExternoModal.show(false, result -> txtClave.setText(result));
            } else {
                IntentComun.initScan(this);
            }
        }
    }

    @Override
    public void doneAddEvento(String date, String info) {
        // Event type 2: expiry date
        caducidadAdapter.add(new Evento(-1, 2, date, (long) -1, info));
        // Any added event hides the empty-list hint.
        labHintCaducidad.setVisibility(View.GONE);
    }

    @Override
    public void doneRemoveEvento(Evento eventoEliminar, int position) {
        // Only the adapter entry is removed. The empty hint is shown again when the list
        // becomes empty.
        caducidadAdapter.remove(position);
        if (caducidadAdapter.getItemCount() == 0) {
            labHintCaducidad.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setOnClickSelectTextView(View view) {
        // Opens the matching selection modal; the choice comes back through selectItem, and edits
        // come back through editItem.
        viewRef.requestFocus();
        imm.hideSoftInputFromWindow(viewRef.getWindowToken(), 0);
        if (view.getId() == R.id.labUnidad) {
            unidadModal.show(this);
        } else if (view.getId() == R.id.labCategoria) {
            categoriaModal.show(this);
        }

    }

    @Override
    public void setOnClickSelectTextViewClean(View view) {
        // Only the tag is reset here, so a later save() sends no unit or category for the cleared
        // label.
        if (view.getId() == R.id.labUnidad) {
            labUnidad.setTag(null);
        } else if (view.getId() == R.id.labCategoria) {
            labCategoria.setTag(null);
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        // Type checks route the picked item to its label; the tag keeps the object itself for
        // save() and for state saving.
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
        // Reacts to an item edited in a modal only if it is the currently selected one, matched by
        // id. A null name clears the selection; otherwise the label shows the new name. Example:
        // with Categoria id 4 selected, an edit for id 4 with a null name clears the label and
        // tag, while an edit for id 7 is ignored.
        if (item instanceof Categoria) {
            Categoria categoria = (Categoria) labCategoria.getTag();
            if (categoria != null && categoria.getId() == ((Categoria) item).getId()) {
                if (((Categoria) item).getNombre() == null) {
                    labCategoria.setText("");
                    labCategoria.setTag(null);
                } else {
                    labCategoria.setText(((Categoria) item).getNombre());
                    labCategoria.setTag(item);
                }
            }
        } else if (item instanceof Unidad) {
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
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Adds the done action with an empty title, shown as an icon in the action bar when there
        // is room.
        menu.add(Menu.NONE, DONE_MENU, Menu.NONE, "").
                setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 49374: barcode scanner request code
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null && scanResult.getContents() != null) {
                txtClave.setText(scanResult.getContents());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The done action runs save(); the up button finishes the whole host activity.
        if (id == DONE_MENU) {
            save();
            return true;
        } else if (id == android.R.id.home) {
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
