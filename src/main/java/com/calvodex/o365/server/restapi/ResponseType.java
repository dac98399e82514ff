/*
 * Maps the numeric response-type codes 1 to 6 to constants and back.
 */
package com.calvodex.o365.server.restapi;

import java.util.HashMap;
import java.util.Map;

public enum ResponseType
{
	JSONObject(1),
	JSONArray(2),
	CSV(3),
	IMAGE(4),
	MAIL(5),
	FILE(6);

	private static final Map<Integer, ResponseType> LOOKUP = new HashMap<Integer, ResponseType>();

	static
	{
		for(ResponseType responseType : ResponseType.values())
		{
			LOOKUP.put(responseType.getResponseType(), responseType);
		}
	}

	int type;

	ResponseType(int type)
	{
		this.type = type;
	}

	/**
	 * The lookup map holds only the six declared codes, so any other number returns null.
	 */
	public static ResponseType getReponseType(int responseType)
	{
		return LOOKUP.get(responseType);
	}

	public int getResponseType()
	{
		return type;
	}
}
