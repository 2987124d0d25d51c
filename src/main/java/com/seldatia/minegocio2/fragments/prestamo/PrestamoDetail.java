/*
 * Shows one loan, loaded by id from the fragment arguments, and lets the user edit its
 * description, add, edit or remove payments, confirm the remaining debt, schedule payments, delete
 * the loan and produce a PDF receipt. Loading runs in LoadInfoTask, whose result is stored in the
 * prestamo field and drawn by initUI and updateTotalUI. updateTotalUI recomputes total, interest,
 * payments and debt, and stores the rounded debt as labDeuda's tag. The payment, confirmation and
 * scheduling actions read that tag, so they depend on the loan having loaded first. The payment
 * modal reports back through OnPago and OnPagoRemove, which persist the change and then redraw the
 * totals.
 */
package com.seldatia.minegocio2.fragments.prestamo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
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
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.PagoModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.PrestamoController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for the description and payment-method fields, for the buttons, and
 * for the payment modal's results, so all user actions route back into this fragment.
 */
public class PrestamoDetail extends Fragment implements TextEditView.OnClickTextEditView, View.OnClickListener, PagoModal.SetOnPago {

    /**
     * Host activity, set in onAttach and cleared in onDetach; it serves as the Context for modals,
     * dialogs, the controller and finish().
     */
    private Activity activity;
    /**
     * Card linking to the reports screen, shown for an active loan only when the credit function
     * is not in use.
     */
    private CardView contentIrReportes;
    private Prestamo prestamo;

