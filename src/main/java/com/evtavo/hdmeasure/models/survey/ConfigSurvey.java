package com.evtavo.hdmeasure.models.survey;

import java.util.Collection;
import java.util.List;

/**
 * The config's survey block: which survey to offer after which apps are used.
 */
public class ConfigSurvey {
    private List<SurveyItem> list;

    public List<SurveyItem> getList() {
        return list;
    }

    public static class SurveyItem {
        private List<String> packages;
        public String survey;

        public Collection<String> getPackages() {
            return packages;
        }
    }
}
