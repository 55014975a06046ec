package com.dorratra.util.text;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks a key up in several resource bundles, in the order they are named. A bundle that can't be
 * loaded, or a key that no bundle holds, is reported on the feedback channel, and the key itself
 * stands in for the missing text.
 */
public class MultipleResourceBundleStringLocalizer implements IStringLocalizer {

	private IModuleFeedbackChannel feedback;
	private List<ResourceBundle> bundles = new ArrayList<ResourceBundle>();

	public MultipleResourceBundleStringLocalizer(IModuleFeedbackChannel feedback, ClassLoader classLoader, String[] bundleNames) {
		this.feedback = feedback;
		for (String bundleName : bundleNames) {
			try {
				bundles.add(ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader));
			} catch (MissingResourceException e) {
				feedback.error("Cannot load resource bundle " + bundleName);
			}
		}
	}

	public String IStringLocalizer_getLocalizedString(String key) {
		for (ResourceBundle bundle : bundles) {
			if (bundle.containsKey(key)) return bundle.getString(key);
		}
		feedback.error("No text for key " + key);
		return key;
	}

	/**
	 * Formats with java.text.MessageFormat. A placeholder that gets no argument is left empty, so
	 * that one text serves calls with fewer arguments.
	 */
	public String IStringLocalizer_getFormattedLocalizedString(String key, Object... args) {
		MessageFormat format = new MessageFormat(IStringLocalizer_getLocalizedString(key));
		Object[] arguments = Arrays.copyOf(args, Math.max(args.length, format.getFormatsByArgumentIndex().length));
		Arrays.fill(arguments, args.length, arguments.length, "");
		return format.format(arguments);
	}
}
