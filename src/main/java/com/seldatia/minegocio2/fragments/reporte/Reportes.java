/*
 * Shows a grid of report shortcuts and meters access to them, either through a per-device view
 * counter or through an unlimited-reports purchase made with Google Play Billing. The billing
 * client is built when the view is created; once it connects it consumes any owned purchases and
 * loads the product details that the purchase flow needs later. Each consumed purchase is checked
 * by its signature, then either granted at once or checked by the server, and every outcome is
 * reported through NetworkManager. Rewarded videos hosted by MainActivity can refill the counter,
 * and an alternative payment screen is offered when Play Services is unavailable.
 */
package com.seldatia.minegocio2.fragments.reporte;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.seldatia.minegocio2.AppConfig.AppConfig;
import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.DetailActivity;
import com.seldatia.minegocio2.MainActivity;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.modal.ReportesVistasModal;
import com.seldatia.minegocio2.network.NetworkManager;
import com.seldatia.minegocio2.util.Mensaje;
import com.seldatia.minegocio2.util.ValidarInput;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class Reportes extends Fragment implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        ReportesVistasModal.SelectOptionReporteVistas,
        PurchasesUpdatedListener
{
    /**
     * Base64 X.509 RSA public key that verifyPurchase checks each purchase signature against.
     */
    private final String PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";

    private ReportesVistasModal reportesVistasModal;

    private BillingClient billingClient;

    /**
     * Filled only by the SKU details query in setupBillingClient; while it is null,
     * requestPurchaseReportsUnlimited asks the user to wait and retry instead of launching the
     * purchase flow.
     */
    private SkuDetails skuDetailsReportsUnlimited = null;

    /**
     * Cleared right after the purchase flow is launched, so the next queryPurchases call skips
     * once and sets it back to true. That keeps the resume after the purchase screen from also
     * consuming purchases that onPurchasesUpdated already handles.
     */
    private boolean isBillingResume = true;

    /**
     * Firebase messaging token, filled asynchronously by setToken; it may still be null when a
     * purchase is reported, and the literal "null" is then sent.
     */
    private String token;

    /**
     * Read in onCreateView; in AppConfig.VENDEDOR_MODO the grid is cut down to six sales-side
     * reports.
     */
    private int userModo;

    private Activity activity;

    private TextView labReportes;

    /**
     * Card holding the purchase and video options; hidden once unlimited reports are granted. It
     * stays null until onViewCreated runs.
     */
    private CardView contentReport;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // Later methods cast this same reference to MainActivity, so the host must be a
            // MainActivity for onCreateView and the reward flow to work.
            activity = (Activity) context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the reward retry in lauchVideoReward can tell, after its long wait, that the
        // fragment has been detached.
        activity = null;
    }

    private void setupBillingClient(){
        // Pending purchases must be enabled on the builder. Purchase results arrive through
        // onPurchasesUpdated on this fragment.
        billingClient = BillingClient
                .newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("traza", "onBillingSetupFinished: " + billingResult.getResponseCode());
                // On a failed setup nothing is queried and skuDetailsReportsUnlimited stays null,
                // which routes later purchase attempts into the wait-and-retry path.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    // Purchases already owned are consumed before the product is looked up, so a
                    // purchase left unconsumed by an earlier session is granted again here.
                    queryPurchases();

                    List<String> skuList = new ArrayList<>();
                    skuList.add(ITEM_VIEWS_REPORTS_UNLIMITED);

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(), (_billingResult, _skuDetailsList) -> {
                        Log.d("traza", "onSkuDetailsResponse: " + _billingResult.getResponseCode());
                        if (_billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && _skuDetailsList != null){
                            for (SkuDetails skuDetails : _skuDetailsList) {
                                // Only the single unlimited-reports product is kept; any other SKU
                                // in the response is ignored.
                                if (skuDetails.getSku().equals(ITEM_VIEWS_REPORTS_UNLIMITED)){
                                    skuDetailsReportsUnlimited = skuDetails;
                                }
                            }
                        }else{
                            Log.d("traza", "No se realizo result items");
                        }
                    });
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("traza", "onBillingServiceDisconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchaseList) {

        Log.d("traza", "onPurchasesUpdated: " + billingResult.getResponseCode());

        // A successful response can list several purchases. Each purchased one is consumed
        // separately, while pending ones only get an alert and are picked up by a later
        // queryPurchases once they complete.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null){
            for (Purchase purchase:purchaseList ) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                    Log.d("traza", "onPurchasesUpdated: consumeAsync");
                    consumeAsync(purchase);
                }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                    Mensaje.alert(activity, R.string.compra_pendiente_google_play, null);
                }
            }
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            Log.d("traza", "pendiente compra");
            Mensaje.alert(activity, R.string.intento_compra_pendiente_google_play, null);
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
            Log.d("traza", "cacel compra");
        }else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR){
            Log.d("traza", "error compra -> tarjeta invalida");
        }else{
            Log.d("traza", "error respuesta:" + billingResult.getResponseCode());
            // Any other code is shown to the user; for example, response code 3 gives the general
            // error text followed by ":  er.3".
            Mensaje.alert(activity, String.format("%s:  er.%s", getString(R.string.error_general_google_play), billingResult.getResponseCode()), null);
        }
    }

    /**
     * Consumes first and verifies afterwards, so a purchase that fails the signature check is
     * already consumed when the failure is reported. Each path sends registroCompra a status
     * string naming where the check ran and whether it passed.
     */
    private void consumeAsync(Purchase purchase){
        Log.d("traza", "consumeAsync: init");
        ConsumeParams consumeParams = ConsumeParams
                .newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The purchase is only granted inside this callback; if consumption fails, nothing is
        // recorded and the purchase stays owned for the next query.
        billingClient.consumeAsync(consumeParams, (billingResult, s) -> {
            Log.d("traza", "consumeAsync:" + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                boolean isSuccess = verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
                if (!isSuccess){
                    Log.d("traza", "fail verificado");
                    new NetworkManager(activity).registroCompra(purchase.getOrderId(), purchase.getPurchaseToken(),
                            !ValidarInput.isEmpty(token) ? token : "null",
                            "fail-checkApp-5 -> V2",null);

                    Mensaje.alert(activity, R.string.error_compra_google_play, null);
                    return;
                }

                // Order IDs starting with "GPA", matched without regard to case after toUpperCase,
                // are granted from the local signature check alone. Any other order ID waits for
                // the server's verificarInfo answer.
                if (purchase.getOrderId().toUpperCase().startsWith("GPA")){
                    confirmReportesIlimitados();
                    new NetworkManager(activity).registroCompra(purchase.getOrderId(), purchase.getPurchaseToken(),
                            !ValidarInput.isEmpty(token) ? token : "null",
                            "ok-checkApp-5 -> V2",null);
                    Log.d("traza", "REPORT_UNLIMITED");
                }else{
                    NetworkManager network = new NetworkManager(activity);
                    // Blocking dialog that cannot be cancelled, so the user cannot leave the
                    // screen while the server check is still running.
                    ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setCancelable(false);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getString(R.string.load_info));
                    progressDialog.show();
                    //verificar con el servidor las transcciones
                    network.verificarInfo(purchase.getOrderId(), purchase.getPurchaseToken(), result -> {
                        progressDialog.dismiss();
                        if (result){
                            confirmReportesIlimitados();
                            new NetworkManager(activity).registroCompra(purchase.getOrderId(), purchase.getPurchaseToken(),
                                    !ValidarInput.isEmpty(token) ? token : "null",
                                    "ok-checkServer-5 -> V2",null);
                            Log.d("traza", "REPORT_UNLIMITED");
                        }else{
                            new NetworkManager(activity).registroCompra(purchase.getOrderId(), purchase.getPurchaseToken(),
                                    !ValidarInput.isEmpty(token) ? token : "null",
                                    "fail-checkServer-5 -> V2",null);
                            Mensaje.alert(activity, R.string.error_compra_google_play, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Three cases in order. When the client is not connected, it either offers the alternative
     * payment screen or offers a reconnect and retry. When the product details are missing, it
     * offers a retry without reconnecting. Otherwise it starts the Play purchase flow.
     */
    private void requestPurchaseReportsUnlimited(){
        if (!billingClient.isReady()) {
            try {
                GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
                // The alternative payment offer needs both: Play Services not reporting SUCCESS
                // and the device language resource equal to "es". Any exception in this check
                // falls through to the reconnect prompt below.
                if (googleApiAvailability.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS && getString(R.string.idioma_dispostivo).equals("es")) {
                    Mensaje.confirm(activity, null, getString(R.string.request_paypal), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ProgressDialog progressDialog = new ProgressDialog(activity);
                            progressDialog.setMessage(getString(R.string.load_info));
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.show();

                            new NetworkManager(activity).formasPago(new NetworkManager.ListenerResultFinish() {
                                @Override
                                public void result(int result) {
                                    progressDialog.dismiss();
                                    // Only codes 200, 100 and 0 get a response; any other result
                                    // just closes the progress dialog.
                                    switch (result){
                                        case 200:
                                            Intent intent = new Intent(activity, DetailActivity.class);
                                            intent.putExtra("fragment", 800);
                                            // Request code 321 is handled in onActivityResult,
                                            // which hides the purchase card if unlimited access
                                            // was granted meanwhile.
                                            startActivityForResult(intent, 321);
                                            break;
                                        case 100:
                                            Mensaje.alert(activity, R.string.paypal_info, null);
                                            break;
                                        case 0:
                                            Mensaje.alert(activity, R.string.sin_informacion, null);
                                            break;
                                    }
                                }
                            });
                        }
                    }, null);
                    return;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            

            // The retry rebuilds the billing client, because the current one is not connected.
            Mensaje.confirm(activity, null, getString(R.string.error_conexion_google_play), (dialogInterface, i) -> waitResultBilling(true), null);
            return;
        }

        if (skuDetailsReportsUnlimited == null){
            Mensaje.confirm(activity, null, getString(R.string.error_conexion_google_play), (dialogInterface, i) -> waitResultBilling(false), null);
            return;
        }

        
        BillingFlowParams purchase = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetailsReportsUnlimited)
                .build();
        billingClient.launchBillingFlow(activity, purchase);
        // Set only after the flow is launched, so a failed or skipped launch never suppresses the
        // next purchase query.
        isBillingResume = false;
    }

    @Override
    public void launchReportesIlimitadosListener() {
        requestPurchaseReportsUnlimited();
    }

    /**
     * Gives the billing setup time to finish, then calls requestPurchaseReportsUnlimited again. It
     * waits 10 s after rebuilding the client and 5 s when only the product details are awaited.
     * The next attempt can end in the same confirm dialog, so each retry needs the user to accept
     * again.
     */
    private void waitResultBilling(boolean disconnectedBillingClient){
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage(getString(R.string.load_info));

        // Replaces billingClient; the new client's connection starts a fresh purchase query and
        // product lookup.
        if (disconnectedBillingClient)
            setupBillingClient();

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected void onPreExecute() {
                progressDialog.show();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // Runs on a background thread, so the sleep does not block the UI while the
                    // modal dialog stays shown.
                    Thread.sleep(disconnectedBillingClient ? 10000 : 5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                progressDialog.dismiss();
                requestPurchaseReportsUnlimited();
            }
        }.execute();
    }

    /**
     * Called from onResume and from a successful billing setup. It consumes every purchase in the
     * PURCHASED state and leaves pending ones for a later call.
     */
    private void queryPurchases(){

        if (!isBillingResume){
            Log.d("traza", "not queryPurchases");
            isBillingResume = true;
            return;
        }

        new AsyncTask<Void, Void, Purchase.PurchasesResult>(){
            @Override
            protected Purchase.PurchasesResult doInBackground(Void... voids) {
                Log.d("traza", "queryPurchases");
                // Synchronous query on the cached purchases; it is kept off the main thread in
                // doInBackground, and the result is handled back on the UI thread in
                // onPostExecute.
                return billingClient.queryPurchases(BillingClient.SkuType.INAPP);
            }

            @Override
            protected void onPostExecute(Purchase.PurchasesResult purchasesResult) {
                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                Log.d("traza", "code:" + purchasesResult.getResponseCode());
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchaseList != null){
                    Log.d("traza", "purchase ok");
                    for (Purchase purchase:purchaseList ) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                            Log.d("traza", "succes");
                            consumeAsync(purchase);

                        }else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
                            //acciones Compra pendiente
                            Log.d("traza", "pending");
                        }
                    }
                }else{
                    Log.d("traza", "purchase null");
                }
            }
        }.execute();
    }

    /**
     * Returns true only when the SHA1withRSA signature, decoded from Base64, matches the purchase
     * JSON under PUBLIC_KEY. Any decoding, key or verification exception is logged and reported as
     * false.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            byte[] decodedKey = Base64.decode(ValidarInput.isEmpty_(PUBLIC_KEY), Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey key = (PublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset to turn the signed JSON into the bytes
            // being checked.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    private void confirmReportesIlimitados(){
        // Stores 751L through SystemApp; SystemApp.checkSystemX is consulted afterwards to skip
        // the view counter and hide the purchase card.
        SystemApp.setSystem64app(activity, 751L);
        // Null check needed because a consume callback started from setupBillingClient in
        // onCreateView can finish before onViewCreated has found the card.
        if (contentReport != null)
            contentReport.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        // Cast assumes the host is MainActivity, even though onAttach accepts any Activity.
        ActionBar supportActionBar =((MainActivity)activity).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.reportes);
            supportActionBar.setSubtitle("");
        }

        reportesVistasModal = new ReportesVistasModal(activity);

        // Billing starts before the layout exists; state it produces is applied to views only once
        // they are found in onViewCreated.
        setupBillingClient();

        setToken();

        userModo = AppConfig.userModo(activity);

        return inflater.inflate(R.layout.fragment_reportes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        GridView gridView = view.findViewById(R.id.gridView);
        labReportes = view.findViewById(R.id.labReportes);
        contentReport = view.findViewById(R.id.contentReportOption);

        // Shows the remaining report views that SystemApp stores.
        labReportes.setText(String.valueOf(SystemApp.getSystem32vr(activity)));

        // Each Reporte carries the report code later sent to DetailActivity as the "fragment"
        // extra, a string resource for its label and a background drawable. Codes are grouped by
        // colour, not by numeric order.
        List<Reporte> items = new ArrayList<>();

        // reporte generales
        items.add(new Reporte(500, R.string.transaccion_dia, R.drawable.background_verde_800));
        items.add(new Reporte(520, R.string.resumen_transacciones, R.drawable.background_verde_800));

        // reporte del credito
        items.add(new Reporte(501, R.string.ventas_credito, R.drawable.background_amarillo));
        items.add(new Reporte(502, R.string.compras_credito, R.drawable.background_amarillo));
        items.add(new Reporte(503, R.string.ingreso_extra_credito, R.drawable.background_amarillo));
        items.add(new Reporte(504, R.string.gasto_extra_credito, R.drawable.background_amarillo));
        items.add(new Reporte(529, R.string.prestamos_activos, R.drawable.background_amarillo));

        // reporte de ventas y compras
        items.add(new Reporte(505, R.string.producto_ventas, R.drawable.background_purpura));
        items.add(new Reporte(506, R.string.producto_compras, R.drawable.background_purpura));
        items.add(new Reporte(507, R.string.materia_compras, R.drawable.background_purpura));
        items.add(new Reporte(508, R.string.manufactura_ventas, R.drawable.background_purpura));
        items.add(new Reporte(509, R.string.servicio_ventas, R.drawable.background_purpura));
        items.add(new Reporte(535, R.string.categoria_ingreso, R.drawable.background_cyan));
        items.add(new Reporte(536, R.string.categoria_gasto, R.drawable.background_cyan));

        // reportes de producto y materia prima
        items.add(new Reporte(530, R.string.producto_analisis, R.drawable.background_purpura_2));
        items.add(new Reporte(531, R.string.materia_prima_analisis, R.drawable.background_purpura_2));
        items.add(new Reporte(532, R.string.servicio_analisis, R.drawable.background_purpura_2));
        items.add(new Reporte(533, R.string.manufactura_analisis, R.drawable.background_purpura_2));

        // reportes etiquetas
        items.add(new Reporte(510, R.string.categoria_producto_ventas, R.drawable.background_rosa));
        items.add(new Reporte(511, R.string.categoria_producto_compras, R.drawable.background_rosa));
        items.add(new Reporte(512, R.string.categoria_materia_compras, R.drawable.background_rosa));
        items.add(new Reporte(513, R.string.categoria_manufactura_ventas, R.drawable.background_rosa));

        // reportes transaccionales
        items.add(new Reporte(514, R.string.clientes, R.drawable.background_cyan));
        items.add(new Reporte(525, R.string.cliente_historial, R.drawable.background_cyan));
        items.add(new Reporte(515, R.string.proveedores, R.drawable.background_cyan));
        items.add(new Reporte(526, R.string.proveedor_historial, R.drawable.background_cyan));
        items.add(new Reporte(524, R.string.empleados, R.drawable.background_cyan));

        // reportes merma
        items.add(new Reporte(516, R.string.merma_productos, R.drawable.background_lima));
        items.add(new Reporte(517, R.string.merma_materia_prima, R.drawable.background_lima));

        // reportes forma de pago y etiquetas de transacciones
        items.add(new Reporte(518, R.string.forma_pago, R.drawable.background_teal));
        items.add(new Reporte(519, R.string.etiqueta_venta, R.drawable.background_teal));
        items.add(new Reporte(523, R.string.etiqueta_compra, R.drawable.background_teal));

        // reportes documentos
        items.add(new Reporte(527, R.string.cotizacion_reporte, R.drawable.background_indigo));
        items.add(new Reporte(528, R.string.orden_reporte, R.drawable.background_indigo));

        //reportes inventarios
        items.add(new Reporte(521, R.string.producto_inventario_resumen, R.drawable.background_cafe));
        items.add(new Reporte(522, R.string.materia_prima_inventario_resumen, R.drawable.background_cafe));
        items.add(new Reporte(534, R.string.modificacion_inventario, R.drawable.background_cafe));

        if (userModo == AppConfig.VENDEDOR_MODO){
            // Replaces the full list, so a user in this mode sees only these six entries, in this
            // order.
            items.clear();

            items.add(new Reporte(501, R.string.ventas_credito, R.drawable.background_amarillo));
            items.add(new Reporte(505, R.string.producto_ventas, R.drawable.background_purpura));
            items.add(new Reporte(508, R.string.manufactura_ventas, R.drawable.background_purpura));
            items.add(new Reporte(509, R.string.servicio_ventas, R.drawable.background_purpura));
            items.add(new Reporte(514, R.string.clientes, R.drawable.background_cyan));
            items.add(new Reporte(527, R.string.cotizacion_reporte, R.drawable.background_indigo));
        }

        Adaptador adaptador = new Adaptador(items);
        gridView.setAdapter(adaptador);
        gridView.setOnItemClickListener(this);

        view.findViewById(R.id.labVistasReportes).setOnClickListener(this);

        // When unlimited access is already active, the purchase and video options are hidden from
        // the start.
        if (SystemApp.checkSystemX(activity)) {
            contentReport.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up purchases that completed while the fragment was paused, apart from the single
        // resume skipped after launching the flow.
        queryPurchases();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is ended only when it is ready; a client that never connected is left as
        // it is.
        if (billingClient != null && billingClient.isReady())
            billingClient.endConnection();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.labVistasReportes:
                // Passes this fragment as the listener, so the modal's choices call
                // launchReportesIlimitadosListener or launchVideosListener.
                reportesVistasModal.show(this);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Without unlimited access each opened report uses one stored view. For example, a count
        // of 3 becomes 2, is saved and is shown before the report opens. At 0, the report does not
        // open and the user is offered the modal.
        if (!SystemApp.checkSystemX(activity)) {
            int views = SystemApp.getSystem32vr(activity);

            if (views < 1) {
                Mensaje.confirm(activity, null, getString(R.string.sin_vistas_reportes), (dialogInterface, i1) -> reportesVistasModal.show(this), null);
                return;
            }

            // The count is lowered before the report screen starts, so backing out of the report
            // does not give the view back.
            views--;
            SystemApp.setSystem32vr(activity, views);

            labReportes.setText(String.valueOf(views));
        }

        Intent intent = new Intent(activity, DetailActivity.class);
        Reporte reporte = (Reporte) adapterView.getItemAtPosition(i);
        intent.putExtra("fragment", reporte.reporte);

        // Some reports need extra arguments. Inventory codes 521 and 522 send "producto" 10 or 15,
        // and credit codes 501 to 504 and 529 send "transaccion" 10, 20, 30, 40 or 60 along with
        // their title string.
        switch (reporte.reporte){
            case 521:
                intent.putExtra("producto", 10);
                break;
            case 522:
                intent.putExtra("producto", 15);
                break;
            case 501:
                intent.putExtra("transaccion", 10);
                intent.putExtra("titulo", getString(R.string.ventas_credito));
                break;
            case 502:
                intent.putExtra("transaccion", 20);
                intent.putExtra("titulo", getString(R.string.compras_credito));
                break;
            case 503:
                intent.putExtra("transaccion", 30);
                intent.putExtra("titulo", getString(R.string.ingreso_extra_credito));
                break;
            case 504:
                intent.putExtra("transaccion", 40);
                intent.putExtra("titulo", getString(R.string.gasto_extra_credito));
                break;
            case 529:
                intent.putExtra("transaccion", 60);
                intent.putExtra("titulo", getString(R.string.prestamos_activos));
            default:
                break;
        }

        startActivity(intent);
    }

    @Override
    public void launchVideosListener() {
        // Checked because lauchVideoReward casts activity to MainActivity.
        if (activity instanceof MainActivity) {
            lauchVideoReward(true);
        }
    }

    /**
     * When showReward returns false and messageNotFound is true, it waits about 27 s (6 s, 8 s and
     * 13 s, moving the bar to 10, 33, 70 and 100) and then tries once more with messageNotFound
     * false. A second failure shows the no-videos alert instead of waiting again.
     */
    private void lauchVideoReward(boolean messageNotFound){
        if (!((MainActivity)activity).showReward((value) -> {
            // The reward callback hands back the new view count, which is only shown here; storing
            // it is left to showReward.
            labReportes.setText(String.valueOf(value));
            Log.d("traza", "succes reward");
        })) {
            if (messageNotFound) {
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setMessage(getString(R.string.load_info));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected void onPreExecute() {
                        progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {
                        try {
                            activity.runOnUiThread(() -> progressDialog.setProgress(10));
                            Thread.sleep(6000);

                            activity.runOnUiThread(() -> progressDialog.setProgress(33));
                            Thread.sleep(8000);

                            activity.runOnUiThread(() -> progressDialog.setProgress(70));
                            Thread.sleep(13000);

                            activity.runOnUiThread(() -> progressDialog.setProgress(100));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void unused) {
                        progressDialog.dismiss();
                        // The fragment can be detached during the long wait, and the retry needs
                        // the host activity.
                        if (activity == null)
                            return;
                        lauchVideoReward(false);
                    }
                }.execute();
            }else
                Mensaje.alert(activity, R.string.sin_acceso_videos, null);
        }
    }

    private void setToken(){
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    try {
                        // Any failed or missing task leaves the token null, which purchase reports
                        // turn into the string "null".
                        token = (task != null && task.isSuccessful()) ? task.getResult() : null;
                        Log.d("traza",   ValidarInput.isEmpty(token) ? "null": "token ok");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // HELP_MENU serves both as the item id and as its order in the menu; the title is empty
        // because only the icon is shown.
        menu.add(0, HELP_MENU, HELP_MENU, "")
                .setIcon(R.drawable.help_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == HELP_MENU){
            Mensaje.alert(activity, R.string.info_reportes_views, null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private final String ITEM_VIEWS_REPORTS_UNLIMITED = "reportes_ilimitados";
    private final int HELP_MENU = 600;

    private static class Reporte {
        /**
         * Report code sent as the "fragment" extra, string resource for the label and drawable
         * resource for the tile background.
         */
        int reporte, nombre, drawable;

        Reporte(int reporte, int nombre, int drawable) {
            this.reporte = reporte;
            this.nombre = nombre;
            this.drawable = drawable;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only the result of the alternative payment screen is handled; resultCode and data are
        // ignored, and access is read back through SystemApp instead.
        if (requestCode == 321){
            if (SystemApp.checkSystemX(activity)) {
                contentReport.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adapter over the fixed report list; item ids are simply positions, and onItemClick reads the
     * Reporte back with getItemAtPosition.
     */
    private class Adaptador extends BaseAdapter{

        private List<Reporte> items;

        public Adaptador(List<Reporte> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views are reused, so the background and label below are set on every call
            // to overwrite what the earlier item left.
            if (view == null){
                view = LayoutInflater.from(activity).inflate(R.layout.item_reporte, viewGroup, false);
            }

            Reporte item = items.get(i);

            view.setBackground( ContextCompat.getDrawable(activity, item.drawable));

            ((TextView)view.findViewById(R.id.labNombre)).setText(item.nombre);
            return view;
        }
    }
}
