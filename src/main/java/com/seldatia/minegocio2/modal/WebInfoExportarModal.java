/*
 * Lets the user pick which products and options go into a web export, then hands those choices to
 * a caller-supplied callback. The flow starts in show(listener), which opens a product-by-category
 * selector. That selector reports back through doneSelectProducto, and this options dialog is
 * shown only if at least one product came back selected. Checkbox toggles are written straight to
 * AppConfig as they change. Pressing btnDone checks the contact phone, saves it, dismisses the
 * dialog and calls the listener with the stored categories, every checkbox state, the phone and
 * the tag of the chosen colour swatch.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class WebInfoExportarModal extends AlertDialog implements ProductoByCategoriaSelectModal.OnSelectProductos, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Opened first by show(listener). This dialog is passed to it, and doneSelectProducto is this
     * class's OnSelectProductos callback.
     */
    private ProductoByCategoriaSelectModal productoByCategoriaSelectModal;
    /**
     * Filled only in doneSelectProducto and passed unchanged to the listener when btnDone is
     * pressed.
     */
    private List<CategoriaProducto> categoriaProductos;
    private CheckBox checkClave, checkUnidad, checkPrecio, checkImagen, checkWhatsapp, checkRecibo, checkCarritoCotizacion;
    private TextInputEditText txtTelefono;
    /**
     * Assigned only in show(listener) and called from onClick, so show(listener) must run before
     * the done button can be pressed.
     */
    private WebInfoExportarModal.SelectResultExportInfoWeb listener;
    private Adapter adapter;

    public interface SelectResultExportInfoWeb {
        void selectResultCatalogoListener(List<CategoriaProducto> categoriaProductos, boolean clave, boolean unidad, boolean precio,
                                          boolean imagen, boolean reciboInfo, boolean buttonWhatsapp, boolean carritoCotizacion,
                                          String telefono, String color);
    }

    public WebInfoExportarModal(Context context) {
        super(context);
        // Inflated without a parent; the finished view is attached by setView at the end of the
        // constructor.
        View view = LayoutInflater.from(context).inflate(R.layout.view_export_web_option, null, false);
        productoByCategoriaSelectModal = new ProductoByCategoriaSelectModal(context, 10);
        checkClave = view.findViewById(R.id.checkClave);
        checkUnidad = view.findViewById(R.id.checkUnidad);
        checkPrecio = view.findViewById(R.id.checkPrecio);
        checkImagen = view.findViewById(R.id.checkImagen);
        checkWhatsapp = view.findViewById(R.id.checkWhatsapp);
        checkRecibo = view.findViewById(R.id.checkRecibo);
        checkCarritoCotizacion = view.findViewById(R.id.checkCotizacion);
        txtTelefono = view.findViewById(R.id.txtTelefono);
        TextInputLayout textInputLayout = view.findViewById(R.id.inputTelefono);
        // The hint joins two string resources with a single space between them.
        textInputLayout.setHint(String.format("%s %s", context.getString(R.string.telefono), context.getString(R.string.contacto)));
        String telefoWhats = AppConfig.getTelefonoWhatsApp(context);
        RecyclerView list = view.findViewById(R.id.listColor);
        list.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
        this.adapter = new Adapter();
        list.setAdapter(adapter);
        // Prefers the stored WhatsApp phone and falls back to AppConfig.getTelefono when it is
        // empty.
        this.txtTelefono.setText(ValidarInput.isEmpty(telefoWhats) ? AppConfig.getTelefono(context) : telefoWhats);
        // Saved states are applied before any checkbox has a listener, so loading them does not
        // write the same values back through onCheckedChanged.
        this.checkClave.setChecked(AppConfig.getClaveExportWeb(getContext()));
        this.checkUnidad.setChecked(AppConfig.getUnidadExportWeb(getContext()));
        this.checkPrecio.setChecked(AppConfig.getPrecioExportWeb(getContext()));
        this.checkImagen.setChecked(AppConfig.getImagenExportWeb(getContext()));
        this.checkWhatsapp.setChecked(AppConfig.getBotonWhatsAppExportWeb(getContext()));
        this.checkRecibo.setChecked(AppConfig.getInfoNegocioExportWeb(getContext()));
        this.checkCarritoCotizacion.setChecked(AppConfig.getCarritoCotizacionExportWeb(getContext()));

        // From here on each toggle is saved at once, so it is kept even if the dialog is closed
        // without pressing done.
        checkClave.setOnCheckedChangeListener(this);
        checkUnidad.setOnCheckedChangeListener(this);
        checkPrecio.setOnCheckedChangeListener(this);
        checkImagen.setOnCheckedChangeListener(this);
        checkWhatsapp.setOnCheckedChangeListener(this);
        checkRecibo.setOnCheckedChangeListener(this);
        checkCarritoCotizacion.setOnCheckedChangeListener(this);

        view.findViewById(R.id.btnDone).setOnClickListener(this);
        setView(view);
    }

    /**
     * Does not display this dialog; it only stores the callback and opens the product selector,
     * and doneSelectProducto decides whether this dialog appears.
     */
    public void show(SelectResultExportInfoWeb listener) {
        this.listener = listener;
        productoByCategoriaSelectModal.show(this, false);
    }

    public void update(List<CategoriaProducto> categoriaProductos) {
        productoByCategoriaSelectModal.update(categoriaProductos);
    }

    /**
     * Returns the selector's list field itself, so changes to the result change the selector's
     * data.
     */
    public List<CategoriaProducto> getItems() {
        return productoByCategoriaSelectModal.list;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDone) {
            // getText() may be null, and telefono then stays null.
            String telefono = txtTelefono.getText() == null ? null : txtTelefono.getText().toString();
            // The phone is required when either the WhatsApp button or the quote cart is checked.
            // For example, with WhatsApp off, cart on and an empty phone, an alert shows and the
            // dialog stays open.
            if ((checkWhatsapp.isChecked() && ValidarInput.isEmpty(telefono)) || (checkCarritoCotizacion.isChecked() && ValidarInput.isEmpty(telefono))) {
                Mensaje.alert(getContext(), getContext().getString(R.string.telefono_obligatorio_whats), null);
                return;
            }
            // The phone is saved even when neither option needs it, and a null value is stored as
            // an empty string.
            AppConfig.setTelefonoWhatsApp(getContext(), telefono == null ? "" : telefono);
            // The dialog is dismissed before the callback runs. Argument order follows the
            // interface, so reciboInfo comes before buttonWhatsapp.
            super.dismiss();
            listener.selectResultCatalogoListener(categoriaProductos, checkClave.isChecked(), checkUnidad.isChecked(),
                    checkPrecio.isChecked(), checkImagen.isChecked(), checkRecibo.isChecked(), checkWhatsapp.isChecked(),
                    checkCarritoCotizacion.isChecked(), telefono, adapter.getColor());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each checkbox id maps to one AppConfig setter, and any other id is ignored.
        switch (buttonView.getId()) {
            case R.id.checkClave:
                AppConfig.setClaveExportWeb(getContext(), isChecked);
                break;
            case R.id.checkUnidad:
                AppConfig.setUnidadExportWeb(getContext(), isChecked);
                break;
            case R.id.checkPrecio:
                AppConfig.setPrecioExportWeb(getContext(), isChecked);
                break;
            case R.id.checkImagen:
                AppConfig.setImagenExportWeb(getContext(), isChecked);
                break;
            case R.id.checkWhatsapp:
                AppConfig.setBotonWhatsAppExportWeb(getContext(), isChecked);
                break;
            case R.id.checkRecibo:
                AppConfig.setInfoNegocioExportWeb(getContext(), isChecked);
                break;
            case R.id.checkCotizacion:
                AppConfig.setCarritoCotizacionExportWeb(getContext(), isChecked);
                break;
        }
    }

    @Override
    public void doneSelectProducto(List<CategoriaProducto> categoriaProductos) {
        // With no categories, an alert shows and this dialog is dismissed without ever being
        // shown.
        if (categoriaProductos == null || categoriaProductos.size() == 0) {
            Mensaje.alert(getContext(), R.string.sin_informacion_exportar, null);
            super.dismiss();
            return;
        }
        int productoSelect = 0;
        // stops at the first selected product
        for (CategoriaProducto categoriaProducto : categoriaProductos) {
            for (Producto producto : categoriaProducto.getProductos())
                if (producto.getTag() != null && (Boolean) producto.getTag()) {
                    productoSelect++;
                    break;
                }
            if (productoSelect > 0) break;
        }
        // productoSelect can only be 0 or 1 here, because both loops break on the first hit.
        if (productoSelect < 1) {
            Mensaje.alert(getContext(), R.string.sin_informacion_exportar, null);
            super.dismiss();
            return;
        }
        // The list is stored exactly as received, including unselected products and their tags.
        this.categoriaProductos = categoriaProductos;
        super.show();
    }

    /**
     * A horizontal single-choice colour picker that tracks the chosen swatch by its list index.
     */
    static class Adapter extends RecyclerView.Adapter<Adapter.ItemViewHolder> {
        private List<ItemColor> items;
        /**
         * Index into items; it starts at 0, so the first swatch is chosen until the user taps
         * another.
         */
        private int selectColor = 0;
        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the position written in onBindViewHolder. notifyDataSetChanged
                // rebinds every row, so the check icon moves to the tapped swatch only.
                selectColor = (int) v.getTag();
                notifyDataSetChanged();
            }
        };

        /**
         * Insertion order fixes each swatch's index. The first entry is the default choice.
         */
        public Adapter() {
            this.items = new ArrayList<>();
            this.items.add(new ItemColor("#000000", "w3-black"));
            this.items.add(new ItemColor("#F44336", "w3-red"));
            this.items.add(new ItemColor("#E91E63", "w3-pink"));
            this.items.add(new ItemColor("#9C27B0", "w3-purple"));
            this.items.add(new ItemColor("#673AB7", "w3-deep-purple"));
            this.items.add(new ItemColor("#3F51B5", "w3-indigo"));
            this.items.add(new ItemColor("#2196F3", "w3-blue"));
            this.items.add(new ItemColor("#CDDC39", "w3-lime"));
            this.items.add(new ItemColor("#FDEA3B", "w3-yellow"));
            this.items.add(new ItemColor("#FF9801", "w3-orange"));
            this.items.add(new ItemColor("#FF5722", "w3-deep-orange"));
            this.items.add(new ItemColor("#795548", "w3-brown"));
        }

        @NonNull
        @Override
        public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
            // The hex string is parsed for the background colour, and the check image shows only
            // on the selected position.
            holder.view.setBackgroundColor(Color.parseColor(items.get(position).color));
            holder.img.setVisibility(selectColor == position ? View.VISIBLE : View.INVISIBLE);
            // The tag is reset on every bind, so a recycled view always reports its current
            // position.
            holder.view.setTag(position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Returns the tag string, not the hex colour. For example, tapping the third swatch sets
         * selectColor to 2, and this returns "w3-pink".
         */
        public String getColor() {
            return items.get(selectColor).tag;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            private View view;
            private ImageView img;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                this.img = itemView.findViewById(R.id.img);
                // All holders share one click listener, which reads the position from the view's
                // tag.
                this.view.setOnClickListener(onClickListener);
            }
        }

        /**
         * Pairs the hex colour used for display with the tag string returned by getColor.
         */
        class ItemColor {
            private final String color, tag;

            public ItemColor(String color, String tag) {
                this.color = color;
                this.tag = tag;
            }
        }
    }
}
