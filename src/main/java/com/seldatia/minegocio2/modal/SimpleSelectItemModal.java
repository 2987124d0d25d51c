/*
 * Shows a dialog that lists items of one SimpleSelectItem kind. The user can pick an item, add a
 * new one, or rename or delete one from a menu on each row, and the result goes to an
 * OnItemListener. The caller passes a reference instance, and its getAllItem and transaccionItem
 * methods do all loading and saving. show stores the listener and then either opens the dialog at
 * once or first loads the list on a background task. Text for adding and renaming is typed into a
 * shared SimpleTextoModal, and this dialog is dismissed while that one is open.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleSelectItemModal<E extends SimpleSelectItem> extends androidx.appcompat.app.AlertDialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Read once from AppConfig in the constructor; when it equals VENDEDOR_MODO, the add button
     * and the row menus are hidden and show never loads from reference.
     */
    private final int userModo;
    /**
     * When true, hides the add button and every row's menu button, leaving selection only.
     */
    private boolean onlySelect;
    private TextView labHint;
    private FloatingActionButton btnAdd;
    /**
     * Drawable resource id drawn at the start of each row label and of the text field; 0 draws no
     * icon.
     */
    private int iconDrawable;
    private ProgressDialog progressDialog;
    /**
     * Used only to call getAllItem and transaccionItem; it is never shown in the list itself.
     */
    private E reference;
    private Adapter adapter;
    /**
     * Set by show and called without a null check by the click handlers, so show(listener) must
     * run before any row or button is tapped.
     */
    private OnItemListener onItemListener;
    private SimpleTextoModal simpleTextoModal;

    public SimpleSelectItemModal(Context context, String hint, E reference) {
        super(context,R.style.AlertDialogCustom);
        View view= LayoutInflater.from(context).inflate(R.layout.view_simple_select_item,null,false);
        ListView list=view.findViewById(R.id.list);
        TextView labTitulo=view.findViewById(R.id.labTitulo);
        adapter=new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        labHint=view.findViewById(R.id.labHint);
        labTitulo.setText(hint);
        btnAdd=view.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        // One text dialog serves both adding and renaming, so it is set up once here as a single
        // uppercase line capped at the normalLength integer resource.
        simpleTextoModal=new SimpleTextoModal(getContext());
        simpleTextoModal.setTextLenght(getContext().getResources().getInteger(R.integer.normalLength));
        simpleTextoModal.setLines(1);
        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        simpleTextoModal.setHint(hint);
        onlySelect=false;
        this.reference=reference;
        // Not cancelable by back or by touching outside, so the user cannot close it while
        // loadInfo is still running.
        progressDialog=new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));
        userModo= AppConfig.userModo(getContext());
        setView(view);
    }

    public void setOnlySelect(boolean onlySelect) {
        this.onlySelect = onlySelect;
    }

    /**
     * With items already present, the dialog opens at once. With no items, VENDEDOR_MODO opens an
     * empty list, and any other mode shows the hint and loads from reference before opening.
     */
    public void show(OnItemListener onItemListener){
        this.onItemListener=onItemListener;
        adapter.notifyDataSetChanged();
        labHint.setVisibility(adapter.items==null || adapter.items.size()==0?View.VISIBLE:View.GONE);
        // user mode 200 can only select, not add or edit items
        if(onlySelect || userModo==AppConfig.VENDEDOR_MODO) {
            labHint.setText(R.string.sin_informacion);
            btnAdd.hide();
        }else {
            labHint.setText(R.string.press_add);
            btnAdd.show();
        }
        if(adapter.items==null|| adapter.items.size()==0) {
            if(userModo==AppConfig.VENDEDOR_MODO){
                labHint.setVisibility(View.GONE);
                launch();
            }else {
                labHint.setVisibility(View.VISIBLE);
                loadInfo();
            }
        }else{
            labHint.setVisibility(View.GONE);
            launch();
        }
    }
    /**
     * Setting the list to null makes the next show treat it as empty and load again from
     * reference, except in VENDEDOR_MODO.
     */
    public void cleanInfo(){
        adapter.items=null;
    }
    /**
     * Also passed to the text dialog, so rows and the input field show the same icon.
     */
    public void setIconDrawable(int iconDrawable){
        this.iconDrawable=iconDrawable;
        simpleTextoModal.setIconText(iconDrawable);
    }

    /**
     * Opens the dialog and then resizes its window against the screen. When the integer resource
     * tipo_device is 1, a 1080x1920 screen gives 918x1152 (85% by 60%); otherwise it gives
     * 756x1344 (70% by 70%).
     */
    private void launch() {
        super.show();
        if(getWindow()==null){
            return;
        }
        WindowManager.LayoutParams  layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            layoutParams.width =(int)(getContext().getResources().getDisplayMetrics().widthPixels*0.85);
            layoutParams.height =(int)(getContext().getResources().getDisplayMetrics().heightPixels*0.6);
        }else{
            layoutParams.width =(int)(getContext().getResources().getDisplayMetrics().widthPixels*0.7);
            layoutParams.height =(int)(getContext().getResources().getDisplayMetrics().heightPixels*0.7);
        }
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Fetches items off the UI thread while the progress dialog is up. onPostExecute then runs on
     * the UI thread, stores the list (even if null), updates the hint and opens the dialog.
     */
    private void loadInfo() {
        new AsyncTask<Void, Void, List<SimpleSelectItem>>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<SimpleSelectItem> doInBackground(Void... voids) {
                if(userModo==AppConfig.VENDEDOR_MODO){
                    return null;
                }
                // getContext is the outer dialog's context, read here on the background thread.
                return reference.getAllItem(getContext());
            }

            @Override
            protected void onPostExecute(List<SimpleSelectItem> list) {
                adapter.items = list;
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                labHint.setVisibility(list==null||list.size()==0?View.VISIBLE:View.GONE);
                launch();
            }
        }.execute();
    }

    /**
     * Replaces the list without refreshing the view; show calls notifyDataSetChanged, and a
     * non-empty list makes show skip loading.
     */
    public void update(List<SimpleSelectItem> items){
        adapter.items=items;
    }

    @Override
    public void onClick(View view) {
        super.dismiss();
        simpleTextoModal.show("", returnText -> {
            returnText=returnText.toUpperCase().trim();
            if(ValidarInput.isEmpty(returnText)){
                return;
            }
            SimpleSelectItem simpleSelectItem= reference.transaccionItem(getContext(),null,returnText);
            if(simpleSelectItem==null){
                Toast.makeText(getContext(),R.string.error_guardar,Toast.LENGTH_SHORT).show();
                return;
            }
            adapter.add(simpleSelectItem);
            onItemListener.selectItem(simpleSelectItem);
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        super.dismiss();
        onItemListener.selectItem((SimpleSelectItem) adapterView.getItemAtPosition(i));
    }

    /**
     * Owns the item list, builds the rows and handles taps on each row's menu button.
     */
    private class Adapter extends BaseAdapter implements View.OnClickListener {
        private List<SimpleSelectItem> items;

        /**
         * Creates the list on first use, appends the item and re-sorts by getItemText. Adding
         * "LECHE" to [CAFE, TE] gives [CAFE, LECHE, TE].
         */
        private void add(SimpleSelectItem simpleSelectItem) {
            if(items==null){
                items=new ArrayList<>();
            }
            items.add(simpleSelectItem);
            Collections.sort(items, (repo1, t1) -> repo1.getItemText().compareTo(t1.getItemText()));
        }
        /**
         * Removes by equals, so the object passed in must match one already in the list; a null
         * list is left alone.
         */
        private void delete(SimpleSelectItem simpleSelectItem) {
            if(items==null){
                return;
            }
            items.remove(simpleSelectItem);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the ListView shows no rows before loading.
            return items==null?0:items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows keep earlier icon, text, visibility and tag, so every one of them is
            // set again below.
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_simple_select, viewGroup, false);
            }
            SimpleSelectItem item = items.get(i);
            TextView label=view.findViewById(R.id.label);
            label.setCompoundDrawablesWithIntrinsicBounds(iconDrawable,0,0,0);
            label.setText(item.getItemText());
            ImageView btnMenu=view.findViewById(R.id.btnMenu);
            btnMenu.setVisibility(onlySelect || userModo==AppConfig.VENDEDOR_MODO?View.GONE:View.VISIBLE);
            btnMenu.setOnClickListener(this);
            // The tag carries this row's item to onClick, where the menu acts on it.
            btnMenu.setTag(item);
            return view;
        }

        @Override
        public void onClick(View view) {
            try {
                SimpleSelectItem simpleSelectItem= (SimpleSelectItem) view.getTag();
                PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
                popupMenu.getMenuInflater().inflate(R.menu.menu_edit, popupMenu.getMenu());
                popupMenu.show();
                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.editItem:
                            // Rename: the text dialog starts with the current text.
                            // transaccionItem gets the existing item and the new text, and only
                            // the adapter is refreshed, so the row changes through that same
                            // object's getItemText.
                            SimpleSelectItemModal.super.dismiss();
                            simpleTextoModal.show(simpleSelectItem.getItemText(), returnText -> {
                                returnText=returnText.toUpperCase().trim();
                                if(ValidarInput.isEmpty(returnText)){
                                    return;
                                }
                                if(reference.transaccionItem(getContext(),simpleSelectItem,returnText)==null){
                                    Toast.makeText(getContext(),R.string.error_guardar,Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                adapter.notifyDataSetChanged();
                                SimpleSelectItemModal.super.show();
                                onItemListener.editItem(simpleSelectItem);
                            });
                            break;
                        case R.id.deleteItem:
                            SimpleSelectItemModal.super.dismiss();
                            // Delete, after confirmation. A null text tells transaccionItem to
                            // remove the item; a null result shows error_eliminar_vinculado and
                            // leaves this dialog closed. On success, the returned object is
                            // removed, the hint reappears if the list is empty, and the dialog
                            // reopens.
                            Mensaje.confirm(getContext(), getContext().getString(R.string.eliminar_elemento), null, (dialog, which) -> {
                                SimpleSelectItem simpleSelectItem1=reference.transaccionItem(getContext(),simpleSelectItem,null);
                                if(simpleSelectItem1==null){
                                    Mensaje.alert(getContext(),R.string.error_eliminar_vinculado,null);
                                    return;
                                }
                                adapter.delete(simpleSelectItem1);
                                adapter.notifyDataSetChanged();
                                labHint.setVisibility(adapter.getCount()>0?View.GONE:View.VISIBLE);
                                SimpleSelectItemModal.super.show();
                                onItemListener.editItem(simpleSelectItem);
                            }, null);
                            break;
                    }
                    return true;
                });
            }catch (Exception e){
                Log.d("traza","excepcion");
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the adapter's own list, which is null until a load, update or add fills it.
     */
    public List<SimpleSelectItem> getItems() {
        return adapter.items;
    }

    /**
     * selectItem fires on a row tap or after a successful add; editItem fires after a successful
     * rename or delete, always with the item the menu was opened on.
     */
    public interface OnItemListener{
        void selectItem(SimpleSelectItem item);

        void editItem(SimpleSelectItem simpleSelectItem);
    }
}
