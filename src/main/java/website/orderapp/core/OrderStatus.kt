/*
 * Serializable order lifecycle states; isFinished treats DELIVERED, REJECTED and CANCELLED as
 * terminal.
 */
package website.orderapp.core

import kotlinx.serialization.Serializable

@Serializable
enum class OrderStatus {
    PLACED, ACCEPTED, READY, PICKED_UP, DELIVERED, REJECTED, CANCELLED;

    val isFinished: Boolean
        get() = this == DELIVERED || this == REJECTED || this == CANCELLED
}
