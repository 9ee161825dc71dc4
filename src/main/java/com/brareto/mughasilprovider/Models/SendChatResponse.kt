/*
 * Extends BaseResponse with a single ChatModel as data, returned by Send.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class SendChatResponse : BaseResponse(), Serializable {
    var data:ChatModel?=null
}
