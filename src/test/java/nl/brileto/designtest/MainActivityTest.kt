/*
 * Drives MainActivity under Robolectric through pick, crop and upload. The tests click the button,
 * play Dexter's permission activity, feed picker results back, run the stub cropper and let a
 * MockWebServer answer. A recorder listener turns each callback into a string so order can be
 * asserted. Uploads post back from RestClient's thread, so tests poll with waitFor, which idles
 * the main looper.
 */
package nl.brileto.designtest

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import com.karumi.dexter.Dexter
import com.karumi.dexter.DexterActivity
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.ByteArrayOutputStream
import java.io.File
import nl.brileto.designtest.utilities.ImageUploadPubSub
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val events = mutableListOf<String>()
    /**
     * Records each callback as a string in events, so tests can assert the exact order of cancel,
     * error and progress reports.
     */
    private val recorder = object : ImageUploadPubSub.Response {
        override fun success(result: ImageUploadPubSub.Success) { events += "success ${result.imageId}" }
        override fun error(exception: Exception) { events += "error ${exception.message}" }
        override fun progress(percentage: Int) { events += "progress $percentage" }
        override fun cancel() { events += "cancel" }
    }

    @After
    fun resetDexter() {
        // Dexter keeps its instance in a static field, and clearing it by reflection keeps this
        // test's Dexter from carrying into the next.
        Dexter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        server.shutdown()
    }

    private fun start(link: String, shape: String, listener: ImageUploadPubSub.Response? = null): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("link", link).putExtra("shape", shape)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        listener?.let { main.imageUpload.setOnImageUploadListener(it) }
        return main
    }

    /** Clicks "Upload image", answers Dexter's activity and returns the picker request. */
    private fun openPicker(main: MainActivity, granted: Boolean = true): Intent {
        // Granting happens before the click so the permission check sees it. When granted is
        // false, the camera permission stays as the test last set it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        (main.status.parent as ViewGroup).getChildAt(0).performClick()
        // Dexter asks through its own activity, and building it from the next started intent runs
        // that request. A denial is then fed to it directly.
        val dexter = Robolectric.buildActivity(DexterActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        if (!granted) dexter.onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ImageUploadPubSub.IMAGE_RETURN_CODE, request.requestCode)
        return request.intent
    }

    /**
     * Registers a blank PNG of the given size under a content uri named for it. For example,
     * image(400, 300) serves a 400×300 image at .../media/400x300.
     */
    private fun image(width: Int, height: Int): Uri {
        val bytes = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bytes)
        val uri = Uri.parse("content://media/external/images/media/${width}x$height")
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.toByteArray().inputStream())
        return uri
    }

    private fun pick(main: MainActivity, picker: Intent, resultCode: Int, data: Intent?) =
            shadowOf(main).receiveResult(picker, resultCode, data)

    /** Runs the crop MainActivity started, hands its result back, and returns the cropped file's uri. */
    private fun crop(main: MainActivity): Uri {
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ImageUploadPubSub.IMAGE_CROP_CODE, request.requestCode)
        // Setting up the stub cropper crops at once. Its result code and intent are then handed
        // back to MainActivity as the crop answer.
        val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, request.intent).setup().get())
        shadowOf(main).receiveResult(request.intent, cropper.resultCode, cropper.resultIntent)
        return CropImage.getActivityResult(cropper.resultIntent).uri
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls for up to 500 rounds of 10 ms, about five seconds, and each round idles the main
        // looper so results posted by the upload thread run. On timeout it just returns, and the
        // asserts that follow fail.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun cameraOfferedOnlyWhenGrantedDenialOpensGalleryPermanentDenialToasts() {
        val main = start("", "square")
        val picker = openPicker(main)
        assertEquals("Select Image", picker.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val camera = picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)

        // Denied with a rationale to show, the picker must lack the camera and no toast appears.
        // Without a rationale, the permanent-denial toast is expected.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        assertNull(openPicker(main, granted = false).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertNull(ShadowToast.getLatestToast())
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false)
        assertNull(openPicker(main, granted = false).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))
        assertEquals(app.getString(R.string.app_camera_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun galleryImageIsCroppedUploadedAndItsIdShown() {
        server.enqueue(MockResponse().setBody("42"))
        server.start()
        val main = start(server.url("/images?x=2").toString(), "heading")
        pick(main, openPicker(main), Activity.RESULT_OK, Intent().setData(image(400, 300)))
        val cropped = crop(main)
        waitFor { main.status.text.startsWith("Uploaded") }

        assertEquals("Uploaded image 42: 42", main.status.text.toString())
        val size = BitmapFactory.decodeFile(cropped.path)
        // The stub cropper kept the full 400-pixel width and cut the height to 235, centred, so
        // the heading shape fixed a ratio.
        assertEquals(400 to 235, size.width to size.height)
        val request = server.takeRequest()
        assertEquals("x=2&app_id=${BuildConfig.APPLICATION_ID}&app_version=${BuildConfig.VERSION_NAME}", request.requestUrl!!.query)
        // ISO-8859-1 maps each byte to one char, so the JPEG bytes can be searched for as text.
        val body = request.body.readString(Charsets.ISO_8859_1)
        assertTrue(body.contains(File(cropped.path!!).readText(Charsets.ISO_8859_1)))
    }

    @Test
    fun roundShapeCropsOvalWithFixedSquareRatio() {
        val main = start("", "round")
        pick(main, openPicker(main), Activity.RESULT_OK, Intent().setData(image(10, 10)))
        val crop = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(CropImageView.CropShape.OVAL, crop.getSerializableExtra(CropImage.CROP_SHAPE))
        assertTrue(crop.getBooleanExtra(CropImage.FIX_ASPECT_RATIO, false))
        assertEquals(100 to 100, crop.getIntExtra(CropImage.ASPECT_RATIO_X, 0) to crop.getIntExtra(CropImage.ASPECT_RATIO_Y, 0))
    }

    @Test
    fun cameraPhotoStartsOneCropWithoutError() {
        val main = start("", "square", recorder)
        val picker = openPicker(main)
        val camera = picker.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.single() as Intent
        // Registering bytes at the camera's EXTRA_OUTPUT uri plays the camera's photo. A result
        // without data is then expected to mean the camera answered.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(app.contentResolver).registerInputStream(photo, "photo".byteInputStream())
        pick(main, picker, Activity.RESULT_OK, null)
        // Drains every activity started for a result and keeps the crop requests, so single proves
        // exactly one crop was started.
        val crops = generateSequence { shadowOf(main).nextStartedActivityForResult }.filter { it.requestCode == ImageUploadPubSub.IMAGE_CROP_CODE }.toList()
        // The crop's source is a file holding the photo's bytes, so the photo was copied to a file
        // first.
        assertEquals("photo", File(crops.single().intent.data!!.path!!).readText())
        assertEquals(listOf<String>(), events)
    }

    @Test
    fun pickWithoutDataOrCancelledEndsInCancelAndError() {
        val main = start("", "square", recorder)
        // Without camera permission, an OK result with no data is expected to report cancel and
        // then a picking error. A cancelled pick is expected to report cancel and then "Nothing
        // has been picked".
        pick(main, openPicker(main, granted = false), Activity.RESULT_OK, null)
        pick(main, openPicker(main, granted = false), Activity.RESULT_CANCELED, null)
        assertEquals(listOf("cancel", "error Some error occurred during the picking of an image", "cancel", "error Nothing has been picked"), events)
    }

    @Test
    fun uploadWithBlankLinkOrFailedRequestEndsInCancelAndError() {
        // A temp file given as RESULT_URI, as the cropper would return it, lets the upload start
        // without running the cropper.
        val cropped = Intent().putExtra(CropImage.RESULT_URI, Uri.fromFile(File.createTempFile("crop", ".jpg").apply { writeText("image") }))
        val blank = start(" ", "square", recorder)
        openPicker(blank)
        ImageUploadPubSub.postCropImageUpload(cropped, Activity.RESULT_OK, blank)
        assertEquals(listOf("cancel", "error The upload url is empty"), events)
        events.clear()

        server.enqueue(MockResponse().setResponseCode(500))
        server.start()
        val main = start(server.url("/").toString(), "square", recorder)
        openPicker(main)
        ImageUploadPubSub.postCropImageUpload(cropped, Activity.RESULT_OK, main)
        waitFor { "cancel" in events }
        assertEquals(1, server.requestCount)
        // With events ending in "progress 100", "cancel" and the error, takeLast(3).dropLast(1)
        // keeps the first two.
        assertEquals(listOf("progress 100", "cancel"), events.takeLast(3).dropLast(1))
        assertTrue(events.last().startsWith("error Upload failed with HTTP 500"))
    }
}
