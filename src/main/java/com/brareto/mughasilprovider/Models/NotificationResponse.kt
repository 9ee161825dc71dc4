/*
 * Extends BaseResponse with a nullable list of NotificationModel entries as data.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class NotificationResponse : BaseResponse(), Serializable {
    var data: ArrayList<NotificationModel>?=null
}
