/*
 * Drives MainActivity's update flow over the real network path. Each test writes a temporary
 * package of a chosen size and starts a PanelSunucusu on port 443 with chosen newest and lowest
 * versions. It then builds the activity, whose version check reaches that panel. Helpers poll the
 * main looper until a condition holds, click dialog buttons, move the looper clock forward by
 * hours, and read started intents and open installer sessions. Dialogs are picked by their
 * position in ShadowDialog's list of shown dialogs, so each test keeps count of the dialogs shown
 * so far.
 */
package com.brivozo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.view.View;
import com.brivozo.panel.PanelSunucusu;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Updates through the real network path, against the stand-in panel on this machine's 443. */
@RunWith(RobolectricTestRunner.class)
public class GuncellemeTest {

  private PanelSunucusu panel;
  private Path paket;
  private ActivityController<MainActivity> denetci;
  private MainActivity etkinlik;

  /**
   * The package and panel exist before setup because the tests expect the first dialog to come
   * from the check that creating and resuming the activity starts.
   */
  private void ac(String yeni, String enDusuk, int paketBoyu) throws Exception {
    paket = Files.createTempFile("brivozo", ".apk");
    // Zero bytes of the given length. The panel reports that length as boyut together with the
    // file's SHA-256, which is why tests can trigger failures by rewriting this file.
    Files.write(paket, new byte[paketBoyu]);
    panel = new PanelSunucusu(yeni, enDusuk, paket);
    denetci = Robolectric.buildActivity(MainActivity.class).setup();
    etkinlik = denetci.get();
  }

  @After
  public void kapat() throws Exception {
    // Guarded because panel stays null when a test never got as far as creating it.
    if (panel != null) {
      panel.close();
      Files.deleteIfExists(paket);
    }
  }

  /**
   * Checks once before any sleep, then up to 500 rounds of 20 ms, about ten seconds. Each round
   * idles the main looper so results posted from background threads are delivered. The test fails
   * if the condition never held.
   */
  private static void bekle(BooleanSupplier kosul) throws InterruptedException {
    boolean tamam = kosul.getAsBoolean();
    for (int i = 0; i < 500 && !tamam; i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      tamam = kosul.getAsBoolean();
    }
    assertTrue(tamam);
  }

