/*
 * Shows a bundled FAQ page in a WebView and the app version beneath it, plus a hidden diagnostic
 * on the version text. Two taps within 2.5 seconds read two stored sessions, then fetch the push
 * messaging token; once the token arrives the text is replaced with both sessions' user and device
 * ids, the subscribed topics and the token, and that text is copied to the clipboard. The view
 * binding is created in onCreateView and every later access goes through getBinding.
 */
package com.evtavo.hdmobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.firebase.messaging.FirebaseMessaging
import com.evtavo.hdauthenticate.HDAuthenticate
import com.evtavo.hdmeasure.fragments.HDMeasureFragment
import com.evtavo.hdmeasure.helpers.FcmHelper
import com.evtavo.hdmobile.databinding.SbHdmobileHelpBinding
import com.evtavo.shared.entity.Session
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.doAsync

class HDMobileHelpFragment : HDMeasureFragment() {

    companion object {
        fun newInstance(): HDMobileHelpFragment{
            return HDMobileHelpFragment()
        }
    }

    /**
     * The empty body means this fragment takes no action on back.
     */
    override fun onBackPressed() {
    }

    private var binding: SbHdmobileHelpBinding? = null

    /**
     * Throws if called before onCreateView has set binding.
     */
    private fun getBinding(): SbHdmobileHelpBinding {
        return binding!!
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = SbHdmobileHelpBinding.inflate(inflater)
        val view = binding!!.root
        getBinding().webView.setBackgroundColor(Color.TRANSPARENT)
        getBinding().webView.settings.javaScriptEnabled  = true
        getBinding().webView.isHorizontalScrollBarEnabled = false
        getBinding().webView.loadUrl("file:///android_asset/faq-store.html")

        // Together these lay the page out at its viewport width and zoom it out to fit the screen.
        getBinding().webView.settings.loadWithOverviewMode = true
        getBinding().webView.settings.useWideViewPort = true


        //Store the app version information
        var version = "N/A"
        // Falls back to "N/A" when the package lookup fails.
        try {
            version = requireContext().packageManager
                .getPackageInfo(requireContext().packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        getBinding().textView.text = "Version: $version"

        // Time of the previous tap, captured by the listener for the life of this view; 0 means no
        // pending first tap.
        var lastClick = 0L
        getBinding().textView.setOnClickListener {

            // For example, a tap at 10000 ms stores 10000; a tap at 11500 ms passes since 10000 >=
            // 9000, but one at 13000 ms fails and becomes a new first tap.
            if (lastClick >= System.currentTimeMillis() - 2500) {
                GlobalScope.launch {

                    // The session lookups run in a background coroutine, away from the main
                    // thread.
                    val loginSession: Session =
                        HDAuthenticate.getInstance(requireContext()).sessionManager.getSession("login_feedback")

                    val session: Session =
                        HDAuthenticate.getInstance(requireContext()).sessionManager.getSession("default")

                    doAsync {

                        // Success listeners on this task run on the main thread, which lets the
                        // listener below update the TextView; a failed token fetch leaves the text
                        // unchanged.
                        FirebaseMessaging.getInstance().token
                            .addOnSuccessListener { token ->

                                //Show the session and push details
                                val topics = FcmHelper.getSubscribedTopics(activity)
                                val topicsText = topics.joinToString()
                                getBinding().textView.text = "Version: $version\n\n" +
                                        "User 1: ${loginSession?.userUuid}\nDevice 1: ${loginSession?.browserUuid}\n" +
                                        "User 2: ${session?.userUuid}\nDevice 2: ${session?.browserUuid}\n" +
                                        "Topics:\n $topicsText\n" +
                                        "PN: $token"

                                //Copy information to the users clipboard
                                val clipboard =
                                    requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                val clip = ClipData.newPlainText("text", getBinding().textView.text)
                                clipboard.setPrimaryClip(clip)
                                Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show()
                            }
                    }
                    // Resets as soon as the token request is issued, not when it completes, so the
                    // next tap starts a new pair.
                    lastClick = 0
                }
            }
            else{
                lastClick = System.currentTimeMillis()
            }
        }

        return view
    }

}
