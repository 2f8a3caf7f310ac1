/*
 * Holds the app's remote configuration as Gson reads it from JSON whose keys match the snake_case
 * field names, with nested model classes for sub-objects such as rate limits, timeouts, test
 * servers, TWAMP settings and survey tests. A field marked @Since is filled only when the Gson
 * instance has no version set or a version at least that number; unmarked fields are always read.
 * Top-level fields are private, so reads go through getters that either return the raw value,
 * which may be null, or put in a fixed default when the key is missing. Defaulted lists, sets and
 * sub-objects are built fresh on each call and never stored, so changes made to them are lost.
 */
package com.evtavo.hdmeasure.models;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;
import com.evtavo.hdmeasure.models.survey.ConfigSurvey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * Config model, deserialized with Gson.
 */

@SuppressWarnings("unused")
public class Config {

    /**
     * Wrapper types such as Boolean and Integer let the getters tell a key missing from the JSON
     * apart from an explicit false or zero; a primitive field would read as false or 0 either way.
     */
    private Boolean android_service_notifications;

    /**
     * Filled only when Gson's version is 1.2 or higher, or unset; otherwise
     * getBackgroundTestFilters returns null.
     */
    @Since(1.2)
    private BackgroundTestFilter background_test_filters;

    @Since(1.0)
    private Integer backoff_hours;

    /**
     * Excluded below Gson version 1.5, in which case getConfigUpdateInterval falls back to 60.
     */
    @Since(1.5)
    private Integer config_update_interval_mins;

    @Since(1.0)
    private DataQuota data_quotas;

    @Since(1.0)
    private Integer data_retention_hours;

    private List<String> feedback_tests;

    @Since(1.0)
    private int[] geofence_radii_android;

    private Boolean immediate_interactive_test_upload;

    @Since(1.1)
    private InCall in_call;

    @Since(1.1)
    private Key key;

    @Since(1.0)
    private Location location;

    private LocationSettings location_settings;

    @Since(1.4)
    private Double max_battery_discharge_rate;

    private Integer max_meas_interval_ms;

    @Since(1.0)
    private Integer max_upload_batch_count;

    @Since(1.0)
    private Integer max_upload_count;

    private Integer meas_battery_min_threshold;

    private String meas_config_uuid;

    @Since(1.0)
    private Integer min_uploader_version;

    @Since(1.0)
    private String min_version_android;

    private Boolean purge_on_upload;

    @Since(1.0)
    private RateLimit rate_limit;

    private S3Config s3_config;

    @Since(1.5)
    private String[] sim_operator_list;

    private List<String> status_check_tests;

    @Since(1.0)
    private Boolean stop_collection;

    @Since(1.1)
    private Boolean stop_uploads;

    @Since(1.0)
    private ConfigSurvey survey;

    @Since(1.1)
    private List<SurveyTest> survey_tests;

    /**
     * Map values are read as Integer; getSurveyVersions returns null when the key is absent.
     */
    @Since(1.2)
    private Map<String, Integer> survey_versions;

    private Integer test_server_update_interval_ms;

    @Since(1.0)
    private List<TestServer> test_servers;

    @Since(1.1)
    private List<TestSetting> test_settings;

    @Since(1.0)
    private Timeouts timeouts;

    /**
     * Being a Set, duplicate entries in the JSON array collapse to one.
     */
    @Since(1.0)
    private Set<String> tracking_whitelist;

    private TriggerConfig trigger_config;

    private TwampSettings twamp_settings;

    @Since(1.1)
    private Integer upload_batch_time_mins;

    @Since(1.4)
    private Boolean upload_enabled_appusage_direct;

    @Since(1.4)
    private Boolean upload_enabled_appusage_s3;

    @Since(1.4)
    private Boolean upload_enabled_direct;

    @Since(1.4)
    private Boolean upload_enabled_s3;

    @Since(1.0)
    private List<UploadFilter> upload_filters;

    private List<VisualTestFilter> visual_test_filters;

    /**
     * Whether service notifications are shown; false if not set
     */
    public boolean getAndroidServiceNotifications() {
        // A missing key reads as false, so notifications stay off unless the JSON turns them on.
        return android_service_notifications == null ? false : android_service_notifications;
    }

