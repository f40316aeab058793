/*
 * A project keeps its rooms in an insertion-ordered map keyed by room id, plus a parallel list for
 * positional access. Ordering reorders each room's measurements, then the rooms themselves, newest
 * first. It then rebuilds both collections so that their order matches.
 */
package ch.brabenex.mome.models.objects

import android.util.Log
import java.util.Collections
import org.apache.commons.lang3.builder.CompareToBuilder

class Project(incomingId: String) : BaseObject(incomingId){
    var name:String? = null
    var rooms:LinkedHashMap<String, Room> = LinkedHashMap();
    var index:ArrayList<Room> = ArrayList()

    fun addRoom(room: Room){
        Log.d("projectobj", "Adding room "+room.id)
        rooms.put(room.id, room);
        index.add(room);
    }

    fun getRoom(id:String):Room?{
        return rooms.get(id);
    }

    /**
     * CompareToBuilder ranks null below any value, so the swapped arguments sort newest first and
     * put unset timestamps last. For example, rooms stamped 5, null and 9 end up as 9, 5, null.
     */
    fun orderByLastUpdated(){
        val array = ArrayList<Room>();
        rooms.forEach { (key, value) ->
            value.orderByLastUpdated()
            array.add(value)
        }
        // newest first
        Collections.sort<Room>(array, { b1: Room, b2: Room -> CompareToBuilder().append(b2.lastUpdated, b1.lastUpdated).toComparison() });

        // A LinkedHashMap iterates in insertion order, so clearing it and re-inserting in sorted
        // order is how the new order is stored.
        rooms.clear()
        array.forEach { item ->
            rooms.put(item.id, item)
        }
        // The index list does not follow the map by itself, so it must be rebuilt after any
        // reordering.
        recreateIndex()
    }

    fun recreateIndex(){
        index.clear();
        rooms.forEach { (key, value) ->
            index.add(value);
        }
    }

    override fun getListRowName(): String? {
        // Shows the id and name on separate lines. A null name appears as "null".
        return id+System.getProperty("line.separator")+name;
    }

    override fun getListRowSummary(): String? {
        return null
    }

    override fun getListRowIcon1(): Int? {
        return null
    }
}
