/*
 * A named measurement with an optional length, breadth and notes. It builds its list row from
 * these fields.
 */
package ch.brabenex.mome.models.objects

import ch.brabenex.mome.R

class Measurement(incomingId: String) : BaseObject(incomingId){

    var name:String? = null
    var length: Number? = null
    var breadth: Number? = null
    var notes:String? = null

    companion object{
        fun newInstance(name:String, length: Number?, breadth: Number?, notes: String?) : Measurement{
            // The id is the creation time in milliseconds, as a string.
            val mea = Measurement(System.currentTimeMillis().toString())
            mea.name = name
            mea.length = length
            mea.breadth = breadth
            mea.notes = notes
            return mea
        }
    }

    override fun getListRowName(): String? {
        return name
    }

    override fun getListRowSummary(): String? {
        // A null dimension prints as the text null. For example, length 3 with no breadth gives "3
        // x null".
        return length.toString() + " x "+breadth.toString()
    }

    override fun getListRowIcon1(): Int? {
        // The note icon appears only when notes exist and are non-empty.
        if (notes != null && (notes as String).isNotEmpty()){
            return R.drawable.ic_note
        }
        return null
    }
}
