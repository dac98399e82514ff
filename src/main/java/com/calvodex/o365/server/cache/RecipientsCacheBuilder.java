package com.calvodex.o365.server.cache;

import com.adventnet.ds.query.DataSet;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;
import com.calvodex.o365.server.cache.objects.Recipient;

import java.util.List;

/**
 * Makes a Recipient of a row's fields, found in its IndexedDiskCache by each of its indexed
 * fields.
 */
class RecipientsCacheBuilder extends CacheFactory.Builder {

	RecipientsCacheBuilder(List<String> fields, List<String> indexedFields) {
		super(fields, indexedFields);
	}

	@Override
	protected AbstractCacheObject makeObject(DataSet ds, Cache cache) throws Exception {
		Recipient recipient = new Recipient();
		for (String field : fields) {
			recipient.put(field, ds.getAsString(field));
		}
		index((IndexedDiskCache) cache, recipient, (String) cache.put(recipient));
		return recipient;
	}

	/**
	 * Takes the row's fields into the recipient, which its new index values find from then on.
	 */
	@Override
	protected void modifyObject(DataSet ds, AbstractCacheObject object, Cache cache) throws Exception {
		IndexedDiskCache space = (IndexedDiskCache) cache;
		String key = null;
		for (String field : indexedFields) {
			if (object.get(field) != null) {
				key = key != null ? key : space.keyOf((String) object.get(field));
				space.removeIndex((String) object.get(field));
			}
		}
		for (String field : fields) {
			object.put(field, ds.getAsString(field));
		}
		space.replace(key, object);
		index(space, object, key);
	}

	private void index(IndexedDiskCache space, AbstractCacheObject recipient, String key) {
		for (String field : indexedFields) {
			if (recipient.get(field) != null) {
				space.index((String) recipient.get(field), key);
			}
		}
	}
}
