/*
 * Builds request paths for the coverage, sites, stores, hotspots and care outage endpoints and
 * resolves them to full URLs. It performs the reads and posts through the IHDAuthenticate given to
 * the constructor, then turns the JSON replies into string tables, search results or a JSONObject.
 * Paths end with the authenticator's customer app id and an entry from the static urlSuffixes
 * list. Posted bodies carry a CRC32 checksum in the path after /check/. populateConfig works from
 * the static MainConfig, which must be set first, and publishes the overlay layer table and legend
 * labels in static fields shared by all instances.
 */
package com.evtavo.hdcovmap;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.evtavo.hdauthenticate.IHDAuthenticate;
import com.evtavo.hdcovmap.models.SearchResult;
import com.evtavo.shared.entity.InitParams;
import com.evtavo.shared.entity.MainConfig;
import com.evtavo.shared.entity.OverlayLayerElement;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonPrimitive;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The client responsible for reading data from the HD APIs
 */


class CovMapApiClient {

    /**
     * Four legend labels: index 0 is a placeholder dash, then stores, hotspots and sites. Replaced
     * only when populateConfig succeeds.
     */
    static String[]             legendItems;
    /**
     * Path suffixes picked by position in each request; indexes 1 to 5 are read, so the list needs
     * at least six entries before any fetch.
     */
    static List<String> urlSuffixes;
    private IHDAuthenticate authenticator;

    /**
     * Input to populateConfig; set to null when populating fails.
     */
    static MainConfig config;
    /**
     * When true, site rows carry each record's id; otherwise they carry the fixed label Base
     * Station.
     */
    boolean                         useStationIds;
    /**
     * Overwritten by populateConfig only when the init params carry a value.
     */
    static int                      minCovBars;
    /**
     * Sent as custom_ids[] fields in coverage-check posts; null means an empty body.
     */
    private String                  customIds[];
    /**
     * Eight rows by one column per shown layer, plus a placeholder column 0; filled by
     * populateConfig.
     */
    static String[][]               overlayLayerTable;
    /**
     * Stored one above the API's value, so the default of 1 matches an API value of 0.
     */
    static int                      defaultOverlayLayer = 1;

    /**
     * Id of the last result parsed by searchAddress, or empty after a failed search.
     */
    String lastSearchId = "";

    protected CovMapApiClient(IHDAuthenticate authenticator, boolean useStationIds, String[] custIds) {
        customIds = custIds;
        this.authenticator = authenticator;
        this.useStationIds = useStationIds;
    }


    /**
     * Returns the CRC32 of the string's bytes in the platform default charset as 8 uppercase hex
     * digits; a value of 0x1A2B becomes 00001A2B. Callers compute it over POST:body:POST, so the
     * path carries a checksum of the exact body sent.
     */
    private String checksumHex(String s) {
        byte bytes[] = s.getBytes();
        Checksum checksum = new CRC32();

        // update the current checksum with the specified array of bytes
        checksum.update(bytes, 0, bytes.length);

        // get the current checksum value
        long checksumValue = checksum.getValue();
        String chHex = Long.toHexString(checksumValue).toUpperCase();
        int len = chHex.length();
        // left-pad to 8 hex digits
        for (int i = 1; i <= (8 - len); i++) {
            chHex = "0" + chHex;
        }
        return chHex;
    }

    /**
     * JSON string primitives yield their raw content without quotes; any other element falls back
     * to its JSON text.
     */
    private String legendLabel(JsonElement element) {
        return element instanceof JsonPrimitive ? ((JsonPrimitive) element).getContent() : element.toString();
    }

    private String buildUrl(String endpoint) {
        // resolve the endpoint fragment to a full URL via the authenticator
        return (authenticator.getUrlForFragment(endpoint));
    }

