/*
 * Lets the user pick a product from products grouped by category, shown either as an expandable
 * list of categories or as a flat grid sorted by name. Categories are loaded in the background the
 * first time show finds the public list field null or empty, and later shows reuse them; both
 * adapters read from that field, the expandable one keeping the groups and the grid one flattening
 * every product into one list. Text typed in the search box filters whichever of the two views is
 * visible. Tapping a product hands it to the OnSelectProducto callback given to show, so show must
 * be called before any product can be picked. The grid or list choice is stored through AppConfig
 * and toggled by a label in the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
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
import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dialog acts as its own listener for child clicks in the expandable list, for button clicks
 * and for grid item clicks.
 */
public class ProductoByCategoriaModal extends AlertDialog implements ExpandableListView.OnChildClickListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private final ExpandableListView listView;
    private final TextView labHint;
    private final GridView gridView;
    private final TextView labMarcador;
    private final ViewGroup content;
    private final EditText txtSearch;
    private final NumeroFormato numeroFormato;
    private final String simboloMoneda;
    private final ProgressDialog progressDialog;
    private final ImageButton btnResetText;
    private final ImageButton btnAdd;
    private final TextView labCuadricula;
    /**
     * Category data shared by both adapters and every search; null or empty makes the next show
     * load it, and resetItems sets it back to null.
     */
    public List<CategoriaProducto> list;
    private OnSelectProducto onSelectProducto;
    /**
     * Passed to CategoriaProducto.getAll to choose which categories are loaded; fixed at
     * construction.
     */
    private final int tipo;
    /**
     * showPrecioVenta takes precedence when picking the price to display; otherwise
     * usingCostoPromedio chooses between average cost and plain cost. Both start false.
     */
    private boolean showPrecioVenta;
    private boolean usingCostoPromedio;
    /**
     * Read once at construction; vendor mode hides quantities, uses the vendor image lookup and
     * makes loadInfo load nothing.
     */
    private int userModo;
    private OnAddProducto onAddProducto;
    /**
     * When true, picking a product also closes the dialog; it starts false, so several products
     * can be picked in one showing.
     */
    private boolean isSelectDimiss;

    public ProductoByCategoriaModal(Context context, int tipo) {
        super(context, R.style.AlertDialogCustom);

        this.tipo = tipo;

        // Inflated without a parent because the finished view is handed to setView at the end of
        // the constructor.
        View v = LayoutInflater.from(context).inflate(R.layout.view_producto_by_categoria, null, false);

        listView = v.findViewById(R.id.listExpandible);
        labHint = v.findViewById(R.id.labHint);
        gridView = v.findViewById(R.id.gridView);
        // The grid adapter starts empty and only gets data when listUI calls its update.
        gridView.setAdapter(new AdaptadorGrid());
        gridView.setOnItemClickListener(this);
        listView.setGroupIndicator(null);
        listView.setAdapter(new Adaptador());
        // The expanded state is read before the list toggles the group, so an expanded group is
        // about to collapse and gets the down arrow. Returning false lets the list carry out its
        // normal expand or collapse.
        listView.setOnGroupClickListener((elv, v1, groupPosition, id) -> {

            if (elv.isGroupExpanded(groupPosition)) {
                ((TextView) v1.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_down_24dp, 0, 0, 0);
            } else {
                ((TextView) v1.findViewById(R.id.lab)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_up_24dp, 0, 0, 0);
            }

            return false;
        });
        listView.setOnChildClickListener(this);
        labMarcador = v.findViewById(R.id.labMarcador);
        content = v.findViewById(R.id.content);
        txtSearch = v.findViewById(R.id.txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The query goes only to the filter of the visible view, so the hidden view keeps
                // whatever filter it last had. Filtering runs asynchronously and its results
                // arrive in each adapter's publishResults.
                String charSequence = txtSearch.getText().toString();

                if (listView.getVisibility() == View.VISIBLE) {
                    ((Adaptador) listView.getExpandableListAdapter()).getFilter().filter(charSequence);
                } else if (gridView.getVisibility() == View.VISIBLE) {
                    ((AdaptadorGrid) gridView.getAdapter()).getFilter().filter(charSequence);
                }

                // The clear button is shown only while the field holds text.
                btnResetText.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
            }
        });
        // Currency symbol and number format are read once, so settings changed later do not affect
        // this dialog instance.
        simboloMoneda = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        // Shown, and not cancelable by the user, while loadInfo or the async searchProducto runs
        // in the background.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));
        btnResetText = v.findViewById(R.id.btnBackspace);
        btnResetText.setOnClickListener(this);
        btnResetText.setVisibility(View.INVISIBLE);
        btnAdd = v.findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        // Stays hidden until setOnAddProducto receives a non-null callback.
        btnAdd.setVisibility(View.GONE);
        labCuadricula = v.findViewById(R.id.labCuadrilla);
        labCuadricula.setOnClickListener(this);
        showPrecioVenta = false;
        usingCostoPromedio = false;
        userModo = AppConfig.userModo(getContext());
        setView(v);
    }

    public void setUsingCostoPromedio(boolean usingCostoPromedio) {
        this.usingCostoPromedio = usingCostoPromedio;
    }

    public void setShowPrecioVenta(boolean showPrecioVenta) {
        this.showPrecioVenta = showPrecioVenta;
    }

    public void setOnAddProducto(OnAddProducto onAddProducto) {
        // Button visibility follows whether a callback is set, so passing null hides it again.
        btnAdd.setVisibility(onAddProducto == null ? View.GONE : View.VISIBLE);
        this.onAddProducto = onAddProducto;
    }

    public void setSelectDimiss(boolean selectDimiss) {
        isSelectDimiss = selectDimiss;
    }

    /**
     * Clearing the text fires the watcher, which resets the filter of the visible view before the
     * dialog opens.
     */
    public void show(OnSelectProducto onSelectProducto) {
        this.onSelectProducto = onSelectProducto;
        txtSearch.getText().clear();
        btnResetText.setVisibility(View.INVISIBLE);
        labMarcador.setText(R.string.select_producto);

        // With no data, launch runs only after loadInfo's background load finishes; in vendor mode
        // that load yields null, so the dialog opens showing just the hint.
        if ((list == null || list.size() < 1)) {
            loadInfo(this::launch);
            return;
        }

        launch();
    }

    public void setMarcador(String marcador) {
        labMarcador.setText(marcador);
    }

    /**
     * Forces the next show to load the categories again through loadInfo.
     */
    public void resetItems() {
        list = null;
    }

    /**
     * Refreshes the views, shows the dialog and then sizes its window from the screen dimensions.
     */
    private void launch() {

        boolean cuadricula = AppConfig.getCuadriculaItems(getContext());
        labCuadricula.setCompoundDrawablesWithIntrinsicBounds(cuadricula ? R.drawable.check_activo_white_24dp : R.drawable.check_inactivo_white_24dp, 0, 0, 0);
        // The hint replaces the content when there are no categories to show.
        labHint.setVisibility(list == null || list.size() == 0 ? View.VISIBLE : View.GONE);

        listUI(cuadricula);

        // A single category is expanded right away so its products are visible without a tap.
        if (list != null && list.size() == 1) {
            listView.expandGroup(0);
        }

        // The window attributes below are applied after super.show.
        super.show();

        if (getWindow() == null) {
            return;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // The tipo_device integer resource picks the size: when it is 1 the window takes 90% of
        // the width and 85% of the height, otherwise 75% and 70%. For example, a 1080×1920 screen
        // with value 1 gives 972×1632 pixels.
        if (getContext().getResources().getInteger(R.integer.tipo_device) == 1) {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.85);
        } else {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.75);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.70);
        }

        getWindow().setAttributes(layoutParams);
        // The content view gets the same height as the window so its inner layout fills the
        // dialog.
        ViewGroup.LayoutParams layoutParams1 = content.getLayoutParams();
        layoutParams1.height = layoutParams.height;
        content.setLayoutParams(layoutParams1);
    }

    /**
     * The expandable adapter is always reset to the full list, even in grid mode, so switching
     * back later shows current data unfiltered; the grid is rebuilt only when it is the view being
     * shown.
     */
    private void listUI(boolean cuadricula) {

        ((Adaptador) listView.getExpandableListAdapter()).update();

        if (cuadricula) {

            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            ((AdaptadorGrid) gridView.getAdapter()).update();
        } else {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the categories on an AsyncTask while the progress dialog is up, stores the result in
     * list on the main thread and then calls the listener.
     */
    public void loadInfo(PostLoadInfoProductoByCategoria listener) {
        new AsyncTask<Void, Void, List<CategoriaProducto>>() {
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected List<CategoriaProducto> doInBackground(Void... voids) {
                // Vendor mode loads nothing, so list ends up null after onPostExecute.
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    return null;
                }

                //Si ya hay productos y no esta vacio regresar
                if (list != null && list.size() > 0) {
                    return list;
                }

                List<CategoriaProducto> l = CategoriaProducto.getAll(getContext(), tipo);
                if (l != null) {

                    for (CategoriaProducto categoriaProducto : l) {
                        // Sorts each category's products in place by String.compareTo on the name,
                        // which is case-sensitive, so "Zeta" sorts before "agua".
                        Collections.sort(categoriaProducto.getProductos(), (p1, p2) -> {

                            return p1.getNombre().compareTo(p2.getNombre());
                        });
                    }
                }
                return l;
            }

            @Override
            protected void onPostExecute(List<CategoriaProducto> l) {
                progressDialog.dismiss();
                // Replaces list even when the result is null, as in vendor mode.
                list = l;

                if (listener != null) {
                    listener.postLoadInfoProductoByCategoriaListener();
                }
            }
        }.execute();
    }

    /**
     * Only swaps the reference; the views pick up the new data the next time listUI runs, on show
     * or on the grid toggle.
     */
    public void update(List<CategoriaProducto> l) {
        this.list = l;
    }

    /**
     * Linear scan over all categories returning the first product whose id matches; returns null
     * when list is null or nothing matches.
     */
    public Producto searchProducto(long idProducto) {

        if (list == null) {
            return null;
        }

        for (CategoriaProducto categoriaProducto : list) {

            if (categoriaProducto.getProductos() == null) {
                continue;
            }

            for (Producto producto : categoriaProducto.getProductos()) {
                if (producto.getId() == idProducto) {
                    return producto;
                }
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on the product key; products without a key are skipped.
     */
    public Producto searchProducto(String codigo) {

        if (list == null) {
            return null;
        }

        for (CategoriaProducto categoriaProducto : list) {

            if (categoriaProducto.getProductos() == null) {
                continue;
            }

            for (Producto producto : categoriaProducto.getProductos()) {
                if (producto.getClave() != null && producto.getClave().equals(codigo)) {
                    return producto;
                }
            }
        }

        return null;
    }

    /**
     * Exact, case-sensitive match on the product name, returning the first hit in category order.
     */
    public Producto searchProductoName(String nombre) {

        if (list == null) {
            return null;
        }

        for (CategoriaProducto categoriaProducto : list) {

            if (categoriaProducto.getProductos() == null) {
                continue;
            }

            for (Producto producto : categoriaProducto.getProductos()) {
                if (producto.getNombre().equals(nombre)) {
                    return producto;
                }
            }
        }

        return null;
    }

    /**
     * Searches by key in the background, loading the categories first when list is null or empty,
     * and hands the match or null to the listener.
     */
    public void searchProducto(String key, PostSearchProducto listener) {

        new AsyncTask<Void, Void, Producto>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Producto doInBackground(Void... voids) {

                // Unlike loadInfo, this load ignores vendor mode and leaves products unsorted, and
                // it writes list from the background thread.
                if (list == null || list.size() < 1) {
                    list = CategoriaProducto.getAll(getContext(), tipo);
                }

                if (list != null) {

                    for (CategoriaProducto categoriaProducto : list) {
                        if (categoriaProducto.getProductos() == null) {
                            continue;
                        }

                        for (Producto producto : categoriaProducto.getProductos()) {

                            // Calling equals on key means a product with a null key never matches,
                            // but key itself must not be null.
                            if (key.equals(producto.getClave())) {
                                return producto;
                            }
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Producto producto) {
                progressDialog.dismiss();
                // The listener runs on the main thread after the progress dialog closes and must
                // not be null.
                listener.resultBackground(producto);
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {

        // One handler serves the clear button, the add button and the grid toggle label.
        int id = v.getId();

        if (id == R.id.btnBackspace) {
            // Clearing the field fires the watcher, which resets the visible filter and hides this
            // button again.
            txtSearch.setText(null);
        } else if (id == R.id.btnAdd) {
            // The dialog closes before the add callback runs.
            ProductoByCategoriaModal.super.dismiss();

            if (onAddProducto != null) {
                onAddProducto.setOnAddProducto();
            }
        } else if (id == R.id.labCuadrilla) {
            // The search is cleared first; the watcher then resets the view that is still visible,
            // and listUI gives the newly shown view the full data.
            txtSearch.getText().clear();
            btnResetText.setVisibility(View.INVISIBLE);
            // Flips the stored preference, updates the checkbox icon and swaps which view is
            // visible.
            boolean activo = !AppConfig.getCuadriculaItems(getContext());
            AppConfig.setCuadriculaItems(getContext(), activo);
            ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(activo ? R.drawable.check_activo_white_24dp : R.drawable.check_inactivo_white_24dp, 0, 0, 0);

            listUI(activo);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the grid adapter's current list, so a position in filtered results
        // maps to the filtered product.
        onSelectProducto.SetOnSelectProducto((Producto) parent.getAdapter().getItem(position));

        if (isSelectDimiss) {
            ProductoByCategoriaModal.super.dismiss();
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child comes from the adapter's current groups, which may be filtered copies of the
        // categories.
        onSelectProducto.SetOnSelectProducto((Producto) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));

        if (isSelectDimiss) {
            ProductoByCategoriaModal.super.dismiss();
        }

        // False reports the click as not handled by this listener.
        return false;
    }

    /**
     * Receives the product picked in either view.
     */
    public interface OnSelectProducto {
        void SetOnSelectProducto(Producto producto);
    }

    /**
     * Called after loadInfo has stored its result in list.
     */
    public interface PostLoadInfoProductoByCategoria {
        void postLoadInfoProductoByCategoriaListener();
    }

    /**
     * Called after the dialog closes from the add button.
     */
    public interface OnAddProducto {
        void setOnAddProducto();

    }

    /**
     * Receives the match from the async key search, or null.
     */
    public interface PostSearchProducto {
        void resultBackground(Producto producto);
    }

    /**
     * Backs the expandable list with auxList, which is either list itself or a filtered copy
     * holding only the categories that have matches.
     */
    class Adaptador extends BaseExpandableListAdapter implements Filterable {

        private Filtro filtro;
        private List<CategoriaProducto> auxList;

        /**
         * Points back at the full list and drops any filter result.
         */
        private void update() {
            auxList = list;
            notifyDataSetChanged();
        }

        private void updateFilter(List<CategoriaProducto> filtrado) {
            auxList = filtrado;
            notifyDataSetChanged();
        }


        @Override
        public int getGroupCount() {
            return auxList == null ? 0 : auxList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A category whose product list is null shows no children.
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

        /**
         * Group and child ids are just their positions.
         */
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

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_group, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.lab)).setText(auxList.get(groupPosition).getNombre());

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_categoria_producto, parent, false);
            }

            // Child rows read from auxList, so they follow the current filter.
            Producto producto = auxList.get(groupPosition).getProductos().get(childPosition);

            ((TextView) convertView.findViewById(R.id.labClave)).setText(producto.getClave() == null ? parent.getContext().getString(R.string.sin_clave) : producto.getClave());
            TextView labNombre = convertView.findViewById(R.id.labNombre);
            labNombre.setText(producto.getNombre());

            // Long names get smaller text: over 45 characters 12dp, 36 to 45 characters 13dp,
            // otherwise 15dp. A 40-character name gets 13dp.
            if (producto.getNombre().length() > 45) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            } else if (producto.getNombre().length() > 35) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            } else {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            }

            TextView labCantidad = convertView.findViewById(R.id.labCantidad);

            // Stock colors: zero or less is red, above zero but below the reserve is yellow,
            // otherwise grey. With quantity 3 and reserve 5 the label is yellow.
            if (producto.getCantidad() <= 0.0) {
                labCantidad.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextRojo));
            } else if (producto.getCantidad() < producto.getReserva()) {
                labCantidad.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextAmarillo));
            } else {
                labCantidad.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextGris));
            }

            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
            // In vendor mode the quantity is hidden but keeps its space; the price on the next
            // line is the sale price when showPrecioVenta is set, otherwise the average cost or
            // the plain cost depending on usingCostoPromedio.
            labCantidad.setVisibility(userModo == AppConfig.VENDEDOR_MODO ? View.INVISIBLE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.labCosto)).setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(showPrecioVenta ? producto.getPrecio() : (usingCostoPromedio ? producto.getCostoPromedio() : producto.getCosto()))));

            // Vendor mode uses its own image lookup; when no file is found the default product
            // icon is shown.
            File file = userModo == AppConfig.VENDEDOR_MODO ? ImageTools.getItemVendedor(parent.getContext(), producto.getNameImg(), 2) : ImageTools.getItem(parent.getContext(), producto.getNameImg(), 2);
            ImageView img = convertView.findViewById(R.id.img);

            if (file == null) {
                img.setImageResource(R.drawable.ic_producto_default);
            } else {
                img.setImageURI(Uri.fromFile(file));
            }

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * One filter instance is created lazily and reused for every query.
         */
        @Override
        public Filter getFilter() {

            if (filtro == null) {
                filtro = new Filtro();
            }

            return filtro;
        }

        /**
         * performFiltering runs on a worker thread and publishResults on the main thread.
         */
        class Filtro extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // Spaces are removed only to test whether the query is empty, so "  " shows
                // everything; matching below uses the constraint with its spaces.
                String query = constraint == null ? "" : constraint.toString().replaceAll(" ", "");

                if (query.length() == 0) {
                    // An empty query hands back list itself rather than a copy.
                    filterResults.values = list;
                    filterResults.count = list == null ? 0 : list.size();
                } else {


                    List<CategoriaProducto> filtrado = new ArrayList<>();

                    if (list != null) {
                        for (CategoriaProducto categoriaProducto : list) {


                            // Matching products of a category are collected here; categories with
                            // no matches are left out of the result.
                            List<Producto> aux = new ArrayList<>();

                            if (categoriaProducto.getProductos() == null) {
                                continue;
                            }

                            for (Producto producto : categoriaProducto.getProductos()) {

                                // Case-insensitive: the name must contain the query and the key
                                // must start with it. Query "ab" matches the name "Tabla" and the
                                // key "AB12" but not the key "XAB".
                                if (producto.getNombre().toLowerCase().contains(constraint.toString().toLowerCase()) || (producto.getClave() != null && producto.getClave().toLowerCase().startsWith(constraint.toString().toLowerCase()))) {
                                    aux.add(producto);
                                }
                            }

                            if (aux.size() > 0) {
                                // Matches go into a new category with the same id and name, so the
                                // original categories keep all their products.
                                CategoriaProducto tmp = new CategoriaProducto(categoriaProducto.getId(), categoriaProducto.getNombre());
                                tmp.setProductos(aux);
                                filtrado.add(tmp);
                            }
                        }
                    }

                    filterResults.values = filtrado;
                    filterResults.count = filtrado.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // auxList takes the filtered groups, or list itself for an empty query.
                updateFilter((List<CategoriaProducto>) results.values);

                // When the filter leaves one category it is expanded so its matches show.
                if (listView.getExpandableListAdapter().getGroupCount() == 1) {
                    listView.expandGroup(0);
                }
            }
        }
    }

    /**
     * productosRef holds every product of every category, flattened and sorted by name; productos
     * is what the grid shows, either productosRef itself or a filtered subset.
     */
    class AdaptadorGrid extends BaseAdapter implements Filterable {

        private List<Producto> productos;
        private List<Producto> productosRef;
        private Filtro filtro;

        private void update() {

            // With no categories loaded the grid keeps its previous contents.
            if (list == null) {
                return;
            }

            if (productosRef == null) {
                productosRef = new ArrayList<>();
            } else {
                // The same list is reused, and since productos may point at it, it changes too
                // before the notify below.
                productosRef.clear();
            }

            for (CategoriaProducto categoriaProducto : list) {
                // Products are added category by category and then sorted as one list, so
                // categories are mixed in the grid.
                productosRef.addAll(categoriaProducto.getProductos());
            }

            Collections.sort(productosRef, (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
            // The grid shows the full sorted list until a filter result replaces it.
            productos = productosRef;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return productos == null ? 0 : productos.size();
        }

        @Override
        public Object getItem(int position) {
            return productos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto_grid, parent, false);
            }

            Producto producto = productos.get(position);

            File file = userModo == AppConfig.VENDEDOR_MODO ? ImageTools.getItemVendedor(parent.getContext(), producto.getNameImg(), 2) : ImageTools.getItem(parent.getContext(), producto.getNameImg(), 2);
            ImageView img = convertView.findViewById(R.id.img);

            if (file == null) {
                img.setImageResource(R.drawable.ic_producto_default);
            } else {
                img.setImageURI(Uri.fromFile(file));
            }

            ((TextView) convertView.findViewById(R.id.labClave)).setText(producto.getClave() == null ? parent.getContext().getString(R.string.sin_clave) : producto.getClave());
            TextView labNombre = convertView.findViewById(R.id.labNombre);
            labNombre.setText(producto.getNombre());

            // Grid cells use smaller sizes than list rows: 10dp, 11dp or 12dp for the same length
            // limits of 45 and 35 characters.
            if (producto.getNombre().length() > 45) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            } else if (producto.getNombre().length() > 35) {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
            } else {
                labNombre.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            }

            TextView labCantidad = convertView.findViewById(R.id.labCantidad);

            // Same stock rule as the list rows, except that the normal case is white instead of
            // grey.
            if (producto.getCantidad() <= 0.0) {
                labCantidad.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextRojo));
            } else if (producto.getCantidad() < producto.getReserva()) {
                labCantidad.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTextAmarillo));
            } else {
                labCantidad.setTextColor(Color.WHITE);
            }
            labCantidad.setText(String.format("#%s", numeroFormato.formatoShow(producto.getCantidad())));
            labCantidad.setVisibility(userModo == AppConfig.VENDEDOR_MODO ? View.INVISIBLE : View.VISIBLE);
            ((TextView) convertView.findViewById(R.id.labPrecio)).setText(String.format("%s%s", simboloMoneda, numeroFormato.formatoShow(showPrecioVenta ? producto.getPrecio() : (usingCostoPromedio ? producto.getCostoPromedio() : producto.getCosto()))));

            return convertView;
        }

        @Override
        public Filter getFilter() {

            if (filtro == null) {
                filtro = new Filtro();
            }

            return filtro;
        }

        class Filtro extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();

                // Spaces are removed only for the empty test; an empty query restores
                // productosRef.
                String query = constraint.toString().replaceAll(" ", "");

                if (query.length() == 0) {
                    filterResults.values = productosRef;
                    filterResults.count = productosRef == null ? 0 : productosRef.size();
                } else {

                    // Matching is case-insensitive through upper case, and unlike the list filter
                    // the key only needs to contain the query: "ab" matches the key "XAB1" here.
                    String word = constraint.toString().toUpperCase();
                    List<Producto> filtrado = new ArrayList<>();

                    if (productosRef != null) {
                        for (Producto producto : productosRef) {

                            if (producto.getNombre().toUpperCase().contains(word) || (producto.getClave() != null && producto.getClave().toUpperCase().contains(word))) {
                                filtrado.add(producto);
                            }
                        }
                    }

                    filterResults.values = filtrado;
                    filterResults.count = filtrado.size();
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // productos takes the result, also when nothing matches.
                productos = (List<Producto>) results.values;
                // An empty result invalidates the data set instead of reporting a change.
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }
    }
}
