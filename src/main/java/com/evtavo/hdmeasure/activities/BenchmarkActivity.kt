/*
 * Runs a mobile signal benchmark screen that shows live radio readings beside a map of the
 * device's track, nearby masts and clustered test results. The activity is the view for
 * BenchmarkPresenter: buttons and checkboxes forward input to the presenter, and the presenter
 * calls back through the IBenchmarkView methods to move the map, plot masts, add cluster items and
 * refresh the readings. onResume starts location tracking when fine-location permission is
 * granted, then enters the running state; onPause and onDestroy stop tracking and the update task.
 * The map arrives later through onMapReady: updateLocation skips its work until googleMap is set,
 * while plotMasts and addClusterItem dereference googleMap and clusterManager directly.
 */
package com.evtavo.hdmeasure.activities

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.evtavo.hdmeasure.R
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.android.clustering.ClusterManager
import com.evtavo.hdmeasure.cards.CustomClusterRenderer
import com.evtavo.hdmeasure.cards.MapCardTestItem
import com.evtavo.hdmeasure.components.benchmark.BenchmarkPresenter
import com.evtavo.hdmeasure.components.benchmark.IBenchmarkView
import com.evtavo.hdmeasure.databinding.ActivityBenchmarkBinding
import com.evtavo.hdmeasure.service.RunTests
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BenchmarkActivity : BaseActivity(), OnMapReadyCallback, IBenchmarkView {

    companion object {
        private val TAG: String = BenchmarkActivity::class.java.simpleName
    }

    /**
     * Time in milliseconds of the last back press that showed the toast; 0 until the first press.
     */
    private var lastBackPressTime : Long = 0
    /**
     * Self reference set in onCreate and used as the Context in click listeners, map setup and
     * marker colours.
     */
    private var activity: BenchmarkActivity? = null

    private lateinit var binding: ActivityBenchmarkBinding
    /**
     * True until the first location arrives; it picks a jump with zoom for the first fix and a
     * plain pan for later ones.
     */
    private var firstLocationFix: Boolean = true

    private var presenter: BenchmarkPresenter? = null
    private var googleMap: GoogleMap? = null
    /**
     * The track line, current-position marker and accuracy circle each exist once and are replaced
     * or extended on each location update.
     */
    private var trackPolyline: Polyline? = null
    private var currentLocationMarker: Marker? = null
    private var accuracyCircle: Circle? = null

    /**
     * Mast markers keyed by the latitude text, "mast" and the longitude text, so a mast already
     * drawn is not added again.
     */
    private val markersById = HashMap<String, Marker>()

    /**
     * Created once in onMapReady and reused if the map is delivered again.
     */
    private var clusterManager: ClusterManager<MapCardTestItem>? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so that view inflation passes through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    override fun onBackPressed() {
        // Exits only on a second press within 3000 ms. For example, a first press at t=10000
        // stores 10000 and shows the toast; a press at 12000 gives a gap of 2000 and finishes,
        // while one at 14000 gives 4000 and restarts the wait.
        val t = System.currentTimeMillis()
        // 3 seconds
        if (t - lastBackPressTime > 0 && t - lastBackPressTime < 3000) {
            super.onBackPressed()
        } else {
            lastBackPressTime = System.currentTimeMillis()
            Toast.makeText(this, "Press back button again", Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake while the benchmark is on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        binding = ActivityBenchmarkBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupActionBar("Benchmark")

        // Must be set before any listener or map callback uses activity!!.
        activity  = this

        // The presenter must exist before onResume and the lifecycle callbacks, which dereference
        // it with !!.
        presenter = BenchmarkPresenter(this, this)

        // The switch starts off; updateView pushes its state into the test task on every refresh.
        binding.throttleSwitch.isChecked = false

        supportActionBar!!.setHomeButtonEnabled(false)
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)

        binding.throttleWarning.setOnClickListener {
            val act = activity!!

            MaterialDialog.Builder(act)
                .icon(ContextCompat.getDrawable(act, R.drawable.throttle_warning)!!)
                .title("Throttle warning")
                .content("Collection is throttled as location has not significantly changed in the past 10 minutes")
                .show()
        }

        // getMapAsync calls onMapReady later, so no map work can happen here.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        binding.intervalIncreaseButton.setOnClickListener {
            presenter?.increaseThrottle()
        }

        binding.intervalDecreaseButton.setOnClickListener {
            presenter?.decreaseThrottle()
        }

        // highlight which button is selected
        binding.pauseButton.setOnClickListener {  showPausedState() }
        binding.startButton.setOnClickListener {  showRunningState() }

        binding.connectivityTestCheckBox.setOnClickListener {
            // The checkboxes only forward clicks; updateView later overwrites them from the task's
            // actual test list.
            presenter?.setConnectivityTest(binding.connectivityTestCheckBox.isChecked)
        }

        binding.pingTestCheckBox.setOnClickListener {
            presenter?.setPingTest(binding.pingTestCheckBox.isChecked)
        }

        binding.signalText.setTypeface(null, Typeface.BOLD)
        binding.asuText.setTypeface(null, Typeface.BOLD)
    }

    override fun onDestroy() {
        // Tracking stops first, then the stopped state tells the presenter to stop benchmarking,
        // then the update task ends before super.onDestroy.
        presenter!!.stopLocationTracking()
        showStoppedState()
        presenter!!.stopUpdateTask()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap

        // Initialize the clusterManager to display data on the map
        if (clusterManager == null) {
            clusterManager = ClusterManager(activity!!, this.googleMap)
            this.googleMap!!.setOnCameraIdleListener(clusterManager)
            this.googleMap!!.setOnMarkerClickListener(clusterManager)

            // Clustering algorithm and renderer both come from CustomClusterRenderer, with
            // clusters drawn in colorCluster.
            clusterManager!!.algorithm = CustomClusterRenderer.CustomAlgorithm()
            clusterManager!!.renderer = CustomClusterRenderer(
                activity!!,
                this.googleMap,
                clusterManager,
                ContextCompat.getColor(activity!!, R.color.colorCluster)
            )
        } else {
            clusterManager!!.clearItems()
        }
    }

    override fun onPause() {
        // Leaving the screen pauses rather than stops benchmarking; onResume then calls
        // showRunningState, which restarts the update task.
        presenter!!.stopLocationTracking()
        showPausedState()
        presenter!!.stopUpdateTask()
        super.onPause()
    }

    override fun onResume() {
        Log.d(TAG, "onResume")
        // Tracking starts only when fine location is granted, but the running state is entered
        // either way.
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
            ==
            PackageManager.PERMISSION_GRANTED
        ) {
            presenter!!.startLocationTracking(this)
        }

        showRunningState()

        super.onResume()
    }

    /**
     * Called by the presenter to enable or disable the interval buttons.
     */
    override fun setIntervalDecreaseEnabled(enabled: Boolean) {
        binding.intervalDecreaseButton.isEnabled = enabled
    }

    override fun setIntervalIncreaseEnabled(enabled: Boolean) {
        binding.intervalIncreaseButton.isEnabled = enabled
    }

    override fun setIntervalText(intervalText: String) {
        binding.intervalText.text = intervalText
    }

    /**
     * Row 0, column 0 holds the row count as text; rows 1 to that count hold latitude in column 1
     * and longitude in column 2. For example, masts[0][0] = "2" reads rows 1 and 2, and a count of
     * 0 adds nothing.
     */
    override fun plotMasts(masts: Array<Array<String?>>) {
        // get number of array rows
        val numberInArray = masts[0][0]!!.toInt()
        Log.i("FindMasts", "Number in array" + numberInArray);
        if (numberInArray > 0) {
            for (i in 1..numberInArray) {
                val fsid = masts[i][1] + "mast" + masts[i][2]
                if (markersById.containsKey(fsid)) {
                    continue
                }
                // When more than 200 markers are stored, all of them are removed before the next
                // one is added, so at 201 the map is cleared. Iterating over a toList copy allows
                // removal from the map inside the loop.
                if (markersById.size > 200) {
                    for ((k, marker) in markersById.toList()) {
                        marker.remove()
                        markersById.remove(k)
                    }
                }
                val latLng = LatLng(masts[i][1]!!.toDouble(), masts[i][2]!!.toDouble())
                val markerOptions = MarkerOptions().position(latLng)

                // The icon is a 50 by 50 bitmap with a circle of radius 12 at its centre; an
                // anchor of 0.5, 0.5 centres it on the mast's coordinates.
                val bmp = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_4444)
                val canvas = Canvas(bmp)
                val paint = Paint()

                paint.strokeWidth = 7F

                paint.color = ContextCompat.getColor(activity!!, R.color.colorPrimary)

                canvas.drawCircle(25F, 25F, 12F, paint)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp))
                markerOptions.anchor(0.5F, 0.5F)
                // The marker is added and recorded in markersById on the UI thread, which the map
                // requires.
                this.runOnUiThread {
                    val marker = googleMap!!.addMarker(markerOptions)
                    markersById.put(fsid, marker!!)
                }
            }
        }
    }

    override fun updateLocation(location: Location) {
        if (googleMap != null) {
            val latLng = LatLng(location.latitude, location.longitude)

            // The first fix jumps to zoom 15; later fixes animate a pan and keep the user's zoom.
            if (firstLocationFix) {
                firstLocationFix = false
                googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f))
            } else {
                googleMap!!.animateCamera(CameraUpdateFactory.newLatLng(latLng))
            }

            val markerOptions = MarkerOptions().position(latLng)

            // The current-position icon is a larger circle, radius 15, in colorLocation, centred
            // the same way as the mast icons.
            val bmp = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_4444)
            val canvas = Canvas(bmp)
            val paint = Paint()

            paint.strokeWidth = 10F

            paint.color = ContextCompat.getColor(activity!!, R.color.colorLocation)

            canvas.drawCircle(25F, 25F, 15F, paint)
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmp))
            markerOptions.anchor(0.5F, 0.5F)

            // Clear previous location marker
            if (currentLocationMarker != null) {
                currentLocationMarker!!.remove()
            }
            currentLocationMarker = googleMap!!.addMarker(markerOptions)

            // While paused, only the position marker moves: no masts are fetched, the accuracy
            // circle is not replaced and no track point is added.
            if (presenter!!.isPaused) {
                return
            }

            // Longitude is passed before latitude.
            presenter?.getMasts(location.longitude, location.latitude)

            // Clear previous accuracy circle
            if (accuracyCircle != null) {
                accuracyCircle!!.remove()
            }
            // A circle is drawn only when accuracy exceeds 10 m, with its radius equal to the
            // accuracy. For example, 25 m gives a 25 m circle, while 8 m removes the old circle
            // and draws none.
            if (location.accuracy > 10) {
                accuracyCircle = googleMap!!.addCircle(
                    CircleOptions()
                        .center(latLng)
                        .radius(location.accuracy.toDouble())
                        .fillColor(Color.parseColor("#8887CEFA"))
                        .strokeColor(Color.parseColor("#DD87CEFA"))
                )
            }

            // Fixes worse than 50 m are left out of the track, so 30 m is added and 60 m is
            // skipped.
            if (location.accuracy > 50) {
                return
            }

            if (trackPolyline == null) {
                trackPolyline =
                    googleMap!!.addPolyline(PolylineOptions().add(latLng).width(4f).color(Color.RED))
            } else {
                // The point list is changed and then assigned back, since the line redraws only
                // when its points are set.
                val points = trackPolyline!!.points
                points.add(latLng)
                trackPolyline!!.points = points
            }
        }
    }

    override fun addClusterItem(item: MapCardTestItem) {
        // Every added item triggers a full recluster.
        clusterManager!!.addItem(item)
        clusterManager!!.cluster()
    }

    private fun showPausedState() {
        // Paused and stopped both show start in colorPrimary and pause in colorSecondary; running
        // reverses the colours.
        presenter!!.pauseBenchmarking(this)
        binding.startButton.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        binding.pauseButton.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorSecondary))
    }

    private fun showRunningState() {
        presenter!!.startBenchmarking(this)
        binding.startButton.setColorFilter(
            ContextCompat.getColor(
        applicationContext,
        R.color.colorSecondary
            ))
        binding.pauseButton.setColorFilter(
            ContextCompat.getColor(
            applicationContext,
        R.color.colorPrimary
            ))
        // The update task starts after benchmarking is switched on.
        presenter!!.startUpdateTask()
    }

    private fun showStoppedState() {
        presenter!!.stopBenchmarking(this)
        binding.startButton.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        binding.pauseButton.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorSecondary))
    }

    override fun updateView(testTask: RunTests) {
        // Each refresh pushes the throttle switch into the task and enables the switch if it is
        // still disabled.
        testTask.setThrottleEnabled(binding.throttleSwitch.isChecked)
        if (!binding.throttleSwitch.isEnabled) {
            binding.throttleSwitch.isEnabled = true
        }

        val dbm = testTask.dbm
        // -1 marks an unknown signal
        if (dbm == -1) {
            binding.signalLayout.visibility = View.GONE
            binding.noSignalLayout.visibility = View.VISIBLE
        } else {
            binding.signalLayout.visibility = View.VISIBLE
            binding.noSignalLayout.visibility = View.GONE
        }

        // Each value is read on the IO dispatcher and then set on Main; these GlobalScope jobs are
        // not tied to the activity's lifecycle.
        GlobalScope.launch {
            val cellId = withContext(Dispatchers.IO) {
                testTask.testRunner!!.cellId
            }

            withContext(Dispatchers.Main) {
                // A cell ID of -1 or Int.MAX_VALUE clears the text; a null ID leaves the previous
                // text.
                if (cellId != -1 && cellId != Int.MAX_VALUE) {
                    if (cellId != null) {
                        binding.cellIdText.text = getString(R.string.cellIdFormat, cellId)
                    }
                } else {
                    binding.cellIdText.text =  ""
                }
            }
        }

        GlobalScope.launch {
            val bearer = withContext(Dispatchers.IO) {
                testTask.friendlyBearer
            }

            withContext(Dispatchers.Main) {

                // The NR state is appended on a second line unless it is "NONE".
                if (testTask.nrState != "NONE") {
                    binding.bearerText.text =
                        getString(R.string.bearerFormat, bearer) + "\nNR_STATE=" + testTask.nrState
                } else {
                    binding.bearerText.text = getString(R.string.bearerFormat, bearer)
                }
            }
        }

        GlobalScope.launch {
            val dbmAsync = withContext(Dispatchers.IO) {
                testTask.dbm
            }

            withContext(Dispatchers.Main) {
                binding.signalText.text = getString(R.string.signalStrengthFormat, dbmAsync)
            }
        }

        binding.testRunCountText.text = getString(R.string.testRunCountFormat, testTask.currentTestRunCount)

        binding.throttleWarning.visibility = if (testTask.isThrottled) View.VISIBLE else View.INVISIBLE
        binding.operatorText.text = getString(R.string.operatorFormat, testTask.operator)

        GlobalScope.launch {
            val asu = withContext(Dispatchers.IO) {
                testTask.asuPercentage
            }

            // A null value leaves the bar and text unchanged. The bar takes the value through
            // toInt, while the colour thresholds use the unconverted value: below 40 is poor,
            // below 70 is fair, and anything higher is good, so 55 shows as fair at progress 55.
            if (asu != null) {
                withContext(Dispatchers.Main) {

                    binding.asuProgressBar.progress = asu.toInt()

                    if (asu < 40) {
                        binding.asuProgressBar.progressDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorPoor
                                ), BlendModeCompat.SRC_ATOP)

                    } else if (asu < 70) {
                        binding.asuProgressBar.progressDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorFair
                                ), BlendModeCompat.SRC_ATOP)

                    } else {
                        binding.asuProgressBar.progressDrawable.colorFilter =
                            BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                ContextCompat.getColor(
                                    applicationContext,
                                    R.color.colorGood
                                ), BlendModeCompat.SRC_ATOP)
                    }

                    binding.asuText.text = getString(R.string.asuFormat, asu)
                }
            }
        }

        // The checkboxes are re-synced from the tests the task actually holds.
        binding.connectivityTestCheckBox.isChecked = testTask.hasTest("connectivity")
        binding.pingTestCheckBox.isChecked = testTask.hasTest("ping_twamp")
    }

}
