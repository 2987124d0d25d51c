/*
 * Lists dated events in a RecyclerView and gives a red border to those dated before today.
 * fechaRef holds today's date in FechaFormato's simple format; it is set on construction and
 * refreshed on each update. add keeps the list sorted in Evento's natural order. Each holder
 * attaches the click listener only when it is built and tags its row with the position, so
 * setOnClickListener must come before rows are created.
 */
package com.seldatia.minegocio2.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class CaducidadAdapter extends RecyclerView.Adapter<CaducidadAdapter.ItemViewHolder> {

    private List<Evento>        eventos;

    private View.OnClickListener onClickListener;

    private FechaFormato        fechaFormato;
    /**
     * Row dates are compared to this with compareTo, so that format has to order chronologically.
     */
    private String              fechaRef;


    public CaducidadAdapter(){
        fechaFormato    = FechaFormato.getInstance();
        fechaRef        = fechaFormato.getFormatoSimple(Calendar.getInstance());//fecha actual simple
    }

    public void update(List<Evento> eventos){
            this.eventos    = eventos;
            // Recomputed so a screen kept open into a new day marks newly overdue events.
            fechaRef        = fechaFormato.getFormatoSimple(Calendar.getInstance());//fecha actual simple
            notifyDataSetChanged();

    }

    /**
     * Clears the list in place, so the list the caller passed to update is emptied too.
     */
    public void clean(){
        if(eventos == null) return;

        eventos.clear();
        notifyDataSetChanged();
    }

    public void add(Evento evento){

        if(eventos == null) eventos = new ArrayList<>();

        eventos.add(evento);
        // Re-sorts after each add; a list passed to update is shown as given and is not sorted.
        Collections.sort(eventos);
        notifyDataSetChanged();
    }

    public void remove(int i){
        eventos.remove(i);
        notifyDataSetChanged();
    }

    public Evento getItem(int i){
        return eventos.get(i);
    }

    public List<Evento> getEventos() {
        return eventos;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ItemViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_caducidad,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int i) {
        Evento evento       = eventos.get(i);

        holder.labFecha.setText(fechaFormato.formatSimpleShow(evento.getFecha()));
        holder.labInfo.setText(ValidarInput.isEmpty(evento.getInfo())?holder.content.getContext().getString(R.string.sin_informacion):evento.getInfo());

        // The stored position lets the shared listener find the event through getItem;
        // notifyDataSetChanged after add or remove rebinds rows so tags stay current.
        holder.content.setTag(i);



        // Only strictly earlier dates get the red border; an event dated today keeps the normal
        // one.
        if(evento.getFecha().compareTo(fechaRef)<0) holder.content.setBackground(ContextCompat.getDrawable(holder.content.getContext(),R.drawable.background_rojo_border_simple));
        else                                        holder.content.setBackground(ContextCompat.getDrawable(holder.content.getContext(),R.drawable.background_border_simple));


    }

    @Override
    public int getItemCount() {
        return eventos == null?0:eventos.size();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder{

        private ViewGroup    content;

        private TextView     labFecha;
        private TextView     labInfo;


        ItemViewHolder(@NonNull View view) {
            super(view);

            content     = (ViewGroup) view.findViewById(R.id.content);
            labFecha    = (TextView) view.findViewById(R.id.labFecha);
            labInfo     = (TextView) view.findViewById(R.id.labInfo);

            // The listener is read once, when the holder is built, so setting it later does not
            // reach rows that already exist.
            if(onClickListener != null)     content.setOnClickListener(onClickListener);

        }
    }

}
