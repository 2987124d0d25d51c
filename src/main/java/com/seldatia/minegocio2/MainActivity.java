/*
 * Runs the app's main screen: a navigation drawer whose section items swap fragments into
 * contentMain, each section optionally gated behind the access password, with a vendor mode that
 * hides the admin-only sections. onCreate builds the UI, restores the last section, and reacts to
 * the LAUNCH extra. It then starts the rewarded, interstitial and native ad loads, runs the weekly
 * backup reminder and shows release notes once per new version. The drawer header buttons open
 * notifications, the backup screen or a PDF product catalog built by two chained background tasks.
 * Every backup entry point checks the access password first, and a successful backup result
 * recreates the activity.
 */
package com.seldatia.minegocio2;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.fragments.clientes.ClienteList;
import com.seldatia.minegocio2.fragments.compras.HomeCompras;
import com.seldatia.minegocio2.fragments.config.Configuracion;
import com.seldatia.minegocio2.fragments.config.ReciboConfig;
import com.seldatia.minegocio2.fragments.config.SitioWeb;
import com.seldatia.minegocio2.fragments.config.SolicitudPassword;
import com.seldatia.minegocio2.fragments.empleados.EmpleadoList;
import com.seldatia.minegocio2.fragments.inventario.HomeInventario;
import com.seldatia.minegocio2.fragments.prestamo.PrestamoList;
import com.seldatia.minegocio2.fragments.proveedores.ProveedorList;
import com.seldatia.minegocio2.fragments.reporte.Reportes;
import com.seldatia.minegocio2.fragments.tranextra.TranExtraList;
import com.seldatia.minegocio2.fragments.ventas.HomeVentas;
import com.seldatia.minegocio2.modal.AcercaAppModal;
import com.seldatia.minegocio2.modal.CatalogoModal;
import com.seldatia.minegocio2.modal.FileModal;
import com.seldatia.minegocio2.modal.SimpleTextoModal;
import com.seldatia.minegocio2.modelo.CategoriaManufactura;
import com.seldatia.minegocio2.modelo.CategoriaProducto;
import com.seldatia.minegocio2.modelo.Producto;
import com.seldatia.minegocio2.modelo.Servicio;
import com.seldatia.minegocio2.modelo.controllers.AdController;
import com.seldatia.minegocio2.util.FechaFormato;
import com.seldatia.minegocio2.util.ImageTools;
import com.seldatia.minegocio2.util.IntentComun;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.PDFManager;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Listens both for drawer menu selections and for clicks on the header views and the mode label,
 * so one onClick dispatches on the view id for all of them.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Intent extra key read in onCreate and onNewIntent; the backup notification built in
     * recordatorioBackup sets it to BACKUP_LAUNCH, and an intent without it yields -1, which
     * matches no case.
     */
    public static final String  LAUNCH   = "launch";
    public static final int NOTIFICACION_LAUNCH =1010;
    public static final int BACKUP_LAUNCH =1020;

    /**
     * App-level section codes, separate from the menu resource ids, so they can be persisted by
     * AppConfig.setItemNavigationSelect and replayed on the next start; onNavigationItemSelected
     * translates menu ids into these values.
     */
    public static final int INVENTARIO_NAV_ITEM = 110;
    public static final int VENTAS_NAV_ITEM = 120;
    public static final int COMPRAS_NAV_ITEM = 130;
    public static final int CLIENTE_NAV_ITEM = 140;
    public static final int PROVEEDOR_NAV_ITEM = 150;
    public static final int EMPLEADO_NAV_ITEM = 160;
    public static final int TRAN_EXTRA_NAV_ITEM = 170;
    public static final int REPORTE_NAV_ITEM = 180;
    public static final int CONFIG_NAV_ITEM = 190;
    public static final int RECIBO_NAV_ITEM = 200;
    public static final int PRESTAMO_NAV_ITEM = 210;
    public static final int WEB_NAV_ITEM = 220;

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Holds a loaded interstitial until it is dismissed or fails to show, then goes back to null;
     * showInterstitial treats null as not ready and starts a new load.
     */
    private InterstitialAd interstitialAd;
    /**
     * Ready rewarded ad or null; unlike the interstitial, it is reloaded right after each
     * dismissal or failed show, so a fresh one is usually waiting.
     */
    private RewardedAd rewardedAd;
    /**
     * Native ad owned by this activity: getNative hands it to fragments, and onDestroy destroys
     * it, so holders must not keep it past the activity's life.
     */
    private NativeAd nativeAd;
    /**
     * Single text-entry dialog shared by every backup password prompt; each caller reapplies hint,
     * input type, lines and length before show because the previous caller's settings would
     * otherwise remain.
     */
    private SimpleTextoModal simpleTextoModal;
    /**
     * Catalog selection dialog; loadInfoCatalogo fills it with categories in the background and
     * shows it when loading ends.
     */
    CatalogoModal catalogoModal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run before finish() below, because an activity may not skip it even
        // when it closes immediately.
        super.onCreate(savedInstanceState);

        //Evita abrir una segunda instancia desde el launcher.
        if(!isTaskRoot()){
            Intent intent = getIntent();
            if (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                Log.d("traza","Main Activity is not the root. Finishing Main Activity instead of launching.");
                finish();
                return;
            }
        }
        //Orientación
        if(getResources().getInteger(R.integer.tipo_device) == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        //Ui
        loadUI();

        // Only on a fresh start: after a rotation or process restore the fragment manager already
        // restores the shown fragment, and launch extras must not open DetailActivity a second
        // time.
        if(savedInstanceState == null) {
            // Reopens the section saved by the last setItemNavigation call, passing again through
            // its password gate.
            setItemNavigation(AppConfig.getItemNavigationSelect(this));
            //Notificación.
            switch (getIntent().getIntExtra(LAUNCH,-1)) {
                case NOTIFICACION_LAUNCH:
                    Intent intent = new Intent(this, DetailActivity.class);
                    intent.putExtra("fragment", 229);
                    startActivity(intent);
                    break;
                case BACKUP_LAUNCH:
                    solicitarPasswordBackup(() -> {
                        Intent backup = new Intent(this, DetailActivity.class);
                        backup.putExtra("fragment", 230);
                        startActivity(backup);
                    });
                    break;
            }
        }
        //AD
        if(!SystemApp.checkSystemX(this)){
            MobileAds.initialize(this);
            // Registers one device id as a test device for all later ad requests; this
            // configuration must be set before the load calls below send their requests.
            List<String> testDeviceIds = Collections.singletonList("3B4824F6BC9F3F905EFFDB9EAB8FEA81");
            RequestConfiguration configuration =
                    new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);
            loadReward();//Reward
            loadInterstitial();//Interestitial
            loadNative();//Native
        }
        //Recordatiorio de backup
        recordatorioBackup();
        //Novedades
        showNovedades();
        //Anuncio catalogoi
        AdController.downloadAds(this);
    }

    //Muestra las novedades.
    private void showNovedades(){
        try {
            // Shows the release notes once per version increase: the stored reference is raised
            // before the dialog appears, so with reference 5 and installed versionCode 6 the
            // dialog shows once and the next start finds 6 == 6 and skips it.
            int vn = getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
            if(AppConfig.getVersionRef(this) < vn){
                AppConfig.setVersionRef(this,vn);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.novedades)
                        .setMessage(R.string.znovedades)
                        .setPositiveButton(R.string.aceptar,null)
                        .create().show();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Shared by both catalog background tasks; it is made non-cancelable below so the user cannot
     * dismiss it while a task is still running and later dismisses it in onPostExecute.
     */
    ProgressDialog progressDialog;
    //UI.
    private void loadUI(){

        // Must run before any findViewById; every later view lookup in this class relies on this
        // layout being set.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The toggle ties the toolbar's hamburger icon to the drawer; syncState sets the icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
               toolbar, R.string.abrir, R.string.cerrar);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // All three header buttons route to this activity's onClick, which distinguishes them by
        // view id.
        navigationView.getHeaderView(0)
                .findViewById(R.id.btnNotificacion).setOnClickListener(this);
        navigationView.getHeaderView(0)
                .findViewById(R.id.btnBackup).setOnClickListener(this);
        navigationView.getHeaderView(0)
                .findViewById(R.id.btnCatalogo).setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        // The modals are created once per activity instance and reused, so a recreate produces
        // fresh ones bound to the new instance.
        catalogoModal = new CatalogoModal(this);
        simpleTextoModal = new SimpleTextoModal(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.load_info));
        // Called last because it reads the navigation header and menu set up above.
        modoUI();
    }

    ///Pantalla principal del usuario. Administrador o Vendedor.
    public void modoUI()  {
        // The mode label is visible only when vendors are enabled in settings, but it is still
        // updated and made clickable even when hidden.
        TextView textU = navigationView.getHeaderView(0).findViewById(R.id.labModo);
        Log.d("traza","modoUI");
        textU.setVisibility(AppConfig.getUsingVendedores(this) ? View.VISIBLE : View.GONE);

        // Vendor mode hides seven admin sections; the admin branch explicitly shows them again
        // because the same menu object persists when the mode is switched at runtime through the
        // label dialog.
        if (AppConfig.userModo(this) == AppConfig.VENDEDOR_MODO) {
            textU.setText(R.string.vendedor);
            Menu menu  = navigationView.getMenu();
            menu.findItem(R.id.nav_inventario).setVisible(false);
            menu.findItem(R.id.nav_compras).setVisible(false);
            menu.findItem(R.id.nav_tran_extra).setVisible(false);
            menu.findItem(R.id.nav_prestamo).setVisible(false);
            menu.findItem(R.id.nav_empleados).setVisible(false);
            menu.findItem(R.id.nav_proveedores).setVisible(false);
            menu.findItem(R.id.nav_web).setVisible(false);

        }else{
            textU.setText(R.string.adminstrador);
            Menu menu  = navigationView.getMenu();
            menu.findItem(R.id.nav_inventario).setVisible(true);
            menu.findItem(R.id.nav_compras).setVisible(true);
            menu.findItem(R.id.nav_tran_extra).setVisible(true);
            menu.findItem(R.id.nav_prestamo).setVisible(true);
            menu.findItem(R.id.nav_empleados).setVisible(true);
            menu.findItem(R.id.nav_proveedores).setVisible(true);
            menu.findItem(R.id.nav_web).setVisible(true);

        }
        // Tapping the label opens the mode picker handled in onClick under R.id.labModo.
        textU.setOnClickListener(this);
    }

    //Muestra un fragmento.
    public void setItemNavigation(int id){
        // The id is saved before any gate check, so if the password screen is shown the app still
        // returns to that section (and its password screen) on the next launch.
        AppConfig.setItemNavigationSelect(this, id);
        drawerLayout.closeDrawers();
        switch (id) {
            case INVENTARIO_NAV_ITEM:
                // A section opens directly when no access password is set or when its own access
                // flag is off; otherwise SolicitudPassword is shown with the section code so it
                // can return to the same section after a correct entry.
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoInventario(this)) {
                    // The tag lookup skips the replace when the section is already showing, which
                    // avoids rebuilding the fragment when the same drawer item is tapped twice.
                    if (getSupportFragmentManager().findFragmentByTag("HomeInventario") == null) {
                        navigationView.setCheckedItem(R.id.nav_inventario);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new HomeInventario(), "HomeInventario")
                                .commit();
                    }
                } else {
                    // The password branch has no tag check, so each selection of a protected
                    // section shows a fresh password screen.
                    navigationView.setCheckedItem(R.id.nav_inventario);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case VENTAS_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoVentas(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("VentaList") == null) {
                        navigationView.setCheckedItem(R.id.nav_ventas);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new HomeVentas(), "HomeVentas")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_ventas);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }

                break;
            case COMPRAS_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoCompra(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("HomeCompras") == null) {
                        navigationView.setCheckedItem(R.id.nav_compras);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new HomeCompras(), "HomeCompras")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_compras);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }

                break;
            case CLIENTE_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoClientes(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("HomeClientes") == null) {
                        navigationView.setCheckedItem(R.id.nav_clientes);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new ClienteList(), "HomeClientes")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_clientes);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case PROVEEDOR_NAV_ITEM:
                // Unlike the other gated sections, the open branch here has no tag check, so the
                // providers list is replaced with a new instance on every selection.
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoProveedores(this)) {
                    navigationView.setCheckedItem(R.id.nav_proveedores);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, new ProveedorList(), "ProveedorList")
                            .commit();
                } else {
                    navigationView.setCheckedItem(R.id.nav_proveedores);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case EMPLEADO_NAV_ITEM: {
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoEmpleado(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("EmpleadoList") == null) {
                        navigationView.setCheckedItem(R.id.nav_empleados);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new EmpleadoList(), "EmpleadoList")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_empleados);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            }
            case TRAN_EXTRA_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoExtra(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("TranExtraList") == null) {
                        navigationView.setCheckedItem(R.id.nav_tran_extra);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new TranExtraList(), "TranExtraList")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_tran_extra);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case REPORTE_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoReportes(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("Reportes") == null) {
                        navigationView.setCheckedItem(R.id.nav_reportes);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new Reportes(), "Reportes")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_reportes);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case CONFIG_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoConfiguracion(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("Configuracion") == null) {
                        navigationView.setCheckedItem(R.id.nav_configuracion);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new Configuracion(), "Configuracion")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_configuracion);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case RECIBO_NAV_ITEM:
                if (ValidarInput.isEmpty(AppConfig.getPasswordAcceso(this))
                        || !AppConfig.getAccesoRecibo(this)) {
                    if (getSupportFragmentManager().findFragmentByTag("ReciboConfig") == null) {
                        navigationView.setCheckedItem(R.id.nav_recibo);
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.contentMain, new ReciboConfig(), "ReciboConfig")
                                .commit();
                    }
                } else {
                    navigationView.setCheckedItem(R.id.nav_recibo);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, SolicitudPassword.getInstance(id), "SolicitudPasword")
                            .commit();
                }
                break;
            case PRESTAMO_NAV_ITEM:
                // Loans and the website section have no password gate; they only avoid re-adding a
                // fragment that is already shown.
                if (getSupportFragmentManager().findFragmentByTag("PrestamoList") == null) {
                    navigationView.setCheckedItem(R.id.nav_prestamo);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, new PrestamoList(), "PrestamoList")
                            .commit();
                }
                break;
            case WEB_NAV_ITEM:
                if (getSupportFragmentManager().findFragmentByTag("SitioWeb") == null) {
                    navigationView.setCheckedItem(R.id.nav_web);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.contentMain, new SitioWeb(), "SitioWeb")
                            .commit();
                }
                break;
        }
    }

   //Intertitial
    public void loadInterstitial(){
        // Early exit keeps interstitialAd null when ads are disabled, so showInterstitial then
        // just returns false after this call does nothing.
        if(SystemApp.checkSystemX(this)) {
            return;
        }
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull InterstitialAd ad) {
                // The ad is stored first and the callback attached afterwards; the callback clears
                // the field when the ad closes or cannot show, so a used ad is never shown twice.
                interstitialAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // No reload on dismissal; the next showInterstitial call finds null and
                        // starts the load then.
                        interstitialAd = null;
                        Log.d("traza", "onAdDismissedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        interstitialAd = null;
                        Log.d("traza", "onAdFailedToShowFullScreenContent");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("traza", "onAdShowedFullScreenContent");
                    }
                });
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                interstitialAd = null;
                // Builds a log line from the error's domain, code and message; the failure is only
                // logged and no retry happens until showInterstitial runs again.
                String error =
                        String.format("Error Interstitial: domain: %s, code: %s, message: %s",
                                loadAdError.getDomain(), loadAdError.getCode(), loadAdError.getMessage());
                Log.d("traza", error);
            }
        });
    }
    //Reward
    public void loadReward(){
       // Same disabled-ads guard as the interstitial, so rewardedAd stays null and showReward
       // returns false.
       if(SystemApp.checkSystemX(this)) {
           return;
       }
        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                Log.d("traza", "RewardedAd.load");
                rewardedAd = ad;
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(@NonNull AdError adError) {
                        Log.d("traza", "onAdFailedToShowFullScreenContent");
                        rewardedAd = null;
                        // Clearing and reloading after a failed show or a dismissal keeps one
                        // rewarded ad preloaded; a failed load, by contrast, is only logged, and
                        // the next showReward call triggers the retry.
                        loadReward();
                    }
                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("traza", "onAdShowedFullScreenContent");
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("traza", "onAdDismissedFullScreenContent");
                        rewardedAd = null;
                        loadReward();
                    }
                });
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                Log.d("traza", "RewardedAd.LoadAdError");
            }
        });
    }
    //Native
    public void loadNative(){
        // With ads disabled the field is explicitly cleared, so getNative returns null and callers
        // must handle that.
        if(SystemApp.checkSystemX(this)){
            nativeAd = null;
            return;
        }
        AdLoader adLoader = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID")
                .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(@NonNull NativeAd ad) {
                        Log.d("traza", "NativeAd succes");
                        //Si el activity ya se destruyó se descarta el anuncio.
                        if(isDestroyed()){
                            Log.d("traza", "NativeAd : destroy");
                            ad.destroy();
                            nativeAd = null;
                        }else{
                            nativeAd = ad;
                        }
                    }
                }).withAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        Log.d("traza", "NativeAd : onAdFailedToLoad");
                    }

                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    //Anuncio de pantalla completa
    public boolean showInterstitial() {
        // Show the ad if it's ready. Otherwise reload the ad.
        if (interstitialAd == null) {
            Log.d("TAG", "The interstitial ad wasn't ready yet.");
            loadInterstitial();
            return false;
        }else{
            interstitialAd.show(this);
            return true;
        }
    }
    //Ad rewarded
    public boolean showReward(EarnedRewardListaner earnedRewardListaner){
        // The reward callback adds the granted amount to the stored SystemApp counter and passes
        // the new total, for example a stored 3 plus an amount of 5 saves and reports 8; with no
        // ad ready it starts a load and returns false without calling the listener.
        boolean showReward = rewardedAd != null;
        if(showReward){
            rewardedAd.show(this, rewardItem -> {
                int system = SystemApp.getSystem32vr(MainActivity.this);
                system += rewardItem.getAmount();
                SystemApp.setSystem32vr(MainActivity.this,system);
                earnedRewardListaner.onEarnedRewardListaner(system);
            });
        }else{
            loadReward();
        }
        return showReward;
    }
    //Native
    public NativeAd getNative() {
        return nativeAd;
    }

    //Opciones del Navigation drawer
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Section items return true so the drawer marks them checked; actions that open a dialog,
        // browser, mail client or store return false so the current section stays highlighted.
        int itemId = item.getItemId();
        if (itemId == R.id.nav_inventario) {
            setItemNavigation(INVENTARIO_NAV_ITEM);
        } else if (itemId == R.id.nav_ventas) {
            setItemNavigation(VENTAS_NAV_ITEM);
        } else if (itemId == R.id.nav_compras) {
            setItemNavigation(COMPRAS_NAV_ITEM);
        } else if (itemId == R.id.nav_clientes) {
            setItemNavigation(CLIENTE_NAV_ITEM);
        } else if (itemId == R.id.nav_proveedores) {
            setItemNavigation(PROVEEDOR_NAV_ITEM);
        } else if (itemId == R.id.nav_empleados) {
            setItemNavigation(EMPLEADO_NAV_ITEM);
        } else if (itemId == R.id.nav_tran_extra) {
            setItemNavigation(TRAN_EXTRA_NAV_ITEM);
        } else if (itemId == R.id.nav_reportes) {
            setItemNavigation(REPORTE_NAV_ITEM);
        } else if (itemId == R.id.nav_configuracion) {
            setItemNavigation(CONFIG_NAV_ITEM);
        } else if (itemId == R.id.nav_recibo) {
            setItemNavigation(RECIBO_NAV_ITEM);
        } else if (itemId == R.id.nav_terminos) {
            // The drawer is closed before leaving for the browser so it is already shut when the
            // user comes back.
            drawerLayout.closeDrawers();
            IntentComun.intentWeb(this, AppConfig.TERMINOS_CONDICIONES_URL);
            return false;
        } else if (itemId == R.id.nav_contactar) {
            IntentComun.intentEmail(this, new String[]{AppConfig.EMAIL}, getString(R.string.app_name));
            drawerLayout.closeDrawers();
            return false;
        } else if (itemId == R.id.nav_acerca) {
            drawerLayout.closeDrawers();
            new AcercaAppModal(this).show();
            return false;
        } else if (itemId == R.id.nav_tutorial) {
            drawerLayout.closeDrawers();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tutorial)
                    .setItems(new String[]{
                                    getString(R.string.inventario_productos),
                                    getString(R.string.inventario_servicios),
                                    getString(R.string.inventario_manufactura),
                                    getString(R.string.compras),
                                    getString(R.string.ventas),
                                    getString(R.string.administrador_vendedor)},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int tipo) {
                                    // The dialog index follows the order of the string array
                                    // above, so index 4 shows venta_tutorial; any order change in
                                    // one list must be mirrored in the other.
                                    int mID = 0;
                                    switch (tipo){
                                        case 0:mID = R.string.producto_tutorial;break;
                                        case 1:mID = R.string.servicio_tutorial;break;
                                        case 2:mID = R.string.manufactura_tutorial;break;
                                        case 3:mID = R.string.compra_tutorial;break;
                                        case 4:mID = R.string.venta_tutorial;break;
                                        case 5:mID = R.string.admin_vendedor_tutorial;break;
                                    }
                                 Mensaje.alert(MainActivity.this,mID,null);
                                }
                            })
                    .create().show();
            return false;
        } else if (itemId == R.id.nav_web) {
            setItemNavigation(WEB_NAV_ITEM);
        } else if (itemId == R.id.nav_prestamo) {
            setItemNavigation(PRESTAMO_NAV_ITEM);
        } else if (itemId == R.id.nav_calificar) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the store listing through the market scheme; if no app can handle it,
                // startActivity throws and the exception is only printed.
                intent.setData(Uri.parse("market://details?id=com.seldatia.minegocio2"));
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; otherwise a confirmation dialog runs the default back
        // handling, which finishes the activity, only when accepted.
        if(drawerLayout.isDrawerOpen(GravityCompat.START)){
            drawerLayout.closeDrawers();
        }else{
            Mensaje.confirm(this, null, getString(R.string.salir_app), (dialogInterface, i)
                    -> MainActivity.super.onBackPressed(), null);
        }
    }
    //UI.
    @Override
    public void onClick(View v) {
        // Every header click closes the drawer before acting, so the dialog or next screen is not
        // covered by it.
        drawerLayout.closeDrawers();
        int id = v.getId();
        if (id == R.id.labModo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.select_user)
                    .setItems(new String[]{getString(R.string.adminstrador),
                                    getString(R.string.vendedor)},
                            (dialogInterface, i) -> {
                                // Choosing vendor (index 1) switches to sales, which stays visible
                                // in vendor mode; choosing admin opens inventory; modoUI then
                                // refreshes the label and menu for the new mode.
                                if (i == 1) {
                                    AppConfig.setUserModo(this, AppConfig.VENDEDOR_MODO);
                                    setItemNavigation(VENTAS_NAV_ITEM);
                                } else {
                                    AppConfig.setUserModo(this, AppConfig.ADMINISTRADOR_MODO);
                                    setItemNavigation(INVENTARIO_NAV_ITEM);
                                }
                                modoUI();
                            }).create().show();
        } else if (id == R.id.btnNotificacion) {
            Intent intent = new Intent(this, DetailActivity.class);
            intent.putExtra("fragment", 229);
            startActivity(intent);
        } else if (id == R.id.btnBackup) {
            // Same password rule as solicitarPasswordBackup, but it starts the backup screen for
            // result with request 1237 so onActivityResult can recreate the activity after an
            // import.
            String password = AppConfig.getPasswordAcceso(this);
            if(!ValidarInput.isEmpty(password) && AppConfig.getAccesoBackup(this)){
                simpleTextoModal.setHint(getString(R.string.password));
                simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                simpleTextoModal.setLines(1);
                simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                simpleTextoModal.setTextMax();
                simpleTextoModal.show(null, s -> {
                    // An empty entry fails even if it matched, and a wrong entry shows an alert
                    // without opening the backup screen.
                    if(!ValidarInput.isEmpty(s) && s.equals(password)){
                        Intent intent1 = new Intent(this, DetailActivity.class);
                        intent1.putExtra("fragment", 230);
                        startActivityForResult(intent1, 1237);
                    }else{
                        Mensaje.alert(this, R.string.password_incorrecto,null);
                    }
                });
            }else{
                Intent intent1 = new Intent(this, DetailActivity.class);
                intent1.putExtra("fragment", 230);
                startActivityForResult(intent1, 1237);
            }
        } else if (id == R.id.btnCatalogo) {
            // Vendors are blocked from the catalog before any permission check.
            if(AppConfig.userModo(this) == AppConfig.VENDEDOR_MODO){
                Mensaje.alert(this, R.string.sin_permiso_catalogo, null);
                return;
            }
            // Without storage permission on M or later the system asks and
            // onRequestPermissionsResult continues with request 8787; below M a missing permission
            // leads to no action.
            int storage = ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(storage != PackageManager.PERMISSION_GRANTED){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            8787);
                }
            }else{
                loadInfoCatalogo();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested under 8787; a
        // denial silently ends the flow.
        if(grantResults.length > 0 &&  grantResults[0] ==  PackageManager.PERMISSION_GRANTED){
            if(requestCode == 8787 ){
                loadInfoCatalogo();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("traza","onNewIntent");
        Intent i;
        switch (intent.getIntExtra(LAUNCH,-1)) {
            case NOTIFICACION_LAUNCH:
                i = new Intent(this, DetailActivity.class);
                i.putExtra("fragment", 229);
                startActivity(i);
                break;
            case BACKUP_LAUNCH:
                solicitarPasswordBackup(() -> {
                    Intent backup = new Intent(this, DetailActivity.class);
                    backup.putExtra("fragment", 230);
                    backup.putExtra("val", true);
                    startActivity(backup);
                });
                break;
        }
    }

    //Solicita el password de acceso al backup si está configurado.
    private void solicitarPasswordBackup(Runnable accion){
        // Runs the action immediately when no access password is set or backup access is off;
        // otherwise the action runs only after an exact, non-empty password match, and a mismatch
        // shows an alert and drops the action.
        String password = AppConfig.getPasswordAcceso(this);
        if(!ValidarInput.isEmpty(password) && AppConfig.getAccesoBackup(this)){
            simpleTextoModal.setHint(getString(R.string.password));
            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            simpleTextoModal.setLines(1);
            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
            simpleTextoModal.setTextMax();
            simpleTextoModal.show(null, s -> {
                if(!ValidarInput.isEmpty(s) && s.equals(password)){
                    accion.run();
                }else{
                    Mensaje.alert(this, R.string.password_incorrecto,null);
                }
            });
        }else{
            accion.run();
        }
    }
    //Carga la información sobre los productos y servicios para el catalogo.
    private void loadInfoCatalogo(){
        // Loads catalog data off the main thread while the blocking progress dialog is shown, then
        // opens the catalog dialog in onPostExecute back on the main thread.
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                List<CategoriaProducto> categoriaProductos = CategoriaProducto.getAll(MainActivity.this,10);
                // A null category list is replaced by an empty one so the services and manufacture
                // merges below can still add to it.
                if(categoriaProductos == null){
                    categoriaProductos = new ArrayList<>();
                }

                //Anadir servicios.
                List<Servicio> servicios = Servicio.getAll(MainActivity.this,1);
                if(servicios != null){
                    // Services become a synthetic category with id -10, inserted at index 0, so
                    // the catalog handles only Producto items.
                    CategoriaProducto servicioss = new CategoriaProducto(-10L,getString(R.string.servicios));
                    List<Producto>servicioProductos = new ArrayList<>();
                    for(Servicio servicio : servicios){
                        // Each service is wrapped as a Producto, copying its id, key, name, cost,
                        // price, extra prices, info, status and prototipo, with the remaining
                        // fields nulled or zeroed.
                        servicioProductos.add(new Producto(
                                servicio.getId(),
                                servicio.getClave(),
                                servicio.getNombre(),
                                servicio.getCosto(),
                                servicio.getCosto(),
                                servicio.getPrecio(),
                                servicio.getPreciosAdicionalJson(),
                                servicio.getInfo(),
                                servicio.getStatus(),null,null,0.0,0.0,servicio.getPrototipo()
                        ));
                    }
                    servicioss.setProductos(servicioProductos);
                    categoriaProductos.add(0, servicioss);
                }

                //Anadir Manofacturas.
                List<CategoriaProducto> categoriaProductoM = CategoriaManufactura.getAllItemsCastProductos(MainActivity.this);
                if(categoriaProductoM != null){

                    // Manufacture categories are merged by id: when an existing category has the
                    // same id its products are appended to it and the search stops; otherwise the
                    // whole category is appended at the end, so category 4 present in both lists
                    // ends up as one category.
                    for(CategoriaProducto categoriaProductoBase : categoriaProductoM){
                        boolean agregar = true;
                        for(CategoriaProducto categoriaProductoCompare : categoriaProductos){
                            if(categoriaProductoBase.getId() == categoriaProductoCompare.getId()){
                                agregar = false;
                                categoriaProductoCompare.getProductos().
                                        addAll(categoriaProductoBase.getProductos());
                                break;
                            }
                        }
                        if(agregar){
                           categoriaProductos.add(categoriaProductoBase);
                        }
                    }

                }
                //La productos de cada categoria.
                for (CategoriaProducto categoriaProductos1 :  categoriaProductos){
                    // Sorts each category's products by name with String.compareTo, which is
                    // case-sensitive, so "Zeta" sorts before "agua".
                    Collections.sort(categoriaProductos1.getProductos(),
                            (producto, t1) -> producto.getNombre().compareTo(t1.getNombre()));
                }
                // The dialog receives its data while still in the background thread; it is only
                // shown later in onPostExecute.
                catalogoModal.update(categoriaProductos);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                progressDialog.dismiss();
                // The dialog returns the edited categories and the chosen field options, and a
                // second background task renders the PDF from them.
                catalogoModal.show((categoriaProductos, clave, unidad, info, precioMayoreo, precio, imagen)
                        -> new AsyncTask<Void, Void, File>(){

                    @Override
                    protected File doInBackground(Void... voids) {

                        List<CategoriaProducto> news = new ArrayList<>();
                        for (CategoriaProducto categoriaProducto : categoriaProductos){
                            CategoriaProducto newCategoriaProducto =
                                    new CategoriaProducto(categoriaProducto.getId(),categoriaProducto.getNombre());
                            List<Producto> productos = new ArrayList<>();
                            for(Producto producto : categoriaProducto.getProductos()){
                                // Only products whose tag is Boolean true are kept; a null tag
                                // counts as not selected.
                                if(producto.getTag() != null && (boolean)producto.getTag()){
                                    productos.add(producto);
                                }
                            }
                            // Categories with no selected products are left out, so a selection
                            // with nothing ticked produces an empty list for the PDF.
                            if(productos.size() > 0){
                                newCategoriaProducto.setProductos(productos);
                                news.add(newCategoriaProducto);
                            }
                        }
                        //Revisar si el primer elemento es de servicio se cambia de lugar al ultimo
                        if(news.size() > 1
                         && news.get(0).getProductos().get(0).getPrototipo() == 20){

                            CategoriaProducto categoriaProducto = news.get(0);
                            news.remove(0);
                            news.add(categoriaProducto);
                        }

                        // PDFManager builds the catalog file from the filtered categories and
                        // options; a null result is simply not shown.
                        return new PDFManager(MainActivity.this)
                                .catalogo(news, clave, unidad, info, precioMayoreo, precio, imagen);
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                    }

                    @Override
                    protected void  onPostExecute(File file) {
                        progressDialog.dismiss();
                        if(file!=null) {
                            new FileModal(MainActivity.this, true)
                                    .show(MainActivity.this,
                                            20, file,
                                            String.format("%s: %s",
                                                    getString(R.string.catalogo),
                                                    getString(R.string.formato_pdf)));
                        }
                    }
                }.execute());
            }
        }.execute();
    }
    //Recordatorio de backups
    private void recordatorioBackup(){

        //Recordatiorio de backup. Cada 7 días se le recuerda.
        FechaFormato fechaFormato = FechaFormato.getInstance();
        // The reminder date and the backup date are stored as formatted strings and compared in
        // that form.
        String lastRecordatorio = AppConfig.getLastRecordatorioBackup(this);
        Calendar calendar = Calendar.getInstance();
        //Primera vez.
        if(lastRecordatorio == null){
            // On the first run today is stored, so the week-ago string below cannot exceed it and
            // no reminder appears until at least seven days pass.
            lastRecordatorio = fechaFormato.getFormatoSimple(calendar);
            AppConfig.setLastRecordatorioBackup(this,lastRecordatorio);
            Log.d("traza","lastRecordatorio:" +lastRecordatorio);
        }

        //Cada una semana
        calendar.add(Calendar.DATE,-7);
        // The reminder fires when the date from seven days ago, formatted the same way, compares
        // greater than the stored reminder, so a reminder stored eight days ago is due.
        String showRecordatorio = fechaFormato.getFormatoSimple(calendar);
        Log.d("traza","showRecordatorio:" +showRecordatorio);

        // The stored date is moved to today before the dialog opens, so declining the dialog still
        // postpones the next reminder by a week.
        if(showRecordatorio.compareTo(lastRecordatorio) > 0 ){

            //Actualizo el recordatorio.
            AppConfig.setLastRecordatorioBackup(
                    this, fechaFormato.getFormatoSimple(Calendar.getInstance()));

            Mensaje.confirm(this,
                    getString(R.string.recordatorio_backup),
                    getString(R.string.recordatorio_backup_res),
                    (dialog, which) -> {

                        // Accepting runs the same password rule used by the header backup button
                        // and opens the backup screen with request 1237.
                        String password = AppConfig.getPasswordAcceso(MainActivity.this);
                        if(!ValidarInput.isEmpty(password) && AppConfig.getAccesoBackup(MainActivity.this)){
                            simpleTextoModal.setHint(getString(R.string.password));
                            simpleTextoModal.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            simpleTextoModal.setLines(1);
                            simpleTextoModal.setTextLenght(getResources().getInteger(R.integer.normalLength));
                            simpleTextoModal.setTextMax();
                            simpleTextoModal.show(null, s -> {
                                if(!ValidarInput.isEmpty(s) && s.equals(password)){
                                    Intent intent1 = new Intent(this, DetailActivity.class);
                                    intent1.putExtra("fragment", 230);
                                    startActivityForResult(intent1, 1237);
                                }else{
                                    Mensaje.alert(this, R.string.password_incorrecto,null);
                                }
                            });
                        }else{
                            Intent intent1 = new Intent(this, DetailActivity.class);
                            intent1.putExtra("fragment", 230);
                            startActivityForResult(intent1, 1237);
                        }
                    }, null);
        }else{
            // When no weekly reminder is due, a notification may still be posted, but only if
            // reminders are enabled and a readable last-backup date exists.
            String lastBackup = AppConfig.getLastBackup(this);
            if(AppConfig.getRecordatorioBackup(this) && lastBackup != null){
                Date date = fechaFormato.getDateFormatoSimple(lastBackup);
                if(date == null){
                    return;
                }
                //Si están habilitados los recordatorios.
                calendar = Calendar.getInstance();
                calendar.setTime(date);
                // One day is added to the last backup, so the notification appears once that
                // backup is at least a day old.
                calendar.add(Calendar.DATE,1);
                if(AppConfig.getRecordatorioBackup(this)){
                    //Aplico notificación de recordatiorio.
                    if(getIntent() == null || getIntent().getIntExtra(MainActivity.LAUNCH,-1) != MainActivity.BACKUP_LAUNCH){
                        if(!calendar.after(Calendar.getInstance())){
                            // The notification reopens this activity with BACKUP_LAUNCH; CLEAR_TOP
                            // and SINGLE_TOP make an existing instance receive it through
                            // onNewIntent instead of a new one being created.
                            Intent resultIntent = new Intent(this, MainActivity.class);
                            resultIntent.putExtra(LAUNCH,BACKUP_LAUNCH);
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Request code 0 with FLAG_UPDATE_CURRENT refreshes any earlier
                            // pending intent of this kind, and FLAG_ONE_SHOT lets it fire only
                            // once.
                            int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
                            PendingIntent pending = PendingIntent
                                    .getActivity(this, 0, resultIntent, flags);

                            String title = getString(R.string.recordatorio_backup);
                            lastBackup = AppConfig.getLastBackup(this);
                            String content = String.format("%s: %s",
                                 getString(R.string.ultimo_backup),
                                    (lastBackup == null ?
                                            getString(R.string.sin_informacion) :
                                            fechaFormato.formatSimpleShow(lastBackup))
                            );

                            NotificationManager notificationManager =
                                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            // Without a notification service the method stops and nothing is
                            // posted.
                            if (notificationManager == null)
                                return;

                            final String BACKUP_CHANNEL = "com.seldatia.minegocio2.BACKUP";
                            // Channels exist only from Android O; recreating a channel with the
                            // same id leaves the existing channel in place, so repeated calls are
                            // harmless.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel mChannel =
                                        new NotificationChannel(BACKUP_CHANNEL, "BACKUP CHANNEL",
                                                NotificationManager.IMPORTANCE_DEFAULT);
                                mChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            //Largo
                            Bitmap largo = null;
                            // The user's saved logo is used as the large icon when it exists and
                            // decodes; otherwise the app icon resource is used.
                            File file = ImageTools.getItem(this, "logo", 1);
                            if(file != null){
                                try {
                                    largo = ImageTools.loadBitmap(this, Uri.fromFile(file));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if(largo==null){
                                largo = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_app);
                            }

                            NotificationCompat.Builder mNotification =
                                    new NotificationCompat.Builder(this, BACKUP_CHANNEL)
                                            .setSmallIcon(R.drawable.baseline_cloud_white_36)
                                            .setLargeIcon(largo)
                                            .setContentTitle(title)
                                            .setAutoCancel(true)
                                            .setContentText(content)
                                            .setSound(uri)
                                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                                            .setContentIntent(pending);

                            // A fixed notification id makes each new reminder replace the previous
                            // one instead of stacking.
                            notificationManager.notify(13237, mNotification.build());
                        }

                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the native ad owned by this activity; fragments that received it through
        // getNative must not use it afterwards.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Backup importar
        if(requestCode == 1237 &&  resultCode == Activity.RESULT_OK){
            recreate();
        }
    }

    //Nuevos listaner de reward.
    public interface EarnedRewardListaner{
        void onEarnedRewardListaner(int amont);
    }
}
