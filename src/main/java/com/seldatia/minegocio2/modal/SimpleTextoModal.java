/*
 * Collects one line or block of text in a dialog. The caller sets up the field (hint, input type,
 * length cap, line count, icon, text size) and then calls show with starting text and an
 * OnTextDone callback. OK closes the dialog and passes the trimmed text on. The three-argument
 * show also reveals a remove button that closes the dialog and calls OnTextRemove. Callbacks stay
 * in fields, so each show can give one instance new ones.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class SimpleTextoModal extends androidx.appcompat.app.AlertDialog implements View.OnClickListener {
    private OnTextDone onTextDone;
    private OnTextRemove onTextRemove;
    private TextView labTitulo;
    private EditText editText;
    private FloatingActionButton btnRemove;

    public SimpleTextoModal(Context context){
        super(context);
        View view= LayoutInflater.from(context).inflate(R.layout.view_simple_texto,null,false);
        labTitulo=view.findViewById(R.id.labTitulo);
        editText=view.findViewById(R.id.txt);
        btnRemove=view.findViewById(R.id.btnRemove);
        view.findViewById(R.id.btnOk).setOnClickListener(this);
        btnRemove.setOnClickListener(this);
        setView(view);
    }
    public void setHint(String hint){
        labTitulo.setText(hint);
        editText.setHint(hint);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    /**
     * A null length clears all filters. Otherwise a single LengthFilter replaces any earlier ones,
     * so a cap of 30 keeps only the first 30 characters typed or pasted.
     */
    public void setTextLenght(Integer lenght){
        InputFilter[] filters=new InputFilter[1];
        if(lenght==null){
            editText.setFilters(new InputFilter[0]);
        }else {
            filters[0] = new InputFilter.LengthFilter(lenght);
            editText.setFilters(filters);
        }
    }
    /**
     * Sizes are read in pixels from dimension resources, so setTextMax and setTextNormal each
     * override the other's size and gravity.
     */
    public void setTextMax(){
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.text_20));
        editText.setGravity(Gravity.CENTER_HORIZONTAL);
    }
    public void setTextNormal(){
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.text_15));
        editText.setGravity(Gravity.START);
    }
    /**
     * One line gives a single-line field with a Done action. Any other count allows that many
     * visible lines with Enter inserting newlines, and text anchored at the top-left.
     */
    public void setLines(int lines) {
        if(lines==1){
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setLines(1);
            editText.setSingleLine(true);
            editText.setGravity(Gravity.CENTER_VERTICAL);
        }else {
            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            editText.setLines(lines);
            editText.setSingleLine(false);
            editText.setGravity(Gravity.TOP|Gravity.START);
        }
    }

    public void setIconText(int iconText) {
        editText.setCompoundDrawablesWithIntrinsicBounds(iconText,0,0,0);
    }
    /**
     * The hint argument is really the starting text; the cursor goes to its end (4 for "CAFE", 0
     * for null). The remove button is hidden and the keyboard is asked to appear.
     */
    public void show(String hint,OnTextDone onTextDone){
        this.onTextDone=onTextDone;
        editText.setText(hint);
        btnRemove.hide();
        editText.requestFocus();
        if(getWindow()!=null) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        editText.setSelection(hint==null?0:hint.length());
        super.show();
    }
    /**
     * The two-argument show runs first because it hides the remove button, which is then shown
     * again here.
     */
    public void show(String hint,OnTextDone onTextDone,OnTextRemove onTextRemove){
        show(hint,onTextDone);
        this.onTextRemove=onTextRemove;
        btnRemove.show();
    }

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnOk) {
            super.dismiss();
            if (onTextDone != null) {
                String txt = ValidarInput.isEmpty(editText.getText().toString().trim())?"":editText.getText().toString().trim();
                onTextDone.setOnTextDone(txt);
            }
        }else if(view.getId()==R.id.btnRemove){
            super.dismiss();
            if(onTextRemove!=null){
                onTextRemove.setOnTextRemove();
            }
        }
    }
    public interface OnTextDone{
        void setOnTextDone(String returnText);
    }

    public interface OnTextRemove{
        void setOnTextRemove();
    }
}
