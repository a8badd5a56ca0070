/*
 * Checked exception thrown by the Utility calls the fragments make; callers show its message to
 * the user.
 */
package com.evvatec.selfcare.mobile.exception;

public class SelfcareError extends Exception {
	private static final long serialVersionUID = 1L;

	public SelfcareError(String mesasge) {
		super(mesasge);
	}
	public SelfcareError(Throwable throwable) {
		super(throwable);
	}
	public SelfcareError(String message,Throwable throwable) {
		super(message,throwable);
	}
}
