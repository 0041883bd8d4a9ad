/*
 * Builds a two-item list dialog for sharing a picture and reports the chosen item index to its
 * parent fragment. create stores the URI as a string, along with optional share text, in the
 * arguments. onCreateDialog reads them back and uses the share text, or a default string, as item
 * 0 and a fixed share label as item 1. A click forwards the index and the parsed URI to the
 * parent's ShareOptionListener.
 */
package com.selrodor.live.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import com.selrodor.live.R

class ShareOptionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A dialog that was not built through create has no arguments and fails here.
        val ar = arguments ?: throw IllegalStateException("Mandatory arguments were missed")
        val uri = Uri.parse(ar.getString(ARG_URI))

        val ctx = requireContext()
        val adapter = ArrayAdapter<String>(ctx, android.R.layout.select_dialog_item)
        // Bundle.getString falls back to the default when the key is absent or holds null, so a
        // null shareText shows the default label.
        adapter.add(ar.getString(ARG_SHARE_TEXT, ctx.getString(R.string.selfie_cam_share_dialog_videoboard)))
        adapter.add(ctx.getString(R.string.selfie_cam_share_dialog_share))

        return AlertDialog.Builder(ctx)
            .setTitle(R.string.selfie_cam_share_dialog_title)
            .setAdapter(adapter)  { dialog, which ->
                onShareOptionClicked(uri, dialog, which)
            }
            .create()
    }

    interface ShareOptionListener {
        fun onShareOptionSelected(option: Int, picture: Uri)
    }

    /**
     * A parent that does not implement the listener fails at the cast; only a null parent reaches
     * the IllegalStateException.
     */
    private fun onShareOptionClicked(picture: Uri, dialog: DialogInterface, which: Int) {
        (parentFragment as ShareOptionListener?)?.onShareOptionSelected(which, picture)
            ?: throw IllegalStateException("Parent fragment should implement OnShareOptionSelectionListener")
    }

    companion object ShareDialogFactory {

        @JvmStatic
        fun create(picture: Uri, shareText: String?) : ShareOptionsDialog {
            val fragment = ShareOptionsDialog()
            // The bundle is sized to the two keys stored below.
            fragment.arguments = Bundle(ARG_COUNT).also {
                it.putString(ARG_URI, picture.toString())
                it.putString(ARG_SHARE_TEXT, shareText)
            }

            return fragment
        }

        private const val ARG_COUNT = 2
        private const val ARG_URI = "arg:uri"
        private const val ARG_SHARE_TEXT = "arg:share_text"
    }

}
