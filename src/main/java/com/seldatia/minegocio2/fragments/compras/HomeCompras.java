/*
 * Hosts the purchases section: sets the action bar title, inflates a layout with a bottom
 * navigation bar and a content area, and swaps child fragments into that area as tabs are picked.
 * The purchases list is added on first creation. Each later tab selection replaces the content
 * with the matching list, unless a fragment with that tab's tag is already present.
 */
package com.seldatia.minegocio2.fragments.compras;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.cotizacion.CotizacionList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class HomeCompras extends Fragment implements BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Host activity, set on attach and cleared on detach; onCreateView casts it to MainActivity to
     * reach its support action bar.
     */
    private Activity activity;


    public HomeCompras() {
    }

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
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ActionBar actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) actionBar.setTitle(R.string.compras);

        return inflater.inflate(R.layout.fragment_home_compras, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        BottomNavigationView navigationView = view.findViewById(R.id.bottomNavigation);
        navigationView.setOnNavigationItemSelectedListener(this);

        // After a recreation the child fragment manager restores its own fragments, so adding only
        // when there is no saved state keeps a second list from stacking in the content area.
        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.content, new CompraList(), "ComprasList")
                    .commit();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.navCompras) {

            // The tag lookup skips the replace when the purchases list is already showing, so
            // tapping the current tab does not rebuild it.
            if (getChildFragmentManager().findFragmentByTag("ComprasList") == null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, new CompraList(), "ComprasList")
                        .commit();

            }
        } else if (itemId == R.id.navOrden) {
            if (getChildFragmentManager().findFragmentByTag("CotizacionList") == null) {
                CotizacionList cotizacionList = CotizacionList.getInstance(20);
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(R.id.content, cotizacionList, "CotizacionList")
                        .commit();

            }
        } else return false;

        // Returning true marks the tapped item as selected; any other item returns false above and
        // the bar keeps its current selection.
        return true;
    }

}
