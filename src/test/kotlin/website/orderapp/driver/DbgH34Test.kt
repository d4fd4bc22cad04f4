package website.orderapp.driver

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.printToString
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class DbgH34Test : AppTest() {
    @Test fun dbg() {
        signIn()
        see("Profile")
        click("Profile")
        compose.onNodeWithText("Delete my account").performScrollTo().performClick()
        println("CLICKED")
        try { compose.waitForIdle(); println("IDLE") } catch (e: Throwable) { println("NOT IDLE $e") }
        compose.mainClock.autoAdvance = false
        println(compose.onAllNodes(isRoot()).printToString(100))
    }
}
