package com.dorratra.util.text;

/**
 * Gives the text for a key, as is or formatted with arguments.
 */
public interface IStringLocalizer {

	public String IStringLocalizer_getLocalizedString(String key);

	public String IStringLocalizer_getFormattedLocalizedString(String key, Object... args);
}
