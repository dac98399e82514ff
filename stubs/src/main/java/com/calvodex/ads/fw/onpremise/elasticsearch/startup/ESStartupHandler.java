// Stand-in for the maker's framework class, written from its callers: the search index's default
// indexer, which queues documents by index and id and sends them to the node as _bulk requests
// in batches, one batch at a time.
package com.calvodex.ads.fw.onpremise.elasticsearch.startup;

import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class ESStartupHandler {

	public static final ESIndexer esIndexer = new ESIndexer();

	public static class ESIndexer {

		static final int BATCH_SIZE = 1000;
		private final ExecutorService sender = Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "ESIndexer");
			thread.setDaemon(true);
			return thread;
		});
		private final List<Future<?>> sent = new ArrayList<>();
		private StringBuilder batch = new StringBuilder();
		private int count;

		/**
		 * Queues the document: it replaces the fields it holds of the document of that id (made
		 * when there is none), or, without an id, is a new document.
		 */
		public synchronized void add(String index, Object id, JSONObject document) {
			if (id == null) {
				batch.append(new JSONObject().put("index", new JSONObject().put("_index", index))).append('\n').append(document).append('\n');
			} else {
				batch.append(new JSONObject().put("update", new JSONObject().put("_index", index).put("_id", id.toString()))).append('\n')
						.append(new JSONObject().put("doc", document).put("doc_as_upsert", true)).append('\n');
			}
			if (++count >= BATCH_SIZE) {
				flush();
			}
		}

		/**
		 * Sends what is queued.
		 */
		public synchronized void flush() {
			if (count > 0) {
				String body = batch.toString();
				sent.add(sender.submit(() -> {
					JSONObject answer = ESHandler.request("POST", "/_bulk", body);
					if (answer.optBoolean("errors")) {
						throw new Exception("Documents not indexed: " + answer.getJSONArray("items"));
					}
					return null;
				}));
				batch = new StringBuilder();
				count = 0;
			}
		}

		/**
		 * Waits until every batch sent before the call has been indexed, also those another caller
		 * waits for; throws the first failure.
		 */
		public void waitForCompletion() throws Exception {
			List<Future<?>> batches;
			synchronized (this) {
				batches = new ArrayList<>(sent);
			}
			try {
				for (Future<?> future : batches) {
					future.get();
				}
			} finally {
				synchronized (this) {
					sent.removeAll(batches);
				}
			}
		}

		/**
		 * Makes what was indexed searchable; an index not made yet is passed over.
		 */
		public void refreshIndices(String[] indices) throws Exception {
			ESHandler.request("POST", "/" + String.join(",", indices) + "/_refresh?ignore_unavailable=true", null);
		}
	}
}
