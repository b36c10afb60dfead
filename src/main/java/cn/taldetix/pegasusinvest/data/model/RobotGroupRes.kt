/*
 * Gson-mapped response carrying the group limit maxGroupNumber and the list of robot groups.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RobotGroupRes(@SerializedName("maxGroupNumber") val maxGroupNumber: Int = 0, @SerializedName("robotGroupList") val groupList: List<RobotCompose>) : Serializable {
}
