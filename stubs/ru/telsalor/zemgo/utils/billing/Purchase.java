/*
 * Stand-in for Purchase of the Google Play in-app billing helper classes (see IabHelper): one
 * bought item as the store reports it, with its signed JSON receipt.
 */
package ru.telsalor.zemgo.utils.billing;

public class Purchase {

	private final String sku;
	private final String token;
	private final String developerPayload;
	private final String originalJson;
	private final String signature;

	/**
	 * Fields are passed in directly; the real class parses them from originalJson.
	 */
	Purchase(String sku, String token, String developerPayload, String originalJson, String signature) {
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
