/*
 * A conversation entry made of nullable Int and String properties, all null until assigned.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ChatsModel : Serializable {
    var conversation_id: Int? = null
    var user_id: Int? = null
    var username: String? = null
    var message: String? = null
    var avatar: String? = null
    var seen: Int? = null
    var lastPage: Int? = null
}
