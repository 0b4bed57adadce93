/*
 * Hosts a web panel in one full-screen WebView. Only https pages on ANA_HOST load inside it; other
 * links go through disariAc to an outside app. Web downloads go to DownloadManager, and base64
 * data sent by the page is written through MediaStore by the Kopru bridge. Each resume may start a
 * background version check; an "eski" or "zorunlu" reply shows a dialog whose update button
 * downloads the package into a PackageInstaller session and checks its size and SHA-256 before
 * committing. The final install result comes back in onNewIntent under the KURULUM action. The
 * fields kuruluyor, zorunluBekliyor, sonDenetim and guncellemeDiyalogu carry the update state
 * between the UI thread and the worker threads.
 */
package com.brivozo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paneli kendi WebView'inde açan kabuk.
 *
 * Yalnızca https + {@link #ANA_HOST} sayfaları içeride açılır; diğer bağlantılar
 * dışarıya devredilir, indirmeler DownloadManager'a verilir.
 */
public class MainActivity extends Activity {

  /**
   * Pages are kept inside the WebView and get the bridge script only when their host equals this
   * value and their scheme is https.
   */
  private static final String ANA_HOST = BuildConfig.ANA_HOST;
  /**
   * Loaded on a fresh start and used as the target of the retry link on the error page.
   */
  private static final String ANA_SAYFA = "https://" + ANA_HOST + "/";
  private static final String ETIKET = "Brivozo";
  /** İndirilecek güncelleme paketinin en büyük boyutu. */
  private static final long APK_EN_COK = 300L * 1024 * 1024;
  /** Açıkken uygulama, sunucuya en fazla bu aralıkta bir sorar. */
  private static final long DENETIM_ARALIGI = 6 * 60 * 60 * 1000L;
  /**
   * The query carries the platform and the running version; with VERSION_NAME 1.0.1 the URL ends
   * in "?platform=android&surum=1.0.1".
   */
  private static final String SURUM_API = "https://" + ANA_HOST + "/api/uygulama/surum"
      + "?platform=android&surum=" + BuildConfig.VERSION_NAME;
  /** Kurulum sonucunu bu etkinliğe taşıyan niyet eylemi. */
  private static final String KURULUM = "com.brivozo.app.KURULUM";

  /**
   * Request code shared by startActivityForResult in DosyaSecici and the check in
   * onActivityResult.
   */
  private static final int DOSYA_SEC = 1;

  private WebView web;
  /**
   * Script text read from assets in onCreate; if the asset cannot be read it stays empty and
   * onPageFinished then evaluates an empty script.
   */
  private String kopru = "";
  /**
   * Callback from onShowFileChooser, held until onActivityResult answers it with the picked URIs
   * or null and then clears it.
   */
  private ValueCallback<Uri[]> dosyaGeriDonus;
  /**
   * Last update dialog; while it is showing, gerekirseDenetle starts no new check, so dialogs do
   * not stack.
   */
  private AlertDialog guncellemeDiyalogu;
  /**
   * Set while a mandatory update is pending; it bypasses the six-hour interval so each resume asks
   * again until the server reports another status.
   */
  private boolean zorunluBekliyor;
  /** Güncelleme indirilip kurulurken true. */
  private volatile boolean kuruluyor;
  /** Son denetimin {@code elapsedRealtime} değeri; -1 ise hemen denetlenir. */
  private long sonDenetim = -1;

  @Override
  protected void onCreate(Bundle kayitli) {
    super.onCreate(kayitli);

    // The WebView fills a FrameLayout root, and kenarBosluklari pads that root.
    web = new WebView(this);
    var kok = new FrameLayout(this);
    kok.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(kok);
    kenarBosluklari(kok);
    // Read before the first load so onPageFinished already has the script.
    kopru = varlikOku("kopru.js");

    var ayar = web.getSettings();
    /* Uygulamanın kimliği tarayıcı kimliğine eklenir. */
    ayar.setUserAgentString(ayar.getUserAgentString() + " BrivozoApk/" + BuildConfig.VERSION_NAME);
    // JavaScript must be on for evaluateJavascript and the BrivozoAndroid interface to run.
    ayar.setJavaScriptEnabled(true);
    ayar.setDomStorageEnabled(true);
    /* Dosya ve içerik erişimi kapalı. */
    ayar.setAllowFileAccess(false);
    ayar.setAllowContentAccess(false);
    ayar.setUseWideViewPort(true);
    ayar.setLoadWithOverviewMode(true);
    // Accepted cookies keep the panel session; onPause flushes them and indir copies them into
    // download requests.
    CookieManager.getInstance().setAcceptCookie(true);

    web.setWebViewClient(new IstemciKabugu());
    web.setWebChromeClient(new DosyaSecici());
    // The content length is dropped; indir gets only the URL, user agent, content disposition and
    // MIME type.
    web.setDownloadListener((adres, agent, disposition, tip, boyut) ->
        indir(adres, agent, disposition, tip));
    // Kopru methods are called on a WebView background thread, so they post any UI work with
    // runOnUiThread.
    web.addJavascriptInterface(new Kopru(), "BrivozoAndroid");

    // From Android 13 the back gesture reaches geri through this callback; older versions reach it
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::geri);
    }

    /* Kayıtlı durum geri yüklenemezse ana sayfa açılır. */
    if (kayitli == null || web.restoreState(kayitli) == null) {
      web.loadUrl(ANA_SAYFA);
    }
  }

  /**
   * Reads the whole asset into a UTF-8 string in 8 KB chunks; on IOException it logs and returns
   * an empty string, so onCreate continues.
   */
  private String varlikOku(String ad) {
    try (var giris = getAssets().open(ad)) {
      var cikti = new ByteArrayOutputStream();
      var tampon = new byte[8192];
      int n;
      while ((n = giris.read(tampon)) > 0) {
        cikti.write(tampon, 0, n);
      }
      return cikti.toString(StandardCharsets.UTF_8.name());
    } catch (IOException e) {
      Log.e(ETIKET, "köprü okunamadı", e);
      return "";
    }
  }

  /** Yalnızca https, mailto ve tel şemaları dışarıda açılır. */
  private void disariAc(Uri adres) {
    // Any other scheme, plain http included, is dropped without notice.
    String sema = adres.getScheme();
    if (!"https".equals(sema) && !"mailto".equals(sema) && !"tel".equals(sema)) {
      return;
    }
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, adres));
    } catch (ActivityNotFoundException e) {
      // With no app to handle the address, it is shown as a toast instead of letting the exception
      // escape.
      Toast.makeText(this, adres.toString(), Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Sistem çubukları ve klavye kadar iç boşluk bırakır; böylece içerik bunların
   * altında kalmaz.
   */
  private void kenarBosluklari(FrameLayout kok) {
    // WindowInsets.Type exists only from API 30, so older versions get no padding here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      return;
    }
    kok.setOnApplyWindowInsetsListener((gorunum, girintiler) -> {
      // Adding the IME insets makes the bottom padding grow when the keyboard opens, which shrinks
      // the WebView instead of covering it.
      var ic = girintiler.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
      gorunum.setPadding(ic.left, ic.top, ic.right, ic.bottom);
      // CONSUMED keeps the insets from reaching the WebView, so they are not applied a second
      // time.
      return WindowInsets.CONSUMED;
    });
  }

  /**
   * Walks back through the WebView history first and finishes the activity only when there is
   * nothing left to go back to.
   */
  private void geri() {
    if (web != null && web.canGoBack()) {
      web.goBack();
    } else {
      finish();
    }
  }

  @Override
  @SuppressWarnings("deprecation") // 32 ve altı için
  public void onBackPressed() {
    geri();
  }

  @Override
  protected void onSaveInstanceState(Bundle cikti) {
    super.onSaveInstanceState(cikti);
    if (web != null) {
      // Stores WebView history in the same bundle that onCreate passes to restoreState.
      web.saveState(cikti);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, including the first one after onCreate; sonDenetim starts at -1, so
    // the first resume always checks.
    gerekirseDenetle();
  }

  /**
   * Süre dolduysa ya da zorunlu güncelleme bekliyorsa, kurulum sürmüyor ve
   * güncelleme diyaloğu açık değilken sürümü bir iş parçacığında denetler.
   */
  private void gerekirseDenetle() {
    // elapsedRealtime keeps counting during sleep and ignores wall-clock changes. For a check at
    // 1,000 ms, a resume at 21,601,000 ms gives exactly DENETIM_ARALIGI and is still skipped; one
    // millisecond later it checks.
    var suren = sonDenetim >= 0
        && SystemClock.elapsedRealtime() - sonDenetim <= DENETIM_ARALIGI;
    if (kuruluyor || (guncellemeDiyalogu != null && guncellemeDiyalogu.isShowing())
        || (suren && !zorunluBekliyor)) {
      return;
    }
    // Stamped before the thread starts, so later resumes within the interval do not start a second
    // request, unless a mandatory update is pending.
    sonDenetim = SystemClock.elapsedRealtime();
    // Network I/O must stay off the UI thread; results come back through runOnUiThread.
    new Thread(this::surumDenetle).start();
  }

  /** Arka planda çalışır; hatalar yalnızca günlüğe yazılır. */
  private void surumDenetle() {
    try {
      var bag = (HttpURLConnection) new URL(SURUM_API).openConnection();
      bag.setConnectTimeout(15_000);
      bag.setReadTimeout(15_000);
      // On a non-200 response the connection is released and zorunluBekliyor is left unchanged.
      if (bag.getResponseCode() != HttpURLConnection.HTTP_OK) {
        bag.disconnect();
        return;
      }
      JSONObject veri;
      try (var giris = bag.getInputStream()) {
        var cikti = new ByteArrayOutputStream();
        var tampon = new byte[4096];
        int n;
        // The size test runs before each write, so a long body is cut just past 64 KB,
        // overshooting by less than one 4 KB buffer.
        while ((n = giris.read(tampon)) > 0 && cikti.size() < 64 * 1024) {
          cikti.write(tampon, 0, n);
        }
        // A cut or non-JSON body throws JSONException, which is handled below like a network
        // error.
        veri = new JSONObject(cikti.toString(StandardCharsets.UTF_8.name()));
      }
      var durum = veri.optString("durum");
      // optString returns an empty string for a missing key, so a missing status also counts as
      // current and clears any pending mandatory state.
      if (!"zorunlu".equals(durum) && !"eski".equals(durum)) {
        zorunluBekliyor = false;
        return;
      }
      boolean zorunlu = "zorunlu".equals(durum);
      // The dialog must be built on the UI thread; veri and zorunlu are captured as effectively
      // final values.
      runOnUiThread(() -> guncellemeGoster(veri, zorunlu));
    } catch (IOException | JSONException e) {
      Log.w(ETIKET, "sürüm denetlenemedi", e);
    }
  }

  private void guncellemeGoster(JSONObject veri, boolean zorunlu) {
    // By the time this posted runnable runs, the activity may be finishing or an install may have
    // started.
    if (isFinishing() || kuruluyor) {
      return;
    }
    zorunluBekliyor = zorunlu;
    var yeniSurum = veri.optString("surum");
    // The format arguments swap order: the mandatory message gets the current then the new
    // version, and the optional message gets the new then the current.
    var diyalog = new AlertDialog.Builder(this)
        .setTitle(zorunlu ? R.string.guncelleme_zorunlu_baslik : R.string.guncelleme_var_baslik)
        .setMessage(zorunlu
            ? getString(R.string.guncelleme_zorunlu, BuildConfig.VERSION_NAME, yeniSurum)
            : getString(R.string.guncelleme_var, yeniSurum, BuildConfig.VERSION_NAME))
        .setCancelable(!zorunlu)
        .setPositiveButton(R.string.guncelle, (d, w) -> apkKur(veri));
    // The store flavor sends the user to the store page instead of installing the package itself.
    if (BuildConfig.MAGAZA) {
      // The second setPositiveButton replaces the first, so in this flavor the dialog never
      // reaches apkKur.
      diyalog.setPositiveButton(R.string.magazada_ac, (d, w) -> magazayiAc());
    }
    // A mandatory dialog is not cancelable and has no later button, so the update button is its
    // only way out.
    if (!zorunlu) {
      diyalog.setNegativeButton(R.string.sonra, null);
    }
    // show() returns the dialog, which is kept so gerekirseDenetle can tell whether it is still
    // showing.
    guncellemeDiyalogu = diyalog.show();
  }

  private void magazayiAc() {
    try {
      // The market scheme needs an installed store app; without one, the https store page is
      // opened through disariAc, which accepts https.
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("market://details?id=" + getPackageName())));
    } catch (ActivityNotFoundException e) {
      disariAc(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
    }
  }

  /**
   * Paketi indirir, boyutunu ve SHA-256 özetini sunucunun bildirdiğiyle denetler ve
   * kurulum oturumuna yazar.
   */
  private void apkKur(JSONObject veri) {
    // Missing keys give an empty string or 0, and those fail the checks below.
    var adres = veri.optString("adres");
    var ozet = veri.optString("sha256");
    long boyut = veri.optLong("boyut");
    // Requires an https address, a 64-character hash (32 SHA-256 bytes in hex), and a size from 1
    // byte up to 314,572,800 bytes.
    if (!adres.startsWith("https://") || ozet.length() != 64
        || boyut <= 0 || boyut > APK_EN_COK) {
      Toast.makeText(this, getString(R.string.guncelleme_hatasi, "geçersiz sürüm bilgisi"),
          Toast.LENGTH_LONG).show();
      return;
    }

    // Set before the thread starts, so a resume during the download skips the check and
    // guncellemeGoster returns early.
    kuruluyor = true;
    var ilerleme = new AlertDialog.Builder(this)
        .setMessage(getString(R.string.guncelleme_iniyor, 0))
        .setCancelable(false)
        .show();

    new Thread(() -> {
      var yonetici = getPackageManager().getPackageInstaller();
      int id = -1;
      try {
        var params = new PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // The same boyut is the declared session size and the length passed to openWrite.
        params.setSize(boyut);
        // id stays -1 until the session exists, so the catch block abandons only a session that
        // was created.
        id = yonetici.createSession(params);
        try (var oturum = yonetici.openSession(id)) {
          var ozetci = MessageDigest.getInstance("SHA-256");
          var kanal = new URL(adres).openConnection();
          kanal.setConnectTimeout(15_000);
          kanal.setReadTimeout(60_000);
          long toplam = 0;
          int sonOran = 0;
          // Both streams close before the hash check; fsync pushes the written bytes to storage
          // before commit.
          try (var giris = kanal.getInputStream(); var cikis = oturum.openWrite("brivozo.apk", 0, boyut)) {
            var tampon = new byte[64 * 1024];
            int n;
            while ((n = giris.read(tampon)) > 0) {
              toplam += n;
              /* Bildirilen boyuttan büyük indirme durdurulur. */
              if (toplam > boyut) {
                throw new IOException("dosya beklenenden büyük");
              }
              ozetci.update(tampon, 0, n);
              cikis.write(tampon, 0, n);
              // The long product avoids overflow. For boyut 50,000,000 and toplam 12,500,000 this
              // gives 25; posting only on change caps UI updates at about one per percent.
              int oran = (int) (toplam * 100 / boyut);
              if (oran != sonOran) {
                sonOran = oran;
                // oran is a new local on each pass, so the lambda shows the value from this read.
                runOnUiThread(() -> ilerleme.setMessage(
                    getString(R.string.guncelleme_iniyor, oran)));
              }
            }
            oturum.fsync(cikis);
          }

          /* Boyut ve SHA-256 özeti bildirilenle tutmalı. */
          if (toplam != boyut || !onaltilik(ozetci.digest())
              .equals(ozet.toLowerCase())) {
            // The expected hash is lowercased to match onaltilik's output, so the server may send
            // either case; a short download, with toplam below boyut, also fails here.
            throw new IOException("indirilen dosyanın SHA-256 özeti tutmuyor");
          }

          /* Kurulum sonucu bu etkinliğe KURULUM eylemiyle döner; sistem niyeti
             doldurduğu için 31 ve üstünde MUTABLE gerekir. */
          int bayrak = PendingIntent.FLAG_UPDATE_CURRENT;
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            bayrak |= PendingIntent.FLAG_MUTABLE;
          }
          // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across attempts;
          // onNewIntent recognises the result by its KURULUM action.
          var makbuz = PendingIntent.getActivity(this, 0,
              new Intent(this, MainActivity.class).setAction(KURULUM), bayrak);
          // The outcome arrives later through makbuz, so kuruluyor stays true after commit.
          oturum.commit(makbuz.getIntentSender());
        }
        runOnUiThread(ilerleme::dismiss);
      } catch (IOException | NoSuchAlgorithmException | SecurityException e) {
        Log.e(ETIKET, "güncelleme indirilemedi", e);
        if (id >= 0) {
          yonetici.abandonSession(id);
        }
        kuruluyor = false;
        runOnUiThread(() -> {
          ilerleme.dismiss();
          Toast.makeText(this, getString(R.string.guncelleme_hatasi, e.getMessage()),
              Toast.LENGTH_LONG).show();
          // With sonDenetim at -1, gerekirseDenetle asks the server at once and may show the
          // update dialog again.
          sonDenetim = -1;
          gerekirseDenetle();
        });
      }
    }).start();
  }

  /**
   * %02x writes each byte as two lowercase hex digits, taking negative bytes as unsigned: -1
   * becomes "ff" and 10 becomes "0a", so a 32-byte digest gives 64 characters.
   */
  private static String onaltilik(byte[] bayt) {
    var s = new StringBuilder();
    for (byte b : bayt) {
      s.append(String.format("%02x", b));
    }
    return s.toString();
  }

  @Override
  protected void onNewIntent(Intent niyet) {
    super.onNewIntent(niyet);
    // Intents without the KURULUM action are ignored here.
    if (!KURULUM.equals(niyet.getAction())) {
      return;
    }
    // A missing status is treated as a failure.
    int durum = niyet.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    if (durum == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      /* Kullanıcı onayı gerekiyor: sistemin onay ekranı açılır. */
      var onay = (Intent) niyet.getParcelableExtra(Intent.EXTRA_INTENT);
      // If no confirmation intent is supplied, control falls through and the pending status is
      // reported like a failure.
      if (onay != null) {
        startActivity(onay);
        return;
      }
    }
    // Any final status ends the install state, so version checks can run again.
    kuruluyor = false;
    if (durum == PackageInstaller.STATUS_SUCCESS) {
      return;
    }
    /* İptal edildiyse hata gösterilmez; her durumda bir sonraki fırsatta yeniden denetlenir. */
    if (durum != PackageInstaller.STATUS_FAILURE_ABORTED) {
      // Uses the system's message if there is one, otherwise the numeric status code.
      var neden = niyet.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      Toast.makeText(this, getString(R.string.guncelleme_hatasi,
          neden != null ? neden : String.valueOf(durum)), Toast.LENGTH_LONG).show();
    }
    sonDenetim = -1;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Writes cookies to persistent storage so the session survives the process being killed.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onDestroy() {
    if (web != null) {
      web.destroy();
    }
    super.onDestroy();
  }

  /** İndirmeler sistem indiricisine devredilir. */
  private void indir(String adres, String agent, String disposition, String tip) {
    // Downloads that are not https are skipped without notice.
    if (!URLUtil.isHttpsUrl(adres)) {
      return;
    }
    // The file name comes from the URL, the content disposition and the MIME type.
    var ad = URLUtil.guessFileName(adres, disposition, tip);
    var istek = new DownloadManager.Request(Uri.parse(adres));
    // The WebView cookie and user agent are copied so the download manager sends the same session
    // as the page.
    var cerez = CookieManager.getInstance().getCookie(adres);
    if (!TextUtils.isEmpty(cerez)) {
      istek.addRequestHeader("Cookie", cerez);
    }
    istek.addRequestHeader("User-Agent", agent);
    if (!TextUtils.isEmpty(tip)) {
      istek.setMimeType(tip);
    }
    istek.setTitle(ad);
    istek.setNotificationVisibility(
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    istek.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, ad);

    var yonetici = getSystemService(DownloadManager.class);
    // If no download service is returned, nothing is queued and no toast is shown.
    if (yonetici != null) {
      yonetici.enqueue(istek);
      Toast.makeText(this, getString(R.string.indiriliyor, ad), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onActivityResult(int kod, int sonuc, Intent veri) {
    super.onActivityResult(kod, sonuc, veri);
    // Other request codes, or a result with no waiting callback, are ignored.
    if (kod != DOSYA_SEC || dosyaGeriDonus == null) {
      return;
    }
    Uri[] adresler = null;
    if (sonuc == Activity.RESULT_OK && veri != null) {
      // Several picks arrive as ClipData and a single pick in getData; a cancel or empty result
      // leaves null, meaning nothing was chosen.
      var secilenler = veri.getClipData();
      if (secilenler != null) {
        adresler = new Uri[secilenler.getItemCount()];
        for (int i = 0; i < secilenler.getItemCount(); i++) {
          adresler[i] = secilenler.getItemAt(i).getUri();
        }
      } else if (veri.getData() != null) {
        adresler = new Uri[]{veri.getData()};
      }
    }
    // Each callback is answered once and then cleared.
    dosyaGeriDonus.onReceiveValue(adresler);
    dosyaGeriDonus = null;
  }

  /** Sayfadaki JavaScript'e BrivozoAndroid adıyla açılan köprü. */
  private class Kopru {
    @JavascriptInterface
    public void kaydet(String ad, String tip, String veriBase64) {
      /* Sayfadan gelen base64 veri MediaStore ile Downloads klasörüne yazılır. */
      String dosyaAdi = TextUtils.isEmpty(ad) ? "dosya" : ad.replaceAll("[\\\\/:*?\"<>|]", "_");
      // Empty types default to octet-stream; in the name above, \ / : * ? " < > | become "_", so
      // a/b.pdf is saved as a_b.pdf and an empty name as dosya.
      String tur = TextUtils.isEmpty(tip) ? "application/octet-stream" : tip;
      var deger = new ContentValues();
      deger.put(MediaStore.Downloads.DISPLAY_NAME, dosyaAdi);
      deger.put(MediaStore.Downloads.MIME_TYPE, tur);
      Uri konum = null;
      try {
        // Invalid base64 throws IllegalArgumentException; decoding before insert means bad data
        // creates no MediaStore row.
        var baytlar = Base64.decode(veriBase64, Base64.DEFAULT);
        konum = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, deger);
        if (konum == null) {
          throw new IOException("MediaStore kaydı açılamadı");
        }
        try (var akis = getContentResolver().openOutputStream(konum)) {
          if (akis == null) {
            throw new IOException("çıkış akışı yok");
          }
          akis.write(baytlar);
        }
      } catch (IOException | IllegalArgumentException | SecurityException e) {
        /* Yarım kalan kayıt silinir. */
        Log.e(ETIKET, "indirme kaydedilemedi", e);
        if (konum != null) {
          getContentResolver().delete(konum, null, null);
        }
        // kaydet runs off the UI thread, so the toast is posted.
        runOnUiThread(() -> Toast.makeText(MainActivity.this,
            getString(R.string.kaydedilemedi, dosyaAdi), Toast.LENGTH_LONG).show());
        return;
      }
      // This effectively final copy is needed for the lambda.
      var tamam = konum;
      runOnUiThread(() -> {
        Toast.makeText(MainActivity.this,
            getString(R.string.kaydedildi, dosyaAdi), Toast.LENGTH_SHORT).show();
        /* Açacak uygulaması olmayabilir; yazma başarısı buna bağlı değil. */
        var gor = new Intent(Intent.ACTION_VIEW).setDataAndType(tamam, tur)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
          startActivity(gor);
        } catch (ActivityNotFoundException ignore) {
        }
      });
    }

    @JavascriptInterface
    public void dis(String adres) {
      // Every address from the page passes through disariAc, so only https, mailto and tel open.
      runOnUiThread(() -> disariAc(Uri.parse(adres)));
    }
  }

  private class IstemciKabugu extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView gorunum, WebResourceRequest istek) {
      var u = istek.getUrl();
      // Returning false lets the WebView load the page itself; http on the same host and any other
      // host go to disariAc.
      if ("https".equals(u.getScheme()) && ANA_HOST.equals(u.getHost())) {
        return false;
      }
      disariAc(u);
      return true;
    }

    /* Köprü betiği yalnızca ana alan adındaki sayfalara enjekte edilir. */
    @Override
    public void onPageFinished(WebView gorunum, String adres) {
      var u = Uri.parse(adres);
      if (!"https".equals(u.getScheme()) || !ANA_HOST.equals(u.getHost())) {
        return;
      }
      // Runs after every finished load on the host, so the script is injected again on each
      // navigation.
      gorunum.evaluateJavascript(kopru, null);
    }

    /**
     * Ana çerçeve yüklenemezse ana sayfaya dönen bir yeniden deneme bağlantısıyla
     * hata sayfası gösterilir.
     */
    @Override
    public void onReceivedError(WebView gorunum, WebResourceRequest istek, WebResourceError hata) {
      // Failed subresources are ignored; only the main document is replaced.
      if (!istek.isForMainFrame()) {
        return;
      }
      // The string resources are HTML-encoded before being inserted; ANA_SAYFA is built in at
      // compile time.
      var html = "<!doctype html><html lang='tr'><head><meta charset='utf-8'>"
          + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
          + "<style>:root{color-scheme:light dark}body{font-family:system-ui,sans-serif;"
          + "display:grid;place-items:center;min-height:90vh;margin:0;padding:16px;text-align:center}"
          + "a{display:inline-block;margin-top:16px;padding:10px 20px;border-radius:8px;"
          + "background:#1d4ed8;color:#fff;text-decoration:none;font-weight:600}</style></head>"
          + "<body><div><h1>" + TextUtils.htmlEncode(getString(R.string.baglanti_yok))
          + "</h1><p>" + TextUtils.htmlEncode(getString(R.string.baglanti_aciklama))
          + "</p><a href='" + ANA_SAYFA + "'>" + TextUtils.htmlEncode(getString(R.string.yeniden_dene))
          + "</a></div></body></html>";
      // The retry link is an absolute https URL on ANA_HOST, so shouldOverrideUrlLoading keeps it
      // inside the WebView.
      gorunum.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
  }

  /** Dosya seçici. */
  private class DosyaSecici extends WebChromeClient {
    @Override
    public boolean onShowFileChooser(WebView gorunum, ValueCallback<Uri[]> geri,
                                     FileChooserParams params) {
      // A still-waiting earlier callback is answered with null before it is replaced.
      if (dosyaGeriDonus != null) {
        dosyaGeriDonus.onReceiveValue(null);
      }
      dosyaGeriDonus = geri;
      var niyet = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      niyet.addCategory(Intent.CATEGORY_OPENABLE);
      // Any file type may be picked; the accept types in params are not used.
      niyet.setType("*/*");
      niyet.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
          params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
      try {
        startActivityForResult(niyet, DOSYA_SEC);
      } catch (ActivityNotFoundException e) {
        dosyaGeriDonus = null;
        // Returning false tells the WebView that no chooser opened, and the callback is dropped.
        return false;
      }
      return true;
    }
  }
}
