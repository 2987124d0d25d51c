/*
 * Selection field whose taps are forwarded to an OnClickSelectTextView listener while the shown
 * value is set through setText. The trailing button switches between a drop-down arrow when the
 * field is empty and a clear icon when it is filled. clean returns the field to the empty state.
 */
package com.seldatia.minegocio2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldatia.minegocio2.R;

public class SelectTextView extends LinearLayout implements View.OnClickListener {
    private final TextView labTag, label;
    private final ImageButton btn;
    private OnClickSelectTextView onClickSelectTextView;
    private final View viewRef;

    public SelectTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

       // Inflating with attachToRoot true returns this view itself, so the listener receives the
       // SelectTextView and can tell several instances apart.
       viewRef= LayoutInflater.from(context).inflate(R.layout.view_select_text, this, true);

        labTag = findViewById(R.id.labTag);
        label = findViewById(R.id.lab);
        btn = findViewById(R.id.btn);

        labTag.setOnClickListener(this);
        label.setOnClickListener(this);
        btn.setOnClickListener(this);
        clean();
    }

    public void setOnClickSelectTextView(OnClickSelectTextView listener) {
        onClickSelectTextView = listener;
    }

    public void setHint(String hint) {
        label.setHint(hint);
    }

    public void setThumb(int thumb) {
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(thumb, 0, 0, 0);
    }

    public void onClick(View v) {
        if (onClickSelectTextView == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.lab || id == R.id.labTag) {
            // Tapping the text or its tag asks for a selection even when a value is already shown.
            onClickSelectTextView.setOnClickSelectTextView(viewRef);
        } else if (id == R.id.btn) {
            // sin valor abre la seleccion, con valor lo limpia
            if (label.getText().toString().equals("")) {
                onClickSelectTextView.setOnClickSelectTextView(viewRef);
            } else {
                // The listener is told first and the field is cleared afterwards, so the old text
                // is still readable during the callback.
                onClickSelectTextView.setOnClickSelectTextViewClean(viewRef);
                clean();
            }
        }
    }

    public void setText(String contenido) {
        if (contenido == null) {
            clean();
            return;
        }
        // Once a value is present, the hint moves up into the tag as a label and the button turns
        // into the clear icon.
        labTag.setText(label.getHint());
        label.setText(contenido);
        btn.setImageResource(R.drawable.twotone_highlight_off_black_24);
    }

    public void clean() {
        labTag.setText("");
        label.setText("");
        btn.setImageResource(R.drawable.twotone_arrow_drop_down_black_24);
    }

    public interface OnClickSelectTextView {
        void setOnClickSelectTextView(View view);
        void setOnClickSelectTextViewClean(View view);
    }

}
