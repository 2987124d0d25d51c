/*
 * Shows a transaction balance report for a date interval chosen in IntervaloModal, and can export
 * it as a PDF. loadInfo runs ReporteController.getTransaccionesResumenFinal off the UI thread. It
 * folds the returned summary entries into six ItemResumen rows for the Adaptador grid and fills
 * the income, expense, balance and carried-balance labels. The date menu item opens the modal,
 * whose selection callback reloads; the PDF menu item checks storage permission, then createPDF
 * reads the adapter rows and the label texts. Fields set in onCreateView must exist before
 * onViewCreated calls loadInfo, and activity is held only between onAttach and onDetach.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.Manifest;
import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modelo.controllers.ReporteController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionResumen;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionResumenFinal;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.view.IndicadorLoadView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BalanceReporte extends Fragment implements IntervaloModal.OnSelectIntervaloListener
{
    /**
     * Host activity, set in onAttach and cleared in onDetach; the UI code uses it as Context and
     * for the action bar.
     */
    private Activity activity;
    private IndicadorLoadView indicadorLoadView;
    private Adaptador adaptador;
    private ReporteController reporteController;
    private TextView labFecha, labIngresos, labEgresos, labBalance, labBalanceParcial, labNext, labBack;
    private NumeroFormato numeroFormato;
    private FechaFormato fechaFormato;
    private String moneda;
    private IntervaloModal intervaloModal;

    /**
     * Used both as menu item ids and as ordering keys; since 300 sorts before 400, the PDF icon is
     * placed ahead of the date icon.
     */
    private final int FECHA_MENU = 400, PDF_MENU = 300;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The hosting context must be an Activity; onCreateView further casts it to
        // DetailActivity.
        try
        {
            activity = (Activity)context;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so the fragment holds no activity after detaching; onPostExecute checks isAdded
        // before it uses activity.
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);

        // Requires the host to be DetailActivity, otherwise this cast throws.
        ActionBar actionBar = ((DetailActivity) activity).getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.reporte);
            actionBar.setSubtitle(R.string.resumen_transacciones);
        }

        fechaFormato = FechaFormato.getInstance();

        // Number format and currency symbol are read once per view creation, so a settings change
        // shows up only when the view is rebuilt.
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        moneda = AppConfig.getMoneda(activity);
        reporteController = new ReporteController(activity);

        // The modal holds the interval that loadInfo reads on every load, so it has to be created
        // here, before onViewCreated calls loadInfo.
        intervaloModal = new IntervaloModal(activity);
        intervaloModal.setLimitTime(-24);

        return inflater.inflate(R.layout.fragment_balance_reporte, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        labFecha = view.findViewById(R.id.labFecha);
        GridView gridView = view.findViewById(R.id.gridView);

        // The adapter starts with no rows, so the grid is empty until loadInfo delivers data.
        gridView.setAdapter(adaptador = new Adaptador());

        labIngresos = view.findViewById(R.id.labIngresosTotal);
        labEgresos  = view.findViewById(R.id.labEgresosTotal);
        labBalance  = view.findViewById(R.id.labBalanceTotal);
        labBalanceParcial = view.findViewById(R.id.labBalance);
        labNext = view.findViewById(R.id.labSaldoPosterior);
        labBack = view.findViewById(R.id.labSaldoAnterior);

        // First load, for the interval the modal starts with; later loads come from
        // selectIntervaloListener.
        loadInfo();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Titles are empty, so both items show as icons only, always in the action bar.
        menu.add(0, FECHA_MENU, FECHA_MENU, "").setIcon(R.drawable.fecha_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, PDF_MENU, PDF_MENU, "").setIcon(R.drawable.pdf_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow closes the whole activity rather than popping a back stack.
            case android.R.id.home :
                activity.finish();
                return true;

            case FECHA_MENU :
                intervaloModal.show(this);
                break;

            case PDF_MENU :
                // Without write permission the request is sent, and the PDF is built later in
                // onRequestPermissionsResult under the same code 8787.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                    return true;
                }
                createPDF();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void createPDF()
    {
        // This reads rows 0..5 by index; before loadInfo has filled the adapter, or after the load
        // failed, there are none and an alert shows instead. Note that PDF fields take row 5
        // before row 4, and rows 1-3 pass no ep.
        final List<ItemResumen> items = adaptador.items;
        if (items == null)
        {
            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
            return;
        }
        FileModal fileModal = new FileModal(activity, false);
        // Label texts are copied as displayed, so the PDF carries the same formatted amounts and
        // currency as the screen.
        fileModal.show(activity, 20, new PDFManager(activity).transaccionesBalance(labFecha.getText().toString(),
                labBalance.getText().toString(),
                labIngresos.getText().toString(),
                labEgresos.getText().toString(),
                labBack.getText().toString(),
                labNext.getText().toString(),
                items.get(0).cp, items.get(0).tp, items.get(0).ep, items.get(0).cc, items.get(0).tc, items.get(0).ec,
                items.get(1).cp, items.get(1).tp, items.get(1).cc, items.get(1).tc, items.get(1).ec,
                items.get(2).cp, items.get(2).tp, items.get(2).cc, items.get(2).tc, items.get(2).ec,
                items.get(3).cp, items.get(3).tp, items.get(3).cc, items.get(3).tc, items.get(3).ec,
                items.get(5).cp, items.get(5).tp, items.get(4).cp, items.get(4).tp, items.get(4).ep),
                String.format("%s: %s", getString(R.string.formato_pdf), getString(R.string.resumen_transacciones)));
    }

    //zona permiso
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only a grant for the matching code builds the PDF; a denial or an empty result does
        // nothing.
        if (requestCode == 8787 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            createPDF();
        }
    }

    /**
     * Each call starts a new AsyncTask. It reads the interval and shows the loader on the UI
     * thread, queries in the background, then fills rows and labels back on the UI thread.
     */
    public void loadInfo()
    {
        new AsyncTask<Void, Void, TransaccionResumenFinal>()
        {
            private Calendar fechaInicial, fechaFinal;

            @Override
            protected void onPreExecute()
            {
                // Captured here on the UI thread, so the query uses exactly the dates written into
                // labFecha below.
                fechaInicial = intervaloModal.getFechaInicial();
                fechaFinal = intervaloModal.getFechaFinal();

                indicadorLoadView.load();

                labFecha.setText(String.format("%s - %s", fechaFormato.getFormatDate(fechaInicial), fechaFormato.getFormatDate(fechaFinal)));
            }

            @Override
            protected TransaccionResumenFinal doInBackground(Void... params)
            {
                // The controller gets plain date strings from getFormatDateSimple, while the label
                // uses getFormatDate.
                return reporteController.getTransaccionesResumenFinal(fechaFormato.getFormatDateSimple(fechaInicial), fechaFormato.getFormatDateSimple(fechaFinal));
            }

            @Override
            protected void onPostExecute(TransaccionResumenFinal tr)
            {
                // The screen may be gone (turned or closed) by now; then nothing is shown.
                if (!isAdded()) return;
                indicadorLoadView.finishLoad();

                // A null result or a null list counts as a failed load; the loader then stays
                // visible with an error text.
                if (tr != null && tr.items != null)
                {
                    indicadorLoadView.setVisibility(View.GONE);
                    // Indices 0 to 10 are read, so the list must hold at least eleven entries.
                    // Entries pair up as 0-1, 2-3, 4-5 and 6-7, with the even entry in the paid
                    // column and the odd one in the credit column of grid rows 0 to 3.
                    List<TransaccionResumen> list = tr.items;
                    List<ItemResumen> items = new ArrayList<>();
                    // Only the first row takes extra2 of entry 1; it becomes ex2 and feeds the
                    // combined profit label of grid row 0.
                    items.add(new ItemResumen(list.get(0).num, list.get(0).total, list.get(0).extra,
                                              list.get(1).num, list.get(1).total, list.get(1).extra, list.get(1).extra2));

                    items.add(new ItemResumen(list.get(2).num, list.get(2).total, list.get(2).extra,
                                              list.get(3).num, list.get(3).total, list.get(3).extra));

                    items.add(new ItemResumen(list.get(4).num, list.get(4).total, list.get(4).extra,
                                              list.get(5).num, list.get(5).total, list.get(5).extra));

                    items.add(new ItemResumen(list.get(6).num, list.get(6).total, list.get(6).extra,
                                              list.get(7).num, list.get(7).total, list.get(7).extra));

                    // Grid row 4 merges entries 9 and 10. Counts add, tp collects 9.extra plus
                    // 10.total, and ep collects 10.extra plus 9.total, the same parts that egresos
                    // and ingresos count below. E.g. 9 = (num 2, total 50, extra 0) and 10 = (num
                    // 1, total 30, extra 0) give cp 3, tp 30, ep 50.
                    items.add(new ItemResumen(list.get(9).num + list.get(10).num,
                                              list.get(9).extra + list.get(10).total,
                                              list.get(10).extra + list.get(9).total, 0, 0, 0));

                    // Entry 8 fills row 5, whose second column is left at zero.
                    items.add(new ItemResumen(list.get(8).num, list.get(8).total, list.get(8).extra, 0, 0, 0));

                    // From each paid/credit pair, the paid entry's total and the credit entry's
                    // extra are counted. E.g. totals 100 (entry 0) and 20 (entry 4), extras 30
                    // (entry 1) and 0 (entry 5), plus loan income 50 give ingresos 200.
                    double ingresos = list.get(0).total + list.get(1).extra + list.get(4).total + list.get(5).extra + list.get(10).extra + list.get(9).total;
                    double egresos  = list.get(2).total + list.get(3).extra + list.get(6).total + list.get(7).extra + list.get(8).total + list.get(9).extra + list.get(10).total;

                    labIngresos.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(ingresos)));
                    // egresos is a positive sum, so the minus sign is added only in the text.
                    labEgresos.setText(String.format("-%s%s", moneda, numeroFormato.formatoShow(egresos)));

                    // The overall balance adds both carried balances to the period result. With
                    // ingresos 200, egresos 120, saldoAnterior -10 and saldoPosterior 5 it shows
                    // 75, while labBalanceParcial below shows 80.
                    labBalance.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(ingresos - egresos + tr.saldoPosterior + tr.saldoAnterior)));
                    // A negative carried balance is red; zero or positive is green.
                    labNext.setTextColor(ContextCompat.getColor(activity, tr.saldoPosterior < 0 ? R.color.colorTextRojo : R.color.colorTextVerde));
                    labBack.setTextColor(ContextCompat.getColor(activity, tr.saldoAnterior < 0 ? R.color.colorTextRojo : R.color.colorTextVerde));

                    labNext.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(tr.saldoPosterior)));
                    labBack.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(tr.saldoAnterior)));

                    labBalanceParcial.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(ingresos-egresos)));

                    // Set after the labels, so the grid and the totals change in the same pass;
                    // createPDF later reads these rows by index.
                    adaptador.update(items);
                }
                else
                {
                    indicadorLoadView.setText(getString(R.string.error_cargar_info));
                }
            }
        }.execute();
    }

    /**
     * The dates passed in are not used; loadInfo reads the interval back from intervaloModal.
     */
    @Override
    public void selectIntervaloListener(Calendar fechaInicial, Calendar fechaFinal)
    {
        loadInfo();
    }

    /**
     * Grid adapter over the six ItemResumen rows; the position decides the titles, the tags and
     * which parts are visible.
     */
    private class Adaptador extends BaseAdapter
    {
        private List<ItemResumen> items;

        /**
         * Stores the given list reference itself and redraws the grid.
         */
        private void update(List<ItemResumen> list)
        {
            items = list;

            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            // No rows until the first successful load.
            return  items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Inflates only when the grid has no view to recycle.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(activity).inflate(R.layout.item_resumen_balance, parent, false);
            }

            ItemResumen item = items.get(position);

            ViewGroup contentTotalVenta = convertView.findViewById(R.id.contentTotalVenta);
            TextView labTagGanancia = convertView.findViewById(R.id.labTagGanancia);
            TextView labExtraTP = convertView.findViewById(R.id.labExtraTP);

            // Defaults for rows 1 to 3: the profit tag, the extra-TP label and the sales total are
            // hidden, and the second title and credit column are shown. Without this reset, a view
            // reused from row 4 or 5 would keep its credit column hidden.
            labTagGanancia.setVisibility(View.GONE);
            labTagGanancia.setText(R.string.ganancia);
            labExtraTP.setVisibility(View.GONE);

            convertView.findViewById(R.id.titulo2).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.contentCredito).setVisibility(View.VISIBLE);

            contentTotalVenta.setVisibility(View.GONE);

            switch (position)
            {
                // Sales row: shows the extra column and a total block with sales (tp + tc) and
                // profit (ep + ex2).
                case 0:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(String.format("%s %s", getString(R.string.ventas),
                                                                                                    getString(R.string.pagado)));

                    ((TextView)convertView.findViewById(R.id.titulo2)).setText(String.format("%s %s", getString(R.string.ventas),
                                                                                                    getString(R.string.credito)));

                    labTagGanancia.setVisibility(View.VISIBLE);
                    labExtraTP.setVisibility(View.VISIBLE);

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.ingresos);
                    ((TextView)convertView.findViewById(R.id.labTagTipo2)).setText(R.string.ingresos);

                    contentTotalVenta.setVisibility(View.VISIBLE);

                    ((TextView)convertView.findViewById(R.id.labVentasTotal)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.tp + item.tc)));
                    ((TextView)convertView.findViewById(R.id.labGananciasTotal)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.ep + item.ex2)));

                    break;

                case 1:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(String.format("%s %s", getString(R.string.compras),
                                                                                                    getString(R.string.pagado)));

                    ((TextView)convertView.findViewById(R.id.titulo2)).setText(String.format("%s %s", getString(R.string.compras),
                                                                                                    getString(R.string.credito)));

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.egresos);
                    ((TextView)convertView.findViewById(R.id.labTagTipo2)).setText(R.string.egresos);

                    break;

                case 2:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(String.format("%s %s", getString(R.string.ingresos),
                                                                                                    getString(R.string.pagado)));

                    ((TextView)convertView.findViewById(R.id.titulo2)).setText(String.format("%s %s", getString(R.string.ingresos),
                                                                                                    getString(R.string.credito)));

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.ingresos);
                    ((TextView)convertView.findViewById(R.id.labTagTipo2)).setText(R.string.ingresos);

                    break;
                case 3:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(String.format("%s %s", getString(R.string.gasto),
                                                                                                    getString(R.string.pagado)));

                    ((TextView)convertView.findViewById(R.id.titulo2)).setText(String.format("%s %s", getString(R.string.gasto),
                                                                                                    getString(R.string.credito)));

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.egresos);
                    ((TextView)convertView.findViewById(R.id.labTagTipo2)).setText(R.string.egresos);

                    break;
                // Loan row: a single column, where the total is tagged egresos and the extra is
                // relabelled ingresos, matching the tp and ep built in onPostExecute.
                case 4:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(R.string.prestamo);

                    convertView.findViewById(R.id.titulo2).setVisibility(View.GONE);
                    convertView.findViewById(R.id.contentCredito).setVisibility(View.GONE);

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.egresos);

                    labTagGanancia.setVisibility(View.VISIBLE);
                    labTagGanancia.setText(R.string.ingresos);
                    labExtraTP.setVisibility(View.VISIBLE);

                    break;
                // Salary row: a single column with only count and total.
                case 5:
                    ((TextView)convertView.findViewById(R.id.titulo1)).setText(getString(R.string.salario));

                    convertView.findViewById(R.id.titulo2).setVisibility(View.GONE);
                    convertView.findViewById(R.id.contentCredito).setVisibility(View.GONE);

                    ((TextView)convertView.findViewById(R.id.labTagTipo1)).setText(R.string.egresos);

                    break;
            }

            ((TextView) convertView.findViewById(R.id.labCantidadTP)).setText(String.format("#%s", numeroFormato.formatoShow(item.cp)));
            ((TextView) convertView.findViewById(R.id.labTotalTP)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.tp)));
            ((TextView) convertView.findViewById(R.id.labExtraTP)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.ep)));

            ((TextView) convertView.findViewById(R.id.labCantidadTC)).setText(String.format("#%s", numeroFormato.formatoShow(item.cc)));
            ((TextView) convertView.findViewById(R.id.labTotalTC)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.tc)));
            ((TextView) convertView.findViewById(R.id.labExtraTC)).setText(String.format("%s%s", moneda, numeroFormato.formatoShow(item.ec)));

            return convertView;
        }
    }

    /**
     * One grid row: cp, tp and ep fill the first (paid) column's count, total and extra, and cc,
     * tc and ec fill the second column.
     */
    private static class ItemResumen
    {
        int cp;
        double tp;
        double ep;

        int cc;
        /**
         * ex2 stays 0.0 unless the seven-argument constructor sets it; only row 0 reads it.
         */
        double tc, ec, ex2;

        public ItemResumen(int cp, double tp, double ep, int cc, double tc, double ec)
        {
            this.cp = cp;
            this.tp = tp;
            this.ep = ep;

            this.cc = cc;
            this.tc = tc;
            this.ec = ec;
        }

        public ItemResumen(int cp, double tp, double ep, int cc, double tc, double ec, double ex2)
        {
            this.cp = cp;
            this.tp = tp;
            this.ep = ep;

            this.cc = cc;
            this.tc = tc;
            this.ec = ec;
            this.ex2 = ex2;
        }
    }
}
