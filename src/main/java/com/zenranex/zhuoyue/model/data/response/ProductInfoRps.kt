/*
 * Product record (id, name, price, description) that can be passed between Android components as a
 * Parcelable; its fields are written and read back as four strings in declaration order.
 */
package com.zenranex.zhuoyue.model.data.response

import android.os.Parcel
import android.os.Parcelable

import com.zenranex.core.http.response.BaseResponse

data class ProductInfoRps(
    val productid: String,//商品编号
    var productname: String,//商品名称
    val productprice: String,//商品价码
    var productdesc: String //商品描述
) : BaseResponse(), Parcelable {

    /**
     * Companion doubles as the Parcelable CREATOR that Android looks up to rebuild instances.
     */
    companion object CREATOR : Parcelable.Creator<ProductInfoRps> {
        fun create(): ProductInfoRps =
            ProductInfoRps("", "", "", "")

        override fun createFromParcel(parcel: Parcel): ProductInfoRps {
            return ProductInfoRps(parcel)
        }

        override fun newArray(size: Int): Array<ProductInfoRps?> {
            return arrayOfNulls(size)
        }
    }


    /**
     * Reading order must match writeToParcel exactly; any null read becomes an empty string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "") {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(productid)
        parcel.writeString(productname)
        parcel.writeString(productprice)
        parcel.writeString(productdesc)
    }

    override fun describeContents(): Int {
        return 0
    }
}
