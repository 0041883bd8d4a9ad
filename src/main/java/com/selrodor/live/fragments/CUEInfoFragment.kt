/*
 * Fragment for the info screen. onCreateView inflates the layout and binds the text views and
 * click handlers. onCUEDataUpdate then fills each label from CUEData or from its string resource
 * default. onViewCreated wires up a ClickEventViewModel, and each token it emits is registered
 * through FcmTokenRegistrar. Tapping the version label sends a click to the view model. The email
 * and link buttons open intents built from whatever address and URL were applied last.
 */
package com.selrodor.live.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.util.IntentFactory
import app.util.ValueUtils
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.viewmodel.ClickEventViewModel
import maps.FcmTokenRegistrar

class CUEInfoFragment : ActionBarFragment() {
    private lateinit var mTitleLabel: TextView
    private lateinit var mSubtitleLabel: TextView
    private lateinit var mBodyText: TextView
    private lateinit var mEmailLabel: TextView
    private lateinit var mDisclaimerLabel: TextView
    private lateinit var mFomoLabel: TextView
    private lateinit var mFomoButton: TextView
    private var mLinkUrl: String? = null
    private lateinit var mFooterTitleLeft: TextView
    private lateinit var mFooterTitleCenter: TextView
    private lateinit var mFooterTitleRight: TextView
    private lateinit var mFooterBodyLeft: TextView
    private lateinit var mFooterBodyCenter: TextView
    private lateinit var mFooterBodyRight: TextView
    private lateinit var viewModel: ClickEventViewModel

    override fun getTitle(): Int {
        return R.string.fragment_title_info
    }

