/*
 * Shows a dialog that lists items in a ListView and reports the one the user taps to a
 * caller-supplied OnSelectItem. show(OnSelectItem) loads the list in the background through
 * loadInfo when the adapter has no items, then launch displays the dialog and resizes its window.
 * The adapter's list is the shared state: loadInfo, update and the search methods all read or
 * replace it. Rows are filled only for prototype 20 (services).
 */
package com.seldatia.minegocio2.modal;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.util.NumeroFormato;

import java.util.ArrayList;
import java.util.List;

public class ItemModal extends AlertDialog implements AdapterView.OnItemClickListener
{
    /**
     * Holds the current item list; searchItem, searchKey, searchName and the taps all read from
     * it.
     */
    public Adaptador adaptador;
    private TextView labHint;
    private OnSelectItem onSelectItem;

    private String simbolo;
    private int prototipo;
    private NumeroFormato numeroFormato;
    private ProgressDialog progressDialog;
    /**
     * When false (the default), the dialog stays open after a tap so several items can be picked.
     */
    private boolean isSelectDimiss;
    /**
     * Read once here; loadInfo's background step checks it against AppConfig.VENDEDOR_MODO.
     */
    private int userModo;

    public ItemModal(Context context, int prototipo)
    {
        super(context, R.style.AlertDialogCustom);

        View view = LayoutInflater.from(context).inflate(R.layout.view_item,null, false);
        ListView list = view.findViewById(R.id.list);
        list.setAdapter(adaptador = new Adaptador());
        list.setOnItemClickListener(this);
        labHint = view.findViewById(R.id.labHint);
        TextView labTitulo = view.findViewById(R.id.labTitulo);
        // 20 = servicios
        if(prototipo == 20) labTitulo.setText(R.string.servicios);
        this.prototipo = prototipo;

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(context.getString(R.string.load_info));
        simbolo = AppConfig.getMoneda(context);
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        isSelectDimiss = false;
        userModo = AppConfig.userModo(getContext());

        setView(view);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
    {
        // The adapter's getItem returns the list entry at this position.
        Item item = (Item) adapterView.getItemAtPosition(i);
        onSelectItem.SetOnSelectItem(item);

        if(isSelectDimiss){super.dismiss();}
    }

    public void show(OnSelectItem onSelect)
    {
        this.onSelectItem = onSelect;

        // An empty or null list triggers a reload on every show, so launch runs from the load
        // callback once data arrives.
        if(adaptador.items == null || adaptador.items.size() < 1)
        {
            loadInfo(this::launch);
        }
        else
        {
            launch();
        }
    }

    private void launch()
    {
        // update and loadInfo only swap the list, so the ListView is refreshed here before
        // display.
        adaptador.notifyDataSetChanged();
        // The hint is visible only when there is nothing to list.
        labHint.setVisibility((adaptador.items == null || adaptador.items.size() == 0) ? View.VISIBLE : View.GONE);
        super.show();

        // Resizing needs the window, which exists only after super.show().
        if(getWindow() == null){return;}
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());

        // Sizes are fractions of the screen; e.g. a 1080x1920 display gives 972x1536 when
        // tipo_device is 1 and 810x1344 otherwise.
        if(getContext().getResources().getInteger(R.integer.tipo_device) == 1)
        {
            layoutParams.width  = 	(int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.90);
            layoutParams.height = 	(int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.80);
        }
        else
        {
            layoutParams.width  =  	(int)(getContext().getResources().getDisplayMetrics().widthPixels * 0.75);
            layoutParams.height = 	(int)(getContext().getResources().getDisplayMetrics().heightPixels * 0.70);
        }

        getWindow().setAttributes(layoutParams);
    }

    /**
     * Linear scan that returns the first item with a matching id, or null when there is none or no
     * list is loaded.
     */
    public Item searchItem(long id_item)
    {
        if(adaptador.items == null){return null;}
        Item item = null;
        for (Item temp : adaptador.items){if (temp.getId() == id_item) {item = temp;break;}}
        return  item;
    }

    /**
     * key must not be null because equals is called on it; items whose key is null never match.
     */
    public Item searchKey(String key)
    {
        if(adaptador.items == null){return null;}
        Item item = null;
        for (Item temp : adaptador.items){if (key.equals(temp.getClave())) {item = temp;break;}}
        return  item;
    }

    public Item searchName(String name)
    {
        if(adaptador.items == null){return null;}
        Item item = null;
        for (Item temp : adaptador.items){if (name.equals(temp.getNombre())) {item = temp;break;}}
        return  item;
    }

    public void setSelectDimiss(boolean selectDimiss)
    {
        isSelectDimiss = selectDimiss;
    }

    public interface OnSelectItem
    {
        void SetOnSelectItem(Item item);
    }

    public interface PostLoadInfoItem
    {
        void postLoadInfoItemListener();
    }

    /**
     * Shows a blocking progress dialog, fetches the items off the UI thread, stores them in the
     * adapter, then calls postLoadInfoItem if one was given.
     */
    public void loadInfo(PostLoadInfoItem postLoadInfoItem)
    {
        new AsyncTask<Void, Void, List<Item>>()
        {
            @Override
            protected void onPreExecute()
            {
                progressDialog.show();
            }

            @Override
            protected List<Item> doInBackground(Void... voids)
            {
                // In seller mode nothing is loaded, so the adapter list ends up null and the hint
                // shows.
                if(userModo == AppConfig.VENDEDOR_MODO){return null;}
                List<? extends Item> algo = null;
                // Only prototype 20 has a source; any other value leaves the list null.
                if(prototipo == 20) algo = Servicio.getAll(getContext(), 1);
                // Copies into a new ArrayList typed as Item so the adapter can hold it.
                return algo == null ? null : new ArrayList<>((List<Item>) algo);
            }

            @Override
            protected void onPostExecute(List<Item> algo)
            {
                progressDialog.dismiss();
                // Replaces the list without notifying the adapter; launch does the refresh.
                adaptador.items = algo;
                if(postLoadInfoItem != null){postLoadInfoItem.postLoadInfoItemListener();}
            }
        }.execute();
    }

    /**
     * Replaces the list without refreshing the view; the change appears at the next launch or
     * data-set notification.
     */
    public void update(List<Item> items)
    {
        adaptador.items = items;
    }

    public class Adaptador extends BaseAdapter
    {
        public List<Item> items;

        @Override
        public int getCount()
        {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int i) {return items.get(i);}

        /**
         * The id is the row position, not the item's id.
         */
        @Override
        public long getItemId(int i) {return i;}

        @Override
        public View getView(int i, View view, ViewGroup parent)
        {
            // Reuses the recycled row when there is one and inflates a new row otherwise.
            view = view != null ? view : LayoutInflater.from(parent.getContext()).inflate(R.layout.item_basic_item, parent, false);
            Item item = items.get(i);
            // Other prototypes return the row unfilled, so a recycled row keeps its old text.
            if(prototipo == 20)
            {
                Servicio servicio = (Servicio) item;
                ((TextView)view.findViewById(R.id.labClave)).setText(servicio.getClave() == null ? getContext().getString(R.string.sin_clave) :  servicio.getClave());
                ((TextView)view.findViewById(R.id.labNombre)).setText(servicio.getNombre());
                ((TextView)view.findViewById(R.id.labPrecio)).setText(String.format("%s%s", simbolo, numeroFormato.formatoShow(servicio.getPrecio())));
            }
            return view;
        }
    }
}
