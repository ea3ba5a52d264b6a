/*
 * Keeps the kid's id and PIN in app-private SharedPreferences, written together and read back
 * through getters.
 */
package com.brarora.magic.data

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cuadrante_prefs", Context.MODE_PRIVATE)

    fun saveCredentials(kidId: String, kidPin: String) {
        // Both keys go in one edit, so apply saves them together in the background.
        prefs.edit().putString("kid_id", kidId).putString("kid_pin", kidPin).apply()
    }

    val kidId: String? get() = prefs.getString("kid_id", null)
    val kidPin: String? get() = prefs.getString("kid_pin", null)
    
    fun clear() = prefs.edit().clear().apply()
    
    /**
     * False if either value is missing, as after clear.
     */
    val isLoggedIn: Boolean get() = kidId != null && kidPin != null
}
