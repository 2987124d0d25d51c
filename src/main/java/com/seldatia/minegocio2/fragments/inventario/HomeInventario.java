/*
 * Hosts the inventory section: it sets the action bar title, shows a bottom navigation bar and
 * puts one child list fragment into the content area for the selected tab. The product list is
 * added on first creation. Later tab selections replace the content with the product,
 * manufacturing or service list. Each list is tagged with its class name, so selecting the tab
 * already on screen does nothing. The host activity is kept from onAttach to onDetach and must be
 * a MainActivity for the action bar cast.
 */
package com.seldatia.minegocio2.fragments.inventario;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.inventario.manufactura.ManufacturaList;
import com.seldatia.minegocio2.fragments.inventario.producto.ProductoList;
import com.seldatia.minegocio2.fragments.inventario.servicio.ServicioList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class HomeInventario extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final static int NOMBRE_ORDER = 1111;
    public final static int CLAVE_ORDER = 2222;
    public final static int PRECIO_ORDER = 3333;
    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is only usable between the
     * two.
     */
    private Activity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called; the cast on the next line fails if the host
        // is not a MainActivity.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.inventario);
        }
        return inflater.inflate(R.layout.fragment_home_inventario, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        BottomNavigationView menu = view.findViewById(R.id.bottomNavigation);
        menu.setOnNavigationItemSelectedListener(this);

        // On recreation the child manager restores its own fragments, so adding only on a fresh
        // start avoids stacking a second list in the content area.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.content,
                    new ProductoList(), "ProductoList").commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        final int id = menuItem.getItemId();
        if (id == R.id.navProductos) {
            // The tag lookup skips the replace when this list is already shown, so reselecting the
            // current tab keeps its state.
            if (getChildFragmentManager().findFragmentByTag("ProductoList") == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.content,
                        new ProductoList(), "ProductoList").commit();
            }
            return true;

        } else if (id == R.id.navManufactura) {
            if (getChildFragmentManager().findFragmentByTag("ManufacturaList") == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.content,
                        new ManufacturaList(), "ManufacturaList").commit();
            }
            return true;

        } else if (id == R.id.navServicio) {
            if (getChildFragmentManager().findFragmentByTag("ServicioList") == null) {
                getChildFragmentManager().beginTransaction().replace(R.id.content,
                        new ServicioList(), "ServicioList").commit();
            }
            return true;
        }
        // Returning false for any other id leaves the bottom bar's selection unchanged.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }
}
