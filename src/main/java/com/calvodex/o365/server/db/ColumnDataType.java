/*
 * Gives each column data type a numeric code and classifies types by code range. Codes fall into
 * blocks: 1000s numeric, 2000s string, 3000s boolean and 4000s date, and the is*Column checks
 * compare a code against boundary constants. A new constant's code therefore decides which checks
 * it passes. Codes resolve back to constants through a map filled once in the static block.
 * isValidEnum keeps its own set, which it builds on its first call.
 */
package com.calvodex.o365.server.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * This enumerator contains all the attribute data types used. Please be careful and use the available datatype or create a new one.
 *
 */
public enum ColumnDataType {

	//Integer Types
	BIGINT(1000),
	SIZE(1001),
	DAYS_SINCE(1002), // Value contains the date value for calculating no.of days since
	LIMIT_COUNT(1003), // Contains the digits part of the used/limit value.
	DURATION(1004),
	PERCENT(1005),
	NO_OF_DAYS(1006),
	INTEGER(1007),
	DAYS_TO_EXPIRE(1008),
	WHOLE_NUMBER(1010),
	GENERATION_ID(1011),
	DAYS_SINCE_FROM_DATE(1012),
	DAYS_TO_EXPIRE_FROM_MILLIS(1013),
	// Enums
	SEVERITY_MONITORING(1101),
	LOGON_TYPE(1103),
	USER_TYPE(1104),
	OBJECT_TYPE_BIGINT(1105),
	OPERATION_RESULT_BIGINT(1106),
	ENDPOINT_BIGINT(1107),
	DEVICE_TYPE_BIGINT(1108),
	ADD_ON_TYPE(1109),
	SEVERITY_ALERTS(1110),
	RECORD_TYPE(1111),
	MAIL_TEMP_MODE(1112),
	MAIL_TEMP_MODULE(1113),
	MAIL_TEMP_SEVERITY(1114),
	HDT_ACTIVITY_TYPES(1115),
	HDT_ACTIVITY_CATEGORIES(1116),
	HDT_ADMIN_ACTIONS(1117),
	HDT_ADMIN_CATEGORIES(1118),
	SITE_MEMBER_TYPE(1119),

	// Decimal fields
	DECIMAL(1200), 
	SIZE_IN_BYTES(1201), // Contains the data value in bytes.
	SIZE_IN_KB(1202), // Contains the data value in kilobytes.
	SIZE_IN_MB(1203), // Contains the data value in megabytes.
	
	// Business Hours
	BH_DAY_OF_WEEK(1300),
	BH_MINUTE_OF_DAY(1301),
	
	
	// String Types
	NCHAR(2000),
	PASSWORD(2001),
	USER_CN(2002),
	IMMUTABLE_ID(2003),
	ACCOUNT_SKU(2004),
	DATE_RANGE(2005),
	DIAL_PLANS(2006),
	SINGLE_SELECT(2007),
	MACRO_STRING(2008),
	EMPTY_STRING_ALLOWED(2009),
	NCHAR_NULLABLE(2010),
	PWD_POLICY_EXPIRY(2011),
	PWD_POLICY_STRONG_PWD(2012),
	EXTENSION_ATTRIBUTE(2013),
	ACCOUNT_SKU_1(2015),
	LICENSE_SERVICE_STATUS(2016),
	JsonObject(2017), 
	JsonArray(2018),
	ODATA_BIND_ENTITY_ARRAY(2019),
	ACCOUNT_SKU_2(2020),
	CUSTOM_AUTHENTICATOR_FACTOR(2021),
	EXCLUDED_APPLICATIONS(2022),
	INCLUDED_APPLICATIONS(2023),
	EXCLUDED_GROUP(2024),
	INCLUDED_GROUP(2025),
	EXCLUDED_LOCATIONS(2026),
	INCLUDED_LOCATIONS(2027),
	INCLUDED_USERS(2028),
	EXCLUDED_USERS(2029),
	INCLUDED_ROLES(2030),
	EXCLUDED_ROLES(2031),
	CALENDAR_LOCATION(2032),
	CLIENT(2033),
	SP_LOGIN_NAME(2034),
	SP_USER_META_DATA(2035),
	SP_GROUP_META_DATA(2036),
	DUMMY_DATA(2037),

