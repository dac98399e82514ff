package com.calvodex.o365.server.msrestapi;

/**
 * A source of access tokens, one per resource.
 */
public interface TokenCredentials {

	String getToken(String resource) throws Exception;
}
