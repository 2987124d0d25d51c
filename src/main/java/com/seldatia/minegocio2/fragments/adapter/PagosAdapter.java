/*
 * Lists payments newest first, because update sorts the given list by date, descending, before
 * showing it. Each row shows the formatted date, the payment method name (or a "no information"
 * text when absent) and the amount with the currency prefix. Each row view carries its
 * TransaccionPago as a tag, so one shared click listener can read the tapped payment. That
 * listener must be set before rows are created.
 */
package com.seldatia.minegocio2.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.TransaccionPago;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.util.Collections;
import java.util.List;

public class PagosAdapter extends RecyclerView.Adapter<PagosAdapter.ItemViewHolder> {


    private List<TransaccionPago> pagos;
    private String moneda;

    private NumeroFormato   numeroFormato;

    private View.OnClickListener onClickListener;

    private FechaFormato fechaFormato;

    public PagosAdapter(NumeroFormato numeroFormato,FechaFormato fechaFormato,String moneda){
        this.fechaFormato  = fechaFormato;
        this.numeroFormato  = numeroFormato;
        this.moneda         = moneda;


    }

    public void update(List<TransaccionPago> pagos){

        // Sorts the caller's list in place; negating compareTo puts the later date first, and
        // every payment needs a non-null date.
        Collections.sort(pagos, (transaccionPago, t1) -> transaccionPago.getFecha().compareTo(t1.getFecha())*-1);

        this.pagos    = pagos;
        notifyDataSetChanged();

    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pago,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder itemViewHolder, int i) {
        TransaccionPago pago    = pagos.get(i);

        itemViewHolder.labFecha.setText(fechaFormato.formatSimpleShow(pago.getFecha()));
        itemViewHolder.labFormaPago.setText(pago.getFormaPago() == null?itemViewHolder.itemView.getContext().getString(R.string.sin_informacion):pago.getFormaPago().getNombre());

        itemViewHolder.labPago.setText(String.format("%s%s",moneda,numeroFormato.formatoShow(pago.getPago())));

        // The tag holds the payment itself rather than a position, so it stays right after the
        // list is sorted again.
        itemViewHolder.view.setTag(pago);


    }

    @Override
    public int getItemCount() {
        return pagos == null?0:pagos.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{
        private View view;

        private TextView labFecha;
        private TextView labFormaPago;
        private TextView labPago;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            view = itemView;

            labFecha        = (TextView) itemView.findViewById(R.id.labFecha);
            labFormaPago    = (TextView)    itemView.findViewById(R.id.labFormaPago);
            labPago         = (TextView)                   itemView.findViewById(R.id.labPago);

            // The listener is read only when the holder is built; setting it afterwards leaves
            // existing rows without it.
            if(onClickListener != null) view.setOnClickListener(onClickListener);
        }
    }
}
