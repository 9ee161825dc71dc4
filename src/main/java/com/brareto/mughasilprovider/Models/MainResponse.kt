/*
 * Extends BaseResponse with one MainModel of per-status order counts as data.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class MainResponse : BaseResponse(), Serializable {
    var data: MainModel?=null
}
