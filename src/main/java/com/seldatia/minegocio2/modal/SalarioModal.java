/*
 * Captures or displays one salary payment (Nomina) with amount, date, time, payment method and
 * notes. show(Nomina) with null, or show(double), opens an editable form, and btnDone wraps the
 * input into a TransaccionPago inside a new Nomina. A non-null Nomina is shown read-only from its
 * first payment, with only a remove action. State between views is kept in tags: the existing
 * payment on txtSalario, the chosen FormaPago on labFormaPago, and one Calendar on labFecha that
 * the date and time pickers both edit.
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
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.SelectTextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Acts as its own click, select-text, date and time listener, so every interaction routes through
 * the methods below.
 */
public class SalarioModal extends AlertDialog implements View.OnClickListener, SelectTextView.OnClickSelectTextView, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private final TextInputLayout inputSalario;
    private final TextInputEditText txtSalario;
    private final TextInputEditText txtInfo;
    private final TextView labFecha;
    private final TextView labHora;
    private final SelectTextView labFormaPago;
    private final FloatingActionButton btnRemove;
    private final FloatingActionButton btnDone;
    private final FechaFormato fechaFormato;
    private final NumeroFormato numeroFormato;
    /**
     * Reused picker for payment methods, with results returned through onItemListenerFormaPago.
     */
    private final SimpleSelectItemModal<FormaPago> formaPagoModal;
    /**
     * Receives the saved or removed Nomina; set on each show call.
     */
    private SetOnSalario listaner;
    /**
     * The record being viewed, or null while creating a new one; it decides which button is
     * visible and whether the payment method can be changed.
     */
    private Nomina nomina;

    public interface SetOnSalario
    {
        void OnSalario(Nomina nomina);
        void OnSalarioRemove(Nomina nomina);
    }

    public SalarioModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_salario, null, false);

        inputSalario = (TextInputLayout) view.findViewById(R.id.inputSalario);
        txtSalario = (TextInputEditText) view.findViewById(R.id.txtSalario);
        labFecha = (TextView) view.findViewById(R.id.labFecha);
        labHora = (TextView) view.findViewById(R.id.labHora);
        labFormaPago = (SelectTextView) view.findViewById(R.id.labFormaPago);
        btnRemove = (FloatingActionButton) view.findViewById(R.id.btnRemove);
        btnDone = (FloatingActionButton) view.findViewById(R.id.btnDone);
        txtInfo = (TextInputEditText) view.findViewById(R.id.txtInfo);

        labFormaPago.setHint(context.getString(R.string.forma_pago));
        labFormaPago.setThumb(R.drawable.ic_forma_pago);
        labFormaPago.clean();

        labFecha.setOnClickListener(this);
        labHora.setOnClickListener(this);
        labFormaPago.setOnClickSelectTextView(this);
        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        formaPagoModal = new SimpleSelectItemModal<>(getContext(), getContext().getString(R.string.forma_pago), new FormaPago());
        String moneda = AppConfig.getMoneda(context);

        btnRemove.setOnClickListener(this);
        btnDone.setOnClickListener(this);

        inputSalario.setHint(moneda);

        setView(view);
    }

    /**
     * Resets every field from an existing payment, or to blank with the current date and time when
     * salario is null.
     */
    private void init(TransaccionPago salario)
    {
        inputSalario.setError(null);
        txtSalario.setEnabled(true);
        inputSalario.setEnabled(true);
        txtSalario.setText(salario == null ? null : numeroFormato.formato(salario.getPago()));
        // The tag keeps the original payment so btnDone can reuse its id.
        txtSalario.setTag(salario);
        txtInfo.setText(null);
        labFormaPago.setText((salario != null && salario.getFormaPago() != null) ? salario.getFormaPago().getNombre() : null);
        labFormaPago.setTag(salario != null ? salario.getFormaPago() : null);
        // Falls back to now when there is no payment or its stored date cannot be parsed.
        Calendar calendar = Calendar.getInstance();
        if (salario != null)
        {
            Date date = fechaFormato.getDateFormatoSimple(salario.getFecha());
            if (date != null)
            {
                calendar.setTime(date);
            }
        }
        // the pickers are created on first use and only updated afterwards
        if (datePickerDialog != null && timePickerDialog != null)
        {
            // Calendar months are zero-based, as DatePicker expects, so they pass through
            // unchanged.
            datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        else
        {
            datePickerDialog = new DatePickerDialog(getContext(), this, calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            timePickerDialog = new TimePickerDialog(getContext(), this, calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE), true);
        }
        // Both labels come from one Calendar, which is kept as labFecha's tag and edited in place
        // by the picker callbacks.
        labFecha.setText(fechaFormato.getFormatDate(calendar));
        labHora.setText(fechaFormato.getFormatTime(calendar));
        labFecha.setTag(calendar);
    }

    /**
     * Null opens a blank editable form; otherwise the record's first payment is shown read-only
     * with only remove available, so getPagos() must not be empty.
     */
    public void show(Nomina nomina, SetOnSalario setOnSalario)
    {
        this.listaner = setOnSalario;
        this.nomina = nomina;

        if (nomina == null)
        {
            btnRemove.setVisibility(View.GONE);
            btnDone.setVisibility(View.VISIBLE);
            init(null);
            txtSalario.setEnabled(true);
            txtInfo.setEnabled(true);
            labFecha.setEnabled(true);
            labHora.setEnabled(true);
        }
        else
        {
            btnRemove.setVisibility(View.VISIBLE);
            btnDone.setVisibility(View.GONE);
            init(nomina.getPagos().get(0));
            txtSalario.setEnabled(false);
            txtInfo.setEnabled(false);
            labFecha.setEnabled(false);
            labHora.setEnabled(false);
            // Set after init(), because init clears the notes field.
            txtInfo.setText(nomina.getInfo());

        }
        super.show();
    }

    /**
     * The record passed to the last show call, or null for a new entry.
     */
    public Nomina getNomina() {
        return nomina;
    }

    /**
     * Prefills an amount for a new record.
     */
    public void show(double pago, SetOnSalario setOnSalario)
    {
        this.listaner = setOnSalario;
        this.nomina = null;
        btnRemove.setVisibility(View.GONE);
        init(null);
        txtSalario.setText(numeroFormato.formato(pago));
        btnDone.setVisibility(View.VISIBLE);
        txtSalario.setEnabled(true);
        txtInfo.setEnabled(true);
        labFecha.setEnabled(true);
        labHora.setEnabled(true);
        labFormaPago.setEnabled(true);
        super.show();
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.labFecha)
        {
            datePickerDialog.show();
        }
        else if (view.getId() == R.id.labHora)
        {
            timePickerDialog.show();
        }
        else if (view.getId() == R.id.btnDone)
        {
            // The amount must parse as a number; otherwise the field shows a required-field error
            // and nothing is saved.
            if (txtSalario.getText() == null || !ValidarInput.isNumberParse(txtSalario.getText().toString()))
            {
                inputSalario.setError(getContext().getString(R.string.obligatorio));
                txtSalario.requestFocus();
            }
            else
            {
                List<TransaccionPago> list = new ArrayList<>();
                double pago = Double.parseDouble(txtSalario.getText().toString());
                // The parsed value is passed through the number format before saving.
                pago = numeroFormato.getDoubleFormat(pago);
                // Uses -1 as the id when there is no earlier payment; the same date string from
                // the shared Calendar goes into both the payment and the Nomina.
                TransaccionPago salario = new TransaccionPago(txtSalario.getTag() == null ? -1 :
                        ((TransaccionPago) txtSalario.getTag()).getId(), fechaFormato.getFormatoSimple((Calendar) labFecha.getTag()),
                        (FormaPago) labFormaPago.getTag(), pago);
                list.add(salario);
                // Keeps the current record's id when there is one, else -1, and wraps the single
                // payment in a new list.
                Nomina n = new Nomina(nomina != null ? nomina.getId() : -1,
                        fechaFormato.getFormatoSimple((Calendar) labFecha.getTag()), txtInfo.getText().toString(), list, null);
                listaner.OnSalario(n);
                super.dismiss();
            }
        }
        else if (view.getId() == R.id.btnRemove)
        {
            // Reports the record currently shown; the remove button is visible only when one was
            // passed to show.
            listaner.OnSalarioRemove(nomina);
            super.dismiss();
        }
    }

    @Override
    public void setOnClickSelectTextView(View view) {
        // The payment method can be chosen only while creating; for an existing record the tap is
        // ignored.
        if (view.getId() == R.id.labFormaPago && nomina == null)
        {
            formaPagoModal.show(onItemListenerFormaPago);
        }
    }

    /**
     * Applies a picked method to the label and tag.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago = new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem item) {
            FormaPago formaPago = (FormaPago) item;
            labFormaPago.setText(formaPago.getNombre());
            labFormaPago.setTag(formaPago);
        }

        // Reacts only when the edited method is the one currently selected: a null name clears the
        // selection, otherwise the new name is shown.
        @Override
        public void editItem(SimpleSelectItem item) {
            FormaPago p = (FormaPago) labFormaPago.getTag();
            if (p != null && p.getId() == ((FormaPago) item).getId())
            {
                if (((FormaPago) item).getNombre() == null)
                {
                    labFormaPago.setText(null);
                    labFormaPago.setTag(null);
                }
                else
                {
                    labFormaPago.setText(((FormaPago) item).getNombre());
                    labFormaPago.setTag(item);
                }
            }
        }
    };

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        // Applied only while the picker view is on screen; then the shared Calendar is updated in
        // place, so btnDone sees the new date.
        if (datePicker.isShown())
        {
            Calendar c = (Calendar) labFecha.getTag();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, day);
            labFecha.setText(fechaFormato.getFormatDate(c));
        }
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
        // Writes hour and minute into the same Calendar as the date, so one value holds both.
        if (timePicker.isShown())
        {
            Calendar c = (Calendar) labFecha.getTag();
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);

            labHora.setText(fechaFormato.getFormatTime(c));
        }
    }

    /**
     * Clearing the selector drops the stored method, so btnDone saves a null FormaPago.
     */
    @Override
    public void setOnClickSelectTextViewClean(View view) {
        if (view.getId() == R.id.labFormaPago)
        {
            labFormaPago.setTag(null);
        }
    }
}
