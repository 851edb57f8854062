/*
 * Maps a language code to a character-set name through a fixed table that is filled in the static
 * initializer and never written again. getCharacterEncoding does an exact key lookup. For example
 * "ru" gives "KOI8-R" and "zh" gives "GB2312", while an unlisted code gives null.
 */
package dorvetix.authcenter.http;

import java.util.HashMap;

public class LocalName {
  private static HashMap localeName = null;

  static {
    localeName = new HashMap();
    localeName.put("af", "ISO-8859-1"); // Afrikaans
    localeName.put("sq", "ISO-8859-1"); // Albanian
    localeName.put("ar", "ISO-8859-6"); // Arabic
    localeName.put("eu", "ISO-8859-1"); // Basque
    localeName.put("bg", "ISO-8859-5"); // Bulgarian
    localeName.put("be", "ISO-8859-5"); // Byelorussian
    localeName.put("ca", "ISO-8859-1"); // Catalan
    localeName.put("hr", "ISO-8859-2"); // Croatian
    localeName.put("cs", "ISO-8859-2"); // Czech
    localeName.put("da", "ISO-8859-1"); // Danish
    localeName.put("nl", "ISO-8859-1"); // Dutch
    localeName.put("en", "ISO-8859-1"); // English
    localeName.put("eo", "ISO-8859-3"); // Esperanto
    localeName.put("et", "ISO-8859-10"); // Estonian
    localeName.put("fo", "ISO-8859-1"); // Faroese
    localeName.put("fi", "ISO-8859-1"); // Finnish
    localeName.put("fr", "ISO-8859-1"); // French
    localeName.put("gl", "ISO-8859-1"); // Galician
    localeName.put("de", "ISO-8859-1"); // German
    localeName.put("el", "ISO-8859-7"); // Greek
    localeName.put("iw", "ISO-8859-8"); // Hebrew
    localeName.put("hu", "ISO-8859-2"); // Hungarian
    localeName.put("is", "ISO-8859-1"); // Icelandic
    localeName.put("ga", "ISO-8859-1"); // Irish
    localeName.put("it", "ISO-8859-1"); // Italian
    localeName.put("ja", "Shift_JIS"); // Japanese
    localeName.put("lv", "ISO-8859-10"); // Latvian

    localeName.put("lt", "ISO-8859-10"); // Lithuanian
    localeName.put("mk", "ISO-8859-5"); // Macedonian
    localeName.put("mt", "ISO-8859-3"); // Maltese
    localeName.put("no", "ISO-8859-1"); // Norwegian
    localeName.put("pl", "ISO-8859-2"); // Polish
    localeName.put("pt", "ISO-8859-1"); // Portuguese
    localeName.put("ro", "ISO-8859-2"); // Romanian
    localeName.put("ru", "KOI8-R"); // Russian
    localeName.put("gd", "ISO-8859-1"); // Scottish
    localeName.put("sr", "ISO-8859-5"); // Serbian
    localeName.put("sk", "ISO-8859-2"); // Slovak
    localeName.put("sl", "ISO-8859-2"); // Slovenian
    localeName.put("es", "ISO-8859-1"); // Spanish
    localeName.put("sv", "ISO-8859-1"); // Swedish
    localeName.put("tr", "ISO-8859-9"); // Turkish
    localeName.put("uk", "ISO-8859-5"); // Ukrainian
    localeName.put("ko", "EUC-KR"); // Korean
    localeName.put("zh", "GB2312"); // Chinese
    // Keys are matched exactly, so the underscore and the case matter: "zh_TW" gives "Big5", but
    // "zh-tw" and "zh-CN" give null.
    localeName.put("zh_TW", "Big5"); // Traditional Chinese
    // A separate hyphenated key with the same charset as "zh", for callers that pass "zh-cn".
    localeName.put("zh-cn", "GB2312");
  }

  /**
   * Returns null for a null or unlisted code, so callers must supply their own default.
   */
  public static String getCharacterEncoding(String language) {
    return (String)localeName.get(language);
  }
}
