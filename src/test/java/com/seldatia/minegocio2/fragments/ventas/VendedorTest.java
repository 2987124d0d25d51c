package com.seldatia.minegocio2.fragments.ventas;

import static com.seldatia.minegocio2.fragments.ventas.Pantallas.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modal.SuccesTransaccionModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.FileTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class VendedorTest {

    private static void opcionVendedores(MainActivity main, int opcion) {
        clic(main.findViewById(R.id.btnVendedor));
        ((AlertDialog) dialogo()).getListView().performItemClick(null, opcion, opcion);
        esperar();
    }

    /** The file the other side receives (as if sent by mail or chat). */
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

    /** V11, V13, a seller's sale, V14 and V12: the catalogue goes to the seller and the seller's sales come back. */
    @Test
    public void catalogoYVentasDeVendedor() throws Exception {
        Context ctx = ctx();
        Producto pan = new Producto(-1, "P1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 20, 2, 10);
        pan.save(ctx);
        new FormaPago(-1, "Efectivo").save(ctx);
        new Empleado(-1L, "Luis", "", null, "", "", "", "").save(ctx);
        AppConfig.setUsingVendedores(ctx, true);
        shadowOf((android.app.Application) ctx).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent abrirDocumento = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        instalarApp(abrirDocumento);

        // admin: catalogue for sellers
        MainActivity admin = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        opcionVendedores(admin, 1);
        clic(dialogo(), R.id.labTagCheck);
        clic(dialogo(), R.id.btnDone);
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof FileModal);
        Uri catalogo = recibir(ctx, "info_vendedor.mn2");

        // seller: imports it, sells, sends the sales
        AppConfig.setUserModo(ctx, 200);
        MainActivity vendedor = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        opcionVendedores(vendedor, 1);
        elegirArchivo(vendedor, catalogo);
        assertNotNull(AppConfig.getInfoVendedor(ctx));
        ((AlertDialog) dialogo()).dismiss();
        clic(vendedor.findViewById(R.id.btnAdd));
        Intent nuevaVenta = shadowOf(vendedor).getNextStartedActivity();
        DetailActivity venta = abrir(nuevaVenta);
        clic(venta.findViewById(R.id.labProducto));
        ProductoByCategoriaModal productos = (ProductoByCategoriaModal) dialogo();
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.onChildClick((ExpandableListView) productos.findViewById(R.id.listExpandible), null, 0, 0, 0);
        productos.dismiss();
        esperar();
        shadowOf(venta).clickMenuItem(200);
        esperar();
        clic(dialogo(), R.id.btnDone);
        assertTrue(dialogo() instanceof SuccesTransaccionModal);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor"), 0);
        venta.finish();
        shadowOf(vendedor).receiveResult(nuevaVenta, Activity.RESULT_CANCELED, null);
        esperar();
        assertEquals(1, ((GridView) vendedor.findViewById(R.id.gridVentas)).getAdapter().getCount());
        opcionVendedores(vendedor, 0);
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 3, 3);
        esperar();
        ((AlertDialog) dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar();
        assertTrue(dialogo() instanceof FileModal);
        Uri ventas = recibir(ctx, "ventas_vendedor.mn2");

        // admin: imports the seller's sales, linked to an employee
        AppConfig.setUserModo(ctx, 100);
        admin = abrirApp(MainActivity.VENTAS_NAV_ITEM);
        opcionVendedores(admin, 0);
        elegirArchivo(admin, ventas);
        ((AlertDialog) dialogo()).getListView().performItemClick(null, 1, 1);
        esperar();
        assertEquals(1, ((GridView) admin.findViewById(R.id.gridVentas)).getAdapter().getCount());
        assertEquals(20, numero("SELECT pago FROM transaccion_pago"), 0.001);
        assertEquals(18, numero("SELECT cantidad FROM producto"), 0.001);
        assertEquals(1, numero("SELECT COUNT(*) FROM transaccion_etiqueta WHERE tipo=20"), 0);
        assertEquals(1, numero("SELECT COUNT(*) FROM venta_vendedor_rel"), 0);
    }
}
