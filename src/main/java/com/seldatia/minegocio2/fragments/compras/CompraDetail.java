/*
 * Shows and edits one stored purchase (Compra). The fragment reads the purchase id from its
 * arguments and loads the purchase off the main thread with LoadInfoTask. initUI and updateTotalUI
 * then fill a ListView header with folio, supplier, tags, totals, tax, payments and debt, and the
 * inner Adaptador lists the purchased items below that header. Each edit (payment form, info text,
 * tags, payments, items, deletion) goes through a modal whose callback calls a persisting method
 * on the Compra or on a payment, and redraws with updateEtiquetasUI or updateTotalUI only when
 * that call returns true. The purchase status (100, 200, 300 or any other value) decides which
 * controls are shown and which edits are accepted, and the debt shown in labDeuda is kept in its
 * tag so that later payment checks can reuse it.
 */
package com.seldatia.minegocio2.fragments.compras;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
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
import com.seldatia.minegocio2.modal.EliminarTrasaccionModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.InfoPersonModal;
import com.seldatia.minegocio2.modal.ItemEditCompraModal;
import com.seldatia.minegocio2.modal.PagoModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Compra;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.CompraController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.seldatia.minegocio2.view.TextEditView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces so that the TextEditView fields, the header buttons and the
 * PagoModal used to add or edit a payment all call back into this fragment.
 */
