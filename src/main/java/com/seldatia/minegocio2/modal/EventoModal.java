/*
 * Handles two event flows: adding an event by picking a date and time, and viewing an existing
 * event so it can be removed. In add mode, show(listener) opens the date picker set to today;
 * choosing a date opens the time picker at 00:00. Choosing a time fills in the date label, stores
 * the chosen Calendar in that label's tag and opens this dialog with an editable info field. Done
 * sends the formatted date and trimmed text to the listener. In view mode, the event's date and
 * info are read-only and Remove returns the event together with its list position.
 */
package com.seldatia.minegocio2.modal;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EventoModal extends AlertDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, View.OnClickListener {

    private EventoListener listener;
    /**
     * Both pickers are created once and reused by every show call; this object is the callback for
     * each of them.
     */
    private final DatePickerDialog datePickerDialog;
    private final TimePickerDialog timePickerDialog;

    private final TextView labFecha;
    private final TextInputEditText txtInfo;
    private final TextInputLayout txtInputInfo;
    private final TextView labInfo;
    private final TextView labTitulo;
    private final FloatingActionButton btnDone;
    private final FloatingActionButton btnRemove;

    private Evento evento;
    private int position;

    public EventoModal(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_evento, null, false);

        Calendar calendar = Calendar.getInstance();
        datePickerDialog = new DatePickerDialog(context, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The time picker starts at 00:00 in 24-hour format.
        timePickerDialog = new TimePickerDialog(context, this, 0, 0, true);

        // earliest selectable date: start of the day ten days ago
        calendar.add(Calendar.DAY_OF_WEEK, -10);
        // Setting the time fields to their minimums makes the whole of that day selectable; for
        // example, a current time of 14:30 on the 15th gives a minimum of the 5th at 00:00:00.000.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        labFecha = view.findViewById(R.id.labFecha);
        txtInfo = view.findViewById(R.id.txtInfo);
        txtInputInfo = view.findViewById(R.id.txtInputInfo);
        labInfo = view.findViewById(R.id.labInfo);
        labTitulo = view.findViewById(R.id.labTitulo);

        btnDone = view.findViewById(R.id.btnDone);
        btnRemove = view.findViewById(R.id.btnRemove);

        btnDone.setOnClickListener(this);
        btnRemove.setOnClickListener(this);

        setView(view);
    }

    public void setTitulo(String titulo) {
        labTitulo.setText(titulo);
    }

    public void show(EventoListener listener) {
        this.listener = listener;

        Calendar calendar = Calendar.getInstance();
        // Moves the picker back to today, because it would otherwise keep the previous selection.
        datePickerDialog.getDatePicker().updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();

        // Add mode shows Done and the editable info field and hides Remove and the read-only
        // label.
        btnRemove.hide();
        btnDone.show();
        txtInputInfo.setVisibility(View.VISIBLE);
        labInfo.setVisibility(View.GONE);
    }

    public void show(Evento mEvento, int pos, EventoListener listener) {
        this.evento = mEvento;
        this.position = pos;
        this.listener = listener;

        labFecha.setText(mEvento.getFecha());
        // Empty event info shows the sin_informacion text instead.
        labInfo.setText(ValidarInput.isEmpty(mEvento.getInfo()) ? getContext().getString(R.string.sin_informacion) : mEvento.getInfo());

        btnRemove.show();
        btnDone.hide();
        txtInputInfo.setVisibility(View.GONE);
        labInfo.setVisibility(View.VISIBLE);

        super.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The time step is opened only when the date picker view is shown, and it is reset to
        // 00:00 each time.
        if (view.isShown()) {
            timePickerDialog.updateTime(0, 0);
            timePickerDialog.show();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (view.isShown()) {
            int hora, min;
            // getHour and getMinute exist from API 23 onward; older releases use the
            // getCurrentHour and getCurrentMinute calls. Both read from the view rather than from
            // the hourOfDay and minute parameters.
            if (Build.VERSION.SDK_INT >= 23) {
                hora = view.getHour();
                min = view.getMinute();
            } else {
                hora = view.getCurrentHour();
                min = view.getCurrentMinute();
            }

            // Month is zero-based, the same as the DatePicker's value, so it is passed on
            // unchanged.
            GregorianCalendar calendar = new GregorianCalendar(datePickerDialog.getDatePicker().getYear(),
                    datePickerDialog.getDatePicker().getMonth(),
                    datePickerDialog.getDatePicker().getDayOfMonth(),
                    hora,
                    min);

            labFecha.setText(FechaFormato.getInstance().getFormatoShow(calendar));
            // The tag carries the chosen Calendar to onClick, where Done formats it.
            labFecha.setTag(calendar);

            // Clears info typed for a previous event before the dialog reopens.
            txtInfo.setText("");
            super.show();
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog closes before any listener call, so it also closes when the info text is
        // null.
        super.dismiss();

        switch (v.getId()) {
            case R.id.btnDone:
                if (txtInfo.getText() == null)
                    return;

                // The tag holds a Calendar only after onTimeSet has run, and the add flow reaches
                // this dialog only through that callback.
                listener.doneAddEvento(FechaFormato.getInstance().getFormatoSimple((Calendar) labFecha.getTag()), txtInfo.getText().toString().trim());
                break;

            case R.id.btnRemove:
                // Returns the event and position saved by the view-mode show call.
                listener.doneRemoveEvento(evento, position);
                break;
        }
    }

    public interface EventoListener {

        void doneAddEvento(String fecha, String info);

        void doneRemoveEvento(Evento e, int position);
    }
}
