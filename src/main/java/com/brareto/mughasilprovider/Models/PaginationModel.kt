/*
 * Holds nullable page counters; ChatResponse carries one as paginate when messages are loaded page
 * by page.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class PaginationModel : Serializable {
      var currentPage:Int?=null
      var lastPage:Int?=null
      var perPage:Int?=null
      var total:Int?=null
}
