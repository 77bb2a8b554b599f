/*
 * Passes a recommended resource's id and name between screens as a Parcelable.
 */
package com.xh.lkrdstu.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * 课程库推荐资源（预览页通过 intent 传入）
 */
class RecommendationBean(val id: String?, val name: String?) : Parcelable {

    /**
     * Reads id and then name, the order writeToParcel uses; either can come back null.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR produces the static CREATOR field that Android looks up when
     * unparceling.
     */
    companion object CREATOR : Parcelable.Creator<RecommendationBean> {
        override fun createFromParcel(parcel: Parcel) = RecommendationBean(parcel)

        override fun newArray(size: Int) = arrayOfNulls<RecommendationBean>(size)
    }
}
