/*
 * Drives the driver app's sign-in, appeal, sign-up, confirmation and session renewal against the
 * stub server's seeded accounts. Each test checks both the text on screen and the server's world
 * state. AppTest gives every test a fresh process state and server. tap scrolls before clicking
 * because the long forms overflow the 400×800 dp screen.
 */
package website.orderapp.driver

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AuthState
import stubs.DriverState
import website.orderapp.core.AccountType

/** Issue 3: signing in, the deactivated account's appeal, a new account and its code, session renewal. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AuthTest : AppTest() {
    /**
     * Unlike AppTest.click, this scrolls the node into view first.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * After each rejected attempt the sign-in screen stays up, so signIn can retype every field.
     * The unconfirmed account is sent to the code screen, and Continue to sign in brings the
     * sign-in screen back.
     */
    @Test fun signInOutcomes() {
        signIn(password = "wrong")
        see("The email address or password is not right.")
        signIn("customer@orderapp.test", "customer123")
        see("This account is used as a customer, not as a driver.")
        signIn("unconfirmed@orderapp.test", "driver123")
        see("We sent a code to unconfirmed@orderapp.test")
        tap("Continue to sign in")
        signIn()
        see("Deliveries")
        see("Profile")
    }

    @Test fun deactivatedAccountAppeals() {
        signIn("deactivated@orderapp.test", "driver123")
        see("This account is deactivated")
        see("Several customers reported orders that arrived opened.")
        // The first tap only opens the message form. The second tap, after a message is typed,
        // sends the appeal.
        tap("Send my appeal")
        see("Tell us why the account should be restored.")
        type("Your message", "The seals were broken by the restaurant.")
        tap("Send my appeal")
        see("Your appeal: open")
        see("Your appeal has been sent")
        // Reads the appeal from the server's own record of the account, not from the screen.
        val standing = world.account("deactivated@orderapp.test")!!.part { AuthState() }.standing!!
        assertEquals("The seals were broken by the restaurant.", standing.appeal?.message)
    }

    @Test fun newAccountIsConfirmedThenSignedIn() {
        type("Server", url)
        tap("Create an account")
        type("Full name", "Nina New")
        type("Email", "driver@orderapp.test")
        type("Password", "secret123")
        type("City", "Amsterdam")
        type("Vehicle (e.g. scooter)", "SCOOTER")
        tap("Create the account")
        // The first attempt reuses a seeded email to get the duplicate error. After that only the
        // Email field is changed, and the rest of the form is kept.
        see("An account with this email address already exists.")
        type("Email", "nina@orderapp.test")
        tap("Create the account")
        see("We sent a code to nina@orderapp.test")
        val auth = world.account("nina@orderapp.test")!!.part { AuthState() }
        // Picks whichever code differs from the server's, so the wrong-code path always runs. For
        // example, if the server holds 000000, the test types 111111.
        type("Code", if (auth.code == "000000") "111111" else "000000")
        tap("Confirm")
        see("That code is not right.")
        tap("Send a new code")
        see("A new code is on its way to nina@orderapp.test")
        // auth.code is read only after the resend, so the code confirmed here is the one current
        // at that point.
        type("Code", auth.code!!)
        tap("Confirm")
        see("Deliveries")
        val nina = world.account("nina@orderapp.test")!!
        assertNull(nina.blocked)
        // A fresh sign-up gives exactly one role.
        assertEquals(listOf(AccountType.DRIVER), nina.roles)
        assertEquals("Amsterdam", nina.part { DriverState() }.city)
    }

    /**
     * The seeded customer signs up again with the same email and password. The driver role is
     * added after the existing customer role and not as a new account, and no City is typed.
     */
    @Test fun customerAddsTheDriverSideBySigningUpAgain() {
        signIn("customer@orderapp.test", "customer123")
        see("sign up with the same email address")
        tap("Create an account")
        type("Full name", "Cory Customer")
        type("Email", "customer@orderapp.test")
        type("Password", "customer123")
        type("Vehicle (e.g. scooter)", "Bicycle")
        tap("Create the account")
        see("Deliveries")
        val cory = world.account("customer@orderapp.test")!!
        assertEquals(listOf(AccountType.CUSTOMER, AccountType.DRIVER), cory.roles)
        assertEquals("Bicycle", cory.part { DriverState() }.vehicle)
    }

    @Test fun expiredSessionIsRenewedOnceThenEnds() {
        signIn()
        see("Deliveries")
        // Keeps the refresh tokens that existed before expiry, so the test can later check that
        // renewal replaced them.
        val spent = world.refresh.keys.toSet()
        // The access token runs out: the next request renews it and goes on, unnoticed.
        synchronized(world) { world.access.replaceAll { _, (id, _) -> id to 0L } }
        compose.onNodeWithContentDescription("Notifications").performClick()
        see("An order is waiting")
        // None of the old refresh tokens remain, so the silent renewal issued a new one.
        assertTrue(world.refresh.keys.none { it in spent })
        click("Close")
        // Now the server forgets the refresh token as well: the driver is signed out.
        synchronized(world) {
            world.access.replaceAll { _, (id, _) -> id to 0L }
            world.refresh.clear()
        }
        compose.onNodeWithContentDescription("Notifications").performClick()
        // The sign-in screen's Create an account shows that the failed renewal signed the driver
        // out.
        see("Create an account")
    }
}
