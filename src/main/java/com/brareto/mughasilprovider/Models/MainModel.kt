/*
 * Holds five nullable order counts, named by status, carried as MainResponse data for CountOrders.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class MainModel : Serializable {
    var accepted:Int?=null
    var current:Int?=null
    var deleted:Int?=null
    var pending:Int?=null
    var refuse:Int?=null
}
