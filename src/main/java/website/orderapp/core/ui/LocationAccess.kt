package website.orderapp.core.ui

/** Device-location capability for a screen: current grant state plus the
 *  action that asks for it. */
class LocationAccess(val granted: Boolean, val ask: () -> Unit)