    public BackgroundTestFilter getBackgroundTestFilters() {
        return background_test_filters;
    }

    /**
     * Backoff period in hours
     */
    public int getBackoffHours() {
        // 24 is used only when the key is absent; an explicit 0 comes back as 0.
        return backoff_hours == null ? 24 : backoff_hours;
    }

    /**
     * Interval in minutes for checking for an updated config
     *
     * @return number of minutes
     */
    public int getConfigUpdateInterval() {
        // With the default of 60 the config is checked once an hour.
        return config_update_interval_mins == null ? 60 : config_update_interval_mins;
    }

    public DataQuota getDataQuotas() {
        // A fresh DataQuota has null mobile and wifi, so its getters give their defaults of 100
        // and 2000.
        return data_quotas == null ? new DataQuota() : data_quotas;
    }

    /**
     * Throw out all the data which is older than X hours
     *
     * @return number of hours
     */
    public int getDataRetentionHours() {
        // The default of 168 hours is seven days (7 × 24).
        return data_retention_hours == null ? 168 : data_retention_hours;
    }

    /**
     * Additional tests that user can provide feedback for
     */
    public List<String> getFeedbackTests() {
        // The empty list is a new object on each call and is not saved back, so adding to it does
        // not change the config.
        return feedback_tests == null ? new ArrayList<>() : feedback_tests;
    }

    public int[] getGeofenceRadii() {
        return geofence_radii_android == null ? new int[0] : geofence_radii_android;
    }

    /**
     * If true - upload interactive test immediately
     */
    public boolean getImmediateInteractiveTestUpload() {
        // Unlike most boolean flags here, a missing value means true, so interactive results
        // upload at once by default.
        if (immediate_interactive_test_upload == null)
            return true;
        return immediate_interactive_test_upload;
    }

    public InCall getInCall() {
        // A default InCall has no interval_secs, so its getInterval throws; it is returned
        // disabled.
        if (in_call == null) {
            InCall defaultInCall = new InCall();
            // Set explicitly because InCall.isEnabled treats a null enabled as true.
            defaultInCall.enabled = false;
            return defaultInCall;
        }
        return in_call;
    }

    public Key getKey() {
        // No default: returns null when the key is absent or excluded by version.
        return key;
    }

    public Location getLocation() {
        // A new Location's accuracy field starts at 1, so getAccuracy gives 1.
        return location != null ? location : new Location();
    }

    public LocationSettings getLocationSettings() {
        // Default settings give a max speed of 45 through LocationSettings.getMaxSpeedMs.
        return location_settings == null ? new LocationSettings() : location_settings;
    }

    public Double getMaxBatteryDischargeRate() {
        // Nullable, with no fallback; callers must handle null when the rate was not sent.
        return max_battery_discharge_rate;
    }

    public Integer getMaxMeasInterval() {
        return max_meas_interval_ms;
    }

    /**
     * Maximum number of uploads at one time
     *
     * @return maximum number of uploads at one time
     */
    public int getMaxUploadCount() {
        // Falls back to 4 uploads at once.
        return max_upload_count == null ? 4 : max_upload_count;
    }

    public int getMaxUploadPerBatch() {
        // Falls back to 25 items per batch.
        return max_upload_batch_count == null ? 25 : max_upload_batch_count;
    }

    /**
     * Minimum battery level to enable background measurements
     */
    public int getMeasBatteryMinThreshold() {
        // 15 is used when unset; the value is not range-checked, so whatever the JSON sends is
        // returned as is.
        return meas_battery_min_threshold == null ? 15 : meas_battery_min_threshold;
    }

    /**
     * Uuid of the measurement config; empty if not set
     */
    public String getMeasConfigUuid() {
        return meas_config_uuid == null ? "" : meas_config_uuid;
    }

    @Deprecated
    public int getMinUploaderVersion() {
        return min_uploader_version == null ? 1 : min_uploader_version;
    }

    /**
     * Min supported version of application
     *
     * @return min supported version
     */
    public String getMinVersion() {
        return min_version_android == null ? "0.0.0" : min_version_android;
    }

    public boolean getPurgeOnUpload() {
        return purge_on_upload == null ? false : purge_on_upload;
    }

