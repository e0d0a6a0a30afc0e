/*
 * Two nested classes give names to fixed int values. One holds plain int constants. The other
 * holds two six-element int arrays, each paired with int constants valued 0 to 5. Every member is
 * static final, so no field can be reassigned at run time.
 */
package android.support.a;

public final class a_2
{
  /**
   * Every value in this class is distinct, so no two names share an int. A lookup by value
   * therefore finds at most one name here.
   */
  public static final class a_3
  {
    public static final int action_container = 2131690116;
    public static final int action_divider = 2131690123;
    public static final int action_image = 2131690117;
    public static final int action_text = 2131690118;
    public static final int actions = 2131690131;
    public static final int async = 2131689600;
    public static final int blocking = 2131689601;
    public static final int chronometer = 2131690128;
    public static final int forever = 2131689602;
    public static final int icon = 2131689635;
    public static final int icon_group = 2131690132;
    public static final int info = 2131689677;
    public static final int italic = 2131689603;
    public static final int line1 = 2131689510;
    public static final int line3 = 2131689511;
    public static final int normal = 2131689559;
    public static final int notification_background = 2131690129;
    public static final int notification_main_column = 2131690125;
    public static final int notification_main_column_container = 2131690124;
    public static final int right_icon = 2131690130;
    public static final int right_side = 2131690126;
    public static final int tag_transition_group = 2131689527;
    public static final int text = 2131689528;
    public static final int text2 = 2131689529;
    public static final int time = 2131690127;
    public static final int title = 2131689532;
  }
  
  /**
   * The FontFamilyFont_ constants take each value 0 to 5 exactly once, and so do the FontFamily_
   * constants. Each group fits the six-element array with the same name, one position per
   * constant. Reordering or resizing either array means renumbering its group to match.
   */
  public static final class b
  {
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 4;
    public static final int FontFamilyFont_fontStyle = 3;
    public static final int FontFamilyFont_fontWeight = 5;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 3;
    public static final int FontFamily_fontProviderFetchStrategy = 4;
    public static final int FontFamily_fontProviderFetchTimeout = 5;
    public static final int FontFamily_fontProviderPackage = 1;
    public static final int FontFamily_fontProviderQuery = 2;
    public static final int[] FontFamily = { 2130772212, 2130772213, 2130772214, 2130772215, 2130772216, 2130772217 };
    /**
     * The final modifier fixes only the array reference. Any code that can see these arrays can
     * still overwrite their elements.
     */
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130772218, 2130772219, 2130772220 };
  }
}
