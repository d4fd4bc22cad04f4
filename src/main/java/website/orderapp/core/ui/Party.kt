package website.orderapp.core.ui

/** The side a user takes on an order. */
enum class Party { CUSTOMER, RESTAURANT, DRIVER }
