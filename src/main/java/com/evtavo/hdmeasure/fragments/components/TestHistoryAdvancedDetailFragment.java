/*
 * Shows the full detail of one stored test result: its date, a small map of where it was taken,
 * and a stack of key/value sections read from the result's JSON. onCreateView takes the entry from
 * the arguments and starts loading the map asynchronously. It then builds the sections from top to
 * bottom, placing each one below the view returned for the previous one. onMapReady later uses the
 * same entry to place a marker or to hide the map. A nested SupportMapFragment subclass lays a
 * tinted frame over its map and reports press and release touches to a listener.
 */
package com.evtavo.hdmeasure.fragments.components;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evtavo.hdmeasure.content.TestResultEntry;
import com.evtavo.hdmeasure.helpers.TestDetailsHelper;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import com.evtavo.hdmeasure.R;

import org.json.simple.JSONObject;

public class TestHistoryAdvancedDetailFragment extends Fragment implements OnMapReadyCallback {
    private FrameLayout mapContainer;
    /**
     * Set in onCreateView and read again in onMapReady, which can only run after getMapAsync has
     * been called from onCreateView.
     */
    private TestResultEntry testResult;

    public TestHistoryAdvancedDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_test_history_detail_advanced, container, false);
        // The caller must supply the entry under the key "TestResultEntry". If the fragment has no
        // arguments, this line throws.
        testResult = getArguments().getParcelable("TestResultEntry");


        FragmentActivity context = getActivity();

        mapContainer = v.findViewById(R.id.mapContainer);
        // The map is added as a child fragment inside mapContainer, and its callback comes back to
        // onMapReady once the map has loaded.
        SupportMapFragment mapFragment = new SupportMapFragment();
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.add(R.id.mapContainer, mapFragment);
        trans.commit();
        mapFragment.getMapAsync(this);

        RelativeLayout layout = v.findViewById(R.id.detailLayout);

        TextView mDateTextView = v.findViewById(R.id.dateText);
        // The pattern uses a fixed English locale and a 24-hour clock, so 2:05:09 PM shows as
        // 14:05:09 after the date part.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
        String dateString = formatter.format(testResult.getDate());
        mDateTextView.setText(dateString);

        // All sections, including device data, are built only when the result map has a
        // device_data entry. Otherwise only the date and the map are shown.
        if(testResult.getResult() != null && testResult.getResult().containsKey("device_data")){
            JSONObject deviceData = (JSONObject) testResult.getResult().get("device_data");
            // Copying the keys into a TreeSet lists the device fields in alphabetical order
            // instead of the JSON object's hash order.
            Set<String> sortedKeys = new TreeSet<String>(deviceData.keySet());
            Iterator iterator = sortedKeys.iterator();

            View prevHeader = v.findViewById(R.id.deviceDataHeader);

            TableLayout tl = new TableLayout(context);
            // The table is anchored below the device data header from the layout, and this id lets
            // the BELOW rules of later sections point at it.
            tl.setId(1);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.BELOW, prevHeader.getId());
            layout.addView(tl, p);

            while (iterator.hasNext()) {
                TableRow tr = new TableRow(context);
                String key = (String) iterator.next();
                // String.valueOf turns nested objects, numbers and a null value into text, so a
                // null value shows as "null".
                String value = String.valueOf(deviceData.get(key));
                TextView kView = new TextView(context);
                TextView vView = new TextView(context);
                kView.setText(key + ": ");
                vView.setText(value);
                tr.addView(kView);
                tr.addView(vView);
                tl.addView(tr);
            }

            // prevView is the anchor that each injectData call places its section below. Each
            // call's return value becomes the anchor for the next call, so the order of the calls
            // is the order on screen.
            View prevView = tl;
            // This local variable shadows the testResult field, which is why the entry is reached
            // through this.testResult below.
            JSONObject testResult = null;
            JSONObject phoneLocation = null;
            JSONObject wifiData = null;
            JSONObject networkData = null;
            // Either the cast or the section builder can throw for the test section. The exception
            // is printed, and prevView keeps pointing at the device table so that later sections
            // still attach.
            try {
                testResult = (JSONObject) this.testResult.getResult().get("test_result");
                prevView = TestDetailsHelper.injectData(context, "Test: ", layout, prevView, testResult, v);
            } catch (Exception e){
                e.printStackTrace();
            }

            // When a key is missing, get returns null, and that null is what injectData receives.
            phoneLocation = (JSONObject) this.testResult.getResult().get("phone_location");
            prevView = TestDetailsHelper.injectData(context, "Location data: ", layout, prevView, phoneLocation, v);

            networkData = (JSONObject) this.testResult.getResult().get("network_data");
            prevView = TestDetailsHelper.injectData(context, "Network data: ", layout, prevView, networkData, v);

            wifiData = (JSONObject) this.testResult.getResult().get("wifi_data");
            prevView = TestDetailsHelper.injectData(context, "Wifi data: ", layout, prevView, wifiData, v);

            try {
                // Getting the uploadable data is wrapped in the same way, so the cell info section
                // still follows if it fails.
                prevView = TestDetailsHelper.injectData(context, "Misc: ", layout, prevView, this.testResult.getUploadable(), v);
            } catch (Exception e){
                e.printStackTrace();
            }

            JSONObject tManager = (JSONObject) this.testResult.getResult().get("telephony_manager");
            // Cell info sits one level down, under telephony_manager. When that object is absent,
            // null is passed on.
            JSONObject data = tManager != null ? (JSONObject) tManager.get("cellInfo") : null;
            prevView = TestDetailsHelper.injectData(context, "Cell info", layout, prevView, data, v);
        }

        return v;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // A value of exactly zero in either latitude or longitude counts as having no location,
        // and the whole map container is then hidden.
        TestResultEntry.LatLng latLng = testResult.getLatLng();
        LatLng latlng = new LatLng(latLng.latitude, latLng.longitude);
        Log.i("test", latlng+ "");
        if(latlng.latitude == 0 || latlng.longitude == 0) {
            mapContainer.setVisibility(View.GONE);
        } else {
            googleMap.addMarker(new MarkerOptions().position(latlng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 14));

            // The circle's radius in metres is the stored location accuracy. It is drawn with a
            // thin blue outline and a blue fill at alpha 0x22 out of 0xff.
            googleMap.addCircle(new CircleOptions()
                    .center(latlng)
                    .radius(testResult.getLocationAccuracy())
                    .strokeWidth(2)
                    .strokeColor(Color.BLUE)
                    .fillColor(0x220000ff));
        }



        // The toolbar and every gesture are turned off, so the map behaves as a still picture
        // inside the detail view.
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
    }

    /**
     * Puts a full-size, tinted TouchableWrapper over the map view it inflates, so touches on the
     * map pass through the wrapper first.
     */
    public static class ScrollableMap extends SupportMapFragment {

        private OnTouchListener touchListener;

        @Override
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            // The view returned for the map is treated as a ViewGroup, so the overlay is added as
            // its last child and drawn on top.
            View layout = super.onCreateView(layoutInflater, viewGroup, bundle);
            View frameLayout = new TouchableWrapper(getActivity());
            frameLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mapOverlayBackground));


            ((ViewGroup) layout).addView(frameLayout,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            return layout;
        }




        public void setListener(OnTouchListener listener) {
            touchListener = listener;
        }

        public interface OnTouchListener {
            void onTouch();
        }

        public class TouchableWrapper extends FrameLayout {

            public TouchableWrapper(Context context) {
                super(context);
            }

            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // Only plain down and up actions reach the listener; moves and other actions pass
                // straight on. The method returns the superclass result, so the map still receives
                // every touch.
                int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        touchListener.onTouch();
                        break;

                    case MotionEvent.ACTION_UP:
                        touchListener.onTouch();
                        break;
                }

                return super.dispatchTouchEvent(ev);
            }
        }
    }
}
