/*
 * Builds and saves one extra income or expense transaction from a single form, with category,
 * date, time, total, payment form, free text and an optional credit part. The form's state lives
 * mostly in view tags rather than fields: each tap handler or picker callback writes a value into
 * a label's tag, and save() reads those tags back, checks them and builds a TranExtra from them.
 * Changes to the total or initial payment always go through updateDeudaUI(), which keeps the debt
 * label's tag in step. onViewCreated() must run after onCreateView(), because clean() and
 * updateUITipo() use the dialogs, formatters and action bar set up there.
 */
package com.seldatia.minegocio2.fragments.tranextra;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.ProgramarPagosModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.TranCategoria;
import com.seldatia.minegocio2.modelo.TranExtra;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.SelectTextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Acts as listener for its own date and time dialogs, label taps, select-text views, the category
 * pickers and the credit checkbox, so the callbacks below all share the same fields.
 */
public class TranExtraAdd extends Fragment implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        View.OnClickListener,
        SelectTextView.OnClickSelectTextView,
        SimpleSelectItemModal.OnItemListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; most dialogs and messages use it as
     * their context, so they are only valid while attached.
     */
    private Activity activity;
    private ActionBar actionBar;
    /**
     * Several of these labels carry state in their tags: labTotal and labPagoInicial hold a Double
     * (0.0 means empty), labDeuda a Double or null when unknown, and labGasto a Boolean that is
     * true for an expense.
     */
    private TextView labFecha,
            labHora,
            labIngreso,
            labGasto,
            labTotal,
            labPagoInicial,
            labDeuda,
            labProgramarPagos,
            labInfo;

    /**
     * Its tag holds the chosen TranCategoria, or null when none is chosen; save() requires it to
     * be set.
     */
    private SelectTextView labCategoria;
    private CheckBox checkCredito;
    /**
     * Its tag holds the chosen FormaPago or null; save() passes it on without checking.
     */
    private SelectTextView labFormaPago;

    private ViewGroup contentCredito;

    /**
     * GASTO_OPC and INGRESO_OPC are only used by updateUITipo; DONE_MENU is the item id of the
     * save action in the options menu.
     */
    private final int GASTO_OPC =200,
            INGRESO_OPC =300,
            DONE_MENU=100;

    /**
     * Holds the transaction's date and time; clean() sets it to now and the date and time
     * callbacks change single fields of it, so a new date keeps the chosen time and vice versa.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    private SimpleTextoModal simpleTextoModal;
    private ProgramarPagosModal programarPagosModal;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;

    /**
     * Separate pickers for income and expense categories; setOnClickSelectTextView picks one from
     * the tag on labGasto.
     */
    private SimpleSelectItemModal<TranCategoria> categoriasIngreso, categoriasGasto;

    private SimpleSelectItemModal<FormaPago> formaPagoModal;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Rethrows a ClassCastException without a message when the context is not an Activity.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to the activity outlives the attachment.
        this.activity = null;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        setHasOptionsMenu(true);

        // The cast fails if the host is not a DetailActivity; updateUITipo later calls
        // actionBar.setTitle without a null check.
        actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        this.numeroFormato=NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        this.fechaFormato=FechaFormato.getInstance();

        this.simpleTextoModal=new SimpleTextoModal(activity);
        this.formaPagoModal=new SimpleSelectItemModal<>(activity,getString(R.string.forma_pago),new FormaPago());
        // The income and expense pickers differ only in the value passed to TranCategoria, 10 here
        // and 20 below.
        categoriasIngreso = new SimpleSelectItemModal<>(activity, getString(R.string.categoria), new TranCategoria(10));
        categoriasIngreso.setIconDrawable(R.drawable.ic_baseline_category_black_18);
        categoriasGasto=new SimpleSelectItemModal<>(activity,getString(R.string.categoria),new TranCategoria(20));
        categoriasGasto.setIconDrawable(R.drawable.ic_baseline_category_black_18);

        // This local calendar hides the field of the same name; it only sets the picker limits,
        // while the field is assigned in clean().
        Calendar calendar=Calendar.getInstance();

        // The date picker starts on today; the following lines push the local calendar to the last
        // millisecond of today, so today can be picked but no later day.
        this.datePickerDialog=new DatePickerDialog(this.activity,this,calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        //maxima fecha
        calendar.set(Calendar.HOUR_OF_DAY,calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE,calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND,calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,calendar.getMaximum(Calendar.MILLISECOND));
        this.datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        //minima fecha
        calendar.add(Calendar.MONTH,-3);
        calendar.set(Calendar.HOUR_OF_DAY,calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE,calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND,calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND,calendar.getMinimum(Calendar.MILLISECOND));
        this.datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        // The local calendar is at midnight here, so the dialog is built with 00:00; clean(),
        // called from onViewCreated, then moves it to the current time.
        this.timePickerDialog=new TimePickerDialog(this.activity,this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true);
        this.programarPagosModal=new ProgramarPagosModal(this.activity);

        return inflater.inflate(R.layout.fragment_tran_extra_add, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labFecha = (TextView) view.findViewById(R.id.labFecha);
        labHora = (TextView) view.findViewById(R.id.labHora);
        labIngreso = (TextView) view.findViewById(R.id.labIngreso);
        labGasto = (TextView) view.findViewById(R.id.labGasto);
        labCategoria = (SelectTextView) view.findViewById(R.id.labCategoria);
        contentCredito=(ViewGroup)view.findViewById(R.id.contentCredito);
        checkCredito=(CheckBox)view.findViewById(R.id.checkCredito);
        labFormaPago=(SelectTextView)view.findViewById(R.id.labFormaPago);
        labInfo=(TextView)view.findViewById(R.id.labInfo);

        labTotal=(TextView)view.findViewById(R.id.labTotal);
        labPagoInicial=(TextView)view.findViewById(R.id.labPago);
        labDeuda=(TextView)view.findViewById(R.id.labDeuda);
        labProgramarPagos=(TextView)view.findViewById(R.id.labProgramarPagos);



        this.labFormaPago.setHint(this.getString(R.string.forma_pago));
        this.labFormaPago.setOnClickSelectTextView(this);
        this.labFormaPago.setThumb(R.drawable.ic_forma_pago);


        this.labCategoria.setHint(this.getString(R.string.categoria));
        this.labCategoria.setOnClickSelectTextView(this);
        this.labCategoria.setThumb(R.drawable.ic_baseline_category_black_18);

        String moneda=AppConfig.getMoneda(activity);
        // en telefono la moneda va en una segunda linea
        ((TextView)view.findViewById(R.id.labTagTotal)).setText(String.format("%s%s%s",this.getString(R.string.total),(this.getResources().getInteger(R.integer.tipo_device)==1 ?"\n":" "),moneda));
        ((TextView)view.findViewById(R.id.labTagPago)).setText(String.format("%s %s",this.getString(R.string.pago_inicial),moneda));
        ((TextView)view.findViewById(R.id.labTagDeuda)).setText(String.format("%s %s",this.getString(R.string.deuda),moneda));

        labFecha.setOnClickListener(this);
        labHora.setOnClickListener(this);
        labIngreso.setOnClickListener(this);
        labGasto.setOnClickListener(this);
        checkCredito.setOnCheckedChangeListener(this);
        labTotal.setOnClickListener(this);
        labPagoInicial.setOnClickListener(this);
        labProgramarPagos.setOnClickListener(this);
        labInfo.setOnClickListener(this);

        // clean() needs the dialogs and formatters from onCreateView; updateUITipo then sets the
        // labGasto tag, which the category picker and save() cast to boolean and so need to be
        // non-null.
        clean();
        updateUITipo(GASTO_OPC);
    }


    /**
     * Resets the form to a new empty entry: the field calendar and both pickers go to the current
     * time, the amounts return to their empty tags and the credit section is hidden and unchecked.
     */
    private void clean(){
        labCategoria.clean();
        labCategoria.setTag(null);
        labInfo.setText(null);
        labFormaPago.clean();
        labFormaPago.setTag(null);
        contentCredito.setVisibility(View.GONE);
        this.checkCredito.setChecked(false);



        calendar=Calendar.getInstance();
        this.datePickerDialog.updateDate(calendar.get(Calendar.YEAR),calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
        this.timePickerDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE));


        labFecha.setText(fechaFormato.getFormatDate(calendar));
        labHora.setText(fechaFormato.getFormatTime(calendar));
        this.labTotal.setText(null);
        // A 0.0 tag, not null, so the later casts to Double and the subtraction in updateDeudaUI
        // keep working on an empty form.
        this.labTotal.setTag(0.0d);
        this.labPagoInicial.setText(null);
        this.labPagoInicial.setTag(0.0d);
        // The debt shows 0.00 but its tag is null, so scheduling payments or saving on credit is
        // refused until a total is entered.
        this.labDeuda.setText("0.00");
        this.labDeuda.setTag(null);
        this.labProgramarPagos.setTag(null);
    }

    /*
    * Actualiza la UI segun el tipo: gasto o ingreso
    * */
    private void updateUITipo(int opc){
        switch (opc){
            case GASTO_OPC:
                labGasto.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorRojo));
                labGasto.setTag(true);
                labIngreso.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorGris));

                actionBar.setTitle(R.string.gasto);

                // The chosen category is dropped on every switch because income and expense use
                // different category lists.
                labCategoria.clean();
                labCategoria.setTag(null);

                break;

            case INGRESO_OPC:
                labGasto.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorGris));
                labGasto.setTag(false);
                labIngreso.setBackgroundColor(ContextCompat.getColor(this.activity, R.color.colorVerde));

                actionBar.setTitle(R.string.ingreso);

                labCategoria.clean();
                labCategoria.setTag(null);

                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The date is only taken while the picker view is shown; any other call leaves the
        // calendar and label unchanged.
        if(view.isShown()){
            this.calendar.set(Calendar.YEAR,year);
            this.calendar.set(Calendar.MONTH,month);
            this.calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
            this.labFecha.setText(this.fechaFormato.getFormatDate(this.calendar));
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if(view.isShown()){
            this.calendar.set(Calendar.HOUR_OF_DAY,hourOfDay);
            this.calendar.set(Calendar.MINUTE,minute);
            this.labHora.setText(this.fechaFormato.getFormatTime(this.calendar));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.labIngreso) {
            this.updateUITipo(INGRESO_OPC);
        } else if (id == R.id.labGasto) {
            this.updateUITipo(GASTO_OPC);
        } else if (id == R.id.labFecha) {
            this.datePickerDialog.show();
        } else if (id == R.id.labHora) {
            this.timePickerDialog.show();
        } else if (id == R.id.labTotal) {
            simpleTextoModal.setLines(1);
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            simpleTextoModal.setTextLenght(this.getResources().getInteger(R.integer.numberLength));
            simpleTextoModal.setHint(this.getString(R.string.total));
            simpleTextoModal.setTextMax();
            // An empty total (tag 0.0) opens the input empty instead of showing 0.0.
            simpleTextoModal.show((Double)this.labTotal.getTag()==0?null:this.labTotal.getTag().toString(), new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(String texto) {
                    Double numero;
                    // Input that does not parse resets the total to empty; a valid number goes
                    // through getDoubleFormat before it is shown and stored.
                    if(ValidarInput.isNumberParse(texto)){
                        numero=numeroFormato.getDoubleFormat(Double.parseDouble(texto));
                        labTotal.setText(numeroFormato.formatoShow(numero));
                        labTotal.setTag(numero);
                    }else{
                        labTotal.setText(null);
                        labTotal.setTag(0.0d);
                    }

                    // Every change of the total recalculates the debt, for example a total of 100
                    // with an initial payment of 30 gives a debt of 70.
                    updateDeudaUI();
                }
            });
        } else if (id == R.id.labPago) {
            simpleTextoModal.setLines(1);
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            simpleTextoModal.setTextLenght(this.getResources().getInteger(R.integer.numberLength));
            simpleTextoModal.setHint(this.getString(R.string.pago_inicial));
            simpleTextoModal.setTextMax();
            simpleTextoModal.show((Double)this.labPagoInicial.getTag()==0?null:this.labPagoInicial.getTag().toString(), new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(String texto) {
                    Double numero;
                    if(ValidarInput.isNumberParse(texto)){
                        numero=numeroFormato.getDoubleFormat(Double.parseDouble(texto));
                        labPagoInicial.setText(numeroFormato.formatoShow(numero));
                        labPagoInicial.setTag(numero);
                    }else{
                        labPagoInicial.setText(null);
                        labPagoInicial.setTag(0.0d);
                    }

                    updateDeudaUI();
                }
            });
        } else if (id == R.id.labProgramarPagos) {
            // Payment scheduling needs a positive debt, so it is refused while the debt tag is
            // null, zero or negative, as when the initial payment equals or exceeds the total.
            Double deuda=(Double) labDeuda.getTag();
            if((deuda==null) || (deuda<=0)){
                Mensaje.alert(activity,String.format("%s %s",getString(R.string.total),getString(R.string.obligatorio)),null);
                return;
            }

            // Any earlier schedule is kept in this view's own tag and passed back to the modal so
            // it can be edited; the modal's result is stored back in the same tag by v::setTag.
            List eventoPagos=(List) v.getTag();
            if(eventoPagos==null){
                eventoPagos=new ArrayList<>();
            }
            // The same list is read by save() through labProgramarPagos.getTag().
            programarPagosModal.show(deuda, eventoPagos, v::setTag);
        } else if (id == R.id.labInfo) {
            simpleTextoModal.setLines(3);
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_CLASS_TEXT);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.setTextNormal();
            simpleTextoModal.show(labInfo.getText().toString(), new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(String texto) {
                    labInfo.setText(texto);
                }
            });
        }
    }

    /**
     * Debt is the total tag minus the initial payment tag and may come out negative; any failure,
     * such as a tag that is not a Double, shows "..." and sets the tag to null, which blocks
     * scheduling and saving on credit.
     */
    private void updateDeudaUI(){
        try{
            Double deuda=((Double)this.labTotal.getTag())-((Double)this.labPagoInicial.getTag());
            this.labDeuda.setText(numeroFormato.formatoShow(deuda));
            this.labDeuda.setTag(deuda);
        }catch (Exception e){
            e.printStackTrace();
            this.labDeuda.setText("...");
            this.labDeuda.setTag(null);
        }
    }

    @Override
    public void setOnClickSelectTextView(View v) {
        if(v.getId()==R.id.labCategoria){
            // Reads the Boolean set by updateUITipo to open the expense or the income category
            // list.
            if((boolean)labGasto.getTag()){
                categoriasGasto.show(this);
            }else{
                categoriasIngreso.show(this);
            }
        }else if(v.getId()==R.id.labFormaPago){
            // Uses its own listener, not this fragment, because the fragment's selectItem only
            // accepts categories.
            formaPagoModal.show(onItemListenerFormaPago);
        }
    }

    /**
     * Keeps labFormaPago in step with the payment form picker, including edits made to entries
     * from inside the picker.
     */
    private final SimpleSelectItemModal.OnItemListener onItemListenerFormaPago= new SimpleSelectItemModal.OnItemListener() {
        @Override
        public void selectItem(SimpleSelectItem simpleSelectItem) {
            labFormaPago.setText(simpleSelectItem.getItemText());
            labFormaPago.setTag(simpleSelectItem);
        }

        @Override
        public void editItem(SimpleSelectItem simpleSelectItem) {
            // An edit only matters when it is the entry currently selected, matched by id; a null
            // name clears the selection, otherwise the text and tag take the new values.
            if(labFormaPago.getTag()!=null){
                FormaPago modificado=(FormaPago)simpleSelectItem;
                if(((FormaPago)labFormaPago.getTag()).getId()== modificado.getId()){
                    if(modificado.getNombre()==null){
                        labFormaPago.clean();
                        labFormaPago.setTag(null);
                    }else{
                        labFormaPago.setText(simpleSelectItem.getItemText());
                        labFormaPago.setTag(simpleSelectItem);
                    }

                }
            }
        }
    };

    @Override
    public void setOnClickSelectTextViewClean(View v) {
        // The clear buttons of the payment form and the category reset the matching tag.
        if(v.getId()== R.id.labFormaPago){
            this.labFormaPago.setTag(null);
        }else if(v.getId()== R.id.labCategoria){
            this.labCategoria.setTag(null);
        }
    }

    @Override
    public void selectItem(SimpleSelectItem simpleSelectItem) {
        // Items that are not a TranCategoria are ignored.
        if(  simpleSelectItem instanceof TranCategoria){
            this.labCategoria.setText(simpleSelectItem.getItemText());
            this.labCategoria.setTag(simpleSelectItem);
        }

    }

    @Override
    public void editItem(SimpleSelectItem simpleSelectItem) {
        // Same rule as the payment form listener: only an edit to the selected category, matched
        // by id, is applied, and a null name clears it.
        if(this.labCategoria.getTag()!=null){
            TranCategoria modificado=(TranCategoria)simpleSelectItem;
            if(((TranCategoria)this.labCategoria.getTag()).getId()== modificado.getId()){
                if(modificado.getNombre()==null){
                    this.labCategoria.setText("");
                    this.labCategoria.setTag(null);
                }else{
                    this.labCategoria.setText(modificado.getNombre());
                    this.labCategoria.setTag(simpleSelectItem);
                }

            }
        }
    }


    /**
     * Checks the form in order, category first, then a positive total, then for credit a positive
     * debt, and stops at the first failure with an alert.
     */
    private void save(){

        if(this.labCategoria.getTag()==null){
            Mensaje.alert(activity,String.format("%s %s",getString(R.string.categoria),getString(R.string.obligatorio)),null);
            return;
        }
        double total=(Double)labTotal.getTag();
        if(total<=0){
            Mensaje.alert(activity,String.format("%s %s",getString(R.string.total),getString(R.string.obligatorio)),null);
            return;
        }

        List<TransaccionPago> transaccionPagoList=new ArrayList<>();
        // Date and time of the transaction are both taken from the field calendar.
        String fecha=this.fechaFormato.getFormatoSimple(this.calendar);
        // 200: credito, 100: pagado
        int tipo=checkCredito.isChecked()?200:100;

        if(tipo==200){
            // For credit the debt must be positive, so an initial payment of 100 on a total of 100
            // is refused, while 30 on 100 leaves 70 owed.
            Double deuda=(Double)this.labDeuda.getTag();
            if((deuda==null) || (deuda<=0)){
                Mensaje.alert(activity,String.format("%s %s\n%s",getString(R.string.total),getString(R.string.obligatorio),getString(R.string.error_pago_inicial_mayor_total)),null);
                return;
            }
            // On credit the one payment recorded is the initial payment, which may be 0.0; paid in
            // full, it is the whole total and the initial payment label is ignored.
            transaccionPagoList.add(new TransaccionPago(-1L,fecha,(FormaPago) labFormaPago.getTag(),(Double) labPagoInicial.getTag()));

        }else{
            transaccionPagoList.add(new TransaccionPago(-1L,fecha,(FormaPago) labFormaPago.getTag(),total));

        }

        // 40: gasto, 30: ingreso
        TranExtra tranExtra=new TranExtra(
                -1L,
                fecha,
                tipo,
                this.labInfo.getText().toString(),
                (boolean)this.labGasto.getTag()? 40:30,
                transaccionPagoList,
                ((TranCategoria)labCategoria.getTag()),
                total);

        // The schedule comes straight from the labProgramarPagos tag, which stays null when no
        // schedule was made and is attached even when the entry is not on credit.
        tranExtra.setEventosPagos((List)this.labProgramarPagos.getTag());

        if(tranExtra.save(activity)){
            Toast.makeText(activity,R.string.done_guardar, Toast.LENGTH_SHORT).show();
            // After a successful save the form is reset for the next entry; after a failure it is
            // kept so the user can try again.
            clean();
        }else{
            Mensaje.alert(activity,R.string.error_guardar,null);
        }

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The save action has an empty title and is shown only as an icon, always on the action
        // bar.
        menu.add(0,DONE_MENU,300,"").setIcon(R.drawable.ic_done_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:{
                // Up navigation closes the whole host activity without saving.
                activity.finish();
                return true;
            }
            case DONE_MENU:{
                save();
                return true;
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only checkCredito is registered for this callback; the checked state is also what save()
        // reads to choose between credit and paid.
        this.contentCredito.setVisibility(isChecked?View.VISIBLE:View.GONE);
    }
}
