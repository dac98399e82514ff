/*
 * Keeps a fixed set of JSON configuration files that an admin can list, read, validate and
 * overwrite, and refreshes cached server state after each save. The nested enum ties each numeric
 * file id to a folder under the server.home system property, a customizable file name, an optional
 * default name and a JSON schema, and its static block builds an id lookup plus a listing for
 * clients. A save removes whole-line comments, checks the text against the schema in validateJSON,
 * writes the re-serialized JSON, and then calls resetStaticContent so the affected components
 * reload. Callers receive JSON status objects instead of exceptions, except where an unknown id is
 * resolved outside a try block.
 */
package com.calvodex.o365.server.admin;

import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.configuration.AzureADTenantConfiguration;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.msrestapi.Environment;
import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.profiles.ProfileJob;
import com.calvodex.o365.server.util.FileUtil;
import com.calvodex.o365.server.util.UserAgentUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there is no instance state; the only shared data are the enum's
 * lookup tables and the logger.
 */
public class CustomOptionsHandler {

	/**
	 * Logger.getLogger returns the same logger for the same name, so this class writes to the
	 * shared "O365Logger" along with any other code that asks for that name.
	 */
	private static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * Each constant is one editable file; its fields are fixed when the enum is initialized, and
	 * its id is the key that every handler method takes.
	 */
	public enum CustomOptionFiles {

		/**
		 * The folder is built from System.getProperty at enum initialization, so server.home must
		 * be set before this class is first used; if it is unset, string concatenation begins the
		 * path with the text "null". The schema literal is also parsed at initialization, so a
		 * malformed literal would make the whole enum fail to load.
		 */
		EXECUTION_POLICY(1, "ExecutionPolicy.json", "DefaultExecutionPolicy.json", System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
				new JSONObject(
						"{\"type\":\"object\",\"properties\":{\"GLOBAL_DATA\":{\"type\":\"object\",\"properties\":{\"CONTENT_SEARCH_MAX_LIMIT\":{\"type\":\"number\"}}},\"EXO_MAX_SESSIONS\":{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9]+([.A-Za-z]*)$\":{\"type\":\"number\"}}},\"SHOW_PROFILE_JOB\":{\"type\":\"boolean\"},\"EXO_MODULE\":{\"type\":\"boolean\"},\"EXO_VERSION\":{\"type\":\"string\"},\"CUSTOM_PROFILE_GENERATION_ENABLED\":{\"type\":\"boolean\"},\"DEBUG_MODE\":{\"type\":\"boolean\"},\"AUDIT_FRAGMENT_HOURS\":{\"type\":\"number\"},\"REST_API_CONNECTION_TIMEOUT\":{\"type\":\"number\"},\"DISABLE_OAUTH_LOGIN\":{\"type\":\"boolean\"},\"FORCE_EXO_MODULE\":{\"type\":\"boolean\"},\"MANDATE_EXO_MODULE\":{\"type\":\"boolean\"},\"INITIATE_FULL_SYNC\":{\"type\":\"boolean\"},\"HDT_CREATION_MODE\":{\"type\":\"number\"},\"REST_API_READ_TIMEOUT\":{\"type\":\"number\"},\"REST_API_WRITE_TIMEOUT\":{\"type\":\"number\"},\"CLEAN_REPORT_GENERATION_DATA\":{\"type\":\"boolean\"},\"SUPPORT_CERT_AUTH_FOR_EXO\":{\"type\":\"boolean\"},\"XLS_ENABLED\":{\"type\":\"boolean\"}}}")),

