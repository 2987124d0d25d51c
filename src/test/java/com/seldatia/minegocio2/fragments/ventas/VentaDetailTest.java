/*
 * Exercises the screen of a saved sale opened from the sales list: paying off credit, the payments
 * panel with and without the premium setting, editing lines and footer, annulling, and writing and
 * sending receipts. Sales are seeded straight into the database with the Pantallas helpers and
 * opened by tapping their card in the list grid. They are then checked through on-screen totals
 * and SQL counts. Totals follow price times quantity, less the discount percentage, plus tax, and
 * after each edit the sale's payment rows are compared with them.
 */
package com.seldatia.minegocio2.fragments.ventas;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.pdf;
import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.FirebaseApp;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.reporte.Reportes;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp", shadows = {SombraPdf.class, SombraPdf.Lector.class, SombraPdf.Pagina.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VentaDetailTest {

    /** Opens row n of the sales list as the user does. */
    private static DetailActivity abrirVenta(MainActivity main, int n) {
        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, n, n);
        // The tap's started intent is read only after the looper has run.
        esperar();
        return abrirSiguiente(main);
    }

    // Reads the total label from the whole window of the detail screen.
    private static String total(DetailActivity det) {
        return texto(det.getWindow().getDecorView(), R.id.labTotal);
    }

    /** Credit payments (premium): scheduled payments, a payment that covers the debt, settling it. */
    @Test
    public void pagosDeCredito() {
        // This SystemApp value is what pagosSoloConPremiumOLibre leaves out, and there the
        // payments panel is hidden. It is set before the app opens.
        SystemApp.setSystem64app(ctx(), 751);
        // Ten Pan at 10 is 100 with 30 paid, so the sale card shows a debt of 70.
        venta(hace(1), 200, producto("P1", "Pan", 10, 20), 10, cliente("Ana"), null, 30, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        // The first card is built straight from the grid's adapter to read its debt label.
        View tarjeta = ((GridView) main.findViewById(R.id.gridVentas)).getAdapter().getView(0, null, main.findViewById(R.id.gridVentas));
        assertEquals("=$70.00", texto(tarjeta, R.id.labDeuda));
        DetailActivity det = abrirVenta(main, 0);
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentPagos).getVisibility());
        clic(det.findViewById(R.id.btnProgramarPagos));
        Dialog d = dialogo();
        escribir(d, R.id.txtNumDias, "7");
        escribir(d, R.id.txtNumPagos, "3");
        clic(d, R.id.btnAgendarAutomatico);
        clic(d, R.id.btnDone);
        // 70 in three payments: 24, 23, 23
        assertEquals(24, numero("SELECT MAX(pago) FROM evento WHERE tipo=3"), 0.001);
        assertEquals(70, numero("SELECT SUM(pago) FROM evento WHERE tipo=3"), 0.001);
        // Paying 20 of the 70 leaves 50.
        clic(det.findViewById(R.id.btnAddPago));
        escribir(dialogo(), R.id.txtPago, "20");
        clic(dialogo(), R.id.btnDone);
        assertEquals("50.00", texto(det.getWindow().getDecorView(), R.id.labDeuda));
        // a payment as large as the debt is offered as settling it
        clic(det.findViewById(R.id.btnAddPago));
        escribir(dialogo(), R.id.txtPago, "50");
        clic(dialogo(), R.id.btnDone);
        // Right after the 50 is typed, only 30 + 20 = 50 is stored. The new payment waits for the
        // settling question that si() answers.
        assertEquals(50, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        si();
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        // After confirming, the payments total the full 100, the status becomes 300, and no
        // scheduled-payment events remain.
        assertEquals(100, numero("SELECT SUM(pago) FROM transaccion_pago"), 0.001);
        assertEquals(300, numero("SELECT status FROM transaccion"), 0);
        assertEquals(0, numero("SELECT COUNT(*) FROM evento"), 0);
    }

    /** The payments panel and premium: without premium the panel is hidden and leads to Reports; from the credit report (freeUse) it shows. */
    @Test
    public void pagosSoloConPremiumOLibre() {
        // Three Pan at 10 with 5 paid; this sale is opened again later through its id.
        Venta credito = venta(hace(1), 200, producto("P1", "Pan", 10, 20), 3, cliente("Ana"), null, 5, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        ((GridView) main.findViewById(R.id.gridVentas)).performItemClick(null, 0, 0);
        esperar();
        // The start intent is kept so that the detail's result can be delivered back to main under
        // it.
        Intent abrir = shadowOf(main).getNextStartedActivity();
        DetailActivity det = abrir(abrir);
        assertEquals(View.GONE, det.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.VISIBLE, det.findViewById(R.id.contentIrReportes).getVisibility());
        FirebaseApp.initializeApp(ctx()); // the manifest's FirebaseInitProvider does this on a device
        clic(det.findViewById(R.id.labIrReportes));
        assertTrue(det.isFinishing());
        // Delivering the finished detail's result code and intent to main, as the system would,
        // makes main show Reportes.
        shadowOf(main).receiveResult(abrir, shadowOf(det).getResultCode(), shadowOf(det).getResultIntent());
        esperar();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentMain) instanceof Reportes);

        // as TransaccionCreditoReporte opens it
        DetailActivity libre = abrir(new Intent(ctx(), DetailActivity.class)
                .putExtra("venta", credito.getId()).putExtra("fragment", 206).putExtra("freeUse", true));
        assertEquals(View.VISIBLE, libre.findViewById(R.id.contentPagos).getVisibility());
        assertEquals(View.GONE, libre.findViewById(R.id.contentIrReportes).getVisibility());
    }

    /** Edits on a paid sale; its single payment follows the new total. */
    @Test
    public void editarVenta() {
        Context ctx = ctx();
        Producto pan = producto("P1", "Pan", 10, 20);
        new FormaPago(-1, "Tarjeta").save(ctx);
        new Etiqueta(-1, "Mayoreo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        new Impuesto(-1, "IVA", 16).save(ctx);
        // Two Pan at 10 give a total of 20.00.
        venta(hace(1), 100, pan, 2, cliente("Ana"), null, 0, "");
        DetailActivity det = abrirVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM), 0);
        assertEquals("20.00", total(det));
        clic(det.findViewById(R.id.btnEditDescuento));
        // 10% off 20 leaves 18.00.
        escribir(dialogo(), R.id.txtPorcentaje, "10");
        clic(dialogo(), R.id.btnDone);
        assertEquals("18.00", total(det));
        clic(det.findViewById(R.id.btnEditImpuesto));
        // The tax chooser's only option is IVA at 16%: 18 x 1.16 = 20.88. The sale's single
        // payment moves to the same amount.
        opcion(0);
        clic(dialogo(), R.id.btnDone);
        assertEquals("20.88", total(det));
        assertEquals(20.88, numero("SELECT pago FROM transaccion_pago"), 0.001);

        clic(det.findViewById(R.id.btnAddEtiqueta));
        elegir(dialogo(), R.id.list, 0);
        clic(det.findViewById(R.id.btnAddEmpleado));
        elegir(dialogo(), R.id.list, 0);
        // The tag and the employee are both counted in transaccion_etiqueta, giving two rows.
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_etiqueta"), 0);
        // The payment form's edit button sits inside labFormaPago. Picking Tarjeta sets the form
        // on the existing payment row.
        clic(det.findViewById(R.id.labFormaPago).findViewById(R.id.btnEdit));
        elegir(dialogo(), R.id.list, 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_pago WHERE forma_pago IS NOT NULL"), 0);
        clic(det.findViewById(R.id.labInfo).findViewById(R.id.btnEdit));
        escribir(dialogo(), R.id.txt, "entregar el lunes");
        clic(dialogo(), R.id.btnOk);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion WHERE info='entregar el lunes'"), 0);

        // one more unit on the line: stock 18 -> 17
        ListView lineas = det.findViewById(R.id.listView);
        // The edit button is taken from the row at position 1 of the line list; btnMas adds one
        // unit.
        clic(lineas.getAdapter().getView(1, null, lineas).findViewById(R.id.btnEditItem));
        clic(dialogo(), R.id.btnMas);
        clic(dialogo(), R.id.btnDone);
        assertEquals(17, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals("31.32", total(det));
        // 3 x 10 less 10% plus 16%: the payment follows the line, discount and tax included
        assertEquals(31.32, numero("SELECT pago FROM transaccion_pago"), 0.001);

        // A dialer activity is registered for ACTION_DIAL so that the phone button's intent
        // resolves; the client info dialog then starts it.
        instalarApp(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555")));
        clic(det.findViewById(R.id.btnInfoCliente));
        clic(dialogo(), R.id.btnTelefono);
        assertEquals(Intent.ACTION_DIAL, shadowOf(det).getNextStartedActivity().getAction());
    }

    /** A credit sale keeps a line whose markup makes the rest fall below what was paid. */
    @Test
    public void lineaConPorcentajeNoDejaMenosQueLoPagado() {
        Producto pan = producto("P1", "Pan", 10, 20), leche = producto("P2", "Leche", 20, 20);
        // Two lines, the first built with a percentage value. The sale, paid 25, shows a total of
        // 50.00.
        TransaccionItem conPorcentaje = new TransaccionItem(-1, pan.getId(), "P1", null, "Pan", 5, 5, 20, 1, 0, 50, 10);
        TransaccionItem simple = new TransaccionItem(-1, leche.getId(), "P2", null, "Leche", 10, 10, 20, 1, 0, 0, 10);
        new Venta(-1, hace(1), 200, "", 10, new ArrayList<>(Arrays.asList(new TransaccionPago(-1, null, null, 25))), -1, null, 0,
                cliente("Ana"), new ArrayList<>(Arrays.asList(conPorcentaje, simple))).save(ctx());
        DetailActivity det = abrirVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM), 0);
        assertEquals("50.00", total(det));
        ListView lineas = det.findViewById(R.id.listView);
        // Deleting the line at position 1 is attempted. The line count and the total stay
        // unchanged, so the line is kept.
        clic(lineas.getAdapter().getView(1, null, lineas).findViewById(R.id.btnEditItem));
        clic(dialogo(), R.id.btnDelete);
        // A list dialog is answered with its first option. A message-only AlertDialog has no list
        // view, and nothing is picked.
        if (((AlertDialog) dialogo()).getListView() != null) opcion(0);   // asked: stock back to inventory
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion_item"), 0);
        assertEquals("50.00", total(det));
    }

    /** Annulling returns the stock, or books it as a loss. */
    @Test
    public void anularVenta() {
        Producto pan = producto("P1", "Pan", 10, 20);
        // Selling 2 and then 3 of the 20 leaves stock at 15 before annulling.
        venta(hace(2), 100, pan, 2, null, null, 0, "");
        venta(hace(1), 100, pan, 3, null, null, 0, "");
        MainActivity main = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        // The newest sale is listed first: row 0 is the three-unit sale, returned to stock, and
        // row 1 is the two-unit sale, booked as a loss.
        for (int n = 0; n < 2; n++) {
            DetailActivity det = abrirVenta(main, n);
            menu(det, 100);
            opcion(n);   // 0 return to stock, 1 loss
            escribir(dialogo(), R.id.txtObservacion, "error de captura");
            clic(dialogo(), R.id.btnDone);
            assertTrue(det.isFinishing());
        }
        // 15 + 3 returned gives 18, the two units lost go to merma, and both sales end with status
        // 900.
        assertEquals(18, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(2, numero("SELECT SUM(cantidad) FROM merma"), 0.001);
        assertEquals(2, numero("SELECT COUNT(*) FROM transaccion WHERE status=900"), 0);
    }

    /** The receipt menu writes the A4 receipt, or the ticket when that format is chosen. */
    @Test
    public void reciboYTicket() throws Exception {
        Context ctx = ctx();
        venta(hace(1), 200, producto("P1", "Pan", 10, 20), 3, cliente("Ana"), null, 5, "");
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DetailActivity det = abrirVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM), 0);
        // Format 100 writes venta.pdf and format 200 writes ticket_venta.pdf. Each run opens a
        // FileModal, which is dismissed before the next run.
        for (int formato : new int[]{100, 200}) {
            AppConfig.setComprobanteFormato(ctx, formato);
            menu(det, 200);
            assertTrue(dialogo() instanceof FileModal);
            dialogo().dismiss();
            esperar();
        }
        String recibo = pdf(new File(FileTools.getPathExternal(ctx), "venta.pdf"));
        String ticket = pdf(new File(FileTools.getPathExternal(ctx), "ticket_venta.pdf"));
        // The media box is 595 points wide (A4) for the receipt and 220 points wide for the
        // ticket.
        assertTrue(recibo.contains("/MediaBox [0 0 595 ") && ticket.contains("/MediaBox [0 0 220 "));
        // the item row, name and amount, really drawn on both
        for (String doc : new String[]{recibo, ticket}) assertTrue(doc.contains("(Pan) Tj") && doc.contains("(30.00) Tj"));
    }

    /** The receipt sent: it goes by mail to the client's address; WhatsApp opens the client's number. */
    @Test
    public void reciboPorCorreoYWhatsApp() {
        Context ctx = ctx();
        // The client has a phone and an email, and both are used below.
        Cliente ana = new Cliente(-1, "Ana", "", "5551234", "ana@correo.mx");
        assertTrue(ana.save(ctx));
        venta(hace(1), 100, producto("P1", "Pan", 10, 20), 3, ana, null, 30, "");
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Giving com.whatsapp an icon in the shadow package manager makes it count as installed.
        shadowOf(ctx.getPackageManager()).setApplicationIcon("com.whatsapp", new ColorDrawable());   // WhatsApp installed
        DetailActivity det = abrirVenta(abrirApp(MainActivity.VENTAS_NAV_ITEM), 0);
        menu(det, 200);
        clic(dialogo(), R.id.btnSharePDF);
        // Sharing starts a chooser. The mail intent inside is addressed to the client and attaches
        // the sale's venta.pdf.
        Intent correo = shadowOf(det).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"ana@correo.mx"}, correo.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(correo.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath().endsWith("/venta.pdf"));
        clic(det.findViewById(R.id.btnInfoCliente));
        clic(dialogo(), R.id.btnWhats);
        // The WhatsApp button targets that package with an smsto: URI for the client's phone.
        Intent chat = shadowOf(det).getNextStartedActivity();
        assertEquals("com.whatsapp", chat.getPackage());
        assertEquals("smsto:5551234", chat.getDataString());
    }
}
