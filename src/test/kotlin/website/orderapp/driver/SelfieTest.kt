/*
 * Covers the selfie check along two routes. In the first, the camera permission is refused and the
 * system camera app is stood in for by writing bytes to the output URI the app supplies, then
 * returning RESULT_OK. There, an unreadable picture is rejected, and a landscape JPEG whose EXIF
 * marks a 90-degree turn has to be stored on the server upright. In the second, the permission is
 * granted and Robolectric's CameraManager is given one front camera, so CameraX can open it in the
 * app's own dialog. Under Robolectric that capture ends with the retry message.
 */
package website.orderapp.driver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import stubs.Selfies

/** Job 11: the selfie check, taken in the app's own camera, or through the camera app when the camera permission is refused. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieTest : AppTest() {
    /** Presses "Take the selfie", refuses the camera permission and answers the camera app with [picture]. */
    private fun takeWithCameraApp(picture: ByteArray) {
        click("Take the selfie")
        compose.waitForIdle()
        val activity = compose.activity
        // lastRequestedPermission is the latest request the activity made. It must ask for the
        // camera permission alone.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // Both extras ask a camera app to start on the front lens. The first one uses the value 1.
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        assertTrue(camera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
        @Suppress("DEPRECATION")
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The picture is written to the app's EXTRA_OUTPUT URI, and the result intent is left
        // empty. So the app has to read the shot from that URI and not from the result data.
        activity.contentResolver.openOutputStream(out)!!.use { it.write(picture) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
    }

    @Test fun selfieThroughCameraApp() {
        signIn("selfie@orderapp.test")
        see("A quick selfie before you work")

        // These bytes are not an image, so decoding fails and the app asks for the picture again.
        takeWithCameraApp("not a picture".toByteArray())
        see("That picture could not be read - take it again.")

        // A landscape shot the camera marks as turned 90 degrees arrives upright (portrait).
        val f = File.createTempFile("shot", ".jpg")
        // The picture is 200 wide and 100 high, so it is landscape.
        f.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The EXIF tag says the picture must be turned 90 degrees to be shown the right way up.
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        takeWithCameraApp(f.readBytes())
        see("Thank you - selfie saved")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("A quick selfie before you work").fetchSemanticsNodes().isEmpty()
        }
        val shot = world.account("selfie@orderapp.test")!!.part { Selfies() }.shot!!
        val upright = BitmapFactory.decodeByteArray(shot, 0, shot.size)
        // After the turn, 200 by 100 becomes 100 by 200. This proves the app applied the EXIF
        // orientation before it uploaded.
        assertEquals(100 to 200, upright.width to upright.height)
    }

    /** With the camera permission held, the in-app camera opens the front camera and a capture runs to its end. */
    @Test fun selfieThroughInAppCamera() {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before sign-in, so the app never asks for it and goes straight
        // to its own camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // These characteristics describe a front-facing lens with a sensor orientation of 270,
        // LIMITED hardware support and one 320 by 240 output size. The camera is registered under
        // id "1".
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(front).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(320, 240)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("1", front)
        signIn("selfie@orderapp.test")
        see("A quick selfie before you work")
        click("Take the selfie")
        // "Not now" only shows that the in-app camera dialog is open.
        see("Not now")
        // The call to single() also checks that CameraX lists exactly the one camera that was
        // added.
        val camera = ProcessCameraProvider.getInstance(app).get().availableCameraInfos.single()
        // Calling waitForIdle inside the condition keeps the composition and the main looper
        // running on each poll until CameraX reports the camera OPEN.
        compose.waitUntil(10_000) { compose.waitForIdle(); camera.cameraState.value?.type == CameraState.Type.OPEN }
        // No open-failure message may be on screen.
        assertTrue(compose.onAllNodesWithText("The front camera could not be opened.").fetchSemanticsNodes().isEmpty())
        // Under Robolectric the preview has no picture to copy, so the capture ends with its retry message.
        compose.onNode(hasText("Take the selfie") and hasAnyAncestor(isDialog())).performClick()
        see("The camera gave no picture - try again.")
    }
}
