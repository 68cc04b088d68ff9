/*
 * Builds page URLs by appending fixed paths to the base URL given at construction, so the base
 * should not end in a slash.
 */
package com.telmezo.lib.api;

/**
 * URLs of the show's web site pages that the app opens in a browser.
 */
public class RouteBuilder {
	private final String _baseUrl;

	public RouteBuilder(String baseUrl) {
		_baseUrl = baseUrl;
	}

	public String buildAccountVerificationUrl() {
		return _baseUrl + "/account/verify";
	}

	public String buildLoginDigestUrl() {
		return _baseUrl + "/login/digest";
	}
}
