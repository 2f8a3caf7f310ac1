/*
 * Keeps survey data in one private SharedPreferences file: the item list is stored as a JSON array
 * under the survey_store key, and every other key holds one JSON-encoded SurveyEntry under its
 * survey name. Every read and write takes a lock held in the companion object, so all instances in
 * the process take turns. To remove items, the store reads the list, rebuilds it without the
 * chosen ids and writes it back through setItems.
 */
package com.evtavo.hdmeasure.survey.store

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evtavo.hdmeasure.models.survey.SurveyEntry
import com.evtavo.hdmeasure.models.survey.SurveyItem
import com.evtavo.hdmeasure.models.survey.SurveyResponseAnswer
import com.evtavo.hdmeasure.survey.AnswerDeserialiser

class PreferenceStore(mContext: Context) : SurveyStore {

    private val context = mContext
    private val preferences: SharedPreferences =
        mContext.getSharedPreferences(PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to "[]" when nothing is stored, so a fresh store yields an empty array. Answers
     * are read back through AnswerDeserialiser, while setItems writes them with a plain Gson.
     */
    override fun getItems(): Array<SurveyItem> {
        synchronized(lock) {
            val raw_store_data =
                context.getSharedPreferences(
                    PREFERENCE_STORE_NAME,
                    Context.MODE_PRIVATE
                ).getString(SURVEY_STORE_NAME, "[]")

            val mapped_data: Array<SurveyItem> = GsonBuilder()
                .registerTypeAdapter(SurveyResponseAnswer::class.java, AnswerDeserialiser())
                .create()
                .fromJson(raw_store_data, Array<SurveyItem>::class.java)

            return mapped_data
        }
    }

    override fun setItems(items: Array<SurveyItem>) {
        synchronized(lock) {
            val gson = Gson()
            val preferences = context.getSharedPreferences(PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)

            // Removes the trailing null slots that removeItems(ids) leaves, so the stored JSON
            // array holds no nulls.
            val notNullItems = items.filterNotNull()

            // commit writes synchronously, so the list is on disk when setItems returns; the entry
            // methods below use apply instead.
            preferences.edit().putString(SURVEY_STORE_NAME, gson.toJson(notNullItems)).commit()
        }
    }

    override fun getSurveyEntry(name: String): SurveyEntry? {
        synchronized(lock) {
            val raw_store_data = preferences.getString(name, null)

            return if (raw_store_data != null) Gson().fromJson(raw_store_data, SurveyEntry::class.java)
            else null
        }
    }

    override fun updateSurveyEntry(name: String, entry: SurveyEntry) {
        synchronized(lock) {
            preferences.edit().putString(name, Gson().toJson(entry)).apply()
        }
    }

    override fun removeSurveyEntry(name: String) {
        synchronized(lock) {
            preferences.edit().remove(name).apply()
        }
    }

    /**
     * Every key except survey_store counts as a survey name, so this returns the names written
     * through updateSurveyEntry.
     */
    override fun getStoredSurveys(): Set<String> {
        synchronized(lock) {
            return context.getSharedPreferences(PREFERENCE_STORE_NAME, Context.MODE_PRIVATE)
                .all.keys.filterNot { it == SURVEY_STORE_NAME }.toSet()
        }
    }

    override fun removeItems() {
        setItems(arrayOf())
    }

    /**
     * For stored ids 1, 2 and 3 and ids [2], new_data becomes [1, 3, null] and setItems stores [1,
     * 3].
     */
    override fun removeItems(ids: List<Int>) {
        val current_data = getItems()

        // Slots left unused stay null and are dropped by setItems
        val new_data = arrayOfNulls<SurveyItem>(
            current_data.size
        )

        var index = 0

        current_data.forEach {
            if (!ids.contains(it.id)) {
                new_data[index] = it
                index += 1
            }
        }

        setItems(new_data as Array<SurveyItem>)
    }

    companion object {
        /**
         * Shared by every instance because they all open the same preferences file.
         */
        private val lock = Any()

        internal const val PREFERENCE_STORE_NAME: String = "com.evtavo.hdmeasure.SURVEY_STORE"
        internal const val SURVEY_STORE_NAME: String = "survey_store"
    }
}