    /**
     * This method relies on onCreateView having run, because it reads the lateinit views. Each
     * field passes its data value and its resource default through ValueUtils.firstNonEmpty. The
     * disclaimer label is not changed here.
     */
    override fun onCUEDataUpdate(cueData: CUEData) {
        val defaultTitleLabel = getString(R.string.kTITLE_INITIAL_VALUE)
        val defaultSubTitleLabel = getString(R.string.kSUBTITLE_INITIAL_VALUE)
        val defaultBody = getString(R.string.kBODY_INITIAL_VALUE)
        val defaultEmail = getString(R.string.cue_support_email)
        val defaultFomo = getString(R.string.kFOMO_INITIAL_VALUE)
        val defaultFomoButton = getString(R.string.kFOMOBUTTON_INITIAL_VALUE)
        val defaultDisclaimer = getString(R.string.kDISCLAIMER_INITIAL_VALUE)
        val defaultFooterLeftTitle = getString(R.string.kFOOTERTITLELEFT_INITIAL_VALUE)
        val defaultFooterCenterTitle = getString(R.string.kFOOTERTITLECENTER_INITIAL_VALUE)
        val defaultFooterRightTitle = getString(R.string.kFOOTERTITLERIGHT_INITIAL_VALUE)
        val defaultFooterLeftBody = getString(R.string.kFOOTERBODYLEFT_INITIAL_VALUE)
        val defaultFooterCenterBody = getString(R.string.kFOOTERBODYCENTER_INITIAL_VALUE)
        val defaultFooterRightBody = getString(R.string.kFOOTERBODYRIGHT_INITIAL_VALUE)
        val defaultLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE)
        mTitleLabel.text = ValueUtils.firstNonEmpty(cueData.title, defaultTitleLabel)
        mSubtitleLabel.text = ValueUtils.firstNonEmpty(cueData.subtitle, defaultSubTitleLabel)
        mBodyText.text = ValueUtils.firstNonEmpty(cueData.body, defaultBody)
        mEmailLabel.text = ValueUtils.firstNonEmpty(cueData.email, defaultEmail)
        mFomoLabel.text = ValueUtils.firstNonEmpty(cueData.fomo, defaultFomo)
        mFomoButton.text = ValueUtils.firstNonEmpty(cueData.fomoButton, defaultFomoButton)
        mFooterTitleLeft.text = ValueUtils.firstNonEmpty(cueData.footerLeftTitle, defaultFooterLeftTitle)
        mFooterTitleCenter.text = ValueUtils.firstNonEmpty(cueData.footerCenterTitle, defaultFooterCenterTitle)
        mFooterTitleRight.text = ValueUtils.firstNonEmpty(cueData.footerRightTitle, defaultFooterRightTitle)
        mFooterBodyLeft.text = ValueUtils.firstNonEmpty(cueData.footerLeftBody, defaultFooterLeftBody)
        mFooterBodyCenter.text = ValueUtils.firstNonEmpty(cueData.footerCenterBody, defaultFooterCenterBody)
        mFooterBodyRight.text = ValueUtils.firstNonEmpty(cueData.footerRightBody, defaultFooterRightBody)
        // The link is only stored, not shown, and the link button reads it when tapped.
        mLinkUrl = ValueUtils.firstNonEmpty(cueData.linkUrl, defaultLinkUrl)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.cue_fragment_info, container, false)
        mTitleLabel = view.findViewById(R.id.cueinfo_titleTV)
        mSubtitleLabel = view.findViewById(R.id.cueinfo_subtitleTV)
        mBodyText = view.findViewById(R.id.cueinfo_bodyTV)
        mEmailLabel = view.findViewById(R.id.cueinfo_emailButton)
        mFomoLabel = view.findViewById(R.id.cueinfo_fomoTV)
        mFomoButton = view.findViewById(R.id.cueinfo_fomoButton)
        mDisclaimerLabel = view.findViewById(R.id.cueinfo_disclaimerTV)
        mFooterTitleLeft = view.findViewById(R.id.cueinfo_footerTitleLeftTV)
        mFooterTitleCenter = view.findViewById(R.id.cueinfo_footerTitleCenterTV)
        mFooterTitleRight = view.findViewById(R.id.cueinfo_footerTitleRightTV)
        mFooterBodyLeft = view.findViewById(R.id.cueinfo_footerBodyLeftTV)
        mFooterBodyCenter = view.findViewById(R.id.cueinfo_footerBodyCenterTV)
        mFooterBodyRight = view.findViewById(R.id.cueinfo_footerBodyRightTV)
        val version = view.findViewById<TextView>(R.id.cueinfo_version)
        // The version text is a fixed literal formatted into the template.
        version.text = getString(R.string.cue_version_template, "3.7.9")
        // viewModel is assigned in onViewCreated, which runs after this method, so it is set by
        // the time a click can arrive.
        version.setOnClickListener { viewModel.onFcmClick() }
        // Lets links inside the disclaimer text respond to taps.
        mDisclaimerLabel.setMovementMethod(LinkMovementMethod.getInstance())
        // Uses the label's current text as the address, so an email set later by onCUEDataUpdate
        // takes effect.
        mEmailLabel.setOnClickListener { startActivity(IntentFactory.createEmailIntent(mEmailLabel.text.toString(), getString(R.string.email_subject), getString(R.string.cue_send_email_title))) }
        // mLinkUrl is read at tap time, not captured when the listener is set.
        mFomoButton.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mLinkUrl))) }
        // Falls back to the resource link when no data update has set one yet, so the button has
        // the resource link before any update.
        if (TextUtils.isEmpty(mLinkUrl)) {
            mLinkUrl = getString(R.string.kLINKURL_INITIAL_VALUE)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The view model is scoped to this fragment, so the same instance survives view recreation
        // while the fragment lives.
        viewModel = ViewModelProvider(this).get(ClickEventViewModel::class.java)
        // Observing with viewLifecycleOwner ties delivery to the view's lifecycle, so tokens stop
        // arriving once the view is destroyed.
        LiveDataUtils.reObserve(viewModel.getEvents(), viewLifecycleOwner, fcmTokenObserver)
    }

    /**
     * Each emitted token is passed to FcmTokenRegistrar, and requireContext throws if the fragment
     * is no longer attached.
     */
    private val fcmTokenObserver: Observer<String> = Observer { token ->
        FcmTokenRegistrar.register(token, requireContext())
    }

    /**
     * Factory that takes no arguments and returns a new fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance() = CUEInfoFragment()
    }
}
