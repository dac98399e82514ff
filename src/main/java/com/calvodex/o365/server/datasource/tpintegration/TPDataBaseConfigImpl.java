/*
 * Configuration for this data source that always returns a new TPDataBaseReader, ignoring the JSON
 * configuration it is given; the config id goes to the superclass.
 */
package com.calvodex.o365.server.datasource.tpintegration;

import com.calvodex.o365.server.datasource.DataSourceConfigImpl;

import org.json.JSONObject;

public class TPDataBaseConfigImpl extends DataSourceConfigImpl {
    
    TPDataBaseConfigImpl(Long configId){
        super(configId);
    }

    @Override
    public TPDataBaseReader getDataReader(JSONObject configuration) throws Exception {
        return new TPDataBaseReader();
    }
    
}
