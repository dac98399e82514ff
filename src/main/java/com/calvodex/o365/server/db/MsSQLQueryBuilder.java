package com.calvodex.o365.server.db;

/**
 * The bulk load on Microsoft SQL Server, which this server does not run on; the file handling
 * tells the two databases apart by it.
 */
public abstract class MsSQLQueryBuilder extends DBQueryBuilder {
}
