/*
 * Bundles registration input: mobile and code are required, while email and wxInfo are optional.
 */
package cn.taldetix.pegasusinvest.data.model

import java.io.Serializable

data class RegisterBean(
    val mobile: String,
    val code: String,
    val email: String = "",
    val wxInfo :WxLoginInfo ?=null,
    ):Serializable {
}
