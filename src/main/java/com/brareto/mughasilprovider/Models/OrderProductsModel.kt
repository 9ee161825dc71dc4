/*
 * Describes one order product line with an integer id and quantity, and with price, width, height
 * and name held as nullable strings.
 */
package com.brareto.mughasilprovider.Models

import java.io.Serializable

class OrderProductsModel : Serializable {
    var product_id:Int?=null
    var qty:Int?=null
    /**
     * Price, width and height are strings, so any arithmetic must parse them first and handle
     * null.
     */
    var total_price:String?=null
    var width:String?=null
    var height:String?=null
    var name:String?=null
}
