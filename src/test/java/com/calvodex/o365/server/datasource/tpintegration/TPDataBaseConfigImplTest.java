/*
 * Checks that the reader TPDataBaseConfigImpl returns for account 1 holds no rows for both an
 * empty configuration and null: hasNext is false, next gives an empty JSON object and nextAsMap
 * gives null.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.o365.server.datasource.DataSourceReader;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TPDataBaseConfigImplTest {

	@Test
	void theReaderHasNoRowsWithOrWithoutAConfiguration() throws Exception {
		for (JSONObject configuration : new JSONObject[]{new JSONObject(), null}) {
			DataSourceReader reader = new TPDataBaseConfigImpl(1L).getDataReader(configuration);
			assertFalse(reader.hasNext());
			assertEquals("{}", reader.next().toString());
			assertNull(reader.nextAsMap());
			reader.close();
		}
	}
}
