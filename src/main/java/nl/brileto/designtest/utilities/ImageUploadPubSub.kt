/*
 * Runs a pick, crop and upload flow for one image that spans several activity results.
 * requestImagePicker copies the instance's settings and listener into companion fields, asks for
 * the camera permission, and then opens a chooser under IMAGE_RETURN_CODE. The host activity must
 * forward that result to handleAfterPickStartCrop, which starts the cropper under IMAGE_CROP_CODE.
 * It must forward the crop result to postCropImageUpload, which uploads the cropped file and
 * reports back through the stored Response. The companion holds the state, so only the most recent
 * request's settings, listener and camera URI are used.
 */
package nl.brileto.designtest.utilities

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import nl.brileto.designtest.RestClient
import nl.brileto.designtest.structure.Widget

class ImageUploadPubSub(val settings: UploadSettings) {
    /**
     * Read only when requestImagePicker runs, so the listener must be set before that call;
     * changing it later does not affect a flow already started.
     */
    private var response: Response? = null

    /**
     * Failure paths call cancel and then error, except a cancelled crop, which calls only cancel;
     * progress and cancel default to doing nothing.
     */
    interface Response {
        fun success(result: Success)
        fun error(exception: Exception)
        fun progress(percentage: Int) {}
        fun cancel() {}
    }

    fun setOnImageUploadListener(responseCallback: Response) {
        response = responseCallback
    }

    /**
     * When the widget has no activity, nothing is launched and no callback fires.
     */
    fun requestImagePicker(widget: Widget) {
        widget.activity?.let { activity -> requestImagePicker(activity) }
    }

