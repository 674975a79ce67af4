/*
 * Pairs a billing response code with a message for listeners; only response 0 (OK) counts as
 * success, and toString shows both parts.
 */
package fr.norsavo.webroxtablethandset.inapputil;

public class IabResult {
	int		mResponse;
	String	mMessage;

	public IabResult(int pResponse, String pMessage) {
		mResponse = pResponse;
		mMessage = pMessage;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
