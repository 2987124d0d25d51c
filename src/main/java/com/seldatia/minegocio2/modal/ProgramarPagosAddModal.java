/*
 * Collects a scheduled payment date and amount through a chain of dialogs. show() presets the date
 * and time pickers from an existing event or from today at 00:00 and opens the date picker;
 * choosing a date opens the time picker, and choosing a time writes the combined date to the label
 * and only then shows this dialog. Closing either picker without choosing leaves this dialog
 * unshown. Done checks the amount and passes the formatted date, rounded amount and note to
 * OnResultPagoEvento.
 */
package com.seldatia.minegocio2.modal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class ProgramarPagosAddModal extends AlertDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {
    private OnResultPagoEvento onDone;

    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;

    private TextView labFecha;
    private EditText txtPago;
    private EditText txtInfo;

    public ProgramarPagosAddModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_programar_pagos_add,null,false);

        Calendar calendar = Calendar.getInstance();

        // show() updates both pickers before opening them, so the values given here are replaced
        // on every use.
        datePickerDialog = new DatePickerDialog(context,this,calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        timePickerDialog = new TimePickerDialog(context,this,0,0,true);
        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        labFecha = view.findViewById(R.id.labFecha);
        txtPago = view.findViewById(R.id.txtPago);
        txtInfo = view.findViewById(R.id.txtInfo);

        txtInfo.setHint(String.format("%s (%s)",context.getString(R.string.info_adicional),context.getString(R.string.opcional)));

        view.findViewById(R.id.btnDone).setOnClickListener(this);

        ((TextView)view.findViewById(R.id.labTagSimbolo)).setText(AppConfig.getMoneda(context));

        setView(view);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Moves on to the time picker only while the date picker is on screen.
        if(view.isShown()){
            timePickerDialog.show();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Hour and minute are read with the getter that matches the API level: getHour/getMinute
        // from Android M on, the older deprecated getters before that.
        int h = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? view.getHour() : view.getCurrentHour();
        int m = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? view.getMinute() : view.getCurrentMinute();

        // Month is zero-based in both DatePicker and GregorianCalendar, so it passes through
        // unchanged.
        GregorianCalendar calendar = new GregorianCalendar(datePickerDialog.getDatePicker().getYear(), datePickerDialog.getDatePicker().getMonth(),
                datePickerDialog.getDatePicker().getDayOfMonth(),h,m);

        Log.d("traza f",hourOfDay+"  "+minute);
        Log.d("traza f",h+"  "+m);

        labFecha.setText(fechaFormato.getFormatoSimple(calendar));
        // The Calendar in the tag is what onClick formats again; it is set before this dialog is
        // shown, so Done finds it whenever the picker chain was followed.
        labFecha.setTag(calendar);
        super.show();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnDone){
            // An amount that does not parse keeps the dialog open with a toast and focus on the
            // field; the note may stay empty.
            if(!ValidarInput.isNumberParse(txtPago.getText().toString())){
                Toast.makeText(getContext(),R.string.campos_obligatorios,Toast.LENGTH_SHORT).show();
                txtPago.requestFocus();
                return;
            }
            // onDone is the listener from the latest show(); the date is sent as a simple-format
            // string and the amount rounded by NumeroFormato.
            onDone.setOnDonePagoEvento(fechaFormato.getFormatoSimple((Calendar) labFecha.getTag()),numeroFormato.getDoubleFormat(Double.parseDouble(txtPago.getText().toString())),txtInfo.getText().toString());
            super.dismiss();
        }
    }

    public interface OnResultPagoEvento{
        void setOnDonePagoEvento(String fecha,double pago,String info);
    }

    public void show(Evento evento,OnResultPagoEvento onDone){
        this.onDone = onDone;
        // Defaults to today at 00:00; a parseable event date replaces it, time included, and an
        // unparseable one keeps the default.
        Calendar calendarAux = Calendar.getInstance();
        calendarAux.set(Calendar.HOUR_OF_DAY,0);
        calendarAux.set(Calendar.MINUTE,0);
        // Fields are cleared first so values from an earlier use do not remain when evento is
        // null.
        txtPago.getText().clear();
        txtInfo.getText().clear();
        if(evento!=null){
            Date date = fechaFormato.getDateFormatoSimple(evento.getFecha());
            if(date!=null) {
                calendarAux.setTime(date);
            }
            // A missing payment leaves the amount field empty.
            txtPago.setText(evento.getPago()==null?"":numeroFormato.formato(evento.getPago()));
            txtInfo.setText(evento.getInfo());
        }

        datePickerDialog.getDatePicker().updateDate(calendarAux.get(Calendar.YEAR), calendarAux.get(Calendar.MONTH), calendarAux.get(Calendar.DAY_OF_MONTH));
        timePickerDialog.updateTime(calendarAux.get(Calendar.HOUR_OF_DAY),calendarAux.get(Calendar.MINUTE));
        datePickerDialog.show();
    }
}
