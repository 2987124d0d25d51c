/*
 * Hosts a web view that opens a payment checkout page and watches page loads to detect the
 * outcome. When a page starts loading at the success address, the activity finishes, a system
 * value is stored through SystemApp, and a purchase record tagged with the current time in
 * milliseconds is sent through NetworkManager. The cancel address only finishes the activity. When
 * a finished page URL ends with "checkout/done", ignoring case, the same value is stored and
 * another purchase record is sent.
 */
package com.seldatia.minegocio2.fragments.config;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.seldatia.minegocio2.AppConfig.SystemApp;
import com.seldatia.minegocio2.R;
import com.seldatia.minegocio2.network.NetworkManager;

public class PayPalWebView extends Fragment {
    /**
     * Host activity, set in onAttach and cleared in onDetach; the web view callbacks use it.
     */
    private Activity activity;
    private ProgressBar progressBar;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            activity = (Activity) context;
        }catch (ClassCastException e){
            throw new ClassCastException();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity=null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pay_pal_web_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        WebView miVisor=view.findViewById(R.id.webview);
        progressBar=view.findViewById(R.id.progress);
        miVisor.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each navigation is loaded in this same web view, and returning true keeps the
                // system from handling it elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Exact string match, so the same address with a query string or a trailing slash
                // does not count.
                if("https://app-host.example/succes.html".equals(url)){
                    activity.finish();
                    SystemApp.setSystem64app(activity, 751);
                    // The millisecond time tags both identifier fields of the record, for example
                    // "t:" followed by the time.
                    long token=System.currentTimeMillis();
                    new NetworkManager(activity).registroCompra("PayPal return:"+token,"t:"+token,"tokenFCM","ok-checkApp-5 -> V2", null);

                }else if("https://app-host.example/cancel.html".equals(url)) {
                    activity.finish();
                }
                Log.d("traza start", url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hidden after the first finished page and not shown again for later pages.
                progressBar.setVisibility(View.GONE);
                if(url!=null) {
                    // Lower-cased and trimmed so the suffix check ignores case and surrounding
                    // spaces.
                    String res = url.toLowerCase().trim();

                    if (res.endsWith("checkout/done".toLowerCase())) {
                        long token = System.currentTimeMillis();
                        SystemApp.setSystem64app(activity, 751);
                        new NetworkManager(activity).registroCompra("PayPal done:" + token, "t:" + token, "tokenFCM", "ok-checkApp-5 V2", null);
                    }
                    Log.d("traza finish", url);
                }
            }
        });
        WebSettings webSettings = miVisor.getSettings();
        // Scripts are enabled for the checkout page loaded below.
        webSettings.setJavaScriptEnabled(true);
        miVisor.loadUrl("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID");

    }

}