    public RateLimit getRateLimit() {
        // A new RateLimit reports enabled, with radius 50 and time 10, so rate limiting is on even
        // when the config omits it.
        return rate_limit == null ? new RateLimit() : rate_limit;
    }

    public S3Config getS3Config() {
        return s3_config;
    }

    public String[] getSimOperatorWhiteList() {
        // Returns the raw array, null when absent; unlike getGeofenceRadii there is no empty-array
        // fallback.
        return sim_operator_list;
    }

    /**
     * Additional tests that may be exposed on the Status check page
     */
    public List<String> getStatusCheckTests() {
        return status_check_tests == null ? new ArrayList<>() : status_check_tests;
    }

    public ConfigSurvey getSurveyConfig() {
        return survey;
    }

    public List<SurveyTest> getSurveyTests() {
        // Null when absent, unlike getTestSettings, which falls back to an empty list.
        return survey_tests;
    }

    public Map<String, Integer> getSurveyVersions() {
        return survey_versions;
    }

    public int getTestServerUpdateInterval() {
        // The default of 120000 ms is two minutes.
        return test_server_update_interval_ms == null ? 120000 : test_server_update_interval_ms;
    }

    public List<TestServer> getTestServers() {
        // Null when absent; callers must check before iterating.
        return test_servers;
    }

    public List<TestSetting> getTestSettings() {
        return test_settings == null ? new ArrayList<>() : test_settings;
    }

    public Timeouts getTimeouts() {
        // A default Timeouts gives 20000 and 5000 from its getters.
        return timeouts == null ? new Timeouts() : timeouts;
    }

    /**
     * Return tracking white list; empty set if not configured
     */
    public Set<String> getTrackingWhitelist() {
        // When unset, a new empty HashSet is returned each call, so a contains check against it is
        // false.
        return tracking_whitelist == null ? new HashSet<>() : tracking_whitelist;
    }

    public TriggerConfig getTriggerConfig() {
        // Null when absent; callers must check it before reading interval, passive or
        // job_scheduler.
        return trigger_config;
    }

    public TwampSettings getTwampSettings() {
        // A fresh TwampSettings supplies a count of 100, a 0.01 s interval, no hosts and default
        // Selection values.
        return twamp_settings == null ? new TwampSettings() : twamp_settings;
    }

    /**
     * Time in minutes when repeating batch uploads should happen
     */
    public int getUploadBatchTime() {
        // The default of 1440 minutes is 24 hours.
        return upload_batch_time_mins == null ? 1440 : upload_batch_time_mins;
    }

    public List<UploadFilter> getUploadFilters() {
        return upload_filters == null ? new ArrayList<>() : upload_filters;
    }

    public List<VisualTestFilter> getVisualTestFilter() {
        return visual_test_filters == null ? new ArrayList<>() : visual_test_filters;
    }

    public boolean isCollectionStopped() {
        // This flag and every stop and upload-enable flag below read a missing key as false.
        return stop_collection == null ? false : stop_collection;
    }

    public boolean isUploadAppUsageEnabledDirect() {
        return upload_enabled_appusage_direct == null ? false : upload_enabled_appusage_direct;
    }

    public boolean isUploadAppUsageEnabledS3() {
        return upload_enabled_appusage_s3 == null ? false : upload_enabled_appusage_s3;
    }

    public boolean isUploadEnabledDirect() {
        return upload_enabled_direct == null ? false : upload_enabled_direct;
    }

    public boolean isUploadEnabledS3() {
        return upload_enabled_s3 == null ? false : upload_enabled_s3;
    }

    public boolean isUploadsStopped() {
        return stop_uploads == null ? false : stop_uploads;
    }

    /**
     * Model for the public key and its fingerprint
     */
    public class Key {

        /**
         * Both values are kept as the strings sent; no parsing or matching of fingerprint to key
         * happens here.
         */
        @Since(1.1)
        private String fingerprint;

        @Since(1.1)
        private String public_key;

        public Key() {
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public String getPublicKey() {
            return public_key;
        }
    }

    /**
     * Model for location settings
     */
    public class LocationSettings {

        private Integer max_speed_ms;

