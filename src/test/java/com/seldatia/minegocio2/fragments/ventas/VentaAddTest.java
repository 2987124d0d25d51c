/*
 * Drives the new-sale screen end to end under Robolectric, tapping real views and answering the
 * dialogs they open. It then checks the outcome in the database, in the alarms scheduled and in
 * the intents the activity starts. Each test seeds products and catalog rows with the Pantallas
 * helpers, opens the sales section of MainActivity and starts a sale through nuevaVenta. It then
 * finishes the sale from the options menu followed by the confirmation dialog. The cases are a
 * credit sale with discount, tax, tags and receipt files; the typed-search and camera inputs;
 * several open tickets; a keyboard-wedge scanner; a one-off client; and a screen rotation while
 * components load.
 */
package com.seldatia.minegocio2.fragments.ventas;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.LectorModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.ManufacturaItem;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The SombraPdf shadows are installed so that the receipt PDFs the app writes can be read back as
 * text through Pasos.pdf. Native graphics mode makes drawing real, which the JPG export relies on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdf.class, SombraPdf.Lector.class, SombraPdf.Pagina.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VentaAddTest {

    // Taps the add button on the sales list and returns the DetailActivity that tap started,
    // through abrirSiguiente. Every sale in these tests begins here.
    private static DetailActivity nuevaVenta(MainActivity main) {
        clic(main.findViewById(R.id.btnAdd));
        return abrirSiguiente(main);
    }

    /** A credit sale with every footer option, from the Sales button to the receipt. */
    @Test
    public void ventaACreditoConTodo() throws Exception {
        Context ctx = ctx();
        Producto pan = producto("P1", "Pan", 10, 20);
        cliente("Ana");
        // The payment form, tag, employee and tax are each the only row of their kind, so picking
        // row 0 in each chooser below selects them.
        new FormaPago(-1, "Efectivo").save(ctx);
        new Etiqueta(-1, "Mayoreo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        new Impuesto(-1, "IVA", 16).save(ctx);
        DetailActivity det = nuevaVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        // Adds product row 0, Pan, the only product. The sale's lines then sit in listItems ahead
        // of the footer, so the line is row 0 and the footer controls are found in row 1.
        agregarProductos(det, R.id.labProducto, 0);

        // Sets the single line to 3 units through the number dialog.
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.labCantidad));
        escribir(dialogo(), R.id.txtNumber, "3");
        clic(dialogo(), R.id.btnDone);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkDescuento));
        escribir(dialogo(), R.id.txtPorcentaje, "10");
        clic(dialogo(), R.id.btnDone);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkImpuesto));
        // Each of these footer buttons opens a chooser list whose row 0 is the only seeded entry:
        // Ana, Efectivo, Mayoreo and Luis.
        for (int boton : new int[]{R.id.labCliente, R.id.labFormaPago, R.id.btnAddEtiqueta, R.id.btnAddEmpleado}) {
            clic(fila(det, R.id.listItems, 1).findViewById(boton));
            elegir(dialogo(), R.id.list, 0);
        }
        // The credit check is set before the payment is typed, and 20 is entered as the amount
        // paid now, below the total.
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.checkCredito));
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labPago));
        escribir(dialogo(), R.id.txt, "20");
        clic(dialogo(), R.id.btnOk);
        // 3 x 10 = 30, less 10% = 27, plus 16% = 31.32; 20 paid now
        assertEquals("31.32", texto(fila(det, R.id.listItems, 1), R.id.labTotal));
        // The debt is the total less what was paid: 31.32 - 20 = 11.32.
        assertEquals("11.32", texto(fila(det, R.id.listItems, 1), R.id.labDeuda));
        // Schedules that 11.32 debt with 7 typed as the day count and 2 as the payment count. The
        // automatic button fills the schedule before btnDone saves it.
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labProgramarPagos));
        Dialog d = dialogo();
        escribir(d, R.id.txtNumDias, "7");
        escribir(d, R.id.txtNumPagos, "2");
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);

        // Menu action 200 and its confirmation close the sale, after which the success modal is
        // the dialog showing.
        menu(det, 200);
        clic(dialogo(), R.id.btnDone);
        Dialog exito = dialogo();
        assertTrue(exito instanceof SuccesTransaccionModal);
        // Stock drops by the three units sold: 20 - 3 = 17.
        assertEquals(17, numero("SELECT cantidad FROM producto WHERE id=?", "" + pan.getId()), 0.001);
        assertEquals(200, numero("SELECT status FROM transaccion WHERE tipo=10"), 0);
        // Only the 20 paid now is counted among the payment rows that carry a form of payment.
        assertEquals(20, numero("SELECT SUM(pago) FROM transaccion_pago WHERE forma_pago IS NOT NULL"), 0.001);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta WHERE cliente IS NOT NULL AND impuesto IS NOT NULL AND descuento=10"), 0);
        // The tag and the employee both land in transaccion_etiqueta, giving two rows.
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        // The type-3 events add up to the whole 11.32 debt, and two alarms are pending, matching
        // the two scheduled payments.
        assertEquals(11.32, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        assertEquals(2, shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

        // the receipt as PDF, then as JPG (storage permission granted, as on Android 12 and earlier)
        shadowOf(det.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The PDF button starts a chooser, and the viewing intent it wraps sits in EXTRA_INTENT,
        // typed as PDF.
        clic(exito, R.id.btnPdf);
        Intent ver = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", ver.getType());
        String recibo = pdf(new File(FileTools.getPathExternal(ctx), "venta.pdf"));
        // "(text) Tj" is how a PDF content stream draws a string. These checks prove that the
        // line's name and its 3 x 10 = 30.00 amount were drawn on the page.
        assertTrue(recibo.contains("(Pan) Tj") && recibo.contains("(30.00) Tj"));
        // The JPG export follows the same path, as an image intent whose data path ends in .jpg.
        clic(exito, R.id.btnJpg);
        ver = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", ver.getType());
        assertTrue(ver.getData().getPath().endsWith(".jpg"));
    }

    /** The typed-text interface, then an item read by the continuous scanner. */
    @Test
    public void textoYEscaner() throws Exception {
        producto("L1", "Leche", 20, 20);
        producto("P1", "Pan", 10, 20);
        DetailActivity det = nuevaVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        // The second interface radio stores 2000 as the transaction interface and swaps the
        // control panel for the search box.
        clic(det.findViewById(R.id.radInterfaz2));
        assertEquals(2000, AppConfig.getInterfazTransaccion(ctx()));
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentSearch).getVisibility());
        assertEquals(View.GONE, det.findViewById(R.id.contentControl).getVisibility());
        AutoCompleteTextView buscar = det.findViewById(R.id.txtSearch);
        buscar.requestFocus();
        buscar.setText("lec");
        // AutoCompleteTextView filters on a worker thread, so this polls up to 20 times, 50 ms
        // apart (about one second at most). It stops once "lec" has narrowed the two products to
        // Leche alone.
        for (int i = 0; i < 20 && buscar.getAdapter().getCount() != 1; i++) {
            Thread.sleep(50);
            esperar();
        }
        // the user taps the first suggestion
        buscar.showDropDown();
        // The drop-down is AutoCompleteTextView's private mPopup. Its list is measured and laid
        // out at 400 by 400 px so that row 0 exists as a child view before performItemClick picks
        // it.
        ListPopupWindow sugerencias = ReflectionHelpers.getField(buscar, "mPopup");
        ListView filas = sugerencias.getListView();
        filas.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        filas.layout(0, 0, 400, 400);
        sugerencias.performItemClick(0);
        esperar();
        assertEquals("Leche", texto(fila(det, R.id.listItems, 0), R.id.labNombre));

        // The ShadowMediaPlayer provider gives every data source a duration of 200 ms with no
        // preparation delay, so the scanner's beep can be prepared and played.
        shadowOf(det.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo(200, 0));
        clic(det.findViewById(R.id.btnScanner));
        LectorModal lector = (LectorModal) dialogo();
        DecoratedBarcodeView camara = lector.findViewById(R.id.barcode_scanner);
        // The decoded-barcode callback is taken from the BarcodeView by reflection. It is fed a
        // CODE_39 result for key P1, as if the camera had read it.
        BarcodeCallback alLeer = ReflectionHelpers.getField(camara.getBarcodeView(), "callback");
        alLeer.barcodeResult(new BarcodeResult(new Result("P1", null, null, BarcodeFormat.CODE_39), null));
        esperar();
        // The scanned line is checked only after the dialog is dismissed and the looper has run.
        lector.dismiss();
        esperar();
        assertEquals("Pan", texto(fila(det, R.id.listItems, 1), R.id.labNombre));
        menu(det, 200);
        clic(dialogo(), R.id.btnDone);
        // One Leche at 20 plus one Pan at 10 gives the single payment of 30.
        assertEquals(30, numero("SELECT pago FROM transaccion_pago"), 0.001);
    }

    /** With several tickets on, two open tickets are kept apart; one is paid, the other waits. */
    @Test
    public void variosTickets() {
        producto("L1", "Leche", 20, 20);
        producto("P1", "Pan", 10, 20);
        // Several open tickets are switched on in settings before the app opens, so the sale
        // screen offers the ticket dialog under menu action 100.
        AppConfig.setVentasMultiple(ctx(), true);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        DetailActivity det = nuevaVenta(main);
        // Row 0 of the product picker is Leche, the first product saved, and it goes to the first
        // ticket.
        agregarProductos(det, R.id.labProducto, 0);
        menu(det, 100);
        // btnAdd starts a new ticket named Mesa 2, which then shows as the action bar subtitle.
        clic(dialogo(), R.id.btnAdd);
        escribir(dialogo(), R.id.txt, "Mesa 2");
        clic(dialogo(), R.id.btnOk);
        assertEquals("Mesa 2", det.getSupportActionBar().getSubtitle().toString());
        // Pan goes to the new ticket; the later "#2.00" check shows it holds two units. Each open
        // ticket is a preventas row, so two are stored.
        agregarProductos(det, R.id.labProducto, 1, 1);
        assertEquals(2, numero("SELECT COUNT(*) FROM preventas"), 0);

        menu(det, 100);
        // Ticket row 0 is the one with Leche, and only that ticket is charged: payment 20, Leche
        // stock 20 - 1 = 19, Pan stock untouched at 20.
        elegir(dialogo(), R.id.listView, 0);
        assertEquals("Leche", texto(fila(det, R.id.listItems, 0), R.id.labNombre));
        menu(det, 200);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(20, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(19, numero("SELECT cantidad FROM producto WHERE id=(SELECT id FROM item WHERE clave='L1')"), 0.001);
        assertEquals(20, numero("SELECT cantidad FROM producto WHERE id=(SELECT id FROM item WHERE clave='P1')"), 0.001);

        // the other ticket is still there when the screen is opened again
        det.finish();
        DetailActivity otra = nuevaVenta(main);
        menu(otra, 100);
        // Mesa 2 is picked from ticket row 1 and still has its two Pan.
        elegir(dialogo(), R.id.listView, 1);
        assertEquals("Pan", texto(fila(otra, R.id.listItems, 0), R.id.labNombre));
        assertEquals("#2.00", texto(fila(otra, R.id.listItems, 0), R.id.labCantidad));
    }

    /** Removing the only line of a named ticket keeps that ticket; no other ticket is stored. */
    @Test
    public void ticketVaciadoConservaSuNombre() {
        producto("P1", "Pan", 10, 20);
        AppConfig.setVentasMultiple(ctx(), true);
        DetailActivity det = nuevaVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        // The named ticket is created before any product is added. Its one line is then removed
        // and the screen is left with back.
        menu(det, 100);
        clic(dialogo(), R.id.btnAdd);
        escribir(dialogo(), R.id.txt, "Mesa 2");
        clic(dialogo(), R.id.btnOk);
        agregarProductos(det, R.id.labProducto, 0);
        clic(fila(det, R.id.listItems, 0).findViewById(R.id.btnRemove));
        det.onBackPressed();
        esperar();
        // Two ticket rows remain in preventas, and one of them still carries the alias Mesa 2.
        assertEquals(2, numero("SELECT COUNT(*) FROM preventas"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM preventas WHERE alias='Mesa 2'"), 0);
    }

    /** A sale with the keyboard-wedge scanner: the typed key (ended by the scanner's line break) adds the product. */
    @Test
    public void escanerExterno() {
        producto("P1", "Pan", 10, 20);
        // With the external-scanner setting on, labScanner opens a dialog with a text field.
        AppConfig.setUseScannerExterno(ctx(), true);
        DetailActivity det = nuevaVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        clic(det.findViewById(R.id.labScanner));
        // The lower-case "p1" still finds key P1, and the trailing line break, as the scanner
        // sends it, submits the entry.
        escribir(dialogo(), R.id.txt, "p1\n");
        esperar();
        dialogo().dismiss();
        assertEquals("Pan", texto(fila(det, R.id.listItems, 0), R.id.labNombre));
        menu(det, 200);
        clic(dialogo(), R.id.btnDone);
        // One Pan sold: stock 20 - 1 = 19, payment 10.
        assertEquals(19, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(10, numero("SELECT pago FROM transaccion_pago"), 0.001);
    }

    /** A sale with a one-off client: only a name, kept on the sale, not added to the clients; the list finds it by that name. */
    @Test
    public void clienteTemporal() {
        // An earlier sale with no client gives the client filter below something to leave out: two
        // sales exist and only one should match.
        venta(hace(1), 100, producto("P1", "Pan", 10, 20), 1, null, null, 10, "");
        DetailActivity det = nuevaVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM));
        agregarProductos(det, R.id.labProducto, 0);
        clic(fila(det, R.id.listItems, 1).findViewById(R.id.labCliente));
        // The temporary option takes a free name in place of a row from the client list.
        clic(dialogo(), R.id.radTemporal);
        escribir(dialogo(), R.id.txt, "Don Pepe");
        clic(dialogo(), R.id.btnDone);
        assertEquals("Don Pepe", texto(fila(det, R.id.listItems, 1), R.id.labCliente));
        menu(det, 200);
        clic(dialogo(), R.id.btnDone);
        // The name is kept in cliente_temp, the cliente reference stays null, and the cliente
        // table stays empty.
        assertEquals(1, numero("SELECT COUNT(*) FROM venta WHERE cliente IS NULL AND cliente_temp='Don Pepe'"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM cliente"), 0);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        menu(main, 100);
        opcion(4);   // by client: the one-off name
        // Lower-case "don pepe" still finds the sale, and the grid drops to one card.
        escribir(dialogo(), R.id.txt, "don pepe");
        clic(dialogo(), R.id.btnDone);
        GridView ventas = main.findViewById(R.id.gridVentas);
        assertEquals(1, ventas.getCount());
        // Tapping that card opens the sale detail, which shows the one-off name.
        ventas.performItemClick(null, 0, 0);
        esperar();
        assertEquals("Don Pepe", texto(abrirSiguiente(main).getWindow().getDecorView(), R.id.labCliente));
    }

    /** With several tickets on, the phone is turned while a picked manufactured item loads its components: the sale screen stays. */
    @Test
    public void manufacturaConGiroDePantalla() {
        Producto pan = producto("P1", "Pan", 10, 20);
        // A manufactured item built from one Pan component. It must save so that the manufacture
        // picker can list it.
        Manufactura sandwich = new Manufactura(-1, "S1", 1, "Sandwich", 0, "", null, null, 0, 0, 35);
        sandwich.setItems(new ArrayList<>(List.of(new ManufacturaItem(pan.getId(), "P1", "Pan", null, 10, 2, 5, 5, 10))));
        assertTrue(sandwich.save(ctx()));
        AppConfig.setVentasMultiple(ctx(), true);
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        clic(main.findViewById(R.id.btnAdd));
        // The detail activity is built from the started intent through an ActivityController,
        // unlike nuevaVenta, so that recreate can be called on it later.
        ActivityController<DetailActivity> venta = Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        esperar();
        clic(venta.get().findViewById(R.id.labManufactura));
        Dialog d = dialogo();
        // Component loading runs as an AsyncTask. Its work is queued here instead of being run,
        // then the executor goes back to running tasks at once.
        List<Runnable> cargando = new ArrayList<>();   // the components still load when the phone turns
        ShadowPausedAsyncTask.overrideExecutor(cargando::add);
        ((ExpandableListView.OnChildClickListener) d).onChildClick(d.findViewById(R.id.listExpandible), null, 0, 0, 0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Recreating the activity stands in for the phone turning. The queued load tasks run only
        // afterwards, so they complete after the activity has been replaced.
        venta.recreate();
        cargando.forEach(Runnable::run);
        esperar();
        // The sale screen survives: the multiple-sale fragment is in place and its controls are
        // visible.
        assertTrue(venta.get().getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof VentaMultipleAdd);
        assertEquals(View.VISIBLE, venta.get().findViewById(R.id.contentControl).getVisibility());
    }
}
