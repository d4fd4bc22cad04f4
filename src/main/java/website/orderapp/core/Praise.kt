/*
 * Serializable reputation summary holding an optional rating, counts, compliments and awards.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode as null, zero or empty lists.
 */
@Serializable
data class Praise(
	val rating: Double? = null,
	val ratings: Int = 0,
	val jobs: Int = 0,
	val years: Int = 0,
	val compliments: List<GivenCompliment> = emptyList(),
	val awards: List<Award> = emptyList()
)
