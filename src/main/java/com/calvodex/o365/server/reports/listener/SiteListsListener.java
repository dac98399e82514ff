package com.calvodex.o365.server.reports.listener;

import org.json.JSONObject;

/**
 * ALL_LISTS: each site of the sites report (its data source) is stored with the site it is a
 * subsite of (PARENT_SITE_ID), then its lists and document libraries.
 */
public class SiteListsListener extends DBSourceRestAPIListener {

    /**
     * A list's row is merged onto its site's, so it would carry the site's parent too; only a
     * site's own row names one, which is what the site counts (SITE_COUNT) count.
     */
    @Override
    public void updateData(JSONObject data) {
        if (data.has("list")) {
            data.remove("PARENT_SITE_ID");
        }
        super.updateData(data);
    }
}
