/*
 * Builds cache spaces from a database query. A named factory is first configured through chained
 * protected setters, and then build runs the query. build gets an existing space or makes a new
 * one, marks it as building and registers it. It then passes each row to the Builder, which
 * creates or updates cache objects, and finally marks the space readable. makeNewCacheSpace maps a
 * cache type to its concrete class.
 */
package com.calvodex.o365.server.cache;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.calvodex.o365.server.cache.objects.AbstractCacheObject;

import java.sql.Connection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CacheFactory{

    private static Logger logger = Logger.getLogger("O365Logger");

    private String name;//name of the cache space
    private String keyField;
    private SelectQuery query = null;//query for cache population
    private Builder builder = null;//builder methods


    /**
     * When true and a space with this name already exists, build destroys it and starts empty;
     * otherwise it reuses the existing space.
     */
    private boolean hardBuild  = false;

    /**
     * Chooses the class for a newly made space; cacheTypeDetail below looks up an existing
     * provider and decides whether rows are loaded.
     */
    private CacheUtil.CacheType cacheType;
    private CacheUtil.CacheType cacheTypeDetail;
    private CacheSpace.CacheConfiguration cacheConfiguration;


    public CacheFactory(String cacheName) {
        this.name = cacheName;
    }

    /**
     * A null configuration is replaced by the default of 100 entries in heap and 1024 MB. Only
     * INDEXED_DISK_CACHESPACE produces a space; any other type returns null.
     */
    public static CacheSpace makeNewCacheSpace(String name, CacheUtil.CacheType type, CacheSpace.CacheConfiguration cacheConfiguration) throws Exception {
        if(cacheConfiguration == null){
            cacheConfiguration = CacheSpace.getDefaultCacheConfiguration();
        }
        switch(type){
            case INDEXED_DISK_CACHESPACE:
                return new IndexedDiskCache(name,cacheConfiguration);
            default:
                return null;
        }
    }

    protected CacheFactory query(SelectQuery selectQuery){
        this.query = selectQuery;
        return this;
    }

    protected CacheFactory objectBuilder(Builder builder){
        this.builder = builder;
        return this;
    }

    protected CacheFactory cacheType(CacheUtil.CacheType cacheType){
        this.cacheType = cacheType;
        return this;
    }
    protected CacheFactory cacheTypeDetail(CacheUtil.CacheType cacheType){
        this.cacheTypeDetail = cacheType;
        return this;
    }

    protected CacheFactory setHardBuild(boolean hardBuild){
        this.hardBuild = hardBuild;
        return this;
    }

    protected CacheFactory setKeyField(String keyField){
        this.keyField = keyField;
        return this;
    }

    protected String getKeyField(){
        return this.keyField;
    }

    protected CacheFactory withCacheConfiguration(CacheSpace.CacheConfiguration cacheConfiguration){
        this.cacheConfiguration = cacheConfiguration;
        return this;
    }

    /**
     * Reads query, both types, cacheConfiguration and builder without null checks, so these have
     * to be set before calling, or the build fails.
     */
    protected CacheSpace build() throws Exception {
        CacheSpace cacheSpace = null;
        RelationalAPI relationalAPI = RelationalAPI.getInstance();
        // The query runs before the space is chosen. Try-with-resources closes the dataset and the
        // connection on every path.
        try (
                Connection connection = relationalAPI.getConnection();
                DataSet ds = relationalAPI.executeQuery(query,connection)) {
            if (CacheUtil.isCacheSpacePresent(name)) {
                if(hardBuild){
                    CacheUtil.destroyCacheSpace(name);
                    cacheSpace = makeNewCacheSpace(name,cacheType,cacheConfiguration);
                }
                else{
                    cacheSpace = (CacheSpace) CacheUtil.getCacheProvider(cacheTypeDetail, name);
                }
            }
                else{
                cacheSpace = makeNewCacheSpace(name,cacheType,cacheConfiguration);
            }
            // The space's version is taken from the configuration each build, whether the space is
            // new or reused.
            cacheSpace.setVersion(cacheConfiguration.getVersion());
            // 2: building in progress
            cacheSpace.setState(2);
            // Registered while still in state 2, so lookups see a space that is being built, not
            // one that is ready.
            CacheUtil.setCacheSpaceMap(name,cacheSpace);
            long startTime = System.currentTimeMillis();
            // Only RECIPIENTS_CACHE loads rows. Other types are marked readable without any rows
            // added from this query.
            if(cacheTypeDetail.equals(CacheUtil.CacheType.RECIPIENTS_CACHE)) {
                while (ds.next()) {
                    // Looks up each row by its keyField column: an existing object is updated in
                    // place, and a missing one is made new.
                    AbstractCacheObject recipient = ((IndexedDiskCache)cacheSpace).get(ds.getAsString(this.getKeyField()));
                    if (recipient != null) {
                        builder.modifyObject(ds, recipient,cacheSpace);
                    } else {
                        builder.makeObject(ds, cacheSpace);
                    }
                }
            }
            long endTime = System.currentTimeMillis();
            // 1: readable
            cacheSpace.setState(1);
            logger.log(Level.INFO, "Cache Loaded in .." + (endTime - startTime));
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while building cache", e);
            // Every failure surfaces as CACHE_BUILD_FAILED with its cause; a space already made
            // is destroyed, so that the next load builds it again.
            if (cacheSpace != null) {
                CacheUtil.destroyCacheSpace(name);
            }
            throw new Exception("CACHE_BUILD_FAILED", e);
        }
        return cacheSpace;
    }

    /**
     * Holds the field lists given to subclasses. The package-private constructor limits subclasses
     * to this package.
     */
    public abstract static class Builder {
        List<String> fields;
        List<String> indexedFields;

        Builder(List<String> fields, List<String> indexedFields){
            this.fields = fields;
            this.indexedFields = indexedFields;
        }

        protected abstract AbstractCacheObject makeObject(DataSet ds, Cache cache) throws Exception;

        protected abstract void modifyObject(DataSet ds, AbstractCacheObject object, Cache cache) throws Exception;

    }
}
