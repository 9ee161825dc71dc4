/*
 * Extends BaseResponse with a chat message list, paging info and a user_data entry, all nullable.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ChatResponse : BaseResponse(), Serializable {
    var data: ArrayList<ChatModel>?=null
    var paginate: PaginationModel?=null
    var user_data:user?=null
}
