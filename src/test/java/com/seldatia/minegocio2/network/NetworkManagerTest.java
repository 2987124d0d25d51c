/*
 * Runs the licence calls against the local test server, which refuses coupons and purchase checks.
 * The coupon test drives the real settings screen: it opens the coupon dialog, enters a code, and
 * reads the message dialog that results. The purchase test calls NetworkManager directly with
 * three asynchronous requests and waits for all three callbacks. It then checks what the server
 * recorded and what each callback received.
 */
package com.seldatia.minegocio2.network;

import static com.seldatia.minegocio2.network.ServidorPrueba.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** The licence checks that go to the server: the stand-in refuses coupons and purchase checks. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private Context ctx;
    private Path servidor;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Only the data folder is needed; the server address is set once per JVM.
        servidor = ServidorPrueba.iniciar();
    }

    @Test
    public void cuponRechazadoDejaLaAppSinPagar() throws Exception {
        FirebaseApp.initializeApp(ctx); // as its provider does when the app starts (the token is sent with the coupon)
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears startup dialogs so the settings screen can be reached.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_configuracion, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen is found by its fragment tag.
        PreferenceFragmentCompat configuracion = (PreferenceFragmentCompat) main.getSupportFragmentManager().findFragmentByTag("Configuracion");

        // A code that is not 10 characters long is not sent.
        canjear(configuracion, "ABC");
        // The short code is refused locally, with no network call.
        assertEquals(ctx.getString(R.string.cupon_no_valido), mensaje());

        // Ten characters pass the local check and go to the server, which refuses them.
        canjear(configuracion, "ABCDE12345");
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && mensaje().equals(ctx.getString(R.string.error_servidor)));
        // The refused coupon leaves the licence check false.
        assertFalse(SystemApp.checkSystemX(ctx));
    }

    @Test
    public void compraAnotadaPeroNoVerificada() throws Exception {
        // The server reads this file when answering the payment-forms request.
        Files.writeString(servidor.resolve("formas_pago.json"), "[\"paypal\"]");
        NetworkManager networkManager = new NetworkManager(ctx);
        // The server's data folder is shared across tests, so the nanoTime suffix keeps this
        // order's line in compras.tsv unique.
        String orden = "ORD-" + System.nanoTime();
        AtomicReference<Boolean> anotada = new AtomicReference<>(), verificada = new AtomicReference<>();
        // -1 and null mark callbacks that have not run yet, since the wait below runs until all
        // three have reported.
        AtomicInteger formas = new AtomicInteger(-1);

        // The literal text "null" is recorded as it is, as the tab-separated line checked below
        // shows.
        networkManager.registroCompra(orden, "token-compra", "null", "pendiente", anotada::set);
        networkManager.verificarInfo(orden, "token-compra", verificada::set);
        networkManager.formasPago(formas::set);
        esperar(() -> anotada.get() != null && verificada.get() != null && formas.get() >= 0);

        assertTrue(anotada.get());
        assertTrue(Files.readString(servidor.resolve("compras.tsv")).contains(orden + "\ttoken-compra\tnull\tpendiente"));
        assertFalse(verificada.get());
        // The formas callback is expected to receive 200.
        assertEquals(200, formas.get());
    }

    /**
     * Opens the coupon dialog from its preference, types the code, confirms, and then runs the
     * looper so the result is shown.
     */
    private void canjear(PreferenceFragmentCompat configuracion, String cupon) {
        configuracion.findPreference("canjearCupon").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SimpleTextoModal texto = (SimpleTextoModal) ShadowDialog.getLatestDialog();
        ((EditText) texto.findViewById(R.id.txt)).setText(cupon);
        texto.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the platform message text of the latest dialog; this throws if that dialog has no such
     * view.
     */
    private String mensaje() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
