// Stand-in for the Wi-Fi OBD-II adapter (ELM327 style), a device that can't be had here: a plain TCP
// server on 127.0.0.1 that answers ObdPlugin. Run: java stubs/ObdAdaptor.java PORT (0 picks a free
// port); it prints the port it listens on.
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class ObdAdaptor {

    /** Mode 01 data bytes it holds, by PID: coolant temperature, engine speed, vehicle speed. */
    static final Map<String, String> VERI = Map.of("05", "7B", "0C", "1AF8", "0D", "3C");

    public static void main(String[] args) throws IOException {
        ServerSocket sunucu =
            new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println(sunucu.getLocalPort());
        while (true) {
            Socket soket = sunucu.accept();
            new Thread(() -> hizmet(soket)).start();
        }
    }

    /** Commands end with CR; each answer is its line, CR, a blank line and the prompt. */
    static void hizmet(Socket soket) {
        try (soket) {
            InputStream giris = soket.getInputStream();
            StringBuilder komut = new StringBuilder();
            // read() gives -1 when the peer closes, and the connection is closed in turn.
            for (int c; (c = giris.read()) >= 0; ) {
                if (c != '\r') { komut.append((char) c); continue; }
                String cevap = cevap(komut.toString().trim().toUpperCase()) + "\r\r>";
                komut.setLength(0);
                soket.getOutputStream().write(cevap.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (IOException ignored) {}
    }

    static String cevap(String komut) {
        if (komut.equals("ATZ")) return "ELM327 v1.5";
        if (komut.startsWith("AT")) return "OK";
        String veri = komut.matches("01[0-9A-F]{2}") ? VERI.get(komut.substring(2)) : null;
        return veri == null ? "NO DATA" : "41" + komut.substring(2) + veri;
    }
}
