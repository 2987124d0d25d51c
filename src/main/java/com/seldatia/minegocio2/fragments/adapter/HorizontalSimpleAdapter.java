/*
 * Shows header and value pairs in a RecyclerView. Each Item holds a string resource id as its
 * header and plain text as its value. update replaces the whole list and refreshes every row.
 */
package com.seldatia.minegocio2.fragments.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.R;

import java.util.List;

public class HorizontalSimpleAdapter extends RecyclerView.Adapter<HorizontalSimpleAdapter.ItemHolder> {

    /**
     * Public and read directly when binding; changing it without update leaves the screen
     * unrefreshed.
     */
    public List<Item> items;

    public void update(List<Item> items){
        this.items  = items;
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new ItemHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_horizontal_simple,viewGroup,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder itemHolder, int i) {
        Item item   = items.get(i);

        // Because header is an int, setText treats it as a string resource id, so it must name an
        // existing resource.
        itemHolder.labHeader.setText(item.header);
        itemHolder.labValue.setText(item.value);

    }

    @Override
    public int getItemCount() {
        // A null list, as before the first update, shows no rows.
        return items == null?0:items.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder{

        private TextView     labHeader;
        private TextView     labValue;

        ItemHolder(@NonNull View view) {
            super(view);

            labHeader   = (TextView) view.findViewById(R.id.labHeader);
            labValue    = (TextView) view.findViewById(R.id.labValue);
        }
    }

    public static class Item{

        public int      header;
        public String   value;

        public Item(int header,String value){
            this.header = header;
            this.value  = value;
        }


    }
}
