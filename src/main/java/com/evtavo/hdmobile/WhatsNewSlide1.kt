/*
 * Shows one intro slide whose image, title and body come from resource ids that newInstance stores
 * in the arguments. Without arguments, the view keeps its layout defaults.
 */
package com.evtavo.hdmobile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evtavo.hdmobile.databinding.WhatsNewItemBinding

class WhatsNewSlide1 : Fragment() {

    companion object {
        /**
         * Keeping the ids in the arguments bundle rather than in fields lets them survive when the
         * system recreates the fragment.
         */
        fun newInstance(img: Int, header: Int, body: Int): WhatsNewSlide1 {
            val slide = WhatsNewSlide1()
            val args = Bundle()
            args.putInt("img", img)
            args.putInt("header", header)
            args.putInt("body", body)
            slide.arguments = args
            return slide
        }
    }

    private var binding: WhatsNewItemBinding? = null
    private val bindingOrThrow get() = binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = WhatsNewItemBinding.inflate(inflater)
        return bindingOrThrow.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Looks up the image by id inside the inflated view; the cast throws if R.id.icon is
        // missing or is not an ImageView.
        val slideImage = this.view?.findViewById<View>(R.id.icon) as ImageView
        val args = arguments
        if (args != null) {
            // Each value is cast to Int, so all three keys must be stored with putInt, as
            // newInstance does.
            var img = (args.get("img") as Int)
            slideImage.setImageDrawable(ContextCompat.getDrawable(activity as Context, img))
            bindingOrThrow.titleText.setText(args.get("header") as Int)
            bindingOrThrow.bodyText.setText(args.get("body") as Int)
        }
    }
}
