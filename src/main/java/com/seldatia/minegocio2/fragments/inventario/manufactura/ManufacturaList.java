/*
 * Shows manufactured items in a grid and lets the user filter them, export them, and open create
 * and edit screens. A background LoadInfoTask fills the grid and keeps the full active list in
 * manufacturaRef. Every filter (search box, unit, category, info text, scanned code) builds its
 * subset from manufacturaRef, so filters never stack on each other. The adapter's items list is
 * whatever the grid shows at the moment, and the export writes exactly that list. Create and edit
 * screens open in DetailActivity, optionally behind the access password, and a reload runs when
 * they return.
 */
package com.seldatia.minegocio2.fragments.inventario.manufactura;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.interfaces.FiltroMatch;
import com.seldatia.minegocio2.interfaces.SimpleSelectItem;
import com.seldatia.minegocio2.modal.EscannerExternoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.InventarioConfigModal;
import com.seldatia.minegocio2.modal.SimpleSelectItemModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Categoria;
import com.seldatia.minegocio2.modelo.Item;
import com.seldatia.minegocio2.modelo.Manufactura;
import com.seldatia.minegocio2.modelo.Unidad;
import com.seldatia.minegocio2.util.CSVManager;
import com.seldatia.minegocio2.util.FileTools;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.seldatia.minegocio2.view.IndicadorLoadView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for the buttons, for grid taps, for options picked in the inventory
 * config modal and for picks from the unit and category selectors, so every user action is routed
 * back into this class.
 */
public class ManufacturaList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        InventarioConfigModal.SetOnInventarioConfigOption, SimpleSelectItemModal.OnItemListener {
    /**
     * Set in onAttach and cleared in onDetach; every dialog, AppConfig lookup and background task
     * in this class reads it, so none of them may run after detach.
     */
    private Activity activity;
    private ActionBar actionBar;
    /**
     * The list from the last status 1 load, used as the source for the search Filter, for filtro()
     * and for config option 10; a status 2 load does not replace it.
     */
    private List<Manufactura> manufacturaRef;
    /**
     * Its items list is what the grid shows and also what exportTask writes, so an export covers
     * the filtered view rather than the whole list.
     */
    private Adaptador adaptador;
    private IndicadorLoadView indicadorLoadView;
    /**
     * Saved in onCreateOptionsMenu and null before that, which is why collapseSearchView checks
     * it.
     */
    private Menu menu;
    /**
     * Points at the load started last; onPause cancels and nulls it, and onResume treats a null
     * task with the indicator still loading as a load that was interrupted.
     */
    private LoadInfoTask loadInfoTask;
    /**
     * Shared by all exports; it is non-cancelable, so it stays up until onPostExecute of the
     * export dismisses it.
     */
    private ProgressDialog progressDialog;
    private InventarioConfigModal inventarioConfigModal;
    private SimpleSelectItemModal<Unidad> unidadModal;
    private SimpleSelectItemModal<Categoria> categoriaModal;
    private EscannerExternoModal escannerExternoModal;
    private SimpleTextoModal simpleTextoModal;
    /**
     * Read once per view creation and used by every row in getView to build the price label.
     */
    private NumeroFormato numeroFormato;
    private String moneda;

    public ManufacturaList() {
        // Required empty public constructor
    }

