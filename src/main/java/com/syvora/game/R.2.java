package com.syvora.game;

public final class R {
  private R() {}
  public static final class string {
    private string() {}
    public static int godot_project_name_string = 0x7f0b004e;
  }
  public static final class drawable {
    private drawable() {}
    public static int splash_icon = 0x7f060017;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int icon = 0x7f0a0000;
    public static int icon_foreground = 0x7f0a0002;
  }
  public static final class style {
    private style() {}
    public static int GodotAppMainTheme = 0x7f0c000b;
    public static int GodotAppSplashTheme = 0x7f0c000c;
  }
}
