/*
 * Process-wide, lazily created store of the last MarketResponse for each position id. Every access
 * method is synchronized on the single instance.
 */
package com.sdk.imp.internal;

import android.text.TextUtils;

import com.sdk.imp.internal.loader.MarketResponse;
import com.sdk.utils.Logger;

import java.util.Hashtable;
import java.util.Map;

public class GlobalCache{

    private static GlobalCache mInstance;

    private Map<String, MarketResponse> mCacheData;

    /**
     * Created on first use, with the null check repeated under the class lock.
     */
    public static GlobalCache getInstance() {
        if (mInstance == null) {
            synchronized (GlobalCache.class) {
                if (mInstance == null) {
                    mInstance = new GlobalCache();
                }
            }
        }
        return mInstance;
    }

   /**
    * Replaces any earlier entry for posId. An empty posId or a null response leaves the entries
    * unchanged, though the map is still created.
    */
   public synchronized void setCacheData(String posId, MarketResponse marketResponse) {
       if (mCacheData == null)
       {
           mCacheData =  new Hashtable<String, MarketResponse>();
       }
       if (!TextUtils.isEmpty(posId) && marketResponse != null) {
           mCacheData.put(posId, marketResponse);
           Logger.e("setcache"+posId+":"+mCacheData.get(posId).ads().size());
       }
   }

   /**
    * Returns a new MarketResponse built from the cached one rather than the stored object itself,
    * or null when nothing is cached for posId.
    */
   public synchronized MarketResponse getCacheData(String posId) {
      Logger.e("start to find data in getCacheData");
      MarketResponse marketResponse = null;
      if (mCacheData != null && mCacheData.get(posId) != null) {
          Logger.e("find data in getCacheData");
          marketResponse = new MarketResponse(mCacheData.get(posId));
      }
      return marketResponse;
   }

   public synchronized void removeCacheData(String posId) {
      if (mCacheData != null ) {
          if (mCacheData.get(posId) != null) {
              Logger.e("removecache"+posId+":"+mCacheData.get(posId).ads().size());
              mCacheData.remove(posId);
          }
      }
   }
}
