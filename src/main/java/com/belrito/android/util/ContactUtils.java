/*
 * Turns dial strings and addresses into SIP URIs or bare identities, and builds a contact's
 * initials, display name and short name from its display, first and last names. Name order and
 * short-name style come from the CallController singleton. Its configuration either allows a user
 * choice, which is read from the controller, or supplies a default. Names that
 * StringUtils.isAsianName flags give empty initials, and their parts are joined with no separator
 * rather than reordered or abbreviated. The other methods are small Android helpers for
 * main-thread checks, dimension conversion, drawable tinting and hiding the keyboard.
 */
package com.belrito.android.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.config.UcConfiguration;
import com.belrito.android.xsilibrary.model.Contact;

public class ContactUtils
{
  public static boolean isMainThread()
  {
    // On a thread with no looper, myLooper() returns null, so the result is false there.
    return Looper.myLooper() == Looper.getMainLooper();
  }
  
  public static String toSipUri(String uri)
  {
    // The domain is read before the empty check, so the CallController singleton and its
    // configuration must exist even when the input is empty.
    String domain = CallController.getInstance().getUCConfiguration().getSipDomain();
    if (TextUtils.isEmpty(uri)) {
      return uri;
    }
    if (uri.indexOf("sip:") == 0) {
      // "sip:" contains no '@', so an index of 4 means "sip:@..." with an empty user, which gives
      // null. The branch below can only mean there is no '@': "sip:alice" becomes "sip:alice@"
      // plus the domain, while "sip:alice@host" passes through unchanged.
      if (uri.indexOf("@") == "sip:".length()) {
        uri = null;
      } else if (uri.indexOf("@") <= "sip:".length()) {
        uri = uri + "@" + domain;
      }
    } else if (uri.indexOf("@") > 0) {
      uri = "sip:" + uri;
    } else {
      // Separators are removed, so "(555) 123-4567" becomes "5551234567". If stripping leaves
      // nothing, the raw text is used as the user part.
      String phoneNumber = PhoneNumberUtils.stripSeparators(uri);
      if (TextUtils.isEmpty(phoneNumber)) {
        uri = "sip:" + uri + "@" + domain;
      } else {
        uri = "sip:" + phoneNumber + "@" + domain;
      }
    }
    return uri;
  }
  
  public static String toIdentity(String uri)
  {
    String identity;
    // The uri must be non-null. Every occurrence of the prefix is removed: "tel:+123" gives
    // "+123", and "sip:bob@host" gives "bob". An '@' at index 0 is kept, because only a positive
    // index cuts the string.
    if (uri.indexOf("tel:") == 0)
    {
      identity = uri.replace("tel:", "");
    }
    else
    {
      identity = uri.replace("sip:", "");
      int index = identity.indexOf("@");
      if (index > 0) {
        identity = identity.substring(0, index);
      }
    }
    return identity;
  }
  
  public static String getInitials(Contact contact)
  {
    return getInitials(contact.getName(), contact.getFirstName(), contact.getLastName());
  }
  
  /**
   * Nulls count as empty. A non-empty, non-Asian display name wins and goes through
   * getInitialsFromName. Otherwise the first letters of the first and last names are used, so
   * "Ann" and "Lee" give "al". Any Asian-script part gives "".
   */
  protected static String getInitials(String displayName, String firstName, String lastName)
  {
    if (displayName == null) {
      displayName = "";
    }
    if (firstName == null) {
      firstName = "";
    }
    if (lastName == null) {
      lastName = "";
    }
    if (!StringUtils.isAsianName(displayName))
    {
      if (!displayName.isEmpty()) {
        return getInitialsFromName(displayName);
      }
      if ((!StringUtils.isAsianName(firstName)) && (!StringUtils.isAsianName(lastName)))
      {
        StringBuilder initials = new StringBuilder();
        if (!firstName.isEmpty()) {
          initials.append(firstName.charAt(0));
        }
        if (!lastName.isEmpty()) {
          initials.append(lastName.charAt(0));
        }
        return initials.toString().toLowerCase();
      }
      return "";
    }
    return "";
  }
  
  /**
   * The string is split on single whitespace characters, so "Mary Ann Smith" gives "ma". "Mary
   * Ann", with two spaces, leaves an empty second word and gives only "m". The result is always
   * lowercased.
   */
  public static String getInitialsFromName(String name)
  {
    String empty = "";
    if (name == null) return empty;
    
    String trimmed = name.trim();
    if (TextUtils.isEmpty(trimmed)) {
      return empty;
    }
    String[] words = trimmed.split("\\s");
    StringBuilder initials = new StringBuilder();
    if ((words != null) && (words.length > 0) && (words[0].length() > 0))
    {
      initials.append(words[0].charAt(0));
      if ((words.length > 1) && (words[1].length() > 0)) {
        initials.append(words[1].charAt(0));
      }
    }
    return initials.toString().toLowerCase();
  }
  
