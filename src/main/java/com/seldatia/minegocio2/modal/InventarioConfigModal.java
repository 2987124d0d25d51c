/*
 * Shows an inventory options dialog in which each text entry and button reports one integer code
 * to a listener supplied by the caller, then closes the dialog. The constructor inflates the
 * layout and wires every clickable view to this instance. It also changes the first entry's label
 * and hides entries according to the filtro argument, and preselects the sort radio from the value
 * saved in AppConfig. Open the dialog with show(listener), because the click and radio handlers
 * call the listener stored there; show() then sizes the window as a fraction of the screen.
 * Picking a sort radio saves its code through AppConfig before reporting it, so the next dialog
 * opens with that choice checked.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.R;

public class InventarioConfigModal extends AlertDialog implements  View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Set only by show(SetOnInventarioConfigOption). Both handlers call it directly, so open the
     * dialog through that method and not through the inherited show().
     */
    private SetOnInventarioConfigOption listener;

    /**
     * Codes passed to the listener from onClick. Values below 100 come from the text entries and
     * 100 and above from the three buttons. They share the callback with the sort codes 1111, 2222
     * and 3333 sent by onCheckedChanged, so none of them may use those values.
     */
    public static final int ALL_FILTRO = 10;
    public static final int RESERVA_FILTRO = 20;
    public static final int CATEGORIA_FILTRO = 30;
    public static final int UNIDAD_FILTRO = 40;
    public static final int INFO_FILTRO = 45;
    public static final int INACTIVO_FILTRO = 50;
    public static final int SCANNER_FILTRO = 60;
    public static final int MASIVO_OPCION = 100;
    public static final int EXPORTAR_OPCION = 200;
    public static final int IMPORTAR_OPCION = 300;

    /**
     * Receives either one of the filter or action codes above or one of the three sort codes from
     * the radio group.
     */
    public interface SetOnInventarioConfigOption {
        void onInventarioConfigOption(int tipo);
    }

    /**
     * filtro selects which variant of the menu to show. A value that matches none of the four
     * branches below keeps the layout's default labels and leaves every entry visible.
     */
    public InventarioConfigModal(@NonNull Context context, String title, int filtro) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_inventario_config, null, false);

        TextView labTitulo = view.findViewById(R.id.labTitulo);
        labTitulo.setText(title);

        view.findViewById(R.id.labTodos).setOnClickListener(this);
        view.findViewById(R.id.labReserva).setOnClickListener(this);
        view.findViewById(R.id.labCategoria).setOnClickListener(this);
        view.findViewById(R.id.labUnidad).setOnClickListener(this);
        view.findViewById(R.id.labInfo).setOnClickListener(this);
        view.findViewById(R.id.labProductosDesactivados).setOnClickListener(this);

        view.findViewById(R.id.btnMasivo).setOnClickListener(this);
        view.findViewById(R.id.btnImportar).setOnClickListener(this);
        view.findViewById(R.id.btnExportar).setOnClickListener(this);
        view.findViewById(R.id.labScanner).setOnClickListener(this);
        view.findViewById(R.id.labProductosDesactivados).setOnClickListener(this);

        // Only the first entry's label changes with filtro. It is built from two localized strings
        // joined by a space, for example productos followed by activos; the later branches also
        // hide entries.
        if (filtro == ALL_FILTRO) {
            ((TextView)view.findViewById(R.id.labTodos)).setText(
                    String.format("%s %s", context.getString(R.string.productos), context.getString(R.string.activos)));
        }
        else if (filtro == 15)
        {
            ((TextView)view.findViewById(R.id.labTodos)).setText(
                    String.format("%s %s", context.getString(R.string.materia_prima), context.getString(R.string.activos)));

            // With filtro 15, only the import button is removed.
            view.findViewById(R.id.btnImportar).setVisibility(View.GONE);
        }
        else if (filtro == RESERVA_FILTRO)
        {
            ((TextView)view.findViewById(R.id.labTodos)).setText(
                    String.format("%s %s", context.getString(R.string.servicios), context.getString(R.string.activos)));

            // RESERVA_FILTRO hides the reserve, category and unit entries plus the bulk and import
            // buttons. That leaves the all, info, inactive, scanner and export entries.
            view.findViewById(R.id.labReserva).setVisibility(View.GONE);
            view.findViewById(R.id.labCategoria).setVisibility(View.GONE);
            view.findViewById(R.id.labUnidad).setVisibility(View.GONE);
            view.findViewById(R.id.btnMasivo).setVisibility(View.GONE);
            view.findViewById(R.id.btnImportar).setVisibility(View.GONE);
        }
        else if (filtro == 30)
        {
            ((TextView)view.findViewById(R.id.labTodos)).setText(
                    String.format("%s %s", context.getString(R.string.manufactura), context.getString(R.string.activos)));

            // With filtro 30, category and unit stay, but reserve, bulk and import are removed.
            view.findViewById(R.id.labReserva).setVisibility(View.GONE);
            view.findViewById(R.id.btnMasivo).setVisibility(View.GONE);
            view.findViewById(R.id.btnImportar).setVisibility(View.GONE);
        }

        // sort order codes: 1111 nombre, 2222 clave, 3333 precio
        RadioGroup contentRadio = view.findViewById(R.id.contentRadio);
        // The saved option is checked before the change listener is attached below, so this
        // preselection does not fire onCheckedChanged and close the dialog at once. A stored value
        // other than the three codes leaves no radio checked.
        switch (AppConfig.getOrdenarInventario(context))
        {
            case 1111:
                contentRadio.check(R.id.radNombre);
                break;
            case 2222:
                contentRadio.check(R.id.radClave);
                break;
            case 3333:
                contentRadio.check(R.id.radPrecio);
                break;
        }
        contentRadio.setOnCheckedChangeListener(this);

        setView(view);
    }

    /**
     * Stores the listener, shows the dialog, then resizes its window. If the dialog has no window,
     * the default size is kept.
     */
    public void show(SetOnInventarioConfigOption listenerProAdd)
    {
        listener = listenerProAdd;

        super.show();

        if (getWindow() == null)
        {
            return;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(getWindow().getAttributes());

        // Sizes the window from the tipo_device resource integer. A value of 1 gives 90% of the
        // display width by 75% of its height; any other value gives 75% by 70%. For example, a
        // 1080x1920 display with value 1 gives 972x1440.
        if (getContext().getResources().getInteger(R.integer.tipo_device)  == 1)
        {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.75);
        }
        else
        {
            layoutParams.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.75);
            layoutParams.height = (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.7);
        }

        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {

        if (i == R.id.radNombre)
        {
            AppConfig.setOrdenarInventario(getContext(), 1111);
            listener.onInventarioConfigOption(1111);
        }
        else if (i == R.id.radClave)
        {
            AppConfig.setOrdenarInventario(getContext(), 2222);
            listener.onInventarioConfigOption(2222);
        }
        else if (i == R.id.radPrecio)
        {
            AppConfig.setOrdenarInventario(getContext(), 3333);
            listener.onInventarioConfigOption(3333);
        }

        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.labTodos)
        {
            listener.onInventarioConfigOption(ALL_FILTRO);
        }
        else if (i == R.id.labReserva)
        {
            listener.onInventarioConfigOption(RESERVA_FILTRO);
        }
        else if (i == R.id.labCategoria)
        {
            listener.onInventarioConfigOption(CATEGORIA_FILTRO);
        }
        else if (i == R.id.labUnidad)
        {
            listener.onInventarioConfigOption(UNIDAD_FILTRO);
        }
        else if (i == R.id.btnMasivo)
        {
            listener.onInventarioConfigOption(MASIVO_OPCION);
        }
        else if (i == R.id.btnImportar)
        {
            listener.onInventarioConfigOption(IMPORTAR_OPCION);
        }
        else if (i == R.id.btnExportar)
        {
            listener.onInventarioConfigOption(EXPORTAR_OPCION);
        }
        else if (i == R.id.labProductosDesactivados)
        {
            listener.onInventarioConfigOption(INACTIVO_FILTRO);
        }
        else if (i == R.id.labScanner)
        {
            listener.onInventarioConfigOption(SCANNER_FILTRO);
        }
        else if (i == R.id.labInfo)
        {
            listener.onInventarioConfigOption(INFO_FILTRO);
        }



        super.dismiss();
    }
}
