package com.esri.arcgis.android;

/**
 * Android resource identifiers.
 * <p/>
 * Constants that identify resources used in this application.
 */
public final class R {
  private R() {
  }

  /**
   * Defines identifiers for string type Android resources in this application.
   */
  public static final class string {
    private string() {
    }

    /**
     * The string identifier "app_name" of this application.
     */
    public static final int app_name = 0x7f0b0026;
  }

  ;

  /**
   * Defines identifiers for style type Android resources in this application.
   */
  public static final class style {
    private style() {
    }

    /**
     * The style identifier "AppTheme" of this application.
     */
    public static final int AppTheme = 0x7f0c0006;
  }
}
