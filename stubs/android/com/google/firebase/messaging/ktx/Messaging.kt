// Stand-in for firebase-messaging-ktx, which no registry serves: the Firebase.messaging extension
// of the real firebase-messaging library.
package com.google.firebase.messaging.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

val Firebase.messaging: FirebaseMessaging
    get() = FirebaseMessaging.getInstance()
