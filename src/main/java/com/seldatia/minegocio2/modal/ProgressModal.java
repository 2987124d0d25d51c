/*
 * Shows a modal progress bar whose title is fixed at construction; each show resets it to zero,
 * and updateProgress then advances it.
 */
package com.seldatia.minegocio2.modal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class ProgressModal extends AlertDialog {
    private ProgressBar progressBar;
    private TextView labVal;

    public ProgressModal(@NonNull Context context, String titulo) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.progress_view, null, false);
        ((TextView) view.findViewById(R.id.labTitulo)).setText(titulo);
        progressBar = view.findViewById(R.id.progress);
        labVal = view.findViewById(R.id.labVal);
        setView(view);
    }

    @Override
    public void show() {
        // Each show starts from zero, so a reused dialog does not display the last run's value.
        progressBar.setProgress(0);
        labVal.setText(String.format("%s / %s", "0%", "100%"));
        super.show();
    }

    @SuppressLint("SetTextI18n")
    public void updateProgress(int send, int conf) {
        progressBar.setProgress(send);
        progressBar.setSecondaryProgress(conf);
        labVal.setText(String.format("%s / %s", send + "%", "100%"));
    }
}
