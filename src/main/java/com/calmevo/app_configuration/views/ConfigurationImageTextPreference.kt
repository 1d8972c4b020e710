/*
 * Edits an image uri and a text together in one dialog. The imageUri and text setters update the
 * row's preview, and the dialog works on a local copy of the chosen image, writing both fields
 * only on OK. The hosting screen does the image picking: the choose button passes a callback to
 * onChooseImage, and the screen calls it with the uri once its picker returns. If onChooseImage is
 * not set, the choose button does nothing.
 */
package com.calmevo.app_configuration.views

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.calmevo.app_configuration.R
import com.calmevo.app_configuration.databinding.ConfigurationImageTextBinding
import com.calmevo.app_configuration.databinding.ImageTextEditLayoutBinding

/**
 * An image plus a text (the watermark). A tap opens the image_text_edit_layout card: its choose
 * button asks the screen for an image through [onChooseImage], and OK keeps both.
 */
class ConfigurationImageTextPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val binding = ConfigurationImageTextBinding.inflate(LayoutInflater.from(context), this)

    /** Set by the screen: lets the user pick an image and hands its uri to the callback. */
    var onChooseImage: (((Uri) -> Unit) -> Unit)? = null

    /**
     * A null uri clears the image and shows the "not set" name; otherwise the uri's last path
     * segment is shown as the name.
     */
    var imageUri: Uri? = null
        set(value) {
            field = value
            binding.configurationImage.setImageURI(value)
            binding.configurationImageName.text =
                value?.lastPathSegment ?: context.getString(R.string.configuration_not_set)
        }

    var text: String = ""
        set(value) {
            field = value
            binding.configurationImageTextSummary.text = value.ifEmpty { context.getString(R.string.configuration_not_set) }
        }

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, R.styleable.ConfigurationPreference)
        binding.configurationImageTextTitle.text = a.getText(R.styleable.ConfigurationPreference_android_title)
        a.recycle()
        // Assigned once so the setters put the "not set" placeholders on screen.
        imageUri = null
        text = ""
        setOnClickListener { edit() }
    }

    private fun edit() {
        val edit = ImageTextEditLayoutBinding.inflate(LayoutInflater.from(context))
        // A local copy, so choosing an image changes only the dialog's preview. Cancel discards it
        // and the row keeps its old image.
        var picked = imageUri
        edit.imageView.setImageURI(picked)
        edit.prefTextView.setText(text)
        edit.chooseButton.setOnClickListener {
            // The screen calls this callback later, when its picker returns; until then the dialog
            // keeps showing the previous image.
            onChooseImage?.invoke { uri ->
                picked = uri
                edit.imageView.setImageURI(uri)
            }
        }
        AlertDialog.Builder(context)
            .setTitle(binding.configurationImageTextTitle.text)
            .setView(edit.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                imageUri = picked
                // OK replaces both values, even if only one was edited, and the text is taken
                // untrimmed.
                text = edit.prefTextView.text.toString()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
