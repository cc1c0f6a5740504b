// Stand-in for the device's advertising-id service (not served): the id is made once per install
// and kept in the app's SharedPreferences.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences("ad_id_service", Context.MODE_PRIVATE);
        synchronized (AdvertisingIdClient.class) {
            String id = sp.getString("id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("id", id).commit();
            }
            return new Info(id);
        }
    }

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
