/*
 * Manages virtual tenants, which are filter-defined subsets of an Office 365 account's users. Each
 * tenant is one row in O365VirtualTenantDetails plus ordered filter rows in O365VTFilterDetails.
 * Create, edit and copy validate names and permissions, write those rows, audit the change, then
 * refresh the tenant's materialized users, domains and groups. Every refresh that recomputes from
 * filters funnels into the five-argument updateVTenantUsers, which runs under one shared lock.
 * Filter values are encoded on write and decoded back into JSON by the readers. Query helpers turn
 * the materialized tables into subquery criteria, and two static caches hold the default tenant id
 * and the feature flag.
 */
package com.calvodex.o365.server.virtualtenants;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Function;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.google.common.collect.HashBasedTable;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.JSONUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuditHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.license.LicenseManager;
import com.calvodex.o365.server.reports.ReportsActionHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles creation, deletion and updation of Virtual tenants
 */
public class VirtualTenantsHandler {
    /**
     * Table with one row per virtual tenant: name, description, owning account, precedence, custom
     * criteria pattern, report name, enabled flag and creator, as read and written throughout this
     * class.
     */
    public static final String O365_VTENANT_DETAILS = "O365VirtualTenantDetails";
    /**
     * Table with a tenant's filter rows, one per condition, keyed by VIRTUAL_TENANT_ID and ordered
     * by INDEX; FILTER_VALUE is stored in one of the encodings chosen in addUpdateVTenants.
     */
    public static final String VTENANT_FILTER_DETAILS = "O365VTFilterDetails";