  private static void tikla(AlertDialog d, int dugme) {
    d.getButton(dugme).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for the dialog shown after the first {@code onceki} ones. */
  private static AlertDialog diyalog(int onceki) throws InterruptedException {
    // The list keeps dialogs in the order shown, so index onceki is the first dialog after those
    // already counted.
    bekle(() -> ShadowDialog.getShownDialogs().size() > onceki);
    return (AlertDialog) ShadowDialog.getShownDialogs().get(onceki);
  }

  private static void saatIlerlet(int saat) {
    // The extra second puts the clock just past the given number of hours, so a limit of exactly
    // that many hours is crossed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(saat).plusSeconds(1));
  }

  private void panelDegistir(String yeni, String enDusuk) throws Exception {
    // The old server is stopped first because the new one binds the same port.
    panel.close();
    panel = new PanelSunucusu(yeni, enDusuk, paket);
  }

  /** Pauses and resumes, then gives a version check that it may start time to answer. */
  private void yenidenDon() throws InterruptedException {
    denetci.pause().resume();
    // A real sleep, not a poll: the check's network call runs outside the looper, and tests that
    // expect no new dialog have no condition to wait for.
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent kurulumYaniti() throws InterruptedException {
    var uygulama = shadowOf(RuntimeEnvironment.getApplication());
    Intent[] yanit = new Intent[1];
    // The one-slot array lets the lambda hand out the intent. getNextStartedActivity consumes what
    // it returns, so the value must be kept from the call that finds it.
    bekle(() -> (yanit[0] = uygulama.getNextStartedActivity()) != null);
    return yanit[0];
  }

  /** Whether no TCP connection to the panel (127.0.0.1:443) is open, from the kernel's tables. */
  private static boolean panelBaglantisiYok() {
    try {
      for (var tablo : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
        var yol = Path.of(tablo);
        for (var satir : Files.exists(yol) ? Files.readAllLines(yol) : List.<String>of()) {
          var alan = satir.trim().split("\\s+");
          // Field 2 is the remote address as the kernel writes it and field 3 the state, where 01
          // means established. endsWith also matches the IPv4-mapped form in tcp6. The header line
          // and missing tables never match, so they count as no connection.
          if (alan[2].endsWith("0100007F:01BB") && alan[3].equals("01")) {
            return false;
          }
        }
      }
      return true;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private int oturumSayisi() {
    // Counts all sessions the package installer lists. The failure tests expect zero, meaning any
    // session opened for a rejected download was abandoned.
    return etkinlik.getPackageManager().getPackageInstaller().getAllSessions().size();
  }

  @Test
  public void eskiSurumeSecmeliGuncellemeAltiSaatteBirSorulur() throws Exception {
    // Newest 1.2.0 and lowest 1.0.0 put the installed version (1.0.1 in the expected message)
    // between them, so the offer is optional.
    ac("1.2.0", "1.0.0", 1000);
    var d = diyalog(0);
    assertEquals(etkinlik.getString(R.string.guncelleme_var_baslik), shadowOf(d).getTitle());
    assertEquals(etkinlik.getString(R.string.guncelleme_var, "1.2.0", "1.0.1"),
        shadowOf(d).getMessage());
    assertEquals(etkinlik.getString(R.string.guncelle), d.getButton(Dialog.BUTTON_POSITIVE).getText());
    assertEquals(etkinlik.getString(R.string.sonra), d.getButton(Dialog.BUTTON_NEGATIVE).getText());
    assertTrue(shadowOf(d).isCancelable());

    tikla(d, Dialog.BUTTON_NEGATIVE);
    // A resume right after Later falls inside the interval, so no second dialog appears.
    yenidenDon();
    assertEquals(1, ShadowDialog.getShownDialogs().size());

    // Six hours later the resume asks again: this is dialog 1.
    saatIlerlet(6);
    denetci.pause().resume();
    tikla(diyalog(1), Dialog.BUTTON_NEGATIVE);

    // With no package published the panel answers 503, and the check lets go of its connection.
    Files.delete(paket);
    // The check after another six hours meets the 503. The test only requires that the app's
    // connection to port 443 then closes.
    saatIlerlet(6);
    yenidenDon();
    bekle(GuncellemeTest::panelBaglantisiYok);
  }

  @Test
  public void zorunluGuncellemeKapatilamaz() throws Exception {
    // Lowest 1.1.0 is above the installed 1.0.1, so the update is mandatory: the negative button
    // is hidden and the dialog cannot be cancelled.
    ac("1.2.0", "1.1.0", 1000);
    var d = diyalog(0);
    assertEquals(etkinlik.getString(R.string.guncelleme_zorunlu_baslik), shadowOf(d).getTitle());
    assertEquals(etkinlik.getString(R.string.guncelleme_zorunlu, "1.0.1", "1.2.0"),
        shadowOf(d).getMessage());
    assertEquals(View.GONE, d.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
    assertFalse(shadowOf(d).isCancelable());
  }

  @Test
  public void paketIndirilipDenetlenirVeKurulumaVerilir() throws Exception {
    // A larger package for the download path. The progress dialog (index 1) must end showing 100
    // and be dismissed, with no error toast.
    ac("1.2.0", "1.0.0", 300_000);
    tikla(diyalog(0), Dialog.BUTTON_POSITIVE);
    var ilerleme = diyalog(1);

    // The installer's status is expected to come back as a KURULUM intent aimed at MainActivity.
    var yanit = kurulumYaniti();
    assertEquals("com.brivozo.app.KURULUM", yanit.getAction());
    assertEquals(MainActivity.class.getName(), yanit.getComponent().getClassName());
    bekle(() -> shadowOf(ilerleme).hasBeenDismissed());
    assertEquals(etkinlik.getString(R.string.guncelleme_iniyor, 100), shadowOf(ilerleme).getMessage());
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void gecersizKayitKurulmaz() throws Exception {
    // An empty package makes the panel report boyut 0. The app is expected to reject that answer
    // with the invalid-version-info error before any session opens.
    ac("1.2.0", "1.0.0", 0);
    tikla(diyalog(0), Dialog.BUTTON_POSITIVE);
    assertEquals(etkinlik.getString(R.string.guncelleme_hatasi, "geçersiz sürüm bilgisi"),
        ShadowToast.getTextOfLatestToast());
    assertEquals(0, oturumSayisi());
  }

  @Test
  public void degisenYaDaBuyuyenDosyaOturumuBirakirVeYenidenDenetler() throws Exception {
    ac("1.2.0", "1.0.0", 1000);
    var d = diyalog(0);
    // Same size of 1000 but different bytes: the panel now serves a file whose SHA-256 differs
    // from the one the app received, so the digest check fails.
    Files.write(paket, "x".repeat(1000).getBytes());
    tikla(d, Dialog.BUTTON_POSITIVE);
    // Three dialogs: the offer, the progress dialog, and the offer again from the recheck after
    // the failure.
    bekle(() -> ShadowDialog.getShownDialogs().size() == 3);
    assertEquals(etkinlik.getString(R.string.guncelleme_hatasi,
        "indirilen dosyanın SHA-256 özeti tutmuyor"), ShadowToast.getTextOfLatestToast());
    assertEquals(0, oturumSayisi());

    // The recheck reported the 1000-byte file. Serving 1001 bytes now exceeds that by one, which
    // triggers the larger-than-expected error.
    Files.write(paket, new byte[1001]);
    tikla(diyalog(2), Dialog.BUTTON_POSITIVE);
    // Two more dialogs: progress, then the next recheck's offer.
    bekle(() -> ShadowDialog.getShownDialogs().size() == 5);
    assertEquals(etkinlik.getString(R.string.guncelleme_hatasi, "dosya beklenenden büyük"),
        ShadowToast.getTextOfLatestToast());
    assertEquals(0, oturumSayisi());
  }

  @Test
  public void onayEkraniAcilirBasariSessizBiterZorunluIsaretiDenetimleKalkar() throws Exception {
    // Mandatory case. The installer's pending-user-action status carries the confirm intent in
    // EXTRA_INTENT, which the activity must start; success afterwards shows no toast.
    ac("1.2.0", "1.1.0", 1000);
    tikla(diyalog(0), Dialog.BUTTON_POSITIVE);
    var yanit = kurulumYaniti();

    var onay = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    denetci.newIntent(new Intent(yanit)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, onay));
    assertEquals(onay.getAction(), shadowOf(etkinlik).getNextStartedActivity().getAction());

    denetci.newIntent(new Intent(yanit)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertNull(ShadowToast.getTextOfLatestToast());

    // Five hours on, the pending mandatory update makes the resume check within the interval; the
    // panel now accepts the installed version, which clears the mark. Two hours later the interval
    // counts from that check, so nothing is asked until six hours have passed.
    saatIlerlet(5);
    panelDegistir("1.0.1", "1.0.0");
    yenidenDon();
    panelDegistir("1.2.0", "1.0.0");
    saatIlerlet(2);
    yenidenDon();
    // Two hours after the check at hour five, the resume adds nothing: still the two earlier
    // dialogs.
    assertEquals(2, ShadowDialog.getShownDialogs().size());
    // Four more hours bring the total past six since that check, so this resume shows dialog 2.
    saatIlerlet(4);
    denetci.pause().resume();
    diyalog(2);
  }

  @Test
  public void hataGosterilirIptalSessizdirVeHemenYenidenDenetlenir() throws Exception {
    ac("1.2.0", "1.0.0", 1000);
    // Later is chosen so no download runs. The KURULUM intents below are built by hand to feed
    // statuses straight to onNewIntent.
    tikla(diyalog(0), Dialog.BUTTON_NEGATIVE);
    var yanit = new Intent(etkinlik, MainActivity.class).setAction("com.brivozo.app.KURULUM");

    denetci.newIntent(new Intent(yanit)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
    // An abort by the user shows nothing.
    assertNull(ShadowToast.getTextOfLatestToast());
    denetci.newIntent(new Intent(yanit)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "imza uyuşmuyor"));
    // Other failures put EXTRA_STATUS_MESSAGE into the error text.
    assertEquals(etkinlik.getString(R.string.guncelleme_hatasi, "imza uyuşmuyor"),
        ShadowToast.getTextOfLatestToast());
    // After a failure the next resume rechecks at once without the clock moving, giving dialog 1.
    denetci.pause().resume();
    diyalog(1);
  }
}