        public int getMaxSpeedMs() {
            // Falls back to 45 when max_speed_ms is absent.
            return max_speed_ms == null ? 45 : max_speed_ms;
        }
    }

    /**
     * Rate limiting based on a distance radius and a time threshold
     */
    class RateLimit {

        /**
         * Whether rate limiting is enabled; true if not set
         */
        @Since(1.0)
        public Boolean enabled;

        /**
         * This class states no units for radius or time; getRadius and getTime fall back to 50 and
         * 10.
         */
        @Since(1.0)
        public Integer radius;

        @Since(1.0)
        public Integer time;

        /**
         * Package-private; Config.getRateLimit builds one when rate_limit is absent.
         */
        RateLimit() {
        }

        public boolean getEnabled() {
            return enabled == null ? true : enabled;
        }

        public int getRadius() {
            return radius == null ? 50 : radius;
        }

        public int getTime() {
            return time == null ? 10 : time;
        }
    }

    /**
     * Model for the Location config setting
     */
    public class Location {

        /**
         * Required location accuracy
         */
        @Since(1.0)
        private final Integer accuracy = 1;

        public int getAccuracy() {
            // Either way the result is 1 when nothing else was stored.
            return accuracy != null ? accuracy : 1;
        }
    }

    /**
     * Settings for uploads to S3
     */
    public class S3Config {

        /**
         * Public fields with no getters or defaults: each stays null unless the JSON supplies it.
         */
        public String access_key_id;

        public String bucket;

        public String date;

        public String domain;

        public String iso_date;

        public String kms_key_arn;

        public String policy;

        public String region;

        public String signature;

        public S3Config() {
        }
    }

    /**
     * Model for Timeouts settings
     */
    public class Timeouts {

        /**
         * Time interval for waiting for a location to become available
         */
        @Since(1.0)
        private Integer location_wait;

        /**
         * Time interval for waiting for a signal to become available
         */
        @Since(1.0)
        private Integer signal_wait;

        public int getLocationWait() {
            // 20000 when location_wait is absent; this class states no unit.
            return location_wait == null ? 20000 : location_wait;
        }

        public int getSignalWait() {
            // 5000 when signal_wait is absent.
            return signal_wait == null ? 5000 : signal_wait;
        }
    }

    /**
     * Filters for background tests
     */
    @SuppressWarnings("WeakerAccess")
    public class BackgroundTestFilter {

        /**
         * None of these lists, nor the map, has a default; each getter may return null.
         */
        private List<String> local_time_filter;

        private List<Integer> location_type_filter;

        private List<Integer> tech_filter;

        private Map<String, Double> tech_filter_sampling;

        /**
         * Tests that can be ran during background test
         */
        private List<String> tests;

        public BackgroundTestFilter() {
        }

        public List<String> getLocalTimeFilter() {
            return local_time_filter;
        }

        public List<Integer> getLocationTypeFilter() {
            return location_type_filter;
        }

        public List<Integer> getTechFilter() {
            return tech_filter;
        }

        public Map<String, Double> getTechFilterSampling() {
            return tech_filter_sampling;
        }

        public List<String> getTests() {
            return tests;
        }
    }

    /**
     * Groups three trigger modes, each with a nullable enabled flag and an interval; every field
     * is public with no defaults, so any part missing from the JSON stays null.
     */
    public class TriggerConfig {
        public TriggerConfigInterval interval;
        public TriggerConfigPassive passive;
        public TriggerConfigJobScheduler job_scheduler;

        public TriggerConfig() {
        }

        /**
         * Passive mode carries a fastest interval alongside the regular one; both are Long values
         * that may be null.
         */
        public class TriggerConfigPassive {
            public Boolean enabled;
            public Long fastest_interval_secs;
            public Long interval_secs;
        }

        public class TriggerConfigInterval {
            public Boolean enabled;
            public Long interval_secs;
        }

        public class TriggerConfigJobScheduler {
            public Boolean enabled;
            public Long interval_secs;
        }
    }

    /**
     * Model for In-call settings
     */
    class InCall {

        /**
         * Enable In-call loop; true if not set
         */
        @Since(1.1)
        public Boolean enabled;

