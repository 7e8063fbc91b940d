/*
 * Declares the routing eligibility values, keeping an undecided case separate from NO.
 */
package com.valdano.nool

/** Three-state routing eligibility result. */
enum class NoolRouteEligibility {
    YES,
    NO,
    UNKNOWN,
}
