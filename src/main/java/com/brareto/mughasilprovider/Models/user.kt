/*
 * A lowercase-named holder of a nullable username and an avatar.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class user : Serializable {
    var username: String? = null
    var avatar: String? = null
}
