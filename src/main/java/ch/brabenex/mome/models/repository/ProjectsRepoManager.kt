package ch.brabenex.mome.models.repository

import android.app.Application
import android.util.Log
import android.widget.Toast

import androidx.lifecycle.MutableLiveData

import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.ResultInfo
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList

class ProjectsRepoManager(applicationContext: Application, incomingMode:Int) : BaseRepoManager(applicationContext), BaseRepoProvider.WriteProjects, BaseRepoProvider.WriteProjects.Callbacks {
    // Even if a given scenario does not need the live data, it COULD be used. Therefore it is far easier to make it available all the time.
    // It is charged with:
    // > Fetching Data from a RepoProvider at first launch or reload
    // > Storing this data for offline-use during the whole life-cycle of the object
    // > Provide a distinct succsess/error answer after loading was performed.



    // TheCheckedstateLiveData is not included here, as we never want mutliple observers on that. Therefore: Value is set using the same statevar from manager.
    var projectsList = MutableLiveData<ProjectList>()               //Holds all relevant info for live projects
    /**
     * Filled by nothing shown here. Only projectsList is written after a fetch.
     */
    var indexedProjectList = MutableLiveData<ArrayList<Project>>()  //Indexes project.id with an arraylistposition for alphabetical filtering

    // We create the object that hands this out at creation of that object
    private var mode:Int
    /**
     * Always assigned in init below. Any mode other than standalone throws instead, so repo is
     * never read uninitialised.
     */
    private lateinit var repo: BaseRepoProvider


    /**
     * The superclass init runs first, so weakContext is already set when the provider is created.
     * The caller's Application keeps it reachable.
     */
    init{
        Log.d("repomanager", "Initiating ProjectsRepoManager with mode $incomingMode")
        mode=incomingMode
        // When creating this class, the first thing to do is to get the correct provider.
        // As this should only be done ONCE per init, we do not have to check wether one already exists or not.

        // Here we create a profider! There is one per service-locator. Therefore this should never be provided during wrong mode.
        when(mode){
            MyGlobals.APP_MODE_STANDALONE-> {
                // This should lead to get a Local XML-provider!
                repo = LocalXMLRepoProvider(weakContext.get(),this)
            }
            else -> {
                // error() throws IllegalStateException, so an unknown mode fails construction.
                error("We have no repository to match the reported Mode! ?Mode is probably not valid?")}
        }
    }

    /**
     * Sets STATUS_FETCH_PROGRESS before the provider is asked. A provider that answers
     * synchronously can therefore still overwrite it with STATUS_FETCH_SUCCESS.
     */
    fun init(){
        // Checking whether the live data is recent is handled from outside; this always fetches.

        Log.d("repomanager","Fetching projects...")
        state.value = STATUS_FETCH_PROGRESS
        // The result arrives through onAllProjectsFetched, or a failure through onError. State
        // stays at STATUS_FETCH_PROGRESS until then.
        repo.getAllProjects()
    }
    fun invalidateAllData(){
        // USED FROM OUTSIDE
    }
    override fun addNewProject(name: String){
        // If the provider has no writer, the call does nothing. No callback fires, and state is
        // left unchanged.
        if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).addNewProject(name)}
    }
    override fun addNewRoom(project:Project,name:String){if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).addNewRoom(project,name)}}
    override fun addNewMeasurement(project: Project,roomId:String,meas: Measurement){if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).addNewMeasurement(project,roomId,meas)}}
    override fun deleteProject(project: Project) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).deleteProject(project)}}
    override fun deleteRoom(project:Project,roomId: String) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).deleteRoom(project,roomId)}}
    override fun deleteMeasurement(project: Project,roomId:String,measId: String) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).deleteMeasurement(project,roomId,measId )}}
    override fun editProjectName(project: Project,newName: String) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).editProjectName(project,newName)}}
    override fun editRoomName(project: Project,roomId:String,newName: String) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).editRoomName(project,roomId,newName)}}
    override fun editMeasurement(project: Project,roomId:String,measId:String,meas: Measurement) {if(repo is BaseRepoProvider.WriteProjects){(repo as BaseRepoProvider.WriteProjects).editMeasurement(project,roomId,measId,meas)}}

    // Callbacks - These are called by the repository provider after some work!
    override fun onAllProjectsFetched(projects: ProjectList) {
        // The interface default is empty, so this has no effect beyond keeping the call chain.
        super.onAllProjectsFetched(projects)
        // This has to first set before we can call the status that it is finished, as the observer on status will check value
        projects.orderByLastUpdated()           // Here we need to sort the INCOMING data.
        // The list must be set before the state. An observer reacting to STATUS_FETCH_SUCCESS
        // reads projectsList.value and must get the new list.
        projectsList.value = projects
        state.value = STATUS_FETCH_SUCCESS
    }
    override fun onAddNewProjectComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        // result is compared with == true and == false. A null result therefore changes nothing
        // here, and the next step sets STATUS_FETCH_PROGRESS.
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        // Called right after the result state. Active observers get STATUS_ADD_SUCCESS or
        // STATUS_ADD_ERROR synchronously first, then STATUS_FETCH_PROGRESS.
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onAddNewRoomComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onAddNewMeasurementComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onDeleteProjectComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        // The same sequence as the add callbacks: the result state first, then a full refetch
        // through init.
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onDeleteRoomComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onDeleteMeasurementComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onEditProjectNameComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onEditRoomNameComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    override fun onEditMeasurementComplete(resultInfo:ResultInfo){
        // We catch that here
        val res = resultInfo.result
        if(res==true){state.value = STATUS_ADD_SUCCESS}
        else if(res==false){state.value= STATUS_ADD_ERROR}
        init()      // When we have finished, we will call the init, which will refresh all fetched projects. Fetch overwrites always!
    }
    /**
     * Shows a message and sets STATUS_FETCH_ERROR, so a pending progress status ends.
     * Toast needs a thread with a Looper, normally the main thread.
     */
    override fun onError(e: Exception) {
        state.value = STATUS_FETCH_ERROR
        Toast.makeText(weakContext.get(),"RepoProvider reports error " + e.toString(), Toast.LENGTH_LONG).show()
    }
}
