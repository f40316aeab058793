/*
 * A room groups measurements in an insertion-ordered map keyed by measurement id, mirrored by an
 * index list. Ordering sorts measurements newest first and re-inserts them so that iteration
 * follows that order. The room is the lowest level, so no ordering goes deeper.
 */
package ch.brabenex.mome.models.objects

import java.util.Collections
import org.apache.commons.lang3.builder.CompareToBuilder

class Room(incomingId: String) : BaseObject(incomingId){
    var name:String? = null
    var measurements:LinkedHashMap<String, Measurement> = LinkedHashMap();
    /**
     * This list mirrors the map's values in iteration order. Views can reach it by position.
     */
    var index:ArrayList<Measurement> = ArrayList()

    fun addMeasurement(meas: Measurement){
        measurements.put(meas.id, meas);
        index.add(meas);
    }

    fun getMeasurement(id:String):Measurement?{
        return measurements.get(id);
    }

    /**
     * Measurements have no children, so unlike the project and list versions, nothing is reordered
     * below this level.
     */
    fun orderByLastUpdated(){
        val array = ArrayList<Measurement>();
        measurements.forEach { (key, value) ->
            array.add(value)
        }
        // newest first
        Collections.sort<Measurement>(array, { b1: Measurement, b2: Measurement -> CompareToBuilder().append(b2.lastUpdated, b1.lastUpdated).toComparison() });

        measurements.clear()
        array.forEach { item ->
            measurements.put(item.id, item)
        }
        recreateIndex()
    }

    /**
     * Rebuilds the positional list from the map. Call it after the map is reordered, or the two
     * will disagree.
     */
    fun recreateIndex(){
        index.clear();
        measurements.forEach { (key, value) ->
            index.add(value);
        }
    }

    override fun getListRowName(): String? {
        return name;
    }

    override fun getListRowSummary(): String? {
        return null
    }

    override fun getListRowIcon1(): Int? {
        return null
    }
}
