/*
 * Drives the receipt settings screen from the drawer and checks each change in the PDF of one
 * saved sale. setUp stores a payment method, a product, a client and a credit sale with one
 * scheduled payment, and keeps the sale's id in venta. The test edits each text field, picks a
 * logo through the gallery and crop flow, then toggles the format and options. recibo()
 * regenerates the PDF after each change, so every assertion reads what the receipt prints with the
 * settings saved at that moment.
 */
package com.seldatia.minegocio2.fragments.config;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.config.Pasos.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.TransaccionItem;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.util.ImageTools;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Drawer -> ReciboConfig; each field, the logo and each option shown on the next receipt PDF of a sale. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SombraPdf.class)
public class ReciboConfigTest {

    /**
     * Id of the sale saved in setUp; recibo() passes it in the intent of the detail screen.
     */
    private long venta;

    @Before
    public void setUp() {
        // Resets process-wide app state and grants storage before anything is saved.
        preparar();
        FormaPago efectivo = new FormaPago(-1, "Efectivo");
        assertTrue(efectivo.save(ctx()));
        Producto pan = new Producto(-1, "P1", "Pan dulce", 5, 5, 10, "[]", "", 1, null, null, 10, 0, 10);
        // The product must be saved before the item line is built, because the line takes
        // pan.getId().
        assertTrue(pan.save(ctx()));
        Cliente ana = new Cliente(-1, "Ana", "", "555-1234", "", "", "");
        assertTrue(ana.save(ctx()));
        List<TransaccionItem> items = new ArrayList<>();
        items.add(new TransaccionItem(-1, pan.getId(), null, null, pan.getNombre(), 5, 5, 10, 3, 0, 0, 10));
        List<TransaccionPago> pagos = new ArrayList<>();
        pagos.add(new TransaccionPago(-1, null, efectivo, 12));
        // A credit sale with a first payment and one scheduled payment.
        Venta v = new Venta(-1, fecha(0), 200, "", 10, pagos, 0, null, 0, ana, items);
        // The scheduled payment is dated seven days after the sale, which is dated today through
        // fecha(0).
        Evento abono = new Evento(-1L, Evento.PAGO_TIPO, fecha(7), null, null);
        abono.setPago(18.0);
        v.setEventosPagos(new ArrayList<>(Collections.singletonList(abono)));
        assertTrue(v.save(ctx()));
        // Read only after save(), which is the step expected to give the sale its id.
        venta = v.getId();
    }

    /**
     * Each field row contains its own btnEdit, so the row is found first; idle() lets the edit
     * dialog show before textoModal types into the latest dialog and presses OK.
     */
    private static void editar(Fragment pantalla, int id, String texto) {
        pantalla.getView().findViewById(id).findViewById(R.id.btnEdit).performClick();
        idle();
        textoModal(texto);
    }

    /**
     * Clicking a radio button or checkbox changes its state, so a checkbox clicked twice ends up
     * where it began; the order of these calls decides the options in force.
     */
    private static void clic(Fragment pantalla, int id) {
        pantalla.getView().findViewById(id).performClick();
        idle();
    }

    /** The sale's receipt from its detail screen (menu RECIBO), as VentaList opens it. */
    private String recibo() throws Exception {
        // A new detail activity is built on every call, so each PDF is generated again from the
        // current settings rather than from an earlier screen.
        DetailActivity detalle = Robolectric.buildActivity(DetailActivity.class,
                new Intent(ctx(), DetailActivity.class).putExtra("fragment", 206).putExtra("venta", venta)).setup().get();
        idle();
        shadowOf(detalle).clickMenuItem(200);
        idle();
        FileModal archivo = (FileModal) dialogo();
        // The share dialog shows the path of the written PDF; pdf() reads it as ISO-8859-1 so each
        // byte maps to one char and text operators like "(Pan dulce) Tj" can be searched.
        String ruta = ((TextView) archivo.findViewById(R.id.labFileSharePDF)).getText().toString();
        return pdf(new File(ruta));
    }

