/*
 * Shows one extra transaction, loaded by the id in the fragment arguments, and lets the user
 * manage its payments, payment method and extra info. A LoadInfoTask reads the record off the main
 * thread and hands it to initUI, which fills the fixed labels and then calls updateTotalUI. Every
 * later action saves through the model object, updates the in-memory payment list and calls
 * updateTotalUI again to redraw. Which panels and buttons appear depends on the status value. The
 * outstanding debt is kept as a Double in labDeuda's tag, and the payment, confirmation and
 * scheduling actions all read it from there.
 */
package com.seldatia.minegocio2.fragments.tranextra;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.PagosAdapter;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.PagoModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.TranExtraController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.Date;

/**
 * Acts as its own listener for text-edit taps, button clicks and PagoModal results, so each
 * callback tells the source apart by view id.
 */
public class TranExtraDetail extends Fragment implements TextEditView.OnClickTextEditView, View.OnClickListener, PagoModal.SetOnPago {

    /**
     * Set in onAttach and cleared in onDetach; used as the context for every dialog, toast and
     * model call.
     */
    private Activity activity;
    private ActionBar actionBar;
    private TextView labFecha, labCategoria, labStatus;
    private TextView labTotal, labTagTotal;
    private TextView labConfirmarPago;
    //credito
    private TextView labDeuda, labPagos, labTagDeuda, labTagPagos;
    private ViewGroup contentCredito, contentPagos;
    private FloatingActionButton btnAddPago, btnProgramarPagos;
    private PagosAdapter pagosAdapter;
    private TextView labHintPagos;
    //menu
    private final int DELETE_MENU = 100;

    private TextEditView labFormaPago, labInfo;
    private NumeroFormato formatoNumerico;
    private String moneda;
    private FechaFormato fechaFormato;
    private PagoModal pagoModal;
    private ProgramarPagosModal programarPagosModal;
    private SimpleTextoModal simpleTextoModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;

    /**
     * Stays null until LoadInfoTask delivers a record, and none of the click handlers check for
     * null, so they rely on loading having finished.
     */
    private TranExtra tranExtra;

    private LoadInfoTask loadInfoTask;
    private IndicadorLoadView indicadorLoadView;
    private CardView contentIrReportes;

    /**
     * True when SystemApp.checkSystemX passes or the freeUse argument was set; it decides whether
     * the confirm-payment label and payments panel show, or the reports link shows instead.
     */
    private boolean usingCreditoFuncion;

    public TranExtraDetail() {}

    /**
     * Stores the id under "tran_extra" and the flag under "freeUse", the keys onViewCreated and
     * onResume read back; a missing id is read as 0.
     */
    public static TranExtraDetail getInstance(long id, boolean freeUse) {
        Bundle bundle = new Bundle();
        bundle.putLong("tran_extra", id);
        bundle.putBoolean("freeUse", freeUse);

        TranExtraDetail fragment = new TranExtraDetail();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host must be an Activity; onCreateView goes further and casts it to
            // DetailActivity for the action bar.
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
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the delete action appears.
        setHasOptionsMenu(true);

        //contenido principal
        actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A loading title stays until initUI replaces it with the transaction type.
            actionBar.setTitle(R.string.load_info);
        }

        // These helpers are built here, before the view exists, because onViewCreated passes
        // formatoNumerico, fechaFormato and moneda to the PagosAdapter.
        fechaFormato = FechaFormato.getInstance();
        formatoNumerico = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        simpleTextoModal = new SimpleTextoModal(activity);
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
        pagoModal = new PagoModal(activity);
        programarPagosModal = new ProgramarPagosModal(activity);

