/*
 * Extends BaseResponse with a nullable list of ChatsModel entries returned by Conversations.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ChatsResponse : BaseResponse(), Serializable {
    var data: ArrayList<ChatsModel>?=null
}
