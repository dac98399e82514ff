package com.calvodex.o365.server.reports;

import com.calvodex.o365.server.common.CommonConstants;

/**
 * Constants of the report engine.
 */
public class ReportConstants extends CommonConstants {
}
