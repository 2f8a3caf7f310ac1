package com.evtavo.hdcovmap;

import com.google.android.gms.maps.model.LatLng;
import com.evtavo.hdcovmap.models.SearchResult;

import java.util.List;

/**
 * Callback interface for the HDCovMap, implemented by the hosting application.
 * E.g. The application can update its UI in response to these callbacks.
 */

public interface HDCovMapCallBack {

    /**
     * Called when the status bar is to be updated
     * @param title The status text
     * @param info The address overlay text
     * @param bgColor The background colour of the status bar
     * @param isError Set to true if the status text represents an error
     */
    void updateStatusWithTitle(String title, String info, int bgColor, boolean isError);

    /**
     * Called when the coverage strength bar is to be updated.
     * @param strength The number of filled segments in the bar
     * @param silverVal The second bar value
     */
    void updateCoverageStrength(int strength, int silverVal);

    /**
     * called when the search bar is to be updated.
     * @param markerAddressString The search string
     */
    void updateSearchBarWithText(String markerAddressString);

    /**
     * Called when the coverage check is complete and the results are to be displayed.
     * @param strength The coverage score index
     * @param callId The text label for the coverage score
     */
    public void updateCoverageWithIndex(int strength, String callId);

    /**
     * This callback is sent when the camera starts to move
     *
     * Possible use: use this to hide your annotation view.
     */
    void cameraStartMove();

    /**
     * This callback is sent when the camera stops moving.
     */
    void cameraStoppedMove();

    /**
     * Called when a status check is complete.
     * @param barIndex The resulting bar index
     */
    void statusCheckComplete(int barIndex);

    /**
     * When the API has successfully initialised
     */
    void apiInitialisationComplete();

    /**
     * API initialisation fail callback
     * @param reasonForFailure Description of why initialisation failed
     */
    void apiInitialisationFailed(String reasonForFailure);

    /**
     * Called when the map camera moved to a new position.
     * @param pos The map camera position in LatLng co-ordinates
     * @param strength The coverage status index
     */
    void mapMovedToNewPosition(LatLng pos, int strength);

    /**
     * Called when there are multiple search results found for the users search query in the search bar
     * @param addressList The list of found addresses
     */
    void multipleSearchResults(List<SearchResult> addressList);

    /**
     * Called when a status check failed.
     * @param success The status check flag
     */
    void statusCheckFailed(boolean success);

    /**
     * Called when the coverage check fails.
     */
    void coverageCheckFailed();

    /**
     * Called when there are no search results for the map;
     */
    void noResultsFound();

    /**
     * Called in order to dynamically update the text inside the annotation view.
     * @param infoString The text to put into the annotation view.
     */
    void annotationInformation(String infoString);

}
