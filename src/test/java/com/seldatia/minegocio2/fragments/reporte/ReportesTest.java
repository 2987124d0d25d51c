/*
 * Checks the Reportes tile grid: the intent extras of each tile, the fragment DetailActivity shows
 * for it, and the counter of report views each tap uses. REPORTES lists every tile with its
 * expected screen code, fragment class and extra. The first test walks through it in order: it
 * taps each tile, checks the intent and launches it. The other tests cover running out of views,
 * the unlimited setting and the smaller grid of the seller mode. Each test stores the view count
 * or mode in SystemApp or AppConfig before abrirReportes opens the screen.
 */
package com.seldatia.minegocio2.fragments.reporte;

import com.seldatia.minegocio2.SombraPdf;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.alerta;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.idle;
import static com.seldatia.minegocio2.fragments.reporte.Escenario.mensaje;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ReportesVistasModal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The Reportes grid, the extras each tap passes, and the report-view counter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SombraPdf.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportesTest {

    private final Escenario e = new Escenario();

    // Tile title, screen code, fragment it opens, and the extra the tap adds (0 = none).
    private static final Object[][] REPORTES = {
            {R.string.transaccion_dia, 500, DiaReporte.class, 0},
            {R.string.resumen_transacciones, 520, BalanceReporte.class, 0},
            {R.string.ventas_credito, 501, TransaccionCreditoReporte.class, 10},
            {R.string.compras_credito, 502, TransaccionCreditoReporte.class, 20},
            {R.string.ingreso_extra_credito, 503, TransaccionCreditoReporte.class, 30},
            {R.string.gasto_extra_credito, 504, TransaccionCreditoReporte.class, 40},
            {R.string.prestamos_activos, 529, TransaccionCreditoReporte.class, 60},
            {R.string.producto_ventas, 505, GrupoAtributoReporte.class, 0},
            {R.string.producto_compras, 506, GrupoAtributoReporte.class, 0},
            {R.string.materia_compras, 507, GrupoAtributoReporte.class, 0},
            {R.string.manufactura_ventas, 508, GrupoAtributoReporte.class, 0},
            {R.string.servicio_ventas, 509, GrupoAtributoReporte.class, 0},
            {R.string.categoria_ingreso, 535, GrupoAtributoReporte.class, 0},
            {R.string.categoria_gasto, 536, GrupoAtributoReporte.class, 0},
            {R.string.producto_analisis, 530, ItemHistorialReporte.class, 0},
            {R.string.materia_prima_analisis, 531, ItemHistorialReporte.class, 0},
            {R.string.servicio_analisis, 532, ItemHistorialReporte.class, 0},
            {R.string.manufactura_analisis, 533, ItemHistorialReporte.class, 0},
            {R.string.categoria_producto_ventas, 510, GrupoAtributoReporte.class, 0},
            {R.string.categoria_producto_compras, 511, GrupoAtributoReporte.class, 0},
            {R.string.categoria_materia_compras, 512, GrupoAtributoReporte.class, 0},
            {R.string.categoria_manufactura_ventas, 513, GrupoAtributoReporte.class, 0},
            {R.string.clientes, 514, GrupoAtributoReporte.class, 0},
            {R.string.cliente_historial, 525, PersonHistorialReporte.class, 0},
            {R.string.proveedores, 515, GrupoAtributoReporte.class, 0},
            {R.string.proveedor_historial, 526, PersonHistorialReporte.class, 0},
            {R.string.empleados, 524, EmpleadosReporte.class, 0},
            {R.string.merma_productos, 516, GrupoAtributoReporte.class, 0},
            {R.string.merma_materia_prima, 517, GrupoAtributoReporte.class, 0},
            {R.string.forma_pago, 518, GrupoAtributoMultipleReporte.class, 0},
            {R.string.etiqueta_venta, 519, GrupoAtributoReporte.class, 0},
            {R.string.etiqueta_compra, 523, GrupoAtributoReporte.class, 0},
            {R.string.cotizacion_reporte, 527, PresupuestoReporte.class, 0},
            {R.string.orden_reporte, 528, PresupuestoReporte.class, 0},
            {R.string.producto_inventario_resumen, 521, InventarioResumenReporte.class, 10},
            {R.string.materia_prima_inventario_resumen, 522, InventarioResumenReporte.class, 15},
            {R.string.modificacion_inventario, 534, InventarioModificacionReporte.class, 0},
    };

    @Test
    public void cadaReporteAbreSuPantallaConLosExtrasDelToqueYGastaUnaVista() {
        // Starting at 40 views leaves enough for every tile, since the loop expects one fewer view
        // after each tap.
        SystemApp.setSystem32vr(e.ctx, 40);
        e.abrirReportes();
        // The grid must show exactly the tiles in REPORTES, so a new tile also needs a row in that
        // table.
        assertEquals(REPORTES.length, e.grid().getCount());
        int vistas = 40;
        for (Object[] r : REPORTES) {
            Intent intent = e.tocar((int) r[0]);
            int codigo = (int) r[1];
            assertEquals(codigo, intent.getIntExtra("fragment", 0));
            int extra = (int) r[3];
            // The inventory summaries put their extra under "producto" (10 for products, 15 for
            // raw material). The other tiles with a nonzero extra put it under "transaccion" and
            // also pass their title.
            if (codigo == 521 || codigo == 522) {
                assertEquals(extra, intent.getIntExtra("producto", 0));
            } else if (extra != 0) {
                assertEquals(extra, intent.getIntExtra("transaccion", 0));
                assertEquals(e.ctx.getString((int) r[0]), intent.getStringExtra("titulo"));
            }
            vistas--;
            assertEquals(vistas, SystemApp.getSystem32vr(e.ctx));
            // The counter label on the main screen follows the stored count.
            assertEquals(String.valueOf(vistas), Escenario.texto(e.main.findViewById(R.id.contentReportOption), R.id.labReportes));

            // Starting the activity from the intent must show the tile's fragment and must not
            // finish it right away.
            DetailActivity detalle = Escenario.detalle(intent);
            assertFalse(codigo + " se cerró", detalle.isFinishing());
            assertEquals("reporte " + codigo, r[2], Escenario.fragmento(detalle).getClass());
            // Clears the recorded dialogs so a later check does not find a picker left by this
            // report.
            ShadowDialog.reset();
        }
    }

    @Test
    public void sinVistasOfreceVideoCompraYTerminosSinDesbloquear() {
        // With one view left, the first tap opens the report and uses the view up.
        SystemApp.setSystem32vr(e.ctx, 1);
        e.abrirReportes();
        assertNotNull(e.tocar(R.string.transaccion_dia));
        assertEquals("0", ((TextView) e.main.findViewById(R.id.labReportes)).getText().toString());

        // With no views left the tap opens nothing and asks whether to get more.
        assertNull(e.tocar(R.string.transaccion_dia));
        assertEquals(e.ctx.getString(R.string.sin_vistas_reportes), mensaje(alerta()));
        // Accepting the alert opens the modal that offers more views.
        alerta().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Dialog modal = ShadowDialog.getLatestDialog();
        assertTrue(modal instanceof ReportesVistasModal && modal.isShowing());

        // The terms link opens the browser.
        ResolveInfo navegador = new ResolveInfo();
        navegador.activityInfo = new android.content.pm.ActivityInfo();
        navegador.activityInfo.packageName = "navegador";
        navegador.activityInfo.name = "Navegador";
        // The VIEW intent for the terms URL gets a resolving activity, so the shadow records the
        // link's start.
        shadowOf(e.main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.TERMINOS_CONDICIONES_URL)), navegador);
        modal.findViewById(R.id.labAvisoPrivacidad).performClick();
        Intent web = shadowOf(e.main).getNextStartedActivity();
        assertEquals(AppConfig.TERMINOS_CONDICIONES_URL, web.getDataString());

        // The rewarded video: the ads stand-in loads none, so the code's fallback runs (a progress
        // bar, then a second try) and ends telling there is no video. Its waits are cut short.
        ShadowPausedAsyncTask.overrideExecutor(tarea -> {
            // The interrupt flag is set before the task runs, so its sleeps and waits throw at
            // once. interrupted() then clears the flag so the test thread goes on normally.
            Thread.currentThread().interrupt();
            tarea.run();
            Thread.interrupted();
        });
        modal.findViewById(R.id.btnVerVideo).performClick();
        // The progress dialog is already shown when the click returns, before idle.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        idle();
        assertEquals(e.ctx.getString(R.string.sin_acceso_videos), mensaje(alerta()));
        // Without a video the count stays 0, checkSystemX stays false and a tap still opens
        // nothing.
        assertEquals(0, SystemApp.getSystem32vr(e.ctx));
        assertFalse(SystemApp.checkSystemX(e.ctx));
        assertNull(e.tocar(R.string.transaccion_dia));
    }

    @Test
    public void conReportesIlimitadosNoSeGastanVistas() {
        SystemApp.setSystem32vr(e.ctx, 0);
        // With 751 stored through setSystem64app, the counter card is hidden and taps open reports
        // even at 0 views, which leaves the count at 0.
        SystemApp.setSystem64app(e.ctx, 751);
        e.abrirReportes();
        assertEquals(View.GONE, e.main.findViewById(R.id.contentReportOption).getVisibility());
        assertNotNull(e.tocar(R.string.resumen_transacciones));
        assertNotNull(e.tocar(R.string.transaccion_dia));
        assertEquals(0, SystemApp.getSystem32vr(e.ctx));
    }

    @Test
    public void elVendedorSoloVeSusSeisReportes() {
        AppConfig.setUserModo(e.ctx, 200);
        try {
            e.abrirReportes();
            // Mode 200 shows six tiles, with producto_ventas among them.
            assertEquals(6, e.grid().getCount());
            assertEquals(505, e.tocar(R.string.producto_ventas).getIntExtra("fragment", 0));
        } finally {
            // Restored in finally, so mode 100 is back even when an assertion fails.
            AppConfig.setUserModo(e.ctx, 100);
        }
    }
}
