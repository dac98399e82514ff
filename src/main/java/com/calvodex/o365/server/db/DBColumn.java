package com.calvodex.o365.server.db;

/**
 * A column of a report query.
 */
public class DBColumn {
}