		/**
		 * No default name is given, so getDefaultFilePath falls back to the customizable name and
		 * both paths point to the same file.
		 */
		AZURE_ENVIRONMENTS(2, "AzureEnvironmentsCustom.json", null, System.getProperty("server.home") + File.separator + "conf",
				new JSONObject(
						"{\"type\":\"object\",\"properties\":{\"AzureGermanyCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureUSGovernment\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}},\"AzureChinaCloud\":{\"type\":\"object\",\"properties\":{\"TOKEN_PROVIDER\":{\"type\":\"string\"},\"EXO_RPS_CONNECTION_URI\":{\"type\":\"string\"},\"LOGIN\":{\"type\":\"string\"},\"MANAGEMENT_ENDPOINT\":{\"type\":\"string\"},\"EXO_RPS_ENDPOINT\":{\"type\":\"string\"},\"PORTAL_ENDPOINT\":{\"type\":\"string\"},\"AZURE_AD\":{\"type\":\"string\"},\"MS_GRAPH\":{\"type\":\"string\"}}}}}")),

		AAD_CONFIGURATION(3, "AADConfigurationCustom.json", "AADConfiguration.json", System.getProperty("server.home") + File.separator + "conf",
				new JSONObject(
						"{\"type\":\"object\",\"properties\":{\"usgov_dod_client_id\":{\"type\":\"string\"},\"after_config_redirect_to\":{\"type\":\"string\"},\"version\":{\"type\":\"number\"},\"client_id\":{\"type\":\"string\"},\"app_scope_and_roles\":{\"type\":\"object\",\"properties\":{\"default\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}},\"AzureGermanyCloud\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}},\"AzureChinaCloud\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"resourceAppId\":{\"type\":\"string\"},\"resourceAccess\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"type\":{\"type\":\"string\"}}}}}}}}},\"usgov_client_id\":{\"type\":\"string\"},\"grant_type\":{\"type\":\"string\"},\"account_role_templates\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"china_client_id\":{\"type\":\"string\"},\"scope\":{\"type\":\"string\"},\"stages\":{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"STAGE\":{\"type\":\"string\"},\"DISPLAY_KEY\":{\"type\":\"string\"},\"IGNORE_ERROR\":{\"type\":\"boolean\"},\"BREAK_ON_FAILURE\":{\"type\":\"boolean\"},\"VISIBLE\":{\"type\":\"boolean\"}}}},\"app_role_templates\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"redirect_uri\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},\"germany_client_id\":{\"type\":\"string\"}}}")),

		/**
		 * This is the only schema with a top-level "array" type, so validateJSON takes its array
		 * branch and passes the schema's uniqueKeys to the array check.
		 */
		SESSION_CONFIGURATION(4, "SessionConfiguration.json", null, System.getProperty("server.home") + File.separator + "conf",
				new JSONObject(
						"{\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"MODULE\":{\"type\":\"string\",\"enum\":[\"AUDIT\",\"REPORT\",\"MANAGEMENT\",\"OBJECT_REPORT\",\"AUDIT_REPORT\",\"AUDIT2\"]},\"MAX_LIMIT\":{\"type\":\"number\"},\"MIN_LIMIT\":{\"type\":\"number\"},\"regexMAX_LIMIT_([1]?[0-9]|20)?$\":{\"type\":\"number\"}},\"required\":[\"MODULE\"]},\"uniqueKeys\":[\"MODULE\"]}")),