public class CompraDetail extends Fragment
    implements TextEditView.OnClickTextEditView, View.OnClickListener, PagoModal.SetOnPago {

  /**
   * Set in onAttach and cleared in onDetach; the modals, toasts and controller calls all take it
   * as their context.
   */
  private Activity activity;

  private ListView listView;
  /**
   * Null until LoadInfoTask delivers a result; the delete and receipt menu entries check for null
   * before using it.
   */
  private Compra compra;
  /**
   * Held so that onPause can cancel a pending load and onResume can tell whether a new load is
   * needed.
   */
  private LoadInfoTask loadInfoTask;
  private IndicadorLoadView indicadorLoadView;

  private TextEditView labFormaPago, labInfo;
  private TextView labFolio, labProveedor, labFecha, labStatus,
      labSubtotal, labImpuesto, labTotal, labDeuda, labPagos,
      labTagSubtotal, labTagImpuesto, labTagTotal, labTagDeuda, labTagPagos,
      labConfirmarPago, labHintEtiqueta, labHintPagos;
  private ChipGroup chipGroup;
  private ImageButton btnInfoCliente;
  private FloatingActionButton btnAddPago, btnProgramarPagos, btnAddItem;
  private RecyclerView listPagos;

  private NumeroFormato numeroFormato;
  private FolioFormato folioFormato;
  private FechaFormato fechaFormato;
  private String moneda;

  private SimpleSelectItemModal<FormaPago> formaPagoModal;
  private SimpleSelectItemModal<Etiqueta> etiquetaModal;
  private SimpleSelectItemModal<Empleado> empleadoModal;
  private SimpleTextoModal simpleTextoModal;
  private PagoModal pagoModal;
  private ItemEditCompraModal itemEditCompraModal;
  private EliminarTrasaccionModal eliminarTrasaccionModal;
  private ViewGroup contentSubtotal, contentImpuesto, contentCredito;
  private ProgramarPagosModal programarPagosModal;
  private CardView contentPagos, contentIrReportes;
  /**
   * Both are the same modal class, built with 10 and 15 in onCreateView. necessaryLoadItems fills
   * each one with the CategoriaProducto.getAll list for the same code, and searchItemScanner looks
   * a barcode up in the first one and then in the second.
   */
  private ProductoByCategoriaModal productoByCategoriaModal, materiaPrimaByCategoriaModal;
  private Adaptador adaptador;
  private FileModal fileModal;
  private ProgressDialog progressDialog;
  private EscannerExternoModal escannerExternoModal;
  /**
   * usingCreditoFuncion is fixed in onViewCreated and decides, for status 200, whether the
   * payments card or the reports link is shown. usingScannerExterno chooses the external scanner
   * modal over the camera scan intent.
   */
  private boolean usingCreditoFuncion, usingScannerExterno;

  /**
   * Item ids for the two options menu entries; they are also passed as the order argument, so
   * delete is placed before receipt.
   */
  private final int DELETE_MENU = 100;
  private final int RECIBO_MENU = 200;

  /**
   * Stores the purchase id under "compra" and the flag under "freeUse". onViewCreated and onResume
   * read both back, and a missing id falls back to 0.
   */
  public static CompraDetail getInstance(long idCompra, boolean freeUse){
    CompraDetail compraDetail = new CompraDetail();
    Bundle bundle = new Bundle();
    bundle.putLong("compra", idCompra);
    bundle.putBoolean("freeUse", freeUse);
    compraDetail.setArguments(bundle);
    return compraDetail;
  }

  /**
   * Keeps the context as an Activity; a context that is not an Activity makes attach fail with a
   * ClassCastException.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      activity = (Activity)context;
    }catch (ClassCastException cls){
      throw new ClassCastException();
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    activity = null;
  }

  /**
   * Builds only the formatters, modals and dialogs, none of which needs the loaded purchase; views
   * are looked up later in onViewCreated. The cast to DetailActivity ties this fragment to that
   * host for its action bar.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    setHasOptionsMenu(true);
    ActionBar actionBar = ((DetailActivity)activity).getSupportActionBar();
    if(actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.compra);
    }

    fechaFormato = FechaFormato.getInstance();
    numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
    folioFormato = FolioFormato.getInstance();
    moneda = AppConfig.getMoneda(activity);
    simpleTextoModal = new SimpleTextoModal(activity);
    formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
    etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
    pagoModal = new PagoModal(activity);
    itemEditCompraModal = new ItemEditCompraModal(activity);

    // The 10 and 15 passed here match the codes used to load the two lists in necessaryLoadItems.
    productoByCategoriaModal = new ProductoByCategoriaModal(activity, 10);
    productoByCategoriaModal.setSelectDimiss(true);
    materiaPrimaByCategoriaModal = new ProductoByCategoriaModal(activity, 15);
    materiaPrimaByCategoriaModal.setSelectDimiss(true);

    eliminarTrasaccionModal = new EliminarTrasaccionModal(activity);
    fileModal = new FileModal(activity, false);
    fileModal.visibleContentJPG(View.VISIBLE);

    empleadoModal = new SimpleSelectItemModal<>(activity, getString(R.string.empleados), new Empleado());
    empleadoModal.setOnlySelect(true);

    // This dialog cannot be cancelled or dismissed by touch. necessaryLoadItems shows it while the
    // category lists load, so nothing else can be started before the scan callback runs.
    progressDialog = new ProgressDialog(activity);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(false);
    progressDialog.setMessage(getString(R.string.load_info));

    escannerExternoModal = new EscannerExternoModal(activity);
    usingScannerExterno = AppConfig.getUseScannerExterno(activity);


    return inflater.inflate(R.layout.fragment_compra_detail, container, false);
  }

  /**
   * Inflates item_compra_header and adds it as a ListView header, so the header and the item rows
   * scroll together. All click listeners point back to this fragment, and LoadInfoTask is started
   * only after the whole header is wired.
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    listView = view.findViewById(R.id.listView);

    // Inflated with a null parent because addHeaderView below attaches it, not the inflater.
    ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_compra_header, null, false);

    labFecha = viewGroup.findViewById(R.id.labFecha);
    labStatus = viewGroup.findViewById(R.id.labStatus);
    labFolio = viewGroup.findViewById(R.id.labFolio);
    labProveedor = viewGroup.findViewById(R.id.labProveedor);

    labFormaPago = viewGroup.findViewById(R.id.labFormaPago);
    labFormaPago.setHint(R.string.forma_pago);
    labFormaPago.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
    labFormaPago.setDrawableStart(R.drawable.ic_forma_pago);

    indicadorLoadView = view.findViewById(R.id.indicadorLoad);
    indicadorLoadView.setText(getString(R.string.load_info));

    TextView labTagEtiquetas = viewGroup.findViewById(R.id.labTagEtiquetas);
    labTagEtiquetas.setText(String.format("%s/%s", getString(R.string.etiquetas), getString(R.string.empleados)));
    contentSubtotal = viewGroup.findViewById(R.id.contentSubtotal);
    labTagSubtotal = viewGroup.findViewById(R.id.labTagSubtotal);
    labSubtotal = viewGroup.findViewById(R.id.labSubtotal);
    contentImpuesto = viewGroup.findViewById(R.id.contentImpuesto);
    labTagImpuesto = viewGroup.findViewById(R.id.labTagImpuesto);
    labImpuesto = viewGroup.findViewById(R.id.labImpuesto);

    labTagTotal = viewGroup.findViewById(R.id.labTagTotal);
    labTotal = viewGroup.findViewById(R.id.labTotal);

    contentCredito = viewGroup.findViewById(R.id.contentCredito);
    labPagos = viewGroup.findViewById(R.id.labPagos);
    labTagPagos = viewGroup.findViewById(R.id.labTagPagos);
    labDeuda = viewGroup.findViewById(R.id.labDeuda);
    labTagDeuda = viewGroup.findViewById(R.id.labTagDeuda);
    contentPagos = viewGroup.findViewById(R.id.contentPagos);
    listPagos = viewGroup.findViewById(R.id.listPagos);

    labInfo = viewGroup.findViewById(R.id.labInfo);
    labInfo.setHint(R.string.info_adicional);
    labInfo.setBackground(ContextCompat.getColor(activity, R.color.colorCardBackground));
    labInfo.setDrawableStart(R.drawable.outline_info_black_18);
    chipGroup = viewGroup.findViewById(R.id.chipGroup);
    labHintEtiqueta = viewGroup.findViewById(R.id.labHintEtiqueta);
    labHintPagos = viewGroup.findViewById(R.id.labHintPago);
    btnAddPago = viewGroup.findViewById(R.id.btnAddPago);
    btnProgramarPagos = viewGroup.findViewById(R.id.btnProgramarPagos);
    btnAddItem = viewGroup.findViewById(R.id.btnAddItem);
    btnAddItem.setOnClickListener(this);

    listPagos = viewGroup.findViewById(R.id.listPagos);
    listPagos.setLayoutManager( new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false) );
    PagosAdapter pagosAdapter = new PagosAdapter(numeroFormato, fechaFormato, moneda);
    // Tapping a payment reopens it for editing only while status is 200; any other status shows an
    // alert instead. The view's tag holds the TransaccionPago, and this fragment's OnPago receives
    // the edited result.
    pagosAdapter.setOnClickListener(v -> {
      if(compra.getStatus() == 200) {
        TransaccionPago pago = (TransaccionPago) v.getTag();
        pagoModal.setTitulo(getString(R.string.agregar_pago));
        pagoModal.show(pago, this, compra.getFecha());
      }else
        Mensaje.alert(activity, R.string.transaccion_confirmada_pagos, null);
    });
    listPagos.setAdapter(pagosAdapter);


    btnInfoCliente = viewGroup.findViewById(R.id.btnInfoCliente);
    btnInfoCliente.setOnClickListener(this);

    labFormaPago.setOnClickSelectTextView(this);
    labInfo.setOnClickSelectTextView(this);


    btnProgramarPagos.setOnClickListener(this);
    btnAddPago.setOnClickListener(this);
    labConfirmarPago = viewGroup.findViewById(R.id.labConfirmarPago);
    labConfirmarPago.setOnClickListener(this);
    viewGroup.findViewById(R.id.btnAddEtiqueta).setOnClickListener(this);
    viewGroup.findViewById(R.id.btnAddEmpleado).setOnClickListener(this);
    viewGroup.findViewById(R.id.btnEtiquetaHelp).setOnClickListener(this);
    viewGroup.findViewById(R.id.labIrReportes).setOnClickListener(this);

    btnAddItem.setOnClickListener(this);
    // The header takes list position 0, so item rows sit one position later than their index in
    // Adaptador; Adaptador.update adds 1 for this reason when it selects a row.
    listView.addHeaderView(viewGroup);
    adaptador = new Adaptador();

    listView.setAdapter(adaptador);

    contentIrReportes = viewGroup.findViewById(R.id.contentIrReportes);
    // Credit payments are allowed when checkSystemX is true or the caller passed freeUse. When
    // both are false, the confirm-payment link is hidden and status 200 shows the reports link
    // instead of the payments card.
    boolean usingCompraCredito = SystemApp.checkSystemX(activity) || getArguments().getBoolean("freeUse", false);
    usingCreditoFuncion = usingCompraCredito;
    labConfirmarPago.setVisibility(usingCompraCredito ? View.VISIBLE : View.GONE );

    // With no argument bundle the host activity is closed with an error toast and nothing is
    // loaded.
    if (getArguments() != null) {
      loadInfoTask = new LoadInfoTask(getArguments().getLong("compra", 0));
      loadInfoTask.execute();
    }else{
      activity.finish();
      Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
    }

  }

  /**
   * Reads the purchase through CompraController on a background thread and hands it to initUI on
   * the main thread. A null result closes the activity with an error toast. onPreExecute starts
   * the load indicator, and onResume later checks whether it is still loading.
   */
  private  class LoadInfoTask extends AsyncTask<Void, Void, Compra>{
    private final long id;
    private LoadInfoTask(long id) {
      this.id = id;
    }

    @Override
    protected void onPreExecute() {
      indicadorLoadView.load();
    }

    @Override
    protected Compra doInBackground(Void... voids) {
      return new CompraController(activity).getCompra(id);
    }

    @Override
    protected void onPostExecute(Compra compra) {
      indicadorLoadView.hide();
      if(compra == null){
        activity.finish();
        Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
      }else{
        CompraDetail.this.compra = compra;
        initUI();
      }
    }
  }

  /**
   * Cancels a pending load and drops the reference. A cancelled AsyncTask never reaches
   * onPostExecute, so the indicator is never hidden, and onResume uses that to start the load
   * again.
   */
  @Override
  public void onPause() {
    if(loadInfoTask != null){
      loadInfoTask.cancel(true);
      loadInfoTask = null;
    }
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads only when no task is held and the indicator still reports loading. After a finished
    // load the task reference stays set until onPause, and hide() has already run.
    if(loadInfoTask == null && indicadorLoadView.isLoading()) {
      if (getArguments() != null) {
        loadInfoTask = new LoadInfoTask(getArguments().getLong("compra", 0));
        loadInfoTask.execute();
      } else {
        activity.finish();
        Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Runs once per successful load. It fills the fields that depend only on the loaded purchase,
   * then hands tags and totals to the two update methods, which later edits call again.
   */
  private void initUI(){
    programarPagosModal = new ProgramarPagosModal(activity);
    labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
    labTagSubtotal.setText(String.format("%s  %s", getString(R.string.subtotal), moneda));
    labTagPagos.setText(String.format("%s  %s", getString(R.string.pagos), moneda));
    labTagDeuda.setText(String.format("%s  %s", getString(R.string.deuda), moneda));

    labFolio.setText( folioFormato.formatoShow(compra.getFolio()) );
    // A date that does not parse leaves the calendar at the current time; the calendar is kept as
    // the label's tag.
    Date date = fechaFormato.getDateFormatoSimple( compra.getFecha() );
    Calendar calendar = Calendar.getInstance();
    if( date != null ){
      calendar.setTime( date );
    }
    labFecha.setText( fechaFormato.formatSimpleShow( compra.getFecha()) );
    labFecha.setTag( calendar );
    labProveedor.setText( compra.getProveedor() == null ? getString(R.string.sin_informacion) :
        compra.getProveedor().getNombre());
    labInfo.setTextLink( ValidarInput.isEmpty(compra.getInfo()) ? getString(R.string.sin_informacion) :
        compra.getInfo());

    // The supplier button is shown only when there is a supplier with at least one of phone,
    // address, email or info filled in.
    btnInfoCliente.setVisibility(compra.getProveedor() == null || (ValidarInput.isEmpty(compra.getProveedor().getTelefono())
        && ValidarInput.isEmpty(compra.getProveedor().getDireccion())
        && ValidarInput.isEmpty(compra.getProveedor().getCorreo())
        && ValidarInput.isEmpty(compra.getProveedor().getInfo())) ? View.GONE : View.VISIBLE);

    updateEtiquetasUI();
    updateTotalUI();
  }

  /**
   * Rebuilds every chip from compra.getEtiquetas on each call. A chip's close icon removes that
   * tag through compra.removeEtiqueta and rebuilds again on success. A null or empty list shows
   * the hint instead of chips.
   */
  private void updateEtiquetasUI() {
    chipGroup.removeAllViews();
    if ( compra.getEtiquetas() != null && compra.getEtiquetas().size() > 0) {
      labHintEtiqueta.setVisibility(View.GONE);
      for (final Etiqueta etiqueta:compra.getEtiquetas() ) {
        Chip chip = new Chip(activity);
        chip.setCloseIconVisible(true);
        chip.setText(etiqueta.getNombre());
        chip.setOnCloseIconClickListener(v -> {
          if(compra.removeEtiqueta(activity, etiqueta)){
            updateEtiquetasUI();
          }else{
            Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
          }
        });
        chipGroup.addView(chip);
      }
    }else{
      labHintEtiqueta.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Recomputes every money figure from the purchase and sets visibility by status; it is the one
   * redraw after any payment or item change. The tags it leaves on labTotal and labDeuda feed the
   * payment checks and the delete summary.
   */
  private void updateTotalUI(){
    double subtotal = compra.getSubTotal();
    labSubtotal.setText(numeroFormato.formatoShow(subtotal));
    // Without a tax, the separate subtotal and tax rows are hidden and the total equals the
    // subtotal.
    if(compra.getImpuesto() == null){
      contentImpuesto.setVisibility(View.GONE);
      contentSubtotal.setVisibility(View.GONE);
      labTagImpuesto.setText(getString(R.string.impuesto));
      labImpuesto.setText("...");
    }else{
      contentImpuesto.setVisibility(View.VISIBLE);
      contentSubtotal.setVisibility(View.VISIBLE);
      // Tax is getValorDecimal times the subtotal, passed through getDoubleFormat; for example, a
      // subtotal of 200 with a decimal value of 0.16 gives 32, so the total shown is 232.
      double valor = numeroFormato.getDoubleFormat( compra.getImpuesto().getValorDecimal() * subtotal);
      labTagImpuesto.setText(String.format("%s(%s) %s",
          compra.getImpuesto().getNombre(),
          numeroFormato.formatoShow(compra.getImpuesto().getValor()) + "%",
          moneda));
      labImpuesto.setText(String.format("+ %s", numeroFormato.formatoShow(valor) ));
      subtotal += valor;
    }
    labTotal.setText( numeroFormato.formatoShow(subtotal) );
    labTotal.setTag(subtotal);

    // Status 200 keeps payments open. Debt is the total minus all payments; for example, a total
    // of 232 with 100 paid shows 132 and stores 132.0 in the tag. The payment form field loses its
    // edit and clear controls here.
    if(compra.getStatus() == 200){
      contentPagos.setVisibility( usingCreditoFuncion ? View.VISIBLE : View.GONE );
      contentIrReportes.setVisibility( usingCreditoFuncion ? View.GONE : View.VISIBLE );
      btnProgramarPagos.setVisibility(View.VISIBLE);
      btnAddPago.setVisibility(View.VISIBLE);

      contentCredito.setVisibility(View.VISIBLE);
      double valor = compra.getPagosTotal();
      labPagos.setText( String.format("- %s", numeroFormato.formatoShow(compra.getPagosTotal())) );
      valor = subtotal - valor;
      labDeuda.setText( numeroFormato.formatoShow(valor) );
      labDeuda.setTag(valor);

      labStatus.setText(R.string.credito);
      labStatus.setTextColor( ContextCompat.getColor(activity, R.color.colorTextNaranja) );

      labFormaPago.hideClean();
      labFormaPago.hideEdit();
      btnAddItem.setVisibility(View.VISIBLE);
    }else if(compra.getStatus() == 300){
      labConfirmarPago.setVisibility(View.GONE);
      contentPagos.setVisibility( View.VISIBLE );
      contentIrReportes.setVisibility( View.GONE );
      btnProgramarPagos.setVisibility(View.GONE);
      btnAddPago.setVisibility(View.INVISIBLE);

      contentCredito.setVisibility(View.VISIBLE);
      labPagos.setText( String.format("- %s", numeroFormato.formatoShow(compra.getPagosTotal()) ) );

      labDeuda.setText( numeroFormato.formatoShow(0.0) );
      labDeuda.setTag(0.0);

      labStatus.setText(R.string.credito_pagado);
      labStatus.setTextColor( ContextCompat.getColor(activity, R.color.colorTextMorado) );
      labFormaPago.hideClean();
      labFormaPago.hideEdit();

      btnAddItem.setVisibility(View.GONE);
    }else{
      labConfirmarPago.setVisibility(View.GONE);
      contentPagos.setVisibility( View.GONE );
      contentIrReportes.setVisibility( View.GONE );
      btnProgramarPagos.setVisibility(View.GONE);
      btnAddPago.setVisibility(View.INVISIBLE);

      contentCredito.setVisibility(View.GONE);
      labStatus.setText(R.string.pagado);
      labStatus.setTextColor( ContextCompat.getColor(activity, R.color.colorTextMorado) );
      labFormaPago.showClean();
      labFormaPago.showEdit();

      btnAddItem.setVisibility(View.VISIBLE);
    }

    String info = compra.getFormasPago();
    labFormaPago.setText( info == null ? getString(R.string.sin_informacion) : info );
    // Pushes the payment list to PagosAdapter, then pushes the item list to Adaptador, which sorts
    // it in place.
    if(listPagos.getAdapter() != null)
      ((PagosAdapter)listPagos.getAdapter()).update(compra.getPagos());
    labHintPagos.setVisibility( compra.getPagos().size() > 0 ? View.GONE : View.VISIBLE );

    adaptador.update(compra.getItems());
  }


  /**
   * The payment form can be picked only at status 100. Info text can be edited at any status
   * through simpleTextoModal, limited to R.integer.infoLength characters, and the label refreshes
   * only when infoUpdate reports success.
   */
  @Override
  public void setOnClicktTextEditView(View view) {
    if (view.getId() == R.id.labFormaPago) {
      if (compra.getStatus() == 100) {
        formaPagoModal.show(onItemListenerFormaPago);
      }
    }else if (view.getId() == R.id.labInfo) {
      simpleTextoModal.setLines(3);
      simpleTextoModal.setHint(getString(R.string.info_adicional));
      simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
      simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
      simpleTextoModal.show(compra.getInfo(), info -> {
        if (compra.infoUpdate(activity, info)) {
          labInfo.setTextLink(ValidarInput.isEmpty(compra.getInfo()) ? getString(R.string.sin_informacion) :
              compra.getInfo());
        }
      });
    }
  }

  /**
   * Clearing the payment form works only when the purchase has exactly one payment, whose form is
   * then set to null; any other payment count shows the save error. Clearing info stores an empty
   * string.
   */
  @Override
  public void setOnClickTextCleanView(View view) {
    if (view.getId() == R.id.labFormaPago) {
      if (compra.getStatus() == 100) {
        if (compra.getPagos().size() == 1 && compra.getPagos().get(0).formaPagoUpdate(activity, null)) {
          String info = compra.getFormasPago();
          labFormaPago.setText(info == null ? getString(R.string.sin_informacion) : info);
        } else {
          Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
        }
      }
    }else if (view.getId() == R.id.labInfo) {
      if(compra.infoUpdate(activity, "")){
        labInfo.setText( getString(R.string.sin_informacion) );
      }
    }
  }

  @Override
  public void onClick(View view) {
    if(view.getId() == R.id.btnProgramarPagos){
      // Uses the debt that updateTotalUI stored in labDeuda's tag, so the schedule is based on the
      // amount currently shown.
      programarPagosModal.show((Double)labDeuda.getTag(), compra.getId());
    }else if (view.getId() == R.id.btnAddPago) {
      pagoModal.setTitulo(getString(R.string.agregar_pago));
      pagoModal.show(null,  this, compra.getFecha());
    }else if (view.getId() == R.id.labConfirmarPago) {
      pagoModal.setTitulo(getString(R.string.confirmar_pago));
      // Confirming passes the current debt as the amount. On success the totals are redrawn and a
      // success modal is shown for the purchase, with the supplier's email filled in when one
      // exists.
      pagoModal.show((Double)labDeuda.getTag(), new PagoModal.SetOnPago() {
        @Override
        public void OnPago(TransaccionPago pago) {
          if(compra.confirmarDeuda(activity, pago)){
            updateTotalUI();
            SuccesTransaccionModal succesTransaccionModal = new SuccesTransaccionModal(
                CompraDetail.this,
                getString(R.string.deuda_confirmada),
                AppConfig.getComprobanteFormato(activity));
            succesTransaccionModal.show(activity, compra);
            succesTransaccionModal.setCorreo(compra.getProveedor() == null || ValidarInput.isEmpty(compra.getProveedor().getCorreo())
                ? null : compra.getProveedor().getCorreo());
          }
        }

        // Confirming never removes a payment, so this callback does nothing.
        @Override
        public void OnPagoRemove(TransaccionPago pago) {

        }
      }, compra.getFecha());
    }else if (view.getId() == R.id.btnAddEtiqueta) {
      // Allows at most 5 tags. The employee button checks the same list because employees are
      // stored as tags of tipo 20.
      if(compra.getEtiquetas() != null && compra.getEtiquetas().size() >= 5){
        Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
      }else
        etiquetaModal.show(onItemListenerEtiqueta);
    }else if(view.getId() == R.id.btnAddEmpleado){
      if(compra.getEtiquetas() != null && compra.getEtiquetas().size() >= 5){
        Toast.makeText(activity, R.string.max_etiquetas, Toast.LENGTH_SHORT).show();
      }else
        empleadoModal.show(onItemListenerEmpleado);
    }else if(view.getId() == R.id.btnAddItem){
      // Choices by index: 0 opens the product picker, 1 opens the raw-material picker and 2 scans
      // a barcode. Scanning first waits for necessaryLoadItems, because searchItemScanner searches
      // the lists held by the two pickers.
      AlertDialog.Builder builder = new AlertDialog.Builder(activity);
      builder.setItems(new String[]{getString(R.string.producto),
              getString(R.string.materia_prima),getString(R.string.scanner)},
          (dialog, which) -> {
            switch (which){
              case 0:
                productoByCategoriaModal.show(CompraDetail.this::showAddEditItem);
                break;
              case 1:
                materiaPrimaByCategoriaModal.show(CompraDetail.this::showAddEditItem);
                break;
              case 2:
                necessaryLoadItems(() -> {
                  if(usingScannerExterno){
                    escannerExternoModal.show(false, code ->{
                      if(ValidarInput.isEmpty(code)) return;
                      searchItemScanner(code);
                    });
                  }else {
                    // The camera scan result comes back through onActivityResult.
                    IntentComun.initScan(CompraDetail.this);
                  }
                });
                break;
            }
          });
      builder.create().show();
    }else if (view.getId() == R.id.btnEtiquetaHelp) {
      Mensaje.alert(activity, R.string.etiquetas_ayuda, null);
    }else if (view.getId() == R.id.btnInfoCliente) {
      new InfoPersonModal(activity).show( compra.getProveedor() );
    }else if (view.getId() == R.id.labIrReportes) {
      // Hands RESULT_OK with ir_reportes set to true back to the caller and closes the activity.
      Intent intent = new Intent();
      intent.putExtra("ir_reportes", true);
      activity.setResult(Activity.RESULT_OK, intent);
      activity.finish();
    }
  }




  /**
   * If the purchase already has a line for the same product, that line is reused, so picking the
   * product again edits it. Otherwise a new line is built with id -1, quantity 1.0 and the
   * product's cost, average cost and price. doneResultItemEditTransaccion and saveItem treat the
   * -1 id as a new item.
   */
  private void showAddEditItem(Producto producto){
    TransaccionItem item = containItem(producto.getId());
    if(item == null)
      item = new TransaccionItem(-1L, producto.getId(), producto.getClave(),
          producto.getUnidad() == null ? null : producto.getUnidad().getNombre(), producto.getNombre(),
          producto.getCosto(), producto.getCostoPromedio(), producto.getPrecio(), 1.0, 0.0, 0.0, producto.getPrototipo());
    itemEditCompraModal.show(item, 20, adaptador);
  }

  /**
   * Searches the product list first and the raw-material list second; a code found in neither
   * shows a not-found alert that includes the code.
   */
  private void searchItemScanner(String scanner){
    Producto itemResult = productoByCategoriaModal.searchProducto(scanner);
    if(itemResult == null){
      itemResult = materiaPrimaByCategoriaModal.searchProducto(scanner);
      if(itemResult == null)
        Mensaje.alert(activity, String.format("%s: %s",
            getString(R.string.no_encontro), scanner), null);
      else{
        showAddEditItem(itemResult);
      }
    }else
      showAddEditItem(itemResult);
  }


  /**
   * Writes the selected form to the only payment. As with clearing, it shows the save error unless
   * there is exactly one payment.
   */
  private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
    @Override
    public void selectItem(SimpleSelectItem item) {
      if(compra.getPagos().size() == 1 &&
          compra.getPagos().get(0).formaPagoUpdate(activity, (FormaPago) item)){
        labFormaPago.setText( compra.getFormasPago() );
      }else{
        Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
      }
    }

    // When the form edited in the modal has the same id as the one on the single payment, only the
    // in-memory copy is replaced so the label shows the new name; nothing is stored here.
    @Override
    public void editItem(SimpleSelectItem item) {
      if (compra.getPagos().size() == 1 &&
          compra.getPagos().get(0).getFormaPago() != null &&
          compra.getPagos().get(0).getFormaPago().getId() == ((FormaPago) item).getId()) {
        compra.getPagos().get(0).setFormaPago((FormaPago) item);
        labFormaPago.setText( compra.getFormasPago() );
      }
    }
  };

  /**
   * Tags picked here get tipo 10. A tag that indexOf already finds in the list is ignored without
   * a message.
   */
  private final SimpleSelectItemModal.OnItemListener onItemListenerEtiqueta = new SimpleSelectItemModal.OnItemListener() {
    @Override
    public void selectItem(SimpleSelectItem item) {
      Etiqueta etiqueta = (Etiqueta)item;
      etiqueta.setTipo(10);
      if(compra.getEtiquetas() == null || compra.getEtiquetas().indexOf(etiqueta) < 0){
        if(compra.addEtiqueta(activity,etiqueta)){
          updateEtiquetasUI();
        }else{
          Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
        }
      }
    }

    // Mirrors edits made in the modal. A matching tag whose name became null is dropped from the
    // local list, and any other matching tag is replaced; only memory and the chips change.
    @Override
    public void editItem(SimpleSelectItem item) {
      Etiqueta etiqueta = (Etiqueta)item;
      etiqueta.setTipo(10);
      if(compra.getEtiquetas() != null && compra.getEtiquetas().size() > 0) {
        int index = compra.getEtiquetas().indexOf(etiqueta);
        if(index > -1){
          if(etiqueta.getNombre() == null){
            compra.getEtiquetas().remove(index);
          }else
            compra.getEtiquetas().set(index, etiqueta);
          updateEtiquetasUI();
        }
      }
    }
  };

  /**
   * An employee becomes a tag with the employee's id and name and tipo 20. It then goes through
   * the same duplicate check and save as an ordinary tag.
   */
  private final SimpleSelectItemModal.OnItemListener onItemListenerEmpleado = new SimpleSelectItemModal.OnItemListener() {
    @Override
    public void selectItem(SimpleSelectItem item) {
      Empleado empleado = (Empleado) item;
      Etiqueta etiqueta = new Etiqueta(empleado.getId(), empleado.getNombre());
      etiqueta.setTipo(20);

      if(compra.getEtiquetas() == null || compra.getEtiquetas().indexOf(etiqueta) < 0) {
        if (compra.addEtiqueta(activity, etiqueta)) {
          updateEtiquetasUI();
        } else {
          Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
        }
      }
    }

    // Employee edits made in the modal are not mirrored here.
    @Override
    public void editItem(SimpleSelectItem item) {

    }
  };

  /**
   * Matches on the line's product id (getItem), not on the line id, and returns null when the
   * product is not yet in the purchase.
   */
  private TransaccionItem containItem(long id) {
    for (TransaccionItem item : compra.getItems()){
      if (item.getItem() == id)
        return item;
    }
    return null;
  }

  /**
   * Handles both new and edited payments from PagoModal, and every payment must leave some debt. A
   * new payment equal to or above the debt is refused; for an edit only the increase counts. For
   * example, with a debt of 132, raising an existing 50 payment to 180 adds 130 and passes, while
   * raising it to 182 adds 132 and is refused. The local list changes only after pago.save
   * succeeds.
   */
  @Override
  public void OnPago(TransaccionPago pago) {
    int index = compra.getPagos().indexOf(pago);
    double deuda = (double)labDeuda.getTag();
    if(index < 0 ?  pago.getPago() >= deuda :
        (pago.getPago() - compra.getPagos().get(index).getPago()) >= deuda ) {
      Mensaje.alert(activity, String.format("%s, %s",
          getString(R.string.error_add_pago), getString(R.string.confirmar_pago_total)), null);
      return;
    }

    if(pago.save(getContext(), compra.getId())){
      if(index < 0)
        compra.getPagos().add(pago);
      else
        compra.getPagos().set(index, pago);
      updateTotalUI();
    }else
      Mensaje.alert(activity, R.string.error_guardar, null);
  }

  /**
   * Removes the payment from storage first and from the local list only on success.
   */
  @Override
  public void OnPagoRemove(TransaccionPago pago) {
    if(pago.delete(activity)) {
      compra.getPagos().remove(pago);
      updateTotalUI();
    }else
      Mensaje.alert(activity, R.string.error_guardar, null);
  }

  /**
   * Lists the purchase's items below the header and receives save and delete results from
   * ItemEditCompraModal. auxItem remembers the last saved item so that the next update can scroll
   * to it.
   */
  private class Adaptador extends BaseAdapter implements View.OnClickListener,
      ItemEditCompraModal.OnResultItemEditTransaccion{
    private List<TransaccionItem> items;
    private TransaccionItem auxItem;

    /**
     * Sorts the given list in place and refreshes the rows. If an item was just saved, it posts a
     * scroll to that item's new position so that it runs after the list has laid out.
     */
    public void update(List<TransaccionItem> items){
      this.items = items;
      sort();
      notifyDataSetChanged();
      if(auxItem != null){
        final int index = this.items.indexOf(auxItem);
        if(index > -1){
          listView.post(new Runnable() {
            @Override
            public void run() {
              // +1 skips the list header
              listView.setSelection(index + 1);
              auxItem = null;
            }
          });
        }
      }
    }

    /**
     * Orders by name with String.compareTo, so the order is case-sensitive and every item needs a
     * non-null name.
     */
    private void sort(){
      Collections.sort(this.items, (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
    }

    @Override
    public int getCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int i) {
      // The position serves as the id; rows have no stable ids.
      return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Reuses convertView but looks up the child views again on every call.
      if(convertView == null)
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_compra_producto_simple, parent,false);

      TransaccionItem item = items.get(position);

      TextView labCantidad = convertView.findViewById(R.id.labCantidad);
      TextView labNombre = convertView.findViewById(R.id.labNombre);
      TextView labClave = convertView.findViewById(R.id.labClave);
      labClave.setText(item.getClave() == null ? getString(R.string.sin_clave) : item.getClave());
      labNombre.setText(item.getNombre());
      TextView labUnidad = convertView.findViewById(R.id.labUnidad);
      labUnidad.setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad());
      labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
      labCantidad.setTag(position);
      TextView labCosto = convertView.findViewById(R.id.labCosto);
      labCosto.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.getCosto())));
      TextView labSubtotal = convertView.findViewById(R.id.labSubtotal);
      // The row subtotal is cost times quantity before formatting; for example, 3 units at 12.5
      // show 37.5.
      labSubtotal.setText(String.format("%s%s", moneda,numeroFormato.formatoShow(item.getCosto() * item.getCantidad())));
      labNombre.setCompoundDrawablesWithIntrinsicBounds(item.getPrototipo() == 15 ?
          R.drawable.baseline_extension_black_18 : R.drawable.ic_producto_18dp, 0, 0, 0);

      ImageButton btnEdit = convertView.findViewById(R.id.btnEditItem);

      // Editing is offered only at status 100 and 200, and the button's tag carries the item for
      // onClick.
      if(compra.getStatus() != 100 && compra.getStatus() != 200 ){
        btnEdit.setVisibility(View.GONE);
      }else{
        btnEdit.setVisibility(View.VISIBLE);
        btnEdit.setTag(item);
        btnEdit.setOnClickListener(this);
      }

      if(position % 2 == 0)
        convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_a));
      else
        convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_b));

      return convertView;
    }

    @Override
    public void onClick(View v) {
      TransaccionItem item = (TransaccionItem) v.getTag();
      // Opens the edit modal with the purchase's tipo, where showAddEditItem passes 20.
      itemEditCompraModal.show(item, compra.getTipo(), this);
    }

    /**
     * Status 300 purchases cannot be edited. New items and status 100 purchases are saved
     * directly; for the rest, the new total with tax must stay above what has already been paid.
     */
    @Override
    public void doneResultItemEditTransaccion(TransaccionItem item) {

      if(compra.getStatus() == 300){
        Mensaje.alert(activity, R.string.pagado_credito_no_editar, null);
        return;
      }
      if(item.getId() == -1 || compra.getStatus() == 100){
        saveItem(item);
      }else{
        double total = compra.getSubTotal();
        double impuesto = 1;
        if(compra.getImpuesto() != null)
          impuesto += compra.getImpuesto().getValorDecimal();

        // The modal's reference item holds the pre-edit quantity and cost. For example, with a
        // subtotal of 200 and a tax of 0.16, changing a line from 2 × 50 to 1 × 50 gives (200 −
        // 100 + 50) × 1.16 = 174, so it is refused with 180 paid and saved with 100 paid.
        double bestTotalAnterior = numeroFormato.getDoubleFormat( itemEditCompraModal.getItemReferencia().getCantidad()
            * itemEditCompraModal.getItemReferencia().getCosto());
        double totalPagos = compra.getPagosTotal();
        double bestNuevo = numeroFormato.getDoubleFormat( item.getCantidad() * item.getCosto());

        total = total - bestTotalAnterior + bestNuevo;

        total = numeroFormato.getDoubleFormat( total * impuesto );

        if(total > totalPagos)
          saveItem(item);
        else
          Mensaje.alert(activity, R.string.total_menor_pagos, null);

      }

    }

    /**
     * A purchase holds at most 50 items. The limit blocks only new items (id -1), so existing
     * lines can still be edited at the limit. On success auxItem is set before updateTotalUI so
     * that Adaptador.update scrolls to the saved row.
     */
    private void saveItem(TransaccionItem item) {
      if(compra.getItems().size() >= 50 && item.getId() == -1){
        Mensaje.alert(activity, R.string.max_items, null);
        return;
      }
      if(compra.saveItem(activity, item)){
        auxItem = item;
        updateTotalUI();
        Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
      }else{
        Mensaje.alert(activity,  R.string.error_guardar, null);
      }
    }

    /**
     * At least one item must remain, and that check runs before the confirmation. After
     * confirming, status 100 deletes directly; other statuses need the remaining total with tax to
     * exceed the payments. For example, a subtotal of 200 with a 0.16 tax, minus a 50 line, gives
     * 174.
     */
    @Override
    public void deleteResultItemEditTransaccion(TransaccionItem item) {

      if(compra.getStatus() == 300){
        Mensaje.alert(activity, R.string.pagado_credito_no_editar, null);
        return;
      }
      if(compra.getItems().size() < 2){
        Mensaje.alert(activity, R.string.error_minimo_elementos, null);
        return;
      }
      Mensaje.confirm(activity,
          getString(R.string.eliminar),
          null,
          (dialog, which) -> {
            if(compra.getStatus() == 100){
              deleteItem(item);
            }else{
              double total = compra.getSubTotal();
              double impuesto = 1;
              if(compra.getImpuesto() != null)
                impuesto += compra.getImpuesto().getValorDecimal();

              double totalPagos = compra.getPagosTotal();
              double bestTotalDelete = numeroFormato.getDoubleFormat( item.getCantidad()
                  * item.getCosto());

              total = numeroFormato.getDoubleFormat((total - bestTotalDelete) * impuesto);

              if(total > totalPagos)
                deleteItem(item);
              else
                Mensaje.alert(activity, R.string.total_menor_pagos, null);
            }
          }, null);

    }
  }

  /**
   * Redraws totals and items only after the stored delete succeeds.
   */
  private void deleteItem(TransaccionItem item) {
    if(compra.deleteItem(activity, item)){
      updateTotalUI();
      Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
    }else{
      Mensaje.alert(activity,  R.string.error_guardar, null);
    }
  }

  /**
   * Fills each picker only when its list is null or empty, so later scans skip reloading. Products
   * in each category are sorted by name on the background thread, and the callback runs on the
   * main thread after the dialog is dismissed.
   */
  private void necessaryLoadItems(ResultThread resultThread){
    new AsyncTask<Void, Void, Void>(){
      @Override
      protected void onPreExecute() {
        progressDialog.show();
      }

      @Override
      protected Void doInBackground(Void... voids) {
        if(productoByCategoriaModal.list == null || productoByCategoriaModal.list.size() < 1){
          List<CategoriaProducto> list = CategoriaProducto.getAll(activity, 10);
          if(list != null)
            for(CategoriaProducto categoriaProducto : list)
              Collections.sort(categoriaProducto.getProductos(),
                  (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
          productoByCategoriaModal.update(list);
        }

        if(materiaPrimaByCategoriaModal.list == null || materiaPrimaByCategoriaModal.list.size() < 1){
          List<CategoriaProducto> list = CategoriaProducto.getAll(activity, 15);
          if(list != null)
            for(CategoriaProducto categoriaProducto : list)
              Collections.sort(categoriaProducto.getProductos(),
                  (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
          materiaPrimaByCategoriaModal.update(list);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        progressDialog.dismiss();
        if(resultThread != null)
          resultThread.finishThread();
      }
    }.execute();

  }

  /**
   * Callback that necessaryLoadItems runs once both lists are ready.
   */
  private interface ResultThread{
    void finishThread();
  }

  /**
   * Both entries appear as icon-only action buttons with empty titles.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.add(0, DELETE_MENU, DELETE_MENU, "")
        .setIcon(R.drawable.delete_white_24dp)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    menu.add(0, RECIBO_MENU, RECIBO_MENU, "")
        .setIcon(R.drawable.baseline_receipt_long_white_24)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if(item.getItemId() == android.R.id.home){
      activity.finish();
      return true;
    }else if(item.getItemId() == DELETE_MENU && compra != null){
      // The summary is JSON with key f for the payment forms, e for the tags, o for the reason and
      // t for the total taken from labTotal's tag. When delete fails, the previous info is put
      // back on the in-memory purchase.
      eliminarTrasaccionModal.show(motivo -> {
        String infoOld = compra.getInfo();

        // The purchase info is replaced by a summary (payment forms, tags, reason, total) before deleting
        JSONObject object = new JSONObject();
        String etiquetas = "";
        String formasPago = compra.getFormasPago();

        if(compra.getEtiquetas() != null){
          StringBuilder stringBuffer = new StringBuilder();
          for(Etiqueta etiqueta : compra.getEtiquetas()){
            stringBuffer.append(", ");
            stringBuffer.append(etiqueta.getNombre());
          }
          // Each name gets a ", " prefix and the first prefix is removed; for example, tags A and
          // B give "A, B", and an empty tag list gives an empty string.
          etiquetas = stringBuffer.toString().replaceFirst(", ", "");
        }

        try {
          object.put("f", formasPago == null ? "" : formasPago);
          object.put("e", etiquetas);
          object.put("o", motivo);
          object.put("t", labTotal.getTag());
        } catch (JSONException e) {
          e.printStackTrace();
        }

        compra.setInfo(object.toString());

        if(compra.delete(activity)) {
          activity.finish();
          Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
        }else{
          compra.setInfo(infoOld);
          Mensaje.alert(activity,  R.string.error_guardar_existencias, null);
        }
      });
      return true;
    }else if(item.getItemId() == RECIBO_MENU && compra != null){
      // Without storage permission, the permission is requested and the receipt is built in
      // onRequestPermissionsResult instead; 8787 links the request to its result.
      if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},8787 );
      }else {
        File file = new PDFManager(activity).reciboCompra(compra);
        if (file == null)
          Mensaje.alert(activity, getString(R.string.error_cargar_info), null);
        else {
          fileModal.show(activity, 20, file, String.format("%s: %s", getString(R.string.compra), getString(R.string.recibo)));
          fileModal.setCorreo(compra.getProveedor() == null || ValidarInput.isEmpty(compra.getProveedor().getCorreo()) ?
              null : compra.getProveedor().getCorreo());
        }
      }
      return true;
    }else
      return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Builds the receipt only when the first result is granted; a denial does nothing.
    if(requestCode == 8787 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      File file = new PDFManager(activity).reciboCompra(compra);
      if(file == null)
        Mensaje.alert(activity, getString(R.string.error_cargar_info), null);
      else
        fileModal.show(activity, 20, file, getString(R.string.recibo));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Handles the camera scan started by IntentComun.initScan; only RESULT_OK with the ZXing
    // request code is parsed and searched.
    if(resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
      IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
      if (result != null) {
        searchItemScanner(result.getContents());
      }
    }
  }

}
