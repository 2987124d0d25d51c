/*
 * Smaller ad card with the same behavior. updateInfo fills in the title, summary and a
 * Volley-loaded thumbnail from an AdLocal and keeps its link. A tap anywhere opens that link
 * through IntentComun.intentWeb.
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

public class AdSimpleSmallView
        extends LinearLayout implements View.OnClickListener{
    private final NetworkImageView thumb;
    private final TextView labTitulo,labResumen;
    private String link;

    public AdSimpleSmallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.view_ad_simple, this, true);

        thumb=findViewById(R.id.thumb);
        labTitulo=findViewById(R.id.labTitulo);
        labResumen=findViewById(R.id.labResumen);
        // getRootView() returns this view because it has no parent during construction, which
        // makes the whole card the click target.
        getRootView().setOnClickListener(this);
    }

    public void updateInfo(AdLocal ad) {

        // A local icon is set right away, before the network request is configured below.
        thumb.setImageResource(R.drawable.baseline_add_circle_outline_black_48);
        labTitulo.setText(ad.getTitulo());
        labResumen.setText(ad.getResumen());
        thumb.setDefaultImageResId(R.drawable.baseline_image_white_96);
        thumb.setErrorImageResId(R.drawable.baseline_image_white_96);
        // The URL is IMAGE_ADS_PATH with the thumb name appended and no separator added.
        thumb.setImageUrl(String.format("%s%s",NetworkManager.IMAGE_ADS_PATH,ad.getThumb()),
                VolleySingleton.getInstance(getContext()).getImageLoader());
        link=ad.getLink();

    }

    @Override
    public void onClick(View v) {
        IntentComun.intentWeb(getContext(),link);
    }
}