		/**
		 * There is no default file name, and resetStaticContent has no case for this constant, so
		 * saving it only writes the file.
		 */
		PROFILE_GENERATION(5, "ProfileGeneration.json", null, System.getProperty("server.home") + File.separator + "conf",
				new JSONObject(
						"{\"type\":\"object\",\"properties\":{\"GENERATE_PROFILES\":{\"uniqueKeys\":[\"PROFILE_NAME\",\"TENANT_NAME\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"START_TIME\":{\"format\":\"date\",\"pattern\":\"yyyy-MM-dd HH:mm:ss\",\"type\":\"string\"},\"END_TIME\":{\"format\":\"date\",\"pattern\":\"yyyy-MM-dd HH:mm:ss\",\"type\":\"string\"},\"PROFILE_NAME\":{\"type\":\"string\",\"enum\":[\"AZURE_AD_USER\",\"AZURE_AD_PASSWORD\",\"AZURE_AD_LICENSE\",\"AZURE_ACCOUNT_LOGON\",\"AZURE_STS_LOGON\",\"AZURE_AD_GROUP\",\"AZURE_AD_ROLE_ADMINISTRATION\",\"AZURE_AD_APP_ADMINISTRATION\",\"EXCHANGE_ACTIVITY\",\"CONNECTOR\",\"MAILFLOW\",\"ACCEPTED_DOMAINS\",\"REMOTE_DOMAINS\",\"MANAGEMENT_ROLES\",\"ROLE_ASSIGNMENT_POLICY\",\"ROLE_ENTRY\",\"ROLE_GROUP\",\"ROLE_SCOPE\",\"PARTNER_APP\",\"ROLE_ASSIGNMENT\",\"SHARING\",\"PUBLIC_FOLDER\",\"SITE_MAILBOX\",\"FEDERATION\",\"HYBRID\",\"MAILBOX\",\"MAILBOX_CONFIG\",\"MAILBOX_PERMISSION\",\"OUTLOOK_APPS\",\"CALENDAR\",\"CLUTTER\",\"FOCUSSED_INBOX\",\"INBOX_RULE\",\"USER_PHOTO\",\"MISCELLANEOUS_MBX\",\"EX_USER\",\"MAIL_CONTACT\",\"GROUP\",\"CAS_MAILBOX_SETTINGS\",\"MOBILE_DEVICE\",\"OWA\",\"TEXT_MSGING\",\"PUBLIC_FOLDER_MIGRATION\",\"MAILBOX_MOVE\",\"ADVANCED_THREAT_PROTECTION\",\"ANTI_MALWARE\",\"ANTI_SPAM\",\"DK_IDENTIFIED_MAILS\",\"MBX_JUNK_CONFIG\",\"UM_AUTO_ATTENDANT\",\"UM_CALL_ANSWERING_RULE\",\"UM_DIAL_PLAN\",\"UM_HUNT_GROUP\",\"UM_IP_GATEWAY\",\"UM_MAILBOX\",\"UM_MAILBOX_PIN\",\"UM_MAILBOX_POLICY\",\"UM_PROMPT_MANAGEMENT\",\"CONNECTED_ACCOUNTS\",\"ORGANIZATION\",\"PUBLIC_FOLDER_SYNC\",\"MAIL_TRACE\",\"DETAILED_MALWARE_MATCHES\",\"DETAILED_SPAM_MATCHES\",\"DETAILED_DLP_POLICY_MATCHES\",\"DETAILED_TRANSPORT_RULE_MATCHES\",\"EOP_AUDITING\",\"EOP_CONTENT\",\"EOP_DLP\",\"EOP_EDISCOVERY\",\"EOP_PRESERVATION_POLICY\",\"EOP_SECURITY\",\"EOP_USER_AND_GROUP\",\"ComplianceDLPExchange\",\"ComplianceDLPSharePoint\",\"DataCenterSecurityCmdlet\",\"EDISCOVERY_ACTIVITY\",\"ADVANCED_EDISCOVERY_ACTIVITIES\",\"OD_FILE_FOLDER_ACTIVITIES\",\"OD_SHARING_ACTIVITIES\",\"OD_SYNC_ACTIVITIES\",\"SH_FILE_FOLDER_ACTIVITIES\",\"SH_SHARING_ACTIVITIES\",\"SH_SYNC_ACTIVITIES\",\"SH_SITE_ADMINISTRATION\",\"SH_LIST_ACTIVITIES\",\"SH_LABELING_ACTIVITIES\",\"SWAY\",\"MICROSOFT_TEAMS\",\"MICROSOFT_TEAMS_SETTINGS_OPERATION\",\"POWER_BI\",\"YAMMER_USER_ACTIVITIES\",\"YAMMER_CONFIGURATION_ACTIVITIES\",\"STREAMS_GENERAL\",\"STREAM_VIDEO_ACTIVITIES\",\"STREAM_GROUP_CHANNEL_ACTIVITIES\",\"FORMS_ACTIVITIES\",\"POWER_APPS_ACTIVITIES\",\"POWER_AUTOMATE_ACTIVITIES\",\"AZURE_AD_POLICY\",\"AZURE_AD_DEVICE\",\"AZURE_AD_DIRECTORY_MANAGEMENT\",\"OD_SITE_ADMINISTRATION\",\"OD_LIST_ACTIVITIES\"]},\"TENANT_NAME\":{\"type\":\"string\"},\"ENABLED\":{\"type\":\"boolean\"}}}},\"GENERATION_ENABLED\":{\"type\":\"boolean\"}}}")),

