package com.dorratra.util.feedback;

/**
 * Where a module reports its errors and debugging messages.
 */
public interface IModuleFeedbackChannel {

	public void error(String message);

	public void debug(String message, Throwable throwable);
}
