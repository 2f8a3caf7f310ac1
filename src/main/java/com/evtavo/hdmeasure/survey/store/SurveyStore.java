package com.evtavo.hdmeasure.survey.store;

import com.evtavo.hdmeasure.models.survey.SurveyEntry;
import com.evtavo.hdmeasure.models.survey.SurveyItem;

import java.util.List;
import java.util.Set;

/**
 * Where surveys are kept: the completed items queued for upload, and the fetched survey entries by
 * survey name.
 */
public interface SurveyStore {
    /** The queued items in save order; empty, never null, when there are none. */
    SurveyItem[] getItems();

    /** Replaces the whole queue. */
    void setItems(SurveyItem[] items);

    /** The stored entry for this survey, or null. */
    SurveyEntry getSurveyEntry(String name);

    void updateSurveyEntry(String name, SurveyEntry entry);

    void removeSurveyEntry(String name);

    /** Names of the surveys that have a stored entry. */
    Set<String> getStoredSurveys();

    /** Empties the queue. */
    void removeItems();

    /** Drops the queued items with these submission ids. */
    void removeItems(List<Integer> ids);
}
