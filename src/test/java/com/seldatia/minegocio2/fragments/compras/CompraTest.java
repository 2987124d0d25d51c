package com.seldatia.minegocio2.fragments.compras;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ProductoByCategoriaModal;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Proveedor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CompraTest {
    private Context ctx;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ctx = RuntimeEnvironment.getApplication();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Test
    public void explora() throws Exception {
        Producto p = new Producto(-1, "A1", "Pan", 5, 5, 10, "[]", "", 1, null, null, 10, 2, 10);
        assertTrue(p.save(ctx));
        Proveedor prov = new Proveedor(-1, "Molinos", "Molinos SA", "555", "m@x.com", "", "");
        assertTrue(prov.save(ctx));
        AppConfig.setItemNavigationSelect(ctx, 130);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null) d.dismiss();
        main.findViewById(R.id.btnAdd).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("intent " + intent + " " + intent.getExtras());
        DetailActivity det = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        idle();
        det.findViewById(R.id.labProducto).performClick();
        idle();
        ProductoByCategoriaModal m = (ProductoByCategoriaModal) ShadowDialog.getLatestDialog();
        m.onChildClick((ExpandableListView) m.findViewById(R.id.listExpandible), null, 0, 0, 0);
        idle();
        RecyclerView rv = det.findViewById(R.id.listItems);
        rv.measure(0,0); rv.layout(0,0,1000,5000);
        System.out.println("rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        shadowOf(det).clickMenuItem(200);
        idle();
        Dialog conf = ShadowDialog.getLatestDialog();
        System.out.println("confirm " + conf);
        ((androidx.appcompat.app.AlertDialog) conf).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("after " + ShadowDialog.getLatestDialog());
        System.out.println("stock " + new Producto(ctx, p.getId()).getCantidad());
    }
}
