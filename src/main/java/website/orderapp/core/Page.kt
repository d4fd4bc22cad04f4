/*
 * One serializable page of rows, carrying total, limit and offset alongside them.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
data class Page<T>(
    val rows: List<T>,
    val total: Int,
    val limit: Int,
    val offset: Int,
)