        /**
         * Interval in seconds for the In-call test
         */
        @Since(1.1)
        private Integer interval_secs;

        /**
         * In-call test
         */
        @Since(1.1)
        private String test;

        InCall() {
        }

        @SneakyThrows
        public int getInterval() {
            if (interval_secs == null) {
                throw new ConfigException("Interval cannot be null");
            }

            return interval_secs;
        }

        public String getTest() {
            return test;
        }

        public boolean isEnabled() {
            return enabled == null ? true : enabled;
        }
    }

    /**
     * Checked exception thrown by InCall.getInterval; as a non-static inner class, each instance
     * is tied to a Config.
     */
    class ConfigException extends Exception {

        ConfigException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Data quotas for mobile and wifi connections
     */
    public class DataQuota {

        @Since(1.0)
        private Integer mobile;

        @Since(1.0)
        private Integer wifi;

        public int getMobile() {
            // 100 for mobile and 2000 for wifi when absent; no unit is stated.
            return mobile == null ? 100 : mobile;
        }

        public int getWifi() {
            return wifi == null ? 2000 : wifi;
        }
    }

    /**
     * Upload filter by network id and wifi ssid
     */
    @SuppressWarnings("WeakerAccess")
    public class UploadFilter {

        /**
         * Filter is for development only; false if not set
         */
        @Since(1.0)
        private Boolean dev_only;

        /**
         * Match against network_id name
         */
        @Since(1.0)
        private String network_id;

        /**
         * Match against wifi ssid
         */
        @Since(1.0)
        private String wifi_ssid;

        public UploadFilter() {
        }

        /**
         * Null when absent; neither match field has a default.
         */
        public String getNetworkId() {
            return network_id;
        }

        public String getWifiSsid() {
            return wifi_ssid;
        }

        public boolean isDevOnly() {
            return dev_only == null ? false : dev_only;
        }
    }

    /**
     * Visual test filter by network id and wifi ssid
     */
    @SuppressWarnings("WeakerAccess")
    public class VisualTestFilter {

        /**
         * Match filter against network_id name
         */
        @Since(1.0)
        private String network_id;

        /**
         * Match filter against wifi ssid
         */
        @Since(1.0)
        private String wifi_ssid;

        public VisualTestFilter() {
        }

        public String getNetworkId() {
            return network_id;
        }

        public String getWifiSsid() {
            return wifi_ssid;
        }
    }

    /**
     * Wifi filter by name and wifi ssid
     */
    @SuppressWarnings("WeakerAccess")
    public class WifiFilter {

        /**
         * Match filter against network name
         */
        @Since(1.0)
        private String name;

        /**
         * Match filter against wifi ssid
         */
        @Since(1.0)
        private String wifi_ssid;

        /**
         * Instances arrive through TestServer's wifi_filter list.
         */
        public WifiFilter() {
        }

        public String getName() {
            return name;
        }

        public String getWifiSsid() {
            return wifi_ssid;
        }
    }

    /**
     * Network filter by name and network id
     */
    public static class NetworkFilter {

        /**
         * Static, unlike most nested models here, and the only filter class with setters, so code
         * can build or edit instances without a Config.
         */
        @Since(1.0)
        private String name;

        @Since(1.0)
        private String network_id;

        public NetworkFilter() {
        }

        public String getName() {
            return name;
        }

        public String getNetworkId() {
            return network_id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setNetworkId(String networkId) {
            this.network_id = networkId;
        }
    }

    /**
     * Static model for TWAMP probing: probe count, host list, interval and server-selection
     * limits, each getter with its own default.
     */
    public static class TwampSettings {
        private Integer count;
        private List<TwampSettings.Host> hosts;
        private Integer interval_ms;
        private TwampSettings.Selection selection;

        public TwampSettings() {
        }

        public int getCount() {
            return this.count == null ? 100 : this.count;
        }

        public List<TwampSettings.Host> getHosts() {
            return this.hosts == null ? new ArrayList<>() : this.hosts;
        }

        /**
         * Interval in seconds
         */
        public double getInterval() {
            // Converts milliseconds to seconds: an interval_ms of 250 gives 0.25; when absent the
            // result is 0.01, i.e. 10 ms.
            return this.interval_ms == null ? 0.01D : this.interval_ms / 1000.0D;
        }

