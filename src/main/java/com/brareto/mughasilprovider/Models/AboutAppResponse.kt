/*
 * Extends BaseResponse with a nullable string data payload, which stays null until it is filled.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class AboutAppResponse : BaseResponse(), Serializable {
    var data: String?=null
}
