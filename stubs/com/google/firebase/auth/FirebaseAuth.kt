// Stand-in for Firebase Auth, a sign-in service that is not rebuilt here: anonymous sign-in always
// succeeds, and the signed-in user holds for the rest of the process.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser internal constructor()

class AuthResult internal constructor(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    /**
     * Always succeeds at once, unlike Firebase, which signs in over the network.
     */
    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser()
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
