package com.renlenix.weather.util;

public class StringUtils {

	/**
	 * Upper-cases the first letter of the text and the first letter after each '.', '!' or '?'.
	 */
	public static String capitalizeFirstLetterInEverySentence(String text) {
		StringBuilder sb = new StringBuilder(text);
		boolean sentenceStart = true;
		for (int i = 0; i < sb.length(); i++) {
			char ch = sb.charAt(i);
			if (sentenceStart && Character.isLetter(ch)) {
				sb.setCharAt(i, Character.toUpperCase(ch));
				sentenceStart = false;
			} else if (ch == '.' || ch == '!' || ch == '?') {
				sentenceStart = true;
			}
		}
		return sb.toString();
	}
}
