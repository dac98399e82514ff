/*
 * Converts Exchange REST API row values for storage: it handles DATETIME itself and passes every
 * other type to the inherited DataHandler conversion.
 */
package com.calvodex.o365.server.db;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.logging.Level;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONObject;

 public class ExchangeRestAPIDataHandler extends DataHandler
    {

   public ExchangeRestAPIDataHandler(Long accountId, Boolean isElasticSearch){ 
	     super(accountId, isElasticSearch);
    }
    public ExchangeRestAPIDataHandler(Boolean isElasticSearch){ 
	     this(null, isElasticSearch);
     }
   /**
    * Expects seven fractional-second digits and an offset such as Z or +05:30; text in any other
    * shape fails to parse.
    */
   DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSXXXXX").withZone(ZoneId.of("UTC"));
    @Override
    public Object getDBCustomizedValues(String attribute, ColumnDataType columnDataType, JSONObject row, JSONObject cache )
    {
        Object dataValue = row.opt(attribute);
        Object data = null;
        try
        {
            // A missing value or JSON null returns null, except for O365_ACCOUNT_ID, which still
            // reaches the superclass with the missing value.
            if(dataValue == null || dataValue.equals(JSONObject.NULL)){
            	if(ColumnDataType.O365_ACCOUNT_ID != columnDataType){
            		return data;
            	}
            }
        	switch(columnDataType) {
	        	case DATETIME : 
		    		String dateString = (String)dataValue;
		    		if(dateString == null || dateString.isEmpty()) {
		    			return null;
		    		}
	        		if(NumberUtils.isNumber(dateString)){
	        			// Date given as epoch millis
			            Long timeLong = Long.parseLong(dateString);
			            // Negative epoch millis are clamped, so -5 becomes 0; the result is a Date
			            // for Elasticsearch and a Timestamp otherwise.
			            timeLong = timeLong>0 ? timeLong : 0;
			            return isElasticSearch? new Date(timeLong):new Timestamp(timeLong);
		        	}
	        		OffsetDateTime offsetDateTime = OffsetDateTime.parse(dateString, dateTimeFormatter);
	        	    return isElasticSearch? Date.from(offsetDateTime.toInstant()) : Timestamp.from(offsetDateTime.toInstant());
	        		default:
	        			data = super.getDBCustomizedValues(attribute, columnDataType, row, cache);
	        			break;
	        }
        } 
        catch(Exception e)
        {
            // Any failure, including a parse error, is logged and the method returns null, because
            // data is assigned only after the superclass call succeeds.
            LOGGER.log(Level.INFO, "RestAPIDatHandler : Exception while customizing data. ", e);
        }
        return data;
    }
}
