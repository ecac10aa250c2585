package cn.renvatra.app;

public final class R {
  public static final class style {
    public static final int AppTheme = 2130903040;
  }
  public static final class mipmap {
    public static final int ic_launcher = 2130837504;
  }
  public static final class drawable {
    public static final int brand_dumbbell = 2130771968;
    public static final int icon_background = 2130771969;
  }
}
