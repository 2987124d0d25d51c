package com.seldatia.minegocio2.modelo.controllers;

import android.content.Context;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.modelo.AdLocal;
import com.seldatia.minegocio2.network.NetworkManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * House ads: the server's list is kept in the "ads_local" preferences (AppConfig.setAdsJson) and
 * refreshed at most once a day (AppConfig.setAdsTemp holds the time of the last download).
 * Each ad is a JSON object with id, titulo, resumen, fechaCaducidad (yyyy-MM-dd, last day shown;
 * empty for no end), thumb, link and tipo.
 */
public class AdController {

    private static final long DIA = 24 * 60 * 60 * 1000L;

    public static void downloadAds(Context context) {
        if (System.currentTimeMillis() - AppConfig.getAdsTemp(context) < DIA) return;
        new NetworkManager(context).downloadAds(respuesta -> {
            try {
                new JSONArray(respuesta);
                AppConfig.setAdsJson(context, respuesta);
                AppConfig.setAdsTemp(context, System.currentTimeMillis());
            } catch (JSONException ignored) {
                // Not a list (e.g. "#500"): the stored ads stay and the next start tries again.
            }
        });
    }

    /**
     * First stored ad of that tipo that has not expired, or null.
     */
    public static AdLocal getAds(Context context, int tipo) {
        String hoy = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        try {
            JSONArray ads = new JSONArray(AppConfig.getAdsJson(context));
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                String fechaCaducidad = ad.optString("fechaCaducidad");
                if (ad.optInt("tipo") == tipo && (fechaCaducidad.isEmpty() || fechaCaducidad.compareTo(hoy) >= 0)) {
                    return new AdLocal(ad.optString("id"), ad.optString("titulo"), ad.optString("resumen"),
                            fechaCaducidad, ad.optString("thumb"), ad.optString("link"), tipo);
                }
            }
        } catch (JSONException ignored) {
            // Nothing stored yet ("") or unreadable.
        }
        return null;
    }
}
