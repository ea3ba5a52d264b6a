package com.brarora.magic.data

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cuadrante_prefs", Context.MODE_PRIVATE)

    fun saveCredentials(kidId: String, kidPin: String) {
        prefs.edit().putString("kid_id", kidId).putString("kid_pin", kidPin).apply()
    }

    fun getKidId(): String? = prefs.getString("kid_id", null)
    fun getKidPin(): String? = prefs.getString("kid_pin", null)
    
    fun clear() = prefs.edit().clear().apply()
    
    fun isLoggedIn(): Boolean = getKidId() != null && getKidPin() != null
}
