package com.dorratra.util.feedback;

/**
 * Writes each message to System.out, marked with its level and the module's name.
 */
public class SystemOutFeedbackChannel implements IModuleFeedbackChannel {

	private String moduleName;

	public SystemOutFeedbackChannel(String moduleName) {
		this.moduleName = moduleName;
	}

	public void error(String message) {
		System.out.println("[ERROR] [" + moduleName + "] " + message);
	}

	public void debug(String message, Throwable throwable) {
		System.out.println("[DEBUG] [" + moduleName + "] " + message + (throwable == null ? "" : ": " + throwable.getClass().getName()));
	}
}
