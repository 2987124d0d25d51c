/*
 * Read-only field that shows a tag line and a value, with optional edit and clear buttons whose
 * taps go to an OnClickTextEditView listener. The field does not change itself on those taps.
 * Callers set and read the value with setText and getText, can show it as one ellipsized line or
 * with clickable links, and toggle each button's visibility separately.
 */
package com.seldatia.minegocio2.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldatia.minegocio2.R;

public class TextEditView extends LinearLayout implements View.OnClickListener {
    private final TextView  label,labTag;
    private final ImageButton btnClean, btnEdit;
    private OnClickTextEditView onClickSelectTextView;
    private  final ViewGroup contentMain;
    private final View viewRef;

    public TextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

      // With attachToRoot true, inflate returns this view, so callbacks receive the TextEditView
      // itself.
      viewRef=LayoutInflater.from(context).inflate(R.layout.view_text_edit, this, true);

        labTag = findViewById(R.id.labTag);
        label = findViewById(R.id.lab);
        btnClean=findViewById(R.id.btnClean);
        btnEdit=findViewById(R.id.btnEdit);
        contentMain=findViewById(R.id.contentMain);
        btnClean.setOnClickListener(this);
        btnEdit.setOnClickListener(this);
      }

    public void hideClean() {
        btnClean.setVisibility(GONE);
    }

    public void hideEdit() {
        btnEdit.setVisibility(GONE);
    }

    public void showClean() {
        btnClean.setVisibility(VISIBLE);
    }

    public void showEdit() {
        btnEdit.setVisibility(VISIBLE);
    }

    public void setOnClickSelectTextView(OnClickTextEditView listener) {
        onClickSelectTextView = listener;
    }

    /**
     * The hint here is the separate tag line above the value, not the TextView hint that shows
     * when the field is empty.
     */
    public void setHint(int hintId) {
        labTag.setText(hintId);
    }
    public void setHint(String hint) {
        labTag.setText(hint);
    }

    public void setText(String value) {
        label.setText(value);
    }
    public String getText() {
        return label.getText().toString();
    }


    /**
     * Takes a color value, not a drawable, and paints only the inner content container.
     */
    public void setBackground(int color) {
        contentMain.setBackgroundColor(color);
    }

    public void singleLine() {
        label.setLines(1);
        label.setEllipsize(TextUtils.TruncateAt.END);
    }
    public void setDrawableStart(int thumb) {
        label.setCompoundDrawablesRelativeWithIntrinsicBounds(thumb, 0, 0, 0);

    }
    /**
     * Linkify marks web, email, phone and map text as spans, and LinkMovementMethod is what makes
     * those spans respond to taps.
     */
    public void setTextLink(String value){
        SpannableString content = new SpannableString(value);
        Linkify.addLinks(content, Linkify.ALL);
        label.setText(content);
        label.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clears both the tag and the value without notifying the listener.
     */
    public void clean() {
        labTag.setText("");
        label.setText("");
    }
    public void onClick(View v) {
        // With no listener set, both buttons do nothing.
        if (onClickSelectTextView == null) {
            return;
        }
        // Edit and clear only report the tap; any change to the content is up to the listener.
        if (v.getId() == R.id.btnEdit) {
            onClickSelectTextView.setOnClicktTextEditView(viewRef);
        } else if (v.getId() == R.id.btnClean) {
            onClickSelectTextView.setOnClickTextCleanView(viewRef);
        }

    }

    public interface OnClickTextEditView {
        void setOnClicktTextEditView(View view);
        void setOnClickTextCleanView(View view);
    }

}
