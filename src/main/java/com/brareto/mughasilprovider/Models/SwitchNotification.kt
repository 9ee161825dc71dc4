/*
 * Extends BaseResponse with a single Int data value, returned by both switchNotification and
 * switchPhone.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class SwitchNotification : BaseResponse(), Serializable {
    var data: Int?=null
}
