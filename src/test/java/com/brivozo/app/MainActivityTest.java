/*
 * Checks MainActivity's WebView shell without a network. setup builds the activity as Android
 * would. The tests then call the WebView's client, chrome client, download listener and the
 * JavaScript object registered as BrivozoAndroid directly through Robolectric shadows. Afterwards
 * they read what the activity started, inserted through the content resolver, queued with
 * DownloadManager or showed as a toast. Bridge methods are reached by reflection because only the
 * registered object is visible here, not its type.
 */
package com.brivozo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity, Android'in başlattığı gibi Robolectric'te başlatılır. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static final String ANA_SAYFA = "https://yonetim.uygulama.example/";

  private ActivityController<MainActivity> denetci;
  private MainActivity etkinlik;
  private WebView web;

  @Before
  public void baslat() {
    denetci = Robolectric.buildActivity(MainActivity.class).setup();
    etkinlik = denetci.get();
    web = webBul(etkinlik);
  }

  private static WebView webBul(Activity a) {
    ViewGroup icerik = a.findViewById(android.R.id.content);
    // Expects the content view's first child to be a root container whose first child is the
    // WebView; the insets test reads padding from that root.
    return (WebView) ((ViewGroup) icerik.getChildAt(0)).getChildAt(0);
  }

  private ShadowWebView golge() {
    return shadowOf(web);
  }

  private static WebResourceRequest istek(String adres, boolean anaCerceve) {
    // Only the URL and the main-frame flag vary. The error test uses the flag to separate a page
    // failure from a sub-resource one.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(adres); }
      public boolean isForMainFrame() { return anaCerceve; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  private boolean yonlendir(String adres) {
    // The answer of shouldOverrideUrlLoading: false keeps the address in the WebView, true means
    // the activity took it, by opening it elsewhere or dropping it.
    return golge().getWebViewClient().shouldOverrideUrlLoading(web, istek(adres, true));
  }

  private Object kopru() {
    return golge().getJavascriptInterface("BrivozoAndroid");
  }

  private void kaydet(String ad, String tip, String veri) throws Exception {
    // The object is looked up again for each call, and the method is found by name and three
    // String parameters.
    kopru().getClass().getMethod("kaydet", String.class, String.class, String.class)
        .invoke(kopru(), ad, tip, veri);
  }

  private Intent sonrakiBaslatilan() {
    return shadowOf(etkinlik).getNextStartedActivity();
  }

  @Test
  public void paneliAyarlariylaAcar() {
    assertEquals(ANA_SAYFA, golge().getLastLoadedUrl());
    var ayar = web.getSettings();
    // The WebView's own user agent is kept, with the app marker and build version appended at the
    // end.
    assertTrue(ayar.getUserAgentString().endsWith(" BrivozoApk/" + BuildConfig.VERSION_NAME));
    assertTrue(ayar.getJavaScriptEnabled());
    assertTrue(ayar.getDomStorageEnabled());
    // The page may not read file or content URLs.
    assertFalse(ayar.getAllowFileAccess());
    assertFalse(ayar.getAllowContentAccess());
    assertTrue(CookieManager.getInstance().acceptCookie());
    assertNotNull(kopru());
  }

  @Test
  public void yenidenOlusturuldugundaDurumuGeriYuklerVeKapanincaWebiYokEder() {
    var kok = (ViewGroup) web.getParent();
    // A status bar of 24 and a navigation bar of 48 must become the root's top and bottom padding.
    kok.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
    assertEquals(24, kok.getPaddingTop());
    assertEquals(48, kok.getPaddingBottom());

    // A history entry away from the home page gives recreate something to restore. The new
    // activity must load that URL, and the old WebView must have been destroyed.
    golge().pushEntryToHistory(ANA_SAYFA + "siparisler");
    var eski = web;
    denetci.recreate();
    assertTrue(shadowOf(eski).wasDestroyCalled());
    assertEquals(ANA_SAYFA + "siparisler", shadowOf(webBul(denetci.get())).getLastLoadedUrl());
  }

  @Test
  public void panelIcerideKalirDigerleriDisaridaAcilirYaDaBirakilir() {
    // A page on the panel's own host stays inside and starts nothing.
    assertFalse(yonlendir(ANA_SAYFA + "siparisler"));
    assertNull(sonrakiBaslatilan());

    // Other hosts, including a subdomain of the panel's host, and mailto and tel links go to
    // ACTION_VIEW with the address unchanged. The host match is therefore exact.
    for (var adres : new String[] {"https://baska.example/a", "https://alt.yonetim.uygulama.example/",
        "mailto:destek@uygulama.example", "tel:+905551112233"}) {
      assertTrue(yonlendir(adres));
      var niyet = sonrakiBaslatilan();
      assertEquals(Intent.ACTION_VIEW, niyet.getAction());
      assertEquals(adres, niyet.getDataString());
    }
    // Plain http even on the panel's host, intent: and file: are consumed without starting
    // anything.
    for (var adres : new String[] {"http://yonetim.uygulama.example/", "intent://x#Intent;end",
        "file:///sdcard/a.txt"}) {
      assertTrue(yonlendir(adres));
      assertNull(sonrakiBaslatilan());
    }
  }

  @Test
  public void acacakUygulamaYoksaAdresiGosterir() {
    // With checkActivities on, Robolectric's startActivity throws when nothing resolves the
    // intent, as on a device without a matching app. The activity must then show the address as a
    // toast.
    shadowOf(etkinlik.getApplication()).checkActivities(true);
    assertTrue(yonlendir("https://baska.example/a"));
    assertEquals("https://baska.example/a", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void kopruBetigiYalnizcaPanelSayfalarindaCalisir() throws IOException {
    var istemci = golge().getWebViewClient();
    // Other hosts and about:blank get no script.
    istemci.onPageFinished(web, "https://baska.example/");
    istemci.onPageFinished(web, "about:blank");
    assertNull(golge().getLastEvaluatedJavascript());

    // A panel page gets the whole kopru.js asset evaluated, compared as text.
    istemci.onPageFinished(web, ANA_SAYFA + "raporlar");
    try (var giris = etkinlik.getAssets().open("kopru.js")) {
      assertEquals(new String(giris.readAllBytes(), StandardCharsets.UTF_8),
          golge().getLastEvaluatedJavascript());
    }
  }

  @Test
  public void sayfaninDosyasiIndirilenlereYazilir() throws Exception {
    var cozucu = shadowOf(etkinlik.getContentResolver());
    var konum = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
    var cikti = new ByteArrayOutputStream();
    // The test expects the first insert to yield this URI with id 1, so the saved bytes land in
    // cikti.
    cozucu.registerOutputStream(konum, cikti);

    // Each of ':', '/' and '?' in the name becomes '_', so rapor:ocak/2024?.csv is stored as
    // rapor_ocak_2024_.csv.
    kaydet("rapor:ocak/2024?.csv", "text/csv", "YSxiCjEsMgo=");

    assertEquals("a,b\n1,2\n", cikti.toString(StandardCharsets.UTF_8));
    var deger = cozucu.getInsertStatements().get(0).getContentValues();
    assertEquals("rapor_ocak_2024_.csv", deger.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("text/csv", deger.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals(etkinlik.getString(R.string.kaydedildi, "rapor_ocak_2024_.csv"),
        ShadowToast.getTextOfLatestToast());
    // After saving, the file is offered to a viewer with ACTION_VIEW on the inserted URI and the
    // given type.
    var gor = sonrakiBaslatilan();
    assertEquals(Intent.ACTION_VIEW, gor.getAction());
    assertEquals(konum, gor.getData());
    assertEquals("text/csv", gor.getType());
  }

  @Test
  public void adVeTurYoksaVarsayilanlarKullanilir() throws Exception {
    var cozucu = shadowOf(etkinlik.getContentResolver());
    // An empty name and a null type fall back to dosya and application/octet-stream.
    kaydet("", null, "AAE=");
    var deger = cozucu.getInsertStatements().get(0).getContentValues();
    assertEquals("dosya", deger.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("application/octet-stream", deger.getAsString(MediaStore.Downloads.MIME_TYPE));
  }

  @Test
  public void bozukVeriYaDaYazmaHatasiKayitBirakmaz() throws Exception {
    var cozucu = shadowOf(etkinlik.getContentResolver());
    // Data that fails to decode inserts no row and shows the could-not-save toast.
    kaydet("a.txt", "text/plain", "YQ=x");
    assertTrue(cozucu.getInsertStatements().isEmpty());
    assertEquals(etkinlik.getString(R.string.kaydedilemedi, "a.txt"),
        ShadowToast.getTextOfLatestToast());

    var konum = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1);
    // Every write throws here, so the row inserted for b.txt must be deleted again and no viewer
    // opened.
    cozucu.registerOutputStream(konum, new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk dolu");
      }
    });
    kaydet("b.txt", "text/plain", "YQ==");
    assertEquals(List.of(konum), cozucu.getDeletedUris());
    assertEquals(etkinlik.getString(R.string.kaydedilemedi, "b.txt"),
        ShadowToast.getTextOfLatestToast());
    assertNull(sonrakiBaslatilan());
  }

  @Test
  public void sayfaninActigiAdresDisaridaAcilir() throws Exception {
    var dis = kopru().getClass().getMethod("dis", String.class);
    // An https address from the page opens outside. A javascript: address starts nothing.
    dis.invoke(kopru(), "https://yardim.example/sss");
    assertEquals("https://yardim.example/sss", sonrakiBaslatilan().getDataString());
    dis.invoke(kopru(), "javascript:alert(1)");
    assertNull(sonrakiBaslatilan());
  }

  @Test
  public void httpsIndirmeleriSistemIndiricisineVerilir() {
    // The cookie set for the panel must travel with the system download as a Cookie header.
    CookieManager.getInstance().setCookie(ANA_SAYFA, "oturum=abc123");
    var dinleyici = golge().getDownloadListener();
    // A plain http download is refused and nothing is queued.
    dinleyici.onDownloadStart("http://yonetim.uygulama.example/a.pdf", "UA", null, "application/pdf", 5);
    var dm = shadowOf(etkinlik.getSystemService(DownloadManager.class));
    assertEquals(0, dm.getRequestCount());

    // The listener's user agent argument, not the WebView's, becomes the User-Agent header. Title
    // and destination take the last path segment, placed under Download.
    dinleyici.onDownloadStart(ANA_SAYFA + "fatura.pdf", "Tarayici/1", null, "application/pdf", 5);
    assertEquals(1, dm.getRequestCount());
    var istek = shadowOf(dm.getRequest(0));
    assertEquals(ANA_SAYFA + "fatura.pdf", istek.getUri().toString());
    assertTrue(istek.getRequestHeaders().contains(Pair.create("Cookie", "oturum=abc123")));
    assertTrue(istek.getRequestHeaders().contains(Pair.create("User-Agent", "Tarayici/1")));
    assertEquals("application/pdf", istek.getMimeType());
    assertEquals("fatura.pdf", istek.getTitle());
    assertTrue(istek.getDestination().getPath().endsWith("/Download/fatura.pdf"));
    assertEquals(etkinlik.getString(R.string.indiriliyor, "fatura.pdf"),
        ShadowToast.getTextOfLatestToast());
  }

  private static WebChromeClient.FileChooserParams secim(int kip) {
    // Only the mode varies. createIntent returns null, so the picker intent the test checks is
    // built by the activity itself.
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return kip; }
      public String[] getAcceptTypes() { return new String[0]; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return null; }
    };
  }

  @Test
  public void secilenDosyalarSayfayaDoner() {
    var yanitlar = new ArrayList<Uri[]>();
    ValueCallback<Uri[]> geri = yanitlar::add;
    var secici = golge().getWebChromeClient();
    var golgeEtkinlik = shadowOf(etkinlik);

    // Returning true means the callback will be answered. The multiple flag is read with a default
    // of true, so a missing extra fails the single-mode check.
    assertTrue(secici.onShowFileChooser(web, geri,
        secim(WebChromeClient.FileChooserParams.MODE_OPEN)));
    var istek = golgeEtkinlik.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, istek.intent.getAction());
    assertFalse(istek.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    var a = Uri.parse("content://belgeler/a");
    golgeEtkinlik.receiveResult(istek.intent, Activity.RESULT_OK, new Intent().setData(a));
    assertArrayEquals(new Uri[] {a}, yanitlar.get(0));

    secici.onShowFileChooser(web, geri, secim(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE));
    istek = golgeEtkinlik.getNextStartedActivityForResult();
    // Multiple picks arrive as ClipData, and both URIs must come back in order.
    assertTrue(istek.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    var b = Uri.parse("content://belgeler/b");
    var secilenler = ClipData.newRawUri("", a);
    secilenler.addItem(new ClipData.Item(b));
    var coklu = new Intent();
    coklu.setClipData(secilenler);
    golgeEtkinlik.receiveResult(istek.intent, Activity.RESULT_OK, coklu);
    assertArrayEquals(new Uri[] {a, b}, yanitlar.get(1));

    secici.onShowFileChooser(web, geri, secim(WebChromeClient.FileChooserParams.MODE_OPEN));
    istek = golgeEtkinlik.getNextStartedActivityForResult();
    // A cancelled pick still answers the callback, with null, so no callback is left pending.
    golgeEtkinlik.receiveResult(istek.intent, Activity.RESULT_CANCELED, null);
    assertNull(yanitlar.get(2));
  }

  @Test
  public void ikinciSeciciBekleyeneBosYanitVerir() {
    var yanitlar = new ArrayList<Uri[]>();
    var secici = golge().getWebChromeClient();
    secici.onShowFileChooser(web, yanitlar::add, secim(WebChromeClient.FileChooserParams.MODE_OPEN));
    // Opening a second chooser while one waits answers the first callback once with null.
    secici.onShowFileChooser(web, v -> {}, secim(WebChromeClient.FileChooserParams.MODE_OPEN));
    assertEquals(1, yanitlar.size());
    assertNull(yanitlar.get(0));
  }

  private void geriBas() {
    // Both halves of the key press are sent, as a real press would, so handling on either event is
    // reached.
    etkinlik.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    etkinlik.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  @Test
  public void geriOncekiSayfayaDonerYoksaKapatir() {
    golge().setCanGoBack(true);
    geriBas();
    assertEquals(1, golge().getGoBackInvocations());
    assertFalse(etkinlik.isFinishing());

    golge().setCanGoBack(false);
    geriBas();
    // Without history, goBack is not called again (the count stays 1) and the activity finishes
    // instead.
    assertEquals(1, golge().getGoBackInvocations());
    assertTrue(etkinlik.isFinishing());
  }

  @Test
  public void anaCerceveHatasindaBaglantiSayfasiGosterilir() {
    var istemci = golge().getWebViewClient();
    // An error on a sub-resource loads no page.
    istemci.onReceivedError(web, istek(ANA_SAYFA + "logo.png", false), null);
    assertNull(golge().getLastLoadDataWithBaseURL());

    // A main-frame error loads an offline page through loadDataWithBaseURL, with the two texts and
    // a retry link to the home page.
    istemci.onReceivedError(web, istek(ANA_SAYFA, true), null);
    var sayfa = golge().getLastLoadDataWithBaseURL().data;
    assertTrue(sayfa.contains(etkinlik.getString(R.string.baglanti_yok)));
    assertTrue(sayfa.contains(etkinlik.getString(R.string.baglanti_aciklama)));
    assertTrue(sayfa.contains("<a href='" + ANA_SAYFA + "'>"
        + etkinlik.getString(R.string.yeniden_dene) + "</a>"));
  }
}
