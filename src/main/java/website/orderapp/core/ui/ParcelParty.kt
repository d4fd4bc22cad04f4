package website.orderapp.core.ui

/** The side a user takes on a parcel. */
enum class ParcelParty { SENDER, DRIVER }
