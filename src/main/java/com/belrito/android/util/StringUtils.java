/*
 * Static string helpers for lookups, blank checks, phone-number matching, prefix stripping and
 * case-insensitive search. isAsianName classifies a name by the Unicode blocks of its letters.
 * ContactUtils relies on it to decide whether a name is joined instead of reordered or
 * abbreviated.
 */
package com.belrito.android.util;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class StringUtils
{
  /**
   * Returns -1 for a null value or when nothing matches. The array and its elements must be
   * non-null. Matching uses each element's equals, so a non-String element matches only if its
   * equals accepts a String.
   */
  public static int indexOfValue(CharSequence[] values, String value)
  {
    if (value != null) {
      for (int i = 0; i < values.length; i++) {
        if (values[i].equals(value)) {
          return i;
        }
      }
    }
    return -1;
  }
  
  /**
   * True for null, for "", and for whitespace-only text such as "  ".
   */
  public static boolean isBlank(String source)
  {
    return (TextUtils.isEmpty(source)) || (TextUtils.isEmpty(source.trim()));
  }
  
  /**
   * Either input being null or empty gives false without parsing. Only exact, national-number and
   * short national-number matches count as the same number.
   */
  public static boolean isSamePhoneNumber(String phone1, String phone2)
  {
    boolean match = false;
    if ((!TextUtils.isEmpty(phone1)) && (!TextUtils.isEmpty(phone2)))
    {
      PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(phone1, phone2);
      if ((matchType == PhoneNumberUtil.MatchType.EXACT_MATCH) || (matchType == PhoneNumberUtil.MatchType.NSN_MATCH) || (matchType == PhoneNumberUtil.MatchType.SHORT_NSN_MATCH)) {
        match = true;
      }
    }
    return match;
  }
  
  /**
   * Removes every occurrence of either prefix, not only a leading one. Null or empty input is
   * returned unchanged.
   */
  public static String stripSipPrefix(String number)
  {
    String callerNumber = number;
    if (!TextUtils.isEmpty(number)) {
      callerNumber = callerNumber.replace("sip:", "").replace("tel:", "");
    }
    return callerNumber;
  }
  
  /**
   * Both arguments must be non-null.
   */
  public static boolean containsIgnoreCase(String name, String searchStr)
  {
    return name.toLowerCase().contains(searchStr.toLowerCase());
  }
  
  /**
   * Classifies the name by the script of its letters (1 = other, 2 = CJK, 4 = Japanese, 5 = Korean)
   * and reports whether it is one of the Asian styles.
   */
  public static boolean isAsianName(String name)
  {
    // Null, empty or letter-free input leaves the style at 0, which is false. A Latin letter, or a
    // non-Latin letter outside the CJK, Japanese and Korean blocks, sets 1 and the scan goes on.
    // So in "John 山田" the scan passes J, reaches 山 and ends with 2, true.
    int nameStyle = 0;
    if (name != null)
    {
      int length = name.length();
      int codePoint;
      outer:
      for (int offset = 0; offset < length; offset += Character.charCount(codePoint))
      {
        codePoint = Character.codePointAt(name, offset);
        if (Character.isLetter(codePoint))
        {
          Character.UnicodeBlock block = Character.UnicodeBlock.of(codePoint);
          boolean latin = (block == Character.UnicodeBlock.BASIC_LATIN) || (block == Character.UnicodeBlock.LATIN_1_SUPPLEMENT) || (block == Character.UnicodeBlock.LATIN_EXTENDED_A) || (block == Character.UnicodeBlock.LATIN_EXTENDED_B) || (block == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL);
          if (!latin)
          {
            boolean cjk = (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) || (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A) || (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B) || (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION) || (block == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT) || (block == Character.UnicodeBlock.CJK_COMPATIBILITY) || (block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS) || (block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) || (block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT);
            if (cjk)
            {
              // A Japanese or Korean letter after the ideograph decides the style
              int nextCodePoint;
              // After an ideograph, only a later Japanese or Korean letter changes the result.
              // "山田たろう" finds た in Hiragana and gives 4. "山田" alone gives 2.
              for (int next = Character.charCount(codePoint) + offset; next < name.length(); next += Character.charCount(nextCodePoint))
              {
                nextCodePoint = Character.codePointAt(name, next);
                if (Character.isLetter(nextCodePoint))
                {
                  Character.UnicodeBlock nextBlock = Character.UnicodeBlock.of(nextCodePoint);
                  if (isJapanese(nextBlock)) {
                    nameStyle = 4;
                    break outer;
                  }
                  if (isKorean(nextBlock)) {
                    nameStyle = 5;
                    break outer;
                  }
                }
              }
              nameStyle = 2;
              // This break leaves the outer scan, because the inner loop has already finished.
              break;
            }
            if (isJapanese(block)) {
              nameStyle = 4;
              break;
            }
            if (isKorean(block)) {
              nameStyle = 5;
              break;
            }
          }
          nameStyle = 1;
        }
      }
    }
    return nameStyle == 4 || nameStyle == 5 || nameStyle == 3 || nameStyle == 2;
  }
  
  private static boolean isKorean(Character.UnicodeBlock unicodeBlock)
  {
    return (unicodeBlock == Character.UnicodeBlock.HANGUL_SYLLABLES) || (unicodeBlock == Character.UnicodeBlock.HANGUL_JAMO) || (unicodeBlock == Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO);
  }
  
  private static boolean isJapanese(Character.UnicodeBlock unicodeBlock)
  {
    // Half-width and full-width forms count as Japanese, so a full-width Latin letter is also
    // classed as a Japanese name.
    return (unicodeBlock == Character.UnicodeBlock.KATAKANA) || (unicodeBlock == Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS) || (unicodeBlock == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) || (unicodeBlock == Character.UnicodeBlock.HIRAGANA);
  }
}