		/**
		 * Its files live in the conf/o365 subfolder, like EXECUTION_POLICY and
		 * USER_PARSER_CONFIGURATION; the other constants use conf directly.
		 */
		LICENSE_SKU_DISPLAY_VALUES(6, "LicenseSKUDetails.json", "DefaultLicenseSKUDetails.json", System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
				new JSONObject("{\"type\":\"object\",\"properties\":{\"regex[A-Za-z0-9_-]+\":{\"type\":\"string\"}}}")),

		USER_PARSER_CONFIGURATION(7, "UserUAPatterns.json", "DefaultUAPatterns.json", System.getProperty("server.home") + File.separator + "conf" + File.separator + "o365",
				new JSONObject(
						"{\"type\":\"object\",\"properties\":{\"ua_search-mapping\":{\"type\":\"object\",\"properties\":{\"regex[(\\\\s)A-Za-z0-9_-]+\":{\"type\":\"string\"}}},\"user_agent_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"family_replacement\":{\"type\":\"string\"},\"v1_replacement\":{\"type\":\"string\"},\"v2_replacement\":{\"type\":\"string\"}}}},\"os_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"os_replacement\":{\"type\":\"string\"},\"os_v1_replacement\":{\"type\":\"string\"},\"os_v2_replacement\":{\"type\":\"string\"}}}},\"device_parsers\":{\"uniqueKeys\":[\"matcher\"],\"type\":\"array\",\"items\":{\"type\":\"object\",\"properties\":{\"matcher\":{\"type\":\"string\"},\"matcher_flag\":{\"type\":\"string\"},\"device_replacement\":{\"type\":\"string\"}}}}}}"));

		/**
		 * Keyed by fileId; ids must stay unique, because HashMap.put would let a later constant
		 * silently replace an earlier one with the same id.
		 */
		private static final Map<Integer, CustomOptionFiles> LOOKUP = new HashMap<>();
		/**
		 * Built once and handed out as the same instance on every getFiles call; each element
		 * holds FILE_ID and FILE_NAME.
		 */
		private static JSONArray files = new JSONArray();

		static {
			// A static block in an enum runs after all constants exist, so values() is complete
			// here and the listing follows declaration order, ids 1 to 7.
			for (CustomOptionFiles c : CustomOptionFiles.values()) {
				LOOKUP.put(c.getFileId(), c);
				files.put(new JSONObject().put("FILE_ID", c.getFileId()).put("FILE_NAME", c.getCustomizableFileName()));
			}
		}

		private int fileId;
		private String customizableFileName;
		private String defaultFileName;
		private String filePath;
		private JSONObject fileSchema;

		CustomOptionFiles(int id, String customizableFile, String defaultFile, String path, JSONObject schema) {
			this.fileId = id;
			this.customizableFileName = customizableFile;
			this.defaultFileName = defaultFile;
			this.filePath = path;
			this.fileSchema = schema;
		}

		public static JSONArray getFiles() {
			return files;
		}

		public static CustomOptionFiles getFile(int id) {
			return LOOKUP.get(id);
		}

		public int getFileId() {
			return fileId;
		}

		public String getCustomizableFileName() {
			return customizableFileName;
		}

		public String getDefaultFileName() {
			return defaultFileName;
		}

		public String getFilePath() {
			return filePath;
		}

