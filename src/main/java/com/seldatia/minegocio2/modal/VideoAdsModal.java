/*
 * Shows a dialog containing a WebView that plays a looping, muted video through the YouTube IFrame
 * Player API. The constructor inflates the layout, turns on JavaScript and fixed viewport
 * settings, and wires a native button to unmute the page's player. Each call to show builds the
 * HTML page, fills in its sizes, loads it into the WebView and then shows the dialog. The page
 * keeps the player in the global `player` variable, which the native button's script also relies
 * on.
 */
package com.seldatia.minegocio2.modal;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.seldatia.minegocio2.R;

public class VideoAdsModal extends AlertDialog
{

    /**
     * Kept as a field so both the button handler and show can reach the same page.
     */
    private WebView webView;

    public VideoAdsModal(Context context)
    {
        super(context);

        LayoutInflater inflater=LayoutInflater.from(context);

        View view=inflater.inflate(R.layout.view_video_ads,null,false);
        webView=view.findViewById(R.id.webView);

        view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("traza","event js");
                // Runs in the loaded page and calls the global player created there, so it only
                // works after the player API has finished loading; the result is only logged.
                webView.evaluateJavascript("player.unMute();", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {

                        Log.d("traza","result");
                    }
                });
            }
        });




        WebSettings settings=webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        // JavaScript must be on for the page's player script and for evaluateJavascript to run.
        settings.setJavaScriptEnabled(true);



        setView(view);

    }

    @Override
    public void show()
    {
        // Density-scaled 200 dp, for example 400 on a density 2.0 screen; it is only logged, and
        // the page's sizes come from the fixed values passed to String.format below.
        int heigth=(int)(getContext().getResources().getDisplayMetrics().density*200);

        Log.d("traza",""+heigth);

        // The player calls onYouTubeIframeAPIReady after its script loads; onPlayerStateChange
        // then mutes, plays and loops on every state change, and the page's own button toggles
        // mute.
        String html="<!DOCTYPE html>\n" +
                "<html>\n" +
                "  <head>\n" +
                "    <style>\n" +
                "        .video{\n" +
                "          height: %spx;\n" +
                "          width: %s;\n" +
                "        }\n" +
                "    </style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <!-- 1. The <iframe> (and video player) will replace this <div> tag. -->\n" +
                "    <div id=\"player\" class=\"video\"></div><div class='video' style='position:relative;top:-%spx;display:inline;'></div>\n" +
                "       <button onclick=\"sonido()\">Click me</button>\n" +
                "\n" +
                "    <script>\n" +
                "      // 2. This code loads the IFrame Player API code asynchronously.\n" +
                "      var tag = document.createElement('script');\n" +
                "\n" +
                "      tag.src = \"https://www.youtube.com/iframe_api\";\n" +
                "      var firstScriptTag = document.getElementsByTagName('script')[0];\n" +
                "      firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);\n" +
                "\n" +
                "      // 3. This function creates an <iframe> (and YouTube player)\n" +
                "      //    after the API code downloads.\n" +
                "      var player;\n" +
                "      function onYouTubeIframeAPIReady() {\n" +
                "        player = new YT.Player('player', {\n" +
                "          playerVars: {  'loop':1 },\n" +
                "\n" +
                "          events: {\n" +
                "            'onReady': onPlayerReady,\n" +
                "            'onStateChange': onPlayerStateChange\n" +
                "          }\n" +
                "        });\n" +
                "      }\n" +
                "\n" +
                "      function onPlayerReady(event) {\n" +
                "        player.cuePlaylist('M7lc1UVf-VE');\n" +
                "      }\n" +
                "\n" +
                "      function onPlayerStateChange(event) {\n" +
                "        player.mute();\n" +
                "        player.playVideo();\n" +
                "        player.setLoop(true);\n" +
                "      }\n" +
                "      function sonido() {\n" +
                "        if(player.isMuted())\n" +
                "          player.unMute();\n" +
                "        else\n" +
                "          player.mute();\n" +
                "      }\n" +
                "    </script>\n" +
                "  </body>\n" +
                "</html>";

        // Fills the three %s slots in order: video height 700px, width "100%25", and a top offset
        // of -704px for the second div, which pulls it up over the player.
        html=String.format(html,"700","100%25","704");

        // Without base64 encoding, loadData treats %xx sequences as URL escapes, so "100%25"
        // reaches the page as a width of 100%.
        webView.loadData(html,"text/html; charset=utf-8", "UTF-8");

        // The page is loaded before the dialog appears, so each show reloads the player from the
        // start.
        super.show();
    }
}
