/*
 * Lists sales in a grid, lets the user narrow them with one filter at a time, and moves data
 * between an admin device and seller devices through zipped .mn2 files. The shared ContentValues
 * field values holds the active filter. Each filter choice clears it, puts its own keys and calls
 * loadInfoTask, whose AsyncTask picks the action-bar subtitle from those keys, queries
 * VentaController in the background and hands the result to Adaptador. The other AsyncTasks export
 * the product catalogue, export the seller's sales, import either file or write a CSV. Each one
 * shows progressDialog while it runs and reports through Mensaje or FileModal. The two file types
 * are told apart by a marker number under "id_vendedor_file" and tied together by the "id" value
 * that the import checks.
 */
package com.seldatia.minegocio2.fragments.ventas;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.ClienteModal;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.IntervaloModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modal.TransaccionAnuladaModal;
import com.seldatia.minegocio2.modal.VendedorInfoExportarModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Cliente;
import com.seldatia.minegocio2.modelo.Empleado;
import com.seldatia.minegocio2.modelo.Etiqueta;
import com.seldatia.minegocio2.modelo.FormaPago;
import com.seldatia.minegocio2.modelo.Impuesto;
import com.seldatia.minegocio2.modelo.ItemVendedor;
import com.seldatia.minegocio2.modelo.MovimientoInventario;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.Venta;
import com.seldatia.minegocio2.modelo.controllers.EmpleadoController;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.modelo.controllers.items.TransaccionInfo;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.CleanManager;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.FileTools;
import com.seldatia.minegocio2.util.FolioFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosted by MainActivity that also serves as listener for its own click, date, selection,
 * client and interval callbacks. Because of that, the modals only need `this` passed to them. Most
 * behaviour forks on userModo: when it is 200 the code keys sales by idVendedor and clients by
 * referencia, hides CSV export and offers the send-sales/import-info menu instead of the
 * import-sales/send-info one.
 */
