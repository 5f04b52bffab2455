package com.ixrorio.kuronekopayment;

/** The message and, where there was one, the exception behind a failed payment step. */
public class KuronekoErrorMessage {

	private String errorMessage;
	private Exception exception;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