    fun requestImagePicker(activity: Activity) {
        // Stored statically because the result handlers receive only the activity, not this
        // instance.
        active_settings = settings
        active_response = response

        // The chooser opens whatever the permission outcome; only the camera option depends on
        // SUCCES.
        PermissionWrapper(activity, object : PermissionCallbackResult {
            override fun onCallback(result: PermissionResult) {
                val fileIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                fileIntent.type = "image/*"

                val chooser = Intent.createChooser(fileIntent, "Select Image")

                if (result == PermissionResult.SUCCES) {
                    // Offer the camera as an extra option, writing the photo to a new media store entry
                    val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    // The inserted entry's URI is kept so handleAfterPickStartCrop can check
                    // whether the camera wrote data into it.
                    camera_photo_uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues())

                    val photoFile = createImageFile(activity)
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, camera_photo_uri)
                    AlmaLog.d("IMAGEUPLOAD $photoFile ${Uri.fromFile(photoFile)}")
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
                } else {
                    // Cleared so that a previous request's camera URI is not read as this
                    // request's photo.
                    camera_photo_uri = null
                }
                activity.startActivityForResult(chooser, IMAGE_RETURN_CODE)
            }
        }).run()
    }

    companion object {
        val TAG = "IMG_UPLOAD"

        /**
         * The host must pass these codes back to the matching handler; postCropImageUpload does
         * not check the request code itself.
         */
        val IMAGE_RETURN_CODE = 6544
        val IMAGE_CROP_CODE = 6545

        private var active_settings: UploadSettings? = null
        private var active_response: Response? = null
        private var camera_photo_uri: Uri? = null

        private fun createImageFile(context: Context): File {
            // Create an image file name
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

            // createTempFile adds a unique part after the prefix, so two files created in the same
            // second do not collide.
            return File.createTempFile("JPEG_${timeStamp}_", ".jpg", context.getExternalFilesDir(null))
        }

        /**
         * Takes the camera photo first if one was written, otherwise the URI returned in data, and
         * starts cropping. A non-OK result or a different request code calls cancel; error is also
         * reported only for RESULT_CANCELED.
         */
        fun handleAfterPickStartCrop(requestCode: Int, resultCode: Int, data: Intent?, activity: Activity) {
            AlmaLog.d("IMAGEUPLOAD: $requestCode $resultCode")

            if (requestCode == IMAGE_RETURN_CODE && resultCode == Activity.RESULT_OK) {
                camera_photo_uri?.let { photoUri ->
                    val inputStream: InputStream? = try {
                        activity.contentResolver.openInputStream(photoUri)
                    } catch (e: FileNotFoundException) {
                        null
                    }

                    // A camera photo was written: copy it to a local file before cropping
                    if (inputStream != null && inputStream.available() > 0) {
                        val photoFile = createImageFile(activity)
                        FileOutputStream(photoFile, false).use { localCacheStream ->
                            val buf = ByteArray(size = 1024 * 20)
                            var len: Int
                            while (inputStream.read(buf).also { len = it } != -1) {
                                localCacheStream.write(buf, 0, len)
                            }
                        }
                        inputStream.close()

                        startCropImageActivity(Uri.fromFile(photoFile), activity)
                        return
                    }
                    inputStream?.close()
                }

                // RESULT_OK with no camera photo and no data cannot be cropped, so it is reported
                // as an error.
                if (null == data) {
                    active_response?.cancel()
                    active_response?.error(Exception("Some error occurred during the picking of an image"))
                } else {
                    val imageUri = data.data
                    AlmaLog.d("IMAGEUPLOAD: $imageUri")
                    imageUri?.let { startCropImageActivity(it, activity) } ?: run {
                        active_response?.cancel()
                        active_response?.error(Exception("Some error occurred during the picking of an image"))
                    }
                }
            } else {
                active_response?.cancel()

                if (resultCode == Activity.RESULT_CANCELED) {
                    active_response?.error(Exception("Nothing has been picked"))
                }
            }
        }

        private fun startCropImageActivity(imageUri: Uri, activity: Activity) {
            // heading gives a 170:100 frame and every other shape 100:100; round crops as an oval;
            // rectangular leaves the ratio free, so 100:100 is only the starting frame.
            active_settings?.let { settings ->
                val aspectRatioX = when (settings.shape) {
                    "square" -> 100
                    "rectangular" -> 100
                    "round" -> 100
                    "heading" -> 170
                    else -> 100
                }
                AlmaLog.d(TAG + "Starting image crop " + imageUri)
                activity.startActivityForResult(
                        CropImage.activity(imageUri)
                                .setAspectRatio(aspectRatioX, 100)
                                .setCropShape(if (settings.shape == "round") CropImageView.CropShape.OVAL else CropImageView.CropShape.RECTANGLE)
                                .setFixAspectRatio(settings.shape != "rectangular")
                                .getIntent(activity),
                        IMAGE_CROP_CODE
                )
            } ?: run {
                // Reached when no requestImagePicker call has stored settings.
                active_response?.cancel()
                val error = Exception("Starting crop without settings")
                AlmaLog.e(error)
                active_response?.error(error)
            }
        }

        /**
         * The caller must route only IMAGE_CROP_CODE results here. RESULT_OK uploads the crop
         * output to the stored link, and a null link is rejected inside uploadImage.
         */
        fun postCropImageUpload(data: Intent?, resultCode: Int, activity: Activity) {
            val result = CropImage.getActivityResult(data)
            AlmaLog.d("Intent data " + data?.getStringExtra(MediaStore.EXTRA_OUTPUT))

            when (resultCode) {
                Activity.RESULT_OK -> {
                    val resultUri = result.uri
                    AlmaLog.d(TAG + "Starting image upload " + resultUri)
                    uploadImage(active_settings?.link, resultUri, activity)
                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE        -> {
                    val error = result.error
                    active_response?.cancel()
                    active_response?.error(error)
                }
                Activity.RESULT_CANCELED                               -> {
                    active_response?.cancel()
                    AlmaLog.d("Post Crop Image Upload Canceled")
                }
                else                                                   -> {
                    active_response?.cancel()
                    AlmaLog.e(Exception("Unknown uploadImagecallback $data $resultCode"))
                }
            }
        }

        /**
         * A null or blank link reports an error and ends the call through the elvis return.
         * Otherwise each default argument is appended as a query parameter after any query the
         * link already has.
         */
        private fun uploadImage(uploadLink: String?, resultUri: Uri, activity: Activity) {
            val uploadUrl = when {
                uploadLink == null || uploadLink.isBlank() -> {
                    val nullExc = Exception("The upload url is empty")
                    AlmaLog.e(nullExc)
                    active_response?.cancel()
                    active_response?.error(nullExc)
                    null
                }

                else -> {
                    val uriBuilder = Uri.parse(uploadLink).buildUpon()

                    for (item in RestClient.defaultArguments()) {
                        uriBuilder.appendQueryParameter(item.name, item.value)
                    }

                    uriBuilder.build().toString()
                }
            } ?: return

            AlmaLog.d(TAG + " UPLOAD URL: " + uploadUrl)

            RestClient.getReliableConnection().doFileUploadRequest(
                    uploadUrl,
                    "no_file_set",
                    File(resultUri.path!!),
                    object : RestClient.ResponseCallback {
                        override fun success(response: String) {
                            // A numeric body becomes imageId, for example "42" gives 42; a
                            // non-numeric body gives a null imageId but keeps the raw text.
                            active_response?.success(Success(response.toIntOrNull(), response, resultUri))
                        }

                        override fun error(exception: Exception) {
                            active_response?.cancel()
                            active_response?.error(exception)
                        }
                    },
                    { bytesWritten: Long, totalSize: Long ->
                        if (totalSize > 0) {
                            // Multiplying in Long before toInt avoids overflow; for example, 512
                            // of 2048 bytes reports 25. The guard skips a zero total, which would
                            // divide by zero.
                            active_response?.progress((bytesWritten * 100 / totalSize).toInt())
                        }
                    }
            )
        }
    }

    /**
     * imageResource is the cropped file's URI, not the originally picked one.
     */
    data class Success(val imageId: Int?, val uploadResponse: String?, val imageResource: Uri?)

    /**
     * Recognised shapes are square, rectangular, round and heading; any other value is cropped
     * like square.
     */
    data class UploadSettings(val link: String, val shape: String)
}
