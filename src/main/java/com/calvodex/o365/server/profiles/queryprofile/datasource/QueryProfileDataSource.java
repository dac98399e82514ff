/*
 * Turns a profile query into a data source. readObjects points the query at its first 1000-row
 * window and hands it to a QueryProfileSourceReader, which pages through the results.
 */
package com.calvodex.o365.server.profiles.queryprofile.datasource;

import com.calvodex.o365.server.dataprocessor.datasource.DataSource;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.profiles.queryprofile.ProfileQuery;
import com.calvodex.o365.server.rules.Operator;

import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryProfileDataSource extends DataSource {

    private ProfileQuery profileQuery;
    private static Logger logger = Logger.getLogger("O365Logger");

    public QueryProfileDataSource(ProfileQuery profileQuery,String sourceName) {
        super(sourceName,1,profileQuery.getOperations());
        this.profileQuery = profileQuery;
    }

    public DataSourceReader readObjects() {
        // The range has to be set before the reader is built, because the reader's constructor
        // runs the query at once. Each call to readObjects therefore starts again from row 0.
        profileQuery.setRange(0,1000);
        profileQuery.setPageOperation(Operator.NEXT);
        DataSourceReader reader = new QueryProfileSourceReader(profileQuery);
        logger.log(Level.FINEST,"Data Source Query :: "+profileQuery.toString());
        return reader;
    }
}
