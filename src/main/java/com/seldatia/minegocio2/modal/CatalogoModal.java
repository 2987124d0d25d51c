/*
 * Two-step catalog export dialog. show first opens a ProductoByCategoriaSelectModal with this
 * object as its callback. When that modal returns the chosen categories, this dialog appears with
 * six checkboxes for which product fields to include. Pressing done hands the stored categories
 * and checkbox states to the SelectResultCatalogo listener and closes the dialog.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modelo.CategoriaProducto;

import java.util.List;

public class CatalogoModal  extends AlertDialog implements ProductoByCategoriaSelectModal.OnSelectProductos, View.OnClickListener {

    /**
     * Categories from the product selection step, kept until the done button sends them on.
     */
    private List<CategoriaProducto> categoriaProductos;
    private SelectResultCatalogo listener;
    private ProductoByCategoriaSelectModal productoByCategoriaSelectModal;
    private CheckBox checkClave;
    private CheckBox checkUnidad;
    private CheckBox chekcPrecioMayoreo;
    private CheckBox checkPrecio;
    private CheckBox checkInfo;
    private CheckBox checkImagen;


    public CatalogoModal(@NonNull Context context) {
        super(context);

        View view = LayoutInflater.from(context).inflate(R.layout.view_catalogo_option,null,false);

        productoByCategoriaSelectModal = new ProductoByCategoriaSelectModal(context,10);
        checkClave = view.findViewById(R.id.checkClave);
        checkUnidad = view.findViewById(R.id.checkUnidad);
        chekcPrecioMayoreo = view.findViewById(R.id.checkPrecioMayoreo);
        checkPrecio = view.findViewById(R.id.checkPrecio);
        checkInfo = view.findViewById(R.id.checkInfo);
        checkImagen = view.findViewById(R.id.checkImagen);

        view.findViewById(R.id.btnDone).setOnClickListener(this);

        setView(view);
    }


    /**
     * Does not show this dialog itself; the dialog is shown only from doneSelectProducto once a
     * non-empty selection arrives.
     */
    public void show (@NonNull SelectResultCatalogo listener){
        this.listener = listener;
        productoByCategoriaSelectModal.show(this,false);
    }

    @Override
    public void doneSelectProducto(List<CategoriaProducto> categoriaProductos) {

        // A null or empty selection ends the flow with a toast, so the listener is not called with
        // nothing to export.
        if(categoriaProductos == null || categoriaProductos.size() == 0)  {
            Toast.makeText(getContext(), R.string.sin_informacion_exportar, Toast.LENGTH_SHORT).show();
            super.dismiss();
            return;
        }

        this.categoriaProductos = categoriaProductos;
        super.show();
    }

    /**
     * Forwards a new category list to the inner selection dialog; this dialog keeps no copy until
     * a selection is made.
     */
    public void update(List<CategoriaProducto> categoriaProductos) {
        productoByCategoriaSelectModal.update(categoriaProductos);
    }

    @Override
    public void onClick(View v) {
        // The argument order follows the interface, not the field order: info is passed third,
        // before the two price flags.
        listener.selectResultCatalogoListener(categoriaProductos,
                checkClave.isChecked(),
                checkUnidad.isChecked(),
                checkInfo.isChecked(),
                chekcPrecioMayoreo.isChecked(),
                checkPrecio.isChecked(),
                checkImagen.isChecked());
        super.dismiss();
    }


    /**
     * Implemented by the caller of show to receive the chosen categories and export options.
     */
    public interface SelectResultCatalogo {
        void selectResultCatalogoListener(List<CategoriaProducto> categoriaProductos,
                                          boolean isClaveChecked,
                                          boolean isUnidadChecked,
                                          boolean isInofoChecked,
                                          boolean isPrecioMayoreoChekced,
                                          boolean isPrecioChecked,
                                          boolean isImagenChecked);
    }
}
