/*
 * Shows the income, expenses and transactions of one day. When the view is created, and again
 * whenever a date is picked, a background LoadInfoTask asks ReporteController for that day's
 * items. updateUI then sorts the items into five horizontal lists by indicador and tipo, and sums
 * the paid amounts into an income row, an expense row, and totals and balance labels. Only the
 * task held in loadInfoTask counts: a new one cancels the old one, and onPause cancels it. The
 * options menu opens a date picker limited to the last 24 months, and exports the shown figures to
 * PDF once storage write permission is granted.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.adapter.HorizontalSimpleAdapter;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.ItemDiaInfo;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public class DiaReporte extends Fragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Built once in onCreateView with today's date and fixed minimum and maximum dates; shown
     * again each time the date menu item is tapped.
     */
    private DatePickerDialog datePickerDialog;

    /**
     * Used both as the menu item id and as its order. Since a lower order sorts first, the PDF
     * item (300) comes before the date item (400) in the action bar.
     */
    private final int FECHA_MENU = 400;
    private final int PDF_MENU = 300;

    private TextView labFecha, labIngreso, labEgreso, labBalance, labHintVentas,
                     labHintCompras, labHintExtra, labHintPagos, labHintPrestamos;

    /**
     * Shows progress while a load runs. onResume reads its loading state to tell whether a load
     * was cut off by onPause.
     */
    private IndicadorLoadView indicadorLoadView;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private ReporteController reporteController;
    private HorizontalSimpleAdapter ingresosAdapter, egresosAdapter;
    /**
     * One adapter per transaction list. createPDF reads the item lists of all of them except
     * prestamoAdapter.
     */
    private Adaptador extraAdapter, ventasAdapter, comprasAdapter, pagosAdapter, prestamoAdapter;
    /**
     * The only load that should deliver results. It is replaced on each new date, and cancelled
     * and set to null in onPause.
     */
    private LoadInfoTask loadInfoTask;

    /**
     * Currency prefix put in front of every formatted amount, in the labels and in the list rows.
     */
    private String moneda;
    /**
     * Host activity, set in onAttach and cleared in onDetach. Dialogs, formatters, adapters and
     * the controller all use it as their context.
     */
    private Activity activity;

    public DiaReporte() { }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The fragment needs an Activity, not just a Context, both for finish() on the home
            // button and for the DetailActivity cast in onCreateView.
            activity = (Activity) context;
        } catch (ClassCastException e) { throw new ClassCastException(); }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so the fragment receives onCreateOptionsMenu and onOptionsItemSelected for its
        // date and PDF actions.
        setHasOptionsMenu(true);
        // Assumes the host is a DetailActivity. Any other host makes this cast throw.
        ActionBar ab = ((DetailActivity)activity).getSupportActionBar();

        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.reporte);
            ab.setSubtitle(R.string.transaccion_dia);
        }

        reporteController = new ReporteController(activity);

        Calendar date = Calendar.getInstance();
        // Calendar.MONTH is zero-based, and DatePickerDialog expects the same, so today is
        // preselected without adjustment.
        datePickerDialog = new DatePickerDialog(activity, this,
                date.get(Calendar.YEAR),
                date.get(Calendar.MONTH),
                date.get(Calendar.DATE)
        );

        // Moves the maximum to the last millisecond of today, so today itself stays selectable.
        // For example, a 10:15 call becomes 23:59:59.999 of the same day.
        date.set(Calendar.HOUR_OF_DAY, date.getMaximum(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, date.getMaximum(Calendar.MINUTE));
        date.set(Calendar.SECOND, date.getMaximum(Calendar.SECOND));
        date.set(Calendar.MILLISECOND, date.getMaximum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMaxDate(date.getTimeInMillis());

        // The minimum is the first millisecond of the same day 24 months back. Called on a given
        // day, the picker then allows dates from the start of that day two years earlier up to the
        // end of today.
        date.add(Calendar.MONTH, -24);
        date.set(Calendar.HOUR_OF_DAY, date.getMinimum(Calendar.HOUR_OF_DAY));
        date.set(Calendar.MINUTE, date.getMinimum(Calendar.MINUTE));
        date.set(Calendar.SECOND, date.getMinimum(Calendar.SECOND));
        date.set(Calendar.MILLISECOND, date.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(date.getTimeInMillis());

        fechaFormato = FechaFormato.getInstance();
        // The number format and currency are read once per view creation. Changes to them show
        // only after the view is rebuilt.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);

        return inflater.inflate(R.layout.fragment_reporte_dia, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        labFecha = view.findViewById(R.id.labFecha);
        labIngreso = view.findViewById(R.id.labIngreso);
        labEgreso = view.findViewById(R.id.labEgreso);
        labBalance = view.findViewById(R.id.labBalance);
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);

        labHintCompras = view.findViewById(R.id.labHintCompras);
        labHintVentas = view.findViewById(R.id.labHintVentas);
        labHintExtra = view.findViewById(R.id.labHintExtra);
        labHintPagos = view.findViewById(R.id.labHintPagos);
        labHintPrestamos = view.findViewById(R.id.labHintPrestamo);

        RecyclerView listVentas = view.findViewById(R.id.listVenta);
        RecyclerView listCompras = view.findViewById(R.id.listCompra);
        RecyclerView listExtra = view.findViewById(R.id.listExtra);
        RecyclerView listPagos = view.findViewById(R.id.listPagos);
        RecyclerView listPrestamo = view.findViewById(R.id.listPrestamo);

        // Every list scrolls horizontally. The five transaction lists use the inner Adaptador,
        // while the income and expense rows use HorizontalSimpleAdapter.
        listVentas.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));
        listCompras.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));
        listExtra.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));
        listPagos.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));
        listPrestamo.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));

        ventasAdapter = new Adaptador();
        comprasAdapter = new Adaptador();
        extraAdapter = new Adaptador();
        pagosAdapter = new Adaptador();
        prestamoAdapter = new Adaptador();

        listVentas.setAdapter(ventasAdapter);
        listCompras.setAdapter(comprasAdapter);
        listExtra.setAdapter(extraAdapter);
        listPagos.setAdapter(pagosAdapter);
        listPrestamo.setAdapter(prestamoAdapter);

        RecyclerView listIngreso = view.findViewById(R.id.listIngreso);
        RecyclerView listEgreso = view.findViewById(R.id.listEgreso);

        listIngreso.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));
        listEgreso.setLayoutManager(new LinearLayoutManager((Context) activity, LinearLayoutManager.HORIZONTAL, false));

        ingresosAdapter = new HorizontalSimpleAdapter();
        egresosAdapter = new HorizontalSimpleAdapter();

        listIngreso.setAdapter(ingresosAdapter);
        listEgreso.setAdapter(egresosAdapter);

        // The first load always covers the current day, formatted the same way onDateSet formats a
        // picked date.
        loadInfoTask = new LoadInfoTask(fechaFormato.getFormatoSimple(Calendar.getInstance()));
        loadInfoTask.execute();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Reacts only while the picker's view is on screen, so a callback that arrives when the
        // picker is not shown does not start a load.
        if(view.isShown()) {
            // The month from the picker is zero-based, as GregorianCalendar expects, so it is
            // passed through unchanged.
            String fechaS = fechaFormato.getFormatoSimple(new GregorianCalendar(year, month, dayOfMonth));
            if(loadInfoTask != null) {
                // Cancelling first keeps a slower, older load from overwriting the newly picked
                // day. A cancelled AsyncTask does not reach onPostExecute.
                loadInfoTask.cancel(true);
            }
            loadInfoTask = new LoadInfoTask(fechaS);
            loadInfoTask.execute();
        }
    }

    @Override
    public void onPause() {
        // Cancels any load still running when the fragment leaves the foreground. Setting the
        // field to null is what lets onResume notice the interruption.
        if(loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A load cancelled in onPause never called finishLoad, so the indicator still reports
        // loading, and a new load for the current day is started.
        if(loadInfoTask == null && indicadorLoadView.isLoading()) {
            loadInfoTask = new LoadInfoTask(fechaFormato.getFormatoSimple(Calendar.getInstance()));
            loadInfoTask.execute();
        }
    }

    /**
     * Runs the controller query off the main thread. The date string it was created with is the
     * one passed to updateUI, so the label matches the data.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<ItemDiaInfo>> {

        private final String fecha;

        LoadInfoTask(String fecha) {
            this.fecha = fecha;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, so the indicator is already showing
            // while the query is in progress.
            indicadorLoadView.load();
        }

        @Override
        protected List<ItemDiaInfo> doInBackground(Void... args) {
            return reporteController.getItemsDiaInfo(fecha);
        }

        @Override
        protected void onPostExecute(List<ItemDiaInfo> items) {
            // The indicator is hidden after the first completed load and is not made visible again
            // by later loads in this code.
            indicadorLoadView.finishLoad();
            indicadorLoadView.setVisibility(View.GONE);

            updateUI(fecha, items);
        }
    }

    /**
     * Walks the items once, adding each to the display lists and to amount accumulators, then
     * fills the income and expense rows, the three total labels, the five lists and their
     * empty-state hints.
     */
    private void updateUI(String fecha, List<ItemDiaInfo> items) {
        fecha = fechaFormato.formatSimpleShow(fecha);
        // Shows only the first ten characters of the formatted date. If formatting returns null,
        // "..." is shown instead.
        labFecha.setText(fecha == null ? "..." : fecha.substring(0, 10));

        List<ItemDiaInfo> ingresos = new ArrayList<>();
        List<ItemDiaInfo> egresos = new ArrayList<>();

        List<ItemDiaInfo> ventas = new ArrayList<>();
        List<ItemDiaInfo> compras = new ArrayList<>();
        List<ItemDiaInfo> extras = new ArrayList<>();
        List<ItemDiaInfo> pagos = new ArrayList<>();
        List<ItemDiaInfo> prestamos = new ArrayList<>();


        double ventasPagadas = 0;

        double comprasPagadas = 0;

        double gastosPagadas = 0;

        double ingresosPagadas = 0;

        double salarios = 0;

        double prestamosAdeudo = 0;
        double prestamosPagados = 0;

        double pagosVenta = 0;
        double pagosCompras = 0;
        double pagosGastos = 0;
        double pagoIngreso = 0;

        // With a null result every list stays empty and every amount stays 0, so the screen shows
        // zeros and all hints.
        if(items != null) {
            for(ItemDiaInfo item : items) {
                // indicador 200 marks payments; any other value is a transaction of the day
                if(item.indicador == 200) {
                    pagos.add(item);
                    switch (item.tipo) {
                        case 10:
                            ingresos.add(item);
                            pagosVenta += item.total;
                            break;

                        case 20:
                            egresos.add(item);
                            pagosCompras += item.total;
                            break;

                        case 30:
                            ingresos.add(item);
                            pagoIngreso += item.total;
                            break;

                        case 40:
                            egresos.add(item);
                            pagosGastos += item.total;
                            break;

                        case 50:
                            egresos.add(item);
                            salarios += item.total;
                            break;

                        case 60:
                        case 70:
                            // Payments on loans carry a sign. A positive total counts as money
                            // received. A zero or negative one is stored as its absolute value and
                            // counted as an expense. For example, -150 adds 150 to
                            // prestamosAdeudo. The item's own total is overwritten, so the
                            // payments list also shows it without a sign.
                            if(item.total > 0) {
                                item.total = java.lang.Math.abs(item.total);
                                ingresos.add(item);
                                prestamosPagados += item.total;
                            }
                            else {
                                item.total = java.lang.Math.abs(item.total);
                                egresos.add(item);
                                prestamosAdeudo += item.total;
                            }
                            break;

                    }
                }
                else {
                    switch (item.tipo) {
                        case 10:
                            ventas.add(item);
                            // Only status 100 counts toward the paid totals. Items with other
                            // statuses still appear in their list, but add nothing to income or
                            // expense.
                            if(item.status == 100) {
                                ingresos.add(item);
                                ventasPagadas += item.total;
                            }
                            break;

                        case 20:
                            compras.add(item);
                            if(item.status == 100) {
                                egresos.add(item);
                                comprasPagadas += item.total;
                            }
                            break;

                        case 30:
                            extras.add(item);
                            if(item.status == 100) {
                                ingresos.add(item);
                                ingresosPagadas += item.total;
                            }
                            break;

                        case 40:
                            extras.add(item);
                            if(item.status == 100) {
                                egresos.add(item);
                                gastosPagadas += item.total;
                            }
                            break;

                        // Tipo 50 adds to salarios whatever its status, unlike tipos 10 to 40,
                        // which need status 100.
                        case 50:
                            extras.add(item);
                            salarios += item.total;
                            break;

                        // Loan transactions are added at their full total, whatever their status:
                        // tipo 60 as an expense and tipo 70 as income.
                        case 60:
                            prestamos.add(item);
                            prestamosAdeudo += item.total;
                            break;

                        case 70:
                            prestamos.add(item);
                            prestamosPagados += item.total;
                            break;

                    }
                }
            }
        }

        // The order of these five entries matters, because createPDF reads positions 0 to 3 by
        // index. The loan entry at position 4 is not exported.
        List<HorizontalSimpleAdapter.Item> itemsIngreso = new ArrayList<>();
        String tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(ventasPagadas));
        itemsIngreso.add(new HorizontalSimpleAdapter.Item(R.string.ventas_pagadas, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(pagosVenta));
        itemsIngreso.add(new HorizontalSimpleAdapter.Item(R.string.pagos_ventas, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(ingresosPagadas));
        itemsIngreso.add(new HorizontalSimpleAdapter.Item(R.string.ingresos_pagados, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(pagoIngreso));
        itemsIngreso.add(new HorizontalSimpleAdapter.Item(R.string.pagos_ingresos, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(prestamosPagados));
        itemsIngreso.add(new HorizontalSimpleAdapter.Item(R.string.prestamo, tmpString));

        ingresosAdapter.update(itemsIngreso);

        // createPDF reads positions 0 to 4 of this row by index, so the loan entry at the end is
        // not exported. Reordering the entries changes which value lands in each PDF field.
        List<HorizontalSimpleAdapter.Item> itemsEgreso = new ArrayList<>();
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(comprasPagadas));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.compras_pagadas, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(pagosCompras));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.pagos_compras, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(gastosPagadas));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.gastos_pagados, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(pagosGastos));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.pagos_gastos, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(salarios));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.salario, tmpString));
        tmpString = String.format("%s%s", moneda, numeroFormato.formatoShow(prestamosAdeudo));
        itemsEgreso.add(new HorizontalSimpleAdapter.Item(R.string.prestamo, tmpString));

        egresosAdapter.update(itemsEgreso);

        // For example, ventasPagadas 100, pagosVenta 50 and prestamosPagados 20 give an income of
        // 170. With comprasPagadas 80 as the only expense, the balance shows 90.
        double totalIngreso = ventasPagadas + ingresosPagadas + pagosVenta + pagoIngreso + prestamosPagados;
        double totalEgreso = comprasPagadas + gastosPagadas + pagosCompras + pagosGastos + salarios + prestamosAdeudo;

        labIngreso.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(totalIngreso)));
        labEgreso.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(totalEgreso)));
        labBalance.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(totalIngreso - totalEgreso)));

        // Each update sorts the list in place before it is shown. The lists built here are handed
        // over to the adapters, which keep them.
        ventasAdapter.update(ventas);
        comprasAdapter.update(compras);
        extraAdapter.update(extras);
        pagosAdapter.update(pagos);
        prestamoAdapter.update(prestamos);

        // Each hint is visible only when its list is empty.
        labHintVentas.setVisibility(ventas.size() > 0 ? View.GONE : View.VISIBLE);
        labHintCompras.setVisibility(compras.size() > 0 ? View.GONE : View.VISIBLE);
        labHintExtra.setVisibility(extras.size() > 0 ? View.GONE : View.VISIBLE);
        labHintPagos.setVisibility(pagos.size() > 0 ? View.GONE : View.VISIBLE);
        labHintPrestamos.setVisibility(prestamos.size() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The items have empty titles and rely on their icons. SHOW_AS_ACTION_ALWAYS keeps both on
        // the action bar instead of in the overflow menu.
        menu.add(Menu.NONE, FECHA_MENU, FECHA_MENU, "").setIcon(R.drawable.fecha_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, PDF_MENU, PDF_MENU, "").setIcon(R.drawable.pdf_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item_m) {
        switch (item_m.getItemId()){
            case FECHA_MENU:{
                datePickerDialog.show();
                break;
            }

            case PDF_MENU: {
                // The PDF is written only once the storage write permission is held. Otherwise the
                // permission is requested with code 8787, and onRequestPermissionsResult continues
                // the export if it is granted.
                if(ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                    return true;
                } else createPDF();
                break;
            }

            // The up arrow closes the whole host activity instead of popping a back stack.
            case android.R.id.home: {
                activity.finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item_m);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only one permission is requested under 8787, so only the first result is checked. A
        // denial, or an empty result from an interrupted request, does nothing.
        if(requestCode == 8787) {
            if(grantResults.length > 0) {
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createPDF();
                }
            }
        }
    }

    private void createPDF() {
        // Reads positions 0 to 4 of the ingresos and egresos adapters and the label texts, so it
        // relies on updateUI having run at least once; before the first load the adapter lists are
        // null and an alert shows instead.
        if (ingresosAdapter.items == null) {
            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            return;
        }
        new FileModal(activity, false).show(activity, 20,
                new PDFManager(activity).transaccionesPorDia(labFecha.getText().toString(),
                    ventasAdapter.items, comprasAdapter.items, pagosAdapter.items, extraAdapter.items,
                    labBalance.getText().toString(), ingresosAdapter.items.get(0).value, ingresosAdapter.items.get(1).value,
                    ingresosAdapter.items.get(2).value, ingresosAdapter.items.get(3).value, labIngreso.getText().toString(),
                    egresosAdapter.items.get(0).value, egresosAdapter.items.get(1).value, egresosAdapter.items.get(2).value,
                    egresosAdapter.items.get(3).value, egresosAdapter.items.get(4).value, labEgreso.getText().toString()
                ),
                String.format("%s: %s", getString(R.string.formato_pdf), getString(R.string.transaccion_dia))
        );
    }

    /**
     * Shows the transactions or payments of one category. The list is set by update, and each
     * row's label, colors and icons depend on indicador, status and tipo.
     */
    private class Adaptador extends RecyclerView.Adapter<Adaptador.ItemHolder> {

        private List<ItemDiaInfo> items;

        /**
         * Keeps a reference to the given list and sorts it by hora in descending string order, so
         * lexically greater times are listed first. A null list or a null hora would throw here.
         */
        private void update(List<ItemDiaInfo> items) {
            this.items = items;

            Collections.sort(items, (o1, o2) -> {
                int comp = o1.hora.compareTo(o2.hora);

                // Negating the comparison turns the natural ascending order into descending, while
                // keeping equal times at 0.
                return comp * -1;
            });

            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.item_reporte_dia_info, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            ItemDiaInfo item = items.get(position);

            // Rows with indicador 100 get a label from their status. Any other indicador, such as
            // the 200 used for payments, gets a label from its tipo instead.
            switch (item.indicador) {
                case 100:
                    switch (item.status) {
                        case 100:
                            holder.labStatus.setText(R.string.pagado);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextMorado)
                            );
                            break;

                        case 200:
                            // For loans (tipo 60 or 70), status 200 reads as active and status 300
                            // as paid. For other types, the same statuses read as credit and
                            // credit paid.
                            holder.labStatus.setText(
                                    item.tipo == 60 || item.tipo == 70 ?
                                            R.string.activo : R.string.credito
                            );
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextNaranja)
                            );
                            break;

                        case 300:
                            holder.labStatus.setText(item.tipo == 60 || item.tipo == 70 ? R.string.pagado : R.string.credito_pagado);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextMorado)
                            );
                            break;

                        case 900:
                            holder.labStatus.setText(R.string.eliminado);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextRojo)
                            );
                            break;
                    }
                    break;

                default:
                    switch (item.tipo) {
                        case 10:
                            holder.labStatus.setText(R.string.venta);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextGris)
                            );
                            break;

                        case 20:
                            holder.labStatus.setText(R.string.compra);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextGris)
                            );
                            break;

                        case 30:
                            holder.labStatus.setText(R.string.ingreso);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextGris)
                            );
                            break;

                        case 40:
                            holder.labStatus.setText(R.string.gasto);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextGris)
                            );
                            break;

                        case 60:
                        case 70:
                            holder.labStatus.setText(R.string.prestamo);
                            holder.labStatus.setTextColor(
                                    ContextCompat.getColor(activity, R.color.colorTextGris)
                            );
                            break;

                    }
                    break;
            }

            // Loan rows keep the entity view's space but hide it with INVISIBLE, so the row layout
            // does not shift.
            holder.labEntidad.setVisibility(
                item.tipo == 60 || item.tipo == 70 ?
                        View.INVISIBLE : View.VISIBLE
            );

            holder.labFolio.setText(item.folio);
            // Shows the part of hora from the twelfth character on, which requires hora to have at
            // least 11 characters.
            holder.labHora.setText(item.hora.substring(11));

            // Every branch below sets the folio drawable and color again, because recycled holders
            // would otherwise keep the styling of a previous row of another tipo.
            if(item.tipo == 30 || item.tipo == 40) {
                holder.labFolio.setCompoundDrawablesWithIntrinsicBounds(
                        item.tipo == 30 ? R.drawable.baseline_trending_up_black_18 :
                                R.drawable.baseline_trending_down_black_18,
                        0, 0, 0);
                holder.labFolio.setTextColor(
                        ContextCompat.getColor(activity, item.tipo == 30 ? R.color.colorTextVerde : R.color.colorTextRojo)
                );
                holder.labEntidad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_category_black_18, 0, 0, 0);
            } else {
                if(item.tipo == 50) {
                    holder.labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_trending_down_black_18, 0, 0, 0);
                    holder.labFolio.setTextColor(
                            ContextCompat.getColor(activity, R.color.colorTextRojo)
                    );
                    holder.labEntidad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twotone_perm_identity_black_18, 0, 0, 0);
                }
                else if(item.tipo == 60 || item.tipo == 70) {
                    holder.labEntidad.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.labFolio.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

                    holder.labFolio.setTextColor(
                            ContextCompat.getColor(activity, R.color.colorTextGris)
                    );

                    holder.labFolio.setTextColor(
                            ContextCompat.getColor(activity, R.color.colorTextGris)
                    );
                }
                else {
                    holder.labFolio.setTextColor(
                            ContextCompat.getColor(activity, R.color.colorTextGris)
                    );
                    holder.labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_description_black_18, 0, 0, 0);
                    holder.labEntidad.setCompoundDrawablesWithIntrinsicBounds(R.drawable.twotone_perm_identity_black_18, 0, 0, 0);
                }
            }

            holder.labEntidad.setText(ValidarInput.isEmpty(item.entidad) ?
                    getString(R.string.sin_informacion) : item.entidad
            );

            holder.labFormaPago.setText(ValidarInput.isEmpty(item.formasPago) ?
                    getString(R.string.sin_informacion) : item.formasPago
            );

            // Ganancia appears only for indicador 100 rows of tipo 10, 60 or 70. Tipo 10 gets the
            // check string as prefix, and loans get the suma string. All other rows hide the view,
            // so a recycled holder does not show an old value.
            if(item.tipo == 10 || item.tipo == 60 || item.tipo == 70) {
                if(item.indicador == 100) {
                    holder.labGanancia.setVisibility(View.VISIBLE);
                    holder.labGanancia.setText(
                            String.format("%s%s%s", item.tipo == 10 ? getString(R.string.check) : getString(R.string.suma),
                                    moneda, numeroFormato.formatoShow(item.ganancia)
                            )
                    );
                } else holder.labGanancia.setVisibility(View.GONE);
            } else holder.labGanancia.setVisibility(View.GONE);

            holder.labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.total)));
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until update has been called, since items starts out null.
            return items == null ? 0 : items.size();
        }

        /**
         * Looks up the seven row views once per holder, so binding only sets their text and style.
         */
        private class ItemHolder extends RecyclerView.ViewHolder {
            private final TextView labStatus, labFolio, labHora, labEntidad, labFormaPago,
                                    labTotal, labGanancia;

            public ItemHolder(View itemView) {
                super(itemView);

                labStatus = itemView.findViewById(R.id.labStatus);
                labFolio = itemView.findViewById(R.id.labFolio);
                labHora = itemView.findViewById(R.id.labHora);
                labEntidad = itemView.findViewById(R.id.labEntidad);
                labFormaPago = itemView.findViewById(R.id.labFormaPago);
                labTotal = itemView.findViewById(R.id.labTotal);
                labGanancia = itemView.findViewById(R.id.labGanancia);
            }
        }
    }
}
