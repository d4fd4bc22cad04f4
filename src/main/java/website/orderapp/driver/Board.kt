/*
 * Gathers one snapshot of driver-side data into a single private holder: an optional profile,
 * orders, parcels and rides each split into waiting and mine lists, and optional standing,
 * checklist, reach, selfie and praise.
 */
package website.orderapp.driver

import website.orderapp.core.Checklist
import website.orderapp.core.DriverProfile
import website.orderapp.core.DriverStanding
import website.orderapp.core.Order
import website.orderapp.core.Parcel
import website.orderapp.core.PickupDistance
import website.orderapp.core.Praise
import website.orderapp.core.Ride
import website.orderapp.core.SelfieState

/**
 * Only profile, waiting and mine must be passed; every other field defaults to null or an empty
 * list.
 */
class Board(
    val profile: DriverProfile?,
    val waiting: List<Order>,
    val mine: List<Order>,
    val standing: DriverStanding? = null,
    val checklist: Checklist? = null,
    val parcelsWaiting: List<Parcel> = emptyList(),
    val parcelsMine: List<Parcel> = emptyList(),
    val ridesWaiting: List<Ride> = emptyList(),
    val ridesMine: List<Ride> = emptyList(),
    val reach: PickupDistance? = null,
    val selfie: SelfieState? = null,
    val praise: Praise? = null,
)