  public static String formatName(Contact contact)
  {
    return formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), true);
  }
  
  /**
   * A non-empty display name is returned as is. Otherwise, with "Ann" and "Lee": last-name-first
   * with a comma gives "Lee, Ann", without a comma "Lee Ann", else "Ann Lee". An Asian-script part
   * gives "LeeAnn" with no space. If both parts are empty and non-Asian, the result is "".
   */
  protected static String formatName(String displayName, String firstName, String lastName, boolean lastNameFirst, boolean useComma)
  {
    if (displayName == null) {
      displayName = "";
    }
    if (firstName == null) {
      firstName = "";
    }
    if (lastName == null) {
      lastName = "";
    }
    if (displayName.isEmpty()) {
      if ((!StringUtils.isAsianName(firstName)) && (!StringUtils.isAsianName(lastName)))
      {
        if ((!firstName.isEmpty()) && (!lastName.isEmpty()))
        {
          if (lastNameFirst) {
            if (useComma) {
              displayName = lastName + ", " + firstName;
            } else {
              displayName = lastName + " " + firstName;
            }
          } else {
            displayName = firstName + " " + lastName;
          }
        }
        else if (!firstName.isEmpty()) {
          displayName = firstName;
        } else if (!lastName.isEmpty()) {
          return lastName;
        }
      }
      else
      {
        displayName = lastName + firstName;
      }
    }
    return displayName;
  }
  
  public static String formatShortName(Contact contact)
  {
    // The comma-free full name is passed in only as a fallback. formatShortName keeps it only when
    // both the first and last names are empty, or when the short-name order is unrecognised.
    return formatShortName(formatName(contact.getName(), contact.getFirstName(), contact.getLastName(), isLastNameFirst(), false), contact.getFirstName(), contact.getLastName());
  }
  
  public static String getShortNameOrder()
  {
    // If the configuration lets the user choose, the controller's stored choice is used. Otherwise
    // the configuration's default applies.
    if (CallController.getInstance().getUCConfiguration().isShortNameOrderUserSelectable()) {
      return CallController.getInstance().getShortNameOrder();
    }
    return CallController.getInstance().getUCConfiguration().getDefaultShortNameOrder();
  }
  
  protected static String formatShortName(String displayName, String firstName, String lastName)
  {
    if (displayName == null) {
      displayName = "";
    }
    if (firstName == null) {
      firstName = "";
    }
    if (lastName == null) {
      lastName = "";
    }
    // When both parts are empty, the given display name is returned unchanged.
    if ((!lastName.isEmpty()) || (!firstName.isEmpty()))
    {
      if (lastName.isEmpty()) {
        displayName = firstName;
      } else if (firstName.isEmpty()) {
        displayName = lastName;
      } else if ((!StringUtils.isAsianName(firstName)) && (!StringUtils.isAsianName(lastName))) {
        // The order must be non-null, or equals throws. With "Ann" and "Lee": "firstinit" gives
        // "Ann L.", or "L. Ann" when the last name comes first. "lastinit" gives "A. Lee", or "Lee
        // A.". Any other value keeps the display name.
        String shortNameOrder = getShortNameOrder();
        if (shortNameOrder.equals("firstinit"))
        {
          if (isLastNameFirst()) {
            // Adding a char to a String here concatenates text, because the right operand is a
            // String.
            displayName = lastName.charAt(0) + ". " + firstName;
          } else {
            displayName = firstName + " " + lastName.charAt(0) + ".";
          }
        }
        else if (shortNameOrder.equals("lastinit"))
        {
          if (isLastNameFirst()) {
            displayName = lastName + " " + firstName.charAt(0) + ".";
          } else {
            displayName = firstName.charAt(0) + ". " + lastName;
          }
        }
        else if (shortNameOrder.equals("firstonly")) {
          displayName = firstName;
        }
        else if (shortNameOrder.equals("lastonly")) {
          displayName = lastName;
        }
      } else {
        displayName = lastName + firstName;
      }
    }
    return displayName;
  }
  
  public static boolean isLastNameFirst()
  {
    // A null display order from either source would throw at equals.
    UcConfiguration config = CallController.getInstance().getUCConfiguration();
    String displayOrder = config.isNameDisplayOrderUserSelectable() ? CallController.getInstance().getNameDisplayOrder() : config.getDefaultNameDisplayOrder();
    // Any value other than "last" means first name first.
    return displayOrder.equals("last");
  }
  
  public static int getDimenPx(Context context, int resId)
  {
    // The dimension is truncated to a whole pixel count.
    return context.getResources().getDimensionPixelOffset(resId);
  }
  
  public static int dpToPx(Context context, double value)
  {
    // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, and the result is rounded up. At density 1.5, 10 dp
    // gives 15 and 1 dp gives 1.5, which rounds to 2.
    return (int)Math.ceil(TypedValue.applyDimension(1, (float)value, context.getResources().getDisplayMetrics()));
  }
  
  public static Drawable tintDrawable(Context context, int drawableResId, int color)
  {
    Drawable drawable = android.support.v4.content.ContextCompat.getDrawable(context, drawableResId);
    // From API 21 the drawable is mutated before wrapping. This keeps the tint on this instance
    // instead of the constant state it shares with other drawables from the same resource.
    if (Build.VERSION.SDK_INT < 21) {
      drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    } else {
      drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable.mutate());
      android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, color);
    }
    return drawable;
  }
  
  public static void hideKeyboard(Context context, View view)
  {
    if ((context != null) && (view != null))
    {
      // "input_method" is the value of Context.INPUT_METHOD_SERVICE. Flag 0 hides the keyboard
      // with no extra conditions.
      InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService("input_method");
      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }
}