    public PrestamoDetail() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with the loan id under "prestamo" and the free-use flag under "freeUse";
     * onViewCreated reads both keys back.
     */
    public static PrestamoDetail getInstance(long id, boolean freeUse){
        PrestamoDetail prestamoDetail = new PrestamoDetail();
        Bundle bundle = new Bundle();
        bundle.putLong("prestamo", id);
        bundle.putBoolean("freeUse",freeUse);
        prestamoDetail.setArguments(bundle);
        return prestamoDetail;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try{
            activity=(Activity)context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    /**
     * Drops the activity reference so a detached fragment does not keep its host alive.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity=null;
    }

    /**
     * Marks the fragment as having an options menu and creates the formatters and modals before
     * the layout exists, because onViewCreated passes them to the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        this.setHasOptionsMenu(true);
        // The host must be a DetailActivity; the action bar title shows a loading text until
        // initUI replaces it with the loan type.
        actionBar=((DetailActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.load_info);
        }
        fechaFormato=FechaFormato.getInstance();
        numeroFormato= NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda=AppConfig.getMoneda(activity);
        simpleTextoModal=new SimpleTextoModal(activity);
        formaPagoModal =new SimpleSelectItemModal<>(activity,getString(R.string.forma_pago),new FormaPago());
        pagoModal=new PagoModal(activity);
        programarPagosModal=new ProgramarPagosModal(activity);
        fileModal=new FileModal(activity,false);
        fileModal.visibleContentJPG(View.VISIBLE);
        return inflater.inflate(R.layout.fragment_prestamo_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        labFormaPago=(TextEditView)view.findViewById(R.id.labFormaPago);
        labInfo=(TextEditView)view.findViewById(R.id.labInfo);
        labContacto=(TextView)view.findViewById(R.id.labContacto);
        labFecha=(TextView)view.findViewById(R.id.labFecha);
        labStatus=(TextView)view.findViewById(R.id.labStatus);
        labContacto=(TextView)view.findViewById(R.id.labContacto);
        labTagTotal=(TextView)view.findViewById(R.id.labTagTotal);
        labTotal=(TextView)view.findViewById(R.id.labTotal);
        contentCredito=(ViewGroup)view.findViewById(R.id.contentCredito);
        contentPagos=(ViewGroup)view.findViewById(R.id.contentPagos);
        labPagos=(TextView)view.findViewById(R.id.labPagos);
        labTagPagos=(TextView)view.findViewById(R.id.labTagPagos);
        labDeuda=(TextView)view.findViewById(R.id.labDeuda);
        labTagDeuda=(TextView)view.findViewById(R.id.labTagDeuda);
        btnProgramarPagos=(FloatingActionButton)view.findViewById(R.id.btnProgramarPagos);
        btnAddPago=(FloatingActionButton)view.findViewById(R.id.btnAddPago);
        labHintPagos=(TextView)view.findViewById(R.id.labHintPago);
        indicadorLoadView=(IndicadorLoadView)view.findViewById(R.id.indicadorLoad);
        labTagInteres=(TextView)view.findViewById(R.id.labTagInteres);
        labInteres=(TextView)view.findViewById(R.id.labInteres);
        RecyclerView listPagos=(RecyclerView)view.findViewById(R.id.listPagos);
        // The horizontal list shows the loan's payments; tapping an item reopens the payment modal
        // pre-filled with that payment.
        pagosAdapter=new PagosAdapter(numeroFormato,fechaFormato,moneda);
        listPagos.setLayoutManager(new LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false));
        listPagos.setAdapter(pagosAdapter);
        pagosAdapter.setOnClickListener(view1 -> {
            // Payments can be edited only while status is 200, the active state; otherwise the
            // user is told the transaction is already confirmed.
            if(prestamo.getStatus()==200){
                pagoModal.setTitulo(getString(R.string.agregar_pago));
                TransaccionPago pago=(TransaccionPago) view1.getTag();
                pagoModal.show(pago,PrestamoDetail.this,prestamo.getFecha());
            }else
                Mensaje.alert(activity,R.string.transaccion_confirmada_pagos,null);

        });

        labInfo.setHint(R.string.descripcion);
        labInfo.setBackground(ContextCompat.getColor(activity,R.color.colorBackground));
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);

        labFormaPago.setHint(String.format("%s: %s",getString(R.string.forma_pago), getString(R.string.pagos)));
        labFormaPago.setBackground(ContextCompat.getColor(activity,R.color.colorBackground));
        labFormaPago.setDrawableStart(R.drawable.ic_forma_pago);

        // Shows the payment method of the original loan, read-only: the clean and edit controls
        // are hidden.
        labFormaPagoRef=(TextEditView)view.findViewById(R.id.labFormaPagoRef);
        labFormaPagoRef.setHint(String.format("%s: %s",getString(R.string.forma_pago), getString(R.string.prestamo)));
        labFormaPagoRef.setBackground(ContextCompat.getColor(activity,R.color.colorBackground));
        labFormaPagoRef.setDrawableStart(R.drawable.ic_forma_pago);
        labFormaPagoRef.hideClean();
        labFormaPagoRef.hideEdit();

        labFormaPago.setOnClickSelectTextView(this);
        labInfo.setOnClickSelectTextView(this);
        labConfirmarPago=(TextView)view.findViewById(R.id.labConfirmarPago);
        labConfirmarPago.setOnClickListener(this);
        btnAddPago.setOnClickListener(this);
        btnProgramarPagos.setOnClickListener(this);
        view.findViewById(R.id.labIrReportes).setOnClickListener(this);
        contentIrReportes=(CardView)view.findViewById(R.id.contentIrReportes);

        // The credit function is on when SystemApp.checkSystemX passes or the caller set freeUse;
        // it controls the confirm-payment link here and, for active loans, whether payments or the
        // reports card are shown.
        usingCreditoFuncion=SystemApp.checkSystemX(activity) || getArguments().getBoolean("freeUse",false);
        labConfirmarPago.setVisibility(usingCreditoFuncion ? View.VISIBLE: View.GONE);

        // Without arguments there is no loan id, so the screen closes with an error toast instead
        // of loading.
        if(getArguments()==null){
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
        }else {
            loadInfoTask=new LoadInfoTask(getArguments().getLong("prestamo",0));
            loadInfoTask.execute();
        }
    }

    /**
     * Loader view; its loading state also tells onResume whether a load was interrupted.
     */
    private IndicadorLoadView indicadorLoadView;
    private LoadInfoTask loadInfoTask;
    /**
     * Cancels a running load so it cannot deliver a result to a paused fragment; onResume starts
     * it again.
     */
    @Override
    public void onPause() {
        if(loadInfoTask!=null){
            loadInfoTask.cancel(true);
            loadInfoTask=null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts loading only if onPause cancelled it before it finished, detected by the
        // indicator still being in its loading state.
        if(loadInfoTask==null && indicadorLoadView.isLoading()){
            if(getArguments()==null){
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info,Toast.LENGTH_SHORT).show();
            }else {
                loadInfoTask=new LoadInfoTask(getArguments().getLong("prestamo",0));
                loadInfoTask.execute();
            }
        }
    }

    /**
     * Opens a multi-line text modal for the description, capped at the infoLength resource; on
     * submit the loan saves the text through infoUpdate and the label shows a placeholder when the
     * text is empty.
     */
    @Override
    public void setOnClicktTextEditView(View view) {
        if(view.getId()==R.id.labInfo){
            simpleTextoModal.setLines(3);
            simpleTextoModal.setHint(getString(R.string.descripcion));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            int len=getResources().getInteger(R.integer.infoLength);
            simpleTextoModal.setTextLenght(len);
            simpleTextoModal.show(prestamo.getInfo(), s -> {
                if(prestamo.infoUpdate(activity,s)){
                    labInfo.setText(ValidarInput.isEmpty(prestamo.getInfo()) ? getString(R.string.sin_informacion) : prestamo.getInfo());
                }else
                    Mensaje.alert(activity,R.string.error_guardar,null);
            });
        }
    }

    /**
     * Clearing the description saves an empty string through the same infoUpdate path, so the
     * label falls back to the no-information text.
     */
    @Override
    public void setOnClickTextCleanView(View view) {
        if(view.getId()==R.id.labInfo){
            if(prestamo.infoUpdate(activity,"")){
                labInfo.setText(ValidarInput.isEmpty(prestamo.getInfo()) ? getString(R.string.sin_informacion) : prestamo.getInfo());
            }else
                Mensaje.alert(activity,R.string.error_guardar,null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Confirming settles the remaining debt; see confirmarPago.
            case R.id.labConfirmarPago:{
                confirmarPago();
                break;
            }
            // A null payment opens the modal for a new entry; the loan date is passed so the modal
            // has the loan's start date.
            case R.id.btnAddPago:{
                pagoModal.setTitulo(getString(R.string.agregar_pago));
                Log.d("traza",prestamo.getFecha());
                pagoModal.show(null,PrestamoDetail.this,prestamo.getFecha());
                break;
            }
            // Scheduling starts from the current rounded debt stored on labDeuda by updateTotalUI.
            case R.id.btnProgramarPagos:{
                programarPagosModal.show((double)labDeuda.getTag(),prestamo.getId());
                break;
            }
            // Returns to the caller with ir_reportes set so it can open the reports screen, then
            // closes this one.
            case R.id.labIrReportes:{
                Intent intent=new Intent();
                intent.putExtra("ir_reportes",true);
                activity.setResult(Activity.RESULT_OK,intent);
                activity.finish();
                break;
            }
        }
    }

    private NumeroFormato numeroFormato;
    /**
     * Saves a new or edited payment, unless it would reach or exceed the remaining debt, in which
     * case the user is offered a full confirmation instead.
     */
    @Override
    public void OnPago(TransaccionPago pago) {
        // A result of -1 means the payment is new; otherwise index points to the stored copy it
        // replaces, as matched by TransaccionPago.equals.
        int index=prestamo.getPagos().indexOf(pago);
        double deuda= (double) labDeuda.getTag();
        // An edit only adds the difference to what is already paid, so with debt 750 changing a
        // 200 payment to 900 gives val 700 and is saved, while 950 gives val 750 and triggers the
        // confirm prompt.
        double val=index < 0 ? pago.getPago() : pago.getPago() - prestamo.getPagos().get(index).getPago();
        if( val >= deuda){
            Mensaje.confirm(activity,null,String.format("%s, %s", getString(R.string.error_add_pago), getString(R.string.confirmar_pago_total)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirmarPago();
                }
            },null);
        }else {
            // For loan type 70 the amount is stored negated; the sign is applied only for saving.
            pago.setPago(prestamo.getTipo()== 70 ? pago.getPago() * -1 : pago.getPago());
            if(pago.save(getContext(),prestamo.getId())){
                // The in-memory list always holds positive amounts, so the sign is removed again
                // before the payment is added or replaced.
                pago.setPago(Math.abs(pago.getPago()));
                if(index < 0)
                    prestamo.getPagos().add(pago);
                else
                    prestamo.getPagos().set(index,pago);
                // Recomputes totals and refreshes the list and the debt tag from the updated
                // payments.
                updateTotalUI();
            }else
                Mensaje.alert(activity,R.string.error_guardar,null);
        }
    }

    /**
     * The payment leaves the list only after a successful delete, so a failed delete keeps the
     * screen in step with storage.
     */
    @Override
    public void OnPagoRemove(TransaccionPago pago) {
        if(pago.delete(activity)){
            prestamo.getPagos().remove(pago);
            updateTotalUI();
        }else
            Mensaje.alert(activity,R.string.error_guardar,null);
    }

    /**
     * Opens the payment modal pre-filled with the rounded debt; the submitted amount is passed to
     * confirmarDeuda, which settles the loan.
     */
    private void confirmarPago(){
        pagoModal.setTitulo(getString(R.string.confirmar_pago));
        pagoModal.show((double)labDeuda.getTag(), new PagoModal.SetOnPago() {
            @Override
            public void OnPago(TransaccionPago pago) {
                // Same sign rule as OnPago: type 70 stores the amount negated, and the absolute
                // value is restored after a successful save.
                pago.setPago(prestamo.getTipo()== 70? pago.getPago() * -1 : pago.getPago());
                if(prestamo.confirmarDeuda(activity,pago)){
                    pago.setPago(Math.abs(pago.getPago()));
                    // After confirmation the loan's status is expected to leave 200, so
                    // updateTotalUI switches to the paid layout.
                    updateTotalUI();
                    Mensaje.alert(activity,R.string.deuda_confirmada,null);
                }
            }

            // A confirmation cannot remove a payment, so this callback does nothing.
            @Override
            public void OnPagoRemove(TransaccionPago pago) {

            }
        },prestamo.getFecha());
    }

    private FileModal fileModal;
    /**
     * Loads the loan by id off the main thread and hands it to the fragment; a null result closes
     * the screen.
     */
    class LoadInfoTask extends AsyncTask<Void,Void, Prestamo> {

        private final long id;

        public LoadInfoTask(long id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected Prestamo doInBackground(Void... voids) {
            // Runs on a background thread, so it must not touch views; it uses only the activity
            // as Context for the controller.
            return new PrestamoController(activity).getPrestamo(id);
        }

        @Override
        protected void onPostExecute(Prestamo prestamo) {
            // The indicator is stopped before the null check so it stops in both outcomes, which
            // also keeps onResume from restarting a finished load.
            indicadorLoadView.finishLoad();
            indicadorLoadView.setVisibility(View.GONE);
            if(prestamo==null){
                activity.finish();
                Toast.makeText(activity,R.string.error_cargar_info,Toast.LENGTH_LONG).show();
            }else {
                // Stores the loan before initUI, since initUI and every later action read the
                // prestamo field.
                PrestamoDetail.this.prestamo=prestamo;
                initUI();
            }
        }
    }

    private ActionBar actionBar;
    private TextEditView labFormaPago, labInfo, labFormaPagoRef;
    private TextView labFecha, labContacto, labStatus;
    private TextView labTotal, labTagTotal, labInteres, labTagInteres, labTagPagos, labHintPagos, labPagos, labDeuda, labTagDeuda;
    private TextView labConfirmarPago;
    private boolean usingCreditoFuncion;

    private ViewGroup contentCredito, contentPagos;
    private FloatingActionButton btnProgramarPagos, btnAddPago;
    private SimpleTextoModal simpleTextoModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private PagoModal pagoModal;
    private PagosAdapter pagosAdapter;

    private String moneda;
    private ProgramarPagosModal programarPagosModal;

    /**
     * Fills the fields that do not change after load (currency tags, date, contact, description,
     * title, original payment method), then updateTotalUI draws the amounts.
     */
    private void initUI(){
        labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
        labTagPagos.setText(String.format("%s  %s", getString(R.string.pagos), moneda));
        labTagDeuda.setText(String.format("%s  %s", getString(R.string.deuda), moneda));
        // An unparsable date leaves the Calendar at the current time; the Calendar is kept as
        // labFecha's tag.
        Date date=fechaFormato.getDateFormatoSimple(prestamo.getFecha());
        Calendar cal=Calendar.getInstance();
        if(date!=null)
            cal.setTime(date);
        labFecha.setText(fechaFormato.formatSimpleShow(prestamo.getFecha()));
        labFecha.setTag(cal);
        labContacto.setText(prestamo.getContacto()==null ? getString(R.string.sin_informacion) : prestamo.getContacto().toString());
        labInfo.setText(ValidarInput.isEmpty(prestamo.getInfo()) ? getString(R.string.sin_informacion) : prestamo.getInfo());
        // Type 60 shows the yo_presto title; any other type shows me_prestan.
        actionBar.setTitle(prestamo.getTipo()== 60 ? R.string.yo_presto : R.string.me_prestan);
        if(prestamo.getPagoReferencia()!=null)
            labFormaPagoRef.setText(prestamo.getPagoReferencia().getFormaPago()==null ? getString(R.string.sin_informacion) : prestamo.getPagoReferencia().getFormaPago().getNombre());
        updateTotalUI();
    }


    /**
     * Both branches compute the same figures; they differ in which controls are shown and in
     * status text and color.
     */
    private void updateTotalUI(){
        // status 200: préstamo activo
        if(prestamo.getStatus()==200){
            // With the credit function on, an active loan shows its payment area; otherwise it
            // shows the reports link.
            contentPagos.setVisibility(usingCreditoFuncion ? View.VISIBLE: View.GONE);
            contentIrReportes.setVisibility(usingCreditoFuncion ? View.GONE: View.VISIBLE);
            labTotal.setText(numeroFormato.formatoShow(prestamo.getTotal()));
            labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextNaranja));
            btnProgramarPagos.setVisibility(View.VISIBLE);
            btnAddPago.setVisibility(View.VISIBLE);
            contentCredito.setVisibility(View.VISIBLE);

            double pagos=numeroFormato.getDoubleFormat(prestamo.getPagosTotal());
            double interes=numeroFormato.getDoubleFormat(prestamo.getTotal() * (prestamo.getInteres()/100.0));

            labPagos.setText(String.format("- %s", numeroFormato.formatoShow(pagos)));
            labTagInteres.setText(String.format("%s(%s) %s", getString(R.string.interes), numeroFormato.formatoShow(prestamo.getInteres())+"%", moneda));
            labInteres.setText(String.format("+ %s", numeroFormato.formatoShow(interes)));
            // Debt is total plus interest minus payments; with 1000, 50 and 300 paid it is 750,
            // rounded again before being shown.
            double deuda=prestamo.getTotal() + interes - pagos;
            deuda=numeroFormato.getDoubleFormat(deuda);
            labDeuda.setText(numeroFormato.formatoShow(deuda));
            // The rounded debt is kept as a Double tag; OnPago, confirmarPago and the scheduling
            // button read it back.
            labDeuda.setTag(deuda);
            labStatus.setText(R.string.activo);
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
            String fpPagos=prestamo.getFormasPago();
            labFormaPago.setText(fpPagos==null ? getString(R.string.sin_informacion) : fpPagos);
        }else {
            // A settled loan hides the confirm link and both action buttons but still shows its
            // payments.
            labConfirmarPago.setVisibility(View.GONE);
            contentPagos.setVisibility(View.VISIBLE);
            contentIrReportes.setVisibility(View.GONE);
            labTotal.setText(numeroFormato.formatoShow(prestamo.getTotal()));
            labStatus.setTextColor(ContextCompat.getColor(activity,R.color.colorTextMorado));
            btnProgramarPagos.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the button's space in the layout while hiding it.
            btnAddPago.setVisibility(View.INVISIBLE);
            contentCredito.setVisibility(View.VISIBLE);

            double pagos=numeroFormato.getDoubleFormat(prestamo.getPagosTotal());
            double interes=numeroFormato.getDoubleFormat(prestamo.getTotal() * (prestamo.getInteres()/100.0));

            labPagos.setText(String.format("- %s", numeroFormato.formatoShow(pagos)));
            labTagInteres.setText(String.format("%s(%s) %s", getString(R.string.interes), numeroFormato.formatoShow(prestamo.getInteres())+"%", moneda));
            labInteres.setText(String.format("+ %s", numeroFormato.formatoShow(interes)));
            double deuda=prestamo.getTotal() + interes - pagos;
            deuda=numeroFormato.getDoubleFormat(deuda);
            labDeuda.setText(numeroFormato.formatoShow(deuda));
            labDeuda.setTag(deuda);
            labStatus.setText(R.string.pagado);
            labFormaPago.hideClean();
            labFormaPago.hideEdit();
            String fpPagos=prestamo.getFormasPago();
            labFormaPago.setText(fpPagos==null ? getString(R.string.sin_informacion) : fpPagos);
        }
        // Runs after either branch so the list and the empty-list hint always match the current
        // payments.
        pagosAdapter.update(prestamo.getPagos());
        labHintPagos.setVisibility(prestamo.getPagos().size()>0 ? View.GONE: View.VISIBLE);
    }

    /**
     * Menu ids set in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int DELETE_MENU=100;
    private final int RECIBO_MENU=200;
    private FechaFormato fechaFormato;
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Both actions are always shown as icons with empty titles.
        menu.add(0, DELETE_MENU, 0,"").setIcon(R.drawable.delete_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0,RECIBO_MENU,200,"").setIcon(R.drawable.baseline_receipt_long_white_24).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case DELETE_MENU:{
                if(prestamo==null)
                    return true;
                // The loan is deleted only after the user confirms; on success the screen closes
                // with a done toast.
                Mensaje.confirm(activity, getString(R.string.eliminar), null, (dialogInterface, i) -> {
                    if(prestamo.delete(activity)){
                        activity.finish();
                        Toast.makeText(activity, R.string.done_guardar,Toast.LENGTH_SHORT).show();
                    }else
                        Mensaje.alert(activity,R.string.error_guardar,null);
                },null);
                return true;
            }
            case RECIBO_MENU:{
                if(prestamo==null)
                    return true;
                // Without write-storage permission this only asks for it and returns, so the
                // receipt is built on a later tap once permission is granted.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},8787);
                    return true;
                }
                if(prestamo.getStatus()==200){
                    // For an active loan the receipt includes scheduled payments, taken from the
                    // scheduling modal when it has them and otherwise loaded from stored events.
                    List<Evento> ev=programarPagosModal.getPagosEventos();
                    prestamo.setEventosPagos(ev != null ? ev : Evento.getAll(getContext(), 3,prestamo.getId()));
                }
                // A null file means the PDF could not be created, and the user sees a load error
                // instead of the file modal.
                File f=new PDFManager(activity).reciboPrestamo(prestamo);
                if(f==null){
                    Mensaje.alert(activity,getString(R.string.error_cargar_info),null);
                }else {
                    fileModal.show(activity, 20, f, String.format("%s: %s/%s", getString(R.string.venta), getString(R.string.recibo), getString(R.string.ticket)));
                }
                return true;
            }
            // The up arrow closes the host activity rather than popping a back stack.
            case android.R.id.home:{
                activity.finish();
                return true;
            }
            default:{
                return super.onOptionsItemSelected(item);

            }
        }
    }
}
