package com.teltaria.sedonapos.library;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.teltaria.sedonapos.activities.TeltariaPosApp;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class UserFunctions {
  /**
   * Returns lowercase hex of the MD5 of the US-ASCII bytes, always 32 characters. Non-ASCII
   * characters are encoded as '?'. Returns "" if the algorithm or charset is unavailable.
   */
  public static String md5(String input) {
    String md5 = null;

    try {
      // Create MD5 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("MD5");

      digest.reset();
      digest.update(input.getBytes("US-ASCII"));
      byte[] byteArrayHash = digest.digest();

      // Create Hex String
      StringBuilder hexString = new StringBuilder();

      for (byte aByteArrayHash : byteArrayHash) {
        // The mask stops sign extension: byte -1 gives "ff", not "ffffffff".
        String current = Integer.toHexString(0xFF & aByteArrayHash);

        // Pads single digits, so 0x0a becomes "0a" and every byte takes two characters.
        while (current.length() < 2)
          current = "0" + current;

        hexString.append(current);
      }

      md5 = hexString.toString();
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException nsae) {
      md5 = "";
    }
    return md5;
  }

  /**
   * Same scheme as md5, but SHA-1, giving 40 hex characters.
   */
  public static String sha1(String input) {
    String sha1 = null;
    try {
      // Create SHA-1 Hash
      MessageDigest digest = java.security.MessageDigest.getInstance("SHA-1");

      digest.update(input.getBytes("US-ASCII"));
      byte[] byteArrayHash = digest.digest();

      StringBuilder hexString = new StringBuilder();

      for (byte aByteArrayHash : byteArrayHash) {
        String current = Integer.toHexString(0xFF & aByteArrayHash);

        while (current.length() < 2)
          current = "0" + current;

        hexString.append(current);
      }

      sha1 = hexString.toString();
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException nsae) {
      sha1 = "";
    }
    return sha1;
  }

  // Metoda pentru transformarea unui sir de byti in sir de caractere
  public static String convertToHex(byte[] data) {
    StringBuilder buf = new StringBuilder();
    for (byte b : data) {

      // High nibble first, then low, in lowercase. For example, 0xA5 gives "a5".
      int halfbyte = (b >>> 4) & 0x0F;

      int two_halfs = 0;
      // Runs exactly twice: two_halfs is 0, then 1.
      do {
        buf.append((0 <= halfbyte) && (halfbyte <= 9) ?
              (char) ('0' + halfbyte) :
              (char) ('a' + (halfbyte - 10)));

        halfbyte = b & 0x0F;
      } while (two_halfs++ < 1);
    }
    return buf.toString();
  }

  /**
   * Uses xdpi, the physical horizontal dpi, not densityDpi as convertDpToPixel does. For example,
   * xdpi 320 turns 10 dp into 20 px.
   */
  public static int convertDpToPx(int dp) {
    return Math.round(dp * (TeltariaPosApp.getContext().getResources().getDisplayMetrics().xdpi / 160f));
  }

  /**
   * Reads system metrics through Resources.getSystem(), not the app context.
   */
  public static int convertPxToDp(int px) {
    return Math.round(px / (Resources.getSystem().getDisplayMetrics().xdpi / 160f));
  }

  /**
   * This method converts dp unit to equivalent pixels, depending on device density.
   *
   * @param dp A value in dp (density independent pixels) unit. Which we need to convert into
   *           pixels
   * @param context Context to get resources and device specific display metrics
   * @return A float value to represent px equivalent to dp depending on device density
   */
  public static float convertDpToPixel(float dp, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // For example, densityDpi 480 gives a factor of 3, so 10 dp becomes 30 px.
    return dp * (metrics.densityDpi / 160f);
  }

  /**
   * This method converts device specific pixels to density independent pixels.
   *
   * @param px A value in px (pixels) unit. Which we need to convert into db
   * @param context Context to get resources and device specific display metrics
   * @return A float value to represent dp equivalent to px value
   */
  public static float convertPixelsToDp(float px, Context context) {
    Resources resources = context.getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    return px / (metrics.densityDpi / 160f);
  }

  /**
   * month is 1-based here and converted to Calendar's 0-based month. Uses the default time zone.
   */
  public static Date getDate(int year, int month, int day, boolean last) {
    Calendar dateCalendar = new GregorianCalendar(year, month - 1, day);

    if (last) {
      // end of the day
      dateCalendar.set(Calendar.HOUR_OF_DAY, 23);
      dateCalendar.set(Calendar.MINUTE, 59);
      dateCalendar.set(Calendar.SECOND, 59);
      dateCalendar.set(Calendar.MILLISECOND, 997);
    } else {
      // first millisecond of the day
      dateCalendar.set(Calendar.HOUR_OF_DAY, 0);
      dateCalendar.set(Calendar.MINUTE, 0);
      dateCalendar.set(Calendar.SECOND, 0);
      dateCalendar.set(Calendar.MILLISECOND, 0);
    }

    return dateCalendar.getTime();
  }

  /**
   * Returns false if either argument is null, and true for an empty searchStr.
   */
  public static boolean containsIgnoreCase(String str, String searchStr) {
    if (str == null || searchStr == null) return false;

    final int length = searchStr.length();
    if (length == 0)
      return true;

    // Starts at the last possible offset. A searchStr longer than str skips the loop and returns
    // false.
    for (int i = str.length() - length; i >= 0; i--) {
      if (str.regionMatches(true, i, searchStr, 0, length))
        return true;
    }
    return false;
  }

  /**
   * val is in hundredths: "12345" gives "123.45". Locale.US fixes the dot separator. A non-numeric
   * val throws NumberFormatException.
   */
  public static String formatToDecimal(String val) {
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    DecimalFormat decimalFormat = new DecimalFormat("0.00", otherSymbols);
    BigDecimal bigDecimal = new BigDecimal(val);
    BigDecimal _100 = new BigDecimal(100);
    bigDecimal = bigDecimal.divide(_100);
    return decimalFormat.format(bigDecimal);
  }

  /**
   * Each run of one letter from LIBQPX becomes a digit group of that length, named by the letter,
   * except X runs, which become unnamed groups.
   * Other characters are copied unescaped. For example, "LLL-II" gives
   * "^(?<L>\d{3})-(?<I>\d{2})$". A letter in two separate runs yields a duplicate group name,
   * which Pattern.compile rejects.
   */
  public static String convertCodeToRegex(String code) {
    String regex = "";
    char lastLetter = 0;
    int lenght = 0;
    char currentLetter = 0;
    for (int i = 0; i < code.length(); i++){
      currentLetter = code.charAt(i);
      if (lastLetter != currentLetter && lastLetter != 0) {

        if (lastLetter != 'X') {
          regex += String.format("(?<%s>\\d{%d})", lastLetter, lenght);
        } else {
          regex += String.format("(\\d{%d})", lenght);
        }

        lastLetter = 0;
        lenght = 0;
      }

      if ("LIBQPX".indexOf(currentLetter) >= 0) {
        lastLetter = currentLetter;
        lenght++;
      } else {
        regex += currentLetter;
      }
    }

    if (lastLetter != 0) {
      if (lastLetter != 'X') {
        regex += String.format("(?<%s>\\d{%d})", lastLetter, lenght);
      } else {
        regex += String.format("(\\d{%d})", lenght);
      }
    }

    return "^" + regex + "$";
  }

  /**
   * Uppercase, two characters per byte: {0x0F, (byte) 0xA0} gives "0FA0".
   */
  public static String bytesToHexString(byte[] bytes) {
    char[] hexArray = "0123456789ABCDEF".toCharArray();
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >>> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * An empty string returns true. Character.isDigit also accepts non-ASCII digits.
   */
  public static boolean hasOnlyDigits(String val) {
    char[] chars = val.toCharArray();
    for (char ch : chars) {
      if (!Character.isDigit(ch)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Expects an even number of hex digits. An odd length throws StringIndexOutOfBoundsException on
   * the last pair. "0FA0" gives {0x0F, (byte) 0xA0}.
   */
  public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len/2];
    for (int i = 0; i < len; i += 2) {
      data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
              + Character.digit(s.charAt(i+1), 16));
    }
    return data;
  }

  /**
   * NFD splits accented letters into a base letter plus combining marks, and the marks are then
   * removed. For example, "ș" becomes "s".
   */
  public static String removeDiactritics(String textWithDiacritics) {
    String normalized = Normalizer.normalize(textWithDiacritics, Normalizer.Form.NFD);
    return normalized.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
  }
}
