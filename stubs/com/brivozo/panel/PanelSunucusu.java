/*
 * Serves two HTTPS endpoints on port 443 of this machine, using the key in the trust store named
 * by system properties. The first rates the requested version against the lowest and newest as
 * zorunlu, eski or guncel, and reports the package's URL, SHA-256 and size, read fresh from the
 * file on each request, or 503 when the file is missing. The second returns the package bytes
 * themselves. close stops the server at once and frees the port.
 */
package com.brivozo.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the panel server at https://yonetim.uygulama.example, which can't be had here.
 *
 * <p>Only the part that the app calls: its version service (MainActivity.surumDenetle) and the
 * package download (MainActivity.apkKur). It listens on port 443 of this machine; the JVM resolves
 * the panel's name here through {@code -Djdk.net.hosts.file}, and the PKCS12 store named by
 * {@code javax.net.ssl.trustStore} (made by the build) holds both its key and the app's trust.
 */
public final class PanelSunucusu implements AutoCloseable {

  public static final String HOST = "yonetim.uygulama.example";
  private static final String PAKET_YOLU = "/paket/";

  private final String yeniSurum;
  private final String enDusukSurum;
  private final Path paket;
  private final HttpsServer sunucu;

  /**
   * @param yeniSurum the newest version, offered to older ones
   * @param enDusukSurum the lowest version still supported; older ones must update
   * @param paket the newest version's package file, served as it is on each request
   */
  public PanelSunucusu(String yeniSurum, String enDusukSurum, Path paket)
      throws IOException, GeneralSecurityException {
    this.yeniSurum = yeniSurum;
    this.enDusukSurum = enDusukSurum;
    this.paket = paket;
    sunucu = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    sunucu.setHttpsConfigurator(new HttpsConfigurator(tlsBaglami()));
    sunucu.createContext("/api/uygulama/surum", this::surum);
    sunucu.createContext(PAKET_YOLU, this::paketiGonder);
    sunucu.start();
  }

  private static SSLContext tlsBaglami() throws IOException, GeneralSecurityException {
    char[] parola = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    var anahtarlik = KeyStore.getInstance("PKCS12");
    try (var giris = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      anahtarlik.load(giris, parola);
    }
    var anahtarlar = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    anahtarlar.init(anahtarlik, parola);
    var baglam = SSLContext.getInstance("TLS");
    baglam.init(anahtarlar.getKeyManagers(), null, null);
    return baglam;
  }

  /** GET /api/uygulama/surum?platform=android&surum=V: what the version V must do. */
  private void surum(HttpExchange istek) throws IOException {
    String platform = null;
    String surum = null;
    var sorgu = istek.getRequestURI().getRawQuery();
    for (var parca : sorgu == null ? new String[0] : sorgu.split("&")) {
      var ad = parca.substring(0, Math.max(parca.indexOf('='), 0));
      var deger = parca.substring(parca.indexOf('=') + 1);
      if (ad.equals("platform")) {
        platform = deger;
      } else if (ad.equals("surum")) {
        surum = deger;
      }
    }
    if (!"android".equals(platform) || surum == null || !surum.matches("\\d+(\\.\\d+)*")) {
      yanitla(istek, 400, "text/plain", "platform=android ve surum gerekli".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String durum = karsilastir(surum, enDusukSurum) < 0 ? "zorunlu"
        : karsilastir(surum, yeniSurum) < 0 ? "eski" : "guncel";
    if (!Files.isRegularFile(paket)) {
      yanitla(istek, 503, "text/plain", "paket yayımlanmadı".getBytes(StandardCharsets.UTF_8));
      return;
    }
    byte[] icerik = Files.readAllBytes(paket);
    try {
      var veri = new JSONObject()
          .put("durum", durum)
          .put("surum", yeniSurum)
          .put("adres", "https://" + HOST + PAKET_YOLU + paket.getFileName())
          .put("sha256", HexFormat.of().formatHex(
              MessageDigest.getInstance("SHA-256").digest(icerik)))
          .put("boyut", icerik.length);
      System.out.println("[panel] surum " + surum + " -> " + durum);
      yanitla(istek, 200, "application/json", veri.toString().getBytes(StandardCharsets.UTF_8));
    } catch (JSONException | GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /** GET /paket/NAME: the package file's bytes. */
  private void paketiGonder(HttpExchange istek) throws IOException {
    var ad = istek.getRequestURI().getPath().substring(PAKET_YOLU.length());
    if (!ad.equals(paket.getFileName().toString())) {
      yanitla(istek, 404, "text/plain", new byte[0]);
      return;
    }
    yanitla(istek, 200, "application/vnd.android.package-archive", Files.readAllBytes(paket));
  }

  private static void yanitla(HttpExchange istek, int kod, String tur, byte[] govde)
      throws IOException {
    istek.getResponseHeaders().set("Content-Type", tur);
    istek.sendResponseHeaders(kod, govde.length == 0 ? -1 : govde.length);
    try (var cikis = istek.getResponseBody()) {
      cikis.write(govde);
    }
  }

  /** Compares dotted version numbers part by part; a missing part counts as 0. */
  static int karsilastir(String a, String b) {
    var x = a.split("\\.");
    var y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int fark = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0,
          i < y.length ? Integer.parseInt(y[i]) : 0);
      if (fark != 0) {
        return fark;
      }
    }
    return 0;
  }

  @Override
  public void close() {
    sunucu.stop(0);
  }
}
