/*
 * Builds the settings screen from an XML preference resource and routes each click and value
 * change by preference key to a handler that reads or writes stored settings through AppConfig.
 * Text prompts share one SimpleTextoModal, which each branch sets up (hint, input type, lines,
 * length) before showing it, and first-time password setup uses SetPasswordModal. Both modals are
 * built in onCreatePreferences from the attached activity, so onAttach must have run first. When
 * an access password is stored, removing it, opening the access screen and, if locked, wiping data
 * all require typing it. A messaging token is fetched asynchronously in onCreate and sent with
 * coupon redemptions.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.SetPasswordModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.Evento;
import com.seldatia.minegocio2.modelo.controllers.VentaController;
import com.seldatia.minegocio2.network.NetworkManager;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.NumeroFormato;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.List;

public class Configuracion extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; every handler reads and writes
     * settings through it.
     */
    Activity activity;
    private Preference simboloMoneda;
    private Preference eliminarPassword;
    private Preference formatoNumerico;
    /**
     * Shared by the currency, coupon and password prompts; each branch sets hint, input type,
     * lines and length itself before calling show, so no branch depends on what an earlier prompt
     * configured.
     */
    private SimpleTextoModal simpleTextoModal;
    private SetPasswordModal setPasswordModal;
    /**
     * Filled in later by the listener in setToken; it stays null until that task completes, or for
     * good if the task fails.
     */
    private String token;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that is not an Activity is rejected with a ClassCastException.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity here to reach its support action bar; the title is set
        // and the subtitle cleared.
        ActionBar actionBar=((MainActivity)activity).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setTitle(R.string.configuracion);
            actionBar.setSubtitle("");
        }
        // The request completes later on its listener, so token can still be null when the first
        // coupon is sent.
        setToken();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.configuracion, rootKey);
        // These three are kept in fields because the click handlers later update their summary or
        // visibility.
        simboloMoneda = findPreference("moneda");
        eliminarPassword = findPreference("eliminarPassword");
        formatoNumerico = findPreference("formatoNumerico");

        if (simboloMoneda != null) {
            simboloMoneda.setTitle(getString(R.string.simbolo_moneda));
            String moneda = AppConfig.getMoneda(activity);
            // The summary shows the label, a colon, two spaces and the stored symbol, the same
            // format used when the symbol is changed.
            simboloMoneda.setSummary(String.format("%s:  %s", getString(R.string.simbolo_actual), moneda));
            simboloMoneda.setOnPreferenceClickListener(this);
        }

        if (formatoNumerico != null) {
            formatoNumerico.setTitle(R.string.formato_numerico);
            updateUIFormatoNumerico();
            formatoNumerico.setOnPreferenceClickListener(this);
        }

        Preference restringirAcceso = findPreference("restringirAcceso");
        if (restringirAcceso != null) {
            restringirAcceso.setOnPreferenceClickListener(this);
        }

        Preference ventasMultiples = findPreference("ventasMultiples");
        if (ventasMultiples != null) {
            ventasMultiples.setOnPreferenceChangeListener(this);
        }

        Preference usingVendedores = findPreference("usingVendedores");
        if (usingVendedores != null) {
            // Made visible regardless of how the XML declares it.
            usingVendedores.setVisible(true);
            usingVendedores.setOnPreferenceChangeListener(this);
        }

        if (eliminarPassword != null) {
            // The remove-password entry is shown only while an access password is stored.
            boolean visible = !ValidarInput.isEmpty(AppConfig.getPasswordAcceso(activity));
            eliminarPassword.setVisible(visible);
            eliminarPassword.setOnPreferenceClickListener(this);
        }
        Preference canjearCupon = findPreference("canjearCupon");
        if (canjearCupon != null) {
            canjearCupon.setOnPreferenceClickListener(this);
        }
        Preference eliminarInfoApp = findPreference("eliminarInfo");
        if (eliminarInfoApp != null) {
            eliminarInfoApp.setOnPreferenceClickListener(this);
        }
        // Created here, after onAttach, because both modals take the activity as their context.
        simpleTextoModal = new SimpleTextoModal(activity);
        setPasswordModal = new SetPasswordModal(activity);
    }

    /**
     * Maps the stored format code to a sample for the summary: 1 gives comma grouping with a dot
     * decimal, 2 gives dot grouping with a comma decimal, 3 gives no grouping. Any other code
     * leaves the sample empty, so the summary shows only the label.
     */
    private void updateUIFormatoNumerico() {
        String moneda = "";
        switch (AppConfig.getFormatoNumerico(activity)) {
            case 1:
                moneda = "9,999,999.99";
                break;
            case 2:
                moneda = "9.999.999,99";
                break;
            case 3:
                moneda = "9999999.99";
                break;
        }
        moneda = String.format("%s: %s", getString(R.string.formato_actual), moneda);
        formatoNumerico.setSummary(moneda);
    }

    private void setToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            // A failed task or a null result leaves token null.
            token = !task.isSuccessful() || task.getResult() == null ? null : task.getResult();
            Log.d("traza", ValidarInput.isEmpty(token) ? "null" : token);
        });
    }

    @Override
    public boolean onPreferenceClick(@NonNull Preference preference) {
        // Every branch falls through to return false, so the click is not reported as handled to
        // the preference framework.
        switch (preference.getKey()) {
            case "moneda":
                String simboloActual = AppConfig.getMoneda(activity);
                simpleTextoModal.setHint(getString(R.string.simbolo_moneda));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                simpleTextoModal.setLines(1);
                // Input is capped at three characters; for example "usd " is stored as "USD" after
                // upper-casing and trimming.
                simpleTextoModal.setTextLenght(3);
                simpleTextoModal.setTextMax();

                simpleTextoModal.show(simboloActual, text -> {
                    // Empty input keeps the old symbol; otherwise the new one is saved and the
                    // summary is updated in place.
                    if (!ValidarInput.isEmpty(text)) {
                        String simboloNuevo = text.toUpperCase().trim();
                        AppConfig.setMoneda(activity, simboloNuevo);
                        simboloMoneda.setSummary(String.format("%s:  %s", getString(R.string.simbolo_actual), simboloNuevo));
                    }
                });
                break;
            case "canjearCupon":
                simpleTextoModal.setHint(getString(R.string.cupon));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(10);
                simpleTextoModal.setTextMax();

                simpleTextoModal.show("", cupon -> {
                    // The modal caps input at ten characters, so only a full ten-character code
                    // reaches the server; anything shorter gets the invalid-coupon alert.
                    if (cupon.length() == 10) {
                        // A non-cancellable progress dialog blocks the screen until the server
                        // callback dismisses it.
                        ProgressDialog progressDialog = new ProgressDialog(activity);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setMessage(getString(R.string.load_info));
                        progressDialog.show();
                        // A missing token is sent as the text "null"; the callback receives a
                        // boolean success flag.
                        new NetworkManager(activity).sendCuponServer(cupon, ValidarInput.isEmpty(token) ? "null" : token, sw -> {
                            progressDialog.dismiss();
                            if (sw) {
                                // On success a system value is stored through SystemApp before the
                                // confirmation alert.
                                SystemApp.setSystem64app(activity, 751);
                                Mensaje.alert(activity, R.string.done_guardar, null);
                            } else {
                                Mensaje.alert(activity, R.string.error_servidor, null);
                            }
                        });
                    } else {
                        Mensaje.alert(activity, R.string.cupon_no_valido, null);
                    }
                });
                break;
            case "eliminarPassword": {
                // With no stored password the confirmation from deletePassword is shown directly;
                // otherwise the typed text must match the stored one.
                String passwordAcceso = AppConfig.getPasswordAcceso(activity);
                if (ValidarInput.isEmpty(passwordAcceso)) {
                    deletePassword();
                } else {
                    simpleTextoModal.setHint(getString(R.string.password));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    simpleTextoModal.setTextMax();

                    simpleTextoModal.show(null, text -> {
                        // The comparison is exact and case-sensitive, and an empty entry always
                        // counts as wrong.
                        if (!ValidarInput.isEmpty(text) && text.equals(passwordAcceso)) {
                            deletePassword();
                        } else {
                            Mensaje.alert(activity, R.string.password_incorrecto, null);
                        }
                    });
                }
                break;
            }
            case "restringirAcceso": {
                // With no password yet, the user sets one by typing it twice; on a match it is
                // stored, the remove entry is revealed and the access screen replaces this
                // fragment.
                String passwordAcceso = AppConfig.getPasswordAcceso(activity);
                if (ValidarInput.isEmpty(passwordAcceso)) {
                    setPasswordModal.show((p1, p2) -> {
                        // Rejected when either entry is empty or the two differ, for example "abc"
                        // and "abd".
                        if (ValidarInput.isEmpty(p1) || ValidarInput.isEmpty(p2) || !p1.equals(p2)) {
                            Mensaje.alert(activity, R.string.password_incorrecto, null);
                        } else {
                            eliminarPassword.setVisible(true);
                            AppConfig.setPasswordAcceso(activity, p1);
                            FragmentManager fm = getParentFragmentManager();
                            fm.beginTransaction()
                                    .replace(R.id.contentMain, new ConfiguracionAcceso())
                                    .commit();
                        }
                    });

                } else {
                    simpleTextoModal.setHint(getString(R.string.password));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    simpleTextoModal.setTextMax();

                    // With a password stored, the access screen opens only after the exact
                    // password is typed.
                    simpleTextoModal.show(null, text -> {
                        if (!ValidarInput.isEmpty(text) && text.equals(passwordAcceso)) {
                            FragmentManager fm = getParentFragmentManager();
                            fm.beginTransaction()
                                    .replace(R.id.contentMain, new ConfiguracionAcceso())
                                    .commit();
                        } else {
                            Mensaje.alert(activity, R.string.password_incorrecto, null);
                        }
                    });
                }
                break;
            }
            case "eliminarInfo": {
                String passwordAcceso = AppConfig.getPasswordAcceso(activity);
                // The password is asked for only when one exists and the wipe lock is on; in every
                // other case the wipe confirmation appears directly.
                if (!ValidarInput.isEmpty(passwordAcceso) && AppConfig.getBloquearEliminarInfoApp(activity)) {
                    simpleTextoModal.setHint(getString(R.string.password));
                    simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    simpleTextoModal.setLines(1);
                    simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                    simpleTextoModal.setTextMax();

                    simpleTextoModal.show(null, text -> {
                        if (!ValidarInput.isEmpty(text) && text.equals(passwordAcceso)) {
                            eliminarInfoApp();
                        } else {
                            Mensaje.alert(activity, R.string.password_incorrecto, null);
                        }
                    });
                } else {
                    eliminarInfoApp();
                }
                break;
            }
            case "formatoNumerico":
                AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(activity);
                myAlertDialog.setTitle(getString(R.string.formato_numerico));
                // The list order differs from the stored codes: position 0 maps to code 3, 1 to 1
                // and 2 to 2, matching the samples in updateUIFormatoNumerico.
                final String[] formato = {"9999999.99", "9,999,999.99", "9.999.999,99"};
                myAlertDialog.setItems(formato, (dialog, which) -> {
                    // Code 1 is the fallback for an index outside the three cases.
                    int formatoNumerico = 1;
                    switch (which) {
                        case 0:
                            formatoNumerico = 3;
                            break;
                        case 1:
                            formatoNumerico = 1;
                            break;
                        case 2:
                            formatoNumerico = 2;
                            break;
                    }

                    // Saved first, then pushed to the shared number formatter, then the summary is
                    // redrawn from the stored value.
                    AppConfig.setFormatoNumerico(activity, formatoNumerico);
                    NumeroFormato.updateFormato(formatoNumerico);
                    updateUIFormatoNumerico();
                });
                myAlertDialog.show();
                break;
        }
        return false;
    }

    /**
     * After confirmation, a background task cancels the alarm of each stored event, deletes the
     * database file and the files in both image folders, clears the seller info, and finally
     * closes the host activity.
     */
    private void eliminarInfoApp() {
        Mensaje.confirm(activity, null, getString(R.string.eliminar_informacion_desc), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Held locally so the background task keeps its own reference while it runs, even
                // if onDetach sets the field to null.
                final Activity activity = Configuracion.this.activity;
                final ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.eliminar_informacion));

                AsyncTask<Void, Void, Void> tarea = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        // Alarms are cancelled before the database file below is deleted.
                        List<Evento> eventos = Evento.getAll(activity);
                        if (eventos != null) {
                            for (Evento e : eventos) {
                                e.deleteAlarma(activity);
                            }
                        }

                        // The database file is located by name through the context's database
                        // path.
                        File db = new File(activity.getDatabasePath("MiNegocio2.db").getPath());
                        File images = ImageTools.getPathImages(activity);


                        // The boolean results of delete are ignored; listFiles returns null for a
                        // missing or unreadable folder, which the null checks skip.
                        db.delete();
                        File[] archivos = images.listFiles();
                        if (archivos != null) {
                            for (File f : archivos) {
                                f.delete();
                            }
                        }
                        // Seller info in the stored settings is cleared between the two image
                        // folder wipes.
                        AppConfig.setInfoVendedor(activity, null);

                        images = ImageTools.getPathImagesVendedor(activity);
                        archivos = images.listFiles();
                        if (archivos != null) {
                            for (File f : archivos) {
                                f.delete();
                            }
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        progressDialog.dismiss();
                        // Runs on the main thread after the wipe: the progress dialog is dismissed
                        // and the activity closed.
                        activity.finish();
                    }
                };

                tarea.execute();
            }
        }, null);
    }

    /**
     * On confirmation, each access restriction flag and the wipe lock are turned off and the
     * stored password is cleared; the remove-password entry is then hidden to match.
     */
    private void deletePassword() {
        Mensaje.confirm(activity, getString(R.string.eliminar_contrasena), null, (dialog, which) -> {
            AppConfig.setAccesoInventario(activity, false);
            AppConfig.setAccesoInventarioAdd(activity, false);
            AppConfig.setAccesoInventarioEdit(activity, false);
            AppConfig.setAccesoVentas(activity, false);
            AppConfig.setAccesoVentaEdit(activity, false);
            AppConfig.setBloquearEditarPrecioVenta(activity, false);
            AppConfig.setAccesoCompra(activity, false);
            AppConfig.setAccesoCompraEdit(activity, false);
            AppConfig.setAccesoExtra(activity, false);
            AppConfig.setAccesoReportes(activity, false);
            AppConfig.setAccesoEmpleado(activity, false);
            AppConfig.setAccesoClientes(activity, false);
            AppConfig.setAccesoProveedores(activity, false);
            AppConfig.setAccesoRecibo(activity, false);
            AppConfig.setAccesoBackup(activity, false);
            AppConfig.setAccesoConfiguracion(activity, false);
            AppConfig.setBloquearEliminarInfoApp(activity, false);
            AppConfig.setPasswordAcceso(activity, null);
            eliminarPassword.setVisible(false);
        }, null);
    }

    @Override
    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case "ventasMultiples":
                // Changing the multiple-sales setting also deletes pending pre-sales through
                // VentaController.
                AppConfig.setVentasMultiple(activity, (boolean) newValue);
                new VentaController(activity).deletePreventas();
                break;
            case "usingVendedores":
                // Acts only when the host is MainActivity, since modoUI is called on it; turning
                // the option off first forces administrator mode, then the flag is saved and the
                // UI refreshed.
                if (activity instanceof MainActivity) {
                    Boolean sw = (Boolean) newValue;
                    if (!sw) {
                        AppConfig.setUserModo(activity, AppConfig.ADMINISTRADOR_MODO);
                    }
                    AppConfig.setUsingVendedores(activity, sw);
                    ((MainActivity) activity).modoUI();
                }
                break;
        }
        return true;
    }
}
