/*
 * Shows a read-only details dialog for one catalog item, using one view tree that is inflated and
 * looked up once in the constructor. The constructor also reads the number format, currency symbol
 * and user mode from AppConfig, so every later show(Item) call formats and filters with those
 * cached values. show(Item) first makes the shared widgets visible again. It then picks a branch
 * by the item's prototipo code, casts the item to Producto, Servicio or Manufactura, and fills or
 * hides widgets for that kind. Last, it hides stock and cost fields in seller mode and opens the
 * dialog, so one instance can be shown many times with different items.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.TextEditView;

import java.io.File;

/**
 * Widgets are kept in fields so each show call refills the same views instead of inflating the
 * layout again.
 */
public class InfoItemModal extends AlertDialog {

    private ViewGroup contentImg, contentInfo, contentValues;
    private ImageView imgItem;
    private TextView labNombre, labClave, labUnidad, labCategoria, labInfo;
    /**
     * These TextEditView widgets are used here only to display values: in show each gets a hint, a
     * text and the same hideClean, hideEdit, singleLine and white background calls.
     */
    private TextEditView labCantidad, labReserva, labCompra, labCompraPromedio, labVenta;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private String moneda;
    private int userModo;

    public InfoItemModal(Context context) {
        super(context);

        // Inflated without a parent because the dialog receives the view through setView at the
        // end of the constructor.
        View contentView = LayoutInflater.from(context).inflate(R.layout.view_info_item, null, false);

        contentImg = contentView.findViewById(R.id.contentImg);
        contentInfo = contentView.findViewById(R.id.contentInfo);
        contentValues = contentView.findViewById(R.id.contentValues);
        
        imgItem = contentView.findViewById(R.id.img);
        labNombre = contentView.findViewById(R.id.labNombre);
        labClave = contentView.findViewById(R.id.labClave);
        labUnidad = contentView.findViewById(R.id.labUnidad);
        labCategoria = contentView.findViewById(R.id.labCategoria);
        labInfo = contentView.findViewById(R.id.labInfo);

        labCantidad = contentView.findViewById(R.id.labCantidad);
        labReserva = contentView.findViewById(R.id.labReserva);
        labCompra = contentView.findViewById(R.id.labCompra);
        labCompraPromedio = contentView.findViewById(R.id.labCompraPromedio);
        labVenta = contentView.findViewById(R.id.labVenta);
        
        fechaFormato = FechaFormato.getInstance();
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(context));
        moneda = AppConfig.getMoneda(context);
        // userModo is read only here, so the mode seen by show stays fixed for the life of this
        // dialog; show compares it with AppConfig.VENDEDOR_MODO to choose the image source and to
        // hide cost and stock fields.
        userModo = AppConfig.userModo(getContext());

