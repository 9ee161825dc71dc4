/*
 * Holds a single nullable link string, which is null until assigned.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class SocialModel : Serializable {
    var link: String? = null
}
