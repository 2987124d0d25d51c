/*
 * Tutorial dialog with two tappable choices; a tap reports an option code to the caller's callback
 * and then closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class TutorialVincularWebModal extends AlertDialog implements View.OnClickListener {


    private SelectOptionResult selectOptionResult;

    public TutorialVincularWebModal(Context context) {
        super(context);
        View root = LayoutInflater.from(context).inflate(R.layout.view_tutorial_web_vincular, null, false);
        root.findViewById(R.id.lab1).setOnClickListener(this);
        root.findViewById(R.id.lab2).setOnClickListener(this);

        setView(root);
    }

    /**
     * The callback has to be supplied through this overload; opening the dialog with the plain
     * show() leaves it null, and a tap would then fail.
     */
    public void show(SelectOptionResult selectOptionResult) {
        this.selectOptionResult = selectOptionResult;
        show();
    }

    @Override
    public void onClick(View v) {
        // lab1 reports 10 and lab2 reports 20; any click on either label closes the dialog
        // afterwards.
        if (v.getId() == R.id.lab1) {
            selectOptionResult.selectOption(10);
        } else if (v.getId() == R.id.lab2) {
            selectOptionResult.selectOption(20);
        }
        dismiss();
    }

    /**
     * Receives the option code of the tapped choice.
     */
    public interface SelectOptionResult {
        void selectOption(int option);
    }
}
