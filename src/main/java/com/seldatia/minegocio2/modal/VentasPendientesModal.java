/*
 * Shows the saved pending sales in a list so the user can resume one, start a new one or manage
 * existing ones. A caller fills the list with update and then calls show(listener), which
 * refreshes the adapter, opens the dialog and resizes its window. Tapping a row reports that sale
 * and closes the dialog. The add button closes it and asks for an alias. Each row's menu deletes
 * or renames the sale in storage and reports the change through the same listener. One shared text
 * dialog serves both new aliases and renames.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Preventa;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;

import java.util.List;

public class VentasPendientesModal extends AlertDialog implements AdapterView.OnItemClickListener , View.OnClickListener
{
    public interface VentasPendientesListener
    {
        void selectPreventa(Preventa entity);
        void deletePreventa(long id);
        void addPreventa(String alias);
        void updateAliasPreventa(long id, String alias);
    }

    /**
     * Configured once in the constructor as a single-line, sentence-capitalised input with the
     * normalLength limit, then reused for both adding and renaming.
     */
    private SimpleTextoModal simpleTextoModal;
    private Adaptador adaptador;
    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String moneda;
    private VentasPendientesListener listener;


    public VentasPendientesModal(Context context)
    {
        super(context);
        LayoutInflater inflater=LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.view_ventas_pendientes_modal,null,false);
        ListView listView=view.findViewById(R.id.listView);
        adaptador=new Adaptador();
        listView.setAdapter(adaptador);
        fechaFormato=FechaFormato.getInstance();
        numeroFormato= NumeroFormato.getInstance(AppConfig.getFormatoNumerico(getContext()));
        moneda=AppConfig.getMoneda(getContext());
        listView.setOnItemClickListener(this);

        // The dialog's only registered click target, so onClick assumes any click means add.
        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        simpleTextoModal=new SimpleTextoModal(context);
        simpleTextoModal.setTextLenght(getContext().getResources().getInteger(R.integer.normalLength));
        simpleTextoModal.setLines(1);
        simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        simpleTextoModal.setHint(context.getString(R.string.alias));

        setView(view);

    }

    @Override
    public void onClick(View view)
    {
        super.dismiss();
        // Unlike onItemClick, this path calls the listener without a null check, so the dialog
        // must be opened through show(listener).
        simpleTextoModal.show(null, s -> listener.addPreventa(s));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The row's Preventa comes from the adapter by position; the dialog closes whether or not
        // a listener is set.
        if (listener!=null)
            listener.selectPreventa((Preventa) parent.getAdapter().getItem(position));
        super.dismiss();
    }

    public void show(VentasPendientesListener listener)
    {
        this.listener=listener;
        launch();
    }




    private void launch()
    {
        // Redraws the rows from whatever list update or add left in the adapter before the dialog
        // appears.
        adaptador.notifyDataSetChanged();
        super.show();
        // Sizing needs the dialog window; without it the dialog is shown at its default size.
        if (getWindow()==null)
            return;
        WindowManager.LayoutParams layoutParams=new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());
        // Resource value 1 selects the larger size; on a 1080×1920 px screen that gives 972×1536,
        // while any other value gives 756×1344.
        if (getContext().getResources().getInteger(R.integer.tipo_device)==1)
        {
            layoutParams.width=(int)(getContext().getResources().getDisplayMetrics().widthPixels*.9);
            layoutParams.height=(int)(getContext().getResources().getDisplayMetrics().heightPixels*.8);
        }
        else
        {
            layoutParams.width=(int)(getContext().getResources().getDisplayMetrics().widthPixels*.7);
            layoutParams.height=(int)(getContext().getResources().getDisplayMetrics().heightPixels*.7);

        }
        getWindow().setAttributes(layoutParams);
    }

    private class Adaptador extends BaseAdapter implements View.OnClickListener
    {
        private List<Preventa> items;
        @Override
        public int getCount()
        {
            // A null list shows as an empty dialog instead of failing; getItem and add still
            // expect update to have set a list.
            return items==null ?   0 :  items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            if (view==null)
                view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preventa,viewGroup,false);

            // Rows alternate two background colours by even and odd position.
            view.setBackgroundColor(i%2==0 ? ContextCompat.getColor(viewGroup.getContext(),R.color.filled_box_item_background_color_a1) : ContextCompat.getColor(viewGroup.getContext(),R.color.filled_box_item_background_color_b1));

            TextView labTotal=view.findViewById(R.id.labTotal);
            TextView labCantidad=view.findViewById(R.id.labCantidad);
            TextView labAlias=view.findViewById(R.id.labAlias);

            Preventa entity=items.get(i);
            labAlias.setText(ValidarInput.isEmpty(entity.getAlias()) ?  getContext().getString(R.string.sin_alias) : entity.getAlias());
            // The count is the number of items in the sale, prefixed with '#'.
            labCantidad.setText(String.format("#%s",numeroFormato.formatoShow(entity.getVenta().getItems().size())));
            // Rounds the discount before tax so the total matches the shown amounts; for example,
            // subtotal 100 with discount 0.10 gives 10, tax 0.16 on 90 gives 14.4, and the total
            // shown is 104.4 with the currency prefix.
            double importeDescuento=numeroFormato.getDoubleFormat(entity.getVenta().getDescuentoDecimal()*entity.getVenta().getSubTotal());
            // A sale without a tax object is treated as tax rate 0.
            double importeImpuesto=numeroFormato.getDoubleFormat((entity.getVenta().getImpuesto() == null ? 0 : entity.getVenta().getImpuesto().getValorDecimal())*(entity.getVenta().getSubTotal()-importeDescuento));
            labTotal.setText(String.format("%s%s",moneda,numeroFormato.formatoShow((entity.getVenta().getSubTotal()-importeDescuento)+importeImpuesto)));


            ImageView btnMenu=view.findViewById(R.id.btnMenu);
            // findViewById on a view checks the view itself first, so this returns btnMenu; the
            // adapter serves as the click listener for every row.
            btnMenu.findViewById(R.id.btnMenu).setOnClickListener(this);
            // The tag carries the row's Preventa so the shared click handler knows which sale it
            // acts on after views are recycled.
            btnMenu.setTag(entity);

            return view;
        }

        @Override
        public void onClick(View v)
        {
            try {
                Preventa entity=(Preventa) v.getTag();
                PopupMenu menu=new PopupMenu(v.getContext(),v);
                menu.getMenuInflater().inflate(R.menu.menu_alias,menu.getMenu());
                menu.show();
                menu.setOnMenuItemClickListener(item -> {

                    int id=item.getItemId();

                    if (id==R.id.deleteItem)
                    {
                        // The row is removed from the list and the listener is told only if the
                        // delete in storage reports success.
                        if (entity.delete(getContext()))
                        {
                            adaptador.items.remove(entity);
                            notifyDataSetChanged();
                            listener.deletePreventa(entity.getId());
                        }
                    }
                    else if (id==R.id.editItem)
                    {
                        // The dialog opens with the current alias; the listener gets the alias
                        // read back from the entity after updateAlias succeeds.
                        simpleTextoModal.show(entity.getAlias(), s -> {
                            if (entity.updateAlias(getContext(),s))
                            {
                                notifyDataSetChanged();
                                listener.updateAliasPreventa(entity.getId(),entity.getAlias());
                            }
                        });
                    }
                    return true;
                });
            }
            catch (Exception e)
            {
                // Any failure while building the menu is logged and swallowed, so the dialog stays
                // open.
                Log.d("traza","excepcion");
                e.printStackTrace();
            }
        }
    }

    public void update(List<Preventa> list)
    {
        // Replaces the list reference without redrawing; the rows refresh on the next launch.
        adaptador.items=list;
    }

    public void add(Preventa entity)
    {
        // Appends to the list set by update, so update must have been given a list that accepts
        // additions.
        adaptador.items.add(entity);
    }


    public List<Preventa> getItems()
    {
        return adaptador.items;
    }
}
