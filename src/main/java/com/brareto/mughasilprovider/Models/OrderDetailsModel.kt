/*
 * One order's details. Prices, vat and coordinates are Strings, so arithmetic needs parsing first.
 * products is a nullable list of OrderProductsModel.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class OrderDetailsModel : Serializable {
    var user_id: Int? = null
    var username: String? = null
    var phone: String? = null
    var show_phone: Int? = null
    var address: String? = null
    var lat: String? = null
    var lng: String? = null
    var qty: Int? = null
    var products_price: String? = null
    var vat: String? = null
    var delivery_price: String? = null
    var total_price: String? = null
    var status: String? = null
    var products: ArrayList<OrderProductsModel>? = null
}
