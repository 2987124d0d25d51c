/*
 * Reads codes typed by an external scanner into a text field while keeping the soft keyboard
 * hidden. When the field's text ends with a line break, the label shows a scanning message, a
 * background task waits 150 ms, and then the code is cleaned and passed to the callback that was
 * given to show. Afterwards the field is cleared, and the dialog closes unless show was called in
 * continuous mode. Callers can report the outcome of each code through setTextInfo.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.R;

public class EscannerExternoModal extends AlertDialog {

    private CodigoExternoReconocido codigoExternoReconocido;

    private TextView lab;
    private EditText txt;

    private boolean isContinuo;

    public EscannerExternoModal(@NonNull Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.view_scanner_externo, null, false);

        lab = view.findViewById(R.id.lab);
        txt = view.findViewById(R.id.txt);
        // Turns off long-press on the field, so pressing and holding the input does nothing.
        txt.setLongClickable(false);
        // Tapping the surrounding view hides the soft keyboard.
        view.findViewById(R.id.view).setOnClickListener(v -> hideKeyboard());

        txt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // the external scanner ends each code with a line break
                if (txt.getText().toString().endsWith("\n")) {
                    hideKeyboard();

                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            // Removes any status icon and colour left by setTextInfo before
                            // showing the progress text in black.
                            lab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            lab.setText("");
                            lab.setTextColor(Color.BLACK);
                            lab.setText(String.format("%s...", getContext().getString(R.string.escanner)));
                        }

                        @Override
                        protected Void doInBackground(Void... Void) {
                            try {
                                // Short pause before delivering the code; an interruption is only
                                // logged and the code is still delivered.
                                Thread.sleep(150);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            lab.setText("");
                            // show must have set the callback before a code arrives. The code is
                            // cleaned before delivery; for example, "abc-12\n" becomes "ABC-12".
                            codigoExternoReconocido.codigoExternoReconocidoListener(txt.getText().toString().toUpperCase().trim().replace("\n", ""));
                            // Clearing fires afterTextChanged again, but empty text does not end
                            // with a line break, so no second delivery happens.
                            txt.getText().clear();

                            // In continuous mode the dialog stays open for the next scan.
                            if (!isContinuo)
                                EscannerExternoModal.super.dismiss();
                        }
                    }.execute();
                }
            }
        });

        setView(view);
    }

    public void show(boolean isContinuo, CodigoExternoReconocido codigoExternoReconocido) {
        // The field and label are reset after opening, so leftover text from a previous session is
        // never delivered.
        super.show();

        txt.getText().clear();
        txt.requestFocus();
        lab.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        lab.setText("");
        hideKeyboard();

        this.isContinuo = isContinuo;
        this.codigoExternoReconocido = codigoExternoReconocido;
    }

    public void setTextInfo(String msg, boolean isError) {
        lab.setText(msg);
        // Errors show in red with the error icon, and successes show in the green colour with the
        // done icon; the icon sits above the text because it is passed in the top position.
        lab.setTextColor(isError ? Color.RED : ContextCompat.getColor(getContext(), R.color.colorTextVerde));
        lab.setCompoundDrawablesRelativeWithIntrinsicBounds(0, isError ? R.drawable.error_24dp : R.drawable.done_circle_green_24dp, 0, 0);
    }

    public void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // If the input service is unavailable, nothing is hidden.
        if (imm == null)
            return;
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
    }

    public interface CodigoExternoReconocido {

        void codigoExternoReconocidoListener(String codigoExterno);
    }

}
