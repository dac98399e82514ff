package com.calvodex.o365.server.cache.objects;

/**
 * An Exchange recipient of the recipients cache, by the columns of O365Recipients.
 */
public class Recipient extends AbstractCacheObject {
}
