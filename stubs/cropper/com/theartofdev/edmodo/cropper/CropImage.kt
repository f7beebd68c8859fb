/*
 * Stand-in for the image cropper library com.theartofdev.edmodo.cropper, which no registry here
 * serves: only the members the app calls, written from its callers. CropImageActivity crops with
 * no UI: the largest centred part of the image with the asked aspect ratio (when it is fixed).
 */
package com.theartofdev.edmodo.cropper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object CropImage {
    const val CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204
    const val ASPECT_RATIO_X = "aspectRatioX"
    const val ASPECT_RATIO_Y = "aspectRatioY"
    const val FIX_ASPECT_RATIO = "fixAspectRatio"
    const val CROP_SHAPE = "cropShape"
    const val RESULT_URI = "resultUri"
    const val RESULT_ERROR = "resultError"

    fun activity(uri: Uri) = ActivityBuilder(uri)

    /**
     * A null intent gives a result here whose uri and error then throw. In the Android Image
     * Cropper library, getActivityResult returns null for a null intent instead.
     */
    fun getActivityResult(data: Intent?) = ActivityResult(data)

    class ActivityBuilder(private val source: Uri) {
        private val options = Bundle()

        fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) = apply {
            options.putInt(ASPECT_RATIO_X, aspectRatioX)
            options.putInt(ASPECT_RATIO_Y, aspectRatioY)
        }

        fun setCropShape(cropShape: CropImageView.CropShape) = apply { options.putSerializable(CROP_SHAPE, cropShape) }

        fun setFixAspectRatio(fixAspectRatio: Boolean) = apply { options.putBoolean(FIX_ASPECT_RATIO, fixAspectRatio) }

        fun getIntent(context: Context) = Intent(context, CropImageActivity::class.java).setData(source).putExtras(options)
    }

    /** Read only what the result holds: uri after RESULT_OK, error after the error code. */
    class ActivityResult(private val data: Intent?) {
        val uri: Uri get() = data!!.getParcelableExtra(RESULT_URI)!!
        val error: Exception get() = data!!.getSerializableExtra(RESULT_ERROR) as Exception
    }
}

class CropImageView {
    enum class CropShape { RECTANGLE, OVAL }
}

class CropImageActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val image = contentResolver.openInputStream(intent.data!!).use { BitmapFactory.decodeStream(it) }
                    ?: throw IOException("Not an image: ${intent.data}")
            var width = image.width
            var height = image.height
            if (intent.getBooleanExtra(CropImage.FIX_ASPECT_RATIO, false)) {
                val aspectRatioX = intent.getIntExtra(CropImage.ASPECT_RATIO_X, 1)
                val aspectRatioY = intent.getIntExtra(CropImage.ASPECT_RATIO_Y, 1)
                if (width * aspectRatioY > height * aspectRatioX) width = height * aspectRatioX / aspectRatioY
                else height = width * aspectRatioY / aspectRatioX
            }
            val cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
            val file = File.createTempFile("cropped", ".jpg", cacheDir)
            FileOutputStream(file).use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            setResult(RESULT_OK, Intent().putExtra(CropImage.RESULT_URI, Uri.fromFile(file)))
        } catch (e: Exception) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, Intent().putExtra(CropImage.RESULT_ERROR, e))
        }
        finish()
    }
}
