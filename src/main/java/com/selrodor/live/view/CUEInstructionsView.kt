/*
 * Shows the instructions from the CUEData held by the activity's CUEDataViewModel as a vertical
 * list. On attach the view finds its RecyclerView and starts observing cueData with the activity
 * as lifecycle owner, and on detach it removes that observer. Each non-null CUEData goes through
 * InstructionTranslator, and the translated array is shown by a fresh InstructionAdapter with one
 * inflated row per instruction.
 */
package com.selrodor.live.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bralavel.InstructionTranslator
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUEInstruction
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.viewmodel.CUEDataViewModel

internal class CUEInstructionsView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {
    /**
     * Looked up on every access, but ViewModelProviders returns the same activity-scoped view
     * model each time, so attach and detach see the same LiveData. The cast needs the context to
     * be an AppCompatActivity.
     */
    private val liveData: LiveData<CUEData>
        get() = ViewModelProviders
            .of(context as AppCompatActivity)
            .get(CUEDataViewModel::class.java).cueData
    /**
     * Null emissions are ignored, so the list keeps whatever adapter it already had.
     */
    private val cueDataObserver = Observer<CUEData> { cueData: CUEData? ->
        if (cueData != null) {
            showInstructions(cueData)
        }
    }
    /**
     * Assigned in onAttachedToWindow before the observer is registered, so showInstructions can
     * rely on it.
     */
    private lateinit var list: RecyclerView

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The list must already be in this view's hierarchy when it is attached, or the lookup
        // yields null.
        list = findViewById(R.id.cue_instructions_list)
        list.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL,
            false
        )
        LiveDataUtils.reObserve(
            liveData, context as AppCompatActivity, cueDataObserver
        )
    }

    override fun onDetachedFromWindow() {
        // Removing the observer stops updates reaching a view that is no longer in a window.
        liveData.removeObserver(cueDataObserver)
        super.onDetachedFromWindow()
    }

    private fun showInstructions(cueData: CUEData) {
        val instructions: Array<CUEInstruction> = cueData.instructions
        val translatedInstructions: Array<CUEInstruction> = InstructionTranslator.translate(
            context, instructions
        )
        // Each emission replaces the previous adapter with a new one rather than updating it in
        // place.
        list.adapter = InstructionAdapter(
            context, translatedInstructions
        )
    }

    private class InstructionAdapter(
        context: Context,
        private val items: Array<CUEInstruction>
    ) : RecyclerView.Adapter<InstructionAdapter.InstructionViewHolder>() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)
        override fun getItemCount(): Int {
            return items.size
        }

        public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstructionViewHolder {
            val view: View = inflater.inflate(
                R.layout.cue_li_instruction, parent, false
            )
            return InstructionViewHolder(view)
        }

        public override fun onBindViewHolder(holder: InstructionViewHolder, position: Int) {
            val instruction: CUEInstruction = items[position]
            holder.titleView.text = instruction.title
            holder.subtitleView.text = instruction.subtitle
            // The image field is used as a drawable resource id.
            holder.imageView.setImageResource(instruction.image)
        }

        inner class InstructionViewHolder : RecyclerView.ViewHolder {
            val titleView: TextView
            val subtitleView: TextView
            val imageView: ImageView

            /**
             * Row views are looked up once here, so binding only sets the texts and the image.
             */
            constructor(v: View) : super(v) {
                titleView = v.findViewById(R.id.cue_li_instruction_title)
                subtitleView = v.findViewById(R.id.cue_li_instruction_subtitle)
                imageView = v.findViewById(R.id.cue_li_instruction_image)
            }
        }
    }
}
