/*
 * Shows a list of extra prices, one row each, with the alias (or a placeholder when it is empty)
 * and a price worked out from a shared reference price. The list is first loaded from JSON by
 * update. add, updateItem and remove then edit it in memory, and jsonPrecios turns it back into
 * JSON. Until setPrecioReferencia gets a non-null value, each row shows only the currency and
 * "...". The click listener must be set before rows are created, because it is attached when each
 * holder is built. Each row view stores its position as a tag, so the listener can find the item
 * through getItem.
 */
package com.seldatia.minegocio2.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.PrecioAdicional;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.List;

public class PreciosAdicionalesAdapter extends RecyclerView.Adapter<PreciosAdicionalesAdapter.ItemViewHolder> {

    private String moneda;
    private NumeroFormato numeroFormato;
    private List<PrecioAdicional> precios;
    private Double precioReferencia;

    private View.OnClickListener onClickListener;

    public PreciosAdicionalesAdapter(String moneda, NumeroFormato numeroFormato){
        this.moneda = moneda;
        this.numeroFormato = numeroFormato;
    }

    /**
     * OnClickListener pulsación de precio adicional
     * @param onClickListener interfaz Listener
     */
    public void setOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    /**
     * Replaces the whole list with the entries parsed from the JSON and redraws every row.
     */
    public void update(String json){
        precios = PrecioAdicional.getPreciosAdicional(json);
        notifyDataSetChanged();
    }

    public void add(PrecioAdicional precio){
        // Creates the list on demand, so items can be added before any JSON has been loaded.
        if (precios == null)
            precios = new ArrayList<>();
        precios.add( precio);
        // The new item is always appended, so only the last index is reported as inserted.
        notifyItemInserted(precios.size() - 1);
    }

    /**
     * Needs a loaded list and a position within 0..size-1. List.set throws on any other position.
     */
    public void updateItem(PrecioAdicional precio, int posicion){
        precios.set(posicion, precio);
        notifyItemChanged(posicion);
    }

    public void remove(int posicion){
        precios.remove(posicion);
        // The full refresh rebinds every row, so each view's position tag moves down after the
        // removal. A single-item removal notice would leave later rows holding their old index.
        notifyDataSetChanged();
    }

    /**
     * Every displayed price depends on this value, so all rows are redrawn. Passing null puts back
     * the "..." placeholder.
     */
    public void setPrecioReferencia(Double precioReferencia){
        this.precioReferencia = precioReferencia;
        notifyDataSetChanged();
    }

    public PrecioAdicional getItem(int posicion){
        return precios.get(posicion);
    }

    /**
     * Gives back the adapter's own list, which is null until update or add has run.
     */
    public List<PrecioAdicional> getPrecios() {
        return precios;
    }

    public String jsonPrecios(){
        return PrecioAdicional.getPreciosJSON(precios);
    }

    @NonNull @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_precio_adicional, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        PrecioAdicional precio = precios.get(position);

        holder.labTag.setText(ValidarInput.isEmpty(precio.getAlias())?
                holder.view.getContext().getString(R.string.sin_alias) : precio.getAlias());

        if (precioReferencia == null)
            holder.labPrecio.setText(String.format("%s...", moneda));
        else{
            // A fixed entry adds its value as an amount: a reference of 100 with 15 shows 115.
            // Otherwise the value is a percentage: reference × (1 + value/100).
            if (precio.isFijo()) //es fijo
                holder.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(precioReferencia + precio.getPorcentaje())));
            else
                holder.labPrecio.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(precioReferencia * ( 1 + (precio.getPorcentaje()/100)))));
        }

        // Tags the row with its current position so the shared click listener can tell which row
        // was pressed.
        holder.view.setTag(position);
    }

    @Override
    public int getItemCount() {
        // A list that was never loaded counts as empty instead of failing.
        return precios == null? 0 : precios.size();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{

        private View view;
        private TextView labTag;
        private TextView labPrecio;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;

            labTag = itemView.findViewById(R.id.labTag);
            labPrecio = itemView.findViewById(R.id.labCosto);

            // The listener is read once, when the holder is built. Rows created before
            // setOnClickListener is called keep no listener.
            if (onClickListener != null)
                view.setOnClickListener(onClickListener);
        }
    }
}