	ITEM_TYPE(2101),
	EVENT_SOURCE(2102),
	MODIFIED_GROUP_TYPE(2104),
	TRUE_OR_FALSE_NA(2105),
	TRUE_OR_FALSE(2106),
	ENABLED_OR_DISABLED_NA(2107),
	ENABLED_OR_DISABLED(2108),
	YES_OR_NO(2109),
	AAD_AUDITLOG_RESULT(2110),	
	IP_TO_COUNTRY(2111),
	ISO2_COUNTRY_CODE(2112),
	OBJECT_TYPE(2113),
	STATE(2114),	
	GRANT_CONTROL_OPERATOR(2115),
	INCLUDED_USER_ACTIONS(2116),
	CONDITIONAL_ACCESS_STATUS(2117),
	TEAM_MEMBER_ROLE(2118),
	// Data values based on the display names
	USER_PRINCIPAL_NAME(2201),
	IP(2202),
	MAIL_ID(2203),
	CLIENT_INFO_STRING(2204),
	DOMAIN(2205),
	MULTI_SELECT(2206),
	USERS_LIST(2207),
	GROUPS(2208),

	MANAGED_DOMAINS(2209),
	
	// Context based values
	COLUMN_SIZE_UNLIMITED(2300),
	JSONArray(2301),
	JSONObject(2302),
	LICENSE_DETAILS (2303),
	LICENSE_DETAILS_1 (2304),
	LICENSE_DETAILS_2 (2305),
	LICENSE_SERVICE_DETAILS (2306),
	CMDLET_PARAMETERS (2307),
	FORWARD_BASED_ON_INBOX_RULES (2308),
	HTML_STRING (2309),
	SERVICE_DETAILS (2310),
	MODIFIED_PROPERTIES(2311),
	EXTENDED_PROPERTIES (2312),
	CUSTOM_ATTRIBUTES (2313),
	PERMISSION_SELECTION (2314),
	JSONArrayOfValues (2315),
	O365_LICENSE_SERVICES (2316),
	MFA_METHODS (2317),
	COMMA_SEPERATED_VALUES (2318),
	SERVICE_DETAILS_1 (2319),
	SERVICE_NAMES (2320),
	KEY_VALUE_COLLECTION (2321),
	TARGET_RESOURCES (2322),
	ADDITIONAL_INFO (2323),
	ACTIVITY_PARAMETERS (2324),
	USER_GRAPH_OBJECT_COLLECTION (2325),
	MULTIPLE_ISO2_COUNTRY_CODE (2326),
	MULTIPLE_IP_ADDRESS (2327),
	ENTITY_DETAILS (2328),
	IDENTITY_COLLECTION (2329),
	SITE_PERMISSION_SELECTION (2330),
	POLICY_DETAILS (2331),
	SET_USER_MESSAGE_INFO (2332),
	HASH_ID(2401),
	O365_ACCOUNT_ID(2402),
	IDENTITY(2403),
	OBJECT_ID(2404),
	GUID(2405),
	O365_DOMAIN_ID_DOMAIN(2406),
	O365_DOMAIN_ID(2407),
	OBJECT_ID_NULLABLE(2408),
	ROLE_OBJECT_ID(2409),
	SECURITY_GROUP_ID(2410),
	LICENSE_ASSIGNMENT_PATH_ID(2411),
	O365_LICENSE_OPERATION(2412),
	
	DOMAIN_IN_QUERY(2501),
	MNG_LIC_GROUPS_IN_QUERY(2502),
	MNG_LIC_UPN_IN_QUERY(2503),
	AUDIT_TARGETS(2504),
	
    // Message Trace rule based alerting types
    SENDER_DOMAIN(2601),
    RECIPIENT_DOMAIN(2602),
    SENDER_TYPE_DETAIL(2603),
    RECIPIENT_TYPE_DETAIL(2604),

    // Conditional access incoming data types
    CLIENT_APP_TYPES(2701),
    PLATFORMS(2702),
    RISK_LEVEL_SIGN_IN(2703),
    BUILT_IN_CONTROLS(2704),
        
	// Boolean Types
	BOOLEAN(3000),
	DEFAULT_TRUE(3001),
	INVERTED_BOOLEAN(3002),
	IS_LICENSED(3003),
	MANAGED(3004),
	ON_PREM_SYNC_ENABLED(3005),	
	SIGNIN_RESULT(3101),


	// Date Types
	DATETIME(4000),
	GMT_DATE(4001),
	DATETIME_UTC_STRING(4002),
	GMT_DATETIME_UTC_STRING(4003),
	DATETIME_MFA_REMEMBER_DEVICE(4004),
	
	//Future Date
	
	FUTURE_DATE(4100),
	GMT_DATE_FUTURE(4101),
	PWD_EXPIRY_DATE(4102),

	//All Date
	ALL_DATE(4200);
	
	/**
	 * Filled by the static block below, which runs after all constants exist; a code with no
	 * constant, such as 1009, maps to null in both getColumnDataType lookups.
	 */
	private static final Map<Integer, ColumnDataType> LOOKUP = new HashMap<Integer, ColumnDataType>();

	static
	{
		for (final ColumnDataType columnType : ColumnDataType.values()) {
			LOOKUP.put(columnType.getColumnDataType(), columnType);
		}
	}

