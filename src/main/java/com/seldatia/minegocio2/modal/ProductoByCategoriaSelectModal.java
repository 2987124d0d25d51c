/*
 * Presents categories and their products in an expandable list with checkboxes and returns the
 * whole list, selection included, to a caller. Selection lives in each CategoriaProducto's and
 * Producto's tag as a Boolean: row checkboxes, category checkboxes and the select-all checkbox
 * write it, and the adapter reads it back when binding rows. show() either loads the list for tipo
 * on a background task behind a progress dialog or reuses the current list, then launch()
 * refreshes the adapter, shows the dialog and sizes its window. Done dismisses and passes the list
 * to OnSelectProductos.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class ProductoByCategoriaSelectModal extends AlertDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private OnSelectProductos onSelectProductos;
    /**
     * Holds the last loaded or assigned categories; it persists across showings until resetItems()
     * or a new load replaces it, and the adapter sees it only after launch().
     */
    public List<CategoriaProducto> list;

    private String simboloMoneda;
    private ExpandableListView listView;
    private ViewGroup content;
    private CheckBox checkAll;
    private NumeroFormato numeroFormato;
    private ProgressDialog progressDialog;
    private TextView labHint;

    /**
     * Passed unchanged to CategoriaProducto.getAll to choose which categories are loaded.
     */
    private int tipo;

    public ProductoByCategoriaSelectModal(Context context,int tipo) {
        super(context, R.style.AlertDialogCustom);
        this.tipo = tipo;
        View view = LayoutInflater.from(context).inflate(R.layout.view_producto_by_categoria_select, null, false);
        listView = view.findViewById(R.id.listExpandible);
        labHint = view.findViewById(R.id.labHint);
        listView.setGroupIndicator(null);
        listView.setAdapter(new Adaptador());

        // The listener runs before the default expand or collapse, which returning false allows,
        // so an expanded group is about to close and gets the down arrow, a collapsed one the up
        // arrow.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {
            if (parent.isGroupExpanded(groupPosition)){
                ((TextView)v.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down_24dp,0,0,0);
            }else
                ((TextView)v.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_24dp,0,0,0);
            return false;
        });

        content = view.findViewById(R.id.content);
        checkAll = view.findViewById(R.id.checkbox);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        view.findViewById(R.id.labTagCheck).setOnClickListener(this);
        checkAll.setOnCheckedChangeListener(this);

        simboloMoneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));

        setView(view);
    }
    /**
     * Always reloads from CategoriaProducto.getAll, replacing any current list.
     */
    public void show(OnSelectProductos onSelectProductos){
        this.onSelectProductos = onSelectProductos;
        // Unchecking select-all fires onCheckedChanged only if it was checked, and then clears
        // every tag of the current list before the new showing.
        checkAll.setChecked(false);
        loadInfo();
    }

    public void show(OnSelectProductos onSelectProductos, boolean cargar){
        this.onSelectProductos = onSelectProductos;
        checkAll.setChecked(false);
        // With cargar false the list kept from a previous load or from update() is shown as is,
        // including its check marks.
        if(cargar) {
            loadInfo();
        }else{
            launch();
        }
    }
    /**
     * After this a show(…, false) shows the empty hint until update() or a load supplies a list
     * again.
     */
    public void resetItems(){
        list = null;
    }

    /**
     * The adapter keeps its own reference, which is refreshed here, so changes to list appear only
     * when this runs.
     */
    private void launch(){
        ((Adaptador)listView.getExpandableListAdapter()).update();
        labHint.setVisibility(list==null||list.size()==0?View.VISIBLE:View.GONE);
        // A single category is expanded right away so its products are visible without a tap.
        if(list !=null && list.size() ==1){
            listView.expandGroup(0);
        }
        super.show();

        // Sizing happens after super.show(); with no window there is nothing to size. A 1080×1920
        // screen becomes 972×1632 with the phone layout, otherwise 810×1344.
        if(getWindow()==null) return;

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // tipo_device 1: phone layout
        if(getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.85);
        }else {
            layoutParams.width = (int)  (getContext().getResources().getDisplayMetrics().widthPixels * 0.75);
            layoutParams.height = (int)  (getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
        }
        getWindow().setAttributes(layoutParams);
        // The content container gets the window's height so the list fills the dialog.
        ViewGroup.LayoutParams layoutParamsContent =  content.getLayoutParams();
        layoutParamsContent.height = layoutParams.height;
        content.setLayoutParams(layoutParamsContent);
    }

    /**
     * getAll runs off the main thread; onPostExecute stores the result directly, not through
     * update(), so loaded lists are not re-sorted here.
     */
    private void loadInfo(){
        new AsyncTask<Void,Void,List<CategoriaProducto>>(){
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<CategoriaProducto> doInBackground(Void... voids) {
                return CategoriaProducto.getAll(getContext(),tipo);
            }

            @Override
            protected void onPostExecute(List<CategoriaProducto> list) {
               progressDialog.dismiss();
               ProductoByCategoriaSelectModal.this.list = list;
               launch();
            }
        }.execute();
    }
    /**
     * Sorts in place by name with String.compareTo, which is case-sensitive, so the caller's list
     * is reordered too; null or empty lists are stored unchanged. The adapter is not refreshed
     * here, so the new order appears at the next launch().
     */
    public void update(List<CategoriaProducto> list){
        if(list !=null && list.size()>0){
            // a leading category with id -10 stays first after sorting
            CategoriaProducto auxCategoria = null;
            if(list.get(0).getId() == -10){
                auxCategoria = list.get(0);
            }
            Collections.sort(list, (o1, o2) -> o1.getNombre().compareTo(o2.getNombre()));
            // With one element there is nothing to move.
            if(auxCategoria!=null && list.size()>1){
                list.remove(auxCategoria);
                list.add(0,auxCategoria);
            }
        }
        this.list = list;
    }

    @Override
    public void onClick(View v) {
        // The callback gets the full list, or null if nothing was loaded; which items were chosen
        // is carried only in their tags.
        if(v.getId() == R.id.btnDone){
            super.dismiss();
            onSelectProductos.doneSelectProducto(list);
        }else if(v.getId() == R.id.labTagCheck){
            // Toggling select-all from its label runs onCheckedChanged, which marks the whole
            // list.
            checkAll.setChecked(!checkAll.isChecked());
        } else if(v instanceof CheckBox){
            // Group rows carry their CategoriaProducto in the checkbox tag and child rows their
            // Producto, which is how a click is routed; checking a category copies its state to
            // all its products and redraws the rows.
            if(v.getTag() instanceof CategoriaProducto){
                CategoriaProducto categoriaProducto = (CategoriaProducto) v.getTag();
                categoriaProducto.setTag(((CheckBox)v).isChecked());
                for(Producto p:categoriaProducto.getProductos()){
                    p.setTag(((CheckBox)v).isChecked());
                }
                ((Adaptador)listView.getExpandableListAdapter()).notifyDataSetChanged();
                Log.d("traza","check categoria");
            }else {
                ((Producto)v.getTag()).setTag(((CheckBox)v).isChecked());
            }
        }
    }

    /**
     * Select-all overwrites every category and product tag with the new state; before any list
     * exists it does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if(list ==null) return;

        for(CategoriaProducto categoriaProducto : list){
            categoriaProducto.setTag(isChecked);
            for (Producto producto : categoriaProducto.getProductos()){
                producto.setTag(isChecked);
            }
        }

        ((Adaptador)listView.getExpandableListAdapter()).notifyDataSetChanged();
    }

    /**
     * Reads auxList, a snapshot of list taken in update(); with a null snapshot it reports no
     * groups.
     */
    class Adaptador extends BaseExpandableListAdapter {
        private List<CategoriaProducto> auxList;

        private void update(){
            auxList = list;
            notifyDataSetChanged();
        }
        @Override
        public int getGroupCount() {
            return auxList==null?0: auxList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return auxList.get(groupPosition).getProductos()==null?0:auxList.get(groupPosition).getProductos().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return auxList.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return auxList.get(groupPosition).getProductos().get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_group_select,parent,false);
                // The click listener is attached once per inflated view; the tag set on each bind
                // tells onClick which item a recycled checkbox now belongs to.
                convertView.findViewById(R.id.checkbox).setOnClickListener(ProductoByCategoriaSelectModal.this);
            }
            CategoriaProducto categoriaProducto = auxList.get(groupPosition);
            ((TextView)convertView.findViewById(R.id.lab)).setText(categoriaProducto.getNombre());

            CheckBox checkBox = convertView.findViewById(R.id.checkbox);
            checkBox.setTag(categoriaProducto);
            // Binding uses setChecked, which fires no OnClickListener, so drawing a row never
            // writes back into the model; a null tag shows as unchecked.
            checkBox.setChecked(categoriaProducto.getTag()==null?false:(boolean)categoriaProducto.getTag());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if(convertView == null){
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_producto_select,parent,false);
                convertView.findViewById(R.id.checkbox).setOnClickListener(ProductoByCategoriaSelectModal.this);
            }
            Producto producto = auxList.get(groupPosition).getProductos().get(childPosition);

            ((TextView)convertView.findViewById(R.id.labClave)).setText(producto.getClave()==null?parent.getContext().getString(R.string.sin_clave):producto.getClave());

            TextView labNombre = convertView.findViewById(R.id.labNombre);
            labNombre.setText(producto.getNombre());
            // Longer names get smaller text: over 45 characters 12dip, 36 to 45 characters 13dip,
            // otherwise 15dip, so a 40-character name is drawn at 13dip.
            if(producto.getNombre().length()>45) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
            } else if(producto.getNombre().length()>35) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            }else {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            }

            ((TextView)convertView.findViewById(R.id.labPrecio)).setText(String.format("%s%s",simboloMoneda,numeroFormato.formatoShow(producto.getPrecio())));
            ((TextView)convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s",simboloMoneda,numeroFormato.formatoShow(producto.getCosto())));


            // When getItem returns null the default product drawable is used instead of a file.
            File file = ImageTools.getItem(parent.getContext(),producto.getNameImg(),2);
            ImageView img = convertView.findViewById(R.id.img);
            if(file==null){
                img.setImageResource(R.drawable.ic_producto_default);
            } else {
                img.setImageURI(Uri.fromFile(file));
            }

            CheckBox checkBox = convertView.findViewById(R.id.checkbox);
            checkBox.setTag(producto);
            checkBox.setChecked(producto.getTag()==null?false:(boolean)producto.getTag());

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children are not selectable, so a product is chosen only through its row's checkbox.
            return false;
        }
    }
    public interface OnSelectProductos {
        void doneSelectProducto(List<CategoriaProducto> list);
    }
}
