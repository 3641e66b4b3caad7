/*
 * Stand-in for IabResult of the Google Play in-app billing helper classes (see IabHelper): the
 * outcome of a billing operation, a store response code (0 = OK) and a message.
 */
package ru.telsalor.zemgo.utils.billing;

public class IabResult {

	private final int response;
	private final String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Shows the bare code; the real one shows its description.
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
