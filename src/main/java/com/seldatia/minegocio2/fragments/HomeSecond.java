/*
 * Shows a home screen with two tappable areas, inventory and sales. Each area opens DetailActivity
 * with a different integer "fragment" extra and waits for a result.
 */
package com.seldatia.minegocio2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.R;

public class HomeSecond extends Fragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_second,container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Both areas share this fragment as their listener, so onClick tells them apart by view
        // id.
        view.findViewById(R.id.contentInventario).setOnClickListener(this);
        view.findViewById(R.id.contentVentas).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        Intent intent = new Intent(getActivity(), DetailActivity.class);

        // Inventario sends 100 and Ventas sends 101; any other view id would start DetailActivity
        // with no "fragment" extra.
        switch (view.getId()){

            case R.id.contentInventario:
                intent.putExtra("fragment",100);
                break;

            case R.id.contentVentas:
                intent.putExtra("fragment",101);
                break;
        }


        // Request code 1000 marks this launch when the result returns to onActivityResult.
        startActivityForResult(intent,1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }
}