    @Test
    public void datosLogoFormatoYOpcionesSalenEnElSiguienteRecibo() throws Exception {
        MainActivity main = inicio();
        Fragment recibo = cajon(main, R.id.nav_recibo);
        assertTrue(recibo instanceof ReciboConfig);

        editar(recibo, R.id.labNegocio, "Panaderia Sol");
        editar(recibo, R.id.labContacto, "Rosa Diaz");
        editar(recibo, R.id.labTelefono, "555-0000");
        editar(recibo, R.id.labCorreo, "sol@correo.mx");
        editar(recibo, R.id.labInfo, "Calle 5 num 10");
        editar(recibo, R.id.labTextoFinal, "Gracias por su compra");
        assertEquals("Panaderia Sol", ((TextView) recibo.getView().findViewById(R.id.labNegocio).findViewById(R.id.lab)).getText().toString());

        // Logo: gallery, then the crop stand-in, then the logo file.
        appPara(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        // appPara has registered an activity for the GET_CONTENT image intent; the screen is then
        // expected to start it for a result.
        clic(recibo, R.id.btnGaleria);
        ShadowActivity.IntentForResult galeria = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.intent.getAction());
        File foto = new File(ctx().getCacheDir(), "foto.jpg");
        // The 64×40 size is chosen so that "/Width 64 /Height 40" in the PDF can only come from
        // this logo.
        Bitmap azul = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        azul.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(foto)) {
            azul.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(foto)));
        idle();
        // The gallery result makes the app start UCropActivity; the crop screen is created and its
        // result code and intent are passed back unchanged.
        ShadowActivity.IntentForResult corte = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), corte.intent.getComponent().getClassName());
        UCropActivity crop = Robolectric.buildActivity(UCropActivity.class, corte.intent).create().get();
        shadowOf(main).receiveResult(corte.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle();
        // The logo is stored through ImageTools under "logo" with index 1, and the screen shows
        // it.
        assertNotNull(ImageTools.getItem(ctx(), "logo", 1));
        assertNotNull(((ImageView) recibo.getView().findViewById(R.id.logo)).getDrawable());

        // Ticket, no QR; client info, payment breakdown, scheduled payments, key and unit shown (the defaults).
        clic(recibo, R.id.radTicket);
        // QR is on by default, so this click turns it off for the ticket.
        clic(recibo, R.id.checkAddQR);
        String ticket = recibo();
        // Only the start of the MediaBox is matched: the ticket is 220 wide, and its height is
        // left unchecked.
        assertTrue(ticket.contains("/MediaBox [0 0 220 "));
        for (String texto : new String[]{"(Panaderia Sol)", "(Rosa Diaz)", "(555-0000)", "(sol@correo.mx)",
                "(Calle 5 num 10)", "(Gracias por su compra)", "(555-1234)", "(Pagos programados)", "(Pago: ", "(P1)", "(Pan dulce) Tj", "(30.00) Tj"}) {
            assertTrue(texto, ticket.contains(texto));
        }
        assertTrue(ticket.contains("/Width 64 /Height 40"));
        // The 90×90 image appears only when QR is checked; this ticket has none.
        assertFalse(ticket.contains("/Width 90 /Height 90"));

        // Letter receipt with QR; the other options off.
        clic(recibo, R.id.radCarta);
        // Second click turns QR back on; the four clicks after it turn off options that start
        // checked.
        clic(recibo, R.id.checkAddQR);
        clic(recibo, R.id.checkInfoCliente);
        clic(recibo, R.id.checkDesglosePagos);
        clic(recibo, R.id.checkPagosProgramados);
        clic(recibo, R.id.checkClaveUnidad);
        String carta = recibo();
        // The letter receipt has a fixed page size, unlike the ticket.
        assertTrue(carta.contains("/MediaBox [0 0 595 842]"));
        assertTrue(carta.contains("(Panaderia Sol)") && carta.contains("(Gracias por su compra)") && carta.contains("(Ana)"));
        assertTrue(carta.contains("/Width 64 /Height 40"));
        assertTrue(carta.contains("/Width 90 /Height 90"));
        assertTrue(carta.contains("(Pagos)") && carta.contains("(Pan dulce) Tj") && carta.contains("(30.00) Tj"));
        // With those options off, the client's phone, the scheduled payments and the product key
        // no longer appear, while the client name and the line total stay.
        for (String texto : new String[]{"(555-1234)", "(Pagos programados)", "(Pago: ", "(P1)"}) {
            assertFalse(texto, carta.contains(texto));
        }

        // Removing the logo takes it off the receipt.
        clic(recibo, R.id.btnRemove);
        // Removing the logo deletes the stored image, so the next PDF lacks the 64×40 image and
        // the gallery button is visible again.
        assertNull(ImageTools.getItem(ctx(), "logo", 1));
        assertFalse(recibo().contains("/Width 64 /Height 40"));
        assertEquals(View.VISIBLE, recibo.getView().findViewById(R.id.btnGaleria).getVisibility());
    }
}
