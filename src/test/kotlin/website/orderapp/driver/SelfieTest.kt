package website.orderapp.driver

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Selfies

/** Job 11: the selfie check, taken through the camera app when the camera permission is refused. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieTest : AppTest() {
    /** Presses "Take the selfie", refuses the camera permission and answers the camera app with [picture]. */
    private fun takeWithCameraApp(picture: ByteArray) {
        click("Take the selfie")
        compose.waitForIdle()
        val activity = compose.activity
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(android.Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0))
        assertTrue(camera.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false))
        @Suppress("DEPRECATION")
        val out = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        activity.contentResolver.openOutputStream(out)!!.use { it.write(picture) }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, Intent())
    }

    @Test fun selfieThroughCameraApp() {
        signIn("selfie@orderapp.test")
        see("A quick selfie before you work")

        takeWithCameraApp("not a picture".toByteArray())
        see("That picture could not be read - take it again.")

        // A landscape shot the camera marks as turned 90 degrees arrives upright (portrait).
        val f = File.createTempFile("shot", ".jpg")
        f.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(f.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        takeWithCameraApp(f.readBytes())
        see("Thank you - selfie saved")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("A quick selfie before you work").fetchSemanticsNodes().isEmpty()
        }
        val shot = world.account("selfie@orderapp.test")!!.part { Selfies() }.shot!!
        val upright = BitmapFactory.decodeByteArray(shot, 0, shot.size)
        assertEquals(100 to 200, upright.width to upright.height)
    }
}
