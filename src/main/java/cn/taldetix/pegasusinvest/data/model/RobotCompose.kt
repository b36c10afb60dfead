/*
 * Holds one robot group that Gson fills from groupId, groupName, updateTime and robotPercentList.
 * copy() gives a separate mutable member list, so callers can edit a group's membership safely.
 */
package cn.taldetix.pegasusinvest.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.ArrayList

/**
 * 机器人组合实体
 */
data class RobotCompose(
    @SerializedName("groupId")
    val id: Int = 0,                 // 分组id
    @SerializedName("groupName")
    val name: String,
    @SerializedName("updateTime")
    val updateTime: String,         // 更新时间
    @SerializedName("robotPercentList")
    val memberList: MutableList<ComposeMember> = ArrayList()
) : Serializable {

    // 拷贝当前对象，成员列表为新列表（成员本身共享）
    fun copy(): RobotCompose {
        val list = ArrayList<ComposeMember>()
        if (memberList.isNotEmpty()) {
            list.addAll(memberList)
        }
        // Adding or removing members on the returned copy leaves this group's memberList
        // unchanged.
        return RobotCompose(id, name, updateTime, list)
    }
}
