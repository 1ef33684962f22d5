/*
 * Pairs each admin log and error code with a fixed English message. Messages ending in a colon are
 * meant to be followed by details. params supplies those details by returning a new LogCode whose
 * text is the message with each detail appended after a space. Constants are handed to loggers and
 * to AdminException, which takes message() as its exception text.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

/**
 * The admin's log messages.
 */
public enum AgsadminLogCode implements LogCode {
	/**
	 * Codes whose message ends in a full stop are complete as they stand; params still works on
	 * them but appends after the full stop.
	 */
	UPGRADE_IN_PROGRESS("An upgrade is in progress."),
	UPGRADE_REQUIRED("An upgrade is required."),
	JSON_OBJ_MISSING_ATTR("The JSON object is missing an attribute."),
	IMPORT_SITE_DATA_STORE_VALIDATION_FAILED("Validation of the data store failed while importing the site."),
	IMPORT_SITE_DATA_ITEM_VALIDATION_MSG("Validation message for the data item while importing the site."),
	IMPORT_SITE_DATA_ITEM_VALDIATION_SUCCEEDED("Validation of the data item succeeded while importing the site."),
	SITE_NOT_READY("The site is not ready: its config store could not be opened."),
	/**
	 * Colon-ended: with params("/data/store") the text becomes "The config store location is
	 * missing or cannot be written: /data/store".
	 */
	CONFIG_STORE_INACCESSIBLE("The config store location is missing or cannot be written:"),
	CONNECTION_FILE_MISSING("The config store connection file is missing."),
	KEY_MISSING_IN_CONN_FILE("A key is missing in the config store connection file:"),
	DEL_CONFIG_STORE_CONNECTION_FILE_ERROR("The config store connection file could not be deleted:"),
	JSON_OBJ_MISSING_PARAM("The JSON object is missing a parameter:"),
	INVALID_CONFIG_STORE_TYPE("The config store type is not valid:"),
	MACHINE_NOT_FOUND("The server machine is not in the site:"),
	MACHINE_NOT_LOCAL("The machine to configure is not this machine:"),
	SERVER_MACHINE_CONFIG_FAILED("The server machine could not be configured:"),
	FAILED_TO_RETURN_SERVER_MACHINE_CONFIG("The server machine configuration could not be read."),
	DEL_MACHINE_CONF_FAIL("The server machine configuration file could not be deleted:"),
	PORT_ASSIGNED_IN_USE("An assigned port is in use:"),
	/**
	 * Unlike PORT_ASSIGNED_IN_USE above it, this one has no colon and so takes no details.
	 */
	PORT_UPPER_BOUND_REACHED("No free port is left in the port range."),
	MACHINE_CONFIG_FILE_MISSING("The server machine configuration file is missing:"),
	CONFIG_PROP_MISSING("A configuration property is missing:"),
	/**
	 * Of the token codes that follow, only TOKEN_DATE_PARSE_FAIL ends in a colon and expects
	 * details.
	 */
	ERROR_STARTING_TOKEN_SERVICE("The token service could not be started."),
	TOKEN_GEN_FAILED("The token could not be generated."),
	TOKEN_DECRYPTION_FAIL("The token could not be decrypted."),
	TOKEN_EXPIRED("The token has expired."),
	INVALID_TOKEN("The token is not valid."),
	INVALID_EXPIRATION("The token has no expiration."),
	TOKEN_DATE_PARSE_FAIL("The token's expiration could not be read:"),
	INVALID_TOKEN_CID_MISMATCH("The token was issued to another client."),
	INVALID_EXPIRATION_TIME("The requested expiration time is not valid."),
	CLIENT_ID_MISSING_FOR_TOKEN("A token that lives longer than the default needs a client id."),
	SERVICE_UNAVAILABLE("The service is not available:"),
	FAILED_TO_CONNECT_TO_PORTAL_SERVER("The portal could not be reached."),
	UNSUP_PERM_STORE_CONFIG_TYPE("The permission store does not support the config store type:"),
	ASYNC_JOB_NOT_FOUND("There is no such asynchronous job:"),
	LICENSE_NOT_FOUND("The server has no licence:"),
	LICENSE_NOT_VERIFIED("The server's licence cannot be verified:"),
	/**
	 * The first two validation codes are complete sentences; VALIDATION_ERROR_INVALID_VALUE is
	 * colon-ended and expects the offending value through params.
	 */
	VALIDATION_ERROR_PORTS_UNSPECIFIED("Both ends of the port range must be given."),
	VALIDATION_ERROR_PORTS_INVALID("The port range is not valid."),
	VALIDATION_ERROR_INVALID_VALUE("The value is not valid:"),
	FAILED_TO_REINITIALIZE_SOAP_HANDLER("The SOAP handler could not be reinitialized."),
	SOAP_HANDLER_REINITIALIZED("The SOAP handler was reinitialized."),
	NODE_UNREACHABLE_WARN("A server machine cannot be reached:"),
	ITEMS_BLOCKED_BY_ADMIN("Items of this type are blocked by the administrator."),
	REMOTE_ADMIN_UNRESPONSIVE("The remote admin did not answer:"),
	AGS_CONNECTION_ERROR("The server could not be reached:"),
	AGS_HOST_RETURNED_ERROR("The server returned an error:"),
	METRIC_MANAGER_NOT_STARTED("The metrics could not be started."),
	LOCK_NOT_ACQUIRED("The lock could not be acquired in time:"),
	/**
	 * The four KMZ backup codes cover the outcomes of a retried backup: success, a failure before
	 * a retry, success after retries and final failure. All are colon-ended.
	 */
	KMZ_BACKUP_SUCCESS("The KMZ file was backed up:"),
	KMZ_BACKUP_FAILED_RETRYING("The KMZ file could not be backed up; retrying:"),
	KMZ_BACKUP_SUCCESS_AFTER_RETRIES("The KMZ file was backed up after retries:"),
	KMZ_BACKUP_FAILED_AFTER_RETRIES("The KMZ file could not be backed up after retries:"),
	INVALID_ITEM_ID("The item id is not valid:"),
	KMZ_CREATION_FAILED("The KMZ file could not be created."),
	KML_DIR_NOT_CONFIGURED("No KML directory is configured."),
	UPLOADED_ITEM_MISSING("The uploaded item is missing:"),
	UPLOADED_ITEM_DIR_NOT_FOUND("The folder of the uploaded item was not found:"),
	/**
	 * The metric codes cover creating, editing, deleting, reading and gathering a metric. All but
	 * FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS end in a colon.
	 */
	METRIC_DELETE_SUCCEEDED("The metric was deleted:"),
	METRIC_DELETE_FAILED("The metric could not be deleted:"),
	FAILED_TO_RETURN_CLUSTER_CONFIGURATIONS("The configurations could not be returned."),
	CREATING_METRIC("Creating the metric:"),
	METRIC_CREATED("The metric was created:"),
	METRIC_CREATION_FAILED("The metric could not be created:"),
	METRIC_ALREADY_EXISTS("The metric already exists:"),
	FAILED_TO_RETURN_METRIC_CONFIGURATION("The metric could not be returned:"),
	METRIC_DOES_NOT_EXIST("The metric does not exist:"),
	METRIC_EDIT_SUCCEEDED("The metric was edited:"),
	METRIC_EDIT_FAILED("The metric could not be edited:"),
	LOGSETTING_SAVE_FAIL("The log settings could not be saved."),
	FAILED_TO_UPDATE_LOG_SETTINGS("The log settings of a machine could not be updated:"),
	LOG_CONFIG_UDPATE_INTERRUPTED("The update of the log settings was interrupted."),
	LOG_SERVICE_INACCESSIBLE("The log service cannot be reached."),
	METRIC_GATHERING_FAILED("The metric's values could not be gathered:"),
	SERVICE_EXISTS("The service already exists:"),
	SERVICE_NOT_FOUND("There is no such service:"),
	INVALID_SERVICE_NAME("The service name is not valid:"),
	SERVICE_BACKUP_NOT_REMOVED("The backup of the service could not be removed:"),
	STARTUP_REPORTS_NOT_ACTIVE("No startup reports are being collected for:"),
	DATA_ITEM_NOT_FOUND("The data item was not found:"),
	/**
	 * Two groups of five follow, one for removing and one for making a service's server directory
	 * backup. Each runs from starting through success, a failure before a retry, success after
	 * retries and final failure.
	 */
	STARTING_TO_REMOVE_SERVER_DIRS_BACKUP_FOR_SERVICE("Removing the backup of the service's server directories:"),
	REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS("The backup of the service's server directories was removed:"),
	REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING("The backup of the service's server directories could not be removed; retrying:"),
	REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES("The backup of the service's server directories was removed after retries:"),
	REMOVAL_OF_SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES("The backup of the service's server directories could not be removed after retries:"),
	STARTING_TO_BACKUP_SERVER_DIRS_FOR_SERVICE("Backing up the service's server directories:"),
	SERVER_DIRS_BACKUP_SERVICE_SUCCESS("The service's server directories were backed up:"),
	SERVER_DIRS_BACKUP_SERVICE_FAILED_RETRYING("The service's server directories could not be backed up; retrying:"),
	SERVER_DIRS_BACKUP_SERVICE_SUCCESS_AFTER_RETRIES("The service's server directories were backed up after retries:"),
	SERVER_DIRS_BACKUP_SERVICE_FAILED_AFTER_RETRIES("The service's server directories could not be backed up after retries:"),
	SERVICE_TYPE_NOT_REGISTERED("The service type is not registered:"),
	SERVICE_EXT_TYPE_NOT_REGISTERED("The extension type is not registered:"),
	SERVICE_EXT_CREATE_FAIL("The service extension could not be created."),
	EMPTY_CLUSTER("The cluster has no machines:"),
	UNASSIGNED_SERVICE("The service is not assigned to a cluster:"),
	SERVICE_STARTUP_TIMEOUT("The service did not start in time."),
	SERVICE_STARTUP_FAILED("The service could not be started:"),
	INVALID_START_TIME_FORMAT("The start time is not in the expected format."),
	IMPORT_FAILED_TO_CREATE_SERVICE("The service could not be created while importing the site:"),
	MACHINE_NAME_INCORRECT("The machine is not one of the service's cluster:"),
	UNABLE_TO_REG_DATASPACE_ITEM("The dataspace item could not be registered:"),
	DATASPACE_XML_CONV_ERROR("The dataspace could not be converted to or from XML."),
	FAILED_TO_UPLOAD_ITEM("The item could not be uploaded:"),
	FAILED_TO_GET_METADATA("The metadata of the item could not be read:"),
	INVALID_ITEM_TYPE("The item is not of a valid type."),
	SO_EXT_REG_FAILED("The extension could not be registered:"),
	FAILED_TO_REGISTER_SOE("The extension's libraries could not be registered:"),
	NO_SVC_IN_FOLDER("There is no such service in the folder:"),
	ZK_FAILED_NEW_CONFIG("ZooKeeper could not take the new ensemble configuration on:"),
	HTTPS_BEST_PRACTICES("The site does not serve HTTPS; serving it is recommended."),
	SSL_CERTIFICATE_NOT_MADE("The SSL certificate could not be made:"),
	/**
	 * The semicolon closes the list of constants; a new constant goes before it, with its own
	 * message.
	 */
	SSL_CERTIFICATE_NOT_FOUND("There is no such SSL certificate:");

	/**
	 * Fixed per constant and never changed after construction.
	 */
	private final String message;

	AgsadminLogCode(String message) {
		this.message = message;
	}

	/**
	 * Returns the bare text with no details, as AdminException(LogCode) and loggers receive it.
	 */
	public String message() {
		return message;
	}

	/**
	 * @return this message with the given details appended
	 */
	public LogCode params(Object... details) {
		StringBuilder text = new StringBuilder(message);
		for (Object detail : details) {
			text.append(' ').append(detail);
		}
		// The string is built once, so every message() call on the returned code gives the same
		// text without rebuilding it.
		final String result = text.toString();
		// Each call returns a new LogCode that is not one of the enum constants, so comparing it
		// with == or switching on it matches no constant; it carries only the combined message.
		return () -> result;
	}
}
