/*
 * Inflates the static supplier home layout, with no data, listeners or state of its own.
 */
package com.seldatia.minegocio2.fragments.proveedores;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.R;

/**
 * Pantalla Inicial de proveedores
 */
public class HomeProveedores extends Fragment {

    public HomeProveedores() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The false flag leaves attaching the view to the container to the fragment framework.
        return inflater.inflate(R.layout.fragment_home_proveedores, container, false);
    }

}
