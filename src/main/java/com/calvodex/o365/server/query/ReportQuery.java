package com.calvodex.o365.server.query;

/**
 * A query over the report data, built and run through a QueryBuilder.
 */
public class ReportQuery {
}
