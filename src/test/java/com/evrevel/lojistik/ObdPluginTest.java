/*
 * Each test starts stubs/ObdAdaptor.java in a separate JVM on a free loopback port, then starts
 * the app and calls the Obd plugin with the same JSON messages the page posts to androidBridge.
 * Replies are found by polling the JavaScript that the bridge evaluates in the shadow WebView.
 */
package com.evrevel.lojistik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Calls the Obd plugin the way the page does, through the bridge, against stubs/ObdAdaptor. */
@RunWith(RobolectricTestRunner.class)
public class ObdPluginTest {

    /** Mode 01, PID 05: coolant temperature. */
    private static final String KOMUT = "{\"komut\":\"0105\"}";

    private Process adaptor;
    private int port;
    private ShadowWebView web;
    private int sayac;

    @Before
    public void basla() throws Exception {
        // Argument "0" lets the server pick a free port, so parallel runs don't collide.
        adaptor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "stubs/ObdAdaptor.java", "0").start();
        // The server's first output line is its port, and readLine blocks until it is printed, so
        // the server is listening before any test connects.
        port = Integer.parseInt(
            new BufferedReader(new InputStreamReader(adaptor.getInputStream())).readLine());
        web = shadowOf(MainActivityTest.baslat().getBridge().getWebView());
    }

    @After
    public void bitir() {
        adaptor.destroy();
    }

    /** Posts the page's message and waits for the reply that the bridge hands to the WebView. */
    private JSObject cagir(String metot, String secenekler) throws Exception {
        // Ids run c1, c2, … within one test, so the poll below matches only this call's reply.
        String id = "c" + ++sayac;
        ((MessageHandler) web.getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Obd\",\"methodName\":\"" + metot
                + "\",\"options\":" + secenekler + "}");
        // Polls for up to 20 seconds. Idling the main looper runs queued bridge work, and the
        // reply is the text between the first '(' and the last ')' of the evaluated call.
        for (long son = System.currentTimeMillis() + 20000; System.currentTimeMillis() < son; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(20);
        }
        throw new AssertionError(metot + " did not answer");
    }

    private static String adres(int hedef) {
        return "{\"host\":\"127.0.0.1\",\"port\":" + hedef + "}";
    }

    private static String hata(JSObject cevap) throws Exception {
        return cevap.getJSObject("error").getString("message");
    }

    @Test
    public void baglanKomutKapat() throws Exception {
        JSObject baglandi = cagir("baglan", adres(port)).getJSObject("data");
        assertEquals("ELM327 v1.5", baglandi.getString("surum"));
        assertEquals("127.0.0.1", baglandi.getString("wifi"));
        // The adaptor answers "0105" with "41", the PID "05" and its data "7B", which gives
        // "41057B".
        assertEquals("41057B",
            cagir("komut", KOMUT).getJSObject("data").getString("cevap"));
        assertTrue(cagir("kapat", "{}").getBoolean("success"));
        // After kapat, commands fail as not connected.
        assertEquals("Adaptöre bağlı değil", hata(cagir("komut", KOMUT)));
    }

    @Test
    public void hatalar() throws Exception {
        int bos;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the connect attempt fails.
        try (ServerSocket s = new ServerSocket(0)) { bos = s.getLocalPort(); }
        assertTrue(hata(cagir("baglan", adres(bos))).startsWith("Adaptöre bağlanılamadı: "));

        cagir("baglan", adres(port));
        adaptor.destroy();
        // waitFor makes sure the server is gone before the next command, so the plugin sees a
        // dropped connection.
        adaptor.waitFor();
        assertTrue(hata(cagir("komut", KOMUT)).startsWith("Bağlantı koptu: "));
        // After a drop, the plugin reports itself as not connected.
        assertEquals("Adaptöre bağlı değil", hata(cagir("komut", KOMUT)));
    }
}