    /**
     * Failures are printed and an empty string is returned; callers parse that inside their own
     * try blocks, which then produce their failure results.
     */
    private String readApi(String url) {
        String line = "";
        try {
            line = authenticator.readAPI(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Needs a non-empty string, since its last character is read first. Drops one trailing slash,
     * URL-encodes as UTF-8, then rewrites + as %20 and escapes the . * - _ characters that
     * URLEncoder leaves alone: "a b-c/" becomes a%20b%2Dc.
     */
    private String encodeParam(String param) {
        String outStr;
        String fixedParam = param;
        if (param.charAt(param.length() - 1) == '/')
            fixedParam = fixedParam.substring(0, fixedParam.length() - 1);
        try {
            outStr = URLEncoder.encode(fixedParam, "UTF-8")
                    .replace("+", "%20")
                    .replace(".", "%2E")
                    .replace("*", "%2A")
                    .replace("-", "%2D")
                    .replace("_", "%5F");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            outStr = "VOID";
        }
        return outStr;
    }

    /**
     * Posts a coverage check for one point. The body is coverage_check=true plus one custom_ids[]
     * field per custom id, e.g. coverage_check=true&custom_ids[]=x&custom_ids[]=y, or empty when
     * customIds is null. Returns the raw reply, or an empty string on IOException.
     */
    protected String postCoverageCheck(float lon, float lat, int layer, int ctype) {
        String line = "";
        StringBuilder paramsBuilder = new StringBuilder();

        if (customIds != null) {
            paramsBuilder.append("coverage_check=true");
            for (String customId : customIds) {
                paramsBuilder.append("&custom_ids[]=").append(encodeParam(customId));
            }
        }
        String params = paramsBuilder.toString();
        String chHex = checksumHex("POST:" + params + ":POST");


        String coverageCheckDetailsURL = "/coverage/" + authenticator.getApiVersion() + "/near/layer/" + layer + "/ctype/" + ctype + "/lon/" + lon + "/lat/" + lat + "/check/" + chHex + authenticator.getCustAppId() + urlSuffixes.get(5);
        String url = buildUrl(coverageCheckDetailsURL);

        try {
            // The measurement session from the session manager is sent along with the body.
            line = authenticator.writeAPI(url,
                    authenticator.getSessionManager().getMeasSession(), params);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return line;
    }

    /**
     * Row 0 holds only the record count in column 0; rows 1 to n hold label, latitude and
     * longitude as strings, so two records give a 3x3 array with [0][0] of 2. On any failure it
     * returns a 1x1 array holding 0, so callers can always read the count from [0][0].
     */
    protected String[][] fetchSites(float lon, float lat) {
        String url;
        String line;
        String[][] masts = null;
        url = "/sites/" + authenticator.getApiVersion() + "/near/radius/-1/lon/" + lon + "/lat/" + lat + authenticator.getCustAppId() + urlSuffixes.get(1);
        url = buildUrl(url);
        line = readApi(url);

        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(line);
            JSONArray recordsList = (JSONArray) jsonParser.parse(jsonObject.get("records").toString());
            JSONObject rec, point;
            int num = recordsList.size();

            masts = new String[num + 1][3];
            masts[0][0] = num + "";

            if (num > 0) {
                for (int i = 1; i <= num; i++) {
                    rec = (JSONObject) recordsList.get(i - 1);
                    if (useStationIds) {
                        masts[i][0] = rec.get("id").toString();
                    } else {
                        masts[i][0] = "Base Station";
                    }
                    point = (JSONObject) jsonParser.parse(rec.get("point").toString());
                    masts[i][1] = point.get("lat").toString();
                    masts[i][2] = point.get("lon").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CovMapApiClient.class.getName(), "Could not download mast file");
            masts = new String[1][1];
            masts[0][0] = "0";
        }

        return masts;
    }

    /**
     * Returns one SearchResult per entry of search_results, an empty list when that array is
     * empty, and null when the request or parsing fails. lastSearchId is left as the id of the
     * last entry.
     */
    protected List<SearchResult> searchAddress(String addressString) {
        String url;
        String addressHex;
        String line;
        addressHex = encodeParam(addressString);

        List<SearchResult> searchResults = new ArrayList<>();

        url = "/coverage/" + authenticator.getApiVersion() + "/near/address/" + addressHex + authenticator.getCustAppId() + urlSuffixes.get(5);
        url = buildUrl(url);
        line = readApi(url);
        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(line);
            JSONArray potentialMatchesArray = (JSONArray) jsonObject.get("search_results");

            for (int i = 0; i < potentialMatchesArray.size(); i++) {
                JSONObject record = (JSONObject) potentialMatchesArray.get(i);
                String point = record.get("point").toString();
                lastSearchId = record.get("id").toString();
                JSONObject coord = (JSONObject) jsonParser.parse(point);
                String longitude = coord.get("lon").toString();
                String latitude =  coord.get("lat").toString();

                // The coordinate strings must parse as doubles; otherwise the whole search fails
                // and returns null, discarding results already collected.
                searchResults.add(new SearchResult(lastSearchId, new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude))));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CovMapApiClient.class.getName(), "Search location file download failed");
            lastSearchId = "";
            return null;
        }

        return searchResults;
    }

    /**
     * Same table shape and failure result as fetchSites. Column 0 puts store name, address1 with
     * postcode, and phone on three lines, and a missing key appears as the text null.
     */
    protected String[][] fetchShops(float lon, float lat){
        String url;
        String line;
        String[][] shops = null;
        Log.i("HDCovMap", "getShops");
        url = "/stores/" + authenticator.getApiVersion() + "/near/radius/-1/lon/" + lon + "/lat/" + lat + authenticator.getCustAppId() + urlSuffixes.get(3);
        url = buildUrl(url);
        line = readApi(url);

        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject jsonObject = (JSONObject) jsonParser.parse(line);
            JSONArray recordsList =  (JSONArray) jsonObject.get("records");

            int num = recordsList.size();

            shops = new String[num + 1][3];
            shops[0][0] = num + "";

            if (num > 0) {
                for (int i = 1; i <= num; i++) {
                    JSONObject rec = (JSONObject) recordsList.get(i-1);
                    shops[i][0] = rec.get("store_name") + "\n" + rec.get("address1") + " " + rec.get("postcode") + "\n" + rec.get("voicephone");
                    // Unlike in sites and hotspots, point is cast directly here, so it must
                    // already be a JSON object.
                    JSONObject point = (JSONObject) rec.get("point");
                    shops[i][1] = point.get("lat").toString();
                    shops[i][2] = point.get("lon").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CovMapApiClient.class.getName(), "Could not download Shops file");
            shops = new String[1][1];
            shops[0][0] = "0";
        }

        return shops;
    }

    /**
     * Posts an outage query and returns the parsed reply, or null if the post or parse throws;
     * other exceptions propagate. The caller's Bundle, or a new one when null, gains browser_uuid
     * and a fresh dash-free check_uuid before its entries are flattened into the form body.
     */
    protected JSONObject fetchOutages(float lon, float lat, int layer, int service, Bundle params, String address) {
        String outages;
        JSONObject jo = null;
        JSONParser parser = new JSONParser();
        String url;
        StringBuilder  encodedParams = new StringBuilder();
        List<String> bundleStringList = new ArrayList<>();

        if (params == null) {
            params = new Bundle();
        }

        params.putString("browser_uuid", authenticator.getSessionManager().getMeasSession().getBrowserUuid());
        params.putString("check_uuid", UUID.randomUUID().toString().replace("-", ""));

        // String values are added unencoded as key=value, and each String[] item becomes
        // key[]=item, URL-encoded; other value types are dropped. Order follows the Bundle's key
        // iteration, and the checksum covers the joined body exactly as posted.
        for (String key : params.keySet()) {
            Object o = params.get(key);
            if(o instanceof String) {
                bundleStringList.add(key + "=" + o);
            } else if(o instanceof String[]) {
                for( String item : (String[])o ) {
                    bundleStringList.add(key + "[]=" + URLEncoder.encode(item));
                }
            }
        }

        encodedParams.append(TextUtils.join("&", bundleStringList));
        String chHex = checksumHex("POST:" + encodedParams.toString() + ":POST");
        // The address path segment is added only when an address is given and layer equals 10.
        if (address != null && layer == 10) {

            url = "/care/" + authenticator.getApiVersion() + "/outages/near/radius/-1/lon/" + lon + "/lat/" + lat + "/service/" + service + "/ctype/" + layer + "/address/" + encodeParam(address) + "/check/" + chHex + authenticator.getCustAppId() + urlSuffixes.get(4);
        } else {
            url = "/care/" + authenticator.getApiVersion() + "/outages/near/radius/-1/lon/" + lon + "/lat/" + lat + "/service/" + service + "/ctype/" + layer + "/check/" + chHex + authenticator.getCustAppId() + urlSuffixes.get(4);
        }
        url = buildUrl(url);
        try {
            outages = authenticator.writeAPI(url, authenticator.getSessionManager().getMeasSession(), encodedParams.toString());
            jo = (JSONObject) parser.parse(outages);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return jo;
    }

    /**
     * Same table shape and failure result as fetchSites; column 0 holds the hotspot name and
     * address on two lines.
     */
    protected String[][] fetchHotspots(float lon, float lat){
        String url;
        String[][] hotspots;

        url = "/hotspots/" + authenticator.getApiVersion() + "/near/radius/-1/lon/" + lon + "/lat/" + lat + authenticator.getCustAppId() + urlSuffixes.get(2);
        url = buildUrl(url);
        String line = readApi(url);

        try {
            JSONParser jsonParser = new JSONParser();
            JSONObject object = (JSONObject) jsonParser.parse(line);
            JSONArray arrayOfRecords = (JSONArray) jsonParser.parse(object.get("records").toString());

            int num = arrayOfRecords.size();
            JSONObject spot;
            JSONObject point;

            hotspots = new String[num + 1][3];
            hotspots[0][0] = num + "";

            if (num > 0) {
                for (int i = 1; i <= num; i++) {
                    spot = (JSONObject) arrayOfRecords.get(i - 1);

                    hotspots[i][0] = spot.get("name") + "\n" + spot.get("address");
                    point = (JSONObject) jsonParser.parse(spot.get("point").toString());
                    hotspots[i][1] = point.get("lat").toString();
                    hotspots[i][2] = point.get("lon").toString();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CovMapApiClient.class.getName(), "Could not download Wifi file");
            hotspots = new String[1][1];
            hotspots[0][0] = "0";
        }

        return hotspots;
    }

    /**
     * Builds the legend labels and overlay layer table from the static config and returns true; on
     * any exception it sets config to null and returns false. Both static results are assigned
     * only at the end, so a failure leaves the previous table and labels in place.
     */
    protected boolean populateConfig(List<String> disabledLayers) {
        try {
            JSONParser jsonParser = new JSONParser();

            Map<String, JsonElement> localisation = config.getLocalisation();
            String[] legendItems = new String[4];

            // Index 0 is a dash; indexes 1 to 3 take localised labels when present, else Stores,
            // Wifi and Sites.
            legendItems[0] = "-";
            if (localisation.get("LegendItemStores") != null)
                legendItems[1] = legendLabel(localisation.get("LegendItemStores"));
            else
                legendItems[1] = "Stores";

            if (localisation.get("LegendItemHotspots") != null)
                legendItems[2] = legendLabel(localisation.get("LegendItemHotspots"));
            else
                legendItems[2] = "Wifi";

            if (localisation.get("LegendItemSites") != null)
                legendItems[3] = legendLabel(localisation.get("LegendItemSites"));
            else
                legendItems[3] = "Sites";

            InitParams initParams = config.getInitParams();
            String invalidateCache = initParams.getInvalidateCache();
            if (initParams.getHealthMinCovBars() != null)
                minCovBars = initParams.getHealthMinCovBars();

            // Visibility precedence, lowest to highest: health list, mobile list, the override
            // keyed by the authenticator's application id, then a non-null disabledLayers
            // argument. An empty final list shows every layer.
            List<String> healthCovLayerVisibility = new ArrayList<>();

            if (initParams.getMobileCovLayerVisibility() != null) {
                healthCovLayerVisibility = initParams.getMobileCovLayerVisibility();
            } else if (initParams.getHealthCovLayerVisibility() != null) {
                healthCovLayerVisibility = initParams.getHealthCovLayerVisibility();
            }


            if (initParams.getMobileCovLayerVisScOverrides() != null && initParams.getMobileCovLayerVisScOverrides().get(authenticator.getApplicationId()) != null) {
                healthCovLayerVisibility = initParams.getMobileCovLayerVisScOverrides().get(authenticator.getApplicationId());
            }

            if(disabledLayers != null) healthCovLayerVisibility = disabledLayers;

            if (initParams.getDefaultOverlayLayer() != null) {
                String val = initParams.getDefaultOverlayLayer();
                // Example: an API value of 2 is stored as 3; an unparseable value is logged and
                // the earlier value kept.
                try {
                    defaultOverlayLayer = Integer.parseInt(val) + 1;
                } catch (NumberFormatException e) {
                    Log.i("populateConfigArray", "Bad defaultOverlayLayer format from API");
                }
            }

            List<OverlayLayerElement> overlayLayerElementList = config.getOverlayLayers();

            String[][] configArray;

            if (healthCovLayerVisibility.size() > 0) {
                // Counts entries exactly equal to True that have a matching overlay element. With
                // visibility True, False, True and two elements, count is 1, giving an 8 by 2
                // table whose column 1 comes from element 0.
                int count = 0;
                for (int i = 0; i < healthCovLayerVisibility.size(); i++) {
                    if (healthCovLayerVisibility.get(i).equals("True") && overlayLayerElementList.size() > i)
                        count++;
                }

                configArray = new String[8][Math.min(count, overlayLayerElementList.size()) + 1];

                // Column 0 is a placeholder: name -, zoom 1 to 18, no image URI and source index
                // -1.
                configArray[0][0] = "-";
                configArray[1][0] = "" + 1;
                configArray[2][0] = "" + 18;
                configArray[3][0] = "";
                configArray[4][0] = "-1";

                int index = 1;

                for (int i = 0; i < healthCovLayerVisibility.size(); i++) {
                    if (healthCovLayerVisibility.get(i).equals("True") && overlayLayerElementList.size() > i) {
                        // Rows are: 0 name, preferring the mobile name over the description; 1 and
                        // 2 zoom range; 3 tile URI, with {subdomain} set to the first listed
                        // subdomain and {invalidate} to the cache token; 4 index into the overlay
                        // list; 5 and 6 bar descriptions and legend as JSON; 7 icon.
                        OverlayLayerElement e = overlayLayerElementList.get(i);
                        if (e.getLayerNameMobile() != null)
                            configArray[0][index] = e.getLayerNameMobile().toString();
                        else configArray[0][index] = e.getLayerDescription().toString();
                        configArray[1][index] = String.valueOf(e.getZoomRangeFrom());
                        configArray[2][index] = String.valueOf(e.getZoomRangeTo());
                        String[] subdomains = e.getImageURISubdomains().toString().split(",");
                        String imgURI = e.getImageURIGoogle().toString();
                        imgURI = imgURI.replace("{subdomain}", subdomains[0]);
                        imgURI = imgURI.replace("{invalidate}", invalidateCache);
                        configArray[3][index] = imgURI;
                        // Stores the position in the full overlay list, not the column, since
                        // hidden layers leave gaps between the two.
                        configArray[4][index] = "" + i;
                        configArray[5][index] = new Gson().toJson(e.getLayerBarDescriptions());
                        configArray[6][index] = new Gson().toJson(e.getLayerLegend());
                        configArray[7][index] = e.getLayerIcon();
                        index++;
                    }
                }
            } else {
                // With no visibility list every layer is shown, in the same 8 rows.
                configArray = new String[8][overlayLayerElementList.size() + 1];

                configArray[0][0] = "-";
                configArray[1][0] = "" + 1;
                configArray[2][0] = "" + 18;
                configArray[3][0] = "";
                configArray[4][0] = "-1";

                int index = 1;

                for (int i = 0; i < overlayLayerElementList.size(); i++) {
                    OverlayLayerElement e = overlayLayerElementList.get(i);
                    if (e.getLayerNameMobile() != null)
                        configArray[0][index] = e.getLayerNameMobile().toString();
                    else configArray[0][index] = e.getLayerDescription();
                    configArray[1][index] = String.valueOf(e.getZoomRangeFrom());
                    configArray[2][index] = String.valueOf(e.getZoomRangeTo());
                    String[] subdomains = e.getImageURISubdomains().split(",");
                    String imgURI = e.getImageURIGoogle();
                    imgURI = imgURI.replace("{subdomain}", subdomains[0]);
                    imgURI = imgURI.replace("{invalidate}", invalidateCache);
                    configArray[3][index] = imgURI;
                    configArray[4][index] = "" + i;
                    configArray[5][index] = new Gson().toJson(e.getLayerBarDescriptions());
                    configArray[6][index] = new Gson().toJson(e.getLayerLegend());
                    configArray[7][index] = e.getLayerIcon();

                    index++;
                }
            }

            // configArray.length is the row count, which is 8 in both branches.
            Log.i(CovMapApiClient.class.getName(), "Configuration array population success " + configArray.length);
            overlayLayerTable = configArray;
            CovMapApiClient.legendItems = legendItems;
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(CovMapApiClient.class.getName(), "Configuration array population failed");
            config = null;
            return false;
        }
        return true;
    }
}
