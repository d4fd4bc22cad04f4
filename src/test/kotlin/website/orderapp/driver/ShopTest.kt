/*
 * Opens the Shop tab as the seeded driver and places orders through each product's dialog. Each
 * order is paid either from the driver's balance or in cash when it is collected. The balance line
 * shows which payment took money: it drops only for the balance order. An order for more than the
 * stock holds must show the server's refusal text.
 */
package website.orderapp.driver

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Test

/** Job 16: the Shop tab. */
class ShopTest : AppTest() {
    /**
     * Checks the balance and the product list before any test places an order.
     */
    private fun openShop() {
        signIn()
        see("Deliveries")
        click("Shop")
        for (t in listOf("Balance: ZAR 200.00", "Delivery bag", "Insulated backpack", "5 in stock", "Counts as work equipment",
            "Rain jacket", "Phone mount", "Collect at the depot")) see(t)
    }

    /** Opens the order dialog of the [n]th product. */
    private fun order(n: Int) = compose.onAllNodesWithText("Order")[n].performScrollTo().performClick()

    /**
     * This is the dialog's own "Order" button, as opposed to the buttons in the product list.
     */
    private fun confirm() = compose.onNode(hasText("Order") and hasAnyAncestor(isDialog())).performClick()

    @Test fun orderWithTheBalanceAndWithCash() {
        openShop()
        order(2)
        click("From my balance")
        confirm()
        see("1 × Phone mount")
        // Paying from the balance takes it from ZAR 200.00 to 80.00, so the mount costs ZAR
        // 120.00.
        see("Balance: ZAR 80.00")

        order(0)
        see("Total: ZAR 450.00")
        confirm()
        see("1 × Delivery bag")
        see("ZAR 450.00 · Cash on collection · ORDERED")
        // A cash order leaves the balance unchanged at ZAR 80.00.
        see("Balance: ZAR 80.00")
    }

    @Test fun refusalsShowTheServersMessage() {
        openShop()
        order(1)
        type("Quantity", "4")
        // Four is one more than the three Rain jackets left.
        confirm()
        see("Only 3 Rain jacket left in stock.")
    }
}
