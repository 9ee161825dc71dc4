/*
 * Callbacks reporting tracker start and possibly null latitude and longitude.
 */
package com.brareto.mughasilprovider.GPS

interface GpsTrakerListener {
    fun onTrackerSuccess( lat: Double? , lng :Double?)
    fun onStartTracker()
}
