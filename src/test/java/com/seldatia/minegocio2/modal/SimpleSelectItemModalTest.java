/*
 * Checks the pick-list dialog for categories: a name is added from a text dialog and picked, then
 * renamed through the row's popup menu. The test reads popups and follow-up dialogs through
 * Robolectric shadows, taking the latest dialog and the last window added, because these are not
 * children of the list dialog. The main looper is idled after each click that posts work. show is
 * called again before each step so the list dialog is open whatever the previous step left. The
 * final checks compare the listener, the row and the stored categories, so a rename must update
 * the same record instead of adding a second one.
 */
package com.seldatia.minegocio2.modal;

import static com.seldatia.minegocio2.network.ServidorPrueba.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/** The pick list of categories (and units, tags...): adding an item and renaming it. */
@RunWith(RobolectricTestRunner.class)
public class SimpleSelectItemModalTest {

    @Test
    public void agregarYRenombrar() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> elegidos = new ArrayList<>(), editados = new ArrayList<>();
        // Records the text of every picked and every edited item, in order.
        SimpleSelectItemModal.OnItemListener listener = new SimpleSelectItemModal.OnItemListener() {
            @Override
            public void selectItem(SimpleSelectItem item) {
                elegidos.add(item.getItemText());
            }

            @Override
            public void editItem(SimpleSelectItem item) {
                editados.add(item.getItemText());
            }
        };
        // The empty Categoria fixes the item type the dialog lists and stores.
        SimpleSelectItemModal<Categoria> modal = new SimpleSelectItemModal<>(activity, "Categoría", new Categoria());
        modal.show(listener);
        esperar(modal::isShowing);
        // The hint is visible only while there are no categories stored.
        assertTrue(modal.findViewById(R.id.labHint).isShown()); // nothing yet

        // A blank name adds nothing; a name is stored in capitals and picked.
        agregar(modal, "  ");
        modal.show(listener);
        esperar(modal::isShowing);
        agregar(modal, " bebidas ");
        assertEquals(List.of("BEBIDAS"), elegidos);
        // The added name is trimmed, upper-cased, stored and picked in one step.
        assertEquals("BEBIDAS", Categoria.getAll(activity).get(0).getNombre());

        modal.show(listener);
        ListView lista = modal.findViewById(R.id.list);
        // Waits until the list has laid out its single row before that row's menu button is
        // pressed.
        esperar(() -> lista.getChildCount() == 1);
        lista.getChildAt(0).findViewById(R.id.btnMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row menu (edit, delete) is a popup window with its own list: "edit" is the first entry.
        ListView menu = lista(ultimaVentana());
        // The first popup entry must be the edit text, so clicking index 0 starts the rename.
        assertEquals(activity.getString(R.string.editar), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        SimpleTextoModal texto = (SimpleTextoModal) ShadowDialog.getLatestDialog();
        // The rename dialog opens prefilled with the current name.
        assertEquals("BEBIDAS", ((EditText) texto.findViewById(R.id.txt)).getText().toString());
        ((EditText) texto.findViewById(R.id.txt)).setText("refrescos");
        texto.findViewById(R.id.btnOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The new name is upper-cased as well and reported as an edit, not as a pick.
        assertEquals(List.of("REFRESCOS"), editados);
        assertTrue(modal.isShowing());
        assertEquals("REFRESCOS", ((TextView) lista.getChildAt(0).findViewById(R.id.label)).getText().toString());
        // Still one category, so the rename changed the existing record instead of adding one.
        assertEquals(1, Categoria.getAll(activity).size());
        assertEquals("REFRESCOS", Categoria.getAll(activity).get(0).getNombre());
    }

    /**
     * Returns the most recently added window from Robolectric's window manager shadow, where the
     * popup menu sits.
     */
    private static View ultimaVentana() {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> ventanas = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        return ventanas.get(ventanas.size() - 1);
    }

    /**
     * Depth-first search that returns the first ListView found under the view, or null when there
     * is none.
     */
    private static ListView lista(View vista) {
        if (vista instanceof ListView) return (ListView) vista;
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                ListView l = lista(((ViewGroup) vista).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /**
     * Opens the add-name text dialog, types the name and confirms it with OK.
     */
    private static void agregar(SimpleSelectItemModal<?> modal, String nombre) {
        modal.findViewById(R.id.btnAdd).performClick();
        SimpleTextoModal texto = (SimpleTextoModal) ShadowDialog.getLatestDialog();
        ((EditText) texto.findViewById(R.id.txt)).setText(nombre);
        texto.findViewById(R.id.btnOk).performClick();
    }
}
