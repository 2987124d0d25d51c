/*
 * Shows the stored events (notes, product expiries and payments) in a date-ordered grid, loading
 * them on a background task and sending each tap to an editor or a detail screen. onCreateView
 * prepares the formatters, the dialogs and today's reference date. onViewCreated attaches the
 * Adaptador and starts LoadInfoTask, whose result replaces the adapter's list and scrolls to the
 * first upcoming event. Adding or removing a note goes through the EventoModal callbacks, which
 * save the Evento first and then change the adapter's list in place. onPause cancels a running
 * load, and onResume or onActivityResult start a new one depending on the state of the load
 * indicator.
 */
package com.seldatia.minegocio2.fragments.notificacion;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.AyudaNotificacionModal;
import com.seldatia.minegocio2.modal.EventoModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Notificaciones extends Fragment implements View.OnClickListener, EventoModal.EventoListener, AdapterView.OnItemClickListener {

    /**
     * Item id of the help action; onCreateOptionsMenu adds it and onOptionsItemSelected matches
     * it.
     */
    private final int HELP_MENU = 100;
    /**
     * Host set in onAttach and nulled in onDetach; nearly every method here depends on it, so it
     * is only usable while the fragment is attached.
     */
    private Activity activity;
    private Adaptador adaptador;
    private FloatingActionButton btnAdd;
    private EventoModal eventoModal;
    private SimpleTextoModal simpleTextoModal;
    private IndicadorLoadView indicadorLoadView;
    /**
     * Set by loadInfoTask() and cleared only in onPause, not when a load finishes, so onResume
     * sees null only after a pause cancelled the task.
     */
    private LoadInfoTask loadInfoTask;
    private GridView gridView;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    /**
     * Today's date in FechaFormato's simple format, fixed when the view is created; event dates
     * are compared to it with String.compareTo to pick the scroll position and mark past items.
     */
    private String fechaRef;
    private AyudaNotificacionModal ayudaNotificacionModal;
    private String moneda;
    /**
     * When this equals VENDEDOR_MODO, the list is built from sale payments and the add button is
     * hidden.
     */
    private int userModo;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must be an Activity; onCreateView also casts it to DetailActivity to reach
            // the action bar.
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
        // Needed so the framework calls onCreateOptionsMenu and the help item appears.
        setHasOptionsMenu(true);
        ActionBar supportActionBar = ((DetailActivity) this.activity).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.notificaciones);
        }
        fechaFormato = FechaFormato.getInstance();
        fechaRef = fechaFormato.getFormatoSimple(Calendar.getInstance());
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        // The dialogs are built once per view and reused for every add or tap.
        eventoModal = new EventoModal(activity);
        eventoModal.setTitulo(getString(R.string.evento));
        ayudaNotificacionModal = new AyudaNotificacionModal(activity);
        simpleTextoModal = new SimpleTextoModal(activity);
        userModo = AppConfig.userModo(activity);
        return inflater.inflate(R.layout.fragment_notificaciones, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        gridView = view.findViewById(R.id.gridEevntos);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        adaptador = new Adaptador();
        gridView.setAdapter(adaptador);
        gridView.setOnItemClickListener(this);
        btnAdd = view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        // First load; onPreExecute turns the indicator to loading before the background query
        // runs.
        loadInfoTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        NotificationManager manager;
        // pending agenda notifications are cleared once the screen is shown
        if (AppConfig.getNotificacionAgenda(activity) != null) {
            // Clearing the stored set makes ReceptorNotificacion start a fresh single notification
            // instead of adding to the old inbox list.
            AppConfig.setNotificacionAgenda(activity, null);
            manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Same id that ReceptorNotificacion posts under, so this removes the grouped
                // agenda notification.
                manager.cancel(13137);
            }
        }
        if (loadInfoTask == null) {
            // A task cancelled in onPause never reaches onPostExecute, so the indicator stays in
            // its loading state; that state is the signal that the list was never filled and must
            // be reloaded.
            if (indicadorLoadView.isLoading()) {
                loadInfoTask();
            }
        }
    }

    @Override
    public void onPause() {
        if (loadInfoTask != null) {
            // cancel(true) may interrupt doInBackground; onPostExecute is then skipped and the
            // adapter keeps its previous list.
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.btnAdd:

                // Opens an empty editor; a confirmed entry comes back through doneAddEvento.
                eventoModal.show(this);
                break;
        }
    }


    @Override
    public void doneAddEvento(String fecha, String info) {
        // Type 1 is the note type that onItemClick reopens in EventoModal and getView labels as an
        // event.
        Evento evento = new Evento(-1L, 1, fecha, null, info);
        if (evento.save(activity)) {
            // Only added to the grid after a successful save; add re-sorts so the new note lands
            // in date order.
            adaptador.add(evento);
        } else
            Mensaje.alert(activity, R.string.error_guardar, null);
    }

    @Override
    public void doneRemoveEvento(Evento evento, int position) {
        // position is the one onItemClick passed to eventoModal.show, so it indexes the adapter's
        // current list.
        if (evento.delete(activity)) {
            adaptador.delete(position);
            Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
        } else
            Mensaje.alert(activity, R.string.error_guardar, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Evento evento = (Evento) parent.getAdapter().getItem(position);
        final String password_acceso = AppConfig.getPasswordAcceso(activity);
        // A missing transaction type becomes 0, which matches no case below, so the tap does
        // nothing.
        final int tipoTransaccion = evento.getTipoTransaccion() == null ? 0 : evento.getTipoTransaccion();

        // Type 2 opens the product detail (202), type 3 routes by transaction type, and type 1
        // reopens the note editor; other types are ignored.
        switch (evento.getTipo()) {
            case 2:
                Producto producto;
                try {
                    // The product is loaded by the event's reference; if that throws, the stack
                    // trace is printed and nothing opens.
                    producto = new Producto(activity, evento.getReferencia());
                    Intent intent = new Intent(activity, DetailActivity.class);
                    intent.putExtra("producto", producto);
                    intent.putExtra("fragment", 202);
                    startActivityForResult(intent, 202);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 3:
                switch (tipoTransaccion) {

                    case 10:

                        // The password prompt appears only when an access password is set and sale
                        // editing is protected; otherwise the sale opens directly.
                        if (!ValidarInput.isEmpty(password_acceso) && AppConfig.getAccesoVentaEdit(activity)) {
                            simpleTextoModal.setHint(getString(R.string.password));
                            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            simpleTextoModal.setLines(1);
                            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                            simpleTextoModal.setTextMax();
                            simpleTextoModal.show(null, password -> {
                                // An empty entry is rejected even if the stored password were
                                // empty, though that case is already routed to the direct branch
                                // above.
                                if (!ValidarInput.isEmpty(password) && password.equals(password_acceso)) {
                                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                                    // Seller mode identifies the sale by the event's clave, the
                                    // other modes by its referencia.
                                    intent.putExtra("venta", userModo == AppConfig.VENDEDOR_MODO ? (Serializable) evento.getClave() : (Serializable) evento.getReferencia());
                                    intent.putExtra("fragment", 206);
                                    startActivityForResult(intent, 206);
                                } else
                                    Mensaje.alert(activity, R.string.password_incorrecto, null);
                            });
                        } else {
                            Intent intent = new Intent(getActivity(), DetailActivity.class);
                            intent.putExtra("venta", userModo == AppConfig.VENDEDOR_MODO ? (Serializable) evento.getClave() : (Serializable) evento.getReferencia());
                            intent.putExtra("fragment", 206);
                            startActivityForResult(intent, 206);
                        }
                        break;

                    case 20:

                        // Same password gate as sales, controlled by the purchase-edit flag.
                        if (!ValidarInput.isEmpty(password_acceso) && AppConfig.getAccesoCompraEdit(activity)) {
                            simpleTextoModal.setHint(getString(R.string.password));
                            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            simpleTextoModal.setLines(1);
                            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                            simpleTextoModal.setTextMax();
                            simpleTextoModal.show(null, password -> {
                                if (!ValidarInput.isEmpty(password) && password.equals(password_acceso)) {
                                    Intent intent = new Intent(activity, DetailActivity.class);
                                    intent.putExtra("compra", evento.getReferencia());
                                    intent.putExtra("fragment", 219);
                                    startActivityForResult(intent, 219);
                                } else
                                    Mensaje.alert(activity, R.string.password_incorrecto, null);
                            });
                        } else {
                            Intent intent = new Intent(activity, DetailActivity.class);
                            intent.putExtra("compra", evento.getReferencia());
                            intent.putExtra("fragment", 219);
                            startActivityForResult(intent, 219);
                        }
                        break;

                    // Extra income and expense open the transaction screen with no password; other
                    // payment types such as 60 or 70 do nothing on tap.
                    case 30:
                    case 40:

                        Intent intent = new Intent(getActivity(), DetailActivity.class);
                        intent.putExtra("tran_extra", evento.getReferencia());
                        intent.putExtra("fragment", 228);
                        startActivityForResult(intent, 228);
                        break;
                }
                break;
            case 1:
                eventoModal.show(evento, position, this);
                break;
        }
    }

    private void loadInfoTask() {
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skipped while a load is running so that two tasks do not overwrite each other; otherwise
        // any return reloads, whatever the result code.
        if (indicadorLoadView.isLoading())
            return;
        loadInfoTask();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.add(Menu.NONE, HELP_MENU, Menu.NONE, "")
                .setIcon(R.drawable.help_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case HELP_MENU:

                ayudaNotificacionModal.show();
                return true;

            case android.R.id.home:

                // Up closes the whole host activity rather than popping the fragment.
                activity.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @SuppressLint("StaticFieldLeak")
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Evento>> {
        @Override
        protected void onPreExecute() {
            // Switches the indicator to loading; onResume and onActivityResult both read this
            // state.
            indicadorLoadView.load();
        }

        @Override
        protected List<Evento> doInBackground(Void... strings) {

            if (!(userModo == AppConfig.VENDEDOR_MODO)) {
                // Non-seller mode calls Evento.clean on the stored events before reading them all
                // back.
                Evento.clean(activity);
                return Evento.getAll(activity);
            }
            // in user mode 200 the events are the payments of the seller's sales with status 200
            ContentValues Qwhere;
            List<Evento> eventos = new ArrayList<>();

            Qwhere = new ContentValues();
            // Only sales with status 200 are queried for their payment events.
            Qwhere.put("status", 200);
            List<Venta> ventas = new VentaController(activity).getVentasVendedor(Qwhere);

            if (ventas!=null) {

                for (Venta venta : ventas) {
                    // Sales without payment events are skipped rather than failing addAll on null.
                    if (venta.getEventosPagos() != null)
                        eventos.addAll(venta.getEventosPagos());
                }
            }

            // Sorted by the fecha string so getCurrentIndex can scan forward; for example, dates
            // A, C, B are returned as A, B, C.
            Collections.sort(eventos, new Comparator<Evento>() {
                @Override
                public int compare(Evento o1, Evento o2) {
                    return o1.getFecha().compareTo(o2.getFecha());
                }
            });
            return eventos;
        }

        @Override
        protected void onPostExecute(List<Evento> eventos) {
            // Visibility is set here, after each load, because userModo decides whether adding is
            // possible.
            btnAdd.setVisibility(userModo == AppConfig.VENDEDOR_MODO ? View.GONE : View.VISIBLE);
            adaptador.update(eventos);
            // Scrolls to the first event later than today, so past items sit above the visible
            // area.
            gridView.setSelection(adaptador.getCurrentIndex());
            indicadorLoadView.finishLoad();
            // Empty-state text shown when update leaves the indicator visible.
            indicadorLoadView.setText(getString(userModo == AppConfig.VENDEDOR_MODO ? R.string.sin_informacion : R.string.press_add));
        }
    }

    private class Adaptador extends BaseAdapter {

        /**
         * Null until the first update or add; getCount treats null as zero rows.
         */
        private List<Evento> eventos;

        @Override
        public int getCount() {
            return eventos == null ? 0 : eventos.size();
        }

        public void add(Evento evento) {
            if (eventos == null)
                eventos = new ArrayList<>();
            eventos.add(evento);
            // The list is re-sorted after each insert so the date order that getCurrentIndex and
            // the past/future colouring depend on still holds.
            Collections.sort(eventos, (o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
            notifyDataSetChanged();
            // eventos is non-null and non-empty here, so this always hides the indicator after an
            // add.
            indicadorLoadView.setVisibility(eventos == null || eventos.size() == 0 ? View.VISIBLE : View.GONE);
        }

        public void delete(int position) {
            // Called only after a tap on an existing row, so the list is non-null and the position
            // is in range.
            eventos.remove(position);
            notifyDataSetChanged();
        }

        private void update(List<Evento> eventos) {
            // The task's list is used directly, and later add and delete calls change that same
            // list.
            this.eventos = eventos;
            notifyDataSetChanged();
            indicadorLoadView.setVisibility(eventos == null || eventos.size() == 0 ? View.VISIBLE : View.GONE);
        }

        // first event after today, or the last one if all are past
        public int getCurrentIndex() {
            // Example: with dates A < B < C and fechaRef equal to A it returns 1, because an event
            // dated today is not strictly later; with fechaRef at or after C it returns 2; with an
            // empty list it returns 0.
            if (eventos == null || eventos.size() == 0)
                return 0;
            for (int i = 0; i < eventos.size(); i++) {
                if (eventos.get(i).getFecha().compareTo(fechaRef) > 0)
                    return i;
            }
            return eventos.size() - 1;
        }

        @Override
        public Object getItem(int position) {
            return eventos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions; onItemClick uses the position and the adapter item, never
            // this id.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused, so every branch below sets each label and the background
            // again.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                view = inflater.inflate(R.layout.item_evento, parent, false);
            }

            Evento evento = eventos.get(position);
            TextView labPago = view.findViewById(R.id.labPago);
            ImageView img = view.findViewById(R.id.img);
            ((TextView) view.findViewById(R.id.labFecha)).setText(fechaFormato.formatSimpleShow(evento.getFecha()));


            switch (evento.getTipo()) {

                case 1:

                    ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.evento));
                    ((TextView) view.findViewById(R.id.labInfo)).setText(ValidarInput.isEmpty(evento.getInfo()) ? getString(R.string.sin_informacion) : evento.getInfo());
                    labPago.setVisibility(View.INVISIBLE);
                    img.setImageResource(R.drawable.round_event_note_black_48);
                    img.setColorFilter(ContextCompat.getColor(activity, R.color.colorNaranja));
                    break;

                case 2:

                    ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.caducidad));
                    // Produces "clave : nombre" followed by a line break and the info text; a null
                    // clave leaves only the name, and empty info leaves an empty second line.
                    String info = String.format("%s %s\n\r%s", evento.getClave() == null ? "" : evento.getClave() + " :", evento.getNombre(), !ValidarInput.isEmpty(evento.getInfo()) ? evento.getInfo() : "");
                    ((TextView) view.findViewById(R.id.labInfo)).setText(info);
                    labPago.setVisibility(View.INVISIBLE);
                    img.setImageResource(R.drawable.round_event_busy_black_48);
                    img.setColorFilter(ContextCompat.getColor(activity, R.color.colorAmarillo));
                    break;

                case 3:

                    ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.pago));
                    // The label defaults to the generic payment text and is replaced only for the
                    // six known transaction types.
                    if (evento.getTipoTransaccion() != null) {
                        switch (evento.getTipoTransaccion()) {
                            case 10:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.venta));
                                break;
                            case 20:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.compra));
                                break;
                            case 60:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.yo_presto));
                                break;
                            case 70:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.me_prestan));
                                break;
                            case 30:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.ingreso_extra));
                                break;
                            case 40:
                                ((TextView) view.findViewById(R.id.labTipo)).setText(getString(R.string.gasto_extra));
                                break;
                        }
                    }


                    ((TextView) view.findViewById(R.id.labInfo)).setText(String.format("%s\n%s", (ValidarInput.isEmpty(evento.getNombre()) ? getString(R.string.sin_informacion) : evento.getNombre()), ValidarInput.isEmpty(evento.getInfo()) ? getString(R.string.pago) : evento.getInfo()));
                    // The amount is shown as currency symbol plus formatted number; a null amount
                    // hides the label but keeps its space.
                    if (evento.getPago() == null)
                        labPago.setVisibility(View.INVISIBLE);
                    else {
                        labPago.setVisibility(View.VISIBLE);
                        labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(evento.getPago().doubleValue())));
                    }
                    img.setImageResource(R.drawable.round_event_available_black_48);
                    img.setColorFilter(ContextCompat.getColor(activity, R.color.colorMorado));
                    break;
            }

            // Dates that sort before today tint the row red; the else branch restores the normal
            // background because a recycled row may still carry the red.
            if (evento.getFecha().compareTo(fechaRef) < 0) {
                view.findViewById(R.id.contentMain).setBackgroundColor(ActivityCompat.getColor(activity, R.color.colorRojoOpaco));
            } else
                view.findViewById(R.id.contentMain).setBackground(ContextCompat.getDrawable(activity, R.drawable.background_item_basic));
            return view;
        }
    }
}
