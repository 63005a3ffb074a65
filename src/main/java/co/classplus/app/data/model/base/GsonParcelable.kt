package co.classplus.app.data.model.base

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/** Parcelable for the plain models: a model travels in a Parcel as its JSON. */
abstract class GsonParcelable : Parcelable {
    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))
}

inline fun <reified T> gsonCreator() = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)
    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}

/** A batch; isActive NO means the server marks it inactive. */
class BatchBaseModel(var batchId: Int = 0, var batchCode: String? = null, var name: String = "",
                     var ownerId: Int = 0, var isActive: Int = 1) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = gsonCreator<BatchBaseModel>()
    }
}

/** A tag (or user) by id and name; isSelected is its state in a tag picker. */
class NameId(var id: Int = 0, var name: String? = null, var isSelected: Boolean = false) : GsonParcelable() {
    companion object {
        @JvmField val CREATOR = gsonCreator<NameId>()
    }
}
