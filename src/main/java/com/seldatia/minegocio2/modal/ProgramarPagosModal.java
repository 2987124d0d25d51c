/*
 * Shows a full-screen dialog for scheduling the installment payments of a debt. The payments are
 * listed in a date-sorted grid, with totals split into past and upcoming amounts. One of three
 * show overloads fills the grid: from a caller's list, from a sale's copied payment events, or
 * from events loaded in the background for a transaction id; each ends in launch(). Adding,
 * editing, deleting, clearing or auto-generating payments all go through the inner adapter and
 * then updateUIPagos(true), which marks unsaved changes. save() writes the list by transaction id
 * or through the sale, depending on which overload set those fields, then notifies the listener
 * and closes.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ProgramarPagosModal extends AlertDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    private SetOnDoneProgramarPagos listener;
    private final NumeroFormato numeroFormato;
    private final FechaFormato fechaFormato;
    private final String simboloMoneda;
    /**
     * Set true by any edit and false by launch(); while true, leaving asks whether to save, and
     * save() writes only when it is true.
     */
    private boolean isChange;
    /**
     * Today's date in the simple format, set by each show overload; payment dates whose strings
     * sort before it count as past.
     */
    private String fechaRef;
    private final EditText txtNumDias, txtNumPagos;
    private final TextView labDeuda, labPagosPasados, labPagosActivos;
    private final ProgramarPagosAddModal programarPagosAddModal;
    private final Adaptador adaptador;
    /**
     * One builder serves every grid tap; its buttons are replaced on each tap so they act on the
     * payment just tapped.
     */
    private final AlertDialog.Builder alertDialog;
    private final ProgressDialog progressDialog;
    /**
     * idTransaccion and ventaRef decide which storage path save() takes, with idTransaccion
     * checked first.
     */
    private Long idTransaccion;
    private Venta ventaRef;
    /**
     * A separate copy of the events as first loaded for idTransaccion, passed to Evento.update
     * together with the edited list.
     */
    private List<Evento> eventosRef;

    public ProgramarPagosModal(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_programar_pagos, null, false);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        fechaFormato = FechaFormato.getInstance();
        simboloMoneda = AppConfig.getMoneda(context);
        GridView gridPagos = view.findViewById(R.id.gridPagos);

        txtNumDias = view.findViewById(R.id.txtNumDias);
        txtNumPagos = view.findViewById(R.id.txtNumPagos);
        labDeuda = view.findViewById(R.id.labAdeudo);
        labPagosPasados = view.findViewById(R.id.labPagosPasados);
        labPagosActivos = view.findViewById(R.id.labPagosActivos);

        adaptador = new Adaptador();
        gridPagos.setAdapter(adaptador);
        gridPagos.setOnItemClickListener(this);

        view.findViewById(R.id.btnBack).setOnClickListener(this);
        view.findViewById(R.id.btnAgendarAutomatico).setOnClickListener(this);
        view.findViewById(R.id.btnAddPago).setOnClickListener(this);
        view.findViewById(R.id.btnClean).setOnClickListener(this);
        view.findViewById(R.id.btnDone).setOnClickListener(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));

        programarPagosAddModal = new ProgramarPagosAddModal(context);
        alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(getContext().getString(R.string.editar_eleminar));

        setView(view);
    }

    /**
     * Puts the caller's list into the adapter as it is, so edits, including the clear() in the
     * automatic schedule, act on that same list; this overload sets neither idTransaccion nor
     * ventaRef.
     */
    public void show(double deuda, List<Evento> eventos, SetOnDoneProgramarPagos listener) {
        labDeuda.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(deuda)));
        // The raw amount is kept in the tag so agendarPagosAutomatico can read it as a double
        // instead of parsing the formatted text.
        labDeuda.setTag(deuda);
        this.listener = listener;
        fechaRef = fechaFormato.getFormatoSimple(Calendar.getInstance());
        adaptador.update(eventos);
        launch();
    }

    /**
     * Nothing appears until loadInfo() finishes, because launch() runs from its onPostExecute.
     */
    public void show(double deuda, Long idTransaccion) {
        labDeuda.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(deuda)));
        labDeuda.setTag(deuda);
        this.idTransaccion = idTransaccion;
        fechaRef = fechaFormato.getFormatoSimple(Calendar.getInstance());
        loadInfo();
    }

    /**
     * Works on a copy of the sale's list and of its payments, so edits do not touch ventaRef until
     * save() succeeds.
     */
    public void show(double deuda, Venta ventaRef) {
        labDeuda.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(deuda)));
        labDeuda.setTag(deuda);
        this.ventaRef = ventaRef;
        fechaRef = fechaFormato.getFormatoSimple(Calendar.getInstance());
        List<Evento> copia = null;
        if (ventaRef.getEventosPagos() != null) {
            copia = new ArrayList<>();
            for (Evento e : ventaRef.getEventosPagos()) {
                // Each copy keeps the id, type, date, reference, info and amount; when the sale
                // has no list, the adapter gets null and the grid is empty.
                Evento evento = new Evento(e.getId(), e.getTipo(), e.getFecha(), e.getReferencia(), e.getInfo());
                evento.setPago(e.getPago());
                copia.add(evento);
            }
        }
        adaptador.update(copia);
        launch();
    }

    private void loadInfo() {
        //noinspection all
        new AsyncTask<Void, Void, List<Evento>>() {
            @Override
            protected void onPreExecute() {
                // The progress dialog cannot be cancelled, so the user waits for the load to end.
                progressDialog.show();
            }

            @Override
            protected List<Evento> doInBackground(Void... voids) {
                // Type 3 is the same type this dialog gives new payments; without a transaction id
                // nothing is loaded.
                return idTransaccion == null ? null : Evento.getAll(getContext(), 3, idTransaccion);
            }

            @Override
            protected void onPostExecute(List<Evento> eventos) {
                progressDialog.dismiss();
                if (eventos != null) {
                    // A separate list is kept because the adapter's list is edited in place and
                    // Evento.update receives both.
                    eventosRef = new ArrayList<>(eventos);
                }
                if (idTransaccion != null) {
                    adaptador.update(eventos);
                }
                // Runs even when loading returned null, which shows an empty grid.
                launch();
            }
        }.execute();
    }

    private void launch() {
        // Totals are recomputed from the list the adapter now holds and isChange is reset, so each
        // show starts with no unsaved changes.
        updateUIPagos(false);
        txtNumDias.getText().clear();
        txtNumPagos.getText().clear();
        // The window exists only after super.show(), so full-screen sizing and the background
        // colour come afterwards; without a window the dialog keeps its default size.
        super.show();

        if (getWindow() == null)
            return;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(layoutParams);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.colorBackground)));
    }

    /**
     * Returns the adapter's live list, which may be null.
     */
    public List<Evento> getPagosEventos() {
        return adaptador.eventos;
    }

    /**
     * Only empties the grid; the total labels and isChange are left as they were.
     */
    public void clean() {
        adaptador.eventos = null;
        adaptador.notifyDataSetChanged();
    }

    /**
     * Builds numPagos payments spaced numDias days apart, the first numDias days after today at
     * 00:00, and splits the debt in whole units. Example: debt 100.5 over 3 payments gives value
     * 33 and remainder 1.5; the first payment takes 34 and leaves 0.5, which the step after the
     * loop adds, giving 34.5, 33, 33 = 100.5. Blank or non-numeric input throws and is caught, so
     * nothing changes.
     */
    private void agendarPagosAutomatico() {
        Calendar calendar;
        double deuda, pagos, value, residuo, val;
        List<Evento> eventos;
        try {
           int numDias = Integer.parseInt(txtNumDias.getText().toString().trim());
            deuda = (double) labDeuda.getTag();
            pagos = Double.parseDouble(txtNumPagos.getText().toString().trim());
            value = (deuda / pagos);
            // Casting to int truncates toward zero, keeping only whole units per payment.
            value = (int) value;
            residuo = deuda - (value * pagos);
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);

            // The adapter's current list is cleared and refilled in place, so the old schedule is
            // replaced, not appended to.
            eventos = adaptador.eventos == null ? new ArrayList<>() : adaptador.eventos;
            eventos.clear();
            // The remainder is spread one unit per payment; what is left goes to the first payment
            for (int i = 0; i < pagos; i++) {
                // Advancing the date before building the event puts the first payment numDias days
                // ahead, not today.
                calendar.add(Calendar.DAY_OF_MONTH, numDias);
                val = value;
                if (residuo >= 1) {
                    val += 1;
                    residuo--;
                }
                // Id -1 and type 3 are the same values the add-payment button uses for new
                // payments.
                Evento evento = new Evento(-1L, 3, fechaFormato.getFormatoSimple(calendar), null, "");
                evento.setPago(val);
                eventos.add(evento);
            }
            // With zero payments the loop never runs and the list stays empty, so this check skips
            // adding the remainder.
            if (residuo > 0 && eventos.size() > 0) {
                Double pago = eventos.get(0).getPago();
                pago = (pago == null ? 0.0 : pago) + residuo;
                eventos.get(0).setPago(pago);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        adaptador.update(eventos);
        updateUIPagos(true);
        txtNumPagos.getText().clear();
        txtNumDias.getText().clear();

        // Hides the keyboard from both inputs once the schedule is generated.
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null)
            return;
        manager.hideSoftInputFromWindow(txtNumDias.getWindowToken(), 0);
        manager.hideSoftInputFromWindow(txtNumPagos.getWindowToken(), 0);
    }

    private void updateUIPagos(boolean isChange) {
        // Index 0 holds past payments and index 1 today's and later ones; the raw sums go into the
        // tags as well as the formatted labels.
        double[] e = adaptador.getTotalTipos();
        labPagosPasados.setTag(e[0]);
        labPagosPasados.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(e[0])));
        labPagosActivos.setTag(e[1]);
        labPagosActivos.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(e[1])));
        this.isChange = isChange;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The edit callback changes the tapped Evento in place and then re-sorts by date, since a
        // new date can move its row.
        Evento evento = (Evento) parent.getAdapter().getItem(position);
        alertDialog.setPositiveButton(getContext().getString(R.string.editar), (dialog, which) ->
                programarPagosAddModal.show(evento, (fecha, pago, info) -> {
                    evento.setFecha(fecha);
                    evento.setPago(pago);
                    evento.setInfo(info);
                    ((Adaptador) parent.getAdapter()).update();
                    updateUIPagos(true);
                })
        ).setNegativeButton(getContext().getString(R.string.eliminar), (dialog, which) -> {
            ((Adaptador) parent.getAdapter()).remove(evento);
            updateUIPagos(true);
        }).show();
    }

    /**
     * For a cancel such as the back key with unsaved changes, the confirm's positive button saves
     * and closes, and the negative one closes and discards.
     */
    @Override
    public void cancel() {
        if (isChange) {
            Mensaje.confirm(getContext(), null, getContext().getString(R.string.salir_sin_guardar),
                    (dialog, which) -> save(), (dialog, which) -> dismiss());
        } else {
            super.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack:
                // The on-screen back button follows the same rule as cancel().
                if (isChange) {
                    Mensaje.confirm(getContext(), null, getContext().getString(R.string.salir_sin_guardar),
                            (dialog, which) -> save(), (dialog, which) -> dismiss());
                } else {
                    dismiss();
                }
                break;
            case R.id.btnAgendarAutomatico:
                agendarPagosAutomatico();
                break;
            case R.id.btnAddPago:
                programarPagosAddModal.show(null, (fecha, pago, info) -> {
                    // Built like the automatic schedule's events: id -1, type 3, no reference;
                    // add() sorts it into date order.
                    Evento evento = new Evento(-1L, 3, fecha, null, info);
                    evento.setPago(pago);
                    adaptador.add(evento);
                    updateUIPagos(true);
                });
                break;
            case R.id.btnClean:
                // Confirmed clearing sets the list to null and still counts as a change, so save()
                // then passes null.
                Mensaje.confirm(getContext(), null, getContext().getString(R.string.eliminar_pagos), (dialog, which) -> {
                    adaptador.update(null);
                    updateUIPagos(true);
                }, null);
                break;
            case R.id.btnDone:
                save();
                break;
        }
    }

    /**
     * Without isChange it only closes. On a sale, the edited list is set on it before
     * updateVendedor and the old list is put back if that fails, so ventaRef keeps its previous
     * payments. The listener is called after either storage path whatever the outcome, and the
     * dialog closes in every case.
     */
    private void save() {
        if (isChange) {
            if (idTransaccion != null) {
                if (Evento.update(getContext(), idTransaccion, adaptador.eventos, eventosRef)) {
                    Toast.makeText(getContext(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
                } else {
                    Mensaje.alert(getContext(), R.string.error_guardar, null);
                }
            } else if (ventaRef != null) {
                List<Evento> lista = ventaRef.getEventosPagos();
                ventaRef.setEventosPagos(adaptador.eventos);
                if (ventaRef.updateVendedor(getContext())) {
                    Toast.makeText(getContext(), R.string.done_guardar, Toast.LENGTH_SHORT).show();
                } else {
                    ventaRef.setEventosPagos(lista);
                    Mensaje.alert(getContext(), R.string.error_guardar, null);
                }
            }
            if (listener != null)
                listener.onDoneProgramarPagos(adaptador.eventos);
        }
        dismiss();
    }

    public interface SetOnDoneProgramarPagos {
        void onDoneProgramarPagos(List<Evento> eventos);
    }

    /**
     * Holds the payment list the whole dialog edits; the list may be null, which getCount treats
     * as empty. Sorting compares date strings, so every payment needs a non-null date.
     */
    class Adaptador extends BaseAdapter {
        private List<Evento> eventos;

        public void update(List<Evento> eventos) {
            this.eventos = eventos;
            notifyDataSetChanged();
        }

        /**
         * Re-sorts after an in-place edit and requires a non-null list.
         */
        public void update() {
            Collections.sort(eventos, (o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
            notifyDataSetChanged();
        }

        public void add(Evento evento) {
            if (eventos == null)
                eventos = new ArrayList<>();
            eventos.add(evento);
            Collections.sort(eventos, (o1, o2) -> o1.getFecha().compareTo(o2.getFecha()));
            notifyDataSetChanged();
        }

        public void remove(Evento evento) {
            eventos.remove(evento);
            notifyDataSetChanged();
        }

        public Double getTotal() {
            Double suma = 0.0;
            if (eventos != null)
                for (Evento evento : eventos) {
                    suma += (evento.getPago() == null ? 0 : evento.getPago());
                }
            return suma;
        }

        /**
         * Uses the same string comparison against fechaRef as getView, so the totals and the red
         * rows agree.
         */
        double[] getTotalTipos() {
            double valPasado = 0.0, valActivo = 0.0;
            if (eventos != null)
                for (Evento evento : eventos) {
                    if (evento.getFecha().compareTo(fechaRef) < 0) {
                        valPasado += evento.getPago() == null ? 0 : evento.getPago();
                    } else {
                        valActivo += evento.getPago() == null ? 0 : evento.getPago();
                    }
                }
            return new double[]{valPasado, valActivo};
        }

        @Override
        public int getCount() {
            return eventos == null ? 0 : eventos.size();
        }

        @Override
        public Object getItem(int position) {
            return eventos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // Rows are recycled through convertView, so the background is set in both branches to
            // replace the previous row's colour.
            if (convertView == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pago_evento, parent, false);
            } else {
                view = convertView;
            }
            Evento e = eventos.get(position);
            TextView labFecha = view.findViewById(R.id.labFecha);
            TextView labInfo = view.findViewById(R.id.labInfo);
            TextView labPago = view.findViewById(R.id.labPago);

            labFecha.setText(e.getFecha());
            labInfo.setText(ValidarInput.isEmpty(e.getInfo()) ? view.getContext().getString(R.string.sin_informacion) : e.getInfo());
            labPago.setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(e.getPago() == null ? 0.0 : e.getPago())));
            // Payments dated before today get the red border.
            if (e.getFecha().compareTo(fechaRef) < 0) {
                view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_rojo_border_simple));
            } else {
                view.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_border_simple));
            }

            return view;
        }
    }
}
