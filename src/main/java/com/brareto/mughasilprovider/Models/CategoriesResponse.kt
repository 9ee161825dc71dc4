/*
 * Extends BaseResponse with a nullable list of CategoryModel entries as data.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class CategoriesResponse : BaseResponse(), Serializable {
    var data: ArrayList<CategoryModel>?=null
}
