/*
 * Drives the ways to unlock unlimited reports under Robolectric and checks that only PayPal's
 * success page turns SystemApp.checkSystemX on. The first test goes from the Reportes tile to a
 * modal button and then to the PayPal alert. The second opens the PayPal WebView screen directly
 * and feeds page events to its WebViewClient. The third redeems coupons from the settings screen,
 * and every step reads the shared Escenario's main activity and application context.
 */
package com.seldatia.minegocio2.fragments.reporte;

import static com.seldatia.minegocio2.fragments.reporte.Escenario.alerta;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.mensaje;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.navigation.NavigationView;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.config.PayPalWebView;
import com.seldatia.minegocio2.modal.SimpleTextoModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The ways to unlimited reports, on what this machine has: no Play store, no Play services, and
 * the app's server either absent or its stand-in, which refuses coupons.
 */
@RunWith(RobolectricTestRunner.class)
public class CompraReportesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Escenario whose
     * constructor runs AsyncTask work in place and grants the storage permission before any screen
     * opens.
     */
    private final Escenario e = new Escenario();

    @Test
    public void sinTiendaLaCompraOfrecePayPalYNoDesbloquea() {
        SystemApp.setSystem32vr(e.ctx, 0);
        e.abrirReportes();
        // Tapping the views label opens a modal, and its unlimited-reports button starts the
        // purchase path that the assertions below follow.
        e.main.findViewById(R.id.labVistasReportes).performClick();
        Dialog modal = ShadowDialog.getLatestDialog();
        modal.findViewById(R.id.btnReportesIlimitados).performClick();
        idle();
        // The real billing library finds no Play store, so it is not ready; with Play services
        // missing too, the app offers PayPal instead of the Play purchase flow.
        assertEquals(e.ctx.getString(R.string.request_paypal), mensaje(alerta()));
        // Declining PayPal with the negative button must start no activity and must leave the
        // reports locked. With no unlock, tapping the daily report tile starts nothing, so tocar
        // returns null.
        alerta().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(e.main).getNextStartedActivity());
        assertFalse(SystemApp.checkSystemX(e.ctx));
        assertNull(e.tocar(R.string.transaccion_dia));
    }

    @Test
    public void payPalSoloDesbloqueaEnLaPaginaDeExito() {
        // As Reportes opens it after the server lists PayPal (code 800).
        Intent intent = new Intent(e.ctx, DetailActivity.class).putExtra("fragment", 800);
        DetailActivity activity = Escenario.detalle(intent);
        PayPalWebView fragment = (PayPalWebView) Escenario.fragmento(activity);
        WebView web = fragment.requireView().findViewById(R.id.webview);
        // The fragment starts loading PayPal when it is created. The client read next is the one
        // it installed, so calling its callbacks by hand replays navigation without any network.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.paypal.com/"));
        WebViewClient cliente = shadowOf(web).getWebViewClient();

        // A checkout page that starts and finishes changes nothing, and the cancel page then
        // finishes the activity without unlocking.
        cliente.onPageStarted(web, "https://www.paypal.com/checkoutnow?token=1", null);
        cliente.onPageFinished(web, "https://www.paypal.com/checkoutnow?token=1");
        cliente.onPageStarted(web, "https://app-host.example/cancel.html", null);
        assertTrue(activity.isFinishing());
        assertFalse(SystemApp.checkSystemX(e.ctx));

        // Only the start of the success page sets the unlock, checked on the same context where
        // the cancel left it off.
        cliente.onPageStarted(web, "https://app-host.example/succes.html", null);
        assertTrue(SystemApp.checkSystemX(e.ctx));
    }

    @Test
    public void elCuponNoValidoORechazadoNoDesbloquea() throws Exception {
        e.abrirReportes();
        NavigationView nav = e.main.findViewById(R.id.nav_view);
        e.main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_configuracion));
        idle();
        PreferenceFragmentCompat configuracion = (PreferenceFragmentCompat) e.main.getSupportFragmentManager().findFragmentById(R.id.contentMain);

        // A three-character code is rejected with cupon_no_valido and does not reach the server.
        canjear(configuracion, "ABC");
        assertEquals(e.ctx.getString(R.string.cupon_no_valido), mensaje(alerta()));

        // A 10-character code goes to the server, which refuses it (or cannot be reached).
        canjear(configuracion, "ABCDE12345");
        // One idle does not deliver the server's reply, so this polls up to 100 times, sleeping
        // 100 ms and draining the main looper each time (about 10 seconds), until an AlertDialog
        // is the latest dialog and is showing.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && alerta().isShowing()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(e.ctx.getString(R.string.error_servidor), mensaje(alerta()));
        assertFalse(SystemApp.checkSystemX(e.ctx));
    }

    /**
     * Runs one redemption: it clicks the canjearCupon preference, types the code into the
     * SimpleTextoModal that opens, presses OK and drains the looper so that any resulting dialog
     * is the latest one.
     */
    private static void canjear(PreferenceFragmentCompat configuracion, String cupon) {
        configuracion.findPreference("canjearCupon").performClick();
        idle();
        SimpleTextoModal modal = (SimpleTextoModal) ShadowDialog.getLatestDialog();
        ((EditText) modal.findViewById(R.id.txt)).setText(cupon);
        modal.findViewById(R.id.btnOk).performClick();
        idle();
    }
}
