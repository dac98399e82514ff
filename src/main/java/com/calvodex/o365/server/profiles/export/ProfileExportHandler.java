package com.calvodex.o365.server.profiles.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.O365Server;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.export.ExportInterface;
import com.calvodex.o365.server.export.ReportExporter;
import com.calvodex.o365.server.profiles.ProfileConstants;
import com.calvodex.o365.server.query.QueryResult;
import com.calvodex.o365.server.query.QueryUtil;
import com.calvodex.o365.server.query.ReportQuery;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Exports the audit records (O365AuditLogs) a report profile shows.
 */
public class ProfileExportHandler {

	static final String AUDIT_TABLE = "O365AuditLogs", TIME_COLUMN = "CREATION_TIME";
	static final String DEFAULT_BUSINESS_HOURS = "MON-FRI 09:00-18:00";

	private boolean isSchedule;

	/**
	 * A scheduled export, which runs with no one waiting for it.
	 */
	public void setSchedule(boolean isSchedule) {
		this.isSchedule = isSchedule;
	}

	/**
	 * Writes the file of the profile's (PROFILE_ID) records of the account (O365_ACCOUNT_ID): within
	 * the START_TIME..END_TIME of its UI_COMPONENTS; only in business hours for BUSINESS_HOUR_TYPE 2,
	 * only out of them for 3, else as a component's IS_BUSINESS_HOURS says when its
	 * BUSINESS_HOUR_ENABLED is set; with IS_FILTER, each {COLUMN, OPERATOR, VALUE} of FILTER_ARRAY;
	 * in the COLUMNS' order, oldest first.
	 */
	public void exportAsFile(JSONObject details, ReportExporter.ExportConfig config) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn(AUDIT_TABLE, "O365_ACCOUNT_ID"), details.get("O365_ACCOUNT_ID"), QueryConstants.EQUAL)
				.and(Column.getColumn(AUDIT_TABLE, "PROFILE_ID"), details.get("PROFILE_ID"), QueryConstants.EQUAL);
		int businessHourType = details.optInt("BUSINESS_HOUR_TYPE", ProfileConstants.ALL_BUSINESS_HOURS);
		Boolean inBusinessHours = businessHourType == ProfileConstants.BUSINESS_HOURS ? Boolean.TRUE : businessHourType == ProfileConstants.NON_BUSINESS_HOURS ? Boolean.FALSE : null;
		JSONArray components = details.optJSONArray("UI_COMPONENTS", new JSONArray());
		for (int i = 0; i < components.length(); i++) {
			JSONObject component = components.getJSONObject(i);
			if (component.has("START_TIME")) {
				criteria = criteria.and(Column.getColumn(AUDIT_TABLE, TIME_COLUMN), component.get("START_TIME"), 4).and(Column.getColumn(AUDIT_TABLE, TIME_COLUMN), component.get("END_TIME"), 6);
			}
			if (inBusinessHours == null && component.optBoolean("BUSINESS_HOUR_ENABLED")) {
				inBusinessHours = component.getBoolean("IS_BUSINESS_HOURS");
			}
		}
		if (details.optBoolean("IS_FILTER")) {
			JSONArray filters = details.getJSONArray("FILTER_ARRAY");
			for (int i = 0; i < filters.length(); i++) {
				JSONObject filter = filters.getJSONObject(i);
				criteria = criteria.and(Column.getColumn(AUDIT_TABLE, filter.getString("COLUMN")), filter.get("VALUE"), filter.getInt("OPERATOR"));
			}
		}
		ReportQuery query = QueryUtil.getReportQuery();
		query.setBaseTable(AUDIT_TABLE);
		query.setCriteria(criteria);
		query.addSortColumn(DBColumn.getColumn(AUDIT_TABLE, TIME_COLUMN));
		query.addSelectColumn(DBColumn.getColumn(AUDIT_TABLE, TIME_COLUMN));
		JSONArray columns = details.getJSONArray("COLUMNS");
		ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(details.optLong("USER_ID"));
		for (int i = 0; i < columns.length(); i++) {
			String column = columns.getJSONObject(i).getString("COLUMN_NAME");
			if (!column.equals(TIME_COLUMN)) {
				query.addSelectColumn(DBColumn.getColumn(AUDIT_TABLE, column));
			}
			config.exportColumns.add(new ReportExporter.ExportColumn(column, rb.getString(columns.getJSONObject(i).getString("DISPLAY_NAME")), i));
		}
		String businessHours = O365Server.getSetting("business.hours", DEFAULT_BUSINESS_HOURS);
		Boolean wanted = inBusinessHours;
		config.dataProvider = new ExportInterface.DataProvider() {
			/**
			 * The business hours, parsed at the first record they are checked against.
			 */
			private BusinessHours hours;

			@Override
			public void onStart(ReportExporter.ExportConfig exportConfig) throws Exception {
				QueryResult result = query.execute();
				try {
					while (result.next()) {
						Long time = (Long) result.getValue(TIME_COLUMN);
						if (wanted != null && (time == null || hours().contains(time) != wanted)) {
							continue;
						}
						Object[] row = new Object[exportConfig.exportColumns.size()];
						for (int i = 0; i < row.length; i++) {
							String column = exportConfig.exportColumns.get(i).columnName;
							row[i] = column.equals(TIME_COLUMN) && time != null ? new Date(time) : result.getValue(column);
						}
						exportConfig.getReportExporter().onNext(row);
					}
					exportConfig.getReportExporter().onComplete();
				} finally {
					result.closeConnection();
				}
			}

			@Override
			public void onException(Exception e) {
			}

			private BusinessHours hours() {
				if (hours == null) {
					hours = BusinessHours.parse(businessHours);
				}
				return hours;
			}
		};
		config.export();
	}

	/**
	 * Whether the time falls in the business hours, such as "MON-FRI 09:00-18:00", in the server's
	 * time zone (users have none here).
	 */
	static boolean isBusinessHour(long millis, String businessHours) {
		return BusinessHours.parse(businessHours).contains(millis);
	}

	/**
	 * Business hours such as "MON-FRI 09:00-18:00": the first and last day of the week (1 for
	 * Monday), and the start and end of the day's hours.
	 */
	record BusinessHours(int firstDay, int lastDay, LocalTime start, LocalTime end) {

		static BusinessHours parse(String businessHours) {
			String[] parts = businessHours.trim().split("[ -]+");
			return new BusinessHours(dayOf(parts[0]), dayOf(parts[1]), LocalTime.parse(parts[2]), LocalTime.parse(parts[3]));
		}

		/**
		 * Whether the time falls in them, in the server's time zone.
		 */
		boolean contains(long millis) {
			ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault());
			int day = time.getDayOfWeek().getValue();
			LocalTime clock = time.toLocalTime();
			return day >= firstDay && day <= lastDay && !clock.isBefore(start) && clock.isBefore(end);
		}
	}

	static int dayOf(String name) {
		return Arrays.stream(DayOfWeek.values()).filter(day -> day.name().startsWith(name.toUpperCase())).findFirst().orElseThrow().getValue();
	}
}
