/*
 * Turns the dialog's radio and checkbox states into a CallOptions value. The init block wires
 * every listener. show displays the dialog, and the action button dismisses it and passes chosen()
 * to onStart. The types list follows CallType.entries order, and chosen relies on that order to
 * map the checked expandable back to its CallType by index.
 */
package com.calmevo.demo_video_sdk.main

import android.content.Context
import android.view.LayoutInflater
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.calmevo.demo_video_sdk.R
import com.calmevo.demo_video_sdk.databinding.CallOptionsContainerExpandableBinding
import com.calmevo.demo_video_sdk.databinding.CallOptionsDialogLayoutBinding

enum class CallType(@StringRes val title: Int) {
    AudioOnly(R.string.call_type_audio_only),
    AudioUpgradable(R.string.call_type_audio_upgradable),
    AudioVideo(R.string.call_type_audio_video),
}

/** What the call options dialog hands on: the call type and its checked capabilities and options. */
data class CallOptions(
    val type: CallType,
    val chat: Boolean,
    val fileShare: Boolean,
    val screenSharing: Boolean,
    val whiteboard: Boolean,
    val backCamera: Boolean,
    val feedback: Boolean,
    val recording: Boolean,
)

/**
 * The call options dialog: one expandable per call type, whose radio button picks the type (one
 * at a time) and whose body holds that type's capabilities and options. The select/deselect-all
 * buttons act on every type's capabilities or options; the action button starts the call.
 */
class CallOptionsDialog(context: Context, private val onStart: (CallOptions) -> Unit) {

    val binding = CallOptionsDialogLayoutBinding.inflate(LayoutInflater.from(context))

    val types = CallType.entries.map { type ->
        CallOptionsContainerExpandableBinding.inflate(LayoutInflater.from(context), binding.options, true)
            .also { it.callOptionsTitle.setText(type.title) }
    }

    private val dialog = AlertDialog.Builder(context).setView(binding.root).create()

    /**
     * Each type's expandable has its own four capability boxes, so with three types this list
     * holds twelve. The select/deselect buttons therefore set them under every type, not just the
     * picked one; options likewise holds nine.
     */
    private val capabilities = types.flatMap {
        it.content.run { listOf(callOptionsChat, callOptionsFileShare, callOptionsScreenSharing, callOptionsWhiteboard) }
    }
    private val options = types.flatMap {
        it.content.run { listOf(callOptionsBackCamera, callOptionsFeedback, callOptionsRecording) }
    }

    init {
        types.forEach { type ->
            type.callOptionsTitle.setOnCheckedChangeListener { button, isChecked ->
                if (isChecked) types.forEach { if (it.callOptionsTitle != button) it.callOptionsTitle.isChecked = false }
            }
        }
        // The last entry, AudioVideo, starts picked, so chosen() finds a checked title even if the
        // user never touches the radios.
        types.last().callOptionsTitle.isChecked = true
        binding.selectAllCallCapabilities.setOnClickListener { capabilities.forEach { it.isChecked = true } }
        binding.deselectAllCallCapabilities.setOnClickListener { capabilities.forEach { it.isChecked = false } }
        binding.selectAllCallOptions.setOnClickListener { options.forEach { it.isChecked = true } }
        binding.deselectAllCallOptions.setOnClickListener { options.forEach { it.isChecked = false } }
        binding.cancelAction.setOnClickListener { dialog.dismiss() }
        binding.action.setOnClickListener {
            // Dismissing before onStart means the dialog is already closed when the callback opens
            // the call screen.
            dialog.dismiss()
            onStart(chosen())
        }
    }

    fun show() = dialog.show()

    private fun chosen(): CallOptions {
        // Only the picked type's own boxes are read. For example, chat checked under AudioOnly
        // while AudioVideo is picked yields chat = false.
        val index = types.indexOfFirst { it.callOptionsTitle.isChecked }
        return with(types[index].content) {
            CallOptions(
                CallType.entries[index],
                callOptionsChat.isChecked, callOptionsFileShare.isChecked, callOptionsScreenSharing.isChecked,
                callOptionsWhiteboard.isChecked, callOptionsBackCamera.isChecked, callOptionsFeedback.isChecked,
                callOptionsRecording.isChecked,
            )
        }
    }
}
