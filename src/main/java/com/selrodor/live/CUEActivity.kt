package com.selrodor.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.selrodor.live.fragments.ActionBarFragment
import com.selrodor.live.fragments.BackPressableFragment
import com.selrodor.live.fragments.CUEBralaVelFragment
import com.selrodor.live.fragments.CUEInfoFragment
import com.selrodor.live.fragments.CUESelfieCamFragment
import com.selrodor.live.fragments.CUETriviaInstructionsFragment
import com.selrodor.live.fragments.WebViewFragment
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.upn.CUEUpnButton
import com.selrodor.live.repository.UpnController
import com.selrodor.live.utils.SupportFragmentUtils
import com.selrodor.live.viewmodel.CUEDataViewModel
import com.selrodor.live.viewmodel.CUEToneViewModel
import com.selrodor.live.viewmodel.CUEToneViewModelFactory
import com.selrodor.live.viewmodel.CueDataRefresher
import maps.CameraBounds

/**
 * Hosts the SDK's screens for the API key in "arg:api_key". The light show is the home screen and
 * plays light show and live tones itself; selfie cam and trivia tones open their screen over it
 * while the mode is 0 (the home screen in front), and UPN tones show the UPN overlay.
 */
class CUEActivity : AppCompatActivity(), PermissionController, CueControllerHolder,
    UpnController.UpnListener {

    private lateinit var dataViewModel: CUEDataViewModel
    private lateinit var upnController: UpnController
    private lateinit var upnOverlay: View
    private lateinit var upnTitle: TextView
    private lateinit var upnImage: SimpleDraweeView
    private lateinit var upnMap: MapView
    private lateinit var upnWeb: View
    private lateinit var upnButtons: LinearLayout
    private var upnImages: List<String> = emptyList()
    private var upnImageIndex = 0

    /**
     * 0 while the home screen is in front; otherwise the type of the screen opened over it.
     */
    private var mode = 0

    /**
     * Reloads the feed from the cache once CueDataRefresher reports the one held here stale.
     */
    private val feedExpired = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = dataViewModel.loadData(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val apiKey = intent.getStringExtra(ARG_API_KEY) ?: getString(R.string.cue_client_api_key)
        // Before setContentView: the layout's image view needs Fresco.
        CueInitializer.initialize2(applicationContext, apiKey)
        setContentView(R.layout.activity_cue)
        upnOverlay = ActivityCompat.requireViewById(this, R.id.cue_upn_overlay)
        upnTitle = ActivityCompat.requireViewById(this, R.id.cue_upn_title)
        upnImage = ActivityCompat.requireViewById(this, R.id.cue_upn_image)
        upnMap = ActivityCompat.requireViewById(this, R.id.cue_upn_map)
        upnWeb = ActivityCompat.requireViewById(this, R.id.cue_upn_web)
        upnButtons = ActivityCompat.requireViewById(this, R.id.cue_upn_buttons)
        // A tap swipes to the next image and restarts the auto-swipe delay.
        upnImage.setOnClickListener {
            showNextImage()
            upnController.restartAutoSwipe()
        }
        upnController = newUpnController()
        mode = savedInstanceState?.getInt(STATE_MODE) ?: 0

        dataViewModel = ViewModelProvider(this).get(CUEDataViewModel::class.java)
        val toneViewModel = ViewModelProvider(this, CUEToneViewModelFactory(application, dataViewModel.cueData))
            .get(CUEToneViewModel::class.java)
        // A recreated activity is handed the last tone again; it was routed before.
        val routed = if (savedInstanceState != null) toneViewModel.trigger.value else null
        toneViewModel.trigger.observe(this) { tone -> if (tone != null && tone !== routed) onTone(tone) }
        LocalBroadcastManager.getInstance(this).registerReceiver(feedExpired, IntentFilter(CueDataRefresher.ACTION_EXPIRED))
        supportFragmentManager.addOnBackStackChangedListener {
            supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
        }

        if (savedInstanceState == null) {
            // The cached feed first, then the network's once it is downloaded into the cache.
            dataViewModel.loadData(false)
            CUEController.fetchCueTheme(this, apiKey) { dataViewModel.loadData(false) }
            supportFragmentManager.beginTransaction()
                .add(R.id.cue_activity_container, CUEBralaVelFragment.newInstance())
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_MODE, mode)
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(feedExpired)
        super.onDestroy()
    }

    /**
     * Type 1 UPN, 3 selfie cam, 4 trivia. Light show (2) and live (5) tones are played by the
     * home screen; empty and ignored tones (0) start nothing. Demo tones go the same way as the
     * others, and the screens read isDemo.
     */
    private fun onTone(tone: CUETone) {
        when (tone.type) {
            1 -> {
                val data = dataViewModel.cueData.value ?: return
                if (upnController.startUpn(data, tone)) upnOverlay.visibility = View.VISIBLE
            }
            3 -> openScreen(tone.type, CUESelfieCamFragment.newInstance(tone))
            4 -> openScreen(tone.type, CUETriviaInstructionsFragment.newInstance(tone))
        }
    }

    /**
     * Screens opened over the home screen go on the back stack, which they pop to leave.
     */
    private fun openScreen(type: Int, fragment: Fragment) {
        if (mode != 0) return
        mode = type
        SupportFragmentUtils.replaceFragment(supportFragmentManager, R.id.cue_activity_container, fragment, null, true)
    }

    override fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun requestPermissions(permissions: Array<String>) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS)
    }

    /**
     * Once the user grants what a screen asked for, the screens get the current CUEData again.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS && grantResults.isNotEmpty()
            && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) dataViewModel.loadData(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, R.string.fragment_title_info)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_INFO) return super.onOptionsItemSelected(item)
        SupportFragmentUtils.replaceFragment(supportFragmentManager, R.id.cue_activity_container, CUEInfoFragment.newInstance(), null, true)
        return true
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * The UPN overlay closes first; then the screen in front, its children and the back stack
     * are offered the press.
     */
    override fun onBackPressed() {
        if (upnOverlay.visibility == View.VISIBLE) {
            cancelUpn()
            return
        }
        val screen = supportFragmentManager.findFragmentById(R.id.cue_activity_container)
        if (screen is BackPressableFragment && screen.onBackPressed()) return
        if (SupportFragmentUtils.handleBackPress(supportFragmentManager)) return
        super.onBackPressed()
    }

    //region UPN overlay

    /**
     * A controller shows one UPN, so each dismissed UPN gets a new one.
     */
    private fun newUpnController() = UpnController(this).also { lifecycle.addObserver(it) }

    private fun showUpnContent(content: View) {
        for (view in listOf(upnImage, upnMap, upnWeb)) {
            view.visibility = if (view === content) View.VISIBLE else View.GONE
        }
        upnTitle.visibility = if (content === upnMap) View.VISIBLE else View.GONE
    }

    override fun cancelUpn() {
        supportFragmentManager.findFragmentById(R.id.cue_upn_web)?.let {
            supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
        }
        upnOverlay.visibility = View.GONE
        // The web UPN set the action bar up for itself; the screen in front sets it up again.
        supportActionBar?.let { bar ->
            bar.setHomeAsUpIndicator(null)
            (supportFragmentManager.findFragmentById(R.id.cue_activity_container) as? ActionBarFragment)?.prepareActionBar(bar)
        }
        lifecycle.removeObserver(upnController)
        upnController.release()
        upnController = newUpnController()
    }

    override fun prepareButtons(buttons: List<CUEUpnButton>) {
        upnButtons.removeAllViews()
        buttons.forEachIndexed { index, button ->
            upnButtons.addView(Button(this).apply {
                text = button.title
                setOnClickListener { upnController.onButtonClicked(index) }
            })
        }
    }

    override fun prepareImages(images: List<String>) {
        upnImages = images
        upnImageIndex = -1
        showUpnContent(upnImage)
        showNextImage()
    }

    override fun prepareMap(lat: Double, lng: Double, title: String?, subTitle: String?) {
        showUpnContent(upnMap)
        upnTitle.text = listOfNotNull(title, subTitle).joinToString("\n")
        upnMap.moveCamera(CameraBounds.boundsUpdate(this, LatLng(lat, lng), UPN_MAP_RADIUS_M))
    }

    override fun prepareWebview(url: String) {
        showUpnContent(upnWeb)
        supportFragmentManager.beginTransaction()
            .replace(R.id.cue_upn_web, WebViewFragment.newInstance(url, Uri.parse(url).host ?: url))
            .commitAllowingStateLoss()
    }

    override fun showNextImage() {
        if (upnImages.isEmpty()) return
        upnImageIndex = (upnImageIndex + 1) % upnImages.size
        upnImage.setImageURI(upnImages[upnImageIndex])
    }

    override fun startIntent(intent: Intent) {
        startActivity(intent)
    }

    //endregion

    companion object {
        private const val ARG_API_KEY = "arg:api_key"
        private const val STATE_MODE = "state:mode"
        private const val REQUEST_PERMISSIONS = 1
        private const val MENU_INFO = 1

        /**
         * Radius in meters kept in view around a UPN's location.
         */
        private const val UPN_MAP_RADIUS_M = 500
    }
}
