/*
 * Lets the user pick which categories and products to export and which extra fields to include,
 * then reports both choices to a caller. A call to show(listener) first opens a separate product
 * selector and passes this dialog as its callback. When the selector finishes, doneSelectProducto
 * either rejects an empty selection with an alert or keeps the list and shows this dialog. Each
 * option checkbox saves its state to AppConfig as soon as it changes, so the next opening restores
 * it. Pressing Done closes the dialog and hands the stored list and every checkbox state to the
 * listener.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.util.Mensaje;

import java.util.List;

public class VendedorInfoExportarModal extends AlertDialog implements ProductoByCategoriaSelectModal.OnSelectProductos, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Receives the category list as it came from the selector, plus one flag per checkbox in field
     * order; sendNombreLogo comes from checkRecibo and sendImagen from checkImage.
     */
    public interface SelectResultExportInfoVendedor
    {
        void selectResultCatalogoListener(List<CategoriaProducto> list,
                                              boolean sendClave,
                                              boolean sendUnidad,
                                              boolean sendInfoAdicional,
                                              boolean sendPreciosAdicionales,
                                              boolean sendEtiquetas,
                                              boolean sendFormaPago,
                                              boolean sendImpuesto,
                                              boolean sendNombreLogo,
                                              boolean sendImagen);

    }

    /**
     * Created once in the constructor and reused, so each show reopens the same selector together
     * with whatever list it currently holds.
     */
    private ProductoByCategoriaSelectModal productoByCategoriaSelectModal;
    /**
     * Eight of these are restored from and saved to AppConfig; checkImage has no stored setting
     * and no change listener, so it starts at the layout's state and is only read when Done is
     * pressed.
     */
    private CheckBox checkClave,checkUnidad,checkInfo,checkPrecioAdicional,checkEtiquetas,checkFormaPago,checkImpuesto,checkRecibo,checkImage;
    /**
     * Assigned only in doneSelectProducto after at least one product is found selected; it stays
     * null until then.
     */
    private List<CategoriaProducto> categoriaProductos;
    /**
     * Set only by show(listener), and called in onClick without a null check, so the dialog must
     * be opened through that method.
     */
    private SelectResultExportInfoVendedor listener;


    public VendedorInfoExportarModal(Context context) {
        super(context);



        LayoutInflater inflater=LayoutInflater.from(context);
        View view=inflater.inflate(R.layout.view_export_vendedor_option,null,false);

        productoByCategoriaSelectModal=new ProductoByCategoriaSelectModal(context,10);

        checkClave=view.findViewById(R.id.checkClave);
        checkUnidad=view.findViewById(R.id.checkUnidad);
        checkInfo=view.findViewById(R.id.checkInfo);
        checkPrecioAdicional=view.findViewById(R.id.checkPrecioAdicional);
        checkEtiquetas=view.findViewById(R.id.checkEtiquetas);
        checkFormaPago=view.findViewById(R.id.checkFormaPago);
        checkImpuesto=view.findViewById(R.id.checkImpuesto);
        checkRecibo=view.findViewById(R.id.checkRecibo);
        checkImage=view.findViewById(R.id.checkImages);

        // Each box starts from its stored AppConfig value; checkRecibo reads the NombreLogo
        // setting.
        checkClave.setChecked(AppConfig.getClaveExportVendedor(getContext()));
        checkUnidad.setChecked(AppConfig.getUnidadExportVendedor(getContext()));
        checkInfo.setChecked(AppConfig.getInfoExportVendedor(getContext()));
        checkPrecioAdicional.setChecked(AppConfig.getPreciosExportVendedor(getContext()));
        checkEtiquetas.setChecked(AppConfig.getEtiquetasExportVendedor(getContext()));
        checkFormaPago.setChecked(AppConfig.getFormaPagoExportVendedor(getContext()));
        checkImpuesto.setChecked(AppConfig.getImpuestoExportVendedor(getContext()));
        checkRecibo.setChecked(AppConfig.getNombreLogoExportVendedor(getContext()));

        // Listeners are attached after the initial setChecked calls, so restoring the stored
        // values does not trigger onCheckedChanged and write them straight back.
        checkClave.setOnCheckedChangeListener(this);
        checkUnidad.setOnCheckedChangeListener(this);
        checkInfo.setOnCheckedChangeListener(this);
        checkPrecioAdicional.setOnCheckedChangeListener(this);
        checkEtiquetas.setOnCheckedChangeListener(this);
        checkFormaPago.setOnCheckedChangeListener(this);
        checkImpuesto.setOnCheckedChangeListener(this);
        checkRecibo.setOnCheckedChangeListener(this);


        view.findViewById(R.id.btnDone).setOnClickListener(this);

        setView(view);



    }

    public void show(SelectResultExportInfoVendedor listener)
    {
        this.listener=listener;
        // This dialog is not shown yet; it becomes visible only when the selector calls
        // doneSelectProducto with a valid selection.
        productoByCategoriaSelectModal.show(this,false);
    }
    public void update(List<CategoriaProducto> list)
    {
        productoByCategoriaSelectModal.update(list);
    }
    /**
     * Returns the selector's own list field, so changes to it affect what the selector shows.
     */
    public List<CategoriaProducto> getItems()
    {
        return productoByCategoriaSelectModal.list;
    }

    @Override
    public void onClick(View v)
    {
        int vid=v.getId();

        if (vid==R.id.btnDone)
        {
            // The dialog is closed before the listener runs, so the listener can open another
            // window without this one staying on top.
            super.dismiss();
            listener.selectResultCatalogoListener(categoriaProductos,checkClave.isChecked(),checkUnidad.isChecked(),checkInfo.isChecked(),checkPrecioAdicional.isChecked(),checkEtiquetas.isChecked(),checkFormaPago.isChecked(),checkImpuesto.isChecked(),checkRecibo.isChecked(),checkImage.isChecked());
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {

        int bid=buttonView.getId();
        // Every change is saved at once, so the stored settings follow the boxes even if the user
        // leaves without pressing Done.
        switch (bid)
        {
            case R.id.checkClave:
            {
                AppConfig.setClaveExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkUnidad:
            {
                AppConfig.setUnidadExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkInfo:
            {
                AppConfig.setInfoExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkPrecioAdicional:
            {
                AppConfig.setPreciosExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkEtiquetas:
            {
                AppConfig.setEtiquetasExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkFormaPago:
            {
                AppConfig.setFormaPagoExportVendedor(getContext(),isChecked);
                break;
            }
            case R.id.checkImpuesto:
            {
                AppConfig.setImpuestoExportVendedor(getContext(),isChecked);
                break;
            }
            // The receipt checkbox is stored under the NombreLogo setting, matching the
            // sendNombreLogo flag it feeds.
            case R.id.checkRecibo:
            {
                AppConfig.setNombreLogoExportVendedor(getContext(),isChecked);
                break;
            }
        }
    }

    @Override
    public void doneSelectProducto(List<CategoriaProducto> selectList)
    {
        // An empty or null result produces the same alert as a selection with nothing ticked, and
        // this dialog is never shown.
        if (selectList==null || selectList.size()==0)
        {
            Mensaje.alert(getContext(), R.string.sin_informacion_exportar,null);
            super.dismiss();
            return;
        }
        // only need to know whether at least one product was selected
        int contador=0;
        // A product counts as selected only when its tag is a true Boolean; for example, if the
        // first category has no tagged products and the second category's first product is tagged
        // true, contador becomes 1 and both loops stop there.
        for (CategoriaProducto categoriaProducto:selectList)
        {
            for (Producto producto:categoriaProducto.getProductos())
            {
                if (producto.getTag()!=null && (boolean)producto.getTag()) {
                    contador++;
                    break;
                }
            }
            if (contador>0){
                break;
            }
        }

        if (contador<1)
        {
            Mensaje.alert(getContext(), R.string.sin_informacion_exportar,null);
            super.dismiss();
            return;
        }

        // The list is kept as received and passed to the listener unfiltered; this method only
        // checks that something is selected.
        this.categoriaProductos=selectList;
        super.show();

    }
}
