/*
 * Fragment that only inflates fragment_reservas_list and holds no state or behaviour of its own.
 */
package com.seldatia.minegocio2.fragments.inventario;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.R;

public class ReservaList extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reservas_list, container, false);
    }
}
