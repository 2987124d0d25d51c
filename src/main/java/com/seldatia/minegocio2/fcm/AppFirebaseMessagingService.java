/*
 * Receives new messaging tokens and only hands them to the base class, storing nothing.
 */
package com.seldatia.minegocio2.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;

public class AppFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }




}