        public TwampSettings.Selection getSelection() {
            // A new Selection gives 500, 3 and 86400 from its getters.
            return this.selection == null ? new TwampSettings.Selection() : this.selection;
        }

        /**
         * lat and lon are boxed Double but their getters return double, so a host missing either
         * coordinate makes getLat or getLon throw NullPointerException on unboxing.
         */
        public static class Host {
            private String host;

            private Double lat;

            private Double lon;

            public Host() {
            }

            public String getHost() {
                return host;
            }

            public double getLat() {
                return lat;
            }

            public double getLon() {
                return lon;
            }
        }

        public static class Selection {
            private Integer distance_km;
            private Integer max_servers;
            private Integer ttl;

            public Selection() {
            }

            public int getDistance() {
                return distance_km == null ? 500 : distance_km;
            }

            public int getMaxServers() {
                return max_servers == null ? 3 : max_servers;
            }

            public int getTtl() {
                return ttl == null ? 86400 : ttl;
            }
        }
    }


    /**
     * Test server with its available tests and filters
     */
    public static class TestServer {

        /**
         * Test server is for development only; false if not set
         */
        @Since(1.0)
        private Boolean dev_only;

        /**
         * Network filters of the test server; empty list if not set
         */
        @Since(1.0)
        private List<NetworkFilter> network_filter;

        @Since(1.0)
        private String server;

        @Since(1.0)
        private String test_url;

        /**
         * Available tests for this server
         */
        @Since(1.0)
        private List<AvailableTest> tests_available;

        /**
         * Wifi filters of the test server; empty list if not set
         */
        @Since(1.0)
        private List<WifiFilter> wifi_filter;

        public TestServer() {
        }

        /**
         * The empty-list fallback is not stored; use setNetworkFilter to change the filters.
         */
        public List<NetworkFilter> getNetworkFilter() {
            return network_filter == null ? new ArrayList<>() : network_filter;
        }

        public String getServer() {
            return server;
        }

        public String getTestUrl() {
            return test_url;
        }

        public List<AvailableTest> getTestsAvailable() {
            // Null when absent, unlike the two filter lists.
            return tests_available;
        }

        public List<WifiFilter> getWifiFilter() {
            return wifi_filter == null ? new ArrayList<>() : wifi_filter;
        }

        public boolean isDevOnly() {
            return dev_only == null ? false : dev_only;
        }

        /**
         * Replaces the whole list and stores the argument as given, so later changes to that list
         * show through getNetworkFilter.
         */
        public void setNetworkFilter(List<NetworkFilter> networkFilter) {
            network_filter = networkFilter;
        }
    }

    /**
     * Test available on a test server
     */
    public abstract class AvailableTest {

        /**
         * Each subclass returns its own test_type field.
         */
        public abstract String getTestType();
    }

    /**
     * Connectivity test model
     */
    public class AvailableTestConnectivity extends AvailableTest {

        @Since(1.0)
        private Integer repeat;

        @Since(1.0)
        private String test_type;

        @Since(1.0)
        private String url;

        public AvailableTestConnectivity() {
            super();
        }

        public int getRepeat() {
            // Defaults to a single run when repeat is absent.
            return repeat == null ? 1 : repeat;
        }

