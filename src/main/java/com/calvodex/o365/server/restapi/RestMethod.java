package com.calvodex.o365.server.restapi;

/**
 * HTTP methods of a RestAPIRequest.
 */
public enum RestMethod {
	GET, POST, PUT, PATCH, DELETE
}
