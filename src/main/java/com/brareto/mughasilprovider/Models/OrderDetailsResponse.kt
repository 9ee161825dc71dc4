/*
 * Extends BaseResponse with one OrderDetailsModel as data, returned by OrderDetails.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class OrderDetailsResponse : BaseResponse(), Serializable {
    var data: OrderDetailsModel?=null
}