    /**
     * Cached id of the default tenant, filled lazily by getDefaultVTenantId; it stays null while
     * the lookup fails, so the next call queries again.
     */
    private static Long default_vtenant = null;
    /**
     * Cached VIRTUAL_TENANT_ENABLED product parameter, null until first read; toggleVTenants and
     * resetVTSupport set it back to null so isVirtualTenantSupported reloads it.
     */
    private static Boolean is_vt_supported = null;
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * returns VTenant id of Default Virtual Tenant
     * 
     * @return
     */
    public static Long getDefaultVTenantId() {
        // The default tenant is found by its name, which is stored as the resource key
        // o365.delegation.vtenant.default_name rather than a display text; getVTenants uses the
        // same key to set IS_DEFAULT. Once found, the id is served from the static field without
        // touching the database again.
        try {
            if (default_vtenant != null) {
                return default_vtenant;
            }
            DataObject dataObject = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), "o365.delegation.vtenant.default_name", 0, Boolean.FALSE));
            default_vtenant = (Long) dataObject.getRow(O365_VTENANT_DETAILS).get("VIRTUAL_TENANT_ID");
        }
        catch (Exception e) {
            // When no row matches, reading it throws and lands here; the cache is reset to null,
            // so the caller gets null and a later call retries the lookup.
            logger.log(Level.INFO, "Error in VirtualTenantsHandler.getDefaultVTenantId", e);
            default_vtenant = null;
        }
        return default_vtenant;
    }

    /**
     * Adds new Virtual Tenants or updates the existing tenants
     * 
     * @param vTenant
     * @return
     * @throws Exception
     */
    public static Boolean addUpdateVTenants(JSONObject vTenant) throws Exception {
        // A request counts as an edit only when it carries VIRTUAL_TENANT_ID; without it a new
        // tenant is created. Both paths share the audit record built next, which differs only in
        // ACTIVITY_TYPE_ID.
        Boolean isUpdate = vTenant.has("VIRTUAL_TENANT_ID");
        JSONObject activity = new JSONObject();
        activity.put("TARGET", vTenant.get("VIRTUAL_TENANT_NAME"));
        // The account display name for the audit entry comes from the accounts cache.
        // O365_ACCOUNT_ID is required: getLong throws without it, and that exception leaves the
        // method before the try block, so it is not turned into a message key.
        activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache(vTenant.getLong("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
        activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
        if (!isUpdate) {
            // The new name is trimmed and runs of spaces collapsed before the duplicate check, so
            // "  Sales   Team " is compared as "Sales Team". A missing VIRTUAL_TENANT_NAME makes
            // optString return null and the trim throw, which also escapes uncaught.
            final DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenant.optString("VIRTUAL_TENANT_NAME", null).trim().replaceAll(" +", " "), 0, Boolean.FALSE));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);
        }
        else {
            // Edits first pass isPermissionAllowed, which throws for the default tenant, for a
            // tenant the caller is delegated to, and for a non-admin caller who did not create it;
            // those exceptions reach the caller with their own message keys.
            isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenant.getLong("VIRTUAL_TENANT_ID"));
            // The edit's duplicate check pairs the name match with a second condition on the
            // tenant's own id, and matches the name exactly as sent, without the space
            // normalization of the add path.
            final DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenant.get("VIRTUAL_TENANT_NAME"), 0, Boolean.FALSE).and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), 1, Boolean.FALSE)));
            if (!duplicate.isEmpty()) {
                throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
            }
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.EDITED);
        }

        try {
            final Long userId = AuthUtil.getUserCredential().getUserId();
            // The whole tenants table is loaded so an edited row can be taken from the same
            // DataObject that is saved below. For an unknown id getRow yields no row, the set call
            // fails, and the generic update_failed error is raised.
            final DataObject dataObject = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, (Criteria) null);
            Row row = null;
            if (isUpdate) {
                row = dataObject.getRow(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                row.set("MODIFIED_BY", userId);
            }
            else {
                row = new Row(O365_VTENANT_DETAILS);
                row.set("CREATED_BY", userId);
                row.set("MODIFIED_BY", userId);
            }
            // These columns are set on both paths from the request, so a field left out of an edit
            // (DESCRIPTION, PRECEDENCE, CUSTOM_CRITERIA, REPORT_NAME) is written as null rather
            // than kept.
            row.set("VIRTUAL_TENANT_NAME", vTenant.optString("VIRTUAL_TENANT_NAME", null));
            row.set("DESCRIPTION", vTenant.opt("DESCRIPTION"));
            row.set("O365_ACCOUNT_ID", vTenant.get("O365_ACCOUNT_ID"));
            row.set("PRECEDENCE", vTenant.opt("PRECEDENCE"));
            row.set("CUSTOM_CRITERIA", vTenant.opt("CUSTOM_CRITERIA"));
            row.set("REPORT_NAME", vTenant.optString("REPORT_NAME", null));
            if (isUpdate) {
                dataObject.updateRow(row);
                // On edit every existing filter row of the tenant is removed; the full set from
                // FILTER_DETAILS is written again below with fresh INDEX values starting at 0.
                CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenant.get("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
            }
            else {
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().update(dataObject);
            HDTAuditHandler.updateHDDAudit(activity, false);

            // The id is read only after the save above, so a newly added row carries the id it was
            // given when persisted; the filter rows and the membership tables need it.
            final Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
            // FILTER_DETAILS is mandatory: getJSONArray throws without it, and the catch below
            // reports add_failed or update_failed.
            final JSONArray filters = vTenant.getJSONArray("FILTER_DETAILS");

            final WritableDataObject writableDO = new WritableDataObject();
            // index advances together with i, so INDEX records each filter's position in the
            // request, 0 for the first, 1 for the second.
            for (int i = 0, length = filters.length(), index = 0; i < length; i++) {
                final JSONObject filter = filters.getJSONObject(i);
                Row filterRow = new Row(VTENANT_FILTER_DETAILS);
                filterRow.set("VIRTUAL_TENANT_ID", vTenantId);
                filterRow.set("COLUMN_NAME", filter.get("COLUMN_NAME"));
                filterRow.set("TABLE_NAME", filter.get("TABLE_NAME"));
                filterRow.set("COLUMN_TYPE", filter.get("COLUMN_TYPE"));
                filterRow.set("QUERY_CONSTANT", filter.get("QUERY_CONSTANT"));
                int queryCont = filter.getInt("QUERY_CONSTANT");
                int columnType = filter.getInt("COLUMN_TYPE");
                // When QUERY_CONSTANT is 8 or 9 and the column is a domain, managed-license group
                // or managed-license UPN in-query type, the SELECTED_OBJECTS array is stored as
                // its JSON text. editVTenants and the rebuild readers parse it back into
                // SELECTED_OBJECTS.
                if ((queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType())) {
                    filterRow.set("FILTER_VALUE", filter.get("SELECTED_OBJECTS").toString());
                }
                else if((columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()){
                    JSONObject obj = new JSONObject();
                    obj.put("TABS", filter.getJSONArray("TABS"));
                    obj.put("FILTER_VALUE", JSONUtil.parseToJSONArray(filter.get("FILTER_VALUE").toString()));
                    obj.put("selectedObjects", filter.getJSONArray("selectedObjects"));
                    filterRow.set("FILTER_VALUE", obj);
                }
                else {
                    // Every other filter keeps FILTER_VALUE exactly as sent, or null when the key
                    // is absent.
                    filterRow.set("FILTER_VALUE", filter.opt("FILTER_VALUE"));
                }
                // The integer flag is stored as a boolean: 0 or a missing value gives false, any
                // other number gives true; the readers map it back to 1 or 0.
                filterRow.set("FILTER_CONDITION", filter.optInt("FILTER_CONDITION", 0) == 0 ? false : true);
                filterRow.set("INDEX", index++);
                writableDO.addRow(filterRow);
            }
            // Membership is rebuilt from the request's own filter JSON, not from the rows in
            // writableDO, so it does not depend on those rows being saved first. That method logs
            // and swallows its own errors, so a failed rebuild never becomes add_failed or
            // update_failed.
            updateVTenantUsers(vTenantId, vTenant.getLong("O365_ACCOUNT_ID"), vTenant.optString("REPORT_NAME", null), filters, vTenant.optString("CUSTOM_CRITERIA"));
            // Filter rows are saved only after the rebuild; on an edit the old ones were already
            // deleted above.
            CommonUtil.getPersistence().add(writableDO);
            if (isUpdate) {
                // Only edits invalidate dashboard graph caches, and only for the technicians that
                // getAssociatedUserIds returns for this tenant.
                DashboardHandler.invalidateGraphCachesForUsers(getAssociatedUserIds(vTenant.getLong("VIRTUAL_TENANT_ID")));
            }
        }
        catch (Exception e) {
            // Any failure inside the try, including audit and cache errors, is logged and replaced
            // by a message key, so the caller sees add_failed or update_failed but not the cause.
            logger.log(Level.INFO, "Exception ", e);
            if (isUpdate) {
                throw new Exception("o365.admin.virtual_tenants.update_failed");
            }
            else {
                throw new Exception("o365.admin.virtual_tenants.add_failed");
            }
        }
        return true;
    }

    /**
     * Creates Duplicate Virtual Tenants
     * 
     * @param vTenantId
     * @param vTenantName
     * @return
     * @throws Exception
     */
    public static Boolean copyVTenants(Long vTenantId, String vTenantName) throws Exception {
        // Copying the default tenant is refused before anything is read; the comparison needs a
        // non-null vTenantId and a resolvable default id.
        if (vTenantId.compareTo(getDefaultVTenantId()) == 0) {
            throw new Exception("permission denied");
        }
        // The copy's name is checked exactly as given, with no trimming or collapsing of spaces.
        final DataObject duplicate = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), vTenantName, 0, Boolean.FALSE));
        if (!duplicate.isEmpty()) {
            throw new Exception("o365.admin.virtual_tenants.duplicate_name_failed");
        }
        try {
            final WritableDataObject dataObject = new WritableDataObject();
            final Long userId = AuthUtil.getUserCredential().getUserId();
            final Row row = new Row(O365_VTENANT_DETAILS);
            row.set("CREATED_BY", userId);
            row.set("MODIFIED_BY", userId);
            // The source row supplies the account, criteria pattern, description and report name;
            // PRECEDENCE and IS_ENABLED are not copied. An unknown source id yields no first row,
            // the reads fail, and copy_failed is raised.
            final Row origRow = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL)).getFirstRow(O365_VTENANT_DETAILS);
            row.set("O365_ACCOUNT_ID", origRow.get("O365_ACCOUNT_ID"));
            row.set("CUSTOM_CRITERIA", origRow.get("CUSTOM_CRITERIA"));
            row.set("DESCRIPTION", origRow.get("DESCRIPTION"));
            row.set("VIRTUAL_TENANT_NAME", vTenantName);
            row.set("REPORT_NAME", origRow.get("REPORT_NAME"));
            dataObject.addRow(row);
            // The new row is saved before the filter rows are built so that it holds the new
            // tenant's id when read below.
            CommonUtil.getPersistence().update(dataObject);

            final JSONObject activity = new JSONObject();
            activity.put("TARGET", vTenantName);
            activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) origRow.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
            activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.ADDED);

            final DataObject copyDataObject = new WritableDataObject();
            final Long newVtenantId = (Long) row.get("VIRTUAL_TENANT_ID");
            final DataObject dO = CommonUtil.getPersistence().get(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!dO.isEmpty()) {
                final Iterator<Row> iterator = dO.getRows(VTENANT_FILTER_DETAILS);
                List<String> columns = null;
                while (iterator.hasNext()) {
                    final Row newRow = new Row(VTENANT_FILTER_DETAILS);
                    final Row localRow = iterator.next();
                    // The column list is taken from the first filter row and reused for the rest,
                    // since every row comes from the same table.
                    if (columns == null) {
                        columns = localRow.getColumns();
                    }
                    newRow.set("VIRTUAL_TENANT_ID", newVtenantId);
                    for (String column : columns) {
                        // UNIQUE_ID is skipped so each copied filter row gets its own key, and
                        // VIRTUAL_TENANT_ID was already set to the copy's id; every other column,
                        // including the encoded FILTER_VALUE and INDEX, is copied as stored, so no
                        // decoding is needed.
                        if (!column.equalsIgnoreCase("UNIQUE_ID") && !column.equalsIgnoreCase("VIRTUAL_TENANT_ID")) {
                            newRow.set(column, localRow.get(column));
                        }
                    }
                    copyDataObject.addRow(newRow);
                }
            }
            CommonUtil.getPersistence().update(copyDataObject);
            // Membership is duplicated from the source's materialized tables rather than
            // recomputed from filters. copyObjectsForVTS logs its own errors without rethrowing,
            // so a failure there still ends with this method returning true.
            copyObjectsForVTS(vTenantId, newVtenantId);
            HDTAuditHandler.updateHDDAudit(activity, false);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
            throw new Exception("o365.admin.virtual_tenants.copy_failed");
        }
        return true;
    }

    /**
     * Copy objects from O365VTenantsUsers, O365VTenantsDomains and O365VTenantsGroups
     * @param oldVT
     * @param newVT
     */
    private static void copyObjectsForVTS(Long oldVT, Long newVT) {
        // Three passes copy the users, domains and groups of oldVT to newVT over one connection,
        // each reading the old rows ordered by UNIQUE_ID and writing new rows in batches of 500.
        // Only data columns are copied; each new row gets its own key.
        Connection connection = null;
        DataSet dataSet = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), oldVT, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsUsers", "UNIQUE_ID"), false));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            int count = 0;
            WritableDataObject writableDO = new WritableDataObject();
            // Rows are flushed every 500: for 1201 users the batches hold 500, 500, and then the
            // remaining 201, written by the check after the loop.
            while (dataSet.next()) {
                Row row = new Row("O365VTenantsUsers");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("OBJECT_ID", dataSet.getValue("OBJECT_ID"));
                row.set("GUID", dataSet.getValue("GUID"));
                // UPNs are stored lowercased, matching what the five-argument updateVTenantUsers
                // writes, so lookups by UPN behave the same for copied tenants.
                row.set("USER_PRINCIPAL_NAME", dataSet.getAsString("USER_PRINCIPAL_NAME").toLowerCase());
                writableDO.addRow(row);

                if (++count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            if (count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
            // Each DataSet is closed before the variable is reused for the next query, because the
            // finally block only closes the last one assigned.
            dataSet.close();
            // Batch state is reset so the domain pass starts with an empty DataObject and a zero
            // count.
            writableDO = new WritableDataObject();
            count = 0;
            selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), oldVT, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsDomains", "UNIQUE_ID"), false));
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Row row = new Row("O365VTenantsDomains");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("DOMAIN_NAME", dataSet.getValue("DOMAIN_NAME"));
                writableDO.addRow(row);
                if (++count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            if (count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
            dataSet.close();
            writableDO = new WritableDataObject();
            count = 0;
            selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), oldVT, QueryConstants.EQUAL));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.addSortColumn(new SortColumn(Column.getColumn("O365VTenantsGroups", "UNIQUE_ID"), false));
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                Row row = new Row("O365VTenantsGroups");
                row.set("VIRTUAL_TENANT_ID", newVT);
                row.set("GROUP_ID", dataSet.getValue("GROUP_ID"));
                row.set("DISPLAY_NAME", dataSet.getValue("DISPLAY_NAME"));
                row.set("IS_INCLUDED", dataSet.getValue("IS_INCLUDED"));
                writableDO.addRow(row);
                if (++count == 500) {
                    CommonUtil.getPersistenceLite().update(writableDO);
                    writableDO = new WritableDataObject();
                    count = 0;
                }
            }
            if (count != 0) {
                CommonUtil.getPersistenceLite().update(writableDO);
            }
        }
        catch (Exception e) {
            // An error in any pass is logged and the method returns normally, leaving whatever
            // batches were already written for the new tenant.
            logger.log(Level.INFO, "Exception ", e);
        }
        finally {
            // Closes the shared connection and the last DataSet on every path, including after an
            // error.
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Returns the filter details of the given virtual tenant for editing
     * 
     * @param vTenantId
     * @return
     * @throws Exception
     */
    public static JSONObject editVTenants(Long vTenantId) throws Exception {
        // The default tenant cannot be opened for editing, mirroring the check in copyVTenants.
        if (vTenantId.compareTo(getDefaultVTenantId()) == 0) {
            throw new Exception("permission denied");
        }
        final JSONObject vTenant = new JSONObject();
        try {
            // The result carries only FILTER_DETAILS, not the tenant's own columns; a tenant with
            // no filter rows, or an error while reading, yields an empty object.
            final DataObject dO = CommonUtil.getPersistence().get(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!dO.isEmpty()) {
                final Iterator<Row> iterator = dO.getRows(VTENANT_FILTER_DETAILS);
                List<String> columns = null;
                final JSONArray filters = new JSONArray();
                while (iterator.hasNext()) {
                    final Row row = iterator.next();
                    final JSONObject rowObj = new JSONObject();
                    columns = row.getColumns();
                    final int queryCont = Integer.parseInt(row.get("QUERY_CONSTANT").toString());
                    final int columnType = Integer.parseInt(row.get("COLUMN_TYPE").toString());
                    for (String column : columns) {
                        // Stored columns are copied into the row object one by one, with the
                        // boolean FILTER_CONDITION turned back into 1 or 0, the form
                        // addUpdateVTenants accepts on input.
                        if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                            rowObj.put("FILTER_CONDITION", ((Boolean) row.get("FILTER_CONDITION")).booleanValue() ? 1 : 0);
                        }
                        else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) || (columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType())) {
                            // A null value, or one stored as the text null, adds no key, so such a
                            // filter comes back without SELECTED_OBJECTS or FILTER_VALUE.
                            if(row.get("FILTER_VALUE")!=null && !row.get("FILTER_VALUE").toString().equalsIgnoreCase("null")){
                                if((columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()){
                                    // License-range values unpack into the three keys that were
                                    // bundled together on save.
                                    JSONObject obj=new JSONObject((String)row.get("FILTER_VALUE"));
                                    rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                                    rowObj.put("TABS", obj.getJSONArray("TABS"));
                                    rowObj.put("selectedObjects", obj.getJSONArray("selectedObjects"));
                                } else {
                                    // In-query values become SELECTED_OBJECTS again; the raw
                                    // FILTER_VALUE key is not set for them.
                                    rowObj.put("SELECTED_OBJECTS", new JSONArray((String)row.get("FILTER_VALUE")));
                                }
                            }
                        }
                        else {
                            rowObj.put(column, row.get(column));
                        }
                    }
                    filters.put(rowObj);
                }
                vTenant.put("FILTER_DETAILS", filters);
            }
        }
        catch (Exception e) {
            // An error leaves the partly filled or empty object to be returned rather than
            // rethrown.
            logger.log(Level.INFO, "Error in VirtualTenantsHandler.edtitVTenants", e);
        }
        return vTenant;
    }

    /**
     * Update users of the enabled virtual tenants of the given account, or of all non-default ones when no account is given
     * @param accountId
     */
    public static void updateVTenantUsers(Long accountId) {
        try {

            LicenseManager.getInstance();
            // Rebuilds are skipped entirely when the license does not offer the VIRTUAL_TENANTS
            // menu of the DELEGATION module.
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }
            
            List<String> list = new ArrayList<>();
            list.add(O365_VTENANT_DETAILS);
            list.add(VTENANT_FILTER_DETAILS);

            Criteria criteria = null;
            // Without an account every tenant except the default one is selected; with an account,
            // that account's tenants are. Either way only tenants with IS_ENABLED true are kept.
            if (accountId == null) {
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), getDefaultVTenantId(), QueryConstants.NOT_EQUAL);
            } else {
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            }

            criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true,
            QueryConstants.EQUAL)); 

            logger.info("Uopding vtenant users for account "+accountId);
            // Tenant rows and their filter rows are fetched together in one DataObject, and each
            // tenant's filters are then picked out of it by VIRTUAL_TENANT_ID.
            DataObject dO = CommonUtil.getPersistenceLite().get(list, criteria);

            if (!dO.isEmpty()) {
                final Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
                while (rows.hasNext()) {
                    final Row row = rows.next();
                    final Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                    String reportName = null;
                    // A tenant without REPORT_NAME falls back to getReportName, which returns
                    // CUSTOM_ALL_USERS_VT for any account.
                    if (row.get("REPORT_NAME") != null) {
                        reportName = (String) row.get("REPORT_NAME");
                    } else {
                        reportName = getReportName(accountId);
                    }
                    final String pattern = (String) row.get("CUSTOM_CRITERIA");
                    final Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    final JSONArray filters = new JSONArray();
                    while (filterRows.hasNext()) {
                        final Row filterRow = filterRows.next();
                        final JSONObject rowObj = new JSONObject();
                        columns = filterRow.getColumns();
                        final int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
                        final int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
                        for (String column : columns) {
                            // Filter rows are decoded as in editVTenants, except that
                            // license-range values contribute only their FILTER_VALUE array; TABS
                            // and selectedObjects are left out.
                            if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                                rowObj.put("FILTER_CONDITION", ((Boolean) filterRow.get("FILTER_CONDITION")).booleanValue() ? 1 : 0);
                            } else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) &&
                             (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) 
                             || (columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType())) {
                                if(filterRow.get("FILTER_VALUE")!=null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")){
                                    if((columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()){
                                        JSONObject obj=new JSONObject((String)filterRow.get("FILTER_VALUE"));
                                        rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                                    } else {
                                        rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
                                    }
                                }
                            } else {
                                rowObj.put(column, filterRow.get(column));
                            }
                        }
                        filters.put(rowObj);
                    }
                    // Tenants are rebuilt one after another on this thread; the five-argument
                    // method takes the shared lock, so each waits behind any rebuild already
                    // running.
                    updateVTenantUsers(vTenantId, (Long) row.get("O365_ACCOUNT_ID"), reportName, filters, pattern
                    );
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Returns all the filters defined for all virtual tenants associated of the given account
     * @param accountId
     * @param vTenantIds
     * @return
     */
    public static JSONObject getVTenantUserFilters(Long accountId, List<Long> vTenantIds) {
        
        // Returns an object keyed by tenant id as text, each entry holding VTENANT_ID,
        // VTENANT_NAME, FILTERS and CRITERIA_PATTERN; it is empty when the license lacks the
        // feature, nothing matches, or an error occurs first.
        final JSONObject vTenantFilters = new JSONObject();
        try {
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return vTenantFilters;
            }
            
            List<String> list = new ArrayList<>();
            list.add(O365_VTENANT_DETAILS);
            list.add(VTENANT_FILTER_DETAILS);

            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
            
            // A null or empty id list selects every enabled tenant of the account.
            if (vTenantIds != null && vTenantIds.size() > 0) {
                criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantIds, QueryConstants.IN));
            }

            criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true,
            QueryConstants.EQUAL)); 

            DataObject dO = CommonUtil.getPersistenceLite().get(list, criteria);
            if (!dO.isEmpty()) {
                final Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
                while (rows.hasNext()) {
                    final Row row = rows.next();
                    final Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                    final String pattern = (String) row.get("CUSTOM_CRITERIA");
                    final Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    final JSONArray filters = new JSONArray();
                    while (filterRows.hasNext()) {
                        final Row filterRow = filterRows.next();
                        final JSONObject rowObj = new JSONObject();
                        columns = filterRow.getColumns();
                        final int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
                        final int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
                        for (String column : columns) {
                            // Unlike the other readers, only in-query values with constant 8 or 9
                            // are decoded here; FILTER_CONDITION stays the stored boolean and
                            // license-range values stay their stored JSON text.
                            if (column.equalsIgnoreCase("FILTER_VALUE") && (queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType())) {
                                if(filterRow.get("FILTER_VALUE")!=null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")){
                                    JSONArray selectedObjects = new JSONArray((String) filterRow.get("FILTER_VALUE"));
                                    for (int i = 0; i < selectedObjects.length(); i++) {
                                        JSONObject selectedObject = selectedObjects.getJSONObject(i);
                                        // Each selected object gets CONDITION_VALUE copied from
                                        // SERVER_VALUE, and the decoded array replaces
                                        // FILTER_VALUE rather than going under SELECTED_OBJECTS.
                                        selectedObject.put("CONDITION_VALUE", selectedObject.get("SERVER_VALUE"));
                                    }
                                    rowObj.put("FILTER_VALUE", selectedObjects);
                                }
                            }
                            else {
                                rowObj.put(column, filterRow.get(column));
                            }
                        }
                        // COLUMN_TYPE is rewritten as the parsed int, replacing the stored value
                        // that the loop copied.
                        rowObj.put("COLUMN_TYPE", columnType);
                        filters.put(rowObj);
                    }
                    JSONObject vTenantFilterDetails = new JSONObject();
                    vTenantFilterDetails.put("VTENANT_ID", vTenantId);
                    vTenantFilterDetails.put("VTENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
                    vTenantFilterDetails.put("FILTERS", filters);
                    vTenantFilterDetails.put("CRITERIA_PATTERN", pattern);
                    vTenantFilters.put(vTenantId.toString(), vTenantFilterDetails);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
        return vTenantFilters;
    }

    /**
     * Update every virtual tenant user objects
     * @param accountId
     * @param tableName
     */
    public static void updateVTenantUsers(Long accountId, String tableName) {
        try {

            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }
            
            List<String> list = new ArrayList<>();
            list.add(O365_VTENANT_DETAILS);
            list.add(VTENANT_FILTER_DETAILS);

            // This variant always leaves out the default tenant and narrows by account only when
            // one is given.
            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), getDefaultVTenantId(), QueryConstants.NOT_EQUAL, false);
            if(accountId != null) {
                criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            }
            // When tableName is O365Mailboxes, only tenants whose REPORT_NAME is CUSTOM_MAILBOXES
            // are rebuilt; any other table name rebuilds all matching tenants. A null tableName
            // throws here and is only logged.
            if(tableName.equalsIgnoreCase("O365Mailboxes")){
                criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "REPORT_NAME"), "CUSTOM_MAILBOXES", QueryConstants.EQUAL, false));
            }
            criteria = DBUtil.andCriteria(criteria,new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "IS_ENABLED"), true,
            QueryConstants.EQUAL)); 

            DataObject dO = CommonUtil.getPersistence().get(list, criteria);

            if (!dO.isEmpty()) {
                final Iterator<Row> rows = dO.getRows(O365_VTENANT_DETAILS);
                while (rows.hasNext()) {
                    final Row row = rows.next();
                    final Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");
                    String reportName = null;
                    if(row.get("REPORT_NAME")!=null){
                        reportName = (String) row.get("REPORT_NAME");
                    } else {
                        // With accountId null the fallback still yields a report name, since
                        // getReportName ignores its argument.
                        reportName = getReportName(accountId);
                    }
                    final String pattern = (String) row.get("CUSTOM_CRITERIA");
                    final Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    final JSONArray filters = new JSONArray();
                    while (filterRows.hasNext()) {
                        final Row filterRow = filterRows.next();
                        final JSONObject rowObj = new JSONObject();
                        columns = filterRow.getColumns();
                        final int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
                        final int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                                rowObj.put("FILTER_CONDITION", ((Boolean) filterRow.get("FILTER_CONDITION")).booleanValue() ? 1 : 0);
                            }
                            else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) || (columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType())) {
                                if(filterRow.get("FILTER_VALUE")!=null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")){
                                    if((columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()){
                                        JSONObject obj=new JSONObject((String)filterRow.get("FILTER_VALUE"));
                                        rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                                    } else {
                                        rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
                                    }
                                }
                            } 
                            else {
                                rowObj.put(column, filterRow.get(column));
                            }
                        }
                        filters.put(rowObj);
                    }
                    updateVTenantUsers(vTenantId, (Long) row.get("O365_ACCOUNT_ID"), reportName, filters, pattern);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }
     /**
     * validates logged user and given virtual tenant id
     * 
     * @param userId
     * @param vTenantId
     * @return
     * @throws Exception
     */
    private static Boolean isPermissionAllowed(Long userId, Long vTenantId) throws Exception {

        // The default tenant is never editable; this check runs before the admin bypass, so it
        // binds the default admin too.
        if (vTenantId.equals(getDefaultVTenantId())) {
            throw new Exception("permission denied");
        }
        // The default admin skips the delegation and creator checks below.
        if (!userId.equals(RoleHandler.getDefaultAdminUserId())) {
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            // A left join keeps the tenant row even when no technician is delegated to it, so the
            // creator check below still finds it.
            query.addJoin(new Join(O365_VTENANT_DETAILS, "O365DelegatedVTenants", new String[] { "VIRTUAL_TENANT_ID" }, new String[] { "VIRTUAL_TENANT_ID" }, Join.LEFT_JOIN));
            query.setCriteria(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            query.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "*"));
            query.addSelectColumn(Column.getColumn("O365DelegatedVTenants", "*"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(query);
            // A caller who is delegated to this tenant may not change it, even if they created it.
            Row techRow = dataObject.getRow("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL));
            if (techRow != null) {
                throw new Exception("o365.admin.virtual_tenant.cannot_modify_logged_vt");
            }
            // Non-admins may only change tenants they created; an unknown tenant id also ends in
            // this error, since no row is found.
            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "CREATED_BY"), userId, QueryConstants.EQUAL);
            final Row actionRow = dataObject.getRow(O365_VTENANT_DETAILS, criteria);

            if (actionRow == null) {
                throw new Exception("00000008");
            }
        }
        return true;

    }

    /**
     * return query object for mailboxes or users table based on the provided report name
     * @param reportName
     * @return
     */
    private static SelectQuery getSelectQuery(String reportName) {
        SelectQuery query = null;
        // The users report left-joins mailboxes on OBJECT_ID to EXT_OBJECT_ID, so users without a
        // mailbox stay and mailbox columns are available to the filter criteria. Any report name
        // other than the two handled gives null, and the rebuild then fails and is logged.
        if (reportName.equalsIgnoreCase("CUSTOM_ALL_USERS_VT")) {
            query = new SelectQueryImpl(Table.getTable("O365Users"));
            query.addJoin(new Join("O365Users", "O365Mailboxes", new String[] { "OBJECT_ID" }, new String[] { "EXT_OBJECT_ID" }, Join.LEFT_JOIN));
        }
        else if (reportName.equalsIgnoreCase("CUSTOM_MAILBOXES")) {
            query = new SelectQueryImpl(Table.getTable("O365Mailboxes"));
        }
        return query;
    }

    /**
     * an lock object used to synchronize update users methods
     */
    private static final Object LOCK = new Object();

    /**
     * Update users,groups,domains for a single virtual tenant
     * 
     * @param vTenantId
     */
    public static void updateVTenantUsersForVT(Long vTenantId) {
        // Rebuilds one tenant without checking IS_ENABLED; toggleEnable calls it on a new thread
        // after enabling a tenant.
        try {    
            LicenseManager.getInstance();
            if (!LicenseManager.supportedModuleMenu("DELEGATION", "VIRTUAL_TENANTS")) {
                return;
            }
            
            List<String> list = new ArrayList<>();
            list.add(O365_VTENANT_DETAILS);
            list.add(VTENANT_FILTER_DETAILS);

            Criteria criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL);
           
            DataObject dO = CommonUtil.getPersistence().get(list, criteria);

            if (!dO.isEmpty()) {
                final Row row = dO.getFirstRow(O365_VTENANT_DETAILS);
                if (row != null) {
                    // The report-name fallback uses the tenant's own account, though getReportName
                    // returns the same name for any account.
                    final String reportName = row.get("REPORT_NAME") != null ? (String) row.get("REPORT_NAME") : getReportName((Long) row.get("O365_ACCOUNT_ID"));
                    final String pattern = (String) row.get("CUSTOM_CRITERIA");
                    final Iterator<Row> filterRows = dO.getRows(VTENANT_FILTER_DETAILS, new Criteria(Column.getColumn(VTENANT_FILTER_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                    List<String> columns = null;
                    final JSONArray filters = new JSONArray();
                    while (filterRows.hasNext()) {
                        final Row filterRow = filterRows.next();
                        final JSONObject rowObj = new JSONObject();
                        columns = filterRow.getColumns();
                        final int queryCont = Integer.parseInt(filterRow.get("QUERY_CONSTANT").toString());
                        final int columnType = Integer.parseInt(filterRow.get("COLUMN_TYPE").toString());
                        for (String column : columns) {
                            if (column.equalsIgnoreCase("FILTER_CONDITION")) {
                                rowObj.put("FILTER_CONDITION", ((Boolean) filterRow.get("FILTER_CONDITION")).booleanValue() ? 1 : 0);
                            }
                            else if (column.equalsIgnoreCase("FILTER_VALUE") && ((queryCont == 8 || queryCont == 9) && (columnType == ColumnDataType.DOMAIN_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_GROUPS_IN_QUERY.getColumnDataType() || columnType == ColumnDataType.MNG_LIC_UPN_IN_QUERY.getColumnDataType()) || (columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType())) {
                                if(filterRow.get("FILTER_VALUE")!=null && !filterRow.get("FILTER_VALUE").toString().equalsIgnoreCase("null")){
                                    if((columnType >= ColumnDataType.LICENSE_DETAILS.getColumnDataType()) && columnType <= ColumnDataType.LICENSE_SERVICE_DETAILS.getColumnDataType()){
                                        JSONObject obj=new JSONObject((String)filterRow.get("FILTER_VALUE"));
                                        rowObj.put("FILTER_VALUE", obj.getJSONArray("FILTER_VALUE"));
                                    } else {
                                        rowObj.put("SELECTED_OBJECTS", new JSONArray((String)filterRow.get("FILTER_VALUE")));
                                    }
                                }
                            } else {
                                rowObj.put(column, filterRow.get(column));
                            }
                        }
                        filters.put(rowObj);
                    }
                    updateVTenantUsers(vTenantId, (Long) row.get("O365_ACCOUNT_ID"), reportName, filters, pattern
                    );
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }

    /**
     * Update users,groups,domains for the given vTenant Report definition
     * @param vTenantId
     * @param accountId
     * @param reportName
     * @param filterArray
     */
    public static void updateVTenantUsers(Long vTenantId, Long accountId, String reportName, JSONArray filterArray, String pattern) {
        // Every rebuild, from every caller and thread, runs one at a time on LOCK, so a tenant's
        // delete-and-refill is never interleaved with another rebuild.
        synchronized (LOCK) {
            logger.info("Update begin for vtenant: " + vTenantId);
            Connection connection = null;
            DataSet resultSet = null;
            try {
                logger.info("deleting old entries for vtenant: " + vTenantId);
                // Old membership is deleted first; a failure here is only logged, and the refill
                // below still runs.
                DeleteQuery userDelete = new DeleteQueryImpl("O365VTenantsUsers");
                userDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(userDelete);

                DeleteQuery groupDelete = new DeleteQueryImpl("O365VTenantsGroups");
                groupDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(groupDelete);

                DeleteQuery domainDelete = new DeleteQueryImpl("O365VTenantsDomains");
                domainDelete.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
                CommonUtil.getPersistenceLite().delete(domainDelete);
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Error in deleting old entries", e);
            }
            try {
                // The report id and its column definitions feed the filter criteria builders
                // further down.
                Long reportId = ReportHandler.getReportId(reportName);
                DataObject columns = ReportsActionHandler.getReportColumnsDO(reportId);
                String tableName = "O365Users";
                if (reportName.equalsIgnoreCase("CUSTOM_MAILBOXES")) {
                    tableName = "O365Mailboxes";
                }
                // Logical column names (OBJECT_ID, UPN, DELETE) are mapped to the physical columns
                // of the chosen table through ManageLicenseHandler.tableColumns.
                JSONObject columnObject = ManageLicenseHandler.tableColumns.getJSONObject(ManageLicenseHandler.getcolumnObjectKey(tableName));
                String[] columnList = new String[] { columnObject.optString("OBJECT_ID", null), columnObject.optString("UPN", null), "MANAGED", "GUID" };
                Criteria criteria = new Criteria(Column.getColumn(tableName, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL);
                // Managed objects are kept, plus, for the users table, users whose O365_USER_TYPE
                // is Guest whether managed or not; objects flagged in the DELETE column are
                // excluded.
                Criteria manageCriteria = new Criteria(Column.getColumn(tableName, "MANAGED"), true, QueryConstants.EQUAL);
                if(tableName.equalsIgnoreCase("O365Users")){
                    manageCriteria = manageCriteria.or(new Criteria(Column.getColumn("O365Users", "O365_USER_TYPE"), "Guest", QueryConstants.EQUAL, false));
                }
                criteria = criteria.and(manageCriteria);
                criteria = criteria.and(new Criteria(Column.getColumn(tableName, columnObject.optString("DELETE", null)), false, QueryConstants.EQUAL));
                // A non-empty custom pattern combines the filters through formCriteria; otherwise
                // getFilterCriteria builds the criteria from the same filter array without a
                // pattern.
                if (StringUtils.isNotEmpty(pattern)) {
                    criteria = DBUtil.andCriteria(criteria, ReportsActionHandler.formCriteria(reportId, filterArray, columns, pattern));
                } else {
                    criteria = DBUtil.andCriteria(criteria, ReportsActionHandler.getFilterCriteria(reportId, filterArray, columns));
                }
                logger.fine("constructed criteria " + criteria.toString());
                String upn = columnObject.optString("UPN", null);
                final Column upnColumn = Column.getColumn(tableName, columnObject.optString("UPN", null));
                // domain part of the UPN: SUBSTRING(upn, CHARINDEX('@', upn) + 1, LENGTH(upn))
                Function atIndex = Column.createFunction("CHARINDEX", new Object[] { "@", upnColumn });
                atIndex.setType(Types.INTEGER);
                Function length = Column.createFunction("LENGTH", new Object[] { upnColumn });
                atIndex.setType(Types.INTEGER);
                final Column substringColumn = Column.createFunction("SUBSTRING", new Object[] { upnColumn, Column.createFunction("ADD", new Object[] { atIndex, 1 }), length });
                substringColumn.setType(Types.NCHAR);
                substringColumn.setColumnAlias("DOMAIN");

                SelectQuery selectQuery = getSelectQuery(reportName);
                selectQuery.addSelectColumns(DBUtil.getSelectColumnList(tableName, columnList));
                // Selected columns are the mapped object id, UPN, MANAGED, GUID and the derived
                // DOMAIN.
                selectQuery.addSelectColumn(substringColumn);
                selectQuery.setCriteria(criteria);
                RelationalAPI relationalAPI = RelationalAPI.getInstance();
                connection = relationalAPI.getConnection();
                resultSet = relationalAPI.executeQuery(selectQuery, connection);
                WritableDataObject newDo = new WritableDataObject();

                if (resultSet != null) {
                    // Domains are gathered in a set, so ten users on contoso.com produce one
                    // domain row.
                    HashSet<String> domainList = new HashSet<>();
                    while (resultSet.next()) {
                        Row row = new Row("O365VTenantsUsers");
                        row.set("VIRTUAL_TENANT_ID", vTenantId);
                        row.set("OBJECT_ID", resultSet.getAsString(columnObject.optString("OBJECT_ID", null)));
                        // UPNs and domains are stored lowercased; getVTUserCriteria,
                        // getVTDomainCriteria and getVTenantsForUser read these values.
                        row.set("USER_PRINCIPAL_NAME", resultSet.getAsString(upn).toLowerCase());
                        row.set("GUID", resultSet.getAsString("GUID"));
                        domainList.add(resultSet.getAsString("DOMAIN").toLowerCase());
                        newDo.addRow(row);
                    }
                    for (String domain : domainList) {
                        Row domainRow = new Row("O365VTenantsDomains");
                        domainRow.set("VIRTUAL_TENANT_ID", vTenantId);
                        domainRow.set("DOMAIN_NAME", domain);
                        newDo.addRow(domainRow);
                    }
                    // Users and domains are written together in one batch after the loop.
                    CommonUtil.getPersistenceLite().update(newDo);
                }

                HashMap<String, String> allowedGroups = new HashMap<>();
                HashMap<String, String> rejectedGroups = new HashMap<>();
                // Group rows are only produced for users-based tenants; mailbox-based tenants get
                // none.
                if (tableName.equalsIgnoreCase("O365Users")) {

                    for (int i = 0; i < filterArray.length(); i++) {
                        final JSONObject filterObject = filterArray.getJSONObject(i);
                        // Groups come from filters whose COLUMN_TYPE reads 2502, via their
                        // SELECTED_OBJECTS array, which the readers decode from stored
                        // FILTER_VALUE and which add requests carry directly. A filter without
                        // COLUMN_TYPE makes this comparison throw and ends the rebuild.
                        if (filterObject.optString("COLUMN_TYPE", null).equalsIgnoreCase("2502")) {
                            JSONArray array = filterObject.getJSONArray("SELECTED_OBJECTS");
                            for (int j = 0; j < array.length(); j++) {
                                JSONObject obj = array.getJSONObject(j);
                                // Selections under QUERY_CONSTANT 8 become included groups and all
                                // others excluded groups; keys are SERVER_VALUE, so a group listed
                                // twice keeps one row with the last CLIENT_VALUE seen.
                                if (filterObject.getInt("QUERY_CONSTANT") == 8) {
                                    allowedGroups.put(obj.optString("SERVER_VALUE", null), obj.optString("CLIENT_VALUE", null));
                                }
                                else {
                                    rejectedGroups.put(obj.optString("SERVER_VALUE", null), obj.optString("CLIENT_VALUE", null));
                                }
                            }
                        }
                    }
                    if (allowedGroups.size() > 0) {
                        for (String key : allowedGroups.keySet()) {
                            Row row = new Row("O365VTenantsGroups");
                            row.set("VIRTUAL_TENANT_ID", vTenantId);
                            row.set("GROUP_ID", key);
                            row.set("DISPLAY_NAME", allowedGroups.get(key));
                            // The IS_INCLUDED true and false rows are what getVTGroupCriteria
                            // turns into its include and exclude subqueries.
                            row.set("IS_INCLUDED", true);
                            newDo.addRow(row);
                        }
                    }
                    if (rejectedGroups.size() > 0) {
                        for (String key : rejectedGroups.keySet()) {
                            Row row = new Row("O365VTenantsGroups");
                            row.set("VIRTUAL_TENANT_ID", vTenantId);
                            row.set("GROUP_ID", key);
                            row.set("DISPLAY_NAME", rejectedGroups.get(key));
                            row.set("IS_INCLUDED", false);
                            newDo.addRow(row);
                        }
                    }
                    // newDo still holds the user and domain rows passed to update above, together
                    // with the new group rows.
                    CommonUtil.getPersistenceLite().update(newDo);
                }
                logger.info("Update finished for vtenant: " + vTenantId);
            }
            catch (Exception e) {
                logger.log(Level.INFO, "Error in updating users for vtenant", e);
            }
            finally {
                DBUtil.safeClose(connection, resultSet);
            }
        }
    }

    /**
     * Return the list of virtual tenants associated with the user with associates technician details, along with their O365 accounts
     * @param userId
     * @param requestDetails
     * @return
     */
    public static JSONObject getVTenants(Long userId, JSONObject requestDetails) {
        // Builds a page of tenants for the listing under NAVIGATION, VIRTUAL_TENANTS and ACCOUNTS;
        // on an error the object holds whatever was put before the failure, usually nothing.
        final JSONObject vTenants = new JSONObject();
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
            Criteria criteria = null;
            HashSet<Long> delegatedAccountIds = null;
            final HashMap<String, HashSet<Long>> menuVsAccounts = HDTAuthObject.getHDTAuthObject(userId).getMenuVsAccounts();
            // A technician who is not the default admin and whose VIRTUAL_TENANTS accounts lack -1
            // sees only tenants they created in their delegated accounts; otherwise criteria stays
            // null and every tenant is listed.
            if (!HDTAuthHandler.getAuthObject().isDefaultAdmin && !menuVsAccounts.getOrDefault("VIRTUAL_TENANTS", new HashSet<Long>()).contains(-1L)) {
                delegatedAccountIds = menuVsAccounts.containsKey("VIRTUAL_TENANTS") ? menuVsAccounts.get("VIRTUAL_TENANTS") : new HashSet<Long>();
                criteria = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "CREATED_BY"), userId, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), delegatedAccountIds.toArray(), QueryConstants.IN));
            }
            // Account choices are returned as SERVER_VALUE and CLIENT_VALUE pairs of account id
            // and account name.
            final JSONArray accounts = Office365Handler.getAccounts(userId, delegatedAccountIds);
            final JSONArray delegatedAccounts = new JSONArray();
            if (accounts != null) {
                for (int i = 0; i < accounts.length(); i++) {
                    final JSONObject accnt = accounts.getJSONObject(i);
                    final JSONObject newAccnt = new JSONObject();
                    newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    delegatedAccounts.put(newAccnt);
                }
            }
            // Each search entry adds a condition on its COLUMN_NAME with SEARCH_VALUE and
            // comparison operator 12; entries are ANDed together and with the access criteria.
            if (requestDetails.has("SEARCH_ARRAY")) {
                final JSONArray searchArray = requestDetails.getJSONArray("SEARCH_ARRAY");
                Criteria searchCrit = null;
                for (int i = 0; i < searchArray.length(); i++) {
                    final JSONObject searchObj = searchArray.getJSONObject(i);
                    Criteria localCrit = new Criteria(Column.getColumn(O365_VTENANT_DETAILS, searchObj.optString("COLUMN_NAME", null)), searchObj.optString("SEARCH_VALUE", null), 12, false);
                    searchCrit = DBUtil.andCriteria(searchCrit, localCrit);
                }
                criteria = DBUtil.andCriteria(criteria, searchCrit);
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable(O365_VTENANT_DETAILS));
            query.addSelectColumn(Column.getColumn(O365_VTENANT_DETAILS, "*"));
            query.setCriteria(criteria);

            // RECORDS_PER_PAGE defaults to 25 and PAGE_NAVIGATION to 1, both parsed from text. -1
            // asks for the last page: with 51 tenants and 25 per page, 51 / 25 is 2 with remainder
            // 1, so page 3; with 50 tenants it is page 2.
            int recPerPage = 25, pageNav = 1, startCount = 0, endCount = 0;
            recPerPage = (requestDetails.has("RECORDS_PER_PAGE") ? Integer.parseInt(requestDetails.optString("RECORDS_PER_PAGE", null)) : 25);
            pageNav = requestDetails.has("PAGE_NAVIGATION") ? Integer.parseInt(requestDetails.optString("PAGE_NAVIGATION", null)) : 1;
            int totalCount = DBUtil.getQueryResultCount(query);
            int maxPageNav = totalCount / recPerPage;
            if (pageNav == -1) {
                if (totalCount % recPerPage == 0) {
                    pageNav = maxPageNav;
                }
                else {
                    pageNav = maxPageNav + 1;
                }
            }
            // startCount is the 1-based first row of the page: page 3 at 25 per page gives 1 + 75
            // - 25 = 51.
            startCount = (1 + ((recPerPage * pageNav) - recPerPage));
            // SHOW_ALL drops the range, but NAVIGATION still reports the computed page values.
            if (!requestDetails.optBoolean("SHOW_ALL")) {
                query.setRange(new Range(startCount, recPerPage));
            }
            // Rows are ordered by tenant name, SORT_TYPE defaulting to true.
            query.addSortColumn(new SortColumn(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_NAME"), requestDetails.optBoolean("SORT_TYPE", true)));
            final DataObject dO = CommonUtil.getPersistence().get(query);

            // Delegations for all tenants are fetched once with their logins and roles, then
            // matched per tenant below instead of queried for each row.
            final SelectQuery techQuery = new SelectQueryImpl(Table.getTable("O365DelegatedVTenants"));
            techQuery.addJoin(new Join("O365DelegatedVTenants", "AaaLogin", new String[] { "USER_ID" }, new String[] { "USER_ID" }, Join.INNER_JOIN));
            techQuery.addJoin(new Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, Join.LEFT_JOIN));
            techQuery.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] {"ACCOUNT_ID" }, Join.LEFT_JOIN));
            techQuery.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] {"ROLE_ID" }, Join.LEFT_JOIN));
            techQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Logins with the PRODUCT_USER role are kept only when their domain is
            // O365_AUTHENTICATION; logins with any other role are kept whatever their domain.
            Criteria productCriteria = new Criteria(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.EQUAL).and(Column.getColumn("AaaLogin", "DOMAINNAME"), AuthConstants.O365_AUTHENTICATION, QueryConstants.EQUAL);
            productCriteria = productCriteria.or(Column.getColumn("AaaRole", "NAME"), "PRODUCT_USER", QueryConstants.NOT_EQUAL);
            techQuery.setCriteria(productCriteria);
            final DataObject techDO= CommonUtil.getPersistence().get(techQuery);

            JSONArray tenantArray = null;
            if (!dO.isEmpty()) {
                tenantArray = new JSONArray();
                Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
                while (itr.hasNext()) {
                    final Row row = itr.next();
                    final JSONObject object = new JSONObject();
                    object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
                    // The default tenant is recognized by its stored resource-key name and flagged
                    // IS_DEFAULT; other tenants carry no such key.
                    if(row.get("VIRTUAL_TENANT_NAME").toString().equalsIgnoreCase("o365.delegation.vtenant.default_name")){
                        object.put("IS_DEFAULT", true);
                    }
                    object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("DESCRIPTION", row.get("DESCRIPTION"));
                    object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                    object.put("REPORT_NAME", row.get("REPORT_NAME"));
                    // A tenant without an account shows the localized all-accounts text in place
                    // of an account name.
                    if (row.get("O365_ACCOUNT_ID") != null) {
                        object.put("O365_TENANT_NAME",
                        Office365Handler.getAccountsCache((Long) row.get("O365_ACCOUNT_ID")).optString("O365_ACCOUNT", null));
                    }
                    else {
                        object.put("O365_TENANT_NAME", rb.getString("o365.admin.technicians.delegated_object.all_accounts"));
                    }
                    object.put("PRECEDENCE", row.get("PRECEDENCE"));
                    object.put("IS_ENABLED", row.get("IS_ENABLED"));
                    object.put("CUSTOM_CRITERIA", row.get("CUSTOM_CRITERIA"));
                    //fetching associated technicians details
                    final HashSet<String> userName = new HashSet<>();
                    // Technician names go into a set, so a login listed twice appears once;
                    // O365-authenticated logins show their plain NAME, others NAME@DOMAINNAME.
                    if(!techDO.isEmpty()){
                        Iterator<Row>techRows = techDO.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), row.get("VIRTUAL_TENANT_ID"), QueryConstants.EQUAL));
                        while(techRows.hasNext()){
                            Long techUserId = (Long) techRows.next().get("USER_ID");
                            Row techUserRow = techDO.getRow("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), techUserId, QueryConstants.EQUAL));
                            if (techUserRow != null) {
                                final String domainName = (String) techUserRow.get("DOMAINNAME");
                                if (domainName.equalsIgnoreCase(AuthConstants.O365_AUTHENTICATION)) {
                                    userName.add((String) techUserRow.get("NAME"));
                                }
                                else {
                                    userName.add((String) techUserRow.get("NAME") + "@" + domainName);
                                }
                            }
                        }
                    }
                    object.put("ASSOCIATED_TECHNICIANS", new JSONArray(userName) );
                    tenantArray.put(object);
                    // endCount counts rows on this page, so END_COUNT is the page offset plus that
                    // count: 50 + 1 = 51 on the last page of 51 tenants.
                    endCount++;
                }
            }
            final JSONObject navigation = new JSONObject();
            // With no tenants both START_COUNT and END_COUNT report 0.
            navigation.put("START_COUNT", ((totalCount) < 1) ? 0 : startCount);
            navigation.put("END_COUNT", ((totalCount) < 1) ? 0 : (((recPerPage * pageNav) - recPerPage) + endCount));
            navigation.put("TOTAL_COUNT", totalCount);
            navigation.put("RECORDS_PER_PAGE", recPerPage);
            navigation.put("PAGE_NAVIGATION", pageNav);
            vTenants.put("NAVIGATION", navigation);
            // When no row matched, tenantArray is still null here, and org.json drops a key put
            // with a null value, so VIRTUAL_TENANTS is then missing from the response.
            vTenants.put("VIRTUAL_TENANTS", tenantArray);
            vTenants.put("ACCOUNTS", delegatedAccounts);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error in fetching vtenant", e);
        }
        return vTenants;
    }


    /**
     * deletes the virtual tenant
     * @param vTenantId
     * @throws Exception
     */
    public static void deleteVTenants(Long vTenantId) throws Exception {
        // Deletion needs the same permission as editing, and is refused while any technician is
        // delegated to the tenant.
        isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
        final DataObject techDO= CommonUtil.getPersistence().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        if(!techDO.isEmpty()) {
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_delete_failed");
        }
        try {
            final DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!dO.isEmpty()) {
                // The audit entry is built from the row before it is deleted; an unknown id does
                // nothing and raises no error.
                final Row row = dO.getRow(O365_VTENANT_DETAILS);
                final JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) row.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                activity.put("ACTIVITY_TYPE_ID", HDTAuditHandler.DELETE_ACTIVITY);
                dO.deleteRow(row);
                CommonUtil.getPersistence().update(dO);
                HDTAuditHandler.updateHDDAudit(activity, false);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
            throw new Exception("o365.admin.virtual_tenants.delete_failed");
        }
    }

    /**
     * toggles the virtual tenant state and its assoicated users objects
     * @param vTenantId
     * @param isEnabled
     * @throws Exception
     */
    public static void toggleEnable(Long vTenantId, Boolean isEnabled) throws Exception {
        // Same permission and delegation checks as deletion: a tenant with delegated technicians
        // cannot be toggled.
        isPermissionAllowed(AuthUtil.getUserCredential().getUserId(), vTenantId);
        final DataObject techDO = CommonUtil.getPersistence().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
        if (!techDO.isEmpty()) {
            throw new Exception("o365.delegation.virtual_tenants.associate_vt_modify_failed");
        }
        try {
            final DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!dO.isEmpty()) {
                final Row row = dO.getRow(O365_VTENANT_DETAILS);
                // isEnabled is the state before the toggle, so the stored value is its negation;
                // the audit records DISABLE when it was true and ENABLE when it was false.
                row.set("IS_ENABLED", !isEnabled);
                dO.updateRow(row);
                CommonUtil.getPersistence().update(dO);

                final JSONObject activity = new JSONObject();
                activity.put("TARGET", row.get("VIRTUAL_TENANT_NAME"));
                activity.put("O365_ACCOUNT_NAME", Office365Handler.getAccountsCache((Long) row.get("O365_ACCOUNT_ID")).get("O365_ACCOUNT"));
                activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
                activity.put("ACTIVITY_TYPE_ID", isEnabled ? HDTAuditHandler.DISABLE : HDTAuditHandler.ENABLE);
                HDTAuditHandler.updateHDDAudit(activity, false);
            }

            // After enabling, membership is rebuilt on a new thread so this call returns at once;
            // that thread waits on the shared lock. Disabling leaves the materialized rows in
            // place.
            if(!isEnabled){
                logger.log(Level.INFO,"Going to update vtenant users");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        VirtualTenantsHandler.updateVTenantUsersForVT(vTenantId);
                    }
                }).start();
            }

            // Authorization objects of technicians delegated to this tenant are rebuilt through
            // updateAuthObject.
            updateAuthObject(vTenantId);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
            throw new Exception("o365.admin.virtual_tenants.update_failed");
        }
    }

    /**
     * Returns every tenant of every account, in the same shape as the account overload.
     */
    public static JSONArray getAllVTenants() {
        return getAllVTenants(null);
    }

    /**
     * Returns tenants, optionally of one account, sorted by PRECEDENCE, each with id and name also
     * under SERVER_VALUE and CLIENT_VALUE for selection lists; an error returns what was gathered
     * so far.
     */
    public static JSONArray getAllVTenants(Long accountId) {
        final JSONArray vTenantArray = new JSONArray();
        try {
            DataObject dO = CommonUtil.getPersistence().get(O365_VTENANT_DETAILS, accountId != null ? new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accountId, QueryConstants.EQUAL) : (Criteria) null);
            dO.sortRows(O365_VTENANT_DETAILS, new SortColumn[] { new SortColumn(new Column(O365_VTENANT_DETAILS, "PRECEDENCE"), true) });
            if (!dO.isEmpty()) {
                Iterator<Row> itr = dO.getRows(O365_VTENANT_DETAILS);
                while (itr.hasNext()) {
                    final Row row = itr.next();
                    final JSONObject object = new JSONObject();
                    object.put("VIRTUAL_TENANT_ID", row.get("VIRTUAL_TENANT_ID"));
                    object.put("SERVER_VALUE", row.get("VIRTUAL_TENANT_ID"));
                    object.put("VIRTUAL_TENANT_NAME", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("CLIENT_VALUE", row.get("VIRTUAL_TENANT_NAME"));
                    object.put("O365_ACCOUNT_ID", row.get("O365_ACCOUNT_ID"));
                    object.put("PRECEDENCE", row.get("PRECEDENCE"));
                    vTenantArray.put(object);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error in fetch all vtenants", e);
        }
        return vTenantArray;
    }

    /**
     * Returns the list of columns associated template view for the provided report Id ad user Id
     * @param reportId
     * @param userId
     * @return
     */
    public static JSONArray getColumnParams(Long reportId, Long userId) {
        // Lists the report's non-hidden columns with localized display names and COLUMN_TYPE as
        // text; an error leaves the array as filled so far.
        final ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle(userId);
        final JSONArray cols = new JSONArray();
        try {
            final Criteria reportColumnsCriteria = new Criteria(Column.getColumn("O365ReportColumnDetails", "REPORT_ID"), reportId, QueryConstants.EQUAL);
            final DataObject columns = CommonUtil.getPersistence().get("O365ReportColumnDetails", reportColumnsCriteria);
            if (!columns.isEmpty()) {
                Iterator iterator = columns.getRows("O365ReportColumnDetails");
                while (iterator.hasNext()) {
                    final Row row = (Row) iterator.next();
                    final JSONObject columnParams = new JSONObject();
                    // IS_HIDDEN is unboxed here, so each column row must carry a value for it.
                    if (!(Boolean) row.get("IS_HIDDEN")) {
                        columnParams.put("COLUMN_ID", row.get("COLUMN_ID"));
                        columnParams.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
                        columnParams.put("COLUMN_NAME", row.get("RESULT_COLUMN_NAME"));
                        columnParams.put("COLUMN_DISPLAY_NAME", rb.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                        columnParams.put("TABLE_NAME", row.get("RESULT_TABLE_NAME"));
                        columnParams.put("MANDATORY", row.get("IS_MANDATORY"));
                        columnParams.put("VISIBLE", row.get("IS_VISIBLE"));
                        columnParams.put("INDEX", row.get("COLUMN_INDEX"));
                        columnParams.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                        columnParams.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE").toString());
                        cols.put(columnParams);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Error in fetch column details", e);
        }
        return cols;
    }

    /**
     * Ignores accId and always names the users-based report, so every tenant without REPORT_NAME
     * is rebuilt from O365Users left-joined with mailboxes.
     */
    public static String getReportName(Long accId) {
        return "CUSTOM_ALL_USERS_VT";
    }

    /**
     * Update authorization data for the technicians associated with given vtenant
     * @param vTenantId
     */
    public static void updateAuthObject(Long vTenantId) {
        // Each technician delegated to the tenant gets their HDTAuthObject rebuilt; errors are
        // only logged.
        try{
            final DataObject techDO= CommonUtil.getPersistence().get("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL));
            if (!techDO.isEmpty()) {
                Iterator<Row> techRows = techDO.getRows("O365DelegatedVTenants");
                while (techRows.hasNext()) {
                    Long techUserId = (Long) techRows.next().get("USER_ID");
                    HDTAuthObject.reinitHDTAuthObject(techUserId);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
    }
    
    /**
     * returns whether the given vTenantId uses Groups as one of its filters
     * @param vTenant
     * @return
     */
    public static Boolean isGroupVTenant(Long vTenant) {
        // Counts the tenant's group rows; any count above zero means groups take part in its
        // filters. Errors return false.
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
            selectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID", "DISTINCT_COUNT").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenant, QueryConstants.EQUAL));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            Long count = 0L;
            // The aggregate yields one row, read by position; if no row comes back the count stays
            // 0.
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }
            return count > 0;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return false;
    }

    /**
     * returns whether one of the given vtenantIds uses Groups as one of its filters
     * @param vTenants
     * @return
     */
    public static Boolean isGroupVTenant(HashSet<Long> vTenants) {
        // Same count over a set of tenants: true when any of them has a group row.
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
            selectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID", "DISTINCT_COUNT").count());
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenants.toArray(), QueryConstants.IN));
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            Long count = 0L;
            while (dataSet.next()) {
                count = dataSet.getAsLong(1);
            }
            return count > 0;
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception :", e);
        }
        finally {
            DBUtil.safeClose(connection, dataSet);
        }
        return false;
    }
    
    /**
     * returns List of vtenant Ids which includes the given UPN
     * @param upn
     * @return
     */
    public static List<Long> getVTenantsForUser(String upn) {
        // Finds tenants whose materialized users include the UPN, which this class stores
        // lowercased; an error returns the ids collected so far.
        final List<Long> vTenantIds = new ArrayList<>();
        try {
            final DataObject dObj = CommonUtil.getPersistence().get("O365VTenantsUsers", new Criteria(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"), upn, QueryConstants.EQUAL, false));
            if (!dObj.isEmpty()) {
                Iterator iterator = dObj.getRows("O365VTenantsUsers");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    vTenantIds.add((Long) row.get("VIRTUAL_TENANT_ID"));
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return vTenantIds;
    }
    
    /**
     * returns Criteria for the given column including users present in the given vTenants Id
     * @param vTenant
     * @param column
     * @return
     */
    public static Criteria getVTUserCriteria(HashSet vTenant, Column column) {
        // Builds column IN (UPNs of the given tenants) as a subquery, so membership is resolved by
        // the database when the caller's query runs; null on error.
        Criteria criteria = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsUsers"));
            query.addSelectColumn(Column.getColumn("O365VTenantsUsers", "USER_PRINCIPAL_NAME"));
            query.setCriteria(new Criteria(Column.getColumn("O365VTenantsUsers", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN));
            DerivedColumn dc = new DerivedColumn("USER_PRINCIPAL_NAME", query);
            criteria = new Criteria(column, dc, QueryConstants.IN, false);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }
    
    /**
     * returns criteria for the given column with groups and include groups information of the provided vTenants
     * @param vTenant
     * @param column
     * @return
     */
    public static Criteria getVTGroupCriteria(HashSet<Long> vTenant, Column column) {
        Criteria criteria = null;
        try {
            // No criteria is produced when the set holds -1 or none of the tenants has group rows,
            // leaving the caller's query unrestricted by groups.
            if (!vTenant.contains(-1L) && isGroupVTenant(vTenant)) {
                Column countColumn = new Column("O365VTenantsGroups", "GROUP_ID", "GROUP_COUNT").count();
                SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
                query.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("O365VTenantsGroups", "IS_INCLUDED"), true, QueryConstants.EQUAL)));
                // The clone is taken before GROUP_ID is added, so the count subquery selects only
                // the count of included groups.
                SelectQuery clonedQuery = (SelectQuery) query.clone();
                clonedQuery.addSelectColumn(countColumn);

                DerivedColumn includedGroupsCount = new DerivedColumn("GROUP_IDS", clonedQuery);

                query.addSelectColumn(Column.getColumn("O365VTenantsGroups", "GROUP_ID"));
                DerivedColumn dc = new DerivedColumn("GROUP_ID", query);
                Criteria inCriteria = new Criteria(column, dc, QueryConstants.IN, true);
                // The OR lets every value through the include test when the tenants have no
                // included groups, so only the exclusion then restricts.
                inCriteria = inCriteria.or(new Criteria(includedGroupsCount, 0, QueryConstants.EQUAL));

                SelectQuery neglectQuery = new SelectQueryImpl(Table.getTable("O365VTenantsGroups"));
                neglectQuery.setCriteria(new Criteria(Column.getColumn("O365VTenantsGroups", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN).and(new Criteria(Column.getColumn("O365VTenantsGroups", "IS_INCLUDED"), false, QueryConstants.EQUAL)));
                neglectQuery.addSelectColumn(Column.getColumn("O365VTenantsGroups", "GROUP_ID"));
                dc = new DerivedColumn("GROUP_ID", neglectQuery);
                // The excluded-groups subquery is compared with operator 9, and that part is ANDed
                // with the include part.
                Criteria notInCriteria = new Criteria(column, dc, 9, false);

                criteria = DBUtil.andCriteria(inCriteria, notInCriteria);
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception  ", e);
        }
        return criteria;
    }
    
    /**
     * returns criteria for the given column which includes the domain information of the provided vTenants
     * @param vTenant
     * @param column
     * @return
     */
    public static Criteria getVTDomainCriteria(HashSet vTenant, Column column) {
        // Builds column IN (distinct domain names of the given tenants) as a subquery; null on
        // error.
        Criteria criteria = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("O365VTenantsDomains"));
            query.addSelectColumn(Column.getColumn("O365VTenantsDomains", "DOMAIN_NAME").distinct());
            query.setCriteria(new Criteria(Column.getColumn("O365VTenantsDomains", "VIRTUAL_TENANT_ID"), vTenant.toArray(), QueryConstants.IN));
            DerivedColumn dc = new DerivedColumn("DOMAIN_NAME", query);
            criteria = new Criteria(column, dc, QueryConstants.IN, true);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }
    
    /**
     * returns whether virtual tenants feature is supported
     * @return
     */
    public static Boolean isVirtualTenantSupported() {
        try {
            if (is_vt_supported != null) {
                // The cached product parameter is combined with a fresh license check on every
                // call, so a license change takes effect without resetting the cache.
                return is_vt_supported && LicenseManager.getInstance().moduleVsMenu.containsKey("DELEGATION") && LicenseManager.getInstance().moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANTS");
            }
            // The flag is set to false before reading, so a missing license menu, an absent
            // parameter or an error part way through caches false; only a parameter reading true,
            // in any letter case, enables the feature.
            is_vt_supported = false;
            if (LicenseManager.getInstance().moduleVsMenu.containsKey("DELEGATION") && LicenseManager.getInstance().moduleVsMenu.get("DELEGATION").contains("VIRTUAL_TENANTS")) {
                String isEnabled = CommonUtil.getProductParamValue("VIRTUAL_TENANT_ENABLED");
                if (isEnabled != null) {
                    is_vt_supported = Boolean.valueOf(isEnabled);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception  ", e);
        }
        return is_vt_supported;
    }
    
    /**
     * toggles Virtual Tenant
     */
    public static void toggleVTenants(Boolean isEnable) {
        try {
            // The setting is saved as the Boolean's text, then the cache is cleared so the next
            // check rereads it.
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "VIRTUAL_TENANT_ENABLED", isEnable.toString());
            is_vt_supported = null; // resets the cache
            // Enabling converts existing domain delegations into tenants and clears authorization
            // objects; disabling skips both and only records the audit entry.
            if (isEnable) {
                updateExistingDelegation();
                HDTAuthObject.clearAuthObject();
            }
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            final JSONObject activity = new JSONObject();
            activity.put("CATEGORY_ID", HDTAuditHandler.ACTIVITY_VIRTUAL_TENANT);
            activity.put("TARGET", rb.getString("o365.common.text.product_short_name"));
            activity.put("ACTIVITY_TYPE_ID", isEnable ? HDTAuditHandler.ENABLE : HDTAuditHandler.DISABLE);
            HDTAuditHandler.updateHDDAudit(activity, false);
        } catch (Exception e) {
            logger.log(Level.INFO,"Exception "+e);
        }
    }
    
    /**
     * changes the precedence order of vtenants based on the given inputs
     * @param vtenantVsPrecedenceOrder
     * @param accId
     */
    public static void updateVTenantsPrecedence(JSONObject vtenantVsPrecedenceOrder, Long accId) {
        try {
            // Only tenants of accId whose id, as text, is a key of the input get a new PRECEDENCE;
            // the others keep theirs. Example: {"12": 1, "15": 2} sets tenant 12 to 1 and tenant
            // 15 to 2.
            DataObject dataObject = CommonUtil.getPersistenceLite().get(O365_VTENANT_DETAILS, new Criteria(Column.getColumn(O365_VTENANT_DETAILS, "O365_ACCOUNT_ID"), accId, QueryConstants.EQUAL));
            Iterator itr = dataObject.getRows(O365_VTENANT_DETAILS);
            while (itr.hasNext()) {
                final Row r = (Row) itr.next();
                String vTenantId = r.get("VIRTUAL_TENANT_ID").toString();
                if (vtenantVsPrecedenceOrder.has(vTenantId)) {
                    r.set("PRECEDENCE", vtenantVsPrecedenceOrder.getLong(vTenantId));
                    dataObject.updateRow(r);
                }
            }
            CommonUtil.getPersistenceLite().update(dataObject);
        }
        catch (Exception e) {
            logger.log(Level.INFO, "Exception ", e);
        }
    }
    
    /**
     * Resets Cache objects
     */
    public static void resetVTSupport() {
        // Clears only the feature flag cache; the cached default tenant id is kept.
        is_vt_supported = null;
    }
    
    
    /**
     * updates existing domains to virtual tenant
     */
    private static void updateExistingDelegation() {
        // Converts technicians' per-domain delegations into tenants: one tenant per technician and
        // grouping key, filtering users by the delegated domains, then deletes all domain
        // delegation rows.
        try {
            final HashBasedTable<Long, String, HashSet<String>> userDomains = HashBasedTable.create();
            final DataObject domainDO = CommonUtil.getPersistence().get("O365Domains", (Criteria) null);
            final DataObject delagtedDO = CommonUtil.getPersistence().get("ADSTechnicianDelegatedObjects", new Criteria(Column.getColumn("ADSTechnicianDelegatedObjects", "OBJECT_TYPE"), "DOMAINS", QueryConstants.EQUAL, false));
            final DataObject vTenantDO = CommonUtil.getPersistence().get("O365DelegatedVTenants", (Criteria) null);
            if (!delagtedDO.isEmpty()) {
                Iterator<Row> rows = delagtedDO.getRows("ADSTechnicianDelegatedObjects");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    Long userId = (Long) row.get("USER_ID");
                    String account = (String) row.get("DOMAIN_NAME");
                    String domain = (String) row.get("OBJECT_VALUE");
                    // Rows are grouped by user and their DOMAIN_NAME value, each cell collecting
                    // OBJECT_VALUE entries; user 5 with d1 and d2 under key A and d3 under key B
                    // gives two cells and so two tenants.
                    if (userDomains.contains(userId, account)) {
                        userDomains.get(userId, account).add(domain);
                    }
                    else {
                        userDomains.put(userId, account, new HashSet<String>());
                        userDomains.get(userId, account).add(domain);
                    }
                }
            }

            // Generated names run Delegated Domains 1, 2 and so on, numbered in cell iteration
            // order.
            String vTenantName = "Delegated Domains ";
            int i = 1;

            for (com.google.common.collect.Table.Cell<Long, String, HashSet<String>> cell : userDomains.cellSet()) {
                Long userId = cell.getRowKey();
                String account = cell.getColumnKey();
                // The account id comes from the O365Domains row whose DOMAIN_NAME equals the
                // grouping key; no match makes this throw and ends the conversion before any
                // delegation rows are deleted.
                Long accId = (Long) domainDO.getRow("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), account, QueryConstants.EQUAL, false)).get("O365_ACCOUNT_ID");
                JSONArray filterArray = new JSONArray();
                // The delegated domains become SERVER_VALUE and CLIENT_VALUE pairs of domain id
                // and name, the shape stored for in-query filters.
                Iterator<Row> iterator = domainDO.getRows("O365Domains", new Criteria(Column.getColumn("O365Domains", "DOMAIN_NAME"), cell.getValue().toArray(), QueryConstants.IN, false));
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    JSONObject object = new JSONObject();
                    object.put("SERVER_VALUE", row.get("O365_DOMAIN_ID").toString());
                    object.put("CLIENT_VALUE", row.get("DOMAIN_NAME"));
                    filterArray.put(object);
                }
                WritableDataObject newDO = new WritableDataObject();

                Row row = new Row(O365_VTENANT_DETAILS);
                row.set("VIRTUAL_TENANT_NAME", vTenantName + (i++));
                row.set("O365_ACCOUNT_ID", accId);
                row.set("PRECEDENCE", 1);
                row.set("REPORT_NAME", "CUSTOM_ALL_USERS_VT");
                row.set("DESCRIPTION", "o365.delegation.vtenant.domain_delegation_default_desc");
                newDO.addRow(row);
                // The tenant row is added on its own first so its id is available for the filter
                // row and the delegations.
                CommonUtil.getPersistenceLite().add(newDO);
                Long vTenantId = (Long) row.get("VIRTUAL_TENANT_ID");

                final Row filterRow = new Row(VTENANT_FILTER_DETAILS);
                filterRow.set("VIRTUAL_TENANT_ID", vTenantId);
                filterRow.set("TABLE_NAME", "O365Users");
                filterRow.set("COLUMN_NAME", "O365_DOMAIN_ID");
                // The filter is stored already encoded, with FILTER_VALUE as JSON text,
                // QUERY_CONSTANT 8, COLUMN_TYPE 2501 and FILTER_CONDITION 0, in the form
                // addUpdateVTenants writes for in-query filters.
                filterRow.set("COLUMN_TYPE", "2501");
                filterRow.set("FILTER_VALUE", filterArray.toString());
                filterRow.set("QUERY_CONSTANT", 8);
                filterRow.set("FILTER_CONDITION", 0);
                filterRow.set("INDEX", 1);
                newDO.addRow(filterRow);

                // A matching filter JSON is handed to the rebuild directly, carrying
                // SELECTED_OBJECTS in decoded form.
                JSONObject filterObj = new JSONObject();
                filterObj.put("VIRTUAL_TENANT_ID", vTenantId);
                filterObj.put("TABLE_NAME", "O365Users");
                filterObj.put("COLUMN_NAME", "O365_DOMAIN_ID");
                filterObj.put("COLUMN_TYPE", "2501");
                filterObj.put("FILTER_VALUE", filterArray.toString());
                filterObj.put("SELECTED_OBJECTS", filterArray);
                filterObj.put("QUERY_CONSTANT", 8);
                filterObj.put("FILTER_CONDITION", 0);
                filterObj.put("INDEX", 1);

                // The technician's delegations whose DELEGATED_TENANT equals the grouping key are
                // repointed to the new tenant.
                Iterator<Row> roleRows = vTenantDO.getRows("O365DelegatedVTenants", new Criteria(Column.getColumn("O365DelegatedVTenants", "USER_ID"), userId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("O365DelegatedVTenants", "DELEGATED_TENANT"), account, QueryConstants.EQUAL, false)));
                while (roleRows.hasNext()) {
                    Row oldRow = roleRows.next();
                    oldRow.set("VIRTUAL_TENANT_ID", vTenantId);
                    vTenantDO.updateRow(oldRow);
                }
                CommonUtil.getPersistence().update(newDO);
                CommonUtil.getPersistence().update(vTenantDO);
                // Membership is built right away from the single domain filter, with no custom
                // pattern.
                updateVTenantUsers(vTenantId, accId, "CUSTOM_ALL_USERS_VT", new JSONArray().put(filterObj), null);
            }
            // All domain delegation rows are deleted only after every cell has been processed.
            delagtedDO.deleteRows("ADSTechnicianDelegatedObjects",(Criteria)null);
            CommonUtil.getPersistence().update(delagtedDO);
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
    }
    
    /**
     * returns user ids of technicians associated with given vTenantId
     * @param vTenantId
     * @return
     * @throws Exception
     */
    public static List<Long> getAssociatedUserIds(Long vTenantId) throws Exception {
        // Returns user ids of technicians delegated to the tenant; errors return what was
        // collected so far.
        List<Long> userIds = new ArrayList<>();
        try {
            Criteria c = new Criteria(Column.getColumn("O365DelegatedVTenants", "VIRTUAL_TENANT_ID"), vTenantId, QueryConstants.EQUAL);
            DataObject dObj = CommonUtil.getPersistence().get("O365DelegatedVTenants", c);
            if (!dObj.isEmpty()) {
                Iterator itr = dObj.getRows("O365DelegatedVTenants");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    userIds.add((Long) row.get("USER_ID"));
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return userIds;
    }

}
