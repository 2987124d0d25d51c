package com.seldatia.minegocio2.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the app's own server through Volley. Every request is a form POST (or a GET) whose
 * reply is plain text: "#200" means done, any other "#" code a refusal, and a network error reaches
 * the callback as "#500". Callbacks run on the main thread.
 */
public class NetworkManager {

    // The server's address, set only here: the system property minegocio.server (read once, e.g.
    // -Dminegocio.server=http://127.0.0.1:8390/), by default the stand-in on this machine.
    private static final String SERVER = System.getProperty("minegocio.server", "http://127.0.0.1:8390/");
    public static final String IMAGE_ADS_PATH = SERVER + "ads/";
    private static final String OK = "#200";
    private static final String ERROR = "#500";

    private final Context context;

    public NetworkManager(Context context) {
        this.context = context;
    }

    public void sendCuponServer(String cupon, String fcmToken, ListenerResult listener) {
        send(Request.Method.POST, "cupon", params("cupon", cupon, "token", fcmToken),
                respuesta -> listener.result(OK.equals(respuesta)));
    }

    // Purchase log; callers pass a null listener.
    public void registroCompra(String orderId, String purchaseToken, String fcmToken, String estado, ListenerResult listener) {
        send(Request.Method.POST, "compra", params("order_id", orderId, "purchase_token", purchaseToken, "token", fcmToken, "estado", estado),
                respuesta -> {
                    if (listener != null) listener.result(OK.equals(respuesta));
                });
    }

    public void verificarInfo(String orderId, String purchaseToken, ListenerResult listener) {
        send(Request.Method.POST, "verificar", params("order_id", orderId, "purchase_token", purchaseToken),
                respuesta -> listener.result(OK.equals(respuesta)));
    }

    // 200 when PayPal is among the server's payment forms, 100 when it lists others only, 0 when
    // it lists none or cannot be reached.
    public void formasPago(ListenerResultFinish listener) {
        send(Request.Method.GET, "formas_pago", null, respuesta -> {
            int result = 0;
            try {
                JSONArray formas = new JSONArray(respuesta);
                for (int i = 0; i < formas.length() && result != 200; i++) {
                    result = "paypal".equalsIgnoreCase(formas.getString(i)) ? 200 : 100;
                }
            } catch (JSONException ignored) {
            }
            listener.result(result);
        });
    }

    // "#200" when the folder is free, "#501" when the server rejects it, otherwise its domain.
    public void checkFolderDrive(String folderUrl, Listener<String> listener) {
        send(Request.Method.POST, "sitio/check", params("folder", folderUrl), listener);
    }

    // "#201" when the name is taken, otherwise the new domain.
    public void registroWebDrive(String folderUrl, String siteName, Listener<String> listener) {
        send(Request.Method.POST, "sitio/registro", params("folder", folderUrl, "nombre", siteName), listener);
    }

    public void uploadInfoDrive(String folderId, String dominio, ListenerResult listener) {
        send(Request.Method.POST, "sitio/upload", params("folder_id", folderId, "dominio", dominio),
                respuesta -> listener.result(OK.equals(respuesta)));
    }

    // The house-ads list as JSON array text, or "#500".
    public void downloadAds(Listener<String> listener) {
        send(Request.Method.GET, "anuncios", null, listener);
    }

    private void send(int method, String ruta, Map<String, String> params, Listener<String> listener) {
        StringRequest request = new StringRequest(method, SERVER + ruta, listener::result, error -> listener.result(ERROR)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }

    private static Map<String, String> params(String... claveValor) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < claveValor.length; i += 2) {
            map.put(claveValor[i], claveValor[i + 1]);
        }
        return map;
    }

    public interface Listener<T> {
        void result(T result);
    }

    public interface ListenerResult {
        void result(boolean ok);
    }

    public interface ListenerResultFinish {
        void result(int result);
    }
}
