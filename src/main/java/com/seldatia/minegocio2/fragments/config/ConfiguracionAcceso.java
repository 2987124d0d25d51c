/*
 * Shows the access-control preferences from their XML resource and, when the back entry is
 * clicked, replaces the main content container with a new Configuracion screen.
 */
package com.seldatia.minegocio2.fragments.config;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.seldatia.minegocio2.R;

public class ConfiguracionAcceso extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.configuracion_acceso, rootKey);
        Preference back = findPreference("backConfiguracion");
        if (back != null) {
            back.setOnPreferenceClickListener(this);
        }
    }

    @Override
    public boolean onPreferenceClick(@NonNull Preference preference) {
        // The replace is not added to the back stack, so this entry is the way back to the main
        // settings.
        if (preference.getKey().equals("backConfiguracion")) {
            FragmentManager fm = getParentFragmentManager();
            fm.beginTransaction()
                    .replace(R.id.contentMain, new Configuracion())
                    .commit();
        }
        return false;
    }
}
