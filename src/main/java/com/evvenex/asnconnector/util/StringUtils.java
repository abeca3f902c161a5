/*
 * Static string helpers for null or empty handling, phone-number checks, matching and formatting,
 * Base64 conversion, shortening long values, link extraction and an MD5 hex digest. Failures in
 * Base64 and phone formatting are logged and answered with an empty or fallback value rather than
 * thrown.
 */
package com.evvenex.asnconnector.util;

import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

import cz.msebera.android.httpclient.extras.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringUtils {

  protected static Logger LOG = LoggerFactory.getLogger(StringUtils.class);

  @Nonnull
  public static String getNonnull(@Nullable String str) {
    return getNonnull(str, "");
  }

  @Nonnull
  public static String getNonnull(@Nullable String str, @Nonnull String replacement) {
    // An empty string counts like null, so getNonnull("", "x") returns "x".
    return isNullOrEmpty(str) ? replacement : str;
  }

  public static boolean isNullOrEmpty(String str) {
    return (str == null || str.length() == 0);
  }

  /**
   * True if the array is null or any element is null or empty; an empty array gives false.
   */
  public static boolean isNullOrEmpty(@Nullable String... str) {
    if (str != null) {
      for (String s : str) {
        if (isNullOrEmpty(s) == true) {
          return true;
        }
      }
    } else {
      return true;
    }

    return false;
  }

  public static boolean isPhoneNumber(@Nullable String input) {
    if (isNullOrEmpty(input) == true) {
      return false;
    }

    // Every '+' is removed, so "+4930" passes, while "030 123" fails on the space.
    if (input.contains("+")) {
      input = input.replace("+", "");
    }

    char[] digits = input.toCharArray();

    for (char digit : digits) {
      if (Character.isDigit(digit) == false) {
        return false;
      }
    }

    return true;
  }

  @Nonnull
  public static String firstDisplayableCharacter(@Nullable String test) {
    return isNullOrEmpty(test) ? "" : test.substring(0, 1);
  }

  public static boolean matchPhoneNumbers(@Nonnull String a, @Nonnull String b) {

    int minLength = Math.min(a.length(), b.length());

    if (minLength == 0) {
      return false;
    }

    // Below 7 characters only an exact match counts.
    if (minLength < 7) {
      return a.equals(b);
    }

    // Only the trailing minLength characters are compared. For example, "+49301234567" and
    // "01234567" give minLength 8, and both end in "01234567", so they match.
    a = a.substring(a.length() - minLength);
    b = b.substring(b.length() - minLength);

    return a.equals(b);
  }

  public static String removeInvalidChars(@Nonnull String invalid, @Nonnull String input) {
    char[] allInvalids = invalid.toCharArray();

    for (char invalidChar : allInvalids) {
      // Each character of invalid is removed wherever it occurs in input.
      input = input.replace(String.valueOf(invalidChar), "");
    }

    return input;
  }

  @Nonnull
  public static String byteArrayToBase64String(@Nonnull byte[] input) {
    String result = "";

    try {
      // NO_WRAP gives one line with no line breaks; on failure the result stays "".
      result = Base64.encodeToString(input, Base64.NO_WRAP);
    } catch (Throwable e) {
      LOG.error("Base64 encoding failed");
    }

    return result;
  }

  @Nonnull
  public static byte[] base64StringToByteArray(@Nonnull String input) {
    byte[] result = new byte[0];

    try {
      // A decoding failure gives an empty array.
      result = Base64.decode(input, Base64.DEFAULT);
    } catch (Throwable e) {
      LOG.error("Base64 decoding failed");
    }

    return result;
  }

  @Nonnull
  public static String shortenedDataString(@Nonnull String input) {
    return shortenedDataString(input, ".....", 25);
  }

  @Nonnull
  public static String shortenedDataString(@Nonnull String input, @Nonnull String delimiter, int maxLength) {
    // Inputs shorter than maxLength are returned unchanged, so an input exactly maxLength long is
    // shortened too.
    if (input.length() < maxLength) {
      return input;
    }

    // For a 30-char input with "....." and 25: pack is 10, giving the first 10 chars, the
    // delimiter and the last 10 chars.
    int pack = (maxLength - delimiter.length()) / 2;
    return (input.substring(0, pack) + delimiter + input.substring(input.length() - pack, input.length()));
  }

  @Nonnull
  public static List<String> extractLinks(@Nonnull String text) {
    List<String> links = new ArrayList<String>();
    // Patterns.WEB_URL yields each URL-like span in order, and duplicates are kept.
    Matcher matcher = Patterns.WEB_URL.matcher(text);

    while (matcher.find()) {
      String url = matcher.group();
      links.add(url);
    }

    return links;
  }

  public static String generateMD5(@Nonnull String text) {
    MessageDigest md;
    try {
      md = MessageDigest.getInstance("MD5");
      // getBytes uses the platform's default charset.
      md.update(text.getBytes());

      byte[] bytes = md.digest();

      StringBuffer sb = new StringBuffer();

      for (int i = 0; i < bytes.length; i++) {
        // Masking stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
        sb.append(Integer.toHexString(0xFF & bytes[i]));
      }

      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }

    // Reached only when MD5 is unavailable.
    return "";
  }

  @Nonnull
  public static String formatShortPhoneNumber(@Nonnull String number) {
    // Numbers longer than 5 characters are cut to their last 3, so "0301234" becomes "234";
    // shorter ones are returned as they are.
    if (number.length() > 5) {
      return number.substring(number.length() - 3);
    }

    return number;
  }

  @Nonnull
  public static String formatPhoneNumber(@Nullable String phoneNumber) {
    String formatted = null;

    if (phoneNumber != null) {
      try {
        // Formats by the country of the default locale.
        formatted = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().getCountry());
      } catch (Exception e) {
        LOG.error("Error occured while formatting phonenumber:" + phoneNumber, e);
      }
    }

    // Return the original phone number if formatting failed or gave no result
    return StringUtils.getNonnull(formatted, StringUtils.getNonnull(phoneNumber));
  }

}
