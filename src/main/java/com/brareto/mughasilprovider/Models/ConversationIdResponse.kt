/*
 * Extends BaseResponse with one ConversationIdModel as data, returned by ConversationID.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ConversationIdResponse: BaseResponse(), Serializable {
    var data: ConversationIdModel?=null

}
