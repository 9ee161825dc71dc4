package com.brareto.mughasilprovider.GPS

/**
 * Callbacks from a location tracker; either coordinate may arrive null.
 */
interface GpsTrakerListener {
    fun onTrackerSuccess( lat: Double? , log :Double?)
    fun onStartTracker()
}
