/*
 * Loading banner with a hint text, a progress bar and an optional action button with its own
 * label. The progress bar's visibility is the loading state itself. load shows the bar, finishLoad
 * hides only the bar so a message set with setText can stay on screen, and hide removes the whole
 * view.
 */
package com.seldatia.minegocio2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldatia.minegocio2.R;

public class IndicadorLoadView extends LinearLayout implements View.OnClickListener {

    private TextView  labHint, labTagButton;
    private  ImageView btn;
    private ProgressBar progressBar;
    private ListenerButton listenerButton;

    public IndicadorLoadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_indicador_load, this, true);
        labHint = findViewById(R.id.labHint);
        labTagButton = findViewById(R.id.labTagButton);
        btn = findViewById(R.id.btn);
        // The button and its label start hidden; initButton configures them and visibleButton
        // shows them.
        btn.setVisibility(GONE);
        labTagButton.setVisibility(GONE);
        progressBar = findViewById(R.id.progress);
        btn.setOnClickListener(this);
        labTagButton.setOnClickListener(this);
    }


    public void load() {
        labHint.setText(R.string.load_info);
        progressBar.setVisibility(View.VISIBLE);
        setVisibility(VISIBLE);
    }

    public boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE;

    }

    public void finishLoad() {
        progressBar.setVisibility(View.GONE);
    }

    public void setText(String text) {
        labHint.setText(text);
    }

    public void hide() {
        progressBar.setVisibility(View.GONE);
        setVisibility(View.GONE);

    }

    /**
     * estado is a View visibility constant (VISIBLE, INVISIBLE or GONE), applied to the icon and
     * its label together.
     */
    public void visibleButton(int estado) {
        btn.setVisibility(estado);
        labTagButton.setVisibility(estado);

    }

    public void initButton(int thumb, String tag, ListenerButton listener)
    {
        labTagButton.setText(tag);
        btn.setImageResource(thumb);
        listenerButton=listener;

    }
    @Override
    public void onClick(View v) {
        // Tapping either the icon or its label fires the same callback. Without a listener from
        // initButton, the tap is ignored.
        if ((v.getId()==R.id.btn||v.getId()==R.id.labTagButton )&& listenerButton!=null)
            listenerButton.onListenerButton();
    }

    public interface ListenerButton {
        void onListenerButton();
           }
}
