/*
 * Card that shows one AdLocal: a title, a summary and a thumbnail fetched over the network through
 * Volley's shared image loader. A tap opens the ad's link in another app. updateInfo must run
 * before any tap, since it is what stores the link.
 */
package com.seldatia.minegocio2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.AdLocal;
import com.seldatia.minegocio2.network.NetworkManager;
import com.seldatia.minegocio2.network.VolleySingleton;
import com.seldatia.minegocio2.util.IntentComun;

public class AdSimpleMediumView
        extends LinearLayout implements View.OnClickListener{
    private final NetworkImageView thumb;
    private final TextView labTitulo, labResumen;
    private String link;

    public AdSimpleMediumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_ad_simple_medium, this, true);

        thumb = findViewById(R.id.thumb);
        labTitulo = findViewById(R.id.labTitulo);
        labResumen = findViewById(R.id.labResumen);
        // In the constructor the view has no parent yet, so getRootView() is this view itself and
        // the whole card receives taps.
        getRootView().setOnClickListener(this);
    }

    public void updateInfo(AdLocal ad) {
        thumb.setDefaultImageResId(R.drawable.baseline_image_white_96);
        thumb.setErrorImageResId(R.drawable.baseline_image_white_96);
        // The image URL is IMAGE_ADS_PATH followed directly by the thumb name. The placeholder set
        // above is shown while loading and on failure.
        thumb.setImageUrl(String.format("%s%s",NetworkManager.IMAGE_ADS_PATH,ad.getThumb()),
                VolleySingleton.getInstance(getContext()).getImageLoader());
        labTitulo.setText(ad.getTitulo());
        labResumen.setText(ad.getResumen());
        link=ad.getLink();

    }

    @Override
    public void onClick(View v) {
        IntentComun.intentWeb(getContext(),link);
    }
}
