/*
 * Base for model objects shown as list rows: each has a string id, an optional last-updated
 * timestamp and three row-display accessors.
 */
package ch.brabenex.mome.models.objects

import java.io.Serializable

abstract class BaseObject(incomingId: String) : Serializable{
    var lastUpdated:Long? = null
    lateinit var id:String

    init {
        id = incomingId
    }

    abstract fun getListRowName(): String?
    abstract fun getListRowSummary(): String?
    abstract fun getListRowIcon1(): Int?
}
