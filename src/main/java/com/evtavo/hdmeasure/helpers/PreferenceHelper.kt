/*
 * Reads app settings by string-resource key from a private preferences file, moving two boolean
 * flags out of the default shared preferences on first use. Every static accessor goes through
 * getUpgradedPreferences, which returns straight away once the prefsUpgraded marker is set.
 * Instance getters use the preferences obtained when the helper is constructed.
 */
package com.evtavo.hdmeasure.helpers

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.util.Log
import androidx.annotation.StringRes
import com.evtavo.hdmeasure.R

class PreferenceHelper(private val mContext: Context) {
    fun getBoolean(@StringRes id: Int, defaultValue: Boolean) = preferences.getBoolean(mContext.getString(id), defaultValue)

    /**
     * Accepts values stored as Int, Long or String, so a number saved as text still reads back.
     * Anything else, or a String that does not parse, yields defaultValue: for example, "15" gives
     * 15 and "abc" gives defaultValue.
     */
    fun getInt(@StringRes id: Int, defaultValue: Int): Int {
        val allEntries = preferences.all

        val keyS = mContext.getString(id)

        if (!allEntries.containsKey(keyS)) return defaultValue

        return when (val value = allEntries[keyS])
        {
            is Int -> value
            is Long -> value.toInt()
            is String -> {
                try {
                    value.toInt()
                } catch (e: NumberFormatException) {
                    e.printStackTrace()
                    Log.d(tag, "Returning default value")
                    defaultValue
                }
            }
            else -> {
                Log.d(tag, "Returning default value")
                defaultValue
            }
        }
    }

    fun getString(@StringRes id: Int, defaultValue: String?) = preferences.getString(mContext.getString(id), defaultValue)

    companion object {
        private val tag = PreferenceHelper::class.java.simpleName

        private fun getUpgradedPreferences(context: Context): SharedPreferences {
            val oldPreferences = getDefaultPreferences(context) // null on error
            val newPreferences = _getPreferences(context)

            // Once migration has run, the old store is not read again.
            if (newPreferences.getBoolean("prefsUpgraded", false)) return newPreferences

            // If the default store could not be opened, the marker stays unset, so migration is
            // tried again on the next call.
            if (oldPreferences != null) {
                // migrate items
                val toMigrate = listOf(
                    context.getString(R.string.pref_load_params),
                    context.getString(R.string.pref_upgrading)
                )

                for (item in toMigrate) {
                    if (oldPreferences.contains(item)) {
                        Log.d(tag, "Upgraded preferences")
                        // Each flag is copied into the new store before it is removed from the old
                        // one, so a key found only in the old store is moved rather than lost.
                        newPreferences.edit().putBoolean(item, oldPreferences.getBoolean(item, false)).apply()
                        oldPreferences.edit().remove(item).apply()
                    }
                }

                newPreferences.edit().putBoolean("prefsUpgraded", true).apply()
            }

            return newPreferences
        }

        private fun getDefaultPreferences(context: Context) = try {
            PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        } catch (e: Exception) {
            null
        }

        // Opens the named file directly, without the migration check.
        fun _getPreferences(context: Context): SharedPreferences = context.applicationContext.getSharedPreferences("com.evtavo.hdmeasure.DEFAULT", Context.MODE_PRIVATE)

        @JvmStatic
        fun getPreferenceEditor(context: Context) = getUpgradedPreferences(context).edit()

        @JvmStatic
        fun getPreferences(context: Context) = getUpgradedPreferences(context)

        @JvmStatic
        fun setPref(context: Context, key: String?, value: Boolean) {
            with (getPreferenceEditor(context)) {
                putBoolean(key, value)
                apply()
            }
        }
    }

    /**
     * Filled during construction, so any migration happens before the first getter call.
     */
    private val preferences = getPreferences(mContext)
}
