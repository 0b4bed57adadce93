package com.brivozo.app;

public final class R {
  private R() {}

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f000000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f010000;
    public static int baglanti_yok = 0x7f010002;
    public static int baglanti_aciklama = 0x7f010001;
    public static int yeniden_dene = 0x7f01000f;
    public static int indiriliyor = 0x7f01000a;
    public static int magazada_ac = 0x7f01000d;
    public static int guncelleme_var_baslik = 0x7f010007;
    public static int guncelleme_var = 0x7f010006;
    public static int guncelleme_zorunlu_baslik = 0x7f010009;
    public static int guncelleme_zorunlu = 0x7f010008;
    public static int guncelle = 0x7f010003;
    public static int sonra = 0x7f01000e;
    public static int guncelleme_iniyor = 0x7f010005;
    public static int guncelleme_hatasi = 0x7f010004;
    public static int kaydedildi = 0x7f01000b;
    public static int kaydedilemedi = 0x7f01000c;
  }
}