public class VentaList extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, DatePickerDialog.OnDateSetListener,
        SimpleSelectItemModal.OnItemListener, ClienteModal.SetClienteResult,
        IntervaloModal.OnSelectIntervaloListener {

    /**
     * Set in onAttach and cleared in onDetach, so callbacks that arrive after detaching would see
     * null here.
     */
    Activity activity;
    /**
     * Current list filter: empty means the default recent list. Otherwise it holds exactly one key
     * group such as fecha, folio, id+fecha, referencia, cliente+nombre, forma_pago+nombre,
     * etiqueta+nombre, empleado+nombre or info. It is saved in onSaveInstanceState so the same
     * filter is reloaded after recreation.
     */
    ContentValues values;

    private Adaptador adaptador;
    private IndicadorLoadView indicadorLoadView;
    private ProgressDialog progressDialog;
    private ActionBar actionBar;
    /**
     * Read once in onCreateView from AppConfig.userModo. Every later branch on 200 uses this
     * cached value, so a mode change takes effect only when the view is recreated.
     */
    private int userModo;
    /**
     * Built once in onCreateView after userModo is known, because its item list depends on the
     * mode.
     */
    private AlertDialog filtroModal;

    private ClienteModal clienteModal;
    private SimpleSelectItemModal<FormaPago> formaPagoModal;
    private SimpleSelectItemModal<Etiqueta> etiquetaModal;
    private SimpleTextoModal simpleTextoModal;
    private DatePickerDialog datePickerDialog;
    private EscannerExternoModal escannerExternoModal;
    private TransaccionAnuladaModal transaccionAnuladaModal;
    private IntervaloModal intervaloModal;
    /**
     * Keeps the category list it receives, and showExportInfoVendedor skips rebuilding that list
     * when getItems() is already non-null. The catalogue is therefore gathered once per view
     * creation.
     */
    VendedorInfoExportarModal vendedorInfoExportarModal;

    private FechaFormato fechaFormato;
    private NumeroFormato numeroFormato;
    private FolioFormato folioFormato;
    private String moneda;

    private LoadInfoTask loadInfoTask;
    private VentaController ventaController;

    /**
     * Base names of the JSON entry inside the zip files: ivx300 for the catalogue sent to sellers,
     * vvx400 for sales sent back. Exporter and importer build the same "name.cnfg" string so that
     * unZip extracts the right entry.
     */
    private final String INFO_VENDEDOR_NAME_FILE = "ivx300";
    private final String VENTA_VENDEDOR_NAME_FILE = "vvx400";
    /**
     * Marker values written under ID_VENDEDOR_FILE. Each importer rejects a file whose marker is
     * not the one it expects, so a sales file cannot be loaded as catalogue info or the other way
     * round.
     */
    private final int INFO_VENDEDOR_ID_FILE = 300;
    private final int VENTE_VENDEDOR_ID_FILE = 400;
    private final String ID_VENDEDOR_FILE = "id_vendedor_file";

    /**
     * Menu item ids used in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private final int FILTRO_MENU = 100;
    private final int EXPORTAR_MENU = 200;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        actionBar = ((MainActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.ventas);
            actionBar.setSubtitle(R.string.ultimas_ventas);
        }
        numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(activity));
        fechaFormato = FechaFormato.getInstance();
        folioFormato = FolioFormato.getInstance();
        moneda = AppConfig.getMoneda(activity);

        ventaController = new VentaController(activity);
        transaccionAnuladaModal = new TransaccionAnuladaModal(activity);

        Calendar calendar = Calendar.getInstance();
        simpleTextoModal = new SimpleTextoModal(activity);
        // The picker opens on today. The calendar is then pushed to the last millisecond of today
        // for the maximum date and moved back 24 months to midnight for the minimum. For a current
        // date of the 15th, the allowed range runs from the 15th two years earlier at 00:00:00.000
        // to today at 23:59:59.999.
        datePickerDialog = new DatePickerDialog(activity, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMaximum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMaximum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMaximum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMaximum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        calendar.add(Calendar.MONTH, -24);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getMinimum(Calendar.HOUR_OF_DAY));
        calendar.set(Calendar.MINUTE, calendar.getMinimum(Calendar.MINUTE));
        calendar.set(Calendar.SECOND, calendar.getMinimum(Calendar.SECOND));
        calendar.set(Calendar.MILLISECOND, calendar.getMinimum(Calendar.MILLISECOND));
        datePickerDialog.getDatePicker().setMinDate(calendar.getTimeInMillis());

        clienteModal = new ClienteModal(activity);
        clienteModal.hideButtons();
        formaPagoModal = new SimpleSelectItemModal<>(activity, getString(R.string.forma_pago), new FormaPago());
        etiquetaModal = new SimpleSelectItemModal<>(activity, getString(R.string.etiquetas), new Etiqueta());
        formaPagoModal.setOnlySelect(true);
        etiquetaModal.setOnlySelect(true);

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(R.string.load_info));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        intervaloModal = new IntervaloModal(activity);
        escannerExternoModal = new EscannerExternoModal(activity);
        vendedorInfoExportarModal = new VendedorInfoExportarModal(activity);
        userModo = AppConfig.userModo(activity);
        // Must run after userModo is set, because the dialog's items are chosen from it.
        filtroModal = filtroModal();

        return inflater.inflate(R.layout.fragment_ventas_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridVentas);
        gridView.setAdapter(adaptador = new Adaptador());
        gridView.setOnItemClickListener(this);

        indicadorLoadView = view.findViewById(R.id.indicadorLoad);
        view.findViewById(R.id.btnAdd).setOnClickListener(this);

        ExtendedFloatingActionButton btnVendedor = view.findViewById(R.id.btnVendedor);
        if (AppConfig.getUsingVendedores(activity))
            btnVendedor.show();
        else btnVendedor.hide();
        // Only the button text changes here. Its click handler shows a different menu per mode.
        if (userModo == AppConfig.VENDEDOR_MODO)
            btnVendedor.setText(R.string.vendedor);
        btnVendedor.setOnClickListener(this);

        indicadorLoadView.initButton(R.drawable.help_black_24dp, getString(R.string.ver_tutorial), new IndicadorLoadView.ListenerButton() {
            @Override
            public void onListenerButton() {
                Mensaje.alert(activity, R.string.venta_tutorial, null);
            }
        });

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the active filter so the restored fragment reloads the same list instead of the
        // default one.
        outState.putParcelable("values", values);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        values = savedInstanceState == null ? null : savedInstanceState.getParcelable("values");
        if (values == null) values = new ContentValues();
        loadInfoTask();
    }

    @Override
    public void onPause() {
        if (loadInfoTask != null) {
            loadInfoTask.cancel(true);
            loadInfoTask = null;
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (loadInfoTask == null && indicadorLoadView.isLoading())
            loadInfoTask();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAdd) {
            // When userModo is 200 and no catalogue has been stored yet by importarInfoVendedor, a
            // sale cannot be created. The dialog offers the tutorial instead of opening the
            // editor.
            if (userModo == AppConfig.VENDEDOR_MODO && AppConfig.getInfoVendedor(activity) == null) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.sin_inventario_vendedor)
                        .setPositiveButton(R.string.ver_tutorial, (di, i) -> Mensaje.alert(activity, R.string.admin_vendedor_tutorial, null))
                        .setNegativeButton(R.string.cerrar, null)
                        .create().show();
            } else {
                Intent intent = new Intent(getActivity(), DetailActivity.class);
                intent.putExtra("fragment", 201);
                startActivityForResult(intent, 201);
            }
        } else if (v.getId() == R.id.btnVendedor) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.seleccione);
            if (userModo == AppConfig.VENDEDOR_MODO) {
                builder.setItems(new String[]{
                                getString(R.string.enviar_ventas_admin),
                                getString(R.string.importar_info_admin),
                                getString(R.string.ver_tutorial)
                        },
                        (di, i) -> {
                            if (i == 0) {
                                // Without storage permission the code only requests it (on M and
                                // later) and returns. Nothing in this class continues the action
                                // after the grant, so the user has to pick the option again.
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                                    return;
                                }
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
                                builder1.setTitle(getString(R.string.seleccione));
                                builder1.setItems(new String[]{
                                        String.format("%s %s", getString(R.string.ultimos_movimientos), getString(R.string.hoy)),
                                        String.format("%s 3 %s", getString(R.string.ultimos_movimientos), getString(R.string.dias)),
                                        String.format("%s 10 %s", getString(R.string.ultimos_movimientos), getString(R.string.dias)),
                                        String.format("%s %s", getString(R.string.ultimos_movimientos), getString(R.string.todos))
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The cut-off is today's midnight, moved back 0, 3 or 10
                                        // days; milliseconds are not cleared. The fourth option
                                        // falls to default, giving null, which sends every sale.
                                        // Choosing "3 dias" on the 20th gives midnight of the
                                        // 17th, which showExportVentasAdmin passes as the "time"
                                        // filter.
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                        calendar.set(Calendar.MINUTE, 0);
                                        calendar.set(Calendar.SECOND, 0);
                                        Long time;
                                        switch (which) {
                                            default:
                                                time = null;
                                                break;
                                            case 0:
                                                time = calendar.getTimeInMillis();
                                                break;
                                            case 1:
                                                calendar.add(Calendar.DAY_OF_MONTH, -3);
                                                time = calendar.getTimeInMillis();
                                                break;
                                            case 2:
                                                calendar.add(Calendar.DAY_OF_MONTH, -10);
                                                time = calendar.getTimeInMillis();
                                                break;
                                        }

                                        // The export runs only after the user confirms the
                                        // ventas_cerradas message, because the export locks the
                                        // exported sales through lockEditVentasVendedor.
                                        Mensaje.confirm(activity, null, getString(R.string.ventas_cerradas), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showExportVentasAdmin(time);
                                            }
                                        }, null);

                                    }
                                }).create().show();

                            } else if (i == 1) {
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8788);
                                    return;
                                }
                                Intent intent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                } else {
                                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                                }
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("*/*");
                                // resolveActivity returns null when no app can pick files, so the
                                // user gets an alert instead of an ActivityNotFoundException from
                                // startActivityForResult.
                                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                                    Mensaje.alert(activity, R.string.sin_navegador_archivos, null);
                                } else {
                                    // Request 1424 is routed to importarInfoVendedor, which loads
                                    // the catalogue file produced by showExportInfoVendedor.
                                    startActivityForResult(intent, 1424);
                                }
                            } else if (i == 2) {
                                Mensaje.alert(activity, R.string.admin_vendedor_tutorial, null);
                            }
                        }
                ).create().show();
            } else {
                builder.setItems(new String[]{
                                getString(R.string.importas_ventas_vendedor),
                                getString(R.string.enviar_info_vendedor),
                                getString(R.string.ver_tutorial)
                        },
                        (di, i) -> {
                            if (i == 0) {
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8788);
                                    return;
                                }
                                Intent intent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                } else {
                                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                                }
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                intent.setType("*/*");
                                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                                    Mensaje.alert(activity, R.string.sin_navegador_archivos, null);
                                } else {
                                    // Request 1324 is routed to importarVentasAdmin, which loads a
                                    // sales file produced by showExportVentasAdmin on a seller
                                    // device.
                                    startActivityForResult(intent, 1324);
                                }
                            } else if (i == 1) {
                                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 8787);
                                    return;
                                }
                                showExportInfoVendedor();
                            } else if (i == 2) {
                                Mensaje.alert(activity, R.string.admin_vendedor_tutorial, null);
                            }
                        }
                ).create().show();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // If MainActivity shows an interstitial, the tap is consumed and the sale is not opened;
        // the user must tap again.
        if (activity instanceof MainActivity && ((MainActivity) activity).showInterstitial())
            return;
        final TransaccionInfo info = (TransaccionInfo) parent.getAdapter().getItem(position);

        // Status 900 rows are never opened in the editor; only the TransaccionAnuladaModal summary
        // is shown.
        if (info.status == 900) {
            transaccionAnuladaModal.show(info);
            return;
        }

        final String password = AppConfig.getPasswordAcceso(activity);
        // The password prompt appears only when an access password is set and
        // AppConfig.getAccesoVentaEdit is on. The entered text must equal the stored password
        // exactly, and a wrong or empty entry only shows an alert.
        if (!(ValidarInput.isEmpty(password)) && AppConfig.getAccesoVentaEdit(activity)) {
            simpleTextoModal.setHint(getString(R.string.password));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.setTextMax();
            simpleTextoModal.show(null, entrada -> {
                if (!(ValidarInput.isEmpty(entrada)) && entrada.equals(password)) {
                    Intent intent = new Intent(getActivity(), DetailActivity.class);
                    // When userModo is 200 the editor receives idVendedor as "venta", otherwise
                    // the plain id, so the same extra key carries a different identifier per mode.
                    if (userModo == AppConfig.VENDEDOR_MODO) {
                        intent.putExtra("venta", info.idVendedor);
                    } else {
                        intent.putExtra("venta", info.id);
                    }
                    intent.putExtra("fragment", 206);
                    startActivityForResult(intent, 206);
                } else
                    Mensaje.alert(activity, R.string.password_incorrecto, null);
            });
        } else {
            Intent intent = new Intent(getActivity(), DetailActivity.class);
            if (userModo == AppConfig.VENDEDOR_MODO) {
                intent.putExtra("venta", info.idVendedor);
            } else {
                intent.putExtra("venta", info.id);
            }
            intent.putExtra("fragment", 206);
            startActivityForResult(intent, 206);
        }
    }

    /**
     * Builds the filter dialog once. Every item either reloads at once after resetting values or
     * opens another modal whose callback resets values. As a result, only one filter is ever
     * active and loadInfoTask always reflects the latest choice.
     */
    private AlertDialog filtroModal() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.filtro);
        if (userModo == AppConfig.VENDEDOR_MODO) {
            builder.setItems(new String[]{
                            getString(R.string.ultimos_movimientos),
                            getString(R.string.fecha),
                            getString(R.string.scanner),
                            getString(R.string.cliente)
                    },
                    (di, i) -> {
                        switch (i) {
                            case 0:
                                values.clear();
                                loadInfoTask();
                                break;
                            case 1:
                                datePickerDialog.show();
                                break;
                            case 2:
                                // With an external scanner the text is read through
                                // EscannerExternoModal. Otherwise IntentComun.initScan starts a
                                // camera scan whose result returns to onActivityResult under
                                // 49374.
                                if (AppConfig.getUseScannerExterno(activity))
                                    escannerExternoModal.show(false, s -> {
                                        if (s == null) return;
                                        // In this branch userModo is always 200, so only the
                                        // referencia path runs; the "&vt&" folio parsing below is
                                        // never reached from here.
                                        if (userModo == AppConfig.VENDEDOR_MODO) {
                                            values.clear();
                                            values.put("referencia", s);
                                            loadInfoTask();
                                        } else {
                                            // Scanned text containing "&vt&" is split and the part
                                            // after the first separator is parsed as the folio.
                                            // For "A&vt&42" the filter becomes folio 42. A missing
                                            // or non-numeric part throws, and the catch shows
                                            // sin_informacion instead of changing the list.
                                            if (s.contains("&vt&")) {
                                                try {
                                                    String[] data = s.split("&vt&");
                                                    values.clear();
                                                    values.put("folio", Long.parseLong(data[1]));
                                                    loadInfoTask();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Mensaje.alert(activity, R.string.sin_informacion, null);
                                                }
                                            } else {
                                                values.clear();
                                                values.put("referencia", s);
                                                loadInfoTask();
                                            }
                                        }
                                    });
                                else IntentComun.initScan(this);
                                break;
                            case 3:
                                clienteModal.show(this);
                                break;
                        }
                    });
        } else {
            builder.setItems(new String[]{
                            getString(R.string.ultimos_movimientos),
                            getString(R.string.fecha),
                            getString(R.string.folio),
                            getString(R.string.scanner),
                            getString(R.string.cliente),
                            getString(R.string.forma_pago),
                            getString(R.string.etiquetas),
                            getString(R.string.info_adicional),
                            getString(R.string.empleado)
                    },
                    (di, i) -> {
                        switch (i) {
                            case 0:
                                values.clear();
                                loadInfoTask();
                                break;
                            case 1:
                                datePickerDialog.show();
                                break;
                            case 2:
                                // SimpleTextoModal is shared by the folio, info and password
                                // prompts, so every use sets lines, hint, input type and length
                                // again before showing it.
                                simpleTextoModal.setLines(1);
                                simpleTextoModal.setHint(getString(R.string.folio));
                                simpleTextoModal.setInputType(InputType.TYPE_CLASS_NUMBER);
                                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.numberLength));
                                simpleTextoModal.show(null, s -> {
                                    // Text that isn't a number leaves the current filter and list
                                    // untouched.
                                    if (ValidarInput.isNumberParse(s)) {
                                        values.clear();
                                        values.put("folio", Long.parseLong(s));
                                        loadInfoTask();
                                    }
                                });
                                break;
                            case 3:
                                if (AppConfig.getUseScannerExterno(activity))
                                    escannerExternoModal.show(false, s -> {
                                        if (s == null) return;
                                        // Unlike the userModo 200 branch, scanned text without
                                        // "&vt&" is ignored here and does not become a referencia
                                        // filter.
                                        if (s.contains("&vt&")) {
                                            try {
                                                String[] data = s.split("&vt&");
                                                values.clear();
                                                values.put("folio", Long.parseLong(data[1]));
                                                loadInfoTask();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Mensaje.alert(activity, R.string.sin_informacion, null);
                                            }
                                        }
                                    });
                                else IntentComun.initScan(this);
                                break;
                            case 4:
                                clienteModal.show(this);
                                break;
                            case 5:
                                formaPagoModal.show(this);
                                break;
                            case 6:
                                etiquetaModal.show(this);
                                break;
                            case 7:
                                simpleTextoModal.setLines(1);
                                simpleTextoModal.setHint(getString(R.string.info_adicional));
                                simpleTextoModal.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                                simpleTextoModal.show(null, s -> {
                                    if (!(ValidarInput.isEmpty(s))) {
                                        values.clear();
                                        values.put("info", s);
                                        loadInfoTask();
                                    }
                                });
                                break;
                            case 8:
                                // A new employee picker is created on each use rather than kept in
                                // a field. Its selection stores the employee id with the name,
                                // which onPreExecute shows as subtitle.
                                SimpleSelectItemModal e = new SimpleSelectItemModal<>(activity, getString(R.string.empleado), new Empleado());
                                e.setOnlySelect(true);
                                e.show(new SimpleSelectItemModal.OnItemListener() {
                                    @Override
                                    public void selectItem(SimpleSelectItem item) {
                                        Empleado empleado = (Empleado) item;
                                        values.clear();
                                        values.put("empleado", empleado.getId());
                                        values.put("nombre", empleado.getNombre());
                                        loadInfoTask();
                                    }

                                    @Override
                                    public void editItem(SimpleSelectItem item) {

                                    }
                                });
                                break;
                        }
                    });
        }
        return builder.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request 49374 is parsed with ZXing's IntentIntegrator. In userModo 200 the scanned text
        // is always a referencia filter. Otherwise text with "&vt&" becomes an id filter plus
        // fecha, and any other text becomes a referencia filter.
        if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (intentResult != null && userModo == AppConfig.VENDEDOR_MODO) {
                values.clear();
                values.put("referencia", intentResult.getContents());
                loadInfoTask();
            } else if (intentResult != null && intentResult.getContents().contains("&vt&")) {
                try {
                    // The part after "&vt&" is the sale id. The fecha filter is the eight
                    // characters after the first character of the part before it. A part that is
                    // too short or an id that isn't numeric throws, and the user gets
                    // sin_informacion.
                    String[] infoQR = intentResult.getContents().split("&vt&");
                    long idVenta = Long.parseLong(infoQR[1]);
                    values.clear();
                    values.put("id", idVenta);
                    values.put("fecha", infoQR[0].substring(1, 9));
                    loadInfoTask();
                } catch (Exception e) {
                    e.printStackTrace();
                    Mensaje.alert(activity, R.string.sin_informacion, null);
                }
            } else if (intentResult != null) {
                values.clear();
                values.put("referencia", intentResult.getContents());
                loadInfoTask();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == 1324) {
            if (data != null && data.getData() != null)
                importarVentasAdmin(data.getData());
            else
                Mensaje.alert(activity, R.string.error_cargar_info, null);

        } else if (resultCode == Activity.RESULT_OK && requestCode == 1424) {
            if (data != null && data.getData() != null)
                importarInfoVendedor(data.getData());
            else
                Mensaje.alert(activity, R.string.error_cargar_info, null);

        } else {
            // Every other result, including a cancelled picker or a return from the DetailActivity
            // editor (201 or 206), lands here. An "ir_reportes" extra switches MainActivity to
            // navigation item 180 without reloading. Otherwise the list is refreshed unless a load
            // is already running.
            if (data != null && data.getBooleanExtra("ir_reportes", false) && activity instanceof MainActivity) {
                ((MainActivity) activity).setItemNavigation(180);
                return;
            }
            if (!indicadorLoadView.isLoading()) {
                loadInfoTask();
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The date is applied only while the picker view is shown, so a callback for a picker that
        // is no longer displayed does not replace the filter.
        if (view.isShown()) {
            values.clear();
            // The filter stores the date in the getFormatoSimple form. LoadInfoTask converts it
            // back for the subtitle with formatSimpleShow.
            values.put("fecha", fechaFormato.getFormatoSimple(new GregorianCalendar(year, monthOfYear, dayOfMonth)));
            loadInfoTask();
        }
    }

    @Override
    public void selectItem(SimpleSelectItem item) {
        if (item instanceof FormaPago) {
            values.clear();
            FormaPago formaPago = (FormaPago) item;
            values.put("forma_pago", formaPago.getId());
            values.put("nombre", formaPago.getNombre());
            loadInfoTask();
        } else if (item instanceof Etiqueta) {
            values.clear();
            Etiqueta etiqueta = (Etiqueta) item;
            values.put("etiqueta", etiqueta.getId());
            values.put("nombre", etiqueta.getNombre());
            loadInfoTask();
        }
    }

    @Override
    public void editItem(SimpleSelectItem item) {
    }

    /**
     * Every filter change goes through here. Any earlier task is cancelled and the new one
     * replaces the reference that onPause cancels.
     */
    final void loadInfoTask() {
        if (loadInfoTask != null) loadInfoTask.cancel(true);
        loadInfoTask = new LoadInfoTask();
        loadInfoTask.execute();
    }

    @Override
    public void selectCliente(Cliente cliente, boolean isAdd) {
        // The same key "cliente" holds the client's referencia when userModo is 200 and its id
        // otherwise, matching what each VentaController query expects.
        values.clear();
        if (userModo == AppConfig.VENDEDOR_MODO) {
            values.put("cliente", cliente.getReferencia());
        } else
            values.put("cliente", cliente.getId());
        values.put("nombre", cliente.getNombre());
        loadInfoTask();
    }

    @Override
    public void selectIntervaloListener(Calendar fechaInicio, Calendar fechaFinal) {
        ContentValues values = new ContentValues();
        values.put("fecha_inicial", fechaFormato.getFormatDateSimple(fechaInicio));
        values.put("fecha_final", fechaFormato.getFormatDateSimple(fechaFinal));
        exportTask(values);
    }

    @Override
    public void importCliente() {

    }

    /**
     * Runs one list query for the current values. onPreExecute sets the subtitle and clears the
     * grid, doInBackground queries VentaController, and onPostExecute fills the adapter. onPause
     * and loadInfoTask keep the reference to it.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<TransaccionInfo>> {
        private final ContentValues query = new ContentValues(values);

        @Override
        protected void onPreExecute() {
            // Subtitle keys are checked in a fixed order. A scan result carrying both id and fecha
            // is labelled as a scan, not as a date.
            if (values.containsKey("id")) {
                actionBar.setSubtitle(getString(R.string.scanner));
            } else if (values.containsKey("fecha")) {
                String fecha = fechaFormato.formatSimpleShow(values.getAsString("fecha"));
                // Falls back to the stored text when it can't be reformatted, then keeps the first
                // ten characters for the date label.
                actionBar.setSubtitle(String.format("%s: %s", getString(R.string.fecha), (fecha == null ? values.getAsString("fecha") : fecha).substring(0, 10)));
            } else if (values.containsKey("folio")) {
                actionBar.setSubtitle(String.format("%s: %s", getString(R.string.folio), folioFormato.formatoShow(values.getAsLong("folio"))));
            } else if (values.containsKey("cliente")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("forma_pago")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("etiqueta")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("empleado")) {
                actionBar.setSubtitle(values.getAsString("nombre"));
            } else if (values.containsKey("info")) {
                actionBar.setSubtitle(values.getAsString("info"));
            } else
                actionBar.setSubtitle(R.string.ultimos_movimientos);
            indicadorLoadView.load();
            indicadorLoadView.setText(getString(R.string.load_info));
            indicadorLoadView.visibleButton(View.INVISIBLE);
            // Empties the grid while loading, which also makes the loading indicator visible
            // through Adaptador.update.
            adaptador.update(null);
        }

        @Override
        protected List<TransaccionInfo> doInBackground(Void... voids) {
            if (userModo == AppConfig.VENDEDOR_MODO) {
                // When userModo is 200 the history is cleaned on every load before the sellers'
                // sales are read. Otherwise cleaning of inventory movements and the sales history
                // happens only when CleanManager.checkClean(activity, 10) allows it.
                ventaController.cleanHistoricoVendedor();
                return ventaController.getVentasVendedorInfo(query, false);
            } else {
                if (CleanManager.checkClean(activity, 10)) {
                    MovimientoInventario.clean(activity);
                    ventaController.cleanHistorico();
                }
                return ventaController.getVentasInfo(query);
            }
        }

        @Override
        protected void onPostExecute(List<TransaccionInfo> items) {
            indicadorLoadView.finishLoad();
            // With no filter an empty result prompts the user to add a sale; with a filter it
            // reports that nothing matched.
            indicadorLoadView.setText(getString(values.size() == 0 ? R.string.press_add : R.string.sin_informacion));
            indicadorLoadView.visibleButton(View.VISIBLE);
            adaptador.update(items);
        }
    }


    /**
     * Grid adapter over the last loaded list. ventas is null until a load finishes and during each
     * load, and getCount then reports zero.
     */
    private class Adaptador extends BaseAdapter {
        private List<TransaccionInfo> ventas;

        private void update(List<TransaccionInfo> items) {
            this.ventas = items;
            notifyDataSetChanged();
            // The loading/empty indicator stays visible whenever there is nothing to show, so it
            // serves as the empty-state view.
            indicadorLoadView.setVisibility(items == null || items.size() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getCount() {
            return ventas == null ? 0 : ventas.size();
        }

        @Override
        public Object getItem(int position) {
            return ventas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_venta_info, null, false);
            }
            TransaccionInfo info = ventas.get(position);

            TextView labStatus = view.findViewById(R.id.labStatus);
            TextView labTotal = view.findViewById(R.id.labTotal);
            TextView labPagos = view.findViewById(R.id.labPagos);
            TextView labDeuda = view.findViewById(R.id.labDeuda);
            ViewGroup content = view.findViewById(R.id.content);
            content.setBackgroundResource(R.drawable.background_item_basic);
            // Status 200 rows show the total, the payments and the remaining debt. When userModo
            // is 200 payments come from info.getPagos(); otherwise each "pago" in pagosJson is
            // summed, with null counted as 0. For pagosJson [{"pago":50},{"pago":null}] and total
            // 120 the row shows -50 and =70. Unparseable JSON sets pagos to null and both lines
            // show "...".
            if (info.status == 200) {
                labStatus.setText(R.string.credito);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextNaranja));
                labPagos.setVisibility(View.VISIBLE);
                labDeuda.setVisibility(View.VISIBLE);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(info.total)));
                labTotal.setGravity(Gravity.CENTER_HORIZONTAL);
                Double pagos = 0d;
                if (userModo == AppConfig.VENDEDOR_MODO) {
                    pagos = info.getPagos();
                } else {
                    if (info.pagosJson != null) {
                        try {
                            JSONArray pagosJson = new JSONArray(info.pagosJson);

                            for (int p = 0; p < pagosJson.length(); p++) {
                                pagos += (pagosJson.getJSONObject(p).isNull("pago") ? 0d : pagosJson.getJSONObject(p).getDouble("pago"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            pagos = null;
                        }

                    }
                }
                labPagos.setText(String.format("-%s%s", moneda, pagos == null ? "..." : numeroFormato.formatoShow(pagos)));
                labDeuda.setText(String.format("=%s%s", moneda, pagos == null ? "..." : numeroFormato.formatoShow(info.total - pagos)));
            } else if (info.status == 300) {
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.credito_pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorMorado));
                labTotal.setGravity(Gravity.END);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(info.total)));
            } else if (info.status == 900) {
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.eliminado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextRojo));
                labTotal.setGravity(Gravity.END);
                labTotal.setText("...");
                content.setBackgroundResource(R.color.colorRojoOpaco);
            } else {
                labPagos.setVisibility(View.GONE);
                labDeuda.setVisibility(View.GONE);
                labStatus.setText(R.string.pagado);
                labStatus.setTextColor(ContextCompat.getColor(activity, R.color.colorTextMorado));
                labTotal.setGravity(Gravity.END);
                labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(info.total)));
            }

            TextView labFolio = view.findViewById(R.id.labFolio);
            labFolio.setText(folioFormato.formatoShow(info.folio));
            TextView labFecha = view.findViewById(R.id.labFecha);
            labFecha.setText(fechaFormato.formatSimpleShow(info.fecha));
            TextView labIdentificador = view.findViewById(R.id.labIdentificador);
            labIdentificador.setText(info.identificador == null ? getString(R.string.sin_informacion) : info.identificador);
            TextView labFormaPago = view.findViewById(R.id.labFormaPago);
            labFormaPago.setText(ValidarInput.isEmpty(info.formaPago) ? getString(R.string.sin_informacion) : info.formaPago);
            TextView labInfo = view.findViewById(R.id.labInfo);
            labInfo.setText(ValidarInput.isEmpty(info.info) ? getString(R.string.sin_informacion) : info.info);
            TextView labEtiqueta = view.findViewById(R.id.labEtiqueta);
            labEtiqueta.setText(ValidarInput.isEmpty(info.etiquetas) ? getString(R.string.sin_informacion) : info.etiquetas);

            // For status 900 the info field is parsed as JSON, and keys f, o, e and t replace
            // forma de pago, info, etiquetas and total. If parsing fails, the row keeps the plain
            // values set above and the total stays "...".
            if (info.status == 900) {
                try {
                    JSONObject infoObject = new JSONObject(info.info);
                    labFormaPago.setText(ValidarInput.isEmpty(infoObject.getString("f")) ? getString(R.string.sin_informacion) : infoObject.getString("f"));
                    labInfo.setText(ValidarInput.isEmpty(infoObject.getString("o")) ? getString(R.string.sin_informacion) : infoObject.getString("o"));
                    labEtiqueta.setText(ValidarInput.isEmpty(infoObject.getString("e")) ? getString(R.string.sin_informacion) : infoObject.getString("e"));
                    labTotal.setText(String.format("%s%s", moneda, numeroFormato.formatoShow(infoObject.getDouble("t"))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // When userModo is 200 the folio is treated as epoch milliseconds and replaced by the
            // age in whole days between the two midnights. A sale from yesterday at 23:00 gives
            // 86,400,000 / 86,400,000 = 1, shown as "ayer". A future folio gives a negative value,
            // whose default text is then overwritten with "...".
            if (userModo == AppConfig.VENDEDOR_MODO) {
                Calendar hoy = Calendar.getInstance();
                hoy.set(Calendar.HOUR_OF_DAY, 0);
                hoy.set(Calendar.MINUTE, 0);
                hoy.set(Calendar.SECOND, 0);
                hoy.set(Calendar.MILLISECOND, 0);

                Calendar fechaCurrentVenta = Calendar.getInstance();
                fechaCurrentVenta.setTimeInMillis(info.folio);
                fechaCurrentVenta.set(Calendar.HOUR_OF_DAY, 0);
                fechaCurrentVenta.set(Calendar.MINUTE, 0);
                fechaCurrentVenta.set(Calendar.SECOND, 0);
                fechaCurrentVenta.set(Calendar.MILLISECOND, 0);

                int ventaAtrasada = (int) Math.round((hoy.getTimeInMillis() - fechaCurrentVenta.getTimeInMillis()) / (24d * 60 * 60 * 1000));
                switch (ventaAtrasada) {
                    case 0:
                        labFolio.setText(getString(R.string.hoy));
                        break;
                    case 1:
                        labFolio.setText(getString(R.string.ayer));
                        break;
                    default:
                        labFolio.setText(String.format("%s %s", ventaAtrasada, getString(R.string.dias)));
                        break;
                }
                if (ventaAtrasada < 0) labFolio.setText("...");
                labFolio.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_update_black_18, 0, 0, 0);
            }
            return view;

        }
    }


    /**
     * Runs two tasks in sequence. The outer one gathers the catalogue once, with services as a
     * synthetic category -10 placed first and manufactured items merged into categories by id. Its
     * onPostExecute shows VendedorInfoExportarModal, whose callback starts the inner task that
     * writes the selected items and options to ivx300.cnfg and zips it with the matching images.
     */
    private void showExportInfoVendedor() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // When the modal already holds items, the rebuild is skipped, so catalogue changes
                // made after the first export in this view are not picked up.
                if (vendedorInfoExportarModal.getItems() != null) return null;
                List<CategoriaProducto> categoriaProductoList = CategoriaProducto.getAll(activity, 10);
                if (categoriaProductoList == null) categoriaProductoList = new ArrayList<>();
                List<Servicio> servicios = Servicio.getAll(activity, 1);
                if (servicios != null) {
                    // Services are wrapped as Producto objects, with costo passed twice, so they
                    // can sit in the same category list as products.
                    CategoriaProducto servi = new CategoriaProducto(-10L, getString(R.string.servicios));
                    List<Producto> pro = new ArrayList<>();
                    for (Servicio s : servicios) {
                        pro.add(new Producto(s.getId(), s.getClave(), s.getNombre(), s.getCosto(), s.getCosto(), s.getPrecio(),
                                s.getPreciosAdicionalJson(), s.getInfo(), s.getStatus(), null, null, 0.0, 0.0, s.getPrototipo()));
                    }
                    servi.setProductos(pro);
                    categoriaProductoList.add(0, servi);
                }

                List<CategoriaProducto> cp = CategoriaManufactura.getAllItemsCastProductos(activity);
                if (cp != null) {
                    for (CategoriaProducto cc : cp) {
                        boolean nuevoSect = true;
                        for (CategoriaProducto c : categoriaProductoList) {
                            // A manufacture category whose id matches an existing category adds
                            // its items to that category; an unmatched one is appended as a new
                            // category.
                            if (cc.getId() == c.getId()) {
                                c.getProductos().addAll(cc.getProductos());
                                nuevoSect = false;
                                break;
                            }
                        }
                        if (nuevoSect)
                            categoriaProductoList.add(cc);
                    }
                }

                for (CategoriaProducto c : categoriaProductoList) {
                    // Products are sorted by name inside each category; the order of the
                    // categories stays as built above.
                    Collections.sort(c.getProductos(), (p1, p2) -> p1.getNombre().compareTo(p2.getNombre()));
                }

                vendedorInfoExportarModal.update(categoriaProductoList);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                progressDialog.dismiss();
                vendedorInfoExportarModal.show((items, clave, unidad, info, precioAdcional, etiquetas, formaPago, impuestos, info_negocio, imgs) -> new AsyncTask<Void, Void, File>() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                    }

                    @Override
                    protected File doInBackground(Void... voids) {
                        List<ItemVendedor> itemProductos = new ArrayList<>();
                        List<ItemVendedor> itemManufactura = new ArrayList<>();
                        List<ItemVendedor> itemServicios = new ArrayList<>();
                        HashSet<String> imgsItems = new HashSet<>();

                        Gson gson = new Gson();
                        for (CategoriaProducto cp : items) {
                            for (Producto p : cp.getProductos()) {
                                // Only products whose tag is Boolean true are exported; their
                                // image names, with ".jpg" added, are collected to select files
                                // from the images folder.
                                if (p.getTag() == null || !(Boolean) p.getTag()) continue;
                                imgsItems.add(p.getNameImg() + ".jpg");
                                ItemVendedor iv;
                                // Prototipo 10 goes to the producto list, 20 to servicio and 30 to
                                // manufactura; any other value is skipped. Each option flag chosen
                                // in the modal decides whether clave, unidad, info and extra
                                // prices are copied or replaced by null, "" or "[]". Manufactura
                                // items carry cantidad and reserva in place of price and also load
                                // extra data through loadItemsExtraAdmin.
                                switch (p.getPrototipo()) {
                                    case 10:
                                        iv = new ItemVendedor(p.getId(), p.getNombre(), clave ? p.getClave() : null, unidad ? p.getUnidad() : null,
                                                p.getCategoria() == null || p.getCategoria().getId() == 0 ? null : new Categoria(p.getCategoria().getId(), p.getCategoria().getNombre()),
                                                precioAdcional ? p.getPreciosAdicionalJson() : "[]",
                                                info ? p.getInfo() : "",
                                                p.getPrecio(), 0.0,
                                                p.getPrototipo());
                                        itemProductos.add(iv);
                                        break;
                                    case 20:
                                        iv = new ItemVendedor(p.getId(),
                                                p.getNombre(),
                                                clave ? p.getClave() : null,
                                                null, null, precioAdcional ? p.getPreciosAdicionalJson() : "[]",
                                                info ? p.getInfo() : "",
                                                p.getPrecio(), 0.0, p.getPrototipo());
                                        itemServicios.add(iv);
                                        break;
                                    case 30:
                                        iv = new ItemVendedor(p.getId(), p.getNombre(), clave ? p.getClave() : null, unidad ? p.getUnidad() : null,
                                                p.getCategoria() == null || p.getCategoria().getId() == 0 ? null : new Categoria(p.getCategoria().getId(), p.getCategoria().getNombre()),
                                                "[]",
                                                info ? p.getInfo() : "",
                                                p.getCantidad(), p.getReserva(),
                                                p.getPrototipo());
                                        iv.loadItemsExtraAdmin(activity);
                                        itemManufactura.add(iv);
                                        break;
                                }
                            }
                        }
                        // Switched-off options still write their keys, as empty lists. A disabled
                        // or failed Impuesto is serialised by Gson as the JSON literal null.
                        List<FormaPago> formaPagoList = formaPago ? FormaPago.getAll(activity) : new ArrayList<>();
                        List<Etiqueta> etiquetaList = etiquetas ? Etiqueta.getAll(activity) : new ArrayList<>();
                        Impuesto impuesto;
                        if (impuestos) {
                            try {
                                impuesto = new Impuesto(activity);
                            } catch (Exception e) {
                                e.printStackTrace();
                                impuesto = null;
                            }
                        } else
                            impuesto = null;
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("producto", gson.toJson(itemProductos));
                        jsonObject.addProperty("servicio", gson.toJson(itemServicios));
                        jsonObject.addProperty("manufactura", gson.toJson(itemManufactura));
                        jsonObject.addProperty("forma_pago", gson.toJson(formaPagoList));
                        jsonObject.addProperty("etiqueta", gson.toJson(etiquetaList));
                        jsonObject.addProperty("impuesto", gson.toJson(impuesto));
                        // The app id is created lazily from the current time and persisted.
                        // Sellers store it with this file and send it back in their sales files,
                        // and importarVentasAdminThread compares it with AppConfig.getAppID.
                        if (AppConfig.getAppID(activity) == 0) {
                            long id = System.currentTimeMillis();
                            AppConfig.setAppID(activity, id);
                            jsonObject.addProperty("id", id);
                        } else
                            jsonObject.addProperty("id", AppConfig.getAppID(activity));
                        jsonObject.addProperty(ID_VENDEDOR_FILE, INFO_VENDEDOR_ID_FILE);
                        jsonObject.addProperty("fecha", fechaFormato.getFormatoSimple(Calendar.getInstance()));
                        jsonObject.addProperty("negocio", info_negocio ? AppConfig.getNegocio(activity) : "");
                        try {
                            // Any failure while encoding the logo is only logged, and the
                            // "logo_vendedor" key is then missing. The importer's inner catch
                            // absorbs the missing key, so the rest of the import still succeeds.
                            jsonObject.addProperty("logo_vendedor", info_negocio ? ImageTools.getBase64FromBitmap(BitmapFactory.decodeFile(ImageTools.getItem(activity, "logo", 1).getPath())) : "");
                        } catch (Exception e) {
                            Log.d("traza", "error logo");
                            e.printStackTrace();
                        }

                        File dir = ImageTools.getPathImages(activity);
                        File file;

                        file = new File(dir, String.format("%s.cnfg", INFO_VENDEDOR_NAME_FILE));
                        List<File> imgsExpx = new ArrayList<>();
                        if (imgs) {
                            File[] imgsList = dir.listFiles();
                            if (imgsList != null) {
                                for (File f : imgsList) {
                                    if (imgsItems.contains(f.getName()))
                                        imgsExpx.add(f);
                                }
                            }
                        }

                        // The .cnfg file is added to the image list and zipped into the external
                        // folder under the vendedor_extension name. A failed write or zip returns
                        // null, which onPostExecute reports as error_cargar_info.
                        if (FileTools.writeTextFile(file, jsonObject.toString())) {
                            imgsExpx.add(file);
                            try {
                                return FileTools.zip(new File(FileTools.getPathExternal(activity), String.format("%s.mn2", getString(R.string.vendedor_extension))),
                                        imgsExpx.toArray(new File[]{}), file);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        progressDialog.dismiss();
                        if (file == null) {
                            Mensaje.alert(activity, R.string.error_cargar_info, null);
                        } else {
                            FileModal fileModal = new FileModal(activity, false);
                            fileModal.show(activity, 10, file, getString(R.string.info_vendedor));
                        }
                    }
                }.execute());
            }
        }.execute();
    }

    /**
     * Exports the sales returned by getVentasVendedor, optionally limited by the "time" cut-off
     * chosen in onClick, as JSON inside vvx400.cnfg zipped under the ventas_vendedor_extension
     * name. The file's "id" is the one found in the stored catalogue info, or 0 without it, so the
     * admin import can match it against its own app id.
     */
    final void showExportVentasAdmin(Long desde) {
        new AsyncTask<Void, Void, File>() {
            private int numVentas;

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                ContentValues filter = new ContentValues();
                if (desde != null)
                    filter.put("time", desde);
                List<Venta> ventas = ventaController.getVentasVendedor(filter);
                // Counted before writing so onPostExecute can tell "nothing selected" apart from a
                // failure; the empty-selection message takes priority.
                numVentas = ventas == null ? 0 : ventas.size();
                Gson gson = new Gson();
                String jsonVentas = gson.toJson(ventas);
                JsonObject infoVendedor = gson.fromJson(AppConfig.getInfoVendedor(activity), JsonObject.class);
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("id", infoVendedor == null ? 0 : infoVendedor.get("id").getAsLong());
                jsonObject.addProperty(ID_VENDEDOR_FILE, VENTE_VENDEDOR_ID_FILE);
                jsonObject.addProperty("venta", jsonVentas);

                File file;

                file = new File(FileTools.getPathExternal(activity), String.format("%s.cnfg", VENTA_VENDEDOR_NAME_FILE));
                File zipFile = null;
                if (FileTools.writeTextFile(file, jsonObject.toString())) {
                    try {
                        zipFile = FileTools.zip(new File(FileTools.getPathExternal(activity), String.format("%s.mn2", getString(R.string.ventas_vendedor_extension))),
                                new File[]{file}, file);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The zip is handed to FileModal only when the sales were also locked against
                // editing; if locking fails the result is null and an error is shown.
                return zipFile != null && ventaController.lockEditVentasVendedor(ventas) ? zipFile : null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (numVentas == 0) {
                    Mensaje.alert(activity, getString(R.string.sin_ventas_seleccion), null);
                } else if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    FileModal fileModal = new FileModal(activity, false);
                    fileModal.show(activity, 10, file, getString(R.string.enviar_ventas_admin));
                }
            }
        }.execute();
    }

    /**
     * Extracts ivx300.cnfg from the picked zip, passing the "img_" prefix and the seller images
     * folder to FileTools.unZip, then stores the JSON text with AppConfig.setInfoVendedor and
     * deletes the extracted file. Any failure returns null.
     */
    private void importarInfoVendedor(Uri uri) {

        new AsyncTask<Void, Void, JsonObject>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected JsonObject doInBackground(Void... voids) {
                File dir = FileTools.getPathExternal(activity);
                String nameCnfg = String.format("%s.cnfg", INFO_VENDEDOR_NAME_FILE);
                List<String> toLoadFiles = new ArrayList<>();
                toLoadFiles.add(nameCnfg);
                File file;
                try {
                    FileTools.unZip(activity, uri, dir, toLoadFiles, "img_", ImageTools.getPathImagesVendedor(activity));
                    file = new File(dir, nameCnfg);
                    String saveInfo = FileTools.readTextFile(file);
                    // The text is stored only when it carries the expected marker; onPostExecute
                    // checks the marker again to decide which message is shown.
                    file.delete();
                    JsonObject parsed = new Gson().fromJson(saveInfo, JsonObject.class);
                    if (parsed != null && parsed.has(ID_VENDEDOR_FILE) && parsed.get(ID_VENDEDOR_FILE).getAsInt() == INFO_VENDEDOR_ID_FILE)
                        AppConfig.setInfoVendedor(activity, saveInfo);
                    return parsed;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JsonObject info) {
                progressDialog.dismiss();

                try {

                    // A null result or a marker other than 300 jumps to the outer catch and shows
                    // error_import_vendedor. Failures while saving the business name or logo are
                    // caught separately, so they still end in done_guardar.
                    if (info == null || !info.has(ID_VENDEDOR_FILE) || info.get(ID_VENDEDOR_FILE).getAsInt() != INFO_VENDEDOR_ID_FILE) {
                        throw new Exception();
                    }
                    try {

                        //Guardar nombre y logo negocio
                        AppConfig.setNegocioVendedor(activity, info.get("negocio").getAsString());
                        String base64Img = info.get("logo_vendedor").getAsString();
                        // An empty logo string deletes any previously saved seller logo so it does
                        // not outlive the new catalogue.
                        if (ValidarInput.isEmpty(base64Img)) {
                            ImageTools.deleteItem(activity, "logo_vendedor", 1);
                        } else {
                            Bitmap bitmap = ImageTools.getBitmapFromString(base64Img);
                            ImageTools.saveBitmap(activity, bitmap, "items", "logo_vendedor", 1);
                        }
                    } catch (Exception e) {
                        Log.d("traza", "error logo import");
                        e.printStackTrace();
                    }

                    Mensaje.alert(activity, R.string.done_guardar, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    Mensaje.alert(activity, R.string.error_import_vendedor, null);

                }
                // A temporary seller number is assigned once, on the first import attempt that
                // finds none, whether or not the import succeeded. nextInt(801) gives 0 to 800, so
                // the stored value lies between 100 and 900 inclusive.
                if (AppConfig.getVendedorTemp(activity) == 0) {
                    Random random = new Random();
                    int tempVendedor = 100 + random.nextInt(900 - 100 + 1);
                    AppConfig.setVendedorTemp(activity, tempVendedor);
                }
            }
        }.execute();
    }

    /**
     * When employees exist, the user picks one to link the imported sales to, with a "no link"
     * entry inserted at index 0. Without employees the import starts directly with no link. Both
     * paths start with the app-id check enabled.
     */
    private void importarVentasAdmin(Uri uri) {
        final EmpleadoController empleadoController = new EmpleadoController(activity);
        final List<Empleado> empleados = empleadoController.getAll();

        if (empleados != null && empleados.size() >= 1) {
            empleados.add(0, new Empleado(-1L, getString(R.string.no_vincular_empleado), null, null, null, null, null, null));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(getString(R.string.vincular_empleado_venta));
            builder.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return empleados.size();
                }

                @Override
                public Object getItem(int i) {
                    return empleados.get(i);
                }

                @Override
                public long getItemId(int i) {
                    return i;
                }

                @Override
                public View getView(int position, View view, ViewGroup parent) {
                    if (view == null) {
                        view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                    }
                    Empleado empleado = empleados.get(position);
                    ((TextView) view).setText(empleado.getNombre());
                    return view;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Index 0 is the inserted placeholder with id -1, so it maps to null rather
                    // than being passed as an employee.
                    Empleado empleado = i == 0 ? null : empleados.get(i);
                    importarVentasAdminThread(uri, empleado, true);
                }
            });
            builder.create().show();
        } else {
            importarVentasAdminThread(uri, null, true);
        }
    }

    /**
     * Extracts vvx400.cnfg, checks marker 400 and then compares the file's "id" with this device's
     * app id. A mismatch stops before importing and asks the user; confirming calls this method
     * again with the check disabled. A wrong marker is thrown as IOException so that the same
     * catch reports error_import_vendedor.
     */
    private void importarVentasAdminThread(Uri uri, Empleado empleado, boolean checkIdentificadorInevntario) {
        new AsyncTask<Void, Void, Void>() {

            private String msg;
            private boolean idInvetarioSucces;

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                idInvetarioSucces = true;
                File dir = FileTools.getPathExternal(activity);
                String nameCnfg = String.format("%s.cnfg", VENTA_VENDEDOR_NAME_FILE);
                List<String> toLoadFiles = new ArrayList<>();
                toLoadFiles.add(nameCnfg);
                File file;
                try {
                    FileTools.unZip(activity, uri, dir, toLoadFiles, null, null);
                    file = new File(dir, nameCnfg);
                    String saveInfo = FileTools.readTextFile(file);
                    file.delete();
                    Gson gson = new Gson();
                    JsonObject info = gson.fromJson(saveInfo, JsonObject.class);
                    if (!info.has(ID_VENDEDOR_FILE) || info.get(ID_VENDEDOR_FILE).getAsInt() != VENTE_VENDEDOR_ID_FILE)
                        throw new IOException();
                    // A sales file from a seller whose catalogue came from another device, or from
                    // a seller with no catalogue (id 0), fails this comparison unless the user has
                    // already confirmed.
                    if (AppConfig.getAppID(activity) != info.get("id").getAsLong() && checkIdentificadorInevntario) {
                        idInvetarioSucces = false;
                        return null;
                    }
                    Venta[] ventas = gson.fromJson(info.get("venta").getAsString(), Venta[].class);
                    // importarVentasVendedor returns a message text; an empty result is treated as
                    // success in onPostExecute.
                    msg = ventaController.importarVentasVendedor(ventas, empleado);
                } catch (Exception e) {
                    e.printStackTrace();
                    msg = getString(R.string.error_import_vendedor);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                progressDialog.dismiss();
                // After an import attempt that passed the id check the list reloads, so imported
                // sales appear, even when msg holds errors.
                if (idInvetarioSucces) {
                    Mensaje.alert(activity, ValidarInput.isEmpty(msg) ? getString(R.string.done_guardar) :
                            String.format("%s\n\n%s", getString(R.string.error_titulo_ventas_importar), msg), null);
                    loadInfoTask();
                } else {
                    Mensaje.confirm(activity, null, getString(R.string.identificador_inventario_fail_importar), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            importarVentasAdminThread(uri, empleado, false);
                        }
                    }, null);
                }
            }
        }.execute();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // The filter icon is always shown. The CSV export icon is added only when userModo is not
        // 200, and its lower order value of 100 places it before the filter.
        menu.add(0, FILTRO_MENU, 200, "")
                .setIcon(R.drawable.filter_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (userModo != AppConfig.VENDEDOR_MODO)
            menu.add(0, EXPORTAR_MENU, 100, "")
                    .setIcon(R.drawable.cloud_upload_24dp)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case FILTRO_MENU:
                filtroModal.show();
                return true;
            case EXPORTAR_MENU:
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Without storage permission the export only requests it and returns; the user
                    // has to open the menu again after granting.
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2323);
                    return true;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(String.format("%s CSV", getString(R.string.exportar)));
                builder.setItems(new String[]{
                                getString(R.string.select_actual),
                                getString(R.string.select_intervalo)
                        },
                        (dialogInterface, i) -> {
                            if (i == 0) {
                                // "Current selection" exports exactly the rows in the adapter, so
                                // it needs a loaded, non-empty list. The interval option goes
                                // through IntervaloModal to selectIntervaloListener.
                                if (adaptador.ventas == null || adaptador.ventas.size() < 1) {
                                    Toast.makeText(activity, R.string.sin_informacion_exportar, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                exportTask(null);
                            } else if (i == 1) {
                                intervaloModal.show(VentaList.this);
                            }
                        }
                );
                builder.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * values null means the rows already on screen; otherwise a fresh query with the interval
     * dates. CSVManager writes the file, and any exception leads to a null result that
     * onPostExecute reports as error_cargar_info.
     */
    private void exportTask(ContentValues values) {
        new AsyncTask<Void, Void, File>() {

            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected File doInBackground(Void... voids) {
                try {
                    CSVManager csvManager = new CSVManager(activity);
                    // The displayed list is read on the background thread, so a reload that
                    // replaces adaptador.ventas meanwhile changes what is exported.
                    List<TransaccionInfo> ventas = values == null ? adaptador.ventas : ventaController.getVentasInfo(values);
                    return csvManager.exportarVentas(ventas);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;

            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    FileModal fileModal = new FileModal(activity, true);
                    fileModal.show(activity, 10, file, getString(R.string.formato_csv));
                }
            }
        }.execute();
    }
}
