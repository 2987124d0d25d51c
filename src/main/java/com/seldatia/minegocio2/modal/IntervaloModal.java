/*
 * Lets the user pick a date range in a dialog and passes it to a listener supplied by the caller
 * once the range is valid. Each label keeps its current Calendar as its view tag, starting at one
 * month ago for the start and now for the end, and getFechaInicial and getFechaFinal read those
 * tags. A single DatePickerDialog edits both dates: the clicked label marks the picker with tag 1
 * or 2, and onDateSet writes the chosen day back to the matching label. The Done button closes the
 * dialog and either shows an error for an invalid range or calls the listener.
 */
package com.seldatia.minegocio2.modal;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class IntervaloModal extends AlertDialog implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private final TextView labFechaInicial, labFechaFinal;
    private final DatePickerDialog pickerDialog;
    private final FechaFormato fechaFormato;

    /**
     * Assigned only by show(listener), so that overload must be used for Done to reach a caller.
     */
    private OnSelectIntervaloListener listener;

    public interface OnSelectIntervaloListener {
        void selectIntervaloListener(Calendar ini, Calendar fin);
    }

    public IntervaloModal(Context context) {
        super(context);

        View contentView = LayoutInflater.from(context).inflate(R.layout.view_intervalo, null, false);

        labFechaInicial = contentView.findViewById(R.id.labFechaInicial);
        labFechaFinal = contentView.findViewById(R.id.labFechaFinal);

        fechaFormato = FechaFormato.getInstance();

        // The same Calendar first labels the end date and is then moved back one month and kept as
        // the start tag, so the end tag gets its own fresh instance.
        Calendar fMin = Calendar.getInstance();
        labFechaFinal.setText(fechaFormato.getFormatDate(fMin));

        fMin.add(Calendar.MONTH, -1);

        labFechaInicial.setText(fechaFormato.getFormatDate(fMin));
        labFechaInicial.setTag(fMin);

        labFechaFinal.setTag(Calendar.getInstance());

        pickerDialog = new DatePickerDialog(context, this, fMin.get(Calendar.YEAR), fMin.get(Calendar.MONTH), fMin.get(Calendar.DAY_OF_MONTH));

        labFechaInicial.setOnClickListener(this);
        labFechaFinal.setOnClickListener(this);

        contentView.findViewById(R.id.btnDone).setOnClickListener(this);

        setView(contentView);
    }

    public Calendar getFechaInicial(){
        return (Calendar) labFechaInicial.getTag();
    }

    public Calendar getFechaFinal(){
        return (Calendar) labFechaFinal.getTag();
    }

    public void show(OnSelectIntervaloListener listener) {
        this.listener = listener;

        super.show();
    }

    /**
     * menos is added in months, so it is expected to be negative: -3 allows picking from
     * 00:00:00.000 three months back up to 23:59:59.999 today. The maximum is applied before fMin
     * is shifted, which lets one Calendar serve both limits.
     */
    public void setLimitTime(int menos){
        Calendar fMin = Calendar.getInstance();

        fMin.set(Calendar.HOUR_OF_DAY, fMin.getMaximum(Calendar.HOUR_OF_DAY));
        fMin.set(Calendar.MINUTE, fMin.getMaximum(Calendar.MINUTE));
        fMin.set(Calendar.SECOND, fMin.getMaximum(Calendar.SECOND));
        fMin.set(Calendar.MILLISECOND, fMin.getMaximum(Calendar.MILLISECOND));

        pickerDialog.getDatePicker().setMaxDate(fMin.getTimeInMillis());

        fMin.add(Calendar.MONTH, menos);

        fMin.set(Calendar.HOUR_OF_DAY, fMin.getMinimum(Calendar.HOUR_OF_DAY));
        fMin.set(Calendar.MINUTE, fMin.getMinimum(Calendar.MINUTE));
        fMin.set(Calendar.SECOND, fMin.getMinimum(Calendar.SECOND));
        fMin.set(Calendar.MILLISECOND, fMin.getMinimum(Calendar.MILLISECOND));

        pickerDialog.getDatePicker().setMinDate(fMin.getTimeInMillis());
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.btnDone) {
            Calendar fMin = (Calendar) labFechaInicial.getTag();
            Calendar fMax = (Calendar) labFechaFinal.getTag();
            super.dismiss();

            // Dates picked here are GregorianCalendars at midnight, so equal start and end days
            // pass this check as a one-day range.
            if(fMax.before(fMin)){
                Mensaje.alert(getContext(), R.string.error_intervalo_invalido, null);
            }
            else{
                listener.selectIntervaloListener(fMin, fMax);
            }

        } else {

            Calendar mCalendar = (Calendar) v.getTag();

            if(v.getId() ==  R.id.labFechaInicial){
                pickerDialog.getDatePicker().setTag(1);
            }
            else if(v.getId() ==  R.id.labFechaFinal){
                pickerDialog.getDatePicker().setTag(2);
            }

            pickerDialog.getDatePicker().updateDate(mCalendar.get(Calendar.YEAR),
                                                    mCalendar.get(Calendar.MONTH),
                                                    mCalendar.get(Calendar.DAY_OF_MONTH));
            pickerDialog.show();
        }

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        GregorianCalendar gcalendar = new GregorianCalendar(year, month, dayOfMonth);

        if(view.isShown()){
            // Tag 1 means the start label opened the picker; any other tag writes the end date.
            if((int) view.getTag() == 1){
                labFechaInicial.setText(fechaFormato.getFormatDate(gcalendar));
                labFechaInicial.setTag(gcalendar);
            }
            else{
                labFechaFinal.setText(fechaFormato.getFormatDate(gcalendar));
                labFechaFinal.setTag(gcalendar);

            }
        }
    }
}
