/*
 * Keeps projects, rooms and measurements as plain files under the app's files directory and
 * reports each add, edit, delete and fetch through the callbacks given to the constructor. Each
 * project is a directory under PROJECTS_DIR that holds a details file, whose first line is the
 * project name, and a rooms directory. Each room is one file whose first line is the room name and
 * whose later lines are comma-separated measurements. Every measurement change reads the whole
 * room file through genMeasurementFrom, changes the list in memory and rewrites the file from
 * scratch, while getAllProjects walks the same layout to build a ProjectList.
 */
package ch.brabenex.mome.models.repository

import android.app.Application
import android.util.Log

import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.ResultInfo
import ch.brabenex.mome.makeStringFilenameFriendly
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.objects.Room

import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

/**
 * Directory and file names serve as the ids of projects and rooms, so ids differ from the display
 * names stored inside the files. The context is reached through weakContext; if it no longer holds
 * the application, filesDir is null and File(null, child) treats the path as relative.
 */
class LocalCSVRepoProvider(applicationContext: Application?, incomingCallbacks: BaseRepoProvider.WriteProjects.Callbacks) : BaseRepoProvider(applicationContext, incomingCallbacks), BaseRepoProvider.WriteProjects {

    companion object {
        /**
         * Root of all project directories, relative to the app's filesDir.
         */
        val PROJECTS_DIR : String = "standalone/projects"
        /**
         * File inside each project directory; getAllProjects takes its first line as the project's
         * display name.
         */
        val PROJECT_DETAILS_FILENAME : String = "projectdetails"
    }

    // A measurement line has the form: id,name,length,breadth,notes
    override fun genMeasurementFrom(src: Any?): Measurement? {
        // The cast sits outside the try, so a src that is not a String throws here instead of
        // giving null.
        val lineElements = (src as String).split(",")
        // A missing column (IndexOutOfBoundsException) or a non-numeric length or breadth
        // (NumberFormatException) lands in the catch and yields null. The split runs on every
        // comma, so "m1,Wall,2.5,3.0,left,side" keeps only "left" as notes.
        try {
            val curMeasurement = Measurement(lineElements[0])
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Measurement Name: ${lineElements[1]}")
            curMeasurement.name = lineElements[1]
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Measurement Length: ${lineElements[2]}")
            curMeasurement.length = lineElements[2].toFloat()
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Measurement Breadth: ${lineElements[3]}")
            curMeasurement.breadth = lineElements[3].toFloat()
            curMeasurement.notes = lineElements[4]

            return curMeasurement
        } catch(e : Exception) {
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Could not process Measurement! Probable formatting error - ${src.toString()} - ${e.printStackTrace()}")
        }

        return null
    }

    override fun projectIDExists(obj: Any): Boolean {
        return false
    }

    override fun roomIDExists(project: Project, id:String): Boolean {
        return false
    }

    override fun measurementIDExists(obj: Any): Boolean {
        return false
    }

    override fun addNewProject(name:String) {
        // If the directory for the friendly name exists, the counter is appended with no
        // separator: with "house" and "house1" taken, the new project gets "house2".
        val projectDirName = makeStringFilenameFriendly(name)
        var dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/$projectDirName")
        var newNumber : Int = 0
        while (dir.exists()) {
            newNumber++
            dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/$projectDirName$newNumber")
        }
        // Also creates PROJECTS_DIR on the first project; a failed create surfaces as the
        // exception from FileOutputStream below.
        dir.mkdirs()

        try {
            // Holds the name exactly as given, with no line separator, so getAllProjects reads it
            // back whole as the first line.
            val os = FileOutputStream(File(dir, PROJECT_DETAILS_FILENAME))
            os.write(name.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            // The directory made above is left without details; getAllProjects then skips it
            // because reading the details file fails.
            callbacks.onAddNewProjectComplete(ResultInfo(false, null))
            return
        }

        // ResultInfo carries no data here, so the new project's directory name is not passed back.
        callbacks.onAddNewProjectComplete(ResultInfo(true, null))
    }

    override fun addNewRoom(project: Project, name:String) {
        // The rooms directory is made on demand, so a project from addNewProject needs none
        // beforehand.
        val dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms")
        dir.mkdirs()

        val roomDirName = makeStringFilenameFriendly(name)
        // Picks the first free file name by appending a counter, as addNewProject does, so an
        // existing room of that name keeps its lines.
        var roomFile = File(dir, roomDirName)
        var newNumber : Int = 0
        while (roomFile.exists()) {
            newNumber++
            roomFile = File(dir, "$roomDirName$newNumber")
        }
        try {
            val os = FileOutputStream(roomFile)

            var fileContents : String = ""
            // A new room holds only its display name line and no measurements; its id is the file
            // name, the friendly form.
            fileContents += "$name${System.getProperty("line.separator")}"
            os.write(fileContents.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onAddNewRoomComplete(ResultInfo(false, null))
            return
        }

        callbacks.onAddNewRoomComplete(ResultInfo(true, null))
    }

    override fun addNewMeasurement(project: Project, roomId:String, meas: Measurement) {
        // This path is the room file itself; the var is reused below for the rooms directory.
        var dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$roomId")
        val existingMeasurements : ArrayList<Measurement> = ArrayList()
        var roomName : String? = null
        try {
            // A missing room file makes FileReader throw FileNotFoundException, an IOException,
            // which the outer catch reports as failure.
            val reader = BufferedReader(FileReader(dir))
            roomName = reader.readLine()
            // An empty first line aborts before anything is written, so the room file keeps its
            // content.
            if (roomName.isNullOrEmpty()) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "First line in Room file empty! This line is supposed to contain the Room Name")
                reader.close()
                callbacks.onAddNewMeasurementComplete(ResultInfo(false, null))
                return
            }
            var line = reader.readLine()

            while (line != null) {
                // Lines that genMeasurementFrom rejects are skipped here, so the rewrite below
                // drops them from the file for good.
                val measurement = genMeasurementFrom(line)
                if (measurement != null) {
                    existingMeasurements.add(measurement)
                }
                line = reader.readLine()
            }

            try {
                reader.close()
            } catch (e : IOException) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error closing buffered reader!")
                reader.readLine()
            }
        } catch (e : IOException) {
            callbacks.onAddNewMeasurementComplete(ResultInfo(false, null))
            return
        }
        Log.d("MDEBUG", existingMeasurements.toString())
        // The new measurement is appended last, with its id written as the caller set it.
        existingMeasurements.add(meas)

        dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms")
        dir.mkdirs()
        try {
            // FileOutputStream truncates the file, so it is rebuilt as the name line plus one line
            // per measurement in list order. Floats go out through toString, for example 2.5f as
            // "2.5", which toFloat reads back.
            val os = FileOutputStream(File(dir, roomId))

            var fileContents : String = ""
            fileContents += "$roomName${System.getProperty("line.separator")}"
            for (m in existingMeasurements) {
                fileContents += "${m.id},${m.name},${m.length},${m.breadth},${m.notes}${System.getProperty("line.separator")}"
            }
            os.write(fileContents.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onAddNewMeasurementComplete(ResultInfo(false, null))
            return
        }

        callbacks.onAddNewMeasurementComplete(ResultInfo(true, null))
    }

    override fun deleteProject(project: Project) {
        Log.d("MDEBUG", "Deleting ${project.id}")
        // Removes the details file and all room files with the directory. Success is reported
        // whether or not the directory existed, and the result of deleteRecursively is not
        // checked.
        val file = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}")
        if (file.exists()) {
            file.deleteRecursively()
        }
        callbacks.onDeleteProjectComplete(ResultInfo(true, null))
    }

    override fun deleteRoom(project: Project, roomId: String) {
        Log.d("MDEBUG", "Deleting $roomId")
        // A room is a single file, so a plain delete removes it with all its measurements.
        val file = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$roomId")
        if (file.exists()) {
            file.delete()
        }
        callbacks.onDeleteRoomComplete(ResultInfo(true, null))
    }

    override fun deleteMeasurement(project: Project, roomId: String, measId: String) {
        Log.d("MDEBUG", "Deleting $measId")
        // Reads the room file in the same way as addNewMeasurement before filtering.
        var dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$roomId")
        val existingMeasurements : ArrayList<Measurement> = ArrayList()
        var roomName : String? = null
        try {
            val reader = BufferedReader(FileReader(dir))
            roomName = reader.readLine()
            if (roomName.isNullOrEmpty()) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "First line in Room file empty! This line is supposed to contain the Room Name")
                reader.close()
                callbacks.onDeleteMeasurementComplete(ResultInfo(false, null))
                return
            }
            var line = reader.readLine()

            while (line != null) {
                val measurement = genMeasurementFrom(line)
                if (measurement != null) {
                    existingMeasurements.add(measurement)
                }
                line = reader.readLine()
            }

            try {
                reader.close()
            } catch (e : IOException) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error closing buffered reader!")
                reader.readLine()
            }
        } catch (e : IOException) {
            callbacks.onDeleteMeasurementComplete(ResultInfo(false, null))
            return
        }

        Log.d("MDEBUG", existingMeasurements.toString())
        // Drops every measurement whose id equals measId. If none match, the same list is written
        // back and success is still reported.
        val filteredMeasurements : ArrayList<Measurement> = ArrayList()
        for (m in existingMeasurements) {
            if (m.id != measId) {
                filteredMeasurements.add(m)
            }
        }

        dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms")
        dir.mkdirs()
        try {
            // Rewrites the room in full, name line first, as addNewMeasurement does.
            val os = FileOutputStream(File(dir, roomId))

            var fileContents : String = ""
            fileContents += "$roomName${System.getProperty("line.separator")}"
            for (m in filteredMeasurements) {
                fileContents += "${m.id},${m.name},${m.length},${m.breadth},${m.notes}${System.getProperty("line.separator")}"
            }
            os.write(fileContents.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onDeleteMeasurementComplete(ResultInfo(false, null))
            return
        }

        callbacks.onDeleteMeasurementComplete(ResultInfo(true, null))
    }

    /**
     * Because the project id is its directory name, renaming the directory gives the project a new
     * id, while the Project passed in keeps the old one.
     */
    override fun editProjectName(project: Project, newName:String ) {
        Log.d("MDEBUG", "Request to change project name")
        val projectDirName = makeStringFilenameFriendly(newName)
        val dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}")
        var newDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/$projectDirName")
        var newNumber : Int = 0
        // Chosen as in addNewProject. Renaming "house" to a name whose friendly form is again
        // "house" finds that directory taken and moves it to "house1".
        while (newDir.exists()) {
            newNumber++
            newDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/$projectDirName$newNumber")
        }
        // The result of renameTo is not checked. If the move fails, newDir does not exist,
        // FileOutputStream below throws and failure is reported.
        dir.renameTo(newDir)
        try {
            // Overwrites the details file with the new display name.
            val os = FileOutputStream(File(newDir, PROJECT_DETAILS_FILENAME))
            os.write(newName.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onEditProjectNameComplete(ResultInfo(false, null))
            return
        }

        callbacks.onEditProjectNameComplete(ResultInfo(true, null))
    }

    override fun editRoomName(project: Project, roomId:String, newName:String) {
        Log.d("MDEBUG", "Request to change room name")
        val newDirName = makeStringFilenameFriendly(newName)
        // The room file gets a new name, so the room's id changes as well.
        var newDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$newDirName")
        var newNumber : Int = 0
        while (newDir.exists()) {
            newNumber++
            newDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$newDirName$newNumber")
        }

        val oldDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$roomId")
        // Checked only after the new name is picked, so a missing room changes nothing on disk.
        if (!oldDir.exists()) {
            Log.d("MDEBUG", "room $PROJECTS_DIR/${project.id}/rooms/$roomId doesnt exist")
            callbacks.onEditRoomNameComplete(ResultInfo(false, null))
            return
        }

        Log.d("MDEBUG", "Room exists...")
        // After the move, the steps below read and rewrite the file at its new path.
        oldDir.renameTo(newDir)

        // Keep every line after the old room name, then write the new name in front
        var fileContents : String = ""
        // Read errors are swallowed here, which leaves fileContents empty, so the file is then
        // written with only the new name.
        try {
            val reader = BufferedReader(FileReader(newDir))
            // Discards the old room name line.
            reader.readLine()
            var line = reader.readLine()

            while (line != null) {
                // Measurement lines are copied verbatim, not parsed, so lines that
                // genMeasurementFrom would reject survive a rename.
                fileContents += "$line${System.getProperty("line.separator")}"
                line = reader.readLine()
            }
            reader.close()

        } catch (e : Exception) {
        }

        try {
            val os = FileOutputStream(newDir)
            // Puts the new name in front as the first line, the place where every reader looks for
            // it.
            fileContents = "$newName${System.getProperty("line.separator")}$fileContents"
            os.write(fileContents.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onEditRoomNameComplete(ResultInfo(false, null))
            return
        }

        callbacks.onEditRoomNameComplete(ResultInfo(true, null))
    }

    override fun editMeasurement(project: Project, roomId:String, measId:String, meas: Measurement ) {
        var dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms/$roomId")
        val existingMeasurements : ArrayList<Measurement> = ArrayList()
        var roomName : String? = null
        try {
            // Reads the room file in the same way as addNewMeasurement before replacing entries.
            val reader = BufferedReader(FileReader(dir))
            roomName = reader.readLine()
            if (roomName.isNullOrEmpty()) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "First line in Room file empty! This line is supposed to contain the Room Name")
                reader.close()
                callbacks.onEditMeasurementComplete(ResultInfo(false, null))
                return
            }
            var line = reader.readLine()

            while (line != null) {
                val measurement = genMeasurementFrom(line)
                if (measurement != null) {
                    existingMeasurements.add(measurement)
                }
                line = reader.readLine()
            }

            try {
                reader.close()
            } catch (e : IOException) {
                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error closing buffered reader!")
                reader.readLine()
            }
        } catch (e : IOException) {
            callbacks.onEditMeasurementComplete(ResultInfo(false, null))
            return
        }

        Log.d("MDEBUG", existingMeasurements.toString())
        val newMeasurements : ArrayList<Measurement> = ArrayList()
        // Each entry whose id matches is replaced by meas, and the caller's meas object gets
        // measId set as its id. If no entry matches, the file is rewritten unchanged and success
        // is still reported.
        for (lookingForMeas in existingMeasurements) {
            if (lookingForMeas.id == measId) {
                meas.id = measId
                newMeasurements.add(meas)
            } else {
                newMeasurements.add(lookingForMeas)
            }
        }

        dir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${project.id}/rooms")
        dir.mkdirs()
        try {
            // Rewrites the room in full with the replaced entry in its old position.
            val os = FileOutputStream(File(dir, roomId))

            var fileContents : String = ""
            fileContents += "$roomName${System.getProperty("line.separator")}"
            for (m in newMeasurements) {
                fileContents += "${m.id},${m.name},${m.length},${m.breadth},${m.notes}${System.getProperty("line.separator")}"
            }
            os.write(fileContents.toByteArray())
            os.close()
        } catch (e : Exception) {
            e.printStackTrace()
            Log.d("MDEBUG", "ERROR $Unit")
            callbacks.onEditMeasurementComplete(ResultInfo(false, null))
            return
        }

        callbacks.onEditMeasurementComplete(ResultInfo(true, null))
    }

    override fun getAllProjects() {
        val projectList : ProjectList = ProjectList()
        val rootProjectsDir = File(weakContext.get()?.filesDir, PROJECTS_DIR)
        // Creating the root first lets a fresh install list an empty directory instead of failing.
        rootProjectsDir.mkdirs()

        // listFiles gives null when the directory cannot be read, and then an empty list is
        // delivered. Its order is not defined, so projects come back in file system order.
        val projectDirsList = rootProjectsDir.listFiles()
        if (projectDirsList == null) {
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Projects dir list was null! aborting and returning empty project list")
            callbacks.onAllProjectsFetched(projectList)
            return
        } else {
            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Begin Projects dir list loop...")
            for (projectDir in projectDirsList) {
                // Stray files in the root are ignored; only directories count as projects.
                if (!projectDir.isDirectory) continue

                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Processing Project ${projectDir.name}")
                // The directory name becomes the project id that every other method uses to build
                // its paths.
                val curProject = Project(projectDir.name)

                val curProjectDetailsFile = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${projectDir.name}/$PROJECT_DETAILS_FILENAME")
                try {
                    val reader = BufferedReader(FileReader(curProjectDetailsFile))
                    val line = reader.readLine()
                    reader.close()
                    // A project whose details file is empty or missing is left out of the list
                    // entirely, with all its rooms.
                    if (line.isNullOrEmpty()) {
                        Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error reading name from prjectdetails: $line")
                        continue
                    } else {
                        Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Found Project name: $line")
                        curProject.name = line
                    }
                } catch (e : IOException) {
                    Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error whilst reading project details file! Skipping...")
                    continue
                }

                val roomsDir = File(weakContext.get()?.filesDir, "$PROJECTS_DIR/${projectDir.name}/rooms")
                roomsDir.mkdirs()
                val curProjectRoomsList = roomsDir.listFiles()
                for (projectRoom in curProjectRoomsList) {
                    if (!projectRoom.isFile) {
                        Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Non-file found in Rooms, skipping...")
                        continue
                    }
                    Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Found Room: ${projectRoom.name}")
                    // The file name becomes the room id that the room and measurement methods take
                    // as roomId.
                    val curRoom = Room(projectRoom.name)

                    try {
                        val reader = BufferedReader(FileReader(projectRoom))
                        var line = reader.readLine()
                        if (line.isNullOrEmpty()) {
                            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "First line in Room file empty! This line is supposed to contain the Room Name")
                            reader.close()
                            // A room with an empty first line is skipped, but the project is still
                            // listed.
                            continue
                        } else {
                            Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Found Room Name: $line")
                            curRoom.id = projectRoom.name
                            curRoom.name = line
                            line = reader.readLine()

                            while (line != null) {
                                // Unparsable measurement lines are skipped, so the room still
                                // appears with the valid ones.
                                val measurement = genMeasurementFrom(line)
                                if (measurement != null) {
                                    curRoom.addMeasurement(measurement)
                                }

                                line = reader.readLine()
                            }

                            try {
                                reader.close()
                            } catch (e : IOException) {
                                Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error closing buffered reader!")
                                reader.readLine()
                            }
                        }
                    } catch (e : IOException) {
                        Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "Error whilst reading Room file! Skipping...")
                        continue
                    }

                    // A room is added only after its file has been read to the end.
                    curProject.addRoom(curRoom)
                }

                projectList.add(curProject)
            }
        }

        // Delivers the projects in the order the loop found them.
        callbacks.onAllProjectsFetched(projectList)
    }
}
