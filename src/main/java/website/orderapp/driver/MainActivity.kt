/*
 * Configures the shared activity base for the driver app with its account type, branding and
 * DriverHome as the home screen. It also adds shopBody to the API encoders at start.
 */
package website.orderapp.driver

import androidx.compose.runtime.Composable
import website.orderapp.core.AccountType
import website.orderapp.core.OrderApp
import website.orderapp.core.ui.OrderAppActivity

class MainActivity : OrderAppActivity() {
    override val accountType: AccountType = AccountType.DRIVER
    override val appName = "OrderApp Driver"
    override val tagline = "Foods and Courier deliveries in your area"
    override val logo: Int = R.drawable.logo

    // Registers the shop body encoder once, when the app is ready.
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The emptiness check keeps a recreated activity from adding shopBody a second time; if
        // OrderApp is not ready, nothing is registered.
        if (OrderApp.ready && OrderApp.api.encoders.isEmpty()) OrderApp.api.encoders.add(::shopBody)
    }

    @Composable override fun Home() = DriverHome()
}