        setView(contentView);
    }

    /**
     * Precondition: serv is non-null and its prototipo matches its class (10 or 15 for Producto,
     * 20 for Servicio, 30 for Manufactura), otherwise the cast in the chosen case throws
     * ClassCastException. For any other prototipo no case runs, so the texts from the previous
     * call stay and only the seller-mode hiding applies.
     */
    public void show(Item serv) {

        // Restores every widget that some branch may hide, since the dialog is reused; labCompra
        // is not listed because only the seller-mode block hides it and userModo never changes for
        // this instance.
        contentImg.setVisibility(View.VISIBLE);
        labUnidad.setVisibility(View.VISIBLE);
        labCategoria.setVisibility(View.VISIBLE);
        labCantidad.setVisibility(View.VISIBLE);
        labReserva.setVisibility(View.VISIBLE);
        labCompraPromedio.setVisibility(View.VISIBLE);
        labVenta.setVisibility(View.VISIBLE);

        switch (serv.getPrototipo()) {
            case 10:
            case 15:
                Producto p = (Producto) serv;

                File mFileServ;
                // Seller mode takes the file from ImageTools.getItemVendedor and other modes from
                // ImageTools.getItem, both with the same image name and argument 2; a null result
                // falls back to the default product drawable below.
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    mFileServ = ImageTools.getItemVendedor(getContext(), p.getNameImg(), 2);
                }
                else{
                    mFileServ = ImageTools.getItem(getContext(), p.getNameImg(), 2);
                }

                if (mFileServ == null) {
                    imgItem.setImageResource(R.drawable.ic_producto_default);
                } else {
                    imgItem.setImageURI(Uri.fromFile(mFileServ));
                }

                labNombre.setText(p.getNombre());
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0, 0, 0);

                // Each optional field falls back to a localized placeholder: clave, unidad and
                // categoria when the object is null, info when ValidarInput.isEmpty reports it
                // empty, so a non-null but empty clave is shown as it is.
                labClave.setText((p.getClave() == null) ? getContext().getString(R.string.sin_clave) : p.getClave());
                labUnidad.setText((p.getUnidad() == null) ? getContext().getString(R.string.sin_unidad): p.getUnidad().getNombre());
                labCategoria.setText((p.getCategoria() == null) ? getContext().getString(R.string.sin_categoria): p.getCategoria().getNombre());
                labInfo.setText(ValidarInput.isEmpty(p.getInfo()) ? getContext().getString(R.string.sin_informacion): p.getInfo());

                labCantidad.setHint(R.string.cantidad);
                // Quantities get a "#" prefix and amounts get the currency prefix; for example a
                // quantity that formatoShow renders as "12" shows "#12", and a price rendered as
                // "4.50" with moneda "$" shows "$4.50".
                labCantidad.setText(String.format("#%s", this.numeroFormato.formatoShow(p.getCantidad())));
                labCantidad.hideClean();
                labCantidad.hideEdit();
                labCantidad.singleLine();
                labCantidad.setBackground(android.R.color.white);

                labReserva.setHint(R.string.reserva);
                labReserva.setText(String.format("#%s", this.numeroFormato.formatoShow(p.getReserva())));
                labReserva.hideClean();
                labReserva.hideEdit();
                labReserva.singleLine();
                labReserva.setBackground(android.R.color.white);

                labCompra.setHint(R.string.costo);
                labCompra.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(p.getCosto())));
                labCompra.hideClean();
                labCompra.hideEdit();
                labCompra.singleLine();
                labCompra.setBackground(android.R.color.white);

                labCompraPromedio.setHint(R.string.costo_promedio);
                labCompraPromedio.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(p.getCostoPromedio())));
                labCompraPromedio.hideClean();
                labCompraPromedio.hideEdit();
                labCompraPromedio.singleLine();
                labCompraPromedio.setBackground(android.R.color.white);

                labVenta.setHint(R.string.precio);
                labVenta.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(p.getPrecio())));
                labVenta.hideClean();
                labVenta.hideEdit();
                labVenta.singleLine();
                labVenta.setBackground(android.R.color.white);

                // Prototipo 15 uses the product layout but drops the image block and hides the
                // price field while keeping its space in the layout.
                if(serv.getPrototipo() == 15){
                    contentImg.setVisibility(View.GONE);
                    // This INVISIBLE state is reset at the top of show(), so the 10 branch and
                    // the 30 branch can set text on labVenta without changing its visibility.
                    labVenta.setVisibility(View.INVISIBLE);
                }
                break;
            // Services have no image, unit, category, stock or average cost, so only name, key,
            // info, cost and sale price stay visible, and the name carries a different icon than
            // products.
            case 20:
                Servicio s = (Servicio) serv;

                contentImg.setVisibility(View.GONE);

                labNombre.setText(s.getNombre());
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_work_black_18, 0, 0, 0);

                labClave.setText((s.getClave() == null) ? getContext().getString(R.string.sin_clave) : s.getClave());
                labUnidad.setVisibility(View.GONE);
                labCategoria.setVisibility(View.GONE);
                labInfo.setText(ValidarInput.isEmpty(s.getInfo()) ? getContext().getString(R.string.sin_informacion): s.getInfo());

                labCantidad.setVisibility(View.GONE);
                labReserva.setVisibility(View.GONE);

                labCompra.setHint(R.string.costo);
                labCompra.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(s.getCosto())));
                labCompra.hideClean();
                labCompra.hideEdit();
                labCompra.singleLine();
                labCompra.setBackground(android.R.color.white);

                labCompraPromedio.setVisibility(View.GONE);

                labVenta.setHint(R.string.precio_venta);
                labVenta.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(s.getPrecio())));
                labVenta.hideClean();
                labVenta.hideEdit();
                labVenta.singleLine();
                labVenta.setBackground(android.R.color.white);
                break;
            // Manufactured items show an image, unit and category like products, but no stock or
            // average cost, and their sale price comes from getPrecioFinal instead of getPrecio.
            case 30:
                Manufactura m = (Manufactura) serv;

                File mFileManu;
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    mFileManu = ImageTools.getItemVendedor(getContext(), m.getNameImg(), 2);
                }
                else{
                    mFileManu = ImageTools.getItem(getContext(), m.getNameImg(), 2);
                }


                if (mFileManu == null) {
                    imgItem.setImageResource(R.drawable.ic_producto_default);
                } else {
                    imgItem.setImageURI(Uri.fromFile(mFileManu));
                }

                labNombre.setText(m.getNombre());
                labNombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_producto_18dp, 0, 0, 0);

                labClave.setText((m.getClave() == null) ? getContext().getString(R.string.sin_clave) : m.getClave());
                labUnidad.setText((m.getUnidad() == null) ? getContext().getString(R.string.sin_unidad): m.getUnidad().getNombre());
                labCategoria.setText((m.getCategoria() == null) ? getContext().getString(R.string.sin_categoria): m.getCategoria().getNombre());
                labInfo.setText(ValidarInput.isEmpty(m.getInfo()) ? getContext().getString(R.string.sin_informacion): m.getInfo());

                labCantidad.setVisibility(View.GONE);
                labReserva.setVisibility(View.GONE);

                labCompra.setHint(R.string.costo);
                labCompra.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(m.getCosto())));
                labCompra.hideClean();
                labCompra.hideEdit();
                labCompra.singleLine();
                labCompra.setBackground(android.R.color.white);

                labCompraPromedio.setVisibility(View.GONE);

                labVenta.setHint(R.string.precio_venta);
                labVenta.setText(String.format("%s%s", this.moneda, this.numeroFormato.formatoShow(m.getPrecioFinal())));
                labVenta.hideClean();
                labVenta.hideEdit();
                labVenta.singleLine();
                labVenta.setBackground(android.R.color.white);

                break;
        }


        // Runs after the switch so it overrides whatever a branch made visible: in seller mode
        // only the image, the descriptive texts and the sale price can remain.
        if(userModo == AppConfig.VENDEDOR_MODO){
            labCantidad.setVisibility(View.GONE);
            labReserva.setVisibility(View.GONE);
            labCompra.setVisibility(View.GONE);
            labCompraPromedio.setVisibility(View.GONE);
        }

        // The dialog opens only after every widget is filled, so it never appears with the
        // previous item's values.
        super.show();
    }
}