		/**
		 * An id with no constant makes LOOKUP return null, and the next line then throws
		 * NullPointerException. For example, id 3 gives
		 * server.home/conf/AADConfigurationCustom.json.
		 */
		public static String getCustomizableFilePath(int id) {
			CustomOptionFiles file = LOOKUP.get(id);
			return file.getFilePath() + File.separator + file.getCustomizableFileName();
		}

		public String getCustomizableFilePath() {
			return getFilePath() + File.separator + getCustomizableFileName();
		}

		/**
		 * Uses the default name when one is set. For example, id 6 gives
		 * server.home/conf/o365/DefaultLicenseSKUDetails.json, while id 2 falls back to
		 * AzureEnvironmentsCustom.json.
		 */
		public String getDefaultFilePath() {
			return getFilePath() + File.separator + (getDefaultFileName() != null ? getDefaultFileName() : getCustomizableFileName());
		}

		public JSONObject getSchema() {
			return this.fileSchema;
		}
	}

	public static JSONArray getFiles() {
		return CustomOptionFiles.getFiles();
	}

	/**
	 * Returns either an eSTATUS message or a CONTENT object, never both. The path is resolved
	 * before the try, so an unknown id throws instead of producing an eSTATUS.
	 */
	public static JSONObject getFileContent(int file_id) {
		JSONObject fileContent = new JSONObject();
		String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
		String error = null;
		JSONObject content = new JSONObject();
		try {
			File file = new File(filePath);
			if (file.exists()) {
				String data = FileUtil.fileToString(filePath, true, true);
				// Converts bytes to megabytes by dividing by 1048576; for example, 3,145,728 bytes
				// gives 3.0 and the message "Unusual File size: 3.0MB (appx)". This is only a
				// warning, and the data is still returned.
				if ((file.length() / (1024 * 1024.0f)) > 2) {
					content.put("MESSAGE", "Unusual File size: " + String.format("%.1f", file.length() / (1024 * 1024.0f)) + "MB (appx)");
				}
				// Empty content is marked with IS_EMPTY instead of an empty DATA string, so the
				// client can tell an empty file from missing data.
				if (data.isEmpty()) {
					content.put("IS_EMPTY", true);
				} else {
					content.put("DATA", data);
				}
			} else {
				// A missing file is not an exception, because saveFileContent creates it later;
				// CONTENT is left out in this case.
				error = "File does not exist. It will be created on saving the content";
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in getting file content: ", e);
			error = "Error getting file content";
		}
		if (error != null) {
			fileContent.put("eSTATUS", error);
		} else {
			fileContent.put("CONTENT", content);
		}
		return fileContent;
	}

	/**
	 * (?m) makes ^ match at every line start, so only lines whose first non-space characters are
	 * // are removed, and text after // on a code line is kept. All newlines, carriage returns and
	 * tabs are then stripped, including tabs inside string values. For example, "{\n  // note\n
	 * \"A\":1\n}" becomes "{  \"A\":1}".
	 */
	public static String removeCommentLines(String content) {
		return content.replaceAll("(?m)^\\s*//.*", "").replaceAll("[\n\r\t]", "");
	}

	/**
	 * Empty input counts as valid with an empty parsedData, and the save then writes an empty
	 * file. Otherwise, the schema's top-level type picks the object or array check, and parsedData
	 * is the parsed value serialized again, so the original spacing is not kept.
	 */
	public static JSONObject validateJSON(int file_id, String data) {
		JSONObject result = new JSONObject();
		try {
			if (!data.isEmpty()) {
				CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
				JSONObject fileSchema = file.getSchema();
				String fileType = fileSchema.getString("type");
				if (fileType.equalsIgnoreCase("object")) {
					JSONObject object = new JSONObject(data);
					JSONUtil.objectSchemaValidation(fileSchema.getJSONObject("properties"), object, fileSchema.optJSONArray("required"));
					result.put("parsedData", object.toString());
				} else if (fileType.equalsIgnoreCase("array")) {
					JSONArray array = new JSONArray(data);
					JSONUtil.arraySchemaValidation(fileSchema.getJSONObject("items"), array, "", fileSchema.optJSONArray("uniqueKeys"));
					result.put("parsedData", array.toString());
				}
			} else {
				result.put("parsedData", "");
			}
		} catch (JSONException je) {
			result.put("error", "Invalid JSON Format: " + je.getMessage().split(" at")[0]);
		} catch (Exception e) {
			// Errors reported by the JSONUtil schema checks arrive here; their message is shown as
			// is, and an exception without a message falls back to toString.
			result.put("error", e.getMessage() != null ? e.getMessage() : e.toString());
		}
		// Validity depends only on whether an error was recorded, so every branch that does not
		// put an error counts as valid.
		result.put("isValid", !result.has("error"));
		return result;
	}

	/**
	 * Comments are removed before validation, so the stored file never keeps them. The path is
	 * resolved outside the try, so an unknown id throws instead of returning an eSTATUS.
	 */
	public static JSONObject saveFileContent(int file_id, String content) {
		JSONObject status = new JSONObject();
		String filePath = CustomOptionFiles.getCustomizableFilePath(file_id);
		String data = removeCommentLines(content);
		try {
			JSONObject validationResult = validateJSON(file_id, data);
			if (validationResult.getBoolean("isValid")) {

				// Creates the file in the constant's folder on the first save, because
				// getFileContent reports that the file does not exist until then.
				if (!(new File(filePath).exists())) {
					CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
					FileUtil.createFile(file.getFilePath(), file.getCustomizableFileName());
				}
				// The write comes before the reset, so cached state is refreshed only after the
				// new content has been stored; if the write throws, the reset is skipped and the
				// catch reports a write error.
				FileUtil.writeToFile(filePath, validationResult.getString("parsedData"));
				resetStaticContent(file_id, validationResult.getString("parsedData"));
				status.put("sSTATUS", "File saved successfully!");
			} else {
				status.put("eSTATUS", validationResult.getString("error"));
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "CustomOptionsHandler -> Exception in writing content to file: ", e);
			status.put("eSTATUS", "Error in writing content to file");
		}
		return status;
	}

	/**
	 * Switching on a null enum throws NullPointerException, so file_id must match a constant.
	 * PROFILE_GENERATION reaches the default branch and reloads nothing.
	 */
	public static void resetStaticContent(int file_id, String content) {
		CustomOptionFiles file = CustomOptionFiles.getFile(file_id);
		switch (file) {
		case AZURE_ENVIRONMENTS:
			// This is the only case that uses the saved text directly; an empty save becomes an
			// empty JSONObject. The environment is loaded before the endpoints are reloaded.
			JSONObject environment = content.isEmpty() ? new JSONObject() : new JSONObject(content);
			Environment.loadEnvironment(environment);
			MSRestAPIAuthentication.loadEndpoints();
			break;
		case EXECUTION_POLICY:
			// Execution-policy changes clear cached state in several components in this order, so
			// each of them picks up the new policy.
			ProductHandler.resetExecutionPolicy();
			O365CredentialProvider.resetCredentials();
			Office365Handler.resetCredentialTable();
			PSNativeHandler.resetCanUseEXOModuleStatus();
			Office365Handler.resetRestApiEnabledStatus();
			AuditHandler.resetIsProfileCustomizationEnabled();
			ProfileJob.resetShowJob();
			break;
		case AAD_CONFIGURATION:
			// Only the tenant configuration properties are reset; the saved text is not passed
			// along.
			AzureADTenantConfiguration.resetConfigProps();
			break;
		case SESSION_CONFIGURATION:
			PSNativeHandler.resetSessionConfig();
			break;
		case LICENSE_SKU_DISPLAY_VALUES:
			DataHandler.loadLicenseSKUsToDisplayValues();
			break;
		case USER_PARSER_CONFIGURATION:
			UserAgentUtil.createUserAgentParserObject();
			break;
		default:
			break;

		}
	}
}
