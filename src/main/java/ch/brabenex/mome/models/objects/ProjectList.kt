/*
 * Holds every project by id in an insertion-ordered map, with a matching list for position-based
 * access. Sorting goes down through projects, rooms and measurements, newest first, then rebuilds
 * both collections. `count` reads the map size.
 */
package ch.brabenex.mome.models.objects

import java.util.Collections
import org.apache.commons.lang3.builder.CompareToBuilder

class ProjectList{

    var projects:LinkedHashMap<String,Project> = LinkedHashMap()
    /**
     * This list holds the same projects as the map, in the same order, and only while
     * `recreateIndex` runs after reordering.
     */
    var index:ArrayList<Project> = ArrayList()

    fun add(project:Project) {
        projects.put( project.id, project)
        index.add(project)
    }


    /**
     * Each project reorders its own rooms first. Projects are then sorted by lastUpdated in
     * descending order, with null timestamps placed last.
     */
    fun orderByLastUpdated(){
        val array = ArrayList<Project>();
        projects.forEach { (key, value) ->
            value.orderByLastUpdated()
            array.add(value)
        }
        // newest first
        Collections.sort<Project>(array, { b1: Project, b2: Project -> CompareToBuilder().append(b2.lastUpdated, b1.lastUpdated).toComparison() });

        projects.clear()
        array.forEach { item ->
            projects.put(item.id, item)
        }
        recreateIndex()
    }

    /**
     * Copies the map's current iteration order into the index list, dropping whatever order the
     * list had before.
     */
    fun recreateIndex(){
        index.clear();
        projects.forEach { (key, value) ->
            index.add(value);
        }
    }

    operator fun get(id:String) : Project?{
        return projects.get(id);
    }

    fun count():Int{
        return projects.size;
    }
}
