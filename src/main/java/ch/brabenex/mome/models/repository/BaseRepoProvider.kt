package ch.brabenex.mome.models.repository

import android.app.Application

import ch.brabenex.mome.ResultInfo
import ch.brabenex.mome.models.objects.BaseObject
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.objects.Room

import java.lang.ref.WeakReference

/**
 * The context is nullable here only so it can be checked at runtime. Null is rejected during
 * construction.
 */
abstract class BaseRepoProvider(applicationContext: Application?, incomingCallbacks: WriteProjects.Callbacks) {
    // This abstract baseclass provides basic methods that should always be provided.
    // A provider should be called from a manager (within repository pattern) and be capable of:
    //  - fetching projects (logic of how to get those from local / external storage should be provided here)
    //  - adding new projects (each partnerclass should implement a writerpattern class that should take care of all this)
    //  - deleting projects (same as above)
    //  - editering project properties (same as above)

    // A provider should provide a location where he does his work, the application context if he is to deliver anything that isn't stored in the (global) singletons.
    // A provider should provide a feedbackloop to the manager to tell him his data has arrived, if one is required

    protected lateinit var weakContext: WeakReference<Application>
    /**
     * Changes the given object in place and returns that same object, so calls can be chained.
     */
    fun updateTimestamp(obj:BaseObject):BaseObject {
        obj.lastUpdated = System.currentTimeMillis()
        return obj
    }

    /**
     * Only assigned when the context is non-null; otherwise construction has already thrown.
     */
    protected lateinit var callbacks: WriteProjects.Callbacks


    init {
        if (applicationContext != null) {
            this.weakContext = WeakReference(applicationContext)
            this.callbacks=incomingCallbacks
        } else {
            // Thrown before callbacks is assigned, so no half-built provider is ever returned.
            throw IllegalArgumentException("Application context must not be null!")
        }
    }

    abstract fun getAllProjects()
    /**
     * The id is typed Any, so each provider decides which id types it accepts.
     */
    abstract fun measurementIDExists(id: Any):Boolean
    abstract fun projectIDExists(id: Any):Boolean
    /**
     * Room ids are only checked within the given project.
     */
    abstract fun roomIDExists(project:Project,id:String):Boolean

    // This subinterface defines the writer pattern for any RepositoryProvider to be used.
    // We have this seperated out from the mainclass because a writer pattern is not necessarly always needed.
    // This interface operates on the ProjectsObjects.
    interface WriteProjects{
        abstract fun addNewProject(name: String)
        abstract fun addNewRoom(project:Project,name:String)
        abstract fun addNewMeasurement(project: Project,roomId:String,meas: Measurement)
        abstract fun deleteProject(project: Project)
        abstract fun deleteRoom(project:Project,roomId:String)
        abstract fun deleteMeasurement(project: Project,roomId:String,measId:String)
        abstract fun editProjectName(project: Project,newName:String)
        abstract fun editRoomName(project: Project,roomId: String,newName:String)
        abstract fun editMeasurement(project: Project,roomId: String,measId: String,meas:Measurement)
        // This class should implement generator classes to turn whatever it knows into new roomdata.
        // This is an intentional design choice, as the paramerters for a roomobject are highly dependant on
        // the underlying storage-framework (for example: JSON is simple string-based while SQL depends on tables etc.)
        fun genProjectFrom(src: Any?):Project? = null
        fun genRoomFrom(src: Any?):Room? = null
        fun genMeasurementFrom(src: Any?):Measurement? = null

        interface Callbacks{
            /**
             * Has an empty default, so only fetching implementers need to override it. All other
             * callbacks must be implemented.
             */
            fun onAllProjectsFetched(projects:ProjectList) {}
            fun onAddNewProjectComplete(resultInfo:ResultInfo)
            fun onAddNewRoomComplete(resultInfo:ResultInfo)
            fun onAddNewMeasurementComplete(resultInfo:ResultInfo)
            fun onDeleteProjectComplete(resultInfo:ResultInfo)
            fun onDeleteRoomComplete(resultInfo:ResultInfo)
            fun onDeleteMeasurementComplete(resultInfo:ResultInfo)
            fun onEditProjectNameComplete(resultInfo:ResultInfo)
            fun onEditRoomNameComplete(resultInfo:ResultInfo)
            fun onEditMeasurementComplete(resultInfo:ResultInfo)
            /**
             * Used for failures that do not come back as a ResultInfo.
             */
            fun onError(e:Exception)
        }
    }

}
