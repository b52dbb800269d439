/*
 * Turns a Locale into a hyphen-separated language tag. On API level 21 and above it uses
 * Locale.toLanguageTag. Below that, formatLocale rebuilds a tag from Locale.toString, using the
 * static checks to test the language, script, region and variant subtags. On those older levels,
 * toString prefers a non-empty languageTag over formatLocale.
 */
package com.brivelor.cloud.core;

import android.os.Build;

import com.brivelor.cloud.core.utils.NetUtils;

import java.util.Locale;

public class LocaleTag {
	private final Locale locale;
	private final String languageTag;
	/**
	 * Example below level 21: "en_US" splits into en and US, both pass, giving "en-US". "_US" has
	 * an empty first part, which becomes "und", giving "und-US".
	 */
	public static String formatLocale(Locale toConvert) {
		if (Build.VERSION.SDK_INT >= 21) {
			return toConvert.toLanguageTag();
		} else {
			String[] formatted = toConvert.toString().split("_");
			if (!formatted[0].isEmpty() && formatted[0].matches("\\p{Alpha}{2,8}")) {
				// Maps the older language codes that Locale reports for Hebrew, Indonesian and
				// Yiddish to their current forms.
				if (formatted[0].equals("iw")) {
					formatted[0] = "he";
				} else if (formatted[0].equals("in")) {
					formatted[0] = "id";
				} else if (formatted[0].equals("ji")) {
					formatted[0] = "yi";
				}
			} else {
				formatted[0] = "und";
			}
			// Only the first three parts are checked, and if any fails, the raw Locale.toString
			// form is returned unchanged. So "en__POSIX" stays as it is, because its empty second
			// part is neither a script nor a region.
			for (int i = 0, s = formatted.length; i < s; i++) {
				switch (i) {
				case 0:
					if (!isLanguage(formatted[i])) {
						return toConvert.toString();
					}
					break;
				case 1:
					if ((!isScript(formatted[i])) && (!isRegion(formatted[i]))) {
						return toConvert.toString();
					}
					break;
				case 2:
					if ((!isRegion(formatted[i])) && (!isVariant(formatted[i]))) {
						return toConvert.toString();
					}
					break;
				}
			}
			StringBuilder sb = new StringBuilder();
			for (String str : formatted) {
				if (sb.length() > 0) {
					sb.append("-");
				}
				sb.append(str);
			}
			return sb.toString();
		}
	}



	/**
	 * Initializes object with system default Locale.
	 */
	public LocaleTag() {
		this(Locale.getDefault());
	}

	/**
	 * Initializes object with given Locale.
	 *
	 * @param locale a Locale object
	 */
	public LocaleTag(Locale locale) {
		this(locale, null);
	}

	private LocaleTag(Locale locale, String languageTag) {
		this.locale = locale;
		this.languageTag = languageTag;
	}

	@Override
	public String toString() {
		if (Build.VERSION.SDK_INT >= 21) {
			return locale.toLanguageTag();
		}
		if (!NetUtils.isEmpty(languageTag)) {
			return languageTag;
		}
		return formatLocale(locale);
	}

	static boolean isLanguage(String s) {
		String str = s;
		int len = str.length();
		if ((len < 2) || (len > 8)) {
			return false;
		}
		return NetUtils.isAlpha(str);
	}

	static boolean isScript(String s) {
		String str = s;
		int len = str.length();
		if (len != 4) {
			return false;
		}
		return NetUtils.isAlpha(str);
	}

	/**
	 * Accepts two characters passing isAlpha or three passing isDigits; any other length is
	 * rejected.
	 */
	static boolean isRegion(String s) {
		String str = s;
		int len = str.length();
		if (len != 2) {
			if (len != 3) {
				return false;
			}
			return NetUtils.isDigits(str);
		}
		return NetUtils.isAlpha(str);
	}

	static boolean isVariant(String s) {
		String str = s;
		int len = str.length();
		if ((len >= 5) && (len <= 8)) {
			return NetUtils.isAlphaNumeric(str);
		}
		if (len == 4) {
			return (NetUtils.isDigit(str.charAt(0))) &&
					(NetUtils.isAlphaNumeric(str.charAt(1))) &&
					(NetUtils.isAlphaNumeric(str.charAt(2))) &&
					(NetUtils.isAlphaNumeric(str.charAt(3)));
		}
		return false;
	}
}
