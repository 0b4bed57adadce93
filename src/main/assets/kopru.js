// Panel sayfalarına her yüklemeden sonra enjekte edilen köprü; ikinci kez bağlanmaz.
(function () {
  if (window.__brivozoKopru) {
    return;
  }
  window.__brivozoKopru = true;

  // WebView'in indirme dinleyicisi yalnızca https adresleri alır: sayfanın blob: ve data:
  // ile yaptığı dosyalar base64 olarak BrivozoAndroid.kaydet'e verilir.
  document.addEventListener('click', function (olay) {
    var baglanti = olay.target.closest ? olay.target.closest('a[download]') : null;
    if (!baglanti || !/^(blob|data):/.test(baglanti.href)) {
      return;
    }
    olay.preventDefault();
    fetch(baglanti.href).then(function (yanit) {
      return yanit.blob();
    }).then(function (veri) {
      var okuyucu = new FileReader();
      okuyucu.onload = function () {
        var metin = String(okuyucu.result);
        BrivozoAndroid.kaydet(baglanti.getAttribute('download'), veri.type,
            metin.slice(metin.indexOf(',') + 1));
      };
      okuyucu.readAsDataURL(veri);
    });
  }, true);

  // Yeni pencere açılmaz; adres uygulamanın dışarıda açma kuralına gider.
  window.open = function (adres) {
    if (adres) {
      BrivozoAndroid.dis(new URL(String(adres), location.href).href);
    }
    return null;
  };
})();
