/*
 * Sorts HotPlace values in descending usual order.
 */
package website.orderapp.driver

import website.orderapp.core.HotPlace

/** Orders places by [HotPlace.usual], highest first. */
class HotPlaceUsualComparator : Comparator<HotPlace> {
    /**
     * Swapped arguments reverse natural order; equal values return 0.
     */
    override fun compare(a: HotPlace, b: HotPlace) = b.usual.compareTo(a.usual)
}
