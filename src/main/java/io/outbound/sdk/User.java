/*
 * Carries the two fields the Outbound client sends, under the JSON names user_id and gcm_token; a
 * User is made only through Builder, and its token is set afterwards.
 */
package io.outbound.sdk;

import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class User {
    @Expose @SerializedName("user_id")
    private final String userId;

    @Expose @SerializedName("gcm_token")
    @Nullable
    private String gcmToken;

    private User(String userId) {
        this.userId = userId;
    }

    public void setGcmToken(@Nullable String gcmToken) {
        this.gcmToken = gcmToken;
    }

    public static class Builder {
        private String userId;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        /**
         * Without setUserId the user is built with a null id.
         */
        public User build() {
            return new User(userId);
        }
    }
}
