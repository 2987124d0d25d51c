/*
 * Dialog for adding, editing or removing one payment, with amount, date, time and payment method.
 * Both show variants run init, which resets the fields and builds or resets the date and time
 * pickers within limits set by the sale date. One variant loads an existing TransaccionPago; the
 * other locks the amount to a given total. View tags carry the working state: txtPago holds the
 * payment being edited, labFormaPago the chosen FormaPago, and labFecha a Calendar that the picker
 * callbacks change in place. The done button builds a TransaccionPago from those tags and the
 * amount, and SetOnPago receives either that payment or the one to remove.
 */
package com.seldatia.minegocio2.modal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.SelectTextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PagoModal extends AlertDialog implements SelectTextView.OnClickSelectTextView, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    private final TextView labFecha;
    private final TextView labHora;
    private final SelectTextView labFormaPago;
    private final FechaFormato fechaFormato;
    private final TextInputEditText txtPago;
    private final TextInputLayout inputPago;
    private final FloatingActionButton btnRemove;
    private final NumeroFormato numeroFormato;
    private final TextView labTitulo;
    /**
     * Listener for the payment-method picker. selectItem records the choice in labFormaPago's text
     * and tag. editItem acts only when the edited method is the one currently selected, matched by
     * id.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            FormaPago formaPago = (FormaPago) item;
            labFormaPago.setText(formaPago.getNombre());
            labFormaPago.setTag(formaPago);
        }

        @Override
        public void editItem(SimpleSelectItem item) {
            FormaPago tagFormaPago = (FormaPago) labFormaPago.getTag();
            if (tagFormaPago == null) return;
            FormaPago formaPago = (FormaPago) item;
            if (tagFormaPago.getId() == formaPago.getId()) {
                // A null name on the edited item clears the selection; otherwise the new name and
                // object replace the old ones.
                if (formaPago.getNombre() == null) {
                    labFormaPago.setText(null);
                    labFormaPago.setTag(null);
                } else {
                    labFormaPago.setText(formaPago.getNombre());
                    labFormaPago.setTag(formaPago);
                }
            }
        }
    };
    private final SimpleSelectItemModal<FormaPago> formaPagoModal;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private SetOnPago setOnPago;

    public PagoModal(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.view_pago, null, false);
        inputPago = v.findViewById(R.id.inputPago);
        txtPago = v.findViewById(R.id.txtPago);

        labFecha = v.findViewById(R.id.labFecha);
        labHora = v.findViewById(R.id.labHora);
        labFormaPago = v.findViewById(R.id.labFormaPago);
        btnRemove = v.findViewById(R.id.btnRemove);
        labTitulo = v.findViewById(R.id.labTitulo);

        labFormaPago.setHint(context.getString(R.string.forma_pago));
        labFormaPago.setThumb(R.drawable.ic_forma_pago);
        labFormaPago.clean();

        labFecha.setOnClickListener(this);
        labHora.setOnClickListener(this);
        labFormaPago.setOnClickSelectTextView(this);

        fechaFormato = FechaFormato.getInstance();

        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        formaPagoModal = new SimpleSelectItemModal<>(getContext(), getContext().getString(R.string.forma_pago), new FormaPago());

        btnRemove.setOnClickListener(this);
        v.findViewById(R.id.btnDone).setOnClickListener(this);
        setView(v);
    }

    /**
     * Must run before the date or time label is tapped, because it creates the pickers on first
     * use. An existing payment supplies the amount, method and date. Without one, or when its date
     * does not parse, the calendar stays at the current moment.
     */
    private void init(TransaccionPago transaccionPago, String fechaVenta) {
        inputPago.setError(null);
        txtPago.setEnabled(true);
        inputPago.setEnabled(true);
        // The payment object is kept as a tag so onClick can reuse its id and hand it back on
        // removal.
        txtPago.setText(transaccionPago == null ? null : numeroFormato.formato(transaccionPago.getPago()));
        txtPago.setTag(transaccionPago);
        labFormaPago.setText((transaccionPago == null || transaccionPago.getFormaPago() == null) ? null : transaccionPago.getFormaPago().getNombre());
        labFormaPago.setTag((transaccionPago == null) ? null : transaccionPago.getFormaPago());

        Calendar calendario = Calendar.getInstance();
        if (transaccionPago != null) {
            Date fechaDate = fechaFormato.getDateFormatoSimple(transaccionPago.getFecha());
            if (fechaDate != null) {
                calendario.setTime(fechaDate);
            }
        }

        // The pickers are built once; the min and max limits are set again on every call so they
        // follow this call's sale date.
        if (datePickerDialog != null && timePickerDialog != null) {
            timePickerDialog.updateTime(calendario.get(Calendar.HOUR_OF_DAY), calendario.get(Calendar.MINUTE));
        } else {
            datePickerDialog = new DatePickerDialog(getContext(), this, calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
            timePickerDialog = new TimePickerDialog(getContext(), this, calendario.get(Calendar.HOUR_OF_DAY), calendario.get(Calendar.MINUTE), true);
        }
        {
            Calendar calendarioLimiteMin = Calendar.getInstance();
            // The max date is today at its last instant, 23:59:59.999, built from the maximum
            // field values, so future dates cannot be picked.
            calendarioLimiteMin.set(Calendar.HOUR_OF_DAY, calendario.getMaximum(Calendar.HOUR_OF_DAY));
            calendarioLimiteMin.set(Calendar.MINUTE, calendario.getMaximum(Calendar.MINUTE));
            calendarioLimiteMin.set(Calendar.SECOND, calendario.getMaximum(Calendar.SECOND));
            calendarioLimiteMin.set(Calendar.MILLISECOND, calendario.getMaximum(Calendar.MILLISECOND));
            datePickerDialog.getDatePicker().setMaxDate(calendarioLimiteMin.getTimeInMillis());
            // The min date is the sale date at 00:00:00.000. If fechaVenta does not parse, the min
            // limit from an earlier call stays in place.
            Date fechaMinDate = fechaFormato.getDateFormatoSimple(fechaVenta);
            if (fechaMinDate != null) {
                calendarioLimiteMin.setTime(fechaMinDate);
                calendarioLimiteMin.set(Calendar.HOUR_OF_DAY, calendarioLimiteMin.getMinimum(Calendar.HOUR_OF_DAY));
                calendarioLimiteMin.set(Calendar.MINUTE, calendarioLimiteMin.getMinimum(Calendar.MINUTE));
                calendarioLimiteMin.set(Calendar.SECOND, calendarioLimiteMin.getMinimum(Calendar.SECOND));
                calendarioLimiteMin.set(Calendar.MILLISECOND, calendarioLimiteMin.getMinimum(Calendar.MILLISECOND));
                datePickerDialog.getDatePicker().setMinDate(calendarioLimiteMin.getTimeInMillis());
            }
            // Set after the limits so the shown date is not clamped by the previous sale's limits.
            datePickerDialog.getDatePicker().updateDate(calendario.get(Calendar.YEAR), calendario.get(Calendar.MONTH), calendario.get(Calendar.DAY_OF_MONTH));
        }

        labFecha.setText(fechaFormato.getFormatDate(calendario));
        labHora.setText(fechaFormato.getFormatTime(calendario));
        // The same Calendar object is later changed by onDateSet and onTimeSet and read by the
        // done button.
        labFecha.setTag(calendario);
    }

    public void show(TransaccionPago transaccionPago, SetOnPago setOnPago, String fechaVenta) {
        this.setOnPago = setOnPago;
        btnRemove.setVisibility(transaccionPago == null ? View.GONE : View.VISIBLE);
        init(transaccionPago, fechaVenta);
        super.show();
    }

    /**
     * Variant for a new payment of a fixed total. The amount is filled in, both the field and its
     * layout are disabled, and no remove button is offered.
     */
    public void show(double total, SetOnPago setOnPago, String fechaVenta) {
        this.setOnPago = setOnPago;
        btnRemove.setVisibility(View.GONE);
        init(null, fechaVenta);
        txtPago.setText(numeroFormato.formato(total));
        txtPago.setEnabled(false);
        inputPago.setEnabled(false);
        super.show();
    }

    /**
     * Replaces the payment-method choices. The picker opens from labFormaPago through
     * setOnClickSelectTextView.
     */
    public void updateFormaPago(List<SimpleSelectItem> listPagos) {
        formaPagoModal.update(listPagos);
        formaPagoModal.setOnlySelect(true);
    }

    public void setTitulo(String titulo) {
        labTitulo.setText(titulo);
    }

    @Override
    public void setOnClickSelectTextView(View v) {
        if (v.getId() == R.id.labFormaPago) {
            formaPagoModal.show(onItemListenerFormaPago);
        }
    }

    @Override
    public void setOnClickSelectTextViewClean(View v) {
        // Clearing the field only drops the tag, so the done button then sends a null payment
        // method.
        if (v.getId() == R.id.labFormaPago) {
            labFormaPago.setTag(null);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.labFecha) {
            // Opens the picker built by init, whose limits run from the sale date to the end of
            // today.
            datePickerDialog.show();
        } else if (id == R.id.labHora) {
            timePickerDialog.show();
        } else if (id == R.id.btnDone) {

            // An empty or unparseable amount keeps the dialog open and shows an error on the
            // field.
            if (txtPago.getText() == null || !ValidarInput.isNumberParse(txtPago.getText().toString())) {
                inputPago.setError(getContext().getString(R.string.obligatorio));
                txtPago.requestFocus();
                return;
            }

            // A new payment gets id -1; an edited one keeps its id. The date and time come from
            // the Calendar tag, the method may be null, and the amount passes through
            // getDoubleFormat.
            setOnPago.OnPago(new TransaccionPago(txtPago.getTag() == null ? -1 : ((TransaccionPago) txtPago.getTag()).getId(),
                    fechaFormato.getFormatoSimple((Calendar) labFecha.getTag()),
                    (FormaPago) labFormaPago.getTag(),
                    numeroFormato.getDoubleFormat(Double.parseDouble(txtPago.getText().toString()))));

            super.dismiss();
        } else if (id == R.id.btnRemove) {
            // The remove button is visible only when show received an existing payment, so the tag
            // holds that payment here.
            setOnPago.OnPagoRemove((TransaccionPago) txtPago.getTag());
            super.dismiss();
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // The change applies only while the picker is on screen; otherwise the calendar and label
        // stay untouched.
        if (datePicker.isShown()) {
            Calendar calendario = (Calendar) labFecha.getTag();
            calendario.set(Calendar.YEAR, year);
            calendario.set(Calendar.MONTH, month);
            calendario.set(Calendar.DAY_OF_MONTH, day);
            labFecha.setText(fechaFormato.getFormatDate(calendario));
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        if (timePicker.isShown()) {
            // Only hour and minute change; seconds keep their earlier value.
            Calendar calendario = (Calendar) labFecha.getTag();
            calendario.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendario.set(Calendar.MINUTE, minute);
            labHora.setText(fechaFormato.getFormatTime(calendario));
        }
    }

    /**
     * Callback pair: OnPago receives the new or edited payment, and OnPagoRemove receives the
     * payment to delete.
     */
    public interface SetOnPago {
        void OnPago(TransaccionPago pagoTransaccion);

        void OnPagoRemove(TransaccionPago pagoTransaccion);
    }
}