        @Override
        public String getTestType() {
            return test_type;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * Ping test model
     */
    public class AvailableTestPing extends AvailableTest {

        /**
         * Starts at -1 and is never reassigned here; getRepeat returns it.
         */
        @Since(1.0)
        private final Integer repeat = -1;

        @Since(1.0)
        private String test_type;

        @Since(1.0)
        private String url;

        @Since(2.0)
        private String url2;

        public AvailableTestPing() {
        }

        public int getRepeat() {
            return repeat;
        }

        @Override
        public String getTestType() {
            return test_type;
        }

        public String getUrl() {
            // url2 wins when present, else url; url2 is @Since(2.0), so below Gson version 2.0 it
            // stays null and url is used.
            return url2 != null ? url2 : url;
        }
    }

    /**
     * Download & Upload remote test
     */
    public class AvailableTestDownloadUpload extends AvailableTest {

        @Since(1.0)
        private Integer duration;

        @Since(1.0)
        private Integer fast_pct_cut;

        @Since(1.0)
        private Integer ramp_up;

        private Integer samples_interval_ms;

        private Integer size_kb;

        @Since(1.0)
        private Integer slow_pct_cut;

        @Since(1.0)
        private String test_type;

        @Since(1.0)
        private String url;

        /**
         * Read only when the Gson version is 2.0 or unset; otherwise getUrls returns null while
         * url stays available.
         */
        @Since(2.0)
        private List<DownloadUrls> urls;

        public AvailableTestDownloadUpload() {
        }

        public int getDuration() {
            // Unboxes duration, so a missing duration throws NullPointerException instead of
            // giving a default.
            return duration;
        }

        public int getFastPctCut() {
            // -1 when absent; getSlowPctCut falls back the same way.
            return fast_pct_cut == null ? -1 : fast_pct_cut;
        }

        public int getRampUp() {
            return ramp_up == null ? 0 : ramp_up;
        }

        public int getSamplesInterval() {
            // 100 when samples_interval_ms is absent.
            return samples_interval_ms == null ? 100 : samples_interval_ms;
        }

        public Integer getSizeKb() {
            // Boxed and without a default, so callers see null when size_kb is missing.
            return size_kb;
        }

        public int getSlowPctCut() {
            return slow_pct_cut == null ? -1 : slow_pct_cut;
        }

        @Override
        public String getTestType() {
            return test_type;
        }

        public String getUrl() {
            return url;
        }

        public List<DownloadUrls> getUrls() {
            return urls;
        }
    }

    /**
     * One URL with a float weight; weight is a primitive, so it reads as 0.0 when the JSON omits
     * it.
     */
    public class DownloadUrls {

        private String url;

        @SuppressWarnings("unused")
        private float weight;

        public DownloadUrls() {
        }

        public String getUrl() {
            return url;
        }

        public float getWeight() {
            return weight;
        }
    }

    /**
     * Visual or otherwise configurable tests
     */
    @SuppressWarnings("WeakerAccess")
    public class SurveyTest {

        /**
         * If true - configurable test is displayed by default
         */
        @Since(1.1)
        @SerializedName("default")
        private boolean mDefault;

        /**
         * Survey id
         */
        @Since(1.1)
        private String survey;

        /**
         * Test id used in Test settings to specify interval
         */
        @Since(1.1)
        private String test_id;

        /**
         * Test implementation that we are using
         */
        @Since(1.1)
        private String test_type;

        /**
         * Urls to run web tests for
         */
        @Since(1.1)
        private String[] web_urls;

        /**
         * Array of youtube video ids for the YouTube test
         */
        @Since(1.3)
        private String[] youtube_ids;

        /**
         * Youtube video id prefix
         */
        @Since(1.3)
        private String youtube_prefix;

        public String getSurvey() {
            return survey;
        }

        public String getTestId() {
            return test_id;
        }

        public String getTestType() {
            return test_type;
        }

        public String[] getWebUrls() {
            // Both arrays here are null when absent; there is no empty-array fallback.
            return web_urls;
        }

        public String[] getYoutubeIds() {
            return youtube_ids;
        }

        public String getYoutubePrefix() {
            return youtube_prefix;
        }

        /**
         * mDefault maps to the JSON key "default", which is a Java keyword; as a primitive boolean
         * it is false when absent.
         */
        public boolean isDefault() {
            return mDefault;
        }
    }

    /**
     * Test settings enable configuration on the specific tests that should run in the subgroups of tests
     */
    public class TestSetting {

        /**
         * Settings id
         */
        @Since(1.1)
        private String id;

        /**
         * Test settings interval in seconds
         */
        @Since(1.1)
        private Integer interval_secs;

        /**
         * Array of test ids that belong to the interval settings
         */
        @Since(1.1)
        private List<String> tests;

        public String getId() {
            return id;
        }

        public int getInterval() {
            // Unboxes interval_secs, so a missing interval throws NullPointerException rather than
            // giving a default.
            return interval_secs;
        }

        public List<String> getTests() {
            // Null when tests is absent.
            return tests;
        }
    }
}
