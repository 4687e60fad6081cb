/*
 * Starts MainActivity under Robolectric and checks the startup state and the back-button handling.
 * The back test depends on the page's answer to window.geriTusu: it can keep the press, let the
 * WebView go back, or send the task to the back. baslat is shared with ObdPluginTest, which needs
 * the same started bridge.
 */
package com.evrevel.lojistik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app; Capacitor's Bridge reads the WebView package, which the host has none of. */
    static MainActivity baslat() {
        PackageInfo paket = new PackageInfo();
        paket.packageName = "com.google.android.webview";
        paket.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(paket);
        // setup() runs the activity through create, start and resume, so the Bridge and its
        // WebView exist when it returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void uygulamaBaslar() {
        MainActivity aktivite = baslat();
        Bridge bridge = aktivite.getBridge();
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
        // Both plugins must be registered with the bridge under the names the page uses.
        assertNotNull(bridge.getPlugin("Obd"));
        assertNotNull(bridge.getPlugin("Evrevel"));
        // The test expects startup to have created the notification channel with id KANAL_ID.
        assertNotNull(aktivite.getSystemService(NotificationManager.class)
            .getNotificationChannel(BildirimServisi.KANAL_ID));
    }

    /**
     * Presses back; the page's window.geriTusu answers sonuc, JSON-encoded as a WebView does. Checks
     * whether the task moved to the back and how often the WebView went back.
     */
    private void geri(String sonuc, boolean gecmis, boolean arkaya, int geriGitme) {
        MainActivity aktivite = baslat();
        ShadowWebView web = shadowOf(aktivite.getBridge().getWebView());
        web.setCanGoBack(gecmis);
        // The shadow WebView runs no script, so the press only records the evaluated call, and the
        // test then hands its callback the answer.
        aktivite.getOnBackPressedDispatcher().onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(sonuc);
        assertEquals(arkaya, shadowOf(aktivite).isTaskMovedToBack());
        assertEquals(geriGitme, web.getGoBackInvocations());
    }

    @Test
    public void geriTusu() {
        // "1" keeps the press: the task stays in front and there is no goBack. "yok" with history
        // gives one goBack. "0" moves the task to the back, and so does a null answer with no
        // history.
        geri("\"1\"", true, false, 0);
        geri("\"yok\"", true, false, 1);
        geri("\"0\"", true, true, 0);
        geri(null, false, true, 0);
    }
}
