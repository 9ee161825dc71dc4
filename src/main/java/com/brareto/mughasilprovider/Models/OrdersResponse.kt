/*
 * Extends BaseResponse with a nullable list of OrderModel entries as data, returned by Orders.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class OrdersResponse : BaseResponse(), Serializable {
    var data: ArrayList<OrderModel>?=null
}