    /**
     * Keeps the host as an Activity; a non-Activity context makes the cast fail, and a
     * ClassCastException is rethrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    /**
     * Builds the modals and the progress dialog once per view creation, then inflates the layout.
     * The cast to MainActivity means the fragment must be hosted there. setHasOptionsMenu makes
     * onCreateOptionsMenu run, which is what wires up the search box.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        this.actionBar = ((MainActivity) this.activity).getSupportActionBar();
        if (this.actionBar != null) {
            this.actionBar.setTitle(R.string.manufactura);
        }
        this.numeroFormato = NumeroFormato.getInstance(AppConfig.getFormatoNumerico(this.activity));
        this.moneda = AppConfig.getMoneda(this.activity);
        this.inventarioConfigModal = new InventarioConfigModal(this.activity,
                String.format("%s %s", getString(R.string.configuracion), getString(R.string.manufactura)), 30);

        this.unidadModal = new SimpleSelectItemModal<>(this.activity,
                getString(R.string.unidad), new Unidad());
        // Both pickers are set to only select, which fits editItem being empty here; picks arrive
        // through selectItem.
        this.unidadModal.setOnlySelect(true);
        this.categoriaModal = new SimpleSelectItemModal<>(this.activity,
                getString(R.string.categoria), new Categoria());
        this.categoriaModal.setOnlySelect(true);

        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(getString(R.string.load_info));
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.escannerExternoModal = new EscannerExternoModal(this.activity);
        this.simpleTextoModal = new SimpleTextoModal(this.activity);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_manufactura_list, container, false);
    }

    /**
     * The adapter must exist before the first load starts, because LoadInfoTask.onPostExecute
     * calls adaptador.update. The help button on the load indicator opens the tutorial alert, and
     * the initial load asks for status 1.
     */
    @Override
    public void onViewCreated(View v, Bundle b) {
        GridView grid = v.findViewById(R.id.gridManufactura);
        grid.setAdapter(this.adaptador = new Adaptador());
        this.indicadorLoadView = v.findViewById(R.id.indicadorLoad);
        grid.setOnItemClickListener(this);
        v.findViewById(R.id.btnAdd).setOnClickListener(this);
        v.findViewById(R.id.btnMateriaPrima).setOnClickListener(this);
        this.indicadorLoadView.initButton(R.drawable.help_black_24dp,
                getString(R.string.ver_tutorial), new IndicadorLoadView.ListenerButton() {
                    @Override
                    public void onListenerButton() {
                        Mensaje.alert(activity, R.string.manufactura_tutorial, null);
                    }
                });
        loadInfoTask(1);
    }

