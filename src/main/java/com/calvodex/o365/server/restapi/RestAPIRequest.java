/*
 * Describes one REST call: its endpoint, URL template, HTTP method, expected response type,
 * headers, query and path-value maps, payload and an optional chained child request. URL
 * placeholders are filled in two ways. getUrl substitutes pathValues on each read and leaves the
 * stored URL alone, while updateURLPathByValue rewrites the stored URL of this request and of its
 * whole child chain. updatePathValues and updateQueryMap fill placeholders from a JSON row, which
 * is how a parent row drives its child request, and clone makes the copy used for each row.
 */
package com.calvodex.o365.server.restapi;

import com.google.gson.JsonObject;
import com.calvodex.o365.server.common.JSONTransformer;
import com.calvodex.o365.server.msrestapi.token.TokenCredentials;
import com.calvodex.o365.server.rules.Rule;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class RestAPIRequest
{
    public String getEndpoint()
    {
        return endpoint;
    }

    /**
     * The old endpoint text is also replaced everywhere inside the stored URL; for example,
     * endpoint hostA with URL hostA/v1/users becomes hostB/v1/users after setEndpoint("hostB").
     */
    public void setEndpoint(String endpoint)
    {
        this.url = this.url.replace(this.endpoint, endpoint);
        this.endpoint = endpoint;
    }

    String endpoint;

    public String getRawUrl()
    {
        return url;
    }

    /**
     * Each pathValues key is replaced as literal text, not as a pattern; for example,
     * /users/{id}/mail with {id}→42 gives /users/42/mail.
     */
    public String getUrl()
    {
        String modUrl = this.url;
        Iterator<String> it = pathValues.keySet().iterator();
        while( it.hasNext() )
        {
            String k = it.next();
            modUrl = modUrl.replace(k, pathValues.get(k));
        }
        return modUrl;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    String url;

    public RestMethod getType()
    {
        return type;
    }

    public void setType(RestMethod type)
    {
        this.type = type;
    }

    RestMethod type = RestMethod.GET;

    public ResponseType getResponseType()
    {
        return responseType;
    }

    public void setResponseType(ResponseType responseType)
    {
        this.responseType = responseType;
    }

    /**
     * A code with no matching constant leaves responseType null.
     */
    public void setResponseType(int responseType) { this.responseType = ResponseType.getReponseType(responseType); }


    ResponseType responseType = ResponseType.JSONArray;

    public Map<String, String> getHeadersMap()
    {
        return headersMap;
    }

    public void setHeadersMap(Map<String, String> headersMap)
    {
        this.headersMap = headersMap;
    }

    public void setHeader(String key, String value)
    {
        this.headersMap.put(key, value);
    }

    Map<String, String> headersMap = new HashMap<>();

    public Map<String, String> getQueryMap()
    {
        return queryMap;
    }

    /**
     * The query and path maps are copied when set, but the headers and attributes maps are stored
     * by reference, so they stay shared with the caller and with clones.
     */
    public void setQueryMap(Map<String, String> queryMap)
    {
        this.queryMap = new HashMap<>(queryMap);
    }

    public void setQuery(String key, String value)
    {
        this.queryMap.put(key, value);
    }

    Map<String, String> queryMap = new HashMap<>();

    public Map<String, String> getPathValues()
    {
        return pathValues;
    }

    public void setPathValues(Map<String, String> pathValues)
    {
        this.pathValues = new HashMap<>(pathValues);
    }

    public void setPathValue(String key, String value)
    {
        this.pathValues.put(key, value);
    }

    Map<String, String> pathValues = new HashMap<>();

    public JSONObject getProxy() {
        return proxy;
    }

    public void setProxy(JSONObject proxy)
    {
        this.proxy = proxy;
    }
    JSONObject proxy = null;

    public RestAPIService getRestApiService() {
        return restApiService;
    }

    public void setRestApiService(RestAPIService restApiService) {
        this.restApiService = restApiService;
    }

    RestAPIService restApiService = null;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    String name;

    public void removeQuery(String key)
    {
        queryMap.remove(key);
    }

    JsonObject payload = new JsonObject();

    public JsonObject getPayload()
    {
        return payload;
    }

    public void setPayload(JsonObject payload)
    {
        this.payload = payload;
    }

    RestAPIRequest childRequest = null;

    JSONTransformer jsonTransformer = null;

    Map<String, String> attributesMap =  new HashMap<>();

    private TokenCredentials tokenClass;

    private Integer relationShipType;

    /**
     * The URL is the plain joining of url and urlPath, with no separator added.
     */
    public RestAPIRequest(String endpoint, String url, String urlPath)
    {
        this.endpoint = endpoint;
        this.url = url + urlPath;
    }

    public RestAPIRequest(String endpoint, String url) {
         this.endpoint = endpoint;
         this.url = url;
    }

    /**
     * Uses the raw stored URL, so pathValues are not filled in here. restApiService must have been
     * set, and null is returned when the type matches no case.
     */
    public Call<ResponseBody> callRequest()
    {
        switch ( this.type ) {
            case GET:
                return restApiService.getRawjson(this.url, this.queryMap, this.headersMap);
            case POST:
                return restApiService.post(payload, this.url, this.queryMap, this.headersMap);
            case PUT:
                return restApiService.put(payload,this.url, this.queryMap, this.headersMap);
            case PATCH:
                return restApiService.patch(payload, this.url, this.queryMap, this.headersMap);
            case DELETE:
                return restApiService.delete(this.url, this.queryMap, this.headersMap);
        }
        return null;
    }

    @Override
    public RestAPIRequest clone()
    {
        // The clone stores this request's substituted URL, so placeholders already filled stay
        // fixed in the copy. The query map, path map and payload are copied; the headers,
        // attributes, child request, proxy, transformer, token class and rule are shared.
        RestAPIRequest cloned = new RestAPIRequest(this.getEndpoint(), this.getUrl());
        cloned.setQueryMap(this.getQueryMap());
        cloned.setHeadersMap(this.getHeadersMap());
        cloned.setPathValues(this.getPathValues());
        cloned.setResponseType(this.getResponseType());
        cloned.setType(this.getType());
        cloned.setName(this.getName());
        cloned.setProxy(this.getProxy());
        cloned.setAttributesMap(this.getAttributesMap());
        cloned.setChildRequest(this.getChildRequest());
        cloned.setJsonTransformer(this.getJsonTransformer());
        cloned.setTokenClass(this.getTokenClass());
        cloned.setRelationShipType(this.getRelationShipType());
        cloned.setRule(this.getRule());
        cloned.setPathName(this.getPathName());
        cloned.setPayload(this.getPayload().deepCopy());

        return cloned;
    }

    public void setChildRequest(RestAPIRequest childRequest)
    {
        this.childRequest = childRequest;
    }

    public RestAPIRequest getChildRequest()
    {
        return this.childRequest;
    }

    public void setAttributesMap(Map<String, String> attributesMap) {
        this.attributesMap = attributesMap;
    }

    public Map<String, String> getAttributesMap() {
        return attributesMap;
    }

    public void setAttributesMap(String key, String value) {
        this.attributesMap.put(key, value);
    }

    /**
     * attributesMap maps a URL placeholder to a field name in data. For example, {uid}→id with
     * data {"id":"7"} sets path value {uid}→7, and a missing field stores null.
     */
    public void updatePathValues(JSONObject data) throws JSONException
    {
        for(String path : attributesMap.keySet()) {
            setPathValue(path, data.optString(attributesMap.get(path), null));
        }
    }

    /**
     * Only the first %name% token in each query value is filled, from the data field of that name;
     * for example, userId eq '%id%' with id 9 gives userId eq '9'. Overwriting keys inside the
     * keySet loop is allowed because putting an existing key is not a structural change.
     */
    public void updateQueryMap(JSONObject data) throws JSONException
    {
        for(String query : queryMap.keySet()) {
            String value = queryMap.get(query);
            Pattern pattern = Pattern.compile("%(.*?)%");
            Matcher matcher = pattern.matcher(value);
            if(matcher.find()) {
                setQuery(query, value.replace('%'+matcher.group(1)+'%', data.optString(matcher.group(1), null)));
            }
        }
    }

    public void setJsonTransformer(JSONTransformer jsonTransformer){
        this.jsonTransformer = jsonTransformer;
    }

    public JSONTransformer getJsonTransformer() {
        return jsonTransformer;
    }

    public TokenCredentials getTokenClass() {
        return tokenClass;
    }

    public void setTokenClass(TokenCredentials tokenClass) {
        this.tokenClass = tokenClass;
    }


    private String pathName;

    public Integer getRelationShipType() {
        return relationShipType;
    }

    public void setRelationShipType(Integer relationShipType) {
        this.relationShipType = relationShipType;
    }

    private Rule rule = null;


    public Rule getRule() {
        return rule;
    }

    public void setRule(Rule rule) {
        this.rule = rule;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    /**
     * Needs a token class to be set, and passes this request's endpoint to it.
     */
    public String getToken() throws Exception {
        return getTokenClass().getToken(this.getEndpoint());
    }

    public void updateURLPathByValue(String macro, String value)
    {
        updateURLPathByValue(macro, value, true);
    }

    /**
     * Unlike pathValues, this changes the stored URL for good. When updateChildRequest is true it
     * also follows getChildRequest down the chain and edits each child's URL, and clones share
     * those children by reference.
     */
    public void updateURLPathByValue(String macro, String value, boolean updateChildRequest)
    {
        this.url = this.url.replace(macro, value);
        if(updateChildRequest) {
            RestAPIRequest childRequest = this.childRequest;
            while (childRequest != null) {
                childRequest.url = childRequest.url.replace(macro, value);
                childRequest = childRequest.getChildRequest();
            }
        }
    }
}
