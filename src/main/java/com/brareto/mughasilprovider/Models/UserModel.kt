/*
 * A user record. lat and lng are Strings, and every property is nullable, so readers must handle
 * null.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class UserModel : Serializable {
    var id: Int? = null
    var token: String? = null
    var name: String? = null
    var email: String? = null
    var phone: String? = null
    var avatar: String? = null
    var address: String? = null
    var lat: String? = null
    var lng: String? = null
    var user_type: String? = null
}
