/*
 * A notification's id, content, created text and order_id, all nullable.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class NotificationModel : Serializable {
    var id: Int? = null
    var content: String? = null
    var created: String? = null
    var order_id: Int? = null
}
