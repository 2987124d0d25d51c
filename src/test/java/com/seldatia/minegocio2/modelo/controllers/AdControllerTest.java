/*
 * Checks the app's own ads end to end against the local test server. Each test writes ads.json
 * into the server's data folder before starting MainActivity, whose start downloads and stores the
 * list. The stored ad must then appear in the file dialog, with its image fetched from the server,
 * and in the transaction dialog of a detail screen. Clicking an ad must open its link. An expired
 * ad must not be shown at all.
 */
package com.seldatia.minegocio2.modelo.controllers;

import static com.seldatia.minegocio2.network.ServidorPrueba.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.AdLocal;
import com.seldatia.minegocio2.modelo.Prestamo;
import com.seldatia.minegocio2.network.ServidorPrueba;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/** House ads: listed by the server stand-in, stored at start, shown by the file and transaction dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {

    /**
     * Expired date; with only this entry, getAds returns null and the file dialog hides its ad
     * slot.
     */
    private static final String VENCIDO = "{\"id\":\"1\",\"titulo\":\"Oferta pasada\",\"resumen\":\"Ya no\",\"fechaCaducidad\":\"2000-01-31\","
            + "\"thumb\":\"ad_1.png\",\"link\":\"https://example.com/pasada\",\"tipo\":100}";
    /**
     * Expiry far ahead, so this is the ad the dialogs show; both entries point to the same image
     * file.
     */
    private static final String VIGENTE = "{\"id\":\"2\",\"titulo\":\"Curso de ventas\",\"resumen\":\"Aprenda a vender\",\"fechaCaducidad\":\"2099-12-31\","
            + "\"thumb\":\"ad_1.png\",\"link\":\"https://example.com/curso\",\"tipo\":100}";

    private Context ctx;
    private Path servidor;

    @Before
    public void preparar() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The server runs once per test JVM, so this folder and its files are shared across tests.
        servidor = ServidorPrueba.iniciar();
        Files.createDirectories(servidor.resolve("ads"));
        // The source path is relative, so the tests must run from the project root.
        Files.copy(Paths.get("stubs/server/data/ads/ad_1.png"), servidor.resolve("ads/ad_1.png"), StandardCopyOption.REPLACE_EXISTING);
        ComponentName navegador = new ComponentName("org.example.navegador", "org.example.navegador.Web");
        // Registers a fake browser that accepts https VIEW intents, so an ad's link resolves to an
        // activity when clicked.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(navegador);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_VIEW);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataScheme("https");
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(navegador, filtro);
    }

    @Test
    public void anuncioPropioEnArchivoYTransaccion() throws Exception {
        // Must be written before iniciar, since the list is downloaded at app start.
        Files.writeString(servidor.resolve("ads.json"), "[" + VENCIDO + "," + VIGENTE + "]");
        MainActivity main = iniciar();

        // A file to share (the hosting config of Sitio web): the dialog shows the stored ad, its image from the server.
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_web, 0);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.labDowloadConfig).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is the one the download label opened, since iniciar dismissed those
        // shown at start.
        FileModal fileModal = (FileModal) ShadowDialog.getLatestDialog();
        View anuncio = fileModal.findViewById(R.id.adSimpleMedium);
        assertEquals(View.VISIBLE, anuncio.getVisibility());
        assertEquals("Curso de ventas", ((TextView) anuncio.findViewById(R.id.labTitulo)).getText().toString());
        ImageView imagen = anuncio.findViewById(R.id.thumb);
        // The image loads asynchronously, so the test keeps running the looper until a
        // 64-pixel-wide bitmap is set.
        esperar(() -> imagen.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth() == 64);
        anuncio.performClick();
        // The click starts a VIEW intent carrying the ad's link.
        assertEquals(Uri.parse("https://example.com/curso"), shadowOf(main).getNextStartedActivity().getData());

        // The transaction dialog in a detail screen shows it too.
        Intent detalle = new Intent(ctx, DetailActivity.class).putExtra("fragment", 229);
        // The intent extra picks which fragment the detail screen hosts; that first fragment then
        // owns the transaction dialog.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detalle).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = detail.getSupportFragmentManager().getFragments().get(0);
        SuccesTransaccionModal exito = new SuccesTransaccionModal(fragment, "Préstamo", 100);
        exito.show(detail, new Prestamo(1, "2026-01-10", 100, "", 60, new ArrayList<>(), null, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        View pequeno = exito.findViewById(R.id.adSimple);
        assertEquals(View.VISIBLE, pequeno.getVisibility());
        assertEquals("Curso de ventas", ((TextView) pequeno.findViewById(R.id.labTitulo)).getText().toString());
        // The dialog and the ad share the labTitulo id; the dialog-level lookup must find the
        // dialog's own title, not the ad's.
        assertEquals("Préstamo", ((TextView) exito.findViewById(R.id.labTitulo)).getText().toString());
        pequeno.performClick();
        assertEquals(Uri.parse("https://example.com/curso"), shadowOf(detail).getNextStartedActivity().getData());
    }

    @Test
    public void anuncioVencidoNoSeMuestra() throws Exception {
        Files.writeString(servidor.resolve("ads.json"), "[" + VENCIDO + "]");
        MainActivity main = iniciar();
        // Nothing is stored for this type once the expired entry is left out.
        assertNull(AdController.getAds(ctx, AdLocal.SIMPLE_TIPO));
        FileModal fileModal = new FileModal(main, true);
        // Opened directly with a temporary CSV, without navigating to a screen.
        fileModal.show(main, FileModal.SHARE_OPCION, Files.createTempFile("archivo", ".csv").toFile(), "Archivo");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, fileModal.findViewById(R.id.adSimpleMedium).getVisibility());
    }

    // The app's start downloads the list.
    private MainActivity iniciar() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the ads JSON to be stored, since the download is asynchronous.
        esperar(() -> !AppConfig.getAdsJson(ctx).isEmpty());
        // Dismisses dialogs shown at start, so later lookups of the latest dialog find the one the
        // test opens.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        return main;
    }
}
