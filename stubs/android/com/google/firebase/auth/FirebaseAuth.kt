// Stand-in for Firebase Authentication (sign-in service), which no registry serves here. Signing in
// gives the device a user id kept in the app's own preferences; nothing leaves the machine.
package com.google.firebase.auth

import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseUser(val uid: String)

class FirebaseAuth private constructor(private val store: SharedPreferences) {
    val currentUser: FirebaseUser?
        get() = store.getString("uid", null)?.let { FirebaseUser(it) }

    /**
     * Yields a FirebaseUser here; Firebase yields an AuthResult.
     */
    fun signInAnonymously(): Task<FirebaseUser> {
        val user = currentUser ?: FirebaseUser(UUID.randomUUID().toString())
        store.edit().putString("uid", user.uid).commit()
        return Tasks.forResult(user)
    }

    fun signOut() {
        store.edit().remove("uid").commit()
    }

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseAuth =
            FirebaseAuth(FirebaseApp.getInstance().applicationContext.getSharedPreferences("firebase_auth", 0))
    }
}
