/*
 * Typed get and save wrappers over one private SharedPreferences file named by
 * Data.PREFER_SETTING. Saves go through the core-ktx edit block, which applies changes
 * asynchronously, and the star-procedures flag has its own fixed key and accessors.
 */
package com.pelvonor.ivdrugs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Small settings kept in the "setting" preferences.
 */
class PreferencesManager(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(Data.PREFER_SETTING, Context.MODE_PRIVATE)

    fun getInt(key: String, defaultValue: Int): Int = preferences.getInt(key, defaultValue)

    fun saveInt(key: String, value: Int) = preferences.edit { putInt(key, value) }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = preferences.getBoolean(key, defaultValue)

    fun saveBoolean(key: String, value: Boolean) = preferences.edit { putBoolean(key, value) }

    /**
     * getString can return null at the platform level, so the default is applied again to keep the
     * result non-null.
     */
    fun getString(key: String, defaultValue: String): String =
        preferences.getString(key, defaultValue) ?: defaultValue

    fun saveString(key: String, value: String) = preferences.edit { putString(key, value) }

    fun getStarProcedures(): Boolean = preferences.getBoolean(STAR_PROCEDURES, false)

    fun setStarProcedures(value: Boolean) = preferences.edit { putBoolean(STAR_PROCEDURES, value) }

    private companion object {
        const val STAR_PROCEDURES = "star_procedures"
    }
}
