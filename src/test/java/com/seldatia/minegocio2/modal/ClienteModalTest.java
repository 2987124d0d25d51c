/*
 * Checks how ClienteModal picks the client of a sale in its two modes, registered and temporary.
 * The test stores one client, records every callback in two lists, and reuses the same dialog
 * instance across three shows so that the chosen mode is seen to persist. It then checks that a
 * temporary name reaches the callback trimmed, with id 0 and a false list flag, and that the
 * client table still holds only the one stored client.
 */
package com.seldatia.minegocio2.modal;

import static com.seldatia.minegocio2.network.ServidorPrueba.esperar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Cliente;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Picking the client of a sale: one from the list, or a temporary one typed by name that is not stored. */
@RunWith(RobolectricTestRunner.class)
public class ClienteModalTest {

    @Test
    public void clienteRegistradoOTemporal() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        assertTrue(new Cliente(-1, "Beto", "", "555", "").save(activity));
        List<Cliente> elegidos = new ArrayList<>();
        List<Boolean> enLista = new ArrayList<>();
        // Records each selected client with its list flag; importCliente is left empty because
        // nothing here triggers it.
        ClienteModal.SetClienteResult resultado = new ClienteModal.SetClienteResult() {
            @Override
            public void importCliente() {
            }

            @Override
            public void selectCliente(Cliente cliente, boolean lista) {
                elegidos.add(cliente);
                enLista.add(lista);
            }
        };
        ClienteModal modal = new ClienteModal(activity);
        modal.show(resultado);
        // Waits until the dialog reports that it is showing before its views are used.
        esperar(modal::isShowing);
        modal.findViewById(R.id.radRegistro).performClick();
        assertEquals(View.VISIBLE, modal.findViewById(R.id.contentRegistrado).getVisibility());
        GridView lista = modal.findViewById(R.id.list);
        // Row 0 is the only stored client, Beto.
        lista.performItemClick(null, 0, 0);
        assertEquals("Beto", elegidos.get(0).getNombre());

        // Temporary: a blank name selects nothing; a name gives a client with id 0, not stored.
        modal.show(resultado);
        modal.findViewById(R.id.radTemporal).performClick();
        assertEquals(View.GONE, modal.findViewById(R.id.contentRegistrado).getVisibility());
        assertTrue(modal.findViewById(R.id.txt).isShown());
        ((EditText) modal.findViewById(R.id.txt)).setText("   ");
        // A name of spaces only must not reach the callback, so the list still holds just Beto.
        modal.findViewById(R.id.btnDone).performClick();
        assertEquals(1, elegidos.size());
        modal.show(resultado);
        // The temporary radio choice stays in effect when the same dialog is shown again.
        assertTrue(modal.findViewById(R.id.contentTemporal).isShown()); // the choice is kept
        ((EditText) modal.findViewById(R.id.txt)).setText(" Ana López ");
        modal.findViewById(R.id.btnDone).performClick();
        assertFalse(modal.isShowing());
        assertEquals("Ana López", elegidos.get(1).getNombre());
        assertEquals(0, elegidos.get(1).getId());
        // true for the pick from the list, false for the typed temporary client.
        assertEquals(List.of(true, false), enLista);
        // Still one client, so the temporary name was never saved.
        assertEquals(1, Cliente.getAll(activity, false, true).size());
    }
}
