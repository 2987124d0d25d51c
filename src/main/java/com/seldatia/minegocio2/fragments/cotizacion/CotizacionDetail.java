/*
 * Shows one quotation or purchase order, read by id in the background, as a header of dates,
 * party, notes and totals above a list of its line items, and offers edit, delete, conversion and
 * receipt actions from the options menu. The id travels in the fragment arguments. onViewCreated
 * builds the header and adapter and starts LoadInfoTask, whose onPostExecute stores the record in
 * cotizacion and calls initUI, which ends in updateTotalUI and the adapter refresh. Every menu
 * action and the contact button read that shared field. While the load indicator is still running,
 * only the home action responds.
 */
package com.seldatia.minegocio2.fragments.cotizacion;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.InfoPersonModal;
import com.seldatia.minegocio2.modelo.Cotizacion;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.controllers.CotizacionController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.Calendar;
import java.util.List;

/**
 * The host must be a DetailActivity, because onCreateView casts the attached activity to it for
 * the action bar.
 */
public class CotizacionDetail extends Fragment implements View.OnClickListener {

    /**
     * The menu ids double as the item order in onCreateOptionsMenu, so the icons appear edit,
     * transaction, receipt from left to right.
     */
    private final int EDIT_MENU = 100, TRANSACCION_MENU = 200, RECIBO_MENU = 300;

    private Activity activity;
    private Adaptador adaptador;
    private ActionBar actionBar;
    private ViewGroup contentDescuento, contentImpuesto, contentSubtotal, contentLine;
    private TextView labFecha, labFechaVencimiento, labTagTotal, labTagSubtotal, labTotal, labSubtotal, labInfo, labPersona, labImpuesto, labDescuento, labTagImpuesto, labTagDescuento;
    private ImageButton btnInfoCliente;

    private String moneda;
    private IndicadorLoadView indicadorLoadView;
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;

    /**
     * Stays null until LoadInfoTask delivers a record, and is replaced by the edited copy returned
     * from the edit screen.
     */
    private Cotizacion cotizacion;

    /**
     * Non-null only while a load started here has not been cancelled. onResume relies on null to
     * decide whether to start a new one.
     */
    private LoadInfoTask loadInfoTask;
    private int userModo;

