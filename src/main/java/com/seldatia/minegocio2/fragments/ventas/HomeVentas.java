/*
 * Hosts the sales section, where a bottom navigation bar swaps child fragments inside R.id.content
 * through the child fragment manager. VentaList is added on first creation. Each navigation item
 * replaces the content only when no fragment with its tag is present, so reselecting the current
 * tab keeps the existing one. The tags "VentaList" and "CotizacionList" link the add and replace
 * calls to the lookups.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.fragments.cotizacion.CotizacionList;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class HomeVentas extends Fragment  implements BottomNavigationView.OnNavigationItemSelectedListener {


    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is non-null only while
     * attached.
     */
    private Activity activity;

    public HomeVentas(){}

    @Override
    public void onAttach(Context context) {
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_ventas, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BottomNavigationView bottomNavigationView = view.findViewById(R.id.bottomNavigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);

        // Skipped on restore because the child fragment manager re-creates the saved fragment
        // itself; adding here as well would stack a second VentaList.
        if (savedInstanceState == null) getChildFragmentManager().beginTransaction()
                .add(R.id.content, new VentaList(), "VentaList")
                .commit();

    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.navVentas){
            if(getChildFragmentManager().findFragmentByTag("VentaList") == null)getChildFragmentManager().beginTransaction()
                    .replace(R.id.content,new VentaList(), "VentaList")
                    .commit();
            return true;
        }else if(id == R.id.navCotizacion ){
            if(getChildFragmentManager().findFragmentByTag("CotizacionList") == null)getChildFragmentManager().beginTransaction()
                    .replace(R.id.content,CotizacionList.getInstance(10), "CotizacionList")
                    .commit();
            return true;
        }


        // Any other id is not handled, and returning false leaves the current selection unchanged.
        return false;
    }
}
