/*
 * Extends BaseResponse with one UserModel as data, returned by the sign-in, code, password and
 * profile calls.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class UserResponse : BaseResponse(), Serializable {
    var data: UserModel?=null
}