	public static ColumnDataType getColumnDataType(int columnDataType)
	{
		return LOOKUP.get(columnDataType);
	}

	/**
	 * Narrows the Long with intValue before the lookup; a null argument throws
	 * NullPointerException on that call.
	 */
	public static ColumnDataType getColumnDataType(Long columnDataType)
	{
		return LOOKUP.get(columnDataType.intValue());
	}
	
	public int getColumnDataType(){
		return this.type;
	}
	
	int type;
	/**
	 * Cached result of isString, null until the first call computes it.
	 */
	Boolean isString = null;
	/**
	 * Set of every constant's code, used by isValidEnum; volatile so a thread that sees it
	 * non-null also sees its contents.
	 */
	private static volatile HashSet<Integer> validCodes = null;
	
	ColumnDataType(int type){
		this.type = type;
	}
	
	/**
	 * Covers codes 3000 through 3999, so SIGNIN_RESULT (3101) counts as boolean along with the
	 * 3000 block.
	 */
	public boolean isBooleanColumn(){
		return this.type >= BOOLEAN.type && this.type < DATETIME.type;
	}
	
	/**
	 * Covers 4000 through 4101 inclusive; PWD_EXPIRY_DATE (4102) and ALL_DATE (4200) fall outside
	 * this range.
	 */
	public boolean isDateColumn(){
		return this.type >= DATETIME.type && this.type <= GMT_DATE_FUTURE.type;
	}
	
	/**
	 * Covers the whole 1000 block, so enum codes such as SEVERITY_ALERTS (1110), decimals and
	 * business-hour types all count as numeric.
	 */
	public boolean isNumericColumn(){
		return this.type >= BIGINT.type && this.type < NCHAR.type;
	}
	
	public boolean isDecimalColumn() {
	    return this.type == DECIMAL.type;
	}
	/**
	 * Tests the 2000 to 2999 block once and stores the answer in isString for later calls.
	 */
	public boolean isString(){
		
		if(this.isString == null) {
			this.isString =  this.type >= NCHAR.type && this.type < BOOLEAN.type;
		}
		return this.isString;
	}
	
	/**
	 * Stops below DECIMAL's 1200, so enum codes like LOGON_TYPE (1103) pass, but SIZE_IN_KB (1202)
	 * and BH_MINUTE_OF_DAY (1301) do not.
	 */
	public boolean isBigIntColumn(){
		
		return this.type >= BIGINT.type && this.type < DECIMAL.type;
	}
	
	public boolean isDaysPseudoColumn() {
	    return this.type == DAYS_TO_EXPIRE.type || this.type == DAYS_TO_EXPIRE_FROM_MILLIS.type || this.type == DAYS_SINCE_FROM_DATE.type;
	}
	/**
	 * Gets the constant by name of the column data type.
	 * @param type - Column data type name.
	 * @return boolean
	 */
	public static boolean isValidEnum(String type) {
		// A name that is a constant always yields true, since every constant's code is in the set;
		// any other name makes valueOf throw IllegalArgumentException before the check.
		return isValidEnum(ColumnDataType.valueOf(type).getColumnDataType());
	}
	public static boolean isValidEnum(Long type) {
		// Narrows with intValue, so a null argument throws NullPointerException.
		return isValidEnum(type.intValue());
	}
	
	/**
	 * Checks whether the given int value has corresponding column data type.
	 * @param enumValue - Column data type value.
	 * @return boolean
	 */
	public static boolean isValidEnum(int enumValue) {
		// Double-checked locking: the set is filled in a local variable and published only when
		// complete, so concurrent callers never read a half-built set.
		if(ColumnDataType.validCodes == null) {
			synchronized(ColumnDataType.class) {
				if(ColumnDataType.validCodes == null) {
					HashSet<Integer> codes = new HashSet<>();
					for (ColumnDataType columnType : ColumnDataType.values()) {
						codes.add(columnType.getColumnDataType());
					}
					ColumnDataType.validCodes = codes;
				}
			}
		}
		return ColumnDataType.validCodes.contains(enumValue);
	}
	
	public static boolean isEnumDataType(Long dataType) {
	    // Accepts 1101 to 1116 and 2101 to 2116; later enum codes such as HDT_ADMIN_ACTIONS (1117)
	    // and CONDITIONAL_ACCESS_STATUS (2117) return false, and a null argument throws on
	    // unboxing.
	    return (dataType >= SEVERITY_MONITORING.getColumnDataType() && dataType <= HDT_ACTIVITY_CATEGORIES.getColumnDataType()) || 
	        (dataType >= ITEM_TYPE.getColumnDataType() && dataType <= INCLUDED_USER_ACTIONS.getColumnDataType());
    }
}
