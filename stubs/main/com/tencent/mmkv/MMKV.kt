// Stand-in for Tencent's MMKV key-value store, whose native library does not load off a device:
// the calls the app makes, each store kept in SharedPreferences of the same name.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val id: String) {
    private val prefs: SharedPreferences get() = context.getSharedPreferences(id, Context.MODE_PRIVATE)

    fun encode(key: String, value: String?) = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int) = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long) = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long = 0): Long = prefs.getLong(key, defaultValue)

    fun allKeys(): Array<String> = prefs.all.keys.toTypedArray()

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun clearAll() {
        prefs.edit().clear().commit()
    }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private lateinit var context: Context

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.path + "/mmkv"
        }

        /**
         * mode is ignored here, unlike MMKV, where MULTI_PROCESS_MODE lets several processes share
         * one store.
         */
        @JvmStatic
        fun mmkvWithID(mmapID: String, mode: Int) = MMKV(mmapID)
    }
}
