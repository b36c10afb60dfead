/*
 * Holds one real-time record as strings that default to empty and is Serializable, so it can be
 * passed as a single object.
 */
package cn.taldetix.pegasusinvest.data.model

import java.io.Serializable

data class RealTimeRecord(
    var type: String = "",
    var product: String = "",
    var stock: String = "",     //挂钩标的
    var time: String = "",      //时间
    var price: String = ""      //金额

):Serializable
