/*
 * Asks Dexter for the camera permission and passes exactly one PermissionResult to onResult once
 * Dexter answers. A grant becomes SUCCES only if a second check agrees, and FAIL otherwise. A
 * denial becomes FAIL, or PERMANENT_FAIL together with a toast. Nothing happens until run is
 * called.
 */
package nl.brileto.designtest.utilities

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.karumi.dexter.Dexter
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.single.PermissionListener
import nl.brileto.designtest.R

/**
 * Requests the camera permission through Dexter and reports the outcome to onResult.
 */
class PermissionWrapper(val activity: Activity, val onResult: PermissionCallbackResult) {

    fun run() {
        val listener = object : PermissionListener {
            override fun onPermissionGranted(response: PermissionGrantedResponse) {
                // Rechecks the permission directly, and reports FAIL if this check disagrees with
                // Dexter's grant.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    onResult.onCallback(PermissionResult.SUCCES)
                } else {
                    onResult.onCallback(PermissionResult.FAIL)
                    AlmaLog.e(Exception("Trying to open QR scanner without rights"))
                }
            }

            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                AlmaLog.d("No permission maps")
                // A permanent denial reports PERMANENT_FAIL and shows a toast; any other denial reports FAIL.
                if (response.isPermanentlyDenied) {
                    onResult.onCallback(PermissionResult.PERMANENT_FAIL)
                    AlmaLog.e(Exception("Camera: camera denied permanent"))
                    Toast.makeText(activity, R.string.app_camera_permission, Toast.LENGTH_LONG).show()
                } else {
                    onResult.onCallback(PermissionResult.FAIL)
                }
            }

            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken?) {
                AlmaLog.d("Camera: show rationale permission popup")
                // Continues the request without showing any rationale; with a null token the
                // request is not continued.
                token?.continuePermissionRequest()
            }
        }

        Dexter.checkPermission(listener, Manifest.permission.CAMERA)
    }
}
