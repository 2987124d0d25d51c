package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class VendedorTest {

    private static void vendedores(MainActivity main, int n) {
        clic(main.findViewById(R.id.btnVendedor));
        opcion(n);
    }

    /** The file as the other phone receives it (by mail or chat). */
    private static Uri recibir(Context ctx, String nombre) throws Exception {
        File llega = new File(ctx.getCacheDir(), "recibido_" + nombre);
        Files.copy(new File(FileTools.getPathExternal(ctx), nombre).toPath(), llega.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return Uri.fromFile(llega);
    }

    /** Picks the file in the document picker the list opened. */
    private static void elegirArchivo(MainActivity main, Uri archivo) {
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(archivo));
        esperar();
    }

    /** V11 and V13, a seller's sale, V14 and V12: the catalogue goes to the seller and the seller's sales come back. */
    @Test
    public void catalogoYVentasDeVendedor() throws Exception {
        Context ctx = ctx();
        producto("P1", "Pan", 10, 20);
        new FormaPago(-1, "Efectivo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        AppConfig.setUsingVendedores(ctx, true);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        instalarApp(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"));

        // admin: the catalogue for sellers, every product, with the default options
        MainActivity admin = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        vendedores(admin, 1);
        clic(dialogo(), R.id.labTagCheck);
        clic(dialogo(), R.id.btnDone);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof FileModal);
        Uri catalogo = recibir(ctx, "info_vendedor.mn2");

        // seller: imports it, sells two, sends the sales
        AppConfig.setUserModo(ctx, 200);
        MainActivity vendedor = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        vendedores(vendedor, 1);
        elegirArchivo(vendedor, catalogo);
        assertNotNull(AppConfig.getInfoVendedor(ctx));
        dialogo().dismiss();
        clic(vendedor.findViewById(R.id.btnAdd));
        Intent nueva = shadowOf(vendedor).getNextStartedActivity();
        DetailActivity venta = abrir(nueva);
        agregarProductos(venta, R.id.labProducto, 0, 0);
        menu(venta, 200);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor"), 0);
        venta.finish();
        shadowOf(vendedor).receiveResult(nueva, Activity.RESULT_CANCELED, null);
        esperar();
        assertEquals(1, ((GridView) vendedor.findViewById(R.id.gridVentas)).getCount());
        menu(vendedor, 100);   // the seller's date filter: yesterday has nothing
        opcion(1);
        Calendar ayer = Calendar.getInstance();
        ayer.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePickerDialog) dialogo()).updateDate(ayer.get(Calendar.YEAR), ayer.get(Calendar.MONTH), ayer.get(Calendar.DAY_OF_MONTH));
        si();
        assertEquals(0, ((GridView) vendedor.findViewById(R.id.gridVentas)).getCount());
        vendedores(vendedor, 0);
        opcion(3);   // every sale
        si();
        assertTrue(dialogo() instanceof FileModal);
        Uri ventas = recibir(ctx, "ventas_vendedor.mn2");

        // admin: imports the seller's sales, linked to an employee
        AppConfig.setUserModo(ctx, 100);
        admin = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        vendedores(admin, 0);
        elegirArchivo(admin, ventas);
        opcion(1);   // Luis
        assertEquals(1, ((GridView) admin.findViewById(R.id.gridVentas)).getCount());
        assertEquals(20, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(18, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_etiqueta WHERE tipo=20"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor_rel"), 0);
    }
}
