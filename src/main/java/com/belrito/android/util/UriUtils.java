/*
 * Pulls the user part out of a SIP URI string by cutting at "sip:" and '@'. extractNumber also
 * drops everything up to a '+' and a leading "90" on long numbers.
 */
package com.belrito.android.util;

public final class UriUtils
{
  public static String extractNumber(String uri)
  {
    if (uri.contains("sip:")) {
      uri = uri.substring(uri.indexOf("sip:") + "sip:".length());
    }
    if (uri.contains("@")) {
      uri = uri.substring(0, uri.indexOf("@"));
    }
    if (uri.contains("+")) {
      uri = uri.substring(uri.indexOf("+") + "+".length());
    }
    // For example, "905321234567" (12 chars) becomes "5321234567". Strings of 10 chars or fewer
    // keep the "90". The input must be non-null.
    if ((uri.startsWith("90")) && (uri.length() > 10)) {
      uri = uri.substring(uri.indexOf("90") + "90".length());
    }
    return uri;
  }
  
  public static String getUserPart(String uri)
  {
    if (uri.contains("sip:")) {
      uri = uri.substring(uri.indexOf("sip:") + "sip:".length());
    }
    if (uri.contains("@")) {
      uri = uri.substring(0, uri.indexOf("@"));
    }
    return uri;
  }
}
