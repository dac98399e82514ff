/*
 * Base class for named cache spaces that are tracked in the CacheUtil registry by name, state and
 * open sessions. The constructor registers the space with initial state 3 and counts its creator
 * as one session. Each reader handed out adds a session, and closeCacheConnection removes one.
 * clearCacheSpace runs only when at most one session remains. setState writes the state to both
 * the registry and the object. The nested CacheConfiguration holds sizing, key and value classes
 * and the version through chained setters.
 */
package com.calvodex.o365.server.cache;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CacheSpace<K,V> implements Cache<K,V>{

    protected String cacheSpaceName;
    protected CacheUtil.CacheType type;
    protected Long version;
    protected CacheConfiguration cacheConfiguration;

    /**
     * Starts at 0; the constructor raises it to 1 for the creator, so 1 means no reader is open.
     */
    private volatile AtomicInteger activeSessionCount = new AtomicInteger(0); //no. of open connections
    /**
     * States written in this code: 3 at construction, 2 while building, 1 when readable, 0 when
     * cleared.
     */
    protected volatile AtomicInteger state  = new AtomicInteger(3);

    private static final int MINIMUM_ACTIVE_SESSION = 1;

    protected CacheSpace(CacheUtil.CacheType type) throws Exception {
        // The null argument leaves the choice of the generated name to CacheUtil.
        this(CacheUtil.getNewCacheSpaceName(null),type);
    }

    protected CacheSpace(String cacheSpaceName, CacheUtil.CacheType type) throws Exception {
        this(cacheSpaceName, type, getDefaultCacheConfiguration());
    }

    protected CacheSpace(String cacheSpaceName, CacheUtil.CacheType type, CacheConfiguration cacheConfiguration) throws Exception {
        // Registers the name before any field is set, using the current state value 3.
        CacheUtil.registerCacheSpace(cacheSpaceName, type,state.intValue());
        this.cacheSpaceName = cacheSpaceName;
        this.type = type;
        this.cacheConfiguration = cacheConfiguration;
        manageSessionCount(true);
    }

    private synchronized void manageSessionCount(boolean incrementSession){
        if(incrementSession) {
            activeSessionCount.incrementAndGet();
        }
        else{
            activeSessionCount.decrementAndGet();
        }
    }

    public synchronized void clearCacheSpace() throws Exception {
        // For example, the creator plus one open reader gives 2 and the clear is refused; after
        // closeCacheConnection the count is 1 and the clear goes ahead. The registry state is set
        // to 0 first, then the contents are cleared, then the name is removed.
        if(activeSessionCount.get() <= MINIMUM_ACTIVE_SESSION) {
            CacheUtil.setCacheSpaceState(cacheSpaceName,0);
            clearCache();
            CacheUtil.deleteCacheSpace(cacheSpaceName);
        }else{
            throw new Exception("UNABLE_TO_CLEAR_DUE_TO_MULTIPLE_CACHE_SESSION");
        }
    }

    /**
     * Every call counts a session, so each reader must be matched by closeCacheConnection or
     * clearCacheSpace keeps refusing.
     */
    public synchronized CacheReader getCacheSpaceReader() throws Exception {
        manageSessionCount(true);
        return getCacheReader();
    }

    public String getCacheSpaceName(){
        return this.cacheSpaceName;
    }

    public CacheUtil.CacheType getType(){
        return this.type;
    }

    public void closeCacheConnection(){
        manageSessionCount(false);
    }


    protected abstract void clearCache() throws Exception;

    protected abstract CacheReader getCacheReader() throws Exception;

    public AtomicInteger getState(){
        return this.state;
    }

    public void setState(int state){
        // The registry is updated before the local value, so lookups by name see the new state
        // too.
        CacheUtil.setCacheSpaceState(cacheSpaceName,state);
        this.state.set(state);
    }

    public static CacheConfiguration newCacheConfiguration(){
        return new CacheConfiguration();
    }

    public static CacheConfiguration getDefaultCacheConfiguration(){
        // Matches the field defaults; maxBuckets stays 10 and the key and value classes stay
        // unset.
        return newCacheConfiguration().setMaxEntriesInHeap(100).setMaxMemoryInMB(1024);
    }

    public Long getVersion(){
        return this.version;
    }

    public void setVersion(Long version){
        this.version = version;
    }


    protected static final class CacheConfiguration{
        int maxEntriesInHeap = 100; //no. of objects per chunk
        int maxMemoryInMB = 1024;
        int maxBuckets = 10; // no. of buckets used for indexing
        Class keyClass;
        Class valueClass;
        Long version;

        public int getMaxMemoryInMB(){
            return maxMemoryInMB;
        }

        public CacheConfiguration setMaxMemoryInMB(int maxMemoryInMB){
            this.maxMemoryInMB = maxMemoryInMB;
            return this;
        }

        /**
         * Throws when unset instead of returning null, so a configuration missing its classes
         * fails at the point of use.
         */
        public Class getKeyClass(){
            if(keyClass == null){
                throw new NullPointerException("KeyClass is null");
            }
            return keyClass;
        }

        public CacheConfiguration setKeyClass(Class keyClass){
            this.keyClass = keyClass;
            return this;
        }

        public Class getValueClass(){
            if(valueClass == null){
                throw new NullPointerException("valueClass is null");
            }
            return valueClass;
        }

        public CacheConfiguration setValueClass(Class valueClass){
            this.valueClass = valueClass;
            return this;
        }

        public int getMaxBuckets(){
            return this.maxBuckets;
        }

        public CacheConfiguration setMaxBuckets(int maxBuckets){
            this.maxBuckets = maxBuckets;
            return this;
        }

        public int getMaxEntriesInHeap(){
            return this.maxEntriesInHeap;
        }

        public CacheConfiguration setMaxEntriesInHeap(int maxEntriesInHeap){
            this.maxEntriesInHeap = maxEntriesInHeap;
            return this;
        }

        public Long getVersion(){
            return this.version;
        }

        public CacheConfiguration setVersion(Long version){
            this.version = version;
            return this;
        }


    }
}
