/*
 * Builds the form that records a new loan, in one of two directions: the user lends money, or the
 * user is lent money. The direction, total, interest percent, debt, chosen contact, payment method
 * and scheduled payments are kept as tags on their views rather than in fields. Tapping a label
 * opens a dialog or modal whose callback writes the new value back to the tag and refreshes the
 * text. The total and interest entries recompute the debt. The done menu item builds a Prestamo
 * from those tags and saves it, then resets the form. Views must be bound in onViewCreated after
 * onCreateView has created the dialogs, because clean() uses both.
 */
package com.seldatia.minegocio2.fragments.prestamo;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.ClienteModal;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.ProveedorModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.modelo.Proveedor;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImportarContactoAgenda;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.SelectTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * One instance listens for contact and payment-method selections, label taps, and date and time
 * picks, and tells the sources apart by view id.
 */
public class PrestamoAdd extends Fragment implements SelectTextView.OnClickSelectTextView, View.OnClickListener,
        TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    private ActionBar actionBar;
    /**
     * Set in onAttach and cleared in onDetach, so every use of it assumes the fragment is
     * attached.
     */
    private Activity activity;
    /**
     * The chosen loan date and time; reset to now by clean(), changed by the picker callbacks and
     * read by save().
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private TextView labYoPresto, labMePrestan, labInfo;
    private TextView labFecha, labHora;
    /**
     * Each tag holds the selected object, or null when nothing is selected: a Cliente or Proveedor
     * for the contact, a FormaPago for the payment method.
     */
    private SelectTextView labContacto, labFormaPago;

    /**
     * labTotal and labInteres tags always hold a Double, 0.0 when empty. labDeuda's tag holds the
     * computed debt, or null when it could not be computed.
     */
    private TextView labTotal, labInteres, labTagInteres, labDeuda;

    /**
     * Its tag stores the list returned by the payment-scheduling modal, and save() reads it from
     * there.
     */
    private TextView labProgramarPagos;

    /**
     * Currency symbol, appended to the total, debt and interest captions.
     */
    private String simbolo;

    private ClienteModal clienteModal;
    private ProveedorModal proveedorModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleTextoModal simpleTextoModal;
    private ProgramarPagosModal programarPagosModal;

    private SuccesTransaccionModal succesTransaccionModal;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any exception is replaced by a bare ClassCastException, so a host context that is not an
        // Activity fails here without a message.
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) { throw new ClassCastException(); }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Needs the host to be a DetailActivity for the action bar cast. It creates every dialog and
     * modal before the layout is inflated, so onViewCreated can rely on them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        actionBar = ((DetailActivity)activity).getSupportActionBar();
        if(actionBar!=null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        // The number formatter follows the app's configured numeric format, and every amount shown
        // or rounded on this screen goes through it.
        this.numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        this.fechaFormato = FechaFormato.getInstance();

        this.simpleTextoModal = new SimpleTextoModal(activity);
        this.formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago),
                new FormaPago());

        // Selectable dates: from COUNT_MES months ago up to the end of today
        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(activity, this,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Pushing the time to the last millisecond makes the maximum date include all of today.
        // The minimum below is the first millisecond of the same calendar day COUNT_MES months
        // earlier, e.g. today minus 3 months at 00:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH,-COUNT_MES);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
        // The local calendar has just been moved to midnight, so the picker starts at 00:00.
        // clean() then moves it to the current time.
        timePickerDialog = new TimePickerDialog(activity, this,
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true);

        this.programarPagosModal = new ProgramarPagosModal(activity);

        this.clienteModal = new ClienteModal(activity);
        // The client modal's type section is hidden on this screen.
        this.clienteModal.hideContentTipo();
        this.proveedorModal = new ProveedorModal(activity);

        this.succesTransaccionModal = new SuccesTransaccionModal(this, getString(R.string.prestamo),
                100);

        // The view is inflated without attaching it; the Fragment framework adds it to the
        // container.
        return inflater.inflate(R.layout.fragment_prestamo_add, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        labYoPresto = (TextView)view.findViewById(R.id.labPresto);
        labMePrestan = (TextView)view.findViewById(R.id.labMePrestan);
        labInfo = (TextView)view.findViewById(R.id.labInfo);
        labFecha = (TextView)view.findViewById(R.id.labFecha);
        labHora = (TextView)view.findViewById(R.id.labHora);
        labContacto = (SelectTextView) view.findViewById(R.id.labContacto);
        labFormaPago = (SelectTextView) view.findViewById(R.id.labFormaPago);

        labTotal = (TextView)view.findViewById(R.id.labTotal);
        labInteres = (TextView)view.findViewById(R.id.labInteres);
        labTagInteres = (TextView)view.findViewById(R.id.labTagInteres);
        labDeuda = (TextView)view.findViewById(R.id.labDeuda);

        labProgramarPagos = (TextView)view.findViewById(R.id.labProgramarPagos);

        labFormaPago.setHint(getString(R.string.forma_pago));
        labFormaPago.setOnClickSelectTextView(this);
        labFormaPago.setThumb(R.drawable.ic_forma_pago);
        labContacto.setHint(getString(R.string.contacto));
        labContacto.setOnClickSelectTextView(this);
        labContacto.setThumb(R.drawable.twotone_perm_identity_black_18);

        labFecha.setOnClickListener(this);
        labHora.setOnClickListener(this);
        labYoPresto.setOnClickListener(this);
        labMePrestan.setOnClickListener(this);
        labTotal.setOnClickListener(this);
        labInteres.setOnClickListener(this);
        labProgramarPagos.setOnClickListener(this);
        labInfo.setOnClickListener(this);

        this.simbolo = AppConfig.getMoneda(activity);
        ((TextView)view.findViewById(R.id.labTagTotal)).setText(String.format("%s %s",
                getString(R.string.total), simbolo));
        ((TextView)view.findViewById(R.id.labTagDeuda)).setText(String.format("%s %s",
                getString(R.string.deuda), simbolo));

        // clean() fills in the default date, time and amounts. updateUITipo then starts the form
        // in lending mode, which also sets labMePrestan's boolean tag that later code casts
        // without a null check.
        clean();
        updateUITipo(PRESTO_OPC);
    }

    /**
     * Resets the form to an empty state but leaves the current direction in place. The 0.0 tags
     * are needed because updateDeudaUI, save() and the entry dialogs cast these tags to double.
     */
    private void clean(){
        this.labContacto.clean();
        this.labContacto.setTag(null);
        this.labInfo.setText(null);

        this.labFormaPago.clean();
        this.labFormaPago.setTag(null);

        // A new Calendar replaces the old one, so a saved loan's date cannot leak into the next
        // entry, and both pickers are moved to now.
        calendar = Calendar.getInstance();
        datePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
        this.labFecha.setText(fechaFormato.getFormatDate(calendar));
        this.labHora.setText(fechaFormato.getFormatTime(calendar));

        labTotal.setText(null);
        labTotal.setTag(0.0);
        labInteres.setText(null);
        labInteres.setTag(0.0);
        labTagInteres.setText(String.format("%s (%s) %s", getString(R.string.interes),
                numeroFormato.formatoShow(0.0) + "%", simbolo));
        // The debt tag is null until a total or interest is entered, which keeps payment
        // scheduling disabled.
        labDeuda.setText("0.00");
        labDeuda.setTag(null);
        labProgramarPagos.setTag(null);
    }

    /**
     * Debt is the total plus total times the interest rate. For a total of 1000 and interest 5,
     * the rate is 5/100, which gives 0.05, so the interest
     * amount is 50 and the debt 1050.
     */
    private void updateDeudaUI(){
        try {
            double total = (Double)labTotal.getTag();
            double interes = (Double)labInteres.getTag();
            double cambio = interes/100.0;
            double interesTotal = cambio * total;
            double deuda = total + interesTotal;

            // labInteres shows the interest amount rather than the percent. The percent appears in
            // labTagInteres, and a zero rate leaves the amount blank.
            labInteres.setText(interes==0.0?null:numeroFormato.formatoShow(interesTotal));
            labDeuda.setText(numeroFormato.formatoShow(deuda));
            labDeuda.setTag(deuda);
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure, such as a tag that is not a Double, the debt shows "..." and its tag
            // becomes null, so scheduling and the debt value are blocked until a valid recompute.
            this.labDeuda.setText("...");
            this.labDeuda.setTag(null);
        }
    }

    /**
     * The colours and the title mark the active direction. The boolean tag on labMePrestan is true
     * for the borrowing side and false for lending, and other methods read it to pick suppliers or
     * clients and to set the payment sign.
     */
    private void updateUITipo(int tipo) {
        switch (tipo){
            case PRESTAN_OPC:
                this.labMePrestan.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.colorRojo));
                this.labMePrestan.setTag(true);
                this.labYoPresto.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.colorGris));
                actionBar.setTitle(R.string.me_prestan);

                // The contact is cleared on every switch because the borrowing side picks a
                // Proveedor and the lending side a Cliente, so an old tag would have the wrong
                // type.
                labContacto.clean();
                labContacto.setTag(null);
                break;
            case PRESTO_OPC:
                this.labMePrestan.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.colorGris));
                this.labMePrestan.setTag(false);
                this.labYoPresto.setBackgroundColor(ContextCompat
                        .getColor(activity, R.color.colorVerde));
                actionBar.setTitle(R.string.yo_presto);

                labContacto.clean();
                labContacto.setTag(null);
                break;
        }
    }

    /**
     * Keeps the payment-method label in step with the selection modal.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago =
            new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            labFormaPago.setText(item.getItemText());
            labFormaPago.setTag(item);
        }

        // An edit only matters when it changes the current selection, matched by id. A null name
        // is treated as removal and clears the label and tag; otherwise the new text is shown.
        @Override
        public void editItem(SimpleSelectItem item) {
            if (labFormaPago.getTag()!=null &&
                    ((FormaPago)labFormaPago.getTag()).getId()==((FormaPago)item).getId()){
                if (((FormaPago)item).getNombre()==null) {
                    labFormaPago.clean();
                    labFormaPago.setTag(null);
                } else {
                    labFormaPago.setText(item.getItemText());
                    labFormaPago.setTag(item);
                }
            }
        }
    };

    /**
     * Contact taps open the supplier list when borrowing and the client list when lending. Both
     * offer an import path that starts the contact-picking intent from this fragment, so the
     * result comes back to onActivityResult.
     */
    @Override
    public void setOnClickSelectTextView(View v) {
        if (v.getId() == R.id.labContacto) {
            if ((boolean)labMePrestan.getTag()) {
                proveedorModal.show(new ProveedorModal.SetProveedorResult() {
                    @Override
                    public void selectProveedor(Proveedor proveedor) {
                        labContacto.setText(proveedor.getNombre());
                        labContacto.setTag(proveedor);
                    }

                    @Override
                    public void importContact() {
                        IntentComun.importContact(PrestamoAdd.this);
                    }
                });
            } else {
                clienteModal.show(new ClienteModal.SetClienteResult() {
                    @Override
                    public void selectCliente(Cliente result, boolean encontrado) {
                        // A client with id 0 shows its name only, leaving the tag null, so save()
                        // stores no contact object for it.
                        if (result.getId()==0) {
                            labContacto.setText(result.getNombre());
                            labContacto.setTag(null);
                        } else if (encontrado) {
                            labContacto.setText(result.getNombre());
                            labContacto.setTag(result);
                        } else {
                            // A client that was not found goes through addNewCliente so duplicates
                            // are checked before it becomes the selection.
                            addNewCliente(result);
                        }
                    }

                    @Override
                    public void importCliente() {
                        IntentComun.importContact(PrestamoAdd.this);
                    }
                });
            }
        } else if (v.getId() == R.id.labFormaPago) {
            formaPagoModal.show(onItemListenerFormaPago);
        }
    }

    /**
     * The contact or payment-method selection is dropped when its clear control is used.
     */
    @Override
    public void setOnClickSelectTextViewClean(View v) {
        if (v.getId()==R.id.labFormaPago)
            labFormaPago.setTag(null);
        else if (v.getId()==R.id.labContacto)
            labContacto.setTag(null);
    }

    /**
     * After a permission grant for REQUEST_CONTACT, the contact import is started again; a denial
     * or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CONTACT) {
                IntentComun.importContact(PrestamoAdd.this);
            }
        }
    }

    /**
     * Handles the picked phone contact. The direction tag decides whether it becomes a Proveedor
     * or a Cliente, and a missing data URI shows an error toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CONTACT) {
            if (data != null && data.getData() != null) {
                if ((boolean)labMePrestan.getTag()) {
                    ImportarContactoAgenda importar = new ImportarContactoAgenda(activity, data.getData());
                    Proveedor proveedor = importar.getProveedor();
                    // A null supplier from the importer is reported with the alert whose string
                    // names registered email or phone.
                    if (proveedor == null) {
                        Mensaje.alert(getContext(), R.string.error_correo_telefono_registrados, null);
                    } else {
                        // The imported supplier is added to the modal's list and selected at once.
                        proveedorModal.addProveedor(proveedor);
                        labContacto.setText(proveedor.getNombre());
                        labContacto.setTag(proveedor);
                    }
                } else {
                    ImportarContactoAgenda importar = new ImportarContactoAgenda(activity, data.getData());
                    Cliente cliente = importar.getCliente();
                    if (cliente != null) {
                        // Imported clients follow the same duplicate check as clients typed into
                        // the modal.
                        addNewCliente(cliente);
                    }
                }
            } else {
                Toast.makeText(activity, R.string.error_contacto, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * checkSaveCliente's result picks the outcome: null keeps the new client as the selection; a
     * client with a null name is reported as a save error; any other client is offered in a
     * confirmation and becomes the selection only if the user accepts.
     */
    private void addNewCliente(final Cliente clienteNew){
        final Cliente cliente = clienteModal.checkSaveCliente(clienteNew);
        if (cliente == null) {
            labContacto.setText(clienteNew.getNombre());
            labContacto.setTag(clienteNew);
        } else if (cliente.getNombre()==null) {
            Mensaje.alert(activity, R.string.error_guardar, null);
        } else {
            Mensaje.confirmForce(activity, null,
                    getString(R.string.revisar_cliente_registrado),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    labContacto.setText(cliente.getNombre());
                    labContacto.setTag(cliente);
                }
            }, null);
        }
    }

    /**
     * Routes label taps by view id. The total and interest entries share one text modal, so each
     * branch sets all of its options again before showing it.
     */
    @Override
    public void onClick(final View v) {
        int id = v.getId();
        if (id == R.id.labPresto) {
            updateUITipo(PRESTO_OPC);
        } else if (id == R.id.labMePrestan) {
            updateUITipo(PRESTAN_OPC);
        } else if (id == R.id.labFecha) {
            datePickerDialog.show();
        } else if (id == R.id.labHora) {
            timePickerDialog.show();
        } else if (id == R.id.labTotal) {
            this.simpleTextoModal.setLines(1);
            this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
            this.simpleTextoModal.setHint(getString(R.string.total));
            this.simpleTextoModal.setTextMax();
            // The modal is prefilled with the stored value only when it is non-zero, so an empty
            // total opens blank rather than showing 0.0.
            this.simpleTextoModal.show((double)labTotal.getTag()!=0.0?labTotal.getTag().toString():null,
                    result -> {
                    if (ValidarInput.isNumberParse(result)){
                        // Input is rounded through the number formatter before storage. Anything
                        // that fails ValidarInput.isNumberParse resets the total to blank text and
                        // a 0.0 tag, and the debt is recomputed either way.
                        double total = numeroFormato.getDoubleFormat(Double.parseDouble(result));
                        labTotal.setText(numeroFormato.formatoShow(total));
                        labTotal.setTag(total);
                    } else {
                        labTotal.setText(null);
                        labTotal.setTag(0.0);
                    }
                    updateDeudaUI();
            });
        } else if (id == R.id.labInteres) {
            this.simpleTextoModal.setLines(1);
            this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
            this.simpleTextoModal.setHint(getString(R.string.interes) + " %");
            this.simpleTextoModal.setTextMax();
            this.simpleTextoModal.show((double)labInteres.getTag()!=0.0?labInteres.getTag().toString():null,
                    result -> {
                    if (ValidarInput.isNumberParse(result)){
                        double interes = numeroFormato.getDoubleFormat(Double.parseDouble(result));
                        // The percent is written into the caption, and the tag holds the percent;
                        // updateDeudaUI turns it into an amount.
                        labTagInteres.setText(String.format("%s (%s) %s", getString(R.string.interes),
                                numeroFormato.formatoShow(interes) + "%", simbolo));
                        labInteres.setTag(interes);
                    } else {
                        labTagInteres.setText(String.format("%s (%s) %s", getString(R.string.interes),
                                numeroFormato.formatoShow(0.0) + "%", simbolo));
                        labInteres.setTag(0.0);
                    }
                    updateDeudaUI();
            });
        } else if (id == R.id.labProgramarPagos) {
            // Scheduling needs a positive debt. The previous schedule, or an empty list, is passed
            // in, and the modal's result is written back to this view's tag through v::setTag.
            Double deuda = (Double)labDeuda.getTag();
            if (deuda!=null && deuda>0){
                List eventoTransaccions = (List)v.getTag();
                if (eventoTransaccions==null)
                    eventoTransaccions = new ArrayList<>();
                programarPagosModal.show(deuda, eventoTransaccions, v::setTag);
            } else {
                Mensaje.alert(activity, String.format("%s %s", getString(R.string.total),
                        getString(R.string.obligatorio)), null);
            }
        } else if (id == R.id.labInfo) {
            // The note uses a three-line free-text entry with sentence capitalisation and its own
            // length limit.
            this.simpleTextoModal.setLines(3);
            this.simpleTextoModal.setHint(getString(R.string.info_adicional));
            this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            this.simpleTextoModal.setTextNormal();
            this.simpleTextoModal.show(this.labInfo.getText().toString(), result -> labInfo.setText(result));
        }
    }

    /**
     * Callbacks that arrive while the picker view is not on screen are ignored. Only hour and
     * minute change, so the chosen date stays.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(view.isShown()){
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            this.labHora.setText(fechaFormato.getFormatTime(calendar));
        }
    }

    /**
     * Only year, month and day change, so the chosen time stays. Picks are limited to the range
     * set in onCreateView.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        if(view.isShown()){
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            this.labFecha.setText(fechaFormato.getFormatDate(calendar));
        }
    }

    /**
     * These switch case values must be constant expressions, which final fields with literal
     * initialisers are. PRESTAN_OPC and DONE_MENU share 200 but are used in different switches.
     */
    private final int PRESTAN_OPC = 200;
    private final int PRESTO_OPC = 300;
    /**
     * Request code shared by the permission request and the contact-picking intent.
     */
    private final static int REQUEST_CONTACT = 220;
    /**
     * Number of months back the date picker allows.
     */
    private final static int COUNT_MES = 3;

    private final int DONE_MENU = 200;

    /**
     * Adds a single icon-only done action, always shown in the action bar, that triggers save().
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, DONE_MENU, DONE_MENU, "")
                .setIcon(R.drawable.ic_done_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DONE_MENU:
                save();
                return true;
            // The up arrow closes the whole host activity, not just this fragment.
            case android.R.id.home:
                activity.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Validates the total, builds a loan with one opening payment, saves it, and on success shows
     * the confirmation and resets the form.
     */
    private void save(){
        // The 0.0 tag that clean() sets is what makes this cast and the zero check work for an
        // empty total.
        double total = (double)this.labTotal.getTag();
        if (total <= 0) {
            Mensaje.alert(activity,
                    String.format("%s %s", getString(R.string.total), getString(R.string.obligatorio)),
                    null);
            return;
        }
        List<TransaccionPago> pagos = new ArrayList<>();
        // The same formatted date and time is used for the opening payment and for the loan.
        String fecha = fechaFormato.getFormatoSimple(calendar);
        TransaccionPago pago;
        // Money received is positive, money lent out is negative
        pagos.add(pago = new TransaccionPago(-1,fecha,
                (FormaPago)labFormaPago.getTag(),
                (boolean)labMePrestan.getTag()?total:-1*total));
        // The id -1, together with the constants 200 and 100 (in the success modal), is passed
        // through as given. The type code is 70 when borrowing and 60 when lending. The contact
        // tag may be a Proveedor, a Cliente or null, and the interest is the percent, not the
        // amount.
        Prestamo prestamo = new Prestamo(-1,
                fecha,
                200,
                labInfo.getText().toString(),
                (boolean)labMePrestan.getTag()?70:60,
                pagos,
                labContacto.getTag(),
                total,
                (Double)labInteres.getTag());
        // The schedule tag is null when no payments were scheduled.
        prestamo.setEventosPagos((List)labProgramarPagos.getTag());

        if (prestamo.save(activity)){
            // The payment list is emptied after a successful save, before the loan is handed to
            // the success modal.
            prestamo.getPagos().clear();
            this.succesTransaccionModal.show(activity, prestamo);
            // clean() runs only after a successful save; on failure the form keeps its values so
            // the user can try again.
            clean();
        } else {
            Mensaje.alert(activity, R.string.error_guardar, null);
        }
    }
}
