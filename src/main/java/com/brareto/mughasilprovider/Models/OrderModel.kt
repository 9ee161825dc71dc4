/*
 * An order entry: id, name, address and avatar, each nullable.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class OrderModel : Serializable {
    var id: Int? = null
    var name: String? = null
    var address: String? = null
    var avatar: String? = null
}
