/*
 * Renders the first screen once the Server field has been filled in, gathers every text in its
 * semantics tree and prints them, and checks that the title, the tagline and the sign-in fields
 * are there. It also draws the window into a bitmap and saves it as target/start.png, so the
 * screen can be looked at without a device.
 */
package website.orderapp.driver

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start (README): the first screen's texts are printed and a picture of it is saved. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartTest : AppTest() {
    /**
     * Walks the tree depth-first and lists a node's own Text values, then its editable text, then
     * its children's. A node with neither adds nothing but still passes on its children's texts.
     */
    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text) + n.children.flatMap { texts(it) }

    @Test fun start() {
        // The URL is typed first, so the field's editable text is expected to be among the
        // collected texts.
        type("Server", url)
        compose.waitForIdle()
        // The unmerged tree keeps each text on its own node, rather than folded into a parent's
        // merged semantics.
        val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen:\n  " + shown.joinToString("\n  "))
        for (t in listOf("OrderApp Driver", "Foods and Courier deliveries in your area", "Server", url, "Email", "Password")) {
            assertTrue(t, t in shown)
        }
        val view = compose.activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // outputStream fails if the directory is missing, so the directory is made first.
        File("target").mkdirs()
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
