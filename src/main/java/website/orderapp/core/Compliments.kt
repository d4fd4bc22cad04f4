package website.orderapp.core

// Compliment codes paired with their display labels.
val COMPLIMENTS = listOf(
    "EXCELLENT_SERVICE" to "Excellent service",
    "FRIENDLY" to "Friendly",
    "ON_TIME" to "Quick and on time",
    "CAREFUL" to "Careful with my order",
    "KEPT_INFORMED" to "Kept me informed",
    "EXTRA_MILE" to "Went the extra mile"
)
