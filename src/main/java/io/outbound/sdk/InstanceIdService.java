/*
 * When the Firebase instance token refreshes, asks the OutboundClient singleton to refresh its FCM
 * token.
 */
package io.outbound.sdk;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class InstanceIdService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        OutboundClient.getInstance().refreshFCMToken();
    }
}
