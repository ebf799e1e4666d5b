package com.renlenix.weather.util;

public class DescriptionUtils {

	/**
	 * Keeps the text before the first period; a period at index 0 leaves the text whole.
	 */
	public static String truncateDescription(String description) {
		int index = description.indexOf('.');
		return index > 0 ? description.substring(0, index) : description;
	}

	/**
	 * The first sentence, trimmed, with its first letter upper-cased; null gives "".
	 */
	public static String formatDescription(String description) {
		if (description == null) {
			return "";
		}
		return StringUtils.capitalizeFirstLetterInEverySentence(truncateDescription(description).trim());
	}
}
