/*
 * Backs an autocomplete list of catalog items. update stores one list as both the full reference
 * and the shown list. Filtro narrows the shown list to items whose name or key contains the typed
 * text, and publishResults swaps it in and refreshes. getView draws each row by item prototype: 10
 * and 15 as Producto, 20 as Servicio and 30 as Manufactura. A row shows unit, quantity and the
 * price with the currency prefix, plus an image chosen by user mode. search looks items up by id
 * across the full list, ignoring any filter.
 */
package com.seldatia.minegocio2.fragments.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoCompleteItemAdapter extends BaseAdapter implements Filterable {

    /**
     * Compared with AppConfig.VENDEDOR_MODO to pick which image lookup rows use.
     */
    private final int        userModo;

    /**
     * Full unfiltered list; each filter pass starts from here, so narrowing never compounds.
     */
    private List<Item>      itemsRef;
    /**
     * List on screen now; getCount, getItem and getView index into this one, not itemsRef.
     */
    private List<Item>      items;
    private Filtro          filtro;

    private final NumeroFormato numeroFormato;
    private final String   moneda;




    public AutoCompleteItemAdapter(NumeroFormato numeroFormato, String moneda,int userModo){
        this.numeroFormato  = numeroFormato;
        this.moneda         = moneda;
        this.userModo       = userModo;


    }

    public void update(List<Item> items){
        // Both fields point to the same list object, so until a filter runs the shown rows equal
        // the full list.
        itemsRef        = items;
        this.items      = itemsRef;

    }

    /**
     * Linear scan of the full list; returns the first match, or null when no list was set or the
     * id is absent.
     */
    public Item search(long idItem){
        if(itemsRef == null)            return null;

        for (Item item:itemsRef)  if(item.getId() == idItem)      return item;
        return null;
    }

    @Override
    public int getCount() {
        return items == null?0:items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift after filtering.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // Recycled rows are reused, so each prototype branch below hides the views it does not
        // fill.
        if(view  == null)   view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_min,viewGroup,false);
        Item item   = items.get(i);
        Context context = viewGroup.getContext();

        TextView    labClave        = (TextView)    view.findViewById(R.id.labClave);
        TextView    labUnidad       = (TextView)    view.findViewById(R.id.labUnidad);
        TextView    labCantidad     = (TextView)    view.findViewById(R.id.labCantidad);
        TextView    labCosto        = (TextView)    view.findViewById(R.id.labCosto);
        ImageView   img             = (ImageView)   view.findViewById(R.id.img);
        TextView    labNombre       = (TextView)    view.findViewById(R.id.labNombre);

        labClave.setText(ValidarInput.isEmpty(item.getClave())?context.getString(R.string.sin_clave):item.getClave());
        labNombre.setText(item.getNombre());




        // The prototype decides which subclass the item is cast to; a prototype outside 10, 15, 20
        // and 30 sets only key and name, leaving the other views as the recycled row had them.
        switch (item.getPrototipo()){
            // producto y pesaje
            case 10:
            case 15:

                Producto producto = (Producto) item;
                labUnidad.setVisibility(View.VISIBLE);

                // Falls back to the "sin unidad" text both when there is no unit and when its name
                // is empty.
                labUnidad.setText(producto.getUnidad() == null?context.getString(R.string.sin_unidad):ValidarInput.isEmpty(producto.getUnidad().getNombre())?context.getString(R.string.sin_unidad):producto.getUnidad().getNombre());

                labCantidad.setVisibility(View.VISIBLE);
                // For example, a quantity of 3 shows as "#" followed by numeroFormato's rendering
                // of 3.
                labCantidad.setText(String.format("#%s",numeroFormato.formato(producto.getCantidad())));


                labCosto.setText(String.format("%s%s",moneda, numeroFormato.formato(producto.getPrecio()) ));

                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp,0,0,0);

                File imgFile;
                // 200: modo vendedor
                if(userModo == AppConfig.VENDEDOR_MODO)      imgFile = ImageTools.getItemVendedor(context,producto.getNameImg(), 2);
                else                     imgFile = ImageTools.getItem(context,producto.getNameImg(), 2);

                // A missing file clears the bitmap as well as hiding the view, so a recycled row
                // shows no stale picture.
                if(imgFile == null) {
                    img.setImageBitmap(null);
                    img.setVisibility(View.GONE);
                }else{
                    img.setImageURI(Uri.fromFile(imgFile));
                    img.setVisibility(View.VISIBLE);
                }

                break;

            // servicio
            case 20:
                Servicio servicio = (Servicio) item;
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_work_black_18,0,0,0);

                labUnidad.setVisibility(View.GONE);
                labCantidad.setVisibility(View.GONE);
                labCosto.setText(String.format("%s%s",moneda, numeroFormato.formato(servicio.getPrecio()) ));
                img.setImageBitmap(null);
                img.setVisibility(View.GONE);
                break;

            // manufactura
            case 30:
                Manufactura manufactura = (Manufactura) item;

                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_developer_board_black_18,0,0,0);

                labUnidad.setVisibility(View.VISIBLE);
                // Manufactures show a unit but no stock quantity, and their price comes from
                // getPrecioFinal.
                labCantidad.setVisibility(View.GONE);
                labUnidad.setText(manufactura.getUnidad() == null?context.getString(R.string.sin_unidad):ValidarInput.isEmpty(manufactura.getUnidad().getNombre())?context.getString(R.string.sin_unidad):manufactura.getUnidad().getNombre());
                labCosto.setText(String.format("%s%s",moneda, numeroFormato.formato(manufactura.getPrecioFinal()) ));

                if(userModo == AppConfig.VENDEDOR_MODO)      imgFile = ImageTools.getItemVendedor(context,manufactura.getNameImg(),2);
                else                     imgFile = ImageTools.getItem(context,manufactura.getNameImg(), 2);
                if(imgFile == null) {
                    img.setImageBitmap(null);
                    img.setVisibility(View.GONE);
                }
                else{
                    img.setImageURI(Uri.fromFile(imgFile));
                    img.setVisibility(View.VISIBLE);
                }
                break;

        }


        return view;
    }

    @Override
    public Filter getFilter() {
        if(filtro == null)  filtro = new Filtro();
        return filtro;
    }

    class Filtro extends Filter{

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            // Spaces are removed only to test for blank input, so a query of only spaces counts as
            // empty and restores the full list.
            String text = charSequence != null ? charSequence.toString().replaceAll(" ", "") : "";

            if(text.length() == 0){
                filterResults.values    = itemsRef;
                filterResults.count     = itemsRef == null?0:itemsRef.size();
            }else{
                // The search text keeps its inner spaces and is only lowercased and trimmed; for
                // example, " Coca Cola " matches names containing "coca cola".
                text = charSequence.toString().toLowerCase().trim();

                List<Item> itemsTemp    = new ArrayList<>();

                // Case-insensitive substring match on the name, or on the key when one exists;
                // every item's name must be non-null.
                for (Item item:itemsRef)
                    if(item.getNombre().toLowerCase().contains(text)    || (item.getClave() != null && item.getClave().toLowerCase().contains(text)))
                        itemsTemp.add(item);

                filterResults.values    = itemsTemp;
                filterResults.count     = itemsTemp.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // An empty query hands back itemsRef itself rather than a copy.
            items       = (List<Item>)filterResults.values;
            notifyDataSetChanged();
        }





    }


}
