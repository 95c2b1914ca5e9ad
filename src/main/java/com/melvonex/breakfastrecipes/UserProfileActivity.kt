/*
 * Lets a user sign in with a name and an e-mail, or sign out. What the screen shows is decided by
 * the "pref" entries, not by the Firebase session. Sign-in runs an anonymous Firebase sign-in, and
 * the profile is stored only in its success callback; sign-out clears both the session and the
 * entries. showProfile re-reads the prefs after each change and switches between the form and the
 * sign-out button.
 */
package com.melvonex.breakfastrecipes

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/** Sign in with a name and an e-mail (kept as displayname, email, photourl in "pref"), or sign out. */
class UserProfileActivity : AppCompatActivity() {
    lateinit var profileTextview: TextView
    lateinit var nameEditText: EditText
    lateinit var emailEditText: EditText
    lateinit var signinButton: Button
    lateinit var signoutButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyThemeSelection()
        setContentView(R.layout.activity_profile)
        setUpToolbar(getString(R.string.profile))
        profileTextview = findViewById(R.id.profileTextview)
        nameEditText = findViewById(R.id.nameEditText)
        emailEditText = findViewById(R.id.emailEditText)
        signinButton = findViewById(R.id.signinButton)
        signoutButton = findViewById(R.id.signoutButton)

        signinButton.setOnClickListener {
            val name = nameEditText.text.toString().trim()
            val email = emailEditText.text.toString().trim()
            // Only the name is required; an empty e-mail is stored as it is.
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.enter_name), Toast.LENGTH_SHORT).show()
            } else {
                // If the anonymous sign-in fails, this listener never runs, so nothing is stored
                // and the form stays as it is.
                FirebaseAuth.getInstance().signInAnonymously().addOnSuccessListener {
                    getSharedPreferences("pref", MODE_PRIVATE).edit()
                        .putString("displayname", name)
                        .putString("email", email)
                        .putString("photourl", "https://appbackend.example/images/default.jpg")
                        .commit()
                    showProfile()
                }
            }
        }
        signoutButton.setOnClickListener {
            FirebaseAuth.getInstance().signOut()
            getSharedPreferences("pref", MODE_PRIVATE).edit().remove("displayname").remove("email").remove("photourl").commit()
            showProfile()
        }
        // Called once on create, so a profile kept from an earlier session shows without any
        // click.
        showProfile()
    }

    fun showProfile() {
        val prefs = getSharedPreferences("pref", MODE_PRIVATE)
        val name = prefs.getString("displayname", "").toString()
        // Signed in means a non-empty stored name; a missing key reads as the default "" and so
        // counts as signed out.
        val signedIn = name != ""
        profileTextview.text = if (signedIn) getString(R.string.signed_in_as, name, prefs.getString("email", "")) else getString(R.string.not_signed_in)
        // The three form views share one visibility and the sign-out button gets the opposite, so
        // exactly one of the two groups shows.
        val form = if (signedIn) View.GONE else View.VISIBLE
        nameEditText.visibility = form
        emailEditText.visibility = form
        signinButton.visibility = form
        signoutButton.visibility = if (signedIn) View.VISIBLE else View.GONE
    }
}