        return inflater.inflate(R.layout.fragment_tran_extra_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labFormaPago = view.findViewById(R.id.labFormaPago);
        labInfo = view.findViewById(R.id.labInfo);
        labCategoria = view.findViewById(R.id.labCategoria);
        labFecha = view.findViewById(R.id.labFecha);
        labStatus = view.findViewById(R.id.labStatus);
        labTagTotal = view.findViewById(R.id.labTagTotal);
        labTotal = view.findViewById(R.id.labTotal);

        contentCredito = view.findViewById(R.id.contentCredito);
        contentPagos = view.findViewById(R.id.contentPagos);
        labPagos = view.findViewById(R.id.labPagos);
        labTagPagos = view.findViewById(R.id.labTagPagos);
        labDeuda = view.findViewById(R.id.labDeuda);
        labTagDeuda = view.findViewById(R.id.labTagDeuda);
        btnProgramarPagos = view.findViewById(R.id.btnProgramarPagos);
        btnAddPago = view.findViewById(R.id.btnAddPago);
        labHintPagos = view.findViewById(R.id.labHintPago);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        //pagos
        RecyclerView recyclerPagos = view.findViewById(R.id.listPagos);
        pagosAdapter = new PagosAdapter(formatoNumerico, fechaFormato, moneda);
        // Payments scroll horizontally in a single row.
        recyclerPagos.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        recyclerPagos.setAdapter(pagosAdapter);
        pagosAdapter.setOnClickListener((View view1) -> {
            // A tapped payment can be edited only while status is 200; the payment object comes
            // from the item view's tag, and the edited result returns through OnPago.
            if(tranExtra.getStatus() == 200) {
                pagoModal.setTitulo(getString(R.string.agregar_pago));
                TransaccionPago pago = (TransaccionPago) view1.getTag();
                pagoModal.show(pago, this, tranExtra.getFecha());
            }
            else {
                Mensaje.alert(activity, R.string.transaccion_confirmada_pagos, null);
            }
        });

        //textEdit y eventos
        labInfo.setHint(R.string.info_adicional);
        labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorBackground));
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);

        labFormaPago.setHint(R.string.forma_pago);
        labFormaPago.setBackground(ContextCompat.getColor(activity, R.color.colorBackground));
        labFormaPago.setDrawableStart(R.drawable.ic_forma_pago);
        labFormaPago.setOnClickSelectTextView(this);

        labInfo.setOnClickSelectTextView(this);

        labConfirmarPago = view.findViewById(R.id.labConfirmarPago);
        labConfirmarPago.setOnClickListener(this);
        btnAddPago.setOnClickListener(this);
        btnProgramarPagos.setOnClickListener(this);
        view.findViewById(R.id.labIrReportes).setOnClickListener(this);
        contentIrReportes = view.findViewById(R.id.contentIrReportes);

        // freeUse defaults to false, so without it the outcome rests on checkSystemX alone.
        usingCreditoFuncion = SystemApp.checkSystemX(activity) || getArguments().getBoolean("freeUse", false);
        labConfirmarPago.setVisibility(usingCreditoFuncion ? View.VISIBLE : View.GONE);

        //cargar info
        if(getArguments() == null) {
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
        }
        else {
            loadInfoTask = new LoadInfoTask(getArguments().getLong("tran_extra", 0));
            loadInfoTask.execute();
        }
    }

    @Override
    public void onPause() {
        // An unfinished load is cancelled when the fragment pauses; nulling the field is what lets
        // onResume start a new one.
        if(loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new load starts only when no task exists and the indicator still reports loading, as
        // after a pause cut a load short; after a completed load onPostExecute has called
        // finishLoad, so resuming does not reload.
        if(loadInfoTask == null && indicadorLoadView.isLoading()) {
            if(getArguments() == null) {
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
            }
            else {
                loadInfoTask = new LoadInfoTask(getArguments().getLong("tran_extra", 0));
                loadInfoTask.execute();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.labConfirmarPago:
                confirmarPago();
                break;
            case R.id.btnAddPago:
                pagoModal.setTitulo(getString(R.string.agregar_pago));
                // Passing null opens the modal for a new payment; the entered payment comes back
                // to OnPago.
                pagoModal.show(null, this, tranExtra.getFecha());
                break;
            case R.id.btnProgramarPagos:
                // The (double) cast unboxes the Double tag set by updateTotalUI; this button is
                // visible only in the status 200 branch, where the tag holds the computed debt.
                programarPagosModal.show((double) labDeuda.getTag(), tranExtra.getId());
                break;
            case R.id.labIrReportes:
                // Returns RESULT_OK with "ir_reportes" set and closes, leaving navigation to the
                // caller.
                Intent intent = new Intent();
                intent.putExtra("ir_reportes", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            break;
        }
    }

    /**
     * The modal is prefilled with the full outstanding debt, and its own callback calls
     * confirmarDeuda instead of this fragment's OnPago, so a settling payment skips the amount
     * check there; removal is a no-op here.
     */
    private void confirmarPago() {
        pagoModal.setTitulo(getString(R.string.confirmar_pago));
        pagoModal.show((double) labDeuda.getTag(), new PagoModal.SetOnPago() {
            @Override
            public void OnPago(TransaccionPago pago) {
                // The view is redrawn and the success alert shown only when the model reports the
                // confirmation succeeded.
                if(tranExtra.confirmarDeuda(activity, pago)) {
                    updateTotalUI();
                    Mensaje.alert(activity, R.string.deuda_confirmada, null);
                }
            }

            @Override
            public void OnPagoRemove(TransaccionPago pago) {}
        }, tranExtra.getFecha());
    }

    @Override
    public void OnPago(TransaccionPago pago) {
        // indexOf tells an edit of an existing payment (index >= 0) from a new one, using
        // TransaccionPago's equals.
        int index = tranExtra.getPagos().indexOf(pago);
        double debeTotal = (double) labDeuda.getTag();
        // For an edit only the increase counts. Example: debt 100, an existing payment of 30
        // changed to 80 gives pagoAdd 50, which is below 100 and is saved; a new payment of 100
        // gives pagoAdd 100.
        double pagoAdd = index < 0 ? pago.getPago() : (pago.getPago() - tranExtra.getPagos().get(index).getPago());

        // A payment that would cover or exceed the debt is not saved as an ordinary payment; the
        // user is asked to confirm full payment instead, which routes to confirmarPago.
        if(pagoAdd >= debeTotal) {
            String mensaje = String.format("%s, %s", getString(R.string.error_add_pago), getString(R.string.confirmar_pago_total));
            Mensaje.confirm(activity, null, mensaje, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmarPago();
                }
            }, null);
        }
        else if(pago.save(getContext(), tranExtra.getId())) {
            if(index < 0) tranExtra.getPagos().add(pago);
            else tranExtra.getPagos().set(index, pago);

            updateTotalUI();
        }
        else Mensaje.alert(activity, R.string.error_guardar, null);
    }

    @Override
    public void OnPagoRemove(TransaccionPago pago) {
        // Same order as saving: delete first, then drop it from the list only on success.
        if(pago.delete(activity)) {
            tranExtra.getPagos().remove(pago);
            updateTotalUI();
        }
        else Mensaje.alert(activity, R.string.error_guardar, null);
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        // Opens the selector or text editor for the tapped field; results are handled in
        // onItemListenerFormaPago or in the lambda below.
        switch (view.getId()) {
            case R.id.labFormaPago:
                formaPagoModal.show(onItemListenerFormaPago);
                break;
            case R.id.labInfo:
                simpleTextoModal.setLines(3);
                simpleTextoModal.setHint(getString(R.string.info_adicional));
                // Multi-line sentence-case input, with the length limit taken from the infoLength
                // integer resource.
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
                simpleTextoModal.show(tranExtra.getInfo(), (String text) -> {
                    // The label changes only if infoUpdate saved the text; otherwise the old value
                    // stays and an error toast appears.
                    if(tranExtra.infoUpdate(activity, text)) labInfo.setText(text);
                    else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                });
                break;
        }
    }

    @Override
    public void setOnClickTextCleanView(View view) {
        switch (view.getId()) {
            case R.id.labFormaPago:
                // Clearing the payment method applies only at status 100 and only when exactly one
                // payment exists, whose method is set to null; at other statuses the tap does
                // nothing.
                if(tranExtra.getStatus() == 100) {
                    if(tranExtra.getPagos().size() == 1 && tranExtra.getPagos().get(0).formaPagoUpdate(activity, null)) {
                        String formasPago = tranExtra.getFormasPago();
                        // getFormasPago can return null, which is shown as the no-information
                        // text.
                        labFormaPago.setText(formasPago == null ? getString(R.string.sin_informacion) : formasPago);
                    }
                    else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.labInfo:
                // Clearing info saves an empty string and shows the no-information text in its
                // place.
                if(tranExtra.infoUpdate(activity, ""))
                    labInfo.setText(getString(R.string.sin_informacion));
                break;
        }
    }

    /**
     * Selector results also apply only to a transaction with exactly one payment; anything else,
     * or a failed update, shows the save-error toast.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            if(tranExtra.getPagos().size() == 1 && tranExtra.getPagos().get(0).formaPagoUpdate(activity, (FormaPago) item)) {
                labFormaPago.setText(tranExtra.getFormasPago());
            }
            else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
        }
        @Override
        public void editItem(SimpleSelectItem item) {
            // When the method assigned to the single payment is edited in the selector (matched by
            // id), the payment's object is swapped for the edited one so the label shows the new
            // name; nothing is saved here.
            if(tranExtra.getPagos().size() == 1 && tranExtra.getPagos().get(0).getFormaPago() != null &&
                    tranExtra.getPagos().get(0).getFormaPago().getId() == ((FormaPago)item).getId()) {
                tranExtra.getPagos().get(0).setFormaPago((FormaPago) item);
                labFormaPago.setText(tranExtra.getFormasPago());
            }
        }
    };

    /**
     * Runs once per successful load to fill the parts that do not change with payments, then hands
     * over to updateTotalUI.
     */
    private void initUI() {
        labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
        labTagPagos.setText(String.format("%s  %s", getString(R.string.pagos), moneda));
        labTagDeuda.setText(String.format("%s  %s", getString(R.string.deuda), moneda));

        // labFecha's tag keeps a Calendar for the stored date, or the current time if the date
        // cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        Date date = fechaFormato.getDateFormatoSimple(tranExtra.getFecha());
        if(date != null) calendar.setTime(date);

        labFecha.setText(fechaFormato.formatSimpleShow(tranExtra.getFecha()));
        labFecha.setTag(calendar);
        labCategoria.setText(tranExtra.getCategoria().getNombre());
        labInfo.setText(ValidarInput.isEmpty(tranExtra.getInfo()) ? getString(R.string.sin_informacion) : tranExtra.getInfo());
        // Type 40 selects the expense title; any other type shows income.
        actionBar.setTitle(tranExtra.getTipo() == 40 ? R.string.gasto : R.string.ingreso);
        updateTotalUI();
    }

    /**
     * Redraws everything that depends on status and payments, and must run after every payment
     * change so labDeuda's tag stays current.
     */
    private void updateTotalUI() {
        if(tranExtra.getStatus() == 200) {
            // Status 200 shows the credit label with the payments panel or, without the credit
            // function, the reports link.
            contentPagos.setVisibility(usingCreditoFuncion ? View.VISIBLE : View.GONE);
            contentIrReportes.setVisibility(usingCreditoFuncion ? View.GONE : View.VISIBLE);

            labTotal.setText(formatoNumerico.formatoShow(tranExtra.getTotal()));
            labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));
            btnProgramarPagos.setVisibility(View.VISIBLE);
            btnAddPago.setVisibility(View.VISIBLE);
            contentCredito.setVisibility(View.VISIBLE);

            double totalPagos = tranExtra.getPagosTotal();
            labPagos.setText(String.format("- %s", formatoNumerico.formatoShow(totalPagos)));
            // The difference goes through getDoubleFormat before use. Example: total 150 and
            // payments 50 give a debt of 100, shown and stored as the tag.
            double totalDeuda = formatoNumerico.getDoubleFormat(tranExtra.getTotal() - totalPagos);
            labDeuda.setText(formatoNumerico.formatoShow(totalDeuda));
            labDeuda.setTag(totalDeuda);

            labStatus.setText(R.string.credito);
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
        }
        else if(tranExtra.getStatus() == 300) {
            labConfirmarPago.setVisibility(View.GONE);
            contentPagos.setVisibility(View.VISIBLE);
            contentIrReportes.setVisibility(View.GONE);

            labTotal.setText(formatoNumerico.formatoShow(tranExtra.getTotal()));
            labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
            btnProgramarPagos.setVisibility(View.GONE);
            // INVISIBLE, not GONE, keeps the button's space in the layout.
            btnAddPago.setVisibility(View.INVISIBLE);
            contentCredito.setVisibility(View.VISIBLE);

            double totalPagos = tranExtra.getPagosTotal();
            labPagos.setText(String.format("- %s", formatoNumerico.formatoShow(totalPagos)));
            labDeuda.setText(formatoNumerico.formatoShow(0.0));
            labDeuda.setTag(0D);

            labStatus.setText(R.string.credito_pagado);
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
        }
        else {
            // Any other status shows the paid label, hides every credit element and enables
            // clearing and editing the payment method.
            labConfirmarPago.setVisibility(View.GONE);
            contentPagos.setVisibility(View.GONE);
            contentIrReportes.setVisibility(View.GONE);
            btnProgramarPagos.setVisibility(View.GONE);
            btnAddPago.setVisibility(View.INVISIBLE);
            contentCredito.setVisibility(View.GONE);

            labStatus.setText(R.string.pagado);
            labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));

            labFormaPago.showClean();
            labFormaPago.showEdit();

            // In this branch the total shown is the sum of payments, not getTotal.
            labTotal.setText(formatoNumerico.formatoShow(tranExtra.getPagosTotal()));
        }

        // Runs for every status after the branch-specific setup.
        String formasPago = tranExtra.getFormasPago();
        labFormaPago.setText(formasPago == null ? getString(R.string.sin_informacion) : formasPago);

        pagosAdapter.update(tranExtra.getPagos());
        // The hint shows only when the list is empty.
        labHintPagos.setVisibility(tranExtra.getPagos().size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A non-static inner class, so it reads the fragment's activity and views directly.
     */
    class LoadInfoTask extends AsyncTask<Void, Void, TranExtra> {

        private final long id;

        public LoadInfoTask(long id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected TranExtra doInBackground(Void... voids) {
            // Runs off the main thread; a null result means the record could not be loaded.
            return new TranExtraController(activity).getTranExtra(id);
        }

        @Override
        protected void onPostExecute(TranExtra tran) {
            indicadorLoadView.finishLoad();
            // The indicator is hidden whether or not loading worked.
            indicadorLoadView.setVisibility(View.GONE);
            // A failed load closes the host activity, since no part of the screen can work without
            // the record.
            if(tran == null) {
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
            }
            else {
                tranExtra = tran;
                initUI();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // An icon-only item with an empty title, always in the action bar, identified by
        // DELETE_MENU.
        MenuItem eliminarTransaccion = menu.add(0, DELETE_MENU, 0, "");
        eliminarTransaccion.setIcon(R.drawable.delete_white_24dp);
        eliminarTransaccion.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation just closes the host activity.
            case android.R.id.home:
                activity.finish();
                return true;
            case DELETE_MENU:
                if(tranExtra == null)
                    return true;
                Mensaje.confirm(activity, getString(R.string.eliminar), null,
                        (DialogInterface dialog, int which) -> {
                            // The activity closes only after delete succeeds; otherwise an alert
                            // shows and the screen stays open.
                            if(tranExtra.delete(activity)) {
                                activity.finish();
                                Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                            }
                            else Mensaje.alert(activity, R.string.error_guardar, null);
                        }, null);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
