/*
 * Connects to an OBD adapter over TCP on a Wi-Fi network, initializes it with AT commands, then
 * relays single commands from the web side and returns their cleaned text replies. All socket work
 * runs on one single-thread executor, so baglan, komut and kapat calls run one at a time in call
 * order and never interleave on the shared streams. komut needs a prior successful baglan, and any
 * failure in either one closes and clears the connection.
 */
package com.evrevel.lojistik;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "Obd")
public class ObdPlugin extends Plugin {

    /**
     * Set together in baglan and cleared together in kapatSessiz; komut tests only soket to decide
     * whether a connection exists.
     */
    private Socket soket;
    private InputStream giris;
    private OutputStream cikis;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Adaptöre bağlan. Varsayılan adres 192.168.0.10, port 35000.
     */
    @PluginMethod
    public void baglan(PluginCall call) {
        String ip = call.getString("host", "192.168.0.10");
        int port = call.getInt("port", 35000);

        executor.execute(() -> {
            try {
                // Closes any earlier connection first, so calling baglan again replaces the old
                // socket instead of leaving it open.
                kapatSessiz();

                // Soketi WiFi ağ nesnesi üzerinden aç; yoksa varsayılan ağ kullanılır.
                Socket yeni = wifiSoketi();
                yeni.connect(new InetSocketAddress(ip, port), 5000);
                // The one-second read timeout keeps each read in gonder from blocking longer than
                // that, so its deadline loop can recheck the clock.
                yeni.setSoTimeout(1000);
                soket = yeni;
                giris = yeni.getInputStream();
                cikis = yeni.getOutputStream();

                // Adaptörü ilklendir
                String surum = gonder("ATZ", 4000);
                gonder("ATE0", 2000);   // yankı kapalı
                gonder("ATL0", 2000);   // satır sonu yok
                gonder("ATS0", 2000);   // boşluksuz yanıt
                gonder("ATH0", 2000);   // başlık kapalı
                gonder("ATSP0", 2000);  // protokolü otomatik bul

                JSObject ok = new JSObject();
                ok.put("surum", temiz(surum));
                ok.put("wifi", yeni.getLocalAddress() != null
                        ? yeni.getLocalAddress().getHostAddress() : "");
                call.resolve(ok);
            } catch (Exception e) {
                kapatSessiz();
                call.reject("Adaptöre bağlanılamadı: " + e.getMessage()
                        + ". Telefonun WiFi'si adaptörün ağına bağlı mı, kontak açık mı?");
            }
        });
    }

    /**
     * Tek bir OBD komutu gönder (örn. "0105"), yanıtı döndür.
     */
    @PluginMethod
    public void komut(PluginCall call) {
        String komut = call.getString("komut", "");
        int zamanAsimi = call.getInt("sure", 5000);

        executor.execute(() -> {
            // Rejects without touching the streams when there is no open socket, for example after
            // a failed command or kapat.
            if (soket == null || soket.isClosed()) {
                call.reject("Adaptöre bağlı değil");
                return;
            }
            try {
                String cevap = gonder(komut, zamanAsimi);
                JSObject ok = new JSObject();
                ok.put("cevap", temiz(cevap));
                call.resolve(ok);
            } catch (Exception e) {
                // After any error the connection is dropped, so later komut calls reject until
                // baglan succeeds again.
                kapatSessiz();
                call.reject("Bağlantı koptu: " + e.getMessage());
            }
        });
    }

    @PluginMethod
    public void kapat(PluginCall call) {
        executor.execute(() -> {
            kapatSessiz();
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        kapatSessiz();
        executor.shutdownNow();
    }

    private Socket wifiSoketi() throws Exception {
        ConnectivityManager cm =
            (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // Takes the first network with Wi-Fi transport; a socket from its factory sends
            // traffic over that network even when another one is the default.
            for (Network ag : cm.getAllNetworks()) {
                NetworkCapabilities yetenek = cm.getNetworkCapabilities(ag);
                if (yetenek != null && yetenek.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return ag.getSocketFactory().createSocket();
                }
            }
        }
        // With no Wi-Fi network found, the plain socket uses the default network.
        return new Socket();
    }

    /** Komut yaz, cevabını '>' gelene kadar oku. */
    private String gonder(String komut, int zamanAsimi) throws Exception {
        // önceki artıkları temizle
        while (giris.available() > 0) giris.read();

        cikis.write((komut + "\r").getBytes(StandardCharsets.US_ASCII));
        cikis.flush();

        StringBuilder arabellek = new StringBuilder();
        // With zamanAsimi 5000 and the one-second socket timeout, about five empty reads can pass
        // before the loop gives up and returns whatever it has collected, without an error.
        long bitis = System.currentTimeMillis() + zamanAsimi;
        byte[] tamp = new byte[256];
        while (System.currentTimeMillis() < bitis) {
            int n;
            try {
                n = giris.read(tamp);
            } catch (SocketTimeoutException e) {
                continue; // bitiş süresi dolana kadar bekle
            }
            if (n < 0) throw new Exception("adaptör bağlantıyı kapattı");
            arabellek.append(new String(tamp, 0, n, StandardCharsets.US_ASCII));
            // The '>' prompt marks the end of a reply.
            if (arabellek.indexOf(">") >= 0) break;
        }
        return arabellek.toString();
    }

    private static String temiz(String s) {
        // For example, "41 05 7B\r\r>" loses '>', becomes "41 05 7B\n\n", then "41 05 7B\n", and
        // is trimmed to "41 05 7B".
        return s.replace(">", "").replace("\r", "\n")
                .replaceAll("\n+", "\n").trim();
    }

    private void kapatSessiz() {
        try { if (soket != null) soket.close(); } catch (Exception ignored) {}
        // Nulling the fields is what lets komut see that the connection is gone.
        soket = null; giris = null; cikis = null;
    }
}
