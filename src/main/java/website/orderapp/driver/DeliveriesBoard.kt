/*
 * Builds the driver's deliveries board by launching independent loads concurrently, waiting for
 * the checklist to decide whether ride lists are fetched, then awaiting every result into one
 * Board alongside the profile.
 */
package website.orderapp.driver

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import website.orderapp.core.DriverProfile
import website.orderapp.core.quiet

// Loads every part of the deliveries board in parallel and combines them into one Board.
suspend fun loadBoard(profile: DriverProfile, all: String): Board = coroutineScope {
    // Each async starts at once in this scope; an unhandled failure in any one cancels the others
    // and makes loadBoard throw.
    val waiting = async { waitingOrders(all) }; val reach = async { loadPickupDistance() }; val mine = async { loadMine() }
    val standing = async { standingMine() }; val checklist = async { loadChecklist() }
    val pWait = async { loadParcelsWaiting(all) }; val pMine = async { loadParcelsMine() }
    val selfie = async { selfieMine() }; val praise = async { loadPraise() }
    // Rides are only fetched when the checklist's work includes RIDES; a missing
    // checklist or a failed request leaves the rides lists empty.
    val givenRides = checklist.await()?.work?.contains("RIDES") == true
    // The two ride loads run one after the other, and only after the checklist arrives, while the
    // earlier loads keep running.
    val waitingRides = if (givenRides) quiet { ridesWaiting(all) }.orEmpty() else emptyList()
    val myRides = if (givenRides) quiet { ridesMine() }.orEmpty() else emptyList()
    Board(profile,
        waiting = waiting.await(), mine = mine.await(), standing = standing.await(), checklist = checklist.await(),
        parcelsWaiting = pWait.await(), parcelsMine = pMine.await(), ridesWaiting = waitingRides, ridesMine = myRides,
        reach = reach.await(), selfie = selfie.await(), praise = praise.await()
    )
}
