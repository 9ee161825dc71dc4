/*
 * Extends BaseResponse with a nullable list of SocialModel entries returned by Contact.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class ContactUsResponse : BaseResponse(), Serializable {
    var data: ArrayList<SocialModel>?=null
}