    /**
     * Restarts a load that onPause cancelled: the cancelled task never reached onPostExecute, so
     * the indicator still reports loading while the field is null. On first creation,
     * onViewCreated has already set the field, so no second load starts here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.loadInfoTask == null && this.indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        }
    }

    @Override
    public void onPause() {
        // cancel(true) keeps onPostExecute from running after the pause; nulling the field is what
        // lets onResume notice the interrupted load.
        if (this.loadInfoTask != null) {
            this.loadInfoTask.cancel(true);
            this.loadInfoTask = null;
        }
        super.onPause();
    }

    /**
     * Both buttons follow one rule. If an access password is configured and the add-access flag is
     * on, a password prompt must match the password exactly before DetailActivity opens. Otherwise
     * the screen opens at once. The same number goes into the "fragment" extra and serves as the
     * request code, so onActivityResult can tell which screen came back.
     */
    @Override
    public void onClick(View v) {
        Intent i;
        // Read once per click and captured by the prompt callback, so the comparison uses the
        // password as it was when the button was pressed.
        String pass = AppConfig.getPasswordAcceso(this.activity);
        switch (v.getId()) {
            case R.id.btnAdd:
                collapseSearchView();
                if (!ValidarInput.isEmpty(pass) && AppConfig.getAccesoInventarioAdd(this.activity)) {
                    this.simpleTextoModal.setHint(getString(R.string.password));
                    this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    this.simpleTextoModal.setLines(1);
                    this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    this.simpleTextoModal.setTextMax();
                    this.simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                        @Override
                        public void setOnTextDone(String result) {
                            // An empty or mismatched entry only shows an alert; the prompt does
                            // not reopen, so the user has to tap again.
                            if (!ValidarInput.isEmpty(result) && result.equals(pass)) {
                                Intent i = new Intent(activity, DetailActivity.class);
                                i.putExtra("fragment", 212);
                                startActivityForResult(i, 212);
                            } else {
                                Mensaje.alert(activity, R.string.password_incorrecto, null);
                            }
                        }
                    });
                } else {
                    i = new Intent(this.activity, DetailActivity.class);
                    i.putExtra("fragment", 212);
                    startActivityForResult(i, 212);
                }
                break;
            case R.id.btnMateriaPrima:
                collapseSearchView();
                if (!ValidarInput.isEmpty(pass) && AppConfig.getAccesoInventarioAdd(this.activity)) {
                    this.simpleTextoModal.setHint(getString(R.string.password));
                    this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    this.simpleTextoModal.setLines(1);
                    this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    this.simpleTextoModal.setTextMax();
                    this.simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                        @Override
                        public void setOnTextDone(String result) {
                            if (!ValidarInput.isEmpty(result) && result.equals(pass)) {
                                Intent i = new Intent(activity, DetailActivity.class);
                                i.putExtra("fragment", 209);
                                startActivityForResult(i, 209);
                            } else {
                                Mensaje.alert(activity, R.string.password_incorrecto, null);
                            }
                        }
                    });
                } else {
                    i = new Intent(this.activity, DetailActivity.class);
                    i.putExtra("fragment", 209);
                    startActivityForResult(i, 209);
                }

                break;
        }
    }

    /**
     * Uses the same password gate as onClick but checks the edit-access flag. The Manufactura
     * passed in the extra is taken from the adapter at the tapped position, so it is the row as
     * shown, even inside a filtered view. position is final so the prompt callback can capture it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        Intent i;
        String pass = AppConfig.getPasswordAcceso(this.activity);
        if (!ValidarInput.isEmpty(pass) && AppConfig.getAccesoInventarioEdit(this.activity)) {
            this.simpleTextoModal.setHint(getString(R.string.password));
            this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            this.simpleTextoModal.setLines(1);
            this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            this.simpleTextoModal.setTextMax();
            this.simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                @Override
                public void setOnTextDone(String result) {
                    if (!ValidarInput.isEmpty(result) && result.equals(pass)) {
                        Intent i = new Intent(activity, DetailActivity.class);
                        i.putExtra("fragment", 213);
                        i.putExtra("manufactura", (Manufactura) parent.getItemAtPosition(position));
                        startActivityForResult(i, 213);
                    } else {
                        Mensaje.alert(activity, R.string.password_incorrecto, null);
                    }
                }
            });
        } else {
            i = new Intent(this.activity, DetailActivity.class);
            i.putExtra("fragment", 213);
            i.putExtra("manufactura", (Manufactura) parent.getItemAtPosition(position));
            startActivityForResult(i, 213);
        }
    }

    /**
     * Dispatches the codes sent by the inventory config modal. Options 30 and 40 open pickers
     * whose result comes back through selectItem. Option 60 either uses the external scanner modal
     * or starts a camera scan whose result comes back through onActivityResult. Option 200 opens
     * the export chooser. Options 1111, 2222 and 3333 all do a plain status 1 reload.
     */
    @Override
    public void onInventarioConfigOption(int option) {
        switch (option) {
            case 10:
                // Restores the last active list from memory without reloading, which also undoes
                // any filter or deactivated view.
                setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
                this.adaptador.update(this.manufacturaRef);
                break;
            case 30:
                this.categoriaModal.show(this);
                break;
            case 40:
                this.unidadModal.show(this);
                break;
            case 45:
                this.simpleTextoModal.setHint(getString(R.string.info_adicional));
                this.simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
                this.simpleTextoModal.setLines(1);
                this.simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                this.simpleTextoModal.setTextMax();
                this.simpleTextoModal.show(null, new SimpleTextoModal.OnTextDone() {
                    @Override
                    public void setOnTextDone(String result) {
                        // Matches case-insensitively on a substring of the info text; for example,
                        // input "AZUL" becomes "azul" and matches info "Lote Azul", since "lote
                        // azul" contains it. Empty input does nothing, and items without info
                        // never match.
                        if (!ValidarInput.isEmpty(result)) {
                            setSubTittleActionBar(String.format("i: %s", result));
                            final String infoFind = result.toLowerCase();
                            filtro(new FiltroMatch() {
                                @Override
                                public boolean onMatch(Item obj) {
                                    // filtro only passes elements of manufacturaRef, so this cast
                                    // always holds.
                                    Manufactura manufactura = (Manufactura)obj;
                                    return !ValidarInput.isEmpty(manufactura.getInfo())
                                            && manufactura.getInfo().toLowerCase().contains(infoFind);
                                }
                            });
                        }
                    }
                });
                break;
            case 50:
                // The subtitle is set after the call because loadInfoTask first writes the
                // active-elements subtitle; reversing the two lines would leave the wrong subtitle
                // showing.
                loadInfoTask(2);
                setSubTittleActionBar(getString(R.string.elementos_desactivados));
                break;
            case 60:
                if (AppConfig.getUseScannerExterno(this.activity)) {
                    this.escannerExternoModal.show(false, new EscannerExternoModal.CodigoExternoReconocido() {
                        @Override
                        public void codigoExternoReconocidoListener(final String resul) {
                            setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro),
                                    getString(R.string.scanner)));
                            filtro(new FiltroMatch() {
                                @Override
                                public boolean onMatch(Item obj) {
                                    // Keeps items whose key, upper-cased, equals the code reported
                                    // by the external scanner; items without a key are skipped.
                                    return obj.getClave() != null &&
                                            obj.getClave().toUpperCase().equals(resul);
                                }
                            });
                        }
                    });
                } else {
                    IntentComun.initScan(this);
                }
                break;
            case 200:
                exportarModal();
                break;
            case 1111:
            case 2222:
            case 3333:
                loadInfoTask(1);
                break;
        }
    }

    /**
     * Does nothing when manufacturaRef is null or empty, leaving the grid as it was. Otherwise it
     * builds a new list, so manufacturaRef stays intact and the next filter starts from the full
     * list again. The indicator text is switched to the no-match message, and the indicator shows
     * only when nothing matched.
     */
    private void filtro(FiltroMatch filtroMatch) {
        if (this.manufacturaRef != null && this.manufacturaRef.size() >= 1) {
            List<Manufactura> manufacturas = new ArrayList<>();
            for (Manufactura obj : this.manufacturaRef) {
                if (filtroMatch.onMatch(obj)) {
                    manufacturas.add(obj);
                }
            }
            this.adaptador.update(manufacturas);
            this.indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
            this.indicadorLoadView.setVisibility(manufacturas.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each string array holds a format label at index 0 and a description at index 1, and the
     * order they are added fixes the mapping: row 0 is CSV (1020), row 1 is ZIP (1021), row 2 is
     * PDF (1022). The click handler refuses to export when the grid shows nothing.
     */
    private void exportarModal() {
        AlertDialog.Builder b = new AlertDialog.Builder(this.activity);
        final List<String[]> items = new ArrayList<>(3);
        items.add(getResources().getStringArray(R.array.item_exportar_csv));
        items.add(getResources().getStringArray(R.array.item_exportar_zip));
        items.add(getResources().getStringArray(R.array.item_exportar_pdf));
        b.setTitle(R.string.exportar).
                setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return items.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        if (convertView == null) {
                            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_exportar_items, parent, false);
                        }
                        ((TextView) convertView.findViewById(R.id.labTagFormato)).setText(items.get(position)[0]);
                        ((TextView) convertView.findViewById(R.id.labTagDescripcion)).setText(items.get(position)[1]);
                        return convertView;
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (adaptador.items == null || adaptador.items.size() < 1) {
                            Mensaje.alert(activity, R.string.sin_informacion_exportar, null);
                            return;
                        }
                        switch (which) {
                            case 0:
                                exportTask(1020);
                                break;
                            case 1:
                                exportTask(1021);
                                break;
                            case 2:
                                exportTask(1022);
                                break;
                        }
                    }
                });
        b.show();
    }

    /**
     * Exports the currently shown list in the background. option is the export code and also the
     * permission request code, so a granted request can replay the same export.
     */
    private void exportTask(final int option) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected void onPreExecute() {
                // Without storage permission, the task requests it using option as the request
                // code and cancels itself. A cancelled AsyncTask skips onPostExecute, so the
                // progress dialog is never shown or dismissed on that path.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    ManufacturaList.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, option);
                    this.cancel(true);
                } else {
                    progressDialog.show();
                }
            }

            @Override
            protected File doInBackground(Void... voids) {
                CSVManager cm;
                switch (option) {
                    // A failure while writing the CSV is printed and mapped to null, which
                    // onPostExecute reports as an error.
                    case 1020:
                        try {
                            cm = new CSVManager(activity);
                            return cm.exportarManufactura(adaptador.items);
                        } catch (Exception err) {
                            err.printStackTrace();
                            return null;
                        }
                    // The ZIP path first writes the CSV and then copies it into the images folder
                    // under the name "_" plus the inventory extension plus ".csv". It then zips
                    // every file in that folder into the external folder. If the folder cannot be
                    // listed, the export returns null.
                    case 1021:
                        try {
                            cm = new CSVManager(activity);
                            File csvTmp = cm.exportarManufactura(adaptador.items);
                            //Copiar el CSV a la carpeta de imagenes para comprimirlo junto con ellas
                            File dirTmp = ImageTools.getPathImages(activity);
                            String nameCopyTmp = String.format("_%s.csv", getString(R.string.inventario_extension));
                            FileTools.copyFile(csvTmp,
                                    new File(dirTmp, nameCopyTmp));
                            File dirEx = new File(FileTools.getPathExternal(activity), String.format("%s.zip",
                                    getString(R.string.inventario_extension)));
                            File[] items = dirTmp.listFiles();
                            if (items == null) {
                                return null;
                            }
                            return FileTools.zip(dirEx, items, new File(dirTmp, nameCopyTmp));
                        } catch (Exception e) {
                            e.printStackTrace();
                            return null;
                        }
                    case 1022:
                        PDFManager pm = new PDFManager(activity);
                        return pm.exportManufactura(adaptador.items);
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                progressDialog.dismiss();
                if (file == null) {
                    Mensaje.alert(activity, R.string.error_cargar_info, null);
                } else {
                    String msg;
                    switch (option) {
                        case 1020:
                            msg = String.format("%s: %s", getString(R.string.manufactura),
                                    getString(R.string.formato_csv));
                            break;
                        case 1021:
                            msg = String.format("%s: %s", getString(R.string.manufactura),
                                    getString(R.string.formato_zip));
                            break;
                        case 1022:
                            msg = String.format("%s: %s", getString(R.string.manufactura),
                                    getString(R.string.formato_pdf));
                            break;
                        default:
                            msg = String.format("%s: %s", getString(R.string.manufactura),
                                    getString(R.string.formato_pdf));
                    }
                    new FileModal(activity, true).show(activity, (option == 1022) ? 20 : 10, file, msg);
                }
            }
        }.execute();
    }

    /**
     * The action bar may be null, for example when the host has none, so every subtitle change
     * goes through this guard.
     */
    private void setSubTittleActionBar(String txt) {
        if (this.actionBar != null) {
            this.actionBar.setSubtitle(txt);
        }
    }

    /**
     * Before the options menu exists this is a no-op; afterwards it collapses the search action
     * view.
     */
    private void collapseSearchView() {
        if (this.menu != null) {
            this.menu.findItem(R.id.action_search).collapseActionView();
        }
    }

    /**
     * Accepts only codes 1020 to 1029, which covers the three export codes. For example, a granted
     * request with code 1021 reruns the ZIP export. A denial, or an empty result, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (1019 < requestCode && requestCode < 1030) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportTask(requestCode);
            }
        }

    }

    /**
     * Filters by id equality with the picked unit or category and shows the pick's name in the
     * subtitle; items with no unit or no category never match. obj is effectively final, so the
     * anonymous matchers can capture it.
     */
    @Override
    public void selectItem(SimpleSelectItem obj) {
        if (obj instanceof Unidad) {
            setSubTittleActionBar(String.format("%s: %s", getString(R.string.unidad), ((Unidad) obj).getNombre()));
            filtro(new FiltroMatch() {
                @Override
                public boolean onMatch(Item toFiltro) {
                    Manufactura manufactura = (Manufactura) toFiltro;
                    return manufactura.getUnidad() != null && manufactura.getUnidad().getId() == ((Unidad) obj).getId();
                }
            });
        } else if (obj instanceof Categoria) {

            setSubTittleActionBar(String.format("%s: %s", getString(R.string.categoria), ((Categoria) obj).getNombre()));
            filtro(new FiltroMatch() {
                @Override
                public boolean onMatch(Item toFiltro) {
                    Manufactura manufactura = (Manufactura) toFiltro;
                    return manufactura.getCategoria() != null && manufactura.getCategoria().getId() == ((Categoria) obj).getId();
                }
            });
        }
    }

    /**
     * Left empty because both pickers are set to only select.
     */
    @Override
    public void editItem(SimpleSelectItem obj) {
        //No usado
    }


    /**
     * Always sets the active-elements subtitle first, even for status 2, so callers that need
     * another subtitle must set it afterwards. The field is replaced without cancelling any task
     * that is still running.
     */
    private void loadInfoTask(int status) {
        this.setSubTittleActionBar(String.format("%s %s", getString(R.string.elementos), getString(R.string.activos)));
        this.loadInfoTask = new LoadInfoTask(status);
        this.loadInfoTask.execute();
    }

    /**
     * Every reload branch is skipped while the indicator is loading, so a return during a load
     * never starts a second load. A return with request code 212 reloads and calls cleanInfo on
     * both pickers. A return with 213 reloads and collapses the search box, and it also calls
     * cleanInfo on the pickers when the "reload" extra is true. A return with 209, or with any
     * other code, only reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 212 && !this.indicadorLoadView.isLoading()) {
            loadInfoTask(1);
            this.unidadModal.cleanInfo();
            this.categoriaModal.cleanInfo();
        } else if (requestCode == 213 && !this.indicadorLoadView.isLoading()) {
            if (data == null || data.getParcelableExtra("manufactura") == null
                    || data.getBooleanExtra("reload", false)) {
                loadInfoTask(1);
                collapseSearchView();
                if (data != null && data.getBooleanExtra("reload", false)) {
                    this.unidadModal.cleanInfo();
                    this.categoriaModal.cleanInfo();
                }
            } else {
                loadInfoTask(1);
                collapseSearchView();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == IntentIntegrator.REQUEST_CODE) {
            // Only handles a successful scan. A missing result or empty contents shows a
            // no-information alert; otherwise keys are compared upper-cased on both sides, so
            // "ab12" and "AB12" match.
            final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult == null || scanResult.getContents() == null) {
                Mensaje.alert(this.activity, R.string.sin_informacion, null);
            } else {
                setSubTittleActionBar(String.format("%s %s", getString(R.string.filtro),
                        getString(R.string.scanner)));
                filtro(new FiltroMatch() {
                    @Override
                    public boolean onMatch(Item obj) {
                        return obj.getClave() != null &&
                                obj.getClave().toUpperCase().equals(
                                        scanResult.getContents().toUpperCase()
                                );
                    }
                });
            }
        } else if (requestCode == 209 && !this.indicadorLoadView.isLoading()) {
            loadInfoTask(1);
        } else {
            if (!this.indicadorLoadView.isLoading()) {
                loadInfoTask(1);
            }
        }
    }

    /**
     * Keeps the menu for collapseSearchView and sends every text change to the adapter's Filter.
     * Returning false from submit leaves the default handling in place.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        final SearchView filtro = (SearchView) menu.findItem(R.id.action_search).getActionView();
        filtro.setFocusable(false);
        filtro.setQueryHint(String.format("%s/%s", getString(R.string.nombre), getString(R.string.clave)));
        filtro.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adaptador.getFilter().filter(newText);
                return false;
            }
        });
    }

    /**
     * While a load runs, home and settings go to the default handling instead of acting. Home
     * finishes the host activity. Settings collapses the search box before opening the config
     * modal.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (this.indicadorLoadView.isLoading()) {
            return super.onOptionsItemSelected(item);
        }
        if (item.getItemId() == android.R.id.home) {
            this.activity.finish();
            return true;
        } else if (item.getItemId() == R.id.action_setting) {
            collapseSearchView();
            this.inventarioConfigModal.show(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * items may be manufacturaRef itself, a filtered copy, or a status 2 list. getItem has no null
     * check and relies on the grid asking only for positions below getCount.
     */
    private class Adaptador extends BaseAdapter implements Filterable {

        private List<Manufactura> items;
        private Filtro filtro;

        /**
         * Swaps the shown list and shows the indicator when the new list is null or empty.
         */
        private void update(List<Manufactura> items) {
            this.items = items;
            ManufacturaList.this.indicadorLoadView.setVisibility((this.items == null || this.items.size() == 0) ?
                    View.VISIBLE : View.GONE);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items == null ? 0 : this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows: the leading icon is set only when a row is inflated, while the key, unit,
         * name, price and image are set again on every bind. The image is cleared before the
         * lookup so a recycled row never shows the previous item's picture. An empty key or a
         * missing unit shows a placeholder string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_producto,
                        parent, false);
                TextView nombre = convertView.findViewById(R.id.labNombre);
                nombre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.baseline_developer_board_black_18,
                        0, 0, 0);
            }
            Manufactura manufactura = this.items.get(position);
            ((TextView) convertView.findViewById(R.id.labClave)).setText(
                    ValidarInput.isEmpty(manufactura.getClave()) ? ManufacturaList.this.getString(R.string.sin_clave) : manufactura.getClave()
            );
            ((TextView) convertView.findViewById(R.id.labUnidad)).setText(
                    (manufactura.getUnidad() == null) ? ManufacturaList.this.getString(R.string.sin_unidad) : manufactura.getUnidad().getNombre()
            );
            ((TextView) convertView.findViewById(R.id.labNombre)).setText(
                    manufactura.getNombre()
            );
            TextView labCosto = convertView.findViewById(R.id.labCosto);
            ImageView img = convertView.findViewById(R.id.imgProducto);
            // The price is the currency text followed by the formatted final price; for example,
            // currency "$" with formatoShow returning "12.50" gives "$12.50".
            labCosto.setText(String.format("%s%s", ManufacturaList.this.moneda,
                    ManufacturaList.this.numeroFormato.formatoShow(manufactura.getPrecioFinal())));
            img.setImageBitmap(null);
            File file = ImageTools.getItem(parent.getContext(), manufactura.getNameImg(), 2);
            if (file == null) {
                img.setImageBitmap(null);
                img.setVisibility(View.GONE);
            } else {
                img.setImageURI(Uri.fromFile(file));
                img.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Creates one Filtro on first use and reuses it for every later search.
         */
        @Override
        public Filter getFilter() {
            if (this.filtro == null) {
                this.filtro = new Filtro();
            }
            return this.filtro;
        }

        /**
         * Filters on a worker thread and publishes the result on the main thread. A search always
         * starts from manufacturaRef, so typing replaces any unit, category or deactivated view
         * that was showing.
         */
        private class Filtro extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults resultados = new FilterResults();
                // A constraint made only of spaces counts as empty and returns manufacturaRef
                // itself. Other queries keep their spaces when matching. For example, "tor"
                // matches the name "Motor" because "MOTOR" contains "TOR", and it also matches any
                // key containing those letters.
                if (constraint.toString().replaceAll(" ", "").length() == 0) {
                    resultados.values = manufacturaRef;
                    resultados.count = (manufacturaRef == null) ? 0 : manufacturaRef.size();
                } else {
                    String textFiltro = constraint.toString().toUpperCase();
                    List<Manufactura> filtro = new ArrayList<>();
                    for (Manufactura obj : manufacturaRef) {
                        if (obj.getNombre().toUpperCase().contains(textFiltro) ||
                                (obj.getClave() != null && obj.getClave().toUpperCase().contains(textFiltro))) {
                            filtro.add(obj);
                        }
                    }
                    resultados.values = filtro;
                    resultados.count = filtro.size();
                }
                return resultados;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty result replaces the items list as well and shows the indicator, so no
                // earlier rows stay in the adapter.
                if (results.count > 0) {
                    items = (List<Manufactura>) results.values;
                    indicadorLoadView.setVisibility(View.GONE);
                    notifyDataSetChanged();
                } else {
                    items = (List<Manufactura>) results.values;
                    indicadorLoadView.setVisibility(View.VISIBLE);
                    notifyDataSetInvalidated();
                }
            }
        }
    }

    /**
     * Loads the manufactured items for one status off the main thread. Status 1 feeds
     * manufacturaRef; status 2 only replaces what the grid shows.
     */
    private class LoadInfoTask extends AsyncTask<Void, Void, List<Manufactura>> {
        private final int status;

        public LoadInfoTask(int status) {
            this.status = status;
        }

        @Override
        protected void onPreExecute() {
            ManufacturaList.this.indicadorLoadView.load();
            ManufacturaList.this.indicadorLoadView.visibleButton(View.INVISIBLE);
        }

        @Override
        protected List<Manufactura> doInBackground(Void... voids) {
            return Manufactura.getAll(activity, this.status);
        }

        /**
         * Status 2 shows its result without touching manufacturaRef, and the empty text becomes
         * the no-match message. Status 1 stores the list as the new filter source, and the empty
         * text is the press-add hint. Either way the help button is shown again.
         */
        @Override
        protected void onPostExecute(List<Manufactura> manufacturas) {
            ManufacturaList.this.indicadorLoadView.finishLoad();
            ManufacturaList.this.indicadorLoadView.setText(getString(R.string.press_add));
            if (this.status == 2) {
                ManufacturaList.this.indicadorLoadView.setText(getString(R.string.sin_elementos_filtro));
                ManufacturaList.this.adaptador.update(manufacturas);
            } else {
                manufacturaRef = manufacturas;
                ManufacturaList.this.adaptador.update(manufacturaRef);
                ManufacturaList.this.indicadorLoadView.setText(getString(R.string.press_add));

            }
            ManufacturaList.this.indicadorLoadView.visibleButton(View.VISIBLE);
        }
    }
}
