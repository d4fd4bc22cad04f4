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
    val seq = async { waitingOrders(all) }; val loc = async { loadPickupDistance() }; val mine = async { loadMine() }
    val stand = async { standingMine() }; val plan = async { loadChecklist() }
    val pWait = async { loadParcelsWaiting(all) }; val pMine = async { loadParcelsMine() }
    val seal = async { selfieMine() }; val thanks = async { loadPraise() }
    // Rides are only fetched when the checklist's work includes RIDES; a missing
    // checklist or a failed request leaves the rides lists empty.
    val givenRides = plan.await()?.work?.contains("RIDES") == true
    // The two ride loads run one after the other, and only after the checklist arrives, while the
    // earlier loads keep running.
    val rides = if (givenRides) quiet { ridesWaiting(all) }.orEmpty() else emptyList()
    val asked = if (givenRides) quiet { ridesMine() }.orEmpty() else emptyList()
    Board(profile,
        waiting = seq.await(), mine = mine.await(), standing = stand.await(), checklist = plan.await(),
        parcelsWaiting = pWait.await(), parcelsMine = pMine.await(), ridesWaiting = rides, ridesMine = asked,
        reach = loc.await(), selfie = seal.await(), praise = thanks.await()
    )
}