    /**
     * The id goes into the arguments so it survives the fragment being recreated. Both load paths
     * read it back with a default of 0.
     */
    public static CotizacionDetail getInstance(long id){
        CotizacionDetail fragment = new CotizacionDetail();
        Bundle bundle = new Bundle();
        bundle.putLong("cotizacion", id);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The activity is kept for the rest of the fragment's life and used as Context
            // everywhere, including inside the background task.
            activity = (Activity) context;
        }catch (ClassCastException e){throw new ClassCastException();}
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, any callback that still reaches activity would get null, so the task is
        // cancelled in onPause before this point.
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the menu built in onCreateOptionsMenu would not be shown.
        setHasOptionsMenu(true);
        actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        userModo = AppConfig.userModo(activity);
        return inflater.inflate(R.layout.fragment_cotizacion_detail, container, false);
    }

    @Override
    public void onPause() {
        // Cancelling means onPostExecute is not delivered, so initUI never runs against a paused
        // fragment. The field is cleared so onResume can start again.
        if(loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when a previous load was cancelled before it finished, since the indicator
        // is still in its loading state and no task exists. On the first resume the task from
        // onViewCreated is still set, so the record is not loaded twice.
        if(loadInfoTask == null && indicadorLoadView.isLoading()){
            if(getArguments() == null){
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
            }else {
                loadInfoTask = new LoadInfoTask(getArguments().getLong("cotizacion", 0));
                loadInfoTask.execute();
            }
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        ListView listView = view.findViewById(R.id.listView);

        // The header is inflated without a parent because ListView attaches it itself through
        // addHeaderView.
        ViewGroup header = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.item_cotizacion_header, null, false);
        labFecha = header.findViewById(R.id.labFecha);
        labFechaVencimiento = header.findViewById(R.id.labFechaVencimiento);
        contentSubtotal = header.findViewById(R.id.contentSubtotal);
        labTagSubtotal = header.findViewById(R.id.labTagSubtotal);
        labSubtotal = header.findViewById(R.id.labSubtotal);
        contentImpuesto = header.findViewById(R.id.contentImpuesto);
        labTagImpuesto = header.findViewById(R.id.labTagImpuesto);
        labImpuesto = header.findViewById(R.id.labImpuesto);
        contentDescuento = header.findViewById(R.id.contentDescuento);
        labTagDescuento = header.findViewById(R.id.labTagDescuento);
        labDescuento = header.findViewById(R.id.labDescuento);
        btnInfoCliente = header.findViewById(R.id.btnInfoCliente);
        btnInfoCliente.setOnClickListener(this);
        labTagTotal = header.findViewById(R.id.labTagTotal);
        labTotal = header.findViewById(R.id.labTotal);
        labInfo = header.findViewById(R.id.labInfo);
        labPersona = header.findViewById(R.id.labPersona);
        // The load indicator comes from the fragment layout, not the header. Every other view here
        // belongs to the header.
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        contentLine = header.findViewById(R.id.contentLine);

        // The header is added before setAdapter, as older Android releases require.
        listView.addHeaderView(header);

        listView.setAdapter(adaptador = new Adaptador());

        if(getArguments() == null){
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
        }else {
            loadInfoTask = new LoadInfoTask(getArguments().getLong("cotizacion", 0));
            loadInfoTask.execute();
        }

    }

    /**
     * Reads the record off the main thread and shows the indicator for the whole run. The
     * Controller calls receive the activity as Context.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, Cotizacion>{
        private final long id;

        private LoadInfoTask(long id) {
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            indicadorLoadView.load();
        }

        @Override
        protected Cotizacion doInBackground(Void... params) {
            // In user mode 200 the seller query is used and its first result taken; an empty list
            // yields null, which onPostExecute treats as a missing record.
            if(userModo == AppConfig.VENDEDOR_MODO) {
                List<Cotizacion> lista = new CotizacionController(activity).getCotizacionVendedor(id);
                return lista == null || lista.isEmpty() ? null : lista.get(0);
            }
            else return  new CotizacionController(activity).getCotizacion(id);
        }

        @Override
        protected void onPostExecute(Cotizacion result) {
            // The indicator is hidden before the null check, so the menu gate in
            // onOptionsItemSelected opens even when the screen is about to close.
            indicadorLoadView.hide();
            if(result == null){
                activity.finish();
                Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_LONG).show();
                return;
            }
            // The title is chosen by the same tipo 20 test that initUI uses for supplier and
            // client.
            actionBar.setTitle(result.getTipo() == 20 ? R.string.orden_compra : R.string.cotizacion);
            // The field must be set before initUI, which reads only cotizacion.
            cotizacion = result;
            initUI();
        }
    }

    /**
     * Fills every header view from cotizacion. It runs after the first load and again after an
     * edit returns, so each branch sets its value and colour explicitly instead of relying on the
     * layout defaults.
     */
    private void initUI(){
        labTagTotal.setText(String.format("%s  %s", getString(R.string.total), moneda));
        labTagSubtotal.setText(String.format("%s  %s", getString(R.string.subtotal), moneda));
        labFecha.setText(fechaFormato.formatSimpleShow(cotizacion.getFecha()));
        // Today's date with the time cleared, formatted like the stored expiry date, so a plain
        // string comparison tells whether it expires today. Calendar.HOUR_OF_DAY is the 24-hour
        // field, so the hour becomes midnight in the morning and the afternoon alike.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // ahora uses the storage format, while fVencimiento is the display form of the same expiry
        // value.
        String ahora = fechaFormato.getFormatoSimple(calendar), fVencimiento = fechaFormato.formatSimpleShow(cotizacion.getFechaCaducidad());
        // Red when the stored expiry string equals today's, orange in every other case, including
        // past dates.
        if(ahora.equals(cotizacion.getFechaCaducidad()))
            labFechaVencimiento.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));
        else labFechaVencimiento.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));
        // Display strings longer than ten characters are cut to their first ten. Shorter strings
        // and null are passed on unchanged.
        labFechaVencimiento.setText(fVencimiento != null && fVencimiento.length() > 10 ? fVencimiento.substring(0, 10) : fVencimiento);
        // Tipo 20 is a purchase order addressed to a supplier
        if(cotizacion.getTipo() == 20){
            labPersona.setText(cotizacion.getProveedor() == null ? getString(R.string.sin_informacion)  : cotizacion.getProveedor().getNombre());
        }else {
            // Falls back from the linked client to the free-text client name, then to the
            // no-information text.
            if(cotizacion.getCliente() != null)
                labPersona.setText(cotizacion.getCliente().getNombre());
            else if(cotizacion.getClienteTemp() != null) {
                labPersona.setText(cotizacion.getClienteTemp());
            } else labPersona.setText(getString(R.string.sin_informacion));
        }

        labInfo.setText(ValidarInput.isEmpty(cotizacion.getInfo()) ? getString(R.string.sin_informacion) : cotizacion.getInfo());

        if(cotizacion.getTipo() == 20){
            // The contact button is hidden when there is no linked party or when phone, address,
            // email and info are all empty. One filled field is enough to show it.
            btnInfoCliente.setVisibility(cotizacion.getProveedor() == null || (ValidarInput.isEmpty(cotizacion.getProveedor().getTelefono()) &&
                    ValidarInput.isEmpty(cotizacion.getProveedor().getDireccion()) && ValidarInput.isEmpty(cotizacion.getProveedor().getCorreo()) &&
                    ValidarInput.isEmpty(cotizacion.getProveedor().getInfo())) ? View.GONE : View.VISIBLE);
        }else {
            btnInfoCliente.setVisibility(cotizacion.getCliente() == null || (ValidarInput.isEmpty(cotizacion.getCliente().getTelefono()) &&
                    ValidarInput.isEmpty(cotizacion.getCliente().getDireccion()) && ValidarInput.isEmpty(cotizacion.getCliente().getCorreo()) &&
                    ValidarInput.isEmpty(cotizacion.getCliente().getInfo())) ? View.GONE : View.VISIBLE);
        }

        updateTotalUI();
    }

    /**
     * Computes the totals from the record instead of reading a stored total. For example, with a
     * subtotal of 100, getDescuentoDecimal returning 0.1 and a tax valorDecimal of 0.16, the
     * discount is 10, the discounted amount 90, the tax 14.4 and the total 104.4. Without a tax
     * the total would be 90.
     */
    private void updateTotalUI(){
        double subtotal = cotizacion.getSubTotal(), total = subtotal, conDescuento = subtotal * cotizacion.getDescuentoDecimal();
        // The discount amount is rounded through getDoubleFormat before it is shown and before it
        // is subtracted, so the displayed parts add up to the displayed total.
        conDescuento = numeroFormato.getDoubleFormat(conDescuento);
        labSubtotal.setText(numeroFormato.formatoShow(subtotal));
        labTagDescuento.setText(String.format("%s(%s) %s", getString(R.string.descuento), numeroFormato.formatoShow(cotizacion.getDescuento())+"%", moneda));
        labDescuento.setText(String.format("- %s", numeroFormato.formatoShow(conDescuento)));
        // The discount row is filled even when it is hidden, and it appears only for a positive
        // percentage.
        contentDescuento.setVisibility(cotizacion.getDescuento() > 0 ? View.VISIBLE : View.GONE);

        // Without a tax the row is hidden and its labels reset, which clears the values left by an
        // earlier record that did have a tax.
        if(cotizacion.getImpuesto() == null) {
            contentImpuesto.setVisibility(View.GONE);
            labTagImpuesto.setText(getString(R.string.impuesto));
            labImpuesto.setText("...");
            total -= conDescuento;
        }else {
            contentImpuesto.setVisibility(View.VISIBLE);
            double descontado = subtotal - conDescuento;
            // The tax applies to the amount after the discount, not to the raw subtotal.
            double impuesto = numeroFormato.getDoubleFormat(cotizacion.getImpuesto().getValorDecimal() * descontado);
            labTagImpuesto.setText(String.format("%s(%s) %s", cotizacion.getImpuesto().getNombre(), numeroFormato.formatoShow(cotizacion.getImpuesto().getValor())+"%",moneda));
            labImpuesto.setText(String.format("+ %s", numeroFormato.formatoShow(impuesto)));
            total = descontado + impuesto;
        }

        labTotal.setText(numeroFormato.formatoShow(total));

        // The line items are refreshed here, so every caller of updateTotalUI also redraws the
        // list.
        adaptador.update(cotizacion.getItems());

        // With no tax and no discount the subtotal equals the total, so the subtotal row and its
        // separator line are hidden.
        if(cotizacion.getImpuesto() == null && cotizacion.getDescuento() == 0){
            contentSubtotal.setVisibility(View.GONE);
            contentLine.setVisibility(View.GONE);
        }else {
            contentLine.setVisibility(View.VISIBLE);
            contentSubtotal.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 223 matches the edit launch in onOptionsItemSelected. The returned parcel
        // replaces the record, and the whole header is redrawn.
        if(requestCode == 223 && resultCode == Activity.RESULT_OK && data != null){
            cotizacion = data.getParcelableExtra("cotizacion");
            initUI();
        }
    }

    @Override
    public void onClick(View v) {
        // Shows the supplier for tipo 20 and the client otherwise, the same party whose fields
        // decided the button's visibility.
        if(v.getId() == R.id.btnInfoCliente)
            new InfoPersonModal(activity).show(cotizacion.getTipo() == 20 ? cotizacion.getProveedor() : cotizacion.getCliente());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Reached after the storage permission dialog. A grant builds the full receipt PDF,
        // without the JPG option or the email prefill used on the direct path.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            new FileModal(activity, false).show(activity, 20, new PDFManager(activity).reciboCotizacion(cotizacion), String.format("%s: %s", getString(cotizacion.getTipo() == 20 ? R.string.orden_compra : R.string.cotizacion), getString(R.string.formato_pdf)));
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The items have empty titles, so only the icons identify them. Each is always shown in
        // the action bar.
        menu.add(Menu.NONE, EDIT_MENU, EDIT_MENU,"").setIcon(R.drawable.edit_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, TRANSACCION_MENU, TRANSACCION_MENU,"").setIcon(R.drawable.ic_add_transaccion_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, RECIBO_MENU, RECIBO_MENU, "").setIcon(R.drawable.baseline_receipt_long_white_24)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Home closes the screen at any time. The other items are handled only once loading has
        // finished, since they all need cotizacion.
        if(item.getItemId() == android.R.id.home)
            activity.finish();
        else if(!indicadorLoadView.isLoading()){
            if(item.getItemId() == EDIT_MENU){
                // Index 0 of this list opens the editor and index 1 deletes, matching the which
                // checks below.
                String [] items = new String[]{String.format("%s %s", getString(R.string.editar), getString(R.string.cotizacion)),
                        String.format("%s %s", getString(R.string.eliminar), getString(R.string.cotizacion))};

                new AlertDialog.Builder(activity).setItems(items, (dialog, which) -> {
                    if(which == 0){
                        Intent intent = new Intent(activity, DetailActivity.class);
                        intent.putExtra("cotizacion", cotizacion);
                        // The same 223 is sent as the fragment selector extra and as the request
                        // code, which onActivityResult checks.
                        intent.putExtra("fragment", 223);
                        startActivityForResult(intent, 223);
                    }else if(which == 1){
                        // Deletion asks for confirmation first and uses the seller variant in
                        // seller mode. Success closes the screen with a toast. Failure leaves it
                        // open with an alert.
                        Mensaje.confirm(activity, getString(R.string.eliminar), null, (d, w) -> {
                            if(userModo == AppConfig.VENDEDOR_MODO){
                                if(cotizacion.deleteVendedor(activity)){
                                    activity.finish();
                                    Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                                }else Mensaje.alert(activity, R.string.error_guardar, null);
                            }else {
                                if(cotizacion.delete(activity)){
                                    activity.finish();
                                    Toast.makeText(activity, R.string.done_guardar, Toast.LENGTH_SHORT).show();
                                }else Mensaje.alert(activity, R.string.error_guardar, null);
                            }
                        }, null);
                    }
                }).create().show();
            } else if(item.getItemId() == TRANSACCION_MENU){
                // Purchase orders (tipo 20) open destination 218 and other types 201. The value is
                // both the fragment extra and the request code.
                int f = 20 == cotizacion.getTipo() ? 218 : 201;

                Intent intent = new Intent(activity, DetailActivity.class);
                intent.putExtra("cotizacion", cotizacion);
                intent.putExtra("fragment", f);
                startActivityForResult(intent, f);

                // The detail screen is closed right after the launch, so no result for 218 or 201
                // is received here.
                activity.finish();
            } else if(item.getItemId() == RECIBO_MENU){
                // Without write-storage permission it only asks. Request code 8787 is not checked
                // in onRequestPermissionsResult, which acts on any grant.
                if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                }else {
                    FileModal fileModal = new FileModal(activity, false);
                    fileModal.visibleContentJPG(View.VISIBLE);
                    // The ticket layout is used only for tipo 10 with comprobante format 200.
                    // Every other combination gets the full receipt.
                    fileModal.show(activity, 20,
                            (cotizacion.getTipo() == 10) && (AppConfig.getComprobanteFormato(activity) == 200) ?
                                    new PDFManager(activity).ticketCotizacion(cotizacion) :
                                    new PDFManager(activity).reciboCotizacion(cotizacion),
                            String.format("%s", getString(cotizacion.getTipo() == 20 ? R.string.orden_compra : R.string.cotizacion))
                    );

                    // Prefills the email with the supplier's or client's address. It passes null
                    // when there is no party or the address is empty.
                    if(cotizacion.getTipo() == 20)
                        fileModal.setCorreo(cotizacion.getProveedor() == null || ValidarInput.isEmpty(cotizacion.getProveedor().getCorreo()) ? null : cotizacion.getProveedor().getCorreo());
                    else
                        fileModal.setCorreo(cotizacion.getCliente() == null || ValidarInput.isEmpty(cotizacion.getCliente().getCorreo()) ? null : cotizacion.getCliente().getCorreo());
                }
            } else return super.onOptionsItemSelected(item);
        }else return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Holds the record's item list directly. Until update is first called, items is null and
     * getCount reports 0, so getItem and getView are not reached.
     */
    private class Adaptador extends BaseAdapter{
        private List<TransaccionItem> items;

        public void update(List<TransaccionItem> items){
            this.items = items;
            notifyDataSetChanged();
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
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across updates.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call, including the hidden
            // and empty states.
            if(convertView == null)
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cotizacion_item_simple, parent, false);

            TransaccionItem item = items.get(position);
            TextView labCantidad = convertView.findViewById(R.id.labCantidad),
                    labNombre = convertView.findViewById(R.id.labNombre),
                    labUnidad = convertView.findViewById(R.id.labUnidad),
                    labDescuento = convertView.findViewById(R.id.labDescuento),
                    labPrecioInicial = convertView.findViewById(R.id.labPrecioInicial);

            ((TextView)convertView.findViewById(R.id.labClave)).setText(item.getClave() == null ? getString(R.string.sin_clave) : item.getClave());

            labNombre.setText(item.getNombre());

            labUnidad.setText(item.getUnidad() == null ? getString(R.string.sin_unidad) : item.getUnidad());

            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(item.getCantidad())));
            // The tag keeps the row position on the quantity label. It is rewritten on each bind
            // because the view may be reused for another row.
            labCantidad.setTag(position);

            // The unit price shown is precio × getDescuentoDecimal × getPorcentajeDecimal. For
            // example, 50 × 0.9 × 1 gives 45, and a quantity of 3 gives a row subtotal of 135.
            double importe = item.getPrecio() * item.getDescuentoDecimal() * item.getPorcentajeDecimal();
            ((TextView)convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(importe)));

            ((TextView)convertView.findViewById(R.id.labSubtotal)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(importe * item.getCantidad())));


            // For a discounted item the price before discount, precio × getPorcentajeDecimal, is
            // shown struck through beside the percentage.
            if(item.getDescuento() > 0){
                labDescuento.setVisibility(View.VISIBLE);
                labPrecioInicial.setVisibility(View.VISIBLE);

                SpannableString ps = new SpannableString(String.format("%s%s", moneda, numeroFormato.formatoShow(item.getPrecio() * item.getPorcentajeDecimal())));
                // The strikethrough spans the whole string, currency symbol included.
                ps.setSpan(new StrikethroughSpan(), 0, ps.length(), 0);

                labDescuento.setText(String.format("-%s%s", numeroFormato.formatoShow(item.getDescuento()),"%"));
                labPrecioInicial.setText(ps);
            }else {
                // Clearing the text as well as hiding the labels keeps a recycled row from
                // carrying another item's discount.
                labDescuento.setText("");
                labPrecioInicial.setText("");
                labDescuento.setVisibility(View.GONE);
                labPrecioInicial.setVisibility(View.GONE);
            }

            int ic_;
            // Prototipo picks the icon beside the name. Only 20 hides the unit, using INVISIBLE so
            // the layout keeps its space. Any value other than 15, 20 or 30 gets the product icon.
            switch (item.getPrototipo()){
                case 15: ic_ = R.drawable.baseline_extension_black_18; labUnidad.setVisibility(View.VISIBLE); break;
                case 20: ic_ = R.drawable.baseline_work_black_18; labUnidad.setVisibility(View.INVISIBLE); break;
                case 30: ic_ = R.drawable.baseline_developer_board_black_18; labUnidad.setVisibility(View.VISIBLE); break;
                default: ic_ = R.drawable.ic_producto_18dp; labUnidad.setVisibility(View.VISIBLE); break;
            }
            labNombre.setCompoundDrawablesWithIntrinsicBounds(ic_, 0, 0, 0);
            // Rows alternate background colours by list position. Positions here exclude the
            // header, so the first item uses colour a.
            if(position % 2 == 0)
                convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_a));
            else convertView.setBackgroundColor(ContextCompat.getColor(activity, R.color.filled_box_item_background_color_b));
            return convertView;
        }
    }
}
