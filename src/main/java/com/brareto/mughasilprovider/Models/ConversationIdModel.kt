/*
 * Holds nullable conversation_id, user_id, receiver_id and lastPage values, carried as
 * ConversationIdResponse data.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ConversationIdModel: Serializable {
    var conversation_id:Int?=null
    var user_id:Int?=null
    var receiver_id:Int?=null
    var lastPage:Int?=null

}
