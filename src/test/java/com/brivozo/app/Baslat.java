/*
 * Starts a PanelSunucusu with the newest version, lowest version and package path read from system
 * properties (with defaults when unset). It then launches whichever activity the manifest resolves
 * for the launcher intent and prints the URL its WebView opened. Finally it polls the main looper
 * for an update dialog and prints its title, message and visible buttons. Try-with-resources
 * closes the panel however the run ends, including the early return when no dialog appears.
 */
package com.brivozo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.brivozo.panel.PanelSunucusu;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start (see README): the stand-in panel with the versions and package given as
 * -Dyeni, -Ddusuk and -Dpaket, then the manifest's launcher activity, as Android starts it.
 * Not a test: surefire runs it only when asked with -Dtest=Baslat.
 */
@RunWith(RobolectricTestRunner.class)
public class Baslat {

  @Test
  public void baslat() throws Exception {
    var yeni = System.getProperty("yeni", "1.1.0");
    var dusuk = System.getProperty("dusuk", "1.0.0");
    var paket = Path.of(System.getProperty("paket", "target/resources.ap_"));
    try (var panel = new PanelSunucusu(yeni, dusuk, paket)) {
      System.out.println("Panel yedeği: en yeni " + yeni + ", en düşük " + dusuk + ", paket " + paket);
      var uygulama = RuntimeEnvironment.getApplication();
      var baslatici = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
          .setPackage(uygulama.getPackageName());
      // The class comes from the manifest's launcher entry and is loaded by name, so the run
      // starts the same activity Android would start.
      var ad = uygulama.getPackageManager().resolveActivity(baslatici, 0).activityInfo.name;
      var etkinlik = Robolectric.buildActivity(Class.forName(ad).asSubclass(Activity.class),
          baslatici).setup().get();
      ViewGroup icerik = etkinlik.findViewById(android.R.id.content);
      // Expects the content view's first child to be a container whose first child is the WebView;
      // any other layout makes these casts fail.
      var web = (WebView) ((ViewGroup) icerik.getChildAt(0)).getChildAt(0);
      System.out.println(ad + " (sürüm " + BuildConfig.VERSION_NAME + ") açtı: " + web.getUrl());

      AlertDialog diyalog = null;
      // Up to 250 rounds of 20 ms, about five seconds. The main looper is idled each round so the
      // result of the version check, which runs off the main thread, can post the dialog.
      for (int i = 0; i < 250 && diyalog == null; i++) {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        diyalog = ShadowAlertDialog.getLatestAlertDialog();
      }
      if (diyalog == null) {
        System.out.println("Güncelleme diyaloğu yok.");
        return;
      }
      System.out.println("Diyalog: " + shadowOf(diyalog).getTitle());
      System.out.println("  " + shadowOf(diyalog).getMessage());
      // Only visible buttons are printed, so a dialog with a hidden negative button lists just
      // one.
      for (int dugme : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
        var b = diyalog.getButton(dugme);
        if (b.getVisibility() == View.VISIBLE) {
          System.out.println("  [" + b.getText() + "]");
        }
      }
    }
  }
}
