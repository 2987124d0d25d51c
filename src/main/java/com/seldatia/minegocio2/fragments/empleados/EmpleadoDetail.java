/*
 * Shows one employee passed in through the fragment arguments, lets each field be edited in place,
 * keeps an attendance calendar and a horizontal list of payroll entries, and deletes the employee
 * from the options menu. Field labels open the shared SimpleTextoModal, whose callbacks save
 * through the Empleado update methods and refresh the label only when the save succeeds.
 * Attendance and payroll are read off the main thread by LoadInfoTask, which onResume starts and
 * onPause cancels; its onPostExecute fills the calendar events and the Adaptador. Day clicks open
 * AsistenciaAddModal, while the add button and list rows open SalarioModal, and both report back
 * through callbacks that change the calendar or the adapter.
 */
package com.seldatia.minegocio2.fragments.empleados;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.PressBackListener;
import com.seldatia.minegocio2.modal.AsistenciaAddModal;
import com.seldatia.minegocio2.modal.SalarioModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Asistencia;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Nomina;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.controllers.EmpleadoController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.seldatia.minegocio2.view.TextEditView;
import com.github.sundeepk.compactcalendarview.CompactCalendarView;
import com.github.sundeepk.compactcalendarview.domain.Event;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EmpleadoDetail extends Fragment implements TextEditView.OnClickTextEditView, CompactCalendarView
.CompactCalendarViewListener, SalarioModal.SetOnSalario, View.OnClickListener, PressBackListener {

    /**
     * Menu item id for the delete action; onCreateOptionsMenu adds the item under this id and
     * onOptionsItemSelected matches on it.
     */
    private final int DELETE_MENU = 100;

    //Label
    private TextEditView labCorreo;
    private TextEditView labDireccion;
    private TextEditView labInfo;
    private TextEditView labTelefono;
    private TextEditView labSalario;
    private TextEditView labPuesto;
    private TextEditView labNombre;
    private TextView labMes;
    private TextView labHintNomina;
    //modelo
    private Empleado empleado;
    //modal
    private SimpleTextoModal simpleTextoModal;
    private SalarioModal salarioModal;
    private AsistenciaAddModal asistenciaAddModal;
    //utilidad
    private String moneda;
    /**
     * Month names for the default locale, indexed by Calendar.MONTH where 0 is January, so
     * meses[calendar.get(Calendar.MONTH)] gives the month name for the label.
     */
    private String[] meses;
    /**
     * Shared by onDayClick and onMonthScroll, which both overwrite it, so it holds either the last
     * clicked day or the first day of the month on screen.
     */
    private Calendar calendar;
    /**
     * Maps an attendance type code to a display color; loadCalendario and onDayClick use color 0
     * for any type without an entry here.
     */
    private HashMap<Integer, Integer> colors;
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    //componentes
    private CompactCalendarView calendarView;
    private IndicadorLoadView indicadorLoadView;
    private Adaptador adaptador;
    /**
     * Non-null only while a load is pending or running; onPause clears it so onResume can tell
     * whether a new task must be started.
     */
    private LoadInfoTask loadInfoTask;

    //referencia activity
    private Activity activity;

    public EmpleadoDetail() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity, and onCreateView further casts it to DetailActivity to
        // reach its action bar.
        try {
            activity = (Activity) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    /**
     * The "empleado" key must match the one read in onViewCreated, and Empleado must be Parcelable
     * to travel in the Bundle.
     */
    public static EmpleadoDetail getInstance(Empleado empleado) {
        EmpleadoDetail f = new EmpleadoDetail();
        Bundle b = new Bundle();
        b.putParcelable("empleado", empleado);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call the fragment's onCreateOptionsMenu is never invoked and the delete
        // icon does not appear.
        setHasOptionsMenu(true);
        //inicializar action bar
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.empleado);
        }
        //inicializar modal
        simpleTextoModal = new SimpleTextoModal(activity);
        asistenciaAddModal = new AsistenciaAddModal(activity);
        //inicializar utilidad
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);
        meses = new DateFormatSymbols().getMonths();
        //inicializar modal
        salarioModal = new SalarioModal(activity);
        //calendario
        calendar = Calendar.getInstance();
        //colores por tipo de asistencia
        colors = new HashMap<>();
        // Type 10 is also the type given to a new, unsaved Asistencia in onDayClick.
        colors.put(10, ContextCompat.getColor(activity, R.color.colorVerde));
        colors.put(20, ContextCompat.getColor(activity, R.color.colorRojo));
        colors.put(30, ContextCompat.getColor(activity, R.color.colorAmarillo));
        colors.put(40, ContextCompat.getColor(activity, R.color.colorMoradoLigero));

        return inflater.inflate(R.layout.fragment_empleado_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        //obtener empleado
        if (getArguments() == null) {
            // With no arguments there is no employee to show, so the activity is closed and the
            // rest of the view setup is skipped.
            activity.finish();
            Toast.makeText(activity, R.string.error_cargar_info, Toast.LENGTH_SHORT).show();
            return;
        }
        empleado = getArguments().getParcelable("empleado");
        //inicializar componentes
        labNombre = view.findViewById(R.id.labNombre);
        labPuesto = view.findViewById(R.id.labPuesto);
        labSalario = view.findViewById(R.id.labSalario);
        labTelefono = view.findViewById(R.id.labTelefono);
        labCorreo = view.findViewById(R.id.labCorreo);
        labDireccion = view.findViewById(R.id.labDireccion);
        labInfo = view.findViewById(R.id.labInfo);
        //inicializar componentes
        calendarView = view.findViewById(R.id.calendarView);
        labMes = view.findViewById(R.id.labMes);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        RecyclerView listSalario = view.findViewById(R.id.listSalario);
        //adapt
        adaptador = new Adaptador();
        listSalario.setAdapter(adaptador);
        listSalario.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));

        /***configurar componentes**/
        //nombre
        labNombre.setHint(R.string.nombre);
        labNombre.setText(empleado.getNombre());
        labNombre.setDrawableStart(R.drawable.twotone_perm_identity_black_18);
        labNombre.setOnClickSelectTextView(this);
        labNombre.hideClean();
        //salario
        labSalario.setHint(R.string.salario);
        // A null salary shows the placeholder text; otherwise the currency symbol is put directly
        // before the formatted amount with no space, e.g. moneda "$" and 1500 give "$" followed by
        // formatoShow(1500).
        labSalario.setText((empleado.getSalario() == null) ? getString(R.string.sin_informacion) :
            String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.getSalario())));
        labSalario.setOnClickSelectTextView(this);
        labSalario.hideClean();
        //puesto
        labPuesto.setHint(R.string.puesto);
        labPuesto.setText((ValidarInput.isEmpty(empleado.getPuesto())) ? getString(R.string.sin_informacion) :
                empleado.getPuesto());
        labPuesto.setDrawableStart(R.drawable.baseline_business_center_black_18);
        labPuesto.setOnClickSelectTextView(this);
        labPuesto.hideClean();
        //telefono
        labTelefono.setHint(R.string.telefono);
        // Phone, email, address and extra info are shown with setTextLink, while name, position
        // and salary use setText.
        labTelefono.setTextLink((ValidarInput.isEmpty(empleado.getTelefono())) ? getString(R.string.sin_informacion) :
                empleado.getTelefono());
        labTelefono.setDrawableStart(R.drawable.baseline_phone_black_18);
        labTelefono.setOnClickSelectTextView(this);
        labTelefono.hideClean();
        //correo
        labCorreo.setHint(R.string.correo);
        labCorreo.setTextLink((ValidarInput.isEmpty(empleado.getCorreo())) ? getString(R.string.sin_informacion) :
                empleado.getCorreo());
        labCorreo.setDrawableStart(R.drawable.baseline_email_black_18);
        labCorreo.setOnClickSelectTextView(this);
        labCorreo.hideClean();
        //direccion
        labDireccion.setHint(R.string.direccion);
        labDireccion.setTextLink((ValidarInput.isEmpty(empleado.getDireccion())) ? getString(R.string.sin_informacion) :
                        empleado.getDireccion());
        labDireccion.setDrawableStart(R.drawable.baseline_person_pin_circle_black_18);
        labDireccion.setOnClickSelectTextView(this);
        labDireccion.hideClean();
        //info
        labInfo.setHint(R.string.info_adicional);
        labInfo.setTextLink((ValidarInput.isEmpty(empleado.getInfo())) ? getString(R.string.sin_informacion) : empleado.getInfo());
        labInfo.setDrawableStart(R.drawable.outline_info_black_18);
        labInfo.setOnClickSelectTextView(this);
        labInfo.hideClean();
        //calendario
        labMes.setText(String.format("%s %s", meses[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR)));
        labHintNomina = view.findViewById(R.id.labHintNomina);
        //evento de botones
        view.findViewById(R.id.btnAddSalario).setOnClickListener(this);
        view.findViewById(R.id.btnNext).setOnClickListener(this);
        view.findViewById(R.id.btnBack).setOnClickListener(this);
        //act eventos calendario
        calendarView.setListener(this);
    }

    @Override
    public void onPause() {
        // Cancelling the task with interruption and dropping the reference lets onResume start a
        // fresh one if the load had not finished.
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A load starts only when no task is pending and the indicator still reports loading; this
        // covers the first resume and a resume after onPause cancelled an unfinished task.
        if (loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask = new LoadInfoTask();
            loadInfoTask.execute();
        }
    }

    @Override
    public void setOnClicktTextEditView(View view) {
        // The label id picks a configuration for the single shared SimpleTextoModal, so every
        // branch resets hint, input type, line count and length limit before calling show.
        int id = view.getId();
        if (id == R.id.labNombre) {
            simpleTextoModal.setHint(getString(R.string.nombre));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(empleado.getNombre(), s -> {
                // The name is the only required field: blank input only shows a toast and nothing
                // is saved, and unlike the other branches no clear callback is passed.
                if (ValidarInput.isEmpty(s)) {
                    Toast.makeText(activity, R.string.campos_obligatorios, Toast.LENGTH_SHORT).show();
                    return;
                }
                //guardar
                if (empleado.updateNombre(activity, s)) {
                    labNombre.setText(empleado.getNombre());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labPuesto) {
            simpleTextoModal.setHint(getString(R.string.puesto));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.show(empleado.getPuesto(), s -> {
                //guardar
                if (empleado.updatePuesto(activity, s)) {
                    labPuesto.setText((ValidarInput.isEmpty(empleado.getPuesto())) ? getString(R.string.sin_informacion) :
                            empleado.getPuesto());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                if (empleado.updatePuesto(activity, "")) {
                    labPuesto.setText((ValidarInput.isEmpty(empleado.getPuesto())) ? getString(R.string.sin_informacion) :
                            empleado.getPuesto());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labSalario) {
            simpleTextoModal.setHint(getString(R.string.salario));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.show((empleado.getSalario() == null) ? null : numeroFormato.formato(empleado.getSalario()), s -> {
                //guardar
                Double salario = (ValidarInput.isNumberParse(s)) ? Double.parseDouble(s) : null;
                if (salario != null && salario == 0) salario = null;
                if (empleado.updateSalario(activity, salario)) {
                    labSalario.setText((empleado.getSalario() == null) ? getString(R.string.sin_informacion) :
                            String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.getSalario())));
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                // Clearing stores null directly, the same result as entering 0.
                if (empleado.updateSalario(activity, null)) {
                    labSalario.setText((empleado.getSalario() == null) ? getString(R.string.sin_informacion) :
                            String.format("%s%s", moneda, numeroFormato.formatoShow(empleado.getSalario())));
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labTelefono) {
            simpleTextoModal.setHint(getString(R.string.telefono));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_PHONE);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(empleado.getTelefono(), s -> {
                if (empleado.updateTelefono(activity, s)) {
                    labTelefono.setTextLink((ValidarInput.isEmpty(empleado.getTelefono())) ? getString(R.string.sin_informacion) :
                            empleado.getTelefono());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                if (empleado.updateTelefono(activity, "")) {
                    labTelefono.setText((ValidarInput.isEmpty(empleado.getTelefono())) ? getString(R.string.sin_informacion) :
                            empleado.getTelefono());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labCorreo) {
            simpleTextoModal.setHint(getString(R.string.correo));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalExtraLength));
            simpleTextoModal.show(empleado.getCorreo(), s -> {
                if (empleado.updateCorreo(activity, s)) {
                    labCorreo.setTextLink((ValidarInput.isEmpty(empleado.getCorreo())) ? getString(R.string.sin_informacion) :
                            empleado.getCorreo());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                if (empleado.updateCorreo(activity, "")) {
                    labCorreo.setText((ValidarInput.isEmpty(empleado.getCorreo())) ? getString(R.string.sin_informacion) :
                            empleado.getCorreo());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labDireccion) {
            simpleTextoModal.setHint(getString(R.string.direccion));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(empleado.getDireccion(), s -> {
                if (empleado.updateDireccion(activity, s)) {
                    labDireccion.setTextLink((ValidarInput.isEmpty(empleado.getDireccion())) ? getString(R.string.sin_informacion) :
                            empleado.getDireccion());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                if (empleado.updateDireccion(activity, "")) {
                    labDireccion.setText((ValidarInput.isEmpty(empleado.getDireccion())) ? getString(R.string.sin_informacion) :
                            empleado.getDireccion());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        } else if (id == R.id.labInfo) {
            simpleTextoModal.setHint(getString(R.string.info_adicional));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            simpleTextoModal.setLines(3);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.infoLength));
            simpleTextoModal.show(empleado.getInfo(), s -> {
                if (empleado.updateInfo(activity, s)) {
                    labInfo.setTextLink((ValidarInput.isEmpty(empleado.getInfo())) ? getString(R.string.sin_informacion) :
                            empleado.getInfo());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            }, () -> {
                if (empleado.updateInfo(activity, "")) {
                    labInfo.setText((ValidarInput.isEmpty(empleado.getInfo())) ? getString(R.string.sin_informacion) :
                            empleado.getInfo());
                } else Toast.makeText(activity, R.string.error_guardar, Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * The labels never use their clear action here, since every one of them calls hideClean during
     * setup.
     */
    @Override
    public void setOnClickTextCleanView(View view) {

    }

    @Override
    public void OnSalario(Nomina nomina) {
        // The Nomina coming from SalarioModal gets this employee attached before it is saved; on
        // success it is added to the list, which re-sorts by date.
        nomina.setEmpleado(empleado);
        if (nomina.save(activity)) {
            adaptador.add(nomina);
        } else Mensaje.alert(activity, R.string.error_guardar, null);
    }

    @Override
    public void OnSalarioRemove(Nomina nomina) {
        // The row is removed only after delete succeeds; on failure the item stays and an alert is
        // shown.
        if (nomina.delete(activity)) {
            adaptador.remove(nomina);
        } else Mensaje.alert(activity, R.string.error_guardar, null);
    }

    /**
     * Lists the employee's payroll entries newest first; each row shows the first payment of its
     * Nomina, and a click reopens that Nomina in SalarioModal.
     */
    private class Adaptador extends RecyclerView.Adapter<Adaptador.ItemViewHolder> {

        /**
         * Null until update or add runs; getItemCount treats null as an empty list.
         */
        private List<Nomina> pagos;
        private final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set in onBindViewHolder, so the clicked row yields the Nomina
                // currently bound to it.
                Nomina nomina = (Nomina) v.getTag();
                salarioModal.show(nomina, EmpleadoDetail.this);
            }
        };

        public void update(List<Nomina> pagos) {
            // A null list is ignored and keeps whatever is shown; an empty list makes the
            // labHintNomina hint visible.
            if (pagos == null) return;
            labHintNomina.setVisibility((pagos.size() == 0) ? View.VISIBLE : View.GONE);
            this.pagos = pagos;
            notifyDataSetChanged();
        }

        public void add(Nomina nomina) {
            labHintNomina.setVisibility(View.GONE);
            // add can run before update has supplied a list, so the list is created on demand.
            if (this.pagos == null) this.pagos = new ArrayList<>();
            this.pagos.add(nomina);
            // Sorts by fecha descending because compareTo is negated, so a Nomina with a later
            // date comes before an earlier one; the whole list is redrawn since the new item's
            // position is only known after sorting.
            Collections.sort(this.pagos, (nomina1, nomina2) -> nomina1.getFecha().compareTo(nomina2.getFecha()) * -1);
            notifyDataSetChanged();
        }

        public void remove(Nomina nomina) {
            // Finds the item through Nomina's equals; notifyItemRemoved lets the RecyclerView
            // update only that row.
            int pos = pagos.indexOf(nomina);
            pagos.remove(pos);
            notifyItemRemoved(pos);
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_nomina, parent, false)
            );
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            Nomina nomina = pagos.get(position);
            // Each Nomina must hold at least one TransaccionPago; only the first one's date,
            // payment method and amount are displayed.
            TransaccionPago transacion = nomina.getPagos().get(0);
            holder.labFecha.setText(fechaFormato.formatSimpleShow(transacion.getFecha()));
            holder.labFormaPago.setText((transacion.getFormaPago() == null) ?
                    holder.itemView.getContext().getString(R.string.sin_informacion) :
                    transacion.getFormaPago().getNombre());
            holder.labPago.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(transacion.getPago())));
            holder.labInfo.setText((ValidarInput.isEmpty(nomina.getInfo())) ? getString(R.string.sin_informacion) :
                    nomina.getInfo());
            // The tag carries the Nomina to the shared click listener in Adaptador.
            holder.view.setTag(nomina);
        }

        @Override
        public int getItemCount() {
            return (pagos == null) ? 0 : pagos.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private final View view;
            private final TextView labFecha;
            private final TextView labFormaPago;
            private final TextView labPago;
            private final TextView labInfo;

            public ItemViewHolder(View v) {
                super(v);
                this.view = v;
                labFecha = v.findViewById(R.id.labFecha);
                labFormaPago = v.findViewById(R.id.labFormaPago);
                labPago = v.findViewById(R.id.labPago);
                labInfo = v.findViewById(R.id.labInfo);
                // One listener is shared by all rows and attached once per holder; the row's tag
                // tells it which Nomina was clicked.
                if (Adaptador.this.onClickListener != null) v.setOnClickListener(Adaptador.this.onClickListener);
            }
        }
    }

    /**
     * Turns the employee's attendance list into calendar events, so LoadInfoTask must have stored
     * that list first.
     */
    private void loadCalendario() {
        // With no attendance the method returns before removeAllEvents, so events already on the
        // calendar stay in place.
        if (empleado.getAsistencias() == null || empleado.getAsistencias().size() == 0) return;
        Calendar calendar = Calendar.getInstance();
        // Today at the start of the day, formatted below to compare with the first attendance
        // date.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendarView.removeAllEvents();
        for (Asistencia asistencia : empleado.getAsistencias()) {
            // Each attendance becomes an Event colored by its type and carrying the Asistencia as
            // data, which onDayClick reads back.
            Integer color = colors.get(asistencia.getTipo());
            Calendar c = Calendar.getInstance();
            Date date = fechaFormato.getDateFormatoSimple(asistencia.getFecha());
            // Attendance whose date string cannot be parsed is skipped, while an unknown type
            // still gets an event with color 0.
            if (date == null) continue;
            if (color == null) color = 0;
            c.setTime(date);
            Event event = new Event(color, c.getTimeInMillis(), asistencia);
            calendarView.addEvent(event);
        }

        // Only the first entry of the list is checked against today's date; when they match,
        // today's cell and the selected cell take that attendance's color, and only if its type
        // has a color.
        if (empleado.getAsistencias().get(0).getFecha().equals(fechaFormato.getFormatoSimple(calendar))) {
            Integer color = colors.get(empleado.getAsistencias().get(0).getTipo());
            if (color != null) {
                calendarView.setCurrentDayBackgroundColor(color);
                calendarView.setCurrentSelectedDayBackgroundColor(color);
            }
        }
    }

    @Override
    public void onDayClick(Date dateClicked) {
        // The clicked day and today, with its time zeroed, are both formatted with
        // getFormatoSimple, the same string form the Asistencia dates use.
        calendar.setTime(dateClicked);
        Calendar hoy = Calendar.getInstance();
        hoy.set(Calendar.HOUR_OF_DAY, 0);
        hoy.set(Calendar.MINUTE, 0);
        hoy.set(Calendar.SECOND, 0);
        String fecha = fechaFormato.getFormatoSimple(calendar);
        String fechaHoy = fechaFormato.getFormatoSimple(hoy);

        // Days after today are rejected: the selection turns gray and an alert is shown. The two
        // getFormatoSimple strings are compared with compareTo.
        if (fecha.compareTo(fechaHoy) > 0) {
            calendarView.setCurrentSelectedDayBackgroundColor(ContextCompat.getColor(activity, R.color.colorGris));
            Mensaje.alert(activity, R.string.fecha_menor, null);
            return;
        }

        List<Event> events = calendarView.getEvents(dateClicked);
        // Only the first event of the day is used; its data is the Asistencia placed by
        // loadCalendario or by an earlier onAsistenciaDone.
        Event event = (events == null || events.size() == 0) ? null : events.get(0);
        Asistencia asistencia = (event == null) ? null : (Asistencia) event.getData();
        if (asistencia == null) {
            // An empty day gets an unsaved Asistencia with id -1, the clicked date, this employee,
            // type 10 and empty text; the id -1 is what the next check uses to show gray.
            asistencia = new Asistencia(-1, fecha, empleado.getId(), 10, "");
        }

        if (asistencia.getId() == -1) {
            calendarView.setCurrentSelectedDayBackgroundColor(ContextCompat.getColor(activity, R.color.colorGris));
        } else {
            Integer color = colors.get(asistencia.getTipo());
            if (color == null) color = 0;
            calendarView.setCurrentSelectedDayBackgroundColor(color);
        }

        // Copied into an effectively final local so the anonymous callbacks can reference it.
        Event finalEvent = event;
        asistenciaAddModal.show(fecha, asistencia, new AsistenciaAddModal.OnAsistenciaResult() {
            @Override
            public void onAsistenciaDone(Asistencia asistencia) {
                // The saved attendance replaces the day's old event, so this path never leaves two
                // events on one day; today's cell is also recolored when the saved date is today.
                Integer color = colors.get(asistencia.getTipo());
                if (color == null) color = 0;
                if (finalEvent == null) {
                    calendarView.addEvent(new Event(color, dateClicked.getTime(), asistencia));
                } else {
                    calendarView.removeEvent(finalEvent);
                    calendarView.addEvent(new Event(color, dateClicked.getTime(), asistencia));
                }
                calendarView.setCurrentSelectedDayBackgroundColor(color);
                if (asistencia.getFecha().equals(fechaHoy)) calendarView.setCurrentDayBackgroundColor(color);
            }

            @Override
            public void onAsistenciaDelete(Asistencia asistencia) {
                // Removes the event that existed when the modal opened and grays the selection,
                // and also today's cell when the deleted day was today.
                calendarView.removeEvent(finalEvent);
                calendarView.setCurrentSelectedDayBackgroundColor(ContextCompat.getColor(activity, R.color.colorGris));
                if(fecha.equals(fechaHoy)) calendarView.setCurrentDayBackgroundColor(ContextCompat.getColor
                        (activity, R.color.colorGris));
            }
        });
    }

    @Override
    public void onMonthScroll(Date firstDayOfNewMonth) {
        // Also overwrites the shared calendar field, then relabels: a first day in March shows the
        // March name from meses followed by its year.
        calendar.setTime(firstDayOfNewMonth);
        labMes.setText(String.format("%s  %s", meses[calendar.get(Calendar.MONTH)], calendar.get(Calendar.YEAR)));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAddSalario) {
            // SalarioModal receives the employee's salary, null when none is set, and this
            // fragment as the callback that gets OnSalario or OnSalarioRemove.
            if(empleado.getSalario() == null) {
                salarioModal.show(null, this);
            } else {
                salarioModal.show(empleado.getSalario(), this);
            }
        } else if (v.getId() == R.id.btnNext) calendarView.scrollRight();
        else if (v.getId() == R.id.btnBack) calendarView.scrollLeft();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Icon-only item with an empty title, always shown in the action bar.
        menu.add(Menu.NONE, DELETE_MENU, 0, "")
                .setIcon(R.drawable.delete_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == DELETE_MENU) {
            Mensaje.confirm(activity, null, getString(R.string.eliminar_elemento), (dialog, which) -> {
                dialog.dismiss();
                // Tries delete first and falls back to deshabilitar only when delete returns
                // false; on either success the result is set to OK and the activity closes.
                if (empleado.delete(activity) || empleado.deshabilitar(activity)) {
                    onBackPressed();
                    activity.finish();
                } else Mensaje.alert(activity, R.string.error_guardar, null);
            }, null);
            return true;
        } else if (id == android.R.id.home) {
            //presiona boton atras
            onBackPressed();
            activity.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        //resultado actividad
        activity.setResult(Activity.RESULT_OK);
    }

    /**
     * Loads attendance and payroll for the employee in the background; onPause cancels it and
     * onResume may start a new one.
     */
    class LoadInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground and puts the indicator into its
            // loading state.
            indicadorLoadView.load();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Both lists are stored on the shared Empleado from the worker thread, and the UI
            // reads them only in onPostExecute, after this returns.
            EmpleadoController controller = new EmpleadoController(activity);
            //asistencias y nomina
            empleado.setAsistencias(controller.getAsistencias(empleado.getId()));
            empleado.setNominas(controller.getNomina(empleado.getId()));
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A cancelled AsyncTask never calls onPostExecute, so the calendar and list stay
            // unfilled until a later task finishes.
            indicadorLoadView.finishLoad();
            indicadorLoadView.setVisibility(View.GONE);
            loadCalendario();
            adaptador.update(empleado.getNominas());
        }
    }
}
