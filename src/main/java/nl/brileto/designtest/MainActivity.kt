/*
 * Shows one button and a status line, and wires both to an ImageUploadPubSub built from the
 * launching intent's "link" and "shape" extras. A click asks the uploader to open the image picker
 * for this activity. Picker and crop answers come back through onActivityResult to the uploader's
 * static handlers. The listener turns each progress, success or error report into status text.
 */
package nl.brileto.designtest

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.karumi.dexter.Dexter
import nl.brileto.designtest.structure.Widget
import nl.brileto.designtest.utilities.ImageUploadPubSub

/** The start: a button that picks, crops and uploads an image to the link and shape of the intent's extras. */
class MainActivity : Activity() {
    lateinit var imageUpload: ImageUploadPubSub
    lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Dexter.initialize(applicationContext)
        imageUpload = ImageUploadPubSub(ImageUploadPubSub.UploadSettings(intent.getStringExtra("link") ?: "", intent.getStringExtra("shape") ?: ""))
        // The listener reads status only when a report arrives, so status can be assigned further
        // down in onCreate.
        imageUpload.setOnImageUploadListener(object : ImageUploadPubSub.Response {
            override fun success(result: ImageUploadPubSub.Success) {
                status.text = "Uploaded image ${result.imageId}: ${result.uploadResponse}"
            }

            override fun error(exception: Exception) {
                status.text = exception.message
            }

            override fun progress(percentage: Int) {
                status.text = "Uploading $percentage%"
            }
        })

        val button = Button(this)
        button.text = "Upload image"
        button.setOnClickListener { imageUpload.requestImagePicker(Widget(this)) }
        status = TextView(this)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(button)
        layout.addView(status)
        setContentView(layout)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only crop answers go to postCropImageUpload. Every other request code, the picker's
        // included, goes to handleAfterPickStartCrop.
        if (requestCode == ImageUploadPubSub.IMAGE_CROP_CODE) {
            ImageUploadPubSub.postCropImageUpload(data, resultCode, this)
        } else {
            ImageUploadPubSub.handleAfterPickStartCrop(requestCode, resultCode, data, this)
        }
    }
}
