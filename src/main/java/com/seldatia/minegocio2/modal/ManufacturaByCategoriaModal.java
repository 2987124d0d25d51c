/*
 * Shows a dialog for picking a product, with products grouped by category either as an expandable
 * list or as one flat grid. A stored setting chooses the layout, and the header label flips it.
 * The shared field list is filled by loadInfo, update or the asynchronous searchKey. Both adapters
 * and the lookup methods read list. Text typed in the search box filters whichever view is
 * visible. Tapping a product sends it to the OnSelectProducto callback given to
 * show(OnSelectProducto), and the dialog then closes if setSelectDimiss(true) was called.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements its own click listeners so that child clicks, grid item clicks and the two header
 * buttons are all handled in this one object.
 */
public class ManufacturaByCategoriaModal extends AlertDialog implements ExpandableListView.OnChildClickListener, View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Starts false, so by default the dialog stays open after a selection and the caller decides
     * when to close it.
     */
    private boolean isSelectDimiss;
    private final ExpandableListView listView;
    private final GridView gridView;
    private OnSelectProducto onSelectProducto;
    /**
     * A null or empty value makes show(OnSelectProducto) load data first. Its category objects are
     * what the unfiltered adapters display, and loadInfo sorts their product lists in place.
     */
    public List<CategoriaManufactura> list;
    private final TextView labHint;
    private final ImageButton btnResetText;
    private final EditText txtSearch;
    private final TextView labMarcador;
    private final ViewGroup content;
    private final TextView labCuadricula;
    private final String simboloMoneda;
    private final NumeroFormato numeroFormato;
    private final ProgressDialog progressDialog;
    /**
     * Read once in the constructor. It decides whether loadInfo loads any categories and which
     * ImageTools lookup the rows use for pictures.
     */
    private int userModo;


    public ManufacturaByCategoriaModal(Context context) {
        super(context, R.style.AlertDialogCustom);

        // Inflated with no parent because the view is handed to the dialog with setView at the end
        // of the constructor.
        View view = LayoutInflater.from(context).inflate(R.layout.view_producto_by_categoria, null, false);

        gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(new AdaptadorGrid());
        gridView.setOnItemClickListener(this);

        listView = view.findViewById(R.id.listExpandible);
        labHint = view.findViewById(R.id.labHint);
        listView.setGroupIndicator(null);
        listView.setAdapter(new Adaptador());

        // The listener runs before the list toggles the group. An expanded group therefore gets
        // the down arrow because it is about to collapse, and a collapsed one gets the up arrow.
        // Returning false lets ExpandableListView do the expand or collapse itself.
        listView.setOnGroupClickListener((parent, v, groupPosition, id) -> {

            if (parent.isGroupExpanded(groupPosition))
                ((TextView) v.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down_24dp, 0, 0, 0);
            else
                ((TextView) v.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_24dp, 0, 0, 0);

            return false;
        });

        listView.setOnChildClickListener(this);
        // The list starts visible and the grid hidden. launch calls listUI to apply the stored
        // layout before the dialog appears.
        gridView.setVisibility(View.GONE);

        view.findViewById(R.id.btnAdd).setVisibility(View.GONE);

        btnResetText = view.findViewById(R.id.btnBackspace);
        btnResetText.setOnClickListener(this);
        btnResetText.setVisibility(View.INVISIBLE);
        txtSearch = view.findViewById(R.id.txtSearch);

        this.txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the visible view's adapter is filtered. A mode switch clears the text
                // first, so the view that becomes visible starts unfiltered.
                String texto = txtSearch.getText().toString();

                if (listView.getVisibility() == View.VISIBLE)
                    ((Adaptador) listView.getExpandableListAdapter()).getFilter().filter(texto);
                else if (gridView.getVisibility() == View.VISIBLE)
                    ((AdaptadorGrid) gridView.getAdapter()).getFilter().filter(texto);

                // The clear button shows only while the box holds text, so clearing it through the
                // button also hides the button.
                btnResetText.setVisibility(texto.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });

        labMarcador = view.findViewById(R.id.labMarcador);
        content = view.findViewById(R.id.content);

        labCuadricula = view.findViewById(R.id.labCuadrilla);
        labCuadricula.setOnClickListener(this);

        // The currency symbol and number format are read once per dialog instance. Rows keep these
        // values until a new dialog is built.
        simboloMoneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));

        // Shown while loadInfo and the asynchronous searchKey run. Because it cannot be cancelled,
        // it stays up until their onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));

        userModo = AppConfig.userModo(getContext());

        super.setView(view);
    }

    public void setSelectDimiss(boolean selectDimiss) {
        isSelectDimiss = selectDimiss;
    }

    /**
     * Clearing the box fires afterTextChanged with empty text, which resets the visible adapter's
     * filter before the dialog appears. Data is loaded only when list is null or has no
     * categories, and launch runs afterwards as the load callback.
     */
    public void show(OnSelectProducto onSelectProducto) {
        this.onSelectProducto = onSelectProducto;

        txtSearch.getText().clear();
        btnResetText.setVisibility(View.INVISIBLE);

        if (list == null || list.size() < 1)
            loadInfo(this::launch);
        else
            launch();
    }

    private void launch() {

        // The stored layout mode sets the check icon on the toggle label and is passed to listUI.
        boolean cuadricula = AppConfig.getCuadriculaItems(getContext());
        labCuadricula.setCompoundDrawablesWithIntrinsicBounds(cuadricula ? R.drawable.check_activo_white_24dp : R.drawable.check_inactivo_white_24dp, 0, 0, 0);

        // The hint shows when there are no categories. In the mode with no categories, loadInfo
        // returns null, so the hint shows.
        labHint.setVisibility(list == null || list.size() == 0 ? View.VISIBLE : View.GONE);

        listUI(cuadricula);

        // A lone category is expanded at once so its products show without a tap.
        if (list != null && list.size() == 1)
            listView.expandGroup(0);

        // The dialog must be shown before its window attributes are changed. getWindow may be
        // null, and then the default size is kept.
        super.show();

        if (super.getWindow() == null)
            return;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(super.getWindow().getAttributes());

        // When the integer resource tipo_device is 1, the dialog uses 90% of the width and 85% of
        // the height. Otherwise it uses 75% and 70%. On a 1080×1920 display that gives 972×1632 in
        // the first case and 810×1344 in the second.
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.90d);
            lp.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.85d);
        } else {

            lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.75d);
            lp.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.70d);
        }

        super.getWindow().setAttributes(lp);

        // The inner content view gets the same pixel height as the window so its list or grid
        // fills the enlarged dialog.
        ViewGroup.LayoutParams layoutParams = content.getLayoutParams();
        layoutParams.height = lp.height;
        content.setLayoutParams(layoutParams);
    }

    /**
     * The list adapter is always refreshed from list. The grid is rebuilt only when it becomes
     * visible, because building it copies and sorts every product.
     */
    private void listUI(boolean cuadricula) {
        ((Adaptador) listView.getExpandableListAdapter()).update();

        //CUADRICULA
        if (cuadricula) {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            ((AdaptadorGrid) gridView.getAdapter()).update();
        } else {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Setting null text empties the box. That fires afterTextChanged, which removes the filter
        // and hides this button.
        if (id == R.id.btnBackspace) {
            txtSearch.setText(null);
        } else if (id == R.id.labCuadrilla) {

            // The text is cleared while the old view is still visible, so the clear fires the old
            // view's filter with empty text. listUI then reloads the adapters from list.
            txtSearch.getText().clear();
            btnResetText.setVisibility(View.INVISIBLE);

            // The new mode is saved with AppConfig before the views change, so later launches also
            // open in this layout.
            boolean activo = !AppConfig.getCuadriculaItems(getContext());
            AppConfig.setCuadriculaItems(getContext(), activo);
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(activo ? R.drawable.check_activo_white_24dp : R.drawable.check_inactivo_white_24dp, 0, 0, 0);

            listUI(activo);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem reads the grid's current, possibly filtered, list, so the position matches what
        // the user tapped.
        onSelectProducto.SetOnSelectProducto((Manufactura) parent.getAdapter().getItem(position));
        if (isSelectDimiss)
            super.dismiss();
    }

    /**
     * The callback runs only after list has been replaced on the UI thread, which lets it read
     * list directly. The callback may be null.
     */
    public void loadInfo(PostLoadInfoManufacturaByCategoria postLoadInfoManufacturaByCategoria) {
        new AsyncTask<Void, Void, List<CategoriaManufactura>>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<CategoriaManufactura> doInBackground(Void... voids) {

                // user mode 200 does not load categories
                if (userModo == AppConfig.VENDEDOR_MODO)
                    return null;

                // Each category's products are sorted by name with String.compareTo, which is
                // case-sensitive, so "Zeta" comes before "agua". The sort happens in place on the
                // loaded objects.
                List<CategoriaManufactura> list = CategoriaManufactura.getAllItems(getContext());
                if (list != null)
                    for (CategoriaManufactura categoria : list)
                        Collections.sort(categoria.getProductos(), (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                return list;
            }

            @Override
            protected void onPostExecute(List<CategoriaManufactura> categorias) {
                progressDialog.dismiss();
                // list is set even when the result is null, so a later show(OnSelectProducto)
                // tries to load again.
                list = categorias;

                if (postLoadInfoManufacturaByCategoria != null)
                    postLoadInfoManufacturaByCategoria.postLoadInfoManufacturaByCategoriaListener();
            }
        }.execute();
    }

    /**
     * Only the field is replaced. The adapters keep showing their old data until launch or a mode
     * switch calls listUI.
     */
    public void update(List<CategoriaManufactura> manufacturas) {
        list = manufacturas;
    }

    /**
     * A linear scan that follows category order and returns the first product with a matching id.
     * It returns null when list is null or nothing matches.
     */
    public Manufactura searchManuafactura(long id) {
        if (list == null)
            return null;

        for (CategoriaManufactura categoria : list)
            if (categoria.getProductos() != null)
                for (Manufactura producto : categoria.getProductos())
                    if (producto.getId() == id)
                        return producto;
        return null;
    }

    /**
     * Exact, case-sensitive match on the product key. Products without a key never match. key must
     * not be null.
     */
    public Manufactura searchKey(String key) {
        if (list == null)
            return null;

        for (CategoriaManufactura categoria : list)
            if (categoria.getProductos() != null)
                for (Manufactura producto : categoria.getProductos())
                    if (key.equals(producto.getClave()))
                        return producto;
        return null;
    }

    /**
     * Exact, case-sensitive match on the full product name. name must not be null.
     */
    public Manufactura searchName(String name) {
        if (list == null)
            return null;

        for (CategoriaManufactura categoria : list)
            if (categoria.getProductos() != null)
                for (Manufactura producto : categoria.getProductos())
                    if (name.equals(producto.getNombre()))
                        return producto;
        return null;
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // getChild reads the adapter's current, possibly filtered, groups, so the positions refer
        // to what is on screen. Returning false leaves the click unconsumed.
        onSelectProducto.SetOnSelectProducto((Manufactura) parent.getExpandableListAdapter().getChild(groupPosition,childPosition));
        if (isSelectDimiss)
            super.dismiss();
        return false;
    }

    public interface OnSelectProducto {
        void SetOnSelectProducto(Manufactura manufactura);
    }

    /**
     * Filters the grouped list. performFiltering runs on the Filter's worker thread and reads
     * list. publishResults runs on the UI thread.
     */
    class Filtro extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();

            // Spaces are removed only to test for empty input, so a constraint of blank spaces
            // restores the full list.
            String str = constraint != null ? constraint.toString().replaceAll(" ", "") : "";

            if (str.length() == 0) {
                filterResults.values = list;
                filterResults.count = list == null ? 0 : list.size();
            }else {
                List<CategoriaManufactura> tempList = new ArrayList<>();

                for (CategoriaManufactura categoria : list) {

                    List<Manufactura> productos = new ArrayList<>();

                    if (categoria.getProductos() == null)
                        continue;

                    // The pattern keeps its spaces and is upper-cased with the default locale. A
                    // product matches when its name contains the pattern or its key starts with
                    // it. For example, "ab" matches the name "Tabla" and the key "AB-12", but not
                    // the key "XAB".
                    String filterPattern = constraint.toString().toUpperCase();
                    for (Manufactura producto : categoria.getProductos()) {
                        if (producto.getNombre().toUpperCase().contains(filterPattern) || (producto.getClave() != null && producto.getClave().toUpperCase().startsWith(filterPattern)))
                            productos.add(producto);
                    }

                    if (productos.size() > 0) {
                        // Matches are put into new category objects built from the id and name.
                        // The categories in list, and their product lists, stay unchanged.
                        CategoriaManufactura categoriaFiltrada = new CategoriaManufactura(categoria.getId(), categoria.getNombre());
                        categoriaFiltrada.setProductos(productos);
                        tempList.add(categoriaFiltrada);
                    }
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ((Adaptador) listView.getExpandableListAdapter()).updateFilter((List<CategoriaManufactura>) results.values);

            // When exactly one category is left after filtering, it is expanded so its matches are
            // visible.
            if (listView.getExpandableListAdapter().getGroupCount() == 1)
                listView.expandGroup(0);
        }
    }

    class Adaptador extends BaseExpandableListAdapter implements Filterable {

        /**
         * Holds either list itself or a filtered copy from Filtro. All the group and child methods
         * index into it.
         */
        private List<CategoriaManufactura> auxList;
        private Filtro filtro;

        private void update() {
            auxList = list;
            notifyDataSetChanged();
        }

        private void updateFilter(List<CategoriaManufactura> updateList) {
            auxList = updateList;
            notifyDataSetChanged();
        }

        @Override
        public int getGroupCount() {
            return auxList == null ? 0 : auxList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return auxList.get(groupPosition).getProductos() == null ? 0 : auxList.get(groupPosition).getProductos().size();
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
            // The ids are positions, so they change when a filter reorders or removes groups.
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
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_group, parent, false);
            ((TextView) view.findViewById(R.id.lab)).setText(auxList.get(groupPosition).getNombre());
            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_producto, parent, false);

            // A product with no key shows the sin_clave text. The quantity label is made
            // INVISIBLE, so it keeps its space in the row.
            Manufactura producto = auxList.get(groupPosition).getProductos().get(childPosition);
            ((TextView) view.findViewById(R.id.labClave)).setText(producto.getClave() == null ? parent.getContext().getString(R.string.sin_clave) : producto.getClave());
            ((TextView) view.findViewById(R.id.labNombre)).setText(producto.getNombre());

            //CANTIDAD
            ((TextView) view.findViewById(R.id.labCantidad)).setVisibility(View.INVISIBLE);

            //PRECIO
            ((TextView) view.findViewById(R.id.labCosto)).setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(producto.getPrecioFinal())));

            //IMG
            File file = userModo == AppConfig.VENDEDOR_MODO ? ImageTools.getItemVendedor(parent.getContext(), producto.getNameImg(), 2) :
                    ImageTools.getItem(parent.getContext(), producto.getNameImg(), 2);

            ImageView img = view.findViewById(R.id.img);

            if (file == null)
                img.setImageResource(R.drawable.ic_producto_default);
            else
                img.setImageURI(Uri.fromFile(file));

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public Filter getFilter() {

            if (filtro == null)
                filtro = new Filtro();

            return filtro;
        }
    }

    /**
     * Shows every product from every category as one flat list sorted by name. manufacturaRef
     * holds the full set, and manufacturas holds what is displayed.
     */
    class AdaptadorGrid extends BaseAdapter implements Filterable {
        private List<Manufactura> manufacturas;
        private List<Manufactura> manufacturaRef;
        private Filtro filtro;

        /**
         * Does nothing while list is null, so the grid keeps any earlier content. The list is
         * rebuilt in place from every category, so a product listed in two categories appears
         * twice.
         */
        private void update() {

            if (list == null)
                return;

            if (manufacturaRef == null)
                manufacturaRef = new ArrayList<>();
            else
                manufacturaRef.clear();

            for (CategoriaManufactura categoria : list)
                manufacturaRef.addAll(categoria.getProductos());

            // Sorting here mixes the categories together. The per-category order set in loadInfo
            // does not carry over.
            Collections.sort(manufacturaRef, (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));

            // Until a filter runs, the displayed list and the reference list are the same object.
            manufacturas = manufacturaRef;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return manufacturas == null ? 0 : manufacturas.size();
        }

        @Override
        public Object getItem(int position) {
            return manufacturas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto_grid, parent, false);

            Manufactura producto = manufacturas.get(position);

            //IMG
            File file = userModo == AppConfig.VENDEDOR_MODO ? ImageTools.getItemVendedor(parent.getContext(), producto.getNameImg(), 2) :
                    ImageTools.getItem(parent.getContext(), producto.getNameImg(), 2);

            ImageView img = view.findViewById(R.id.img);

            if (file == null)
                img.setImageResource(R.drawable.ic_producto_default);
            else
                img.setImageURI(Uri.fromFile(file));

            ((TextView) view.findViewById(R.id.labClave)).setText(producto.getClave() == null ? parent.getContext().getString(R.string.sin_clave) : producto.getClave());

            TextView labNombre = view.findViewById(R.id.labNombre);
            labNombre.setText(producto.getNombre());

            // Longer names get smaller text. A 40-character name gets 11dip, a 50-character name
            // 10dip, and a 30-character name 12dip.
            if (producto.getNombre().length() > 45)
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f);
            else if (producto.getNombre().length() > 35)
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f);
            else
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);

            //CANTIDAD
            ((TextView) view.findViewById(R.id.labCantidad)).setVisibility(View.GONE);

            //PRECIO
            ((TextView) view.findViewById(R.id.labPrecio)).setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(producto.getPrecioFinal())));

            return view;
        }

        @Override
        public Filter getFilter() {

            if (filtro == null)
                filtro = new Filtro();

            return filtro;
        }

        /**
         * Filters the flat grid list in the same way, except that a key matches when it contains
         * the pattern anywhere. For example, "AB" matches the key "XAB-1" here but not in the list
         * view.
         */
        class Filtro extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // constraint must not be null. afterTextChanged always passes a String.
                if (constraint.toString().replaceAll(" ", "").length() == 0) {
                    filterResults.values = manufacturaRef;
                    filterResults.count =  manufacturaRef == null ? 0 : manufacturaRef.size();
                } else {

                    String filterPattern = constraint.toString().toUpperCase();
                    List<Manufactura> filtroManufactura = new ArrayList<>();

                    for (Manufactura manufactura : manufacturaRef)
                        if (manufactura.getNombre().toUpperCase().contains(filterPattern) || (manufactura.getClave() != null && manufactura.getClave().toUpperCase().contains(filterPattern)))
                            filtroManufactura.add(manufactura);

                    filterResults.values = filtroManufactura;
                    filterResults.count = filtroManufactura.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // Only the displayed list changes. manufacturaRef stays whole, so clearing the
                // filter restores everything.
                manufacturas = (List<Manufactura>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the text of the marker label in the dialog header.
     */
    public void setMarcador(String marcador) {
        labMarcador.setText(marcador);
    }

    /**
     * Looks up a product by key without blocking the UI and shows the progress dialog meanwhile.
     * The result, or null, is passed to postSearchManufactura on the UI thread, and that callback
     * must not be null.
     */
    public void searchKey(String key, PostSearchManufactura postSearchManufactura) {
        new AsyncTask<Void, Void, Manufactura>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Manufactura doInBackground(Void... voids) {


                // When list is empty, it is filled here straight from
                // CategoriaManufactura.getAllItems. This path does not check userModo and does not
                // sort the products.
                if (list == null || list.size()<1)
                    list = CategoriaManufactura.getAllItems(getContext());

                for (CategoriaManufactura categoria : list)
                    if (categoria.getProductos() != null)
                        for (Manufactura producto : categoria.getProductos())
                            if (key.equals(producto.getClave()))
                                return producto;

                return null;
            }

            @Override
            protected void onPostExecute(Manufactura manufactura) {
                progressDialog.dismiss();

                postSearchManufactura.resultBackground(manufactura);
            }
        }.execute();
    }

    /**
     * Called by loadInfo once the loaded categories have been stored in list.
     */
    public interface PostLoadInfoManufacturaByCategoria {
        void postLoadInfoManufacturaByCategoriaListener();
    }

    /**
     * Receives the result of the asynchronous searchKey, which is null when no product has the
     * given key.
     */
    public interface PostSearchManufactura {
        void resultBackground(Manufactura manufactura);
    }
}
