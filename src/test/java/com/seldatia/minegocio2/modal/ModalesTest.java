/*
 * Builds and shows every dialog class found under the main modal source folder by reflection, so a
 * layout that lacks a view or declares the wrong view type fails here. For each class it takes the
 * first public constructor and fills each parameter by type with a shared activity, an attached
 * fragment or fixed sample values. Each failure is reduced to its root cause and collected, so one
 * run reports every failing dialog at once instead of stopping at the first.
 */
package com.seldatia.minegocio2.modal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Categoria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/** Every dialog of modal/ is built with its layout and shown (a layout missing a view or with a wrong view type fails). */
@RunWith(RobolectricTestRunner.class)
public class ModalesTest {

    @Test
    public void cadaDialogoSeMuestra() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // The fragment is attached to the activity first, so constructors that take a Fragment
        // receive one that has a host.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        List<String> fallas = new ArrayList<>();
        // The relative path resolves only when the test runs from the module directory; each
        // source file name gives a class name.
        String[] fuentes = new File("src/main/java/com/seldatia/minegocio2/modal").list();
        for (String fuente : fuentes) {
            String nombre = fuente.replace(".java", "");
            Constructor<?> constructor = Class.forName("com.seldatia.minegocio2.modal." + nombre).getConstructors()[0];
            Class<?>[] tipos = constructor.getParameterTypes();
            Object[] argumentos = new Object[tipos.length];
            for (int i = 0; i < tipos.length; i++) {
                if (Context.class.isAssignableFrom(tipos[i])) argumentos[i] = activity;
                else if (Fragment.class.isAssignableFrom(tipos[i])) argumentos[i] = fragment;
                else if (tipos[i] == int.class) argumentos[i] = nombre.equals("FiltroModal") ? R.array.class.getFields()[0].getInt(null) : 10;
                else if (tipos[i] == boolean.class) argumentos[i] = true;
                else if (tipos[i] == String.class) argumentos[i] = "Título";
                else if (tipos[i] == Object.class || tipos[i].getSimpleName().equals("SimpleSelectItem")) argumentos[i] = new Categoria();
            }
            try {
                Object modal = constructor.newInstance(argumentos);
                // A constructed object that is not a Dialog is taken as an AlertDialog.Builder and
                // turned into its dialog.
                Dialog dialog = modal instanceof Dialog ? (Dialog) modal : ((AlertDialog.Builder) modal).create();
                // FileModal is shown through its own show method with a temporary CSV, because it
                // needs a file to present.
                if (dialog instanceof FileModal) ((FileModal) dialog).show(activity, FileModal.SHARE_OPCION, File.createTempFile("archivo", ".csv"), "Archivo");
                else dialog.show();
                // Running the queued main-thread work makes failures in posted layout or binding
                // code surface inside the try.
                shadowOf(Looper.getMainLooper()).idle();
                dialog.dismiss();
            } catch (Throwable t) {
                // Reflection wraps constructor exceptions, so the chain is followed down to the
                // exception that actually failed.
                Throwable causa = t;
                while (causa.getCause() != null) causa = causa.getCause();
                fallas.add(nombre + ": " + causa);
            }
        }
        // Comparing with an empty list makes the failure message print every failing dialog and
        // its cause.
        assertEquals(List.of(), fallas);
    }
}
