/*
 * Carries a course's identity between screens as a Parcelable, writing four fields and reading
 * them back in the same order.
 */
package com.xh.lkrdstu.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 课程（教材）信息，经 Intent extra "course_detail_bean" 传给课程树页面
 */
data class CourseDetailBean(
    val courseNo: String?,// 教材编号
    val courseVersion: Int?,// 教材版本
    val stage: Int?,// 学段
    val subject: Int?// 科目
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(courseNo)
        // writeValue is used for the nullable Ints because it also records a null, which writeInt
        // cannot.
        parcel.writeValue(courseVersion)
        parcel.writeValue(stage)
        parcel.writeValue(subject)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CourseDetailBean> {
            // 与 writeToParcel 的写入顺序一致
            override fun createFromParcel(parcel: Parcel): CourseDetailBean {
                // For the primitive int class this loader is null. That is acceptable because
                // readValue needs no loader to restore Integer values.
                val loader = Int::class.java.classLoader
                return CourseDetailBean(
                    parcel.readString(),
                    parcel.readValue(loader) as Int?,
                    parcel.readValue(loader) as Int?,
                    parcel.readValue(loader) as Int?
                )
            }

            override fun newArray(size: Int): Array<CourseDetailBean?> {
                return arrayOfNulls(size)
            }
        }
    }
}
