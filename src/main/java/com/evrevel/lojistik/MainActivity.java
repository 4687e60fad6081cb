package com.evrevel.lojistik;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered BEFORE super.onCreate — Capacitor reads the plugin list during onCreate.
        registerPlugin(EvrevelPlugin.class);
        registerPlugin(ObdPlugin.class);
        super.onCreate(savedInstanceState);

        BildirimServisi.kanallariKur(this);

        // Hardware/edge back button behavior: if the page has an open panel
        // (via window.geriTusu on the web side), let it close; otherwise step
        // WebView history rather than exit; if there's no history left,
        // minimize (do not kill) the app.
        final OnBackPressedCallback geri =
            new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    WebView wv =
                        getBridge() != null ? getBridge().getWebView() : null;
                    // With no bridge or WebView there is nothing to ask, so the app is minimized
                    // directly.
                    if (wv == null) { moveTaskToBack(true); return; }
                    // A '0' reply (geriTusu exists but closed nothing) skips history and
                    // minimizes.
                    wv.evaluateJavascript(
                        "(function(){try{return window.geriTusu?(window.geriTusu()?'1':'0'):'yok'}catch(e){return 'yok'}})()",
                        sonuc -> {
                            // evaluateJavascript hands back the result JSON-encoded, so a string
                            // arrives wrapped in quotes. Stripping them lets it match "1" and
                            // "yok". A null result becomes empty and so ends in minimize.
                            String s = sonuc == null ? "" : sonuc.replace("\"", "");
                            // 1 = an open panel was closed; do nothing
                            if ("1".equals(s)) return;
                            // yok = the page has no window.geriTusu; use the browser history
                            if ("yok".equals(s) && wv.canGoBack()) { wv.goBack(); return; }
                            // no history / no open panel: minimize
                            moveTaskToBack(true);
                        });
                }
            };
        // The callback is enabled from the start and tied to this activity's lifecycle.
        getOnBackPressedDispatcher().addCallback(this, geri);
    }
}
