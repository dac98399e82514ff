// Stand-in for the maker's framework class, written from its callers: the check that the search
// node can take writes.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import org.json.JSONObject;

public class ESStarter {

	/**
	 * Throws when the node does not answer or an index carries a write block.
	 */
	public static void checkForElasticSearchLock() throws Exception {
		JSONObject indices = ESHandler.request("GET", "/_all/_settings/index.blocks.*?flat_settings=true", null);
		for (String index : indices.keySet()) {
			JSONObject blocks = indices.getJSONObject(index).getJSONObject("settings");
			for (String block : new String[]{"index.blocks.write", "index.blocks.read_only", "index.blocks.read_only_allow_delete"}) {
				if (blocks.optBoolean(block)) {
					throw new Exception("The search index " + index + " is locked (" + block + ")");
				}
			}
		}
	}
}
