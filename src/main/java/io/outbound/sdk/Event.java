/*
 * Holds one analytics event: a name, an optional user or anonymous id, a timestamp in whole
 * seconds and a property map. Only the fields marked with Expose are meant for Gson, and the name
 * is serialized under the key "event".
 */
package io.outbound.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Event {
    @Expose @SerializedName("event")
    private final String name;

    @Expose
    @Nullable
    private String userId;

    @Expose
    @Nullable
    private String anonId;

    @Expose
    private long timestamp;

    @Expose
    private final Map<String, Object> properties;

    public Event(@Nullable String name) {
        // Starts with an empty mutable map so setProperty can add entries.
        this(name, new HashMap<String, Object>());
    }

    public Event(@Nullable String name, @NonNull Map<String, Object> properties) {
        this.name = name;
        // The caller's map is kept, not copied, so setProperty writes into that same map.
        this.properties = properties;
        // Integer division drops the milliseconds, so 1500 ms after the epoch becomes 1.
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public void setUserId(String id) {
        setUserId(id, false);
    }

    /**
     * The flag chooses which field is written; the other is left as it was, so one event can carry
     * both ids.
     */
    public void setUserId(String id, boolean anon) {
        if (anon) {
            anonId = id;
        } else {
            userId = id;
        }
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Replaces the constructor's value; callers should pass seconds to match it.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        return name;
    }
}
