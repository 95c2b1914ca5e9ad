package com.melvonex.breakfastrecipes

import android.app.Application
import com.google.firebase.FirebaseApp

/** Starts Firebase with the settings in the app's resources, for hosts that do not run FirebaseInitProvider. */
class RecipesApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity of the app is created.
        FirebaseApp.initializeApp(this)
    }
}
