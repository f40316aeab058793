/*
 * Keeps each project as its own XML file under the app's files directory and implements the
 * repository's add, edit, delete and fetch operations on those files. Each change is applied to
 * the caller's in-memory Project first. writeProjectToXml then serializes the whole project and
 * overwrites its file, and the outcome goes to the matching callback. getAllProjects lists the
 * directory and rebuilds each file into a Project with the nested XMLParser, which walks a feed
 * element holding one project, its rooms and their measurements. Writer and parser share the tag
 * names in XMLParser's companion, so a tag renamed on one side must match the other.
 */
package ch.brabenex.mome.models.repository

import android.app.Application
import android.util.Log
import android.util.Xml
import ch.brabenex.mome.MyGlobals
import ch.brabenex.mome.ResultInfo
import ch.brabenex.mome.makeStringFilenameFriendly
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.objects.Project
import ch.brabenex.mome.models.objects.ProjectList
import ch.brabenex.mome.models.objects.Room
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringWriter
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Operations return nothing and report only through the callbacks object passed in. The inherited
 * weakContext supplies the files directory, and project and room changes are made in place on the
 * Project instance the caller hands over.
 */
class LocalXMLRepoProvider(applicationContext: Application?, incomingCallbacks: BaseRepoProvider.WriteProjects.Callbacks) : BaseRepoProvider(applicationContext, incomingCallbacks), BaseRepoProvider.WriteProjects {

    /**
     * Returns ResultInfo(true, null) once the bytes are written. Any exception, from the
     * serializer or from the file write, is printed and turned into ResultInfo(false, null) rather
     * than thrown. The file name is the project id, so the id must stay usable as a file name, and
     * two projects with the same id share one file.
     */
    private fun writeProjectToXml(project: Project): ResultInfo {
        var returnResult = ResultInfo(false, null)
        val context = weakContext.get()
        val f = File(context?.filesDir, "$PROJECTS_DIR/${project.id}.xml")
        project.orderByLastUpdated()
        try {
            val xmlSerializer = Xml.newSerializer()
            val stringWriter = StringWriter()
            xmlSerializer.setOutput(stringWriter)

            xmlSerializer.startDocument("UTF-8", true)
            // The root is a feed element carrying an Atom namespace attribute. The parser turns
            // namespace processing off and matches only the plain name feed, so the attribute is
            // written but never checked on read.
            xmlSerializer.startTag(null, "feed")
            xmlSerializer.attribute(null, "xmlns", "http://www.w3.org/2005/Atom")

            xmlSerializer.startTag(null, XMLParser.PROJECT_KEY)
            // The id is written first inside the project. XMLParser.readProject creates the
            // Project only when it meets the id tag, and it drops a name, room or last_updated
            // that comes before it.
            xmlSerializer.startTag(null, XMLParser.ID_KEY)
                xmlSerializer.text(project.id)
                xmlSerializer.endTag(null, XMLParser.ID_KEY)
                xmlSerializer.startTag(null, XMLParser.NAME_KEY)
                    xmlSerializer.text(project.name)
                xmlSerializer.endTag(null, XMLParser.NAME_KEY)

                for ((roomKey, room) in project.rooms) {
                    xmlSerializer.startTag(null, XMLParser.ROOM_KEY)
                    xmlSerializer.startTag(null, XMLParser.ID_KEY)
                        xmlSerializer.text(room.id)
                        xmlSerializer.endTag(null, XMLParser.ID_KEY)
                    xmlSerializer.startTag(null, XMLParser.NAME_KEY)
                        xmlSerializer.text(room.name)
                        xmlSerializer.endTag(null, XMLParser.NAME_KEY)

                        for ((measKey, measurement) in room.measurements) {
                            xmlSerializer.startTag(null, XMLParser.MEASUREMENT_KEY)
                            xmlSerializer.startTag(null, XMLParser.ID_KEY)
                            xmlSerializer.text(measurement.id)
                            xmlSerializer.endTag(null, XMLParser.ID_KEY)

                            xmlSerializer.startTag(null, XMLParser.NAME_KEY)
                            xmlSerializer.text(measurement.name)
                            xmlSerializer.endTag(null, XMLParser.NAME_KEY)

                            xmlSerializer.startTag(null, XMLParser.LEN_KEY)
                            // Numbers go out through string templates, so a length of 12.5 is
                            // written as 12.5 and a null value, if the type allows one, as the
                            // text null. readLength and readBreadth turn anything that is not a
                            // float, null included, into 0.
                            xmlSerializer.text("${measurement.length}")
                            xmlSerializer.endTag(null, XMLParser.LEN_KEY)

                            xmlSerializer.startTag(null, XMLParser.BREADTH_KEY)
                            xmlSerializer.text("${measurement.breadth}")
                            xmlSerializer.endTag(null, XMLParser.BREADTH_KEY)

                            xmlSerializer.startTag(null, XMLParser.NOTES_KEY)
                            // Notes are written the same way and readNotes returns the text
                            // unchanged, so notes that were null would come back as the string
                            // null.
                            xmlSerializer.text("${measurement.notes}")
                            xmlSerializer.endTag(null, XMLParser.NOTES_KEY)

                            xmlSerializer.startTag(null, XMLParser.LAST_UPDATED_KEY)
                            // In this class, last_updated holds a millisecond value from
                            // System.currentTimeMillis. readLastUpdated maps the text null to 0
                            // and parses anything else as a Long.
                            xmlSerializer.text("${measurement.lastUpdated}")
                            xmlSerializer.endTag(null, XMLParser.LAST_UPDATED_KEY)

                            xmlSerializer.endTag(null, XMLParser.MEASUREMENT_KEY)
                        }

                        // Room and project last_updated tags follow their children. The parser
                        // reads siblings in any order, and only the project's id has to come
                        // first.
                        xmlSerializer.startTag(null, XMLParser.LAST_UPDATED_KEY)
                        xmlSerializer.text("${room.lastUpdated}")
                        xmlSerializer.endTag(null, XMLParser.LAST_UPDATED_KEY)

                        xmlSerializer.endTag(null, XMLParser.ROOM_KEY)
                    }
                    xmlSerializer.startTag(null, XMLParser.LAST_UPDATED_KEY)
                    xmlSerializer.text("${project.lastUpdated}")
                    xmlSerializer.endTag(null, XMLParser.LAST_UPDATED_KEY)

            xmlSerializer.endTag(null, XMLParser.PROJECT_KEY)
            xmlSerializer.endTag(null, "feed")
            xmlSerializer.endDocument()

            xmlSerializer.flush()
            val xmlString = stringWriter.toString()
            // Kotlin's toByteArray encodes UTF-8, matching the encoding declared in startDocument.
            // The file is opened, and so emptied, only once the document is complete.
            FileOutputStream(f).use { fos -> fos.write(xmlString.toByteArray()) }
             returnResult = ResultInfo(true, null)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("xmlrepoprovider", "ERROR writing project: $Unit")
            returnResult = ResultInfo(false, null)
        }
        return returnResult
    }

    companion object {
        /**
         * The path is relative to the app's filesDir, and every project file is <id>.xml directly
         * inside it. getAllProjects creates the directory with mkdirs.
         */
        val PROJECTS_DIR = "standalone/xml"
        /**
         * While this is false, adding a room and editing names or measurements leave the room's
         * and project's lastUpdated unchanged. Only new projects, new rooms and added or edited
         * measurements get a fresh timestamp.
         */
        val ENABLE_LAST_UPDATED = false
    }
    
    /**
     * If the derived id is kitchen and kitchen.xml already exists, kitchen2 is tried, then
     * kitchen3, and so on. An id counts as taken only once its file has been written.
     */
    override fun addNewProject(name: String) {
        // Check for existence of id and generate a usable base filename
        var newId = makeStringFilenameFriendly(name)
        val originalId = newId
        var idCount = 2
        while (projectIDExists(newId)) {
            // The suffix is appended to the original id, not to the previous attempt, so the
            // sequence runs kitchen2, kitchen3 rather than kitchen23.
            newId = "$originalId${idCount}"
            idCount++
        }

        val project = Project(newId)
        project.name = name
        project.lastUpdated = System.currentTimeMillis()
        callbacks.onAddNewProjectComplete(writeProjectToXml(project))
    }

    /**
     * Uses the same numeric suffix scheme as projects. Room ids are checked only against rooms
     * already in this Project instance, not against anything on disk.
     */
    override fun addNewRoom(project: Project, name: String) {
        // Check for existence of id and generate a usable base filename
        var newId = makeStringFilenameFriendly(name)
        val originalId = newId
        var idCount = 2
        while (roomIDExists(project, newId)) {
            newId = "$originalId${idCount}"
            idCount++
        }

        val room = Room(newId)
        room.name = name
        room.lastUpdated = System.currentTimeMillis()
        project.addRoom(room)
        if (ENABLE_LAST_UPDATED) {
            project.lastUpdated = System.currentTimeMillis()
        }
        callbacks.onAddNewRoomComplete(writeProjectToXml(project))
    }

    /**
     * If roomId matches no room, the measurement is not stored. The project is still rewritten,
     * and the callback gets that write's result.
     */
    override fun addNewMeasurement(project: Project, roomId: String, meas: Measurement) {
        meas.lastUpdated = System.currentTimeMillis()
        project.getRoom(roomId)?.addMeasurement(meas)
        if (ENABLE_LAST_UPDATED) {
            project.getRoom(roomId)?.lastUpdated = System.currentTimeMillis()
            project.lastUpdated = System.currentTimeMillis()
        }
        callbacks.onAddNewMeasurementComplete(writeProjectToXml(project))
    }

    /**
     * Removes only the file. The result is false when the file was already absent or could not be
     * deleted; on a plain file, deleteRecursively removes just that file.
     */
    override fun deleteProject(project: Project) {
        val context = weakContext.get()
        val f = File(context?.filesDir, "$PROJECTS_DIR/${project.id}.xml")
        var result = false
        if (f.exists()) {
            result = f.deleteRecursively()
        }
        callbacks.onDeleteProjectComplete(ResultInfo(result, null))
    }

    override fun deleteRoom(project: Project, roomId: String) {
        // Removing a key that is not present changes nothing, yet the file is still rewritten and
        // the callback reports the write's result.
        project.rooms.remove(roomId)
        callbacks.onDeleteRoomComplete(writeProjectToXml(project))
    }

    override fun deleteMeasurement(project: Project, roomId: String, measId: String) {
        // A missing room or a missing measurement makes the removal a no-op before the rewrite.
        project.getRoom(roomId)?.measurements?.remove(measId)
        callbacks.onDeleteMeasurementComplete(writeProjectToXml(project))
    }

    override fun editProjectName(project: Project, newName: String) {
        project.name = newName
        if (ENABLE_LAST_UPDATED) {
            project.lastUpdated = System.currentTimeMillis()
        }
        callbacks.onEditProjectNameComplete(writeProjectToXml(project))
    }

    override fun editRoomName(project: Project, roomId: String, newName: String) {
        project.getRoom(roomId)?.name = newName
        if (ENABLE_LAST_UPDATED) {
            project.getRoom(roomId)?.lastUpdated = System.currentTimeMillis()
            project.lastUpdated = System.currentTimeMillis()
        }
        callbacks.onEditRoomNameComplete(writeProjectToXml(project))
    }

    /**
     * Stores meas under measId, replacing any entry already there. The map key comes from measId,
     * not from meas.id.
     */
    override fun editMeasurement(project: Project, roomId: String, measId: String, meas: Measurement) {
        meas.lastUpdated = System.currentTimeMillis()
        // The !! throws NullPointerException when roomId matches no room. That happens before
        // anything is written and before the callback runs.
        project.getRoom(roomId)!!.measurements[measId] = meas
        if (ENABLE_LAST_UPDATED) {
            project.getRoom(roomId)?.lastUpdated = System.currentTimeMillis()
            project.lastUpdated = System.currentTimeMillis()
        }
        callbacks.onEditMeasurementComplete(writeProjectToXml(project))
    }

    /**
     * Each regular file in the directory is parsed on its own. A file that fails to parse is
     * logged and left out, and the callback still receives the other projects.
     */
    override fun getAllProjects() {
        val projectList = ProjectList()
        val context = weakContext.get()
        val projectsDir = File(context?.filesDir, PROJECTS_DIR)
        // mkdirs lets the first call work before any project exists. listFiles returns null if the
        // path is not a readable directory, and then an empty list is delivered.
        projectsDir.mkdirs()
        val files = projectsDir.listFiles()
        if (files == null) {
            Log.d("xmlrepoprovider", "Projects dir list was null! aborting and returning empty project list")
            callbacks.onAllProjectsFetched(projectList)
            return
        }
        val filesList = ArrayList<Project>()
        for (file in files) {
            // Subdirectories are skipped, but any plain file is attempted whatever its extension.
            if (file.isFile) {
                var parsedStream: ByteArrayInputStream? = null
                val parser = XMLParser()
                try {
                    // The whole file is read into memory before parsing. Any exception from
                    // reading or parsing lands in the catch below, such as a missing project
                    // element or last_updated text that is not a number.
                    parsedStream = ByteArrayInputStream(file.readBytes())
                    filesList.add(parser.parse(parsedStream))
                    parsedStream.close()
                } catch (e: java.lang.Exception) {
                    Log.d("debugg", "here $e")
                    parsedStream?.close()
                }
                for (project in filesList) {
                    Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "${project.lastUpdated}")
                    projectList.add(project)
                }
                for ((k, v) in projectList.projects) {
                    Log.d(MyGlobals.LOG_LOCAL_REPO_PROVIDER, "${v.lastUpdated}")
                }
            }
        }
        callbacks.onAllProjectsFetched(projectList)
    }

    /**
     * obj must be a String id, otherwise the cast throws ClassCastException. The check is by file
     * presence, so a project is seen only after it has been written.
     */
    override fun projectIDExists(obj: Any): Boolean {
        val context = weakContext.get()
        val f = File(context?.filesDir, "$PROJECTS_DIR/${obj as String}.xml")
        if (f.exists()) {
            return true
        }
        return false
    }

    override fun roomIDExists(project: Project, id: String): Boolean {
        // Checks only the rooms held in memory by the given project.
        return project.getRoom(id) != null
    }

    override fun measurementIDExists(obj: Any): Boolean {
        return false
    }

    /**
     * Pull parser that rebuilds one Project from a document in the layout writeProjectToXml
     * produces. Each read method starts on its element's START_TAG and returns positioned on the
     * matching END_TAG. That is why each loop below can stop at the first END_TAG it sees: that
     * tag closes its own element.
     */
    class XMLParser {
        // We don't use namespaces
        private val ns: String? = null

        @Throws(XmlPullParserException::class, IOException::class)
        fun parse(inputStream: InputStream): Project {
            // use closes the stream when parse returns or throws, so a caller's own close is a
            // second, redundant call.
            inputStream.use { inputStream ->
                val parser: XmlPullParser = Xml.newPullParser()
                // With namespace processing off, the xmlns attribute is an ordinary attribute and
                // tags are matched by plain name, with ns left null.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                // A null encoding lets the parser take the encoding from the XML declaration,
                // which the writer sets to UTF-8.
                parser.setInput(inputStream, null)
                // nextTag skips the declaration and any whitespace to reach the root START_TAG.
                // readFeed then requires that tag to be feed.
                parser.nextTag()
                return readFeed(parser)
            }
        }

        @Throws(XmlPullParserException::class, IOException::class)
        private fun readFeed(parser: XmlPullParser): Project {
            var parsedProject: Project? = null
            parser.require(XmlPullParser.START_TAG, ns, "feed");
            while (parser.next() != XmlPullParser.END_TAG) {
                // Text, whitespace and other non-start events between children are passed over, so
                // only start tags are dispatched.
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                if (parser.name == PROJECT_KEY) {
                    parsedProject = readProject(parser)
                } else {
                    skip(parser)
                }
            }
            if (parsedProject == null) {
                throw IllegalStateException("Project cannot be null!")
            } else {
                return parsedProject
            }
        }

        @Throws(XmlPullParserException::class, IOException::class)
        private fun readProject(parser: XmlPullParser): Project {
            parser.require(XmlPullParser.START_TAG, ns, PROJECT_KEY)
            var parsedProject: Project? = null
            val parsedRooms: MutableMap<String, Room> = mutableMapOf()
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                Log.d("xmlparser", "Found parser tag ${parser.name}")
                when (parser.name) {
                    ID_KEY -> {
                        parsedProject = Project(readId(parser))
                    }
                    NAME_KEY -> {
                        parsedProject?.name = readName(parser)
                    }
                    ROOM_KEY -> {
                        // readRoom runs even while parsedProject is still null, so the whole room
                        // element is consumed and the parser stays in step with the document.
                        parsedProject?.addRoom(readRoom(parser))
                    }
                    LAST_UPDATED_KEY -> {
                        parsedProject?.lastUpdated = readLastUpdated(parser)
                    }
                    else -> {
                        skip(parser)
                    }
                }
            }
            Log.d("xmlparser", "Parsed project ${parsedProject?.id}")
            if (parsedProject == null) {
                throw NullPointerException()
            } else {
                return parsedProject
            }
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readLastUpdated(parser: XmlPullParser): Long {
            parser.require(XmlPullParser.START_TAG, ns, LAST_UPDATED_KEY)
            val lastUpdated = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, LAST_UPDATED_KEY)
            // The writer's string template produces the text null for a null timestamp, and that
            // is read back as 0.
            return if (lastUpdated == "null") {
                0
            } else {
                lastUpdated.toLong()
            }
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readId(parser: XmlPullParser): String {
            parser.require(XmlPullParser.START_TAG, ns, ID_KEY)
            val id = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, ID_KEY)
            return id
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readName(parser: XmlPullParser): String {
            parser.require(XmlPullParser.START_TAG, ns, NAME_KEY)
            val name = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, NAME_KEY)
            return name
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readRoom(parser: XmlPullParser): Room {
            parser.require(XmlPullParser.START_TAG, ns, ROOM_KEY)
            var parsedRoom = Room("Undefined")
            Log.d("xmlparser", "Parsing a room...")
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                val name = parser.name
                when (name) {
                    ID_KEY -> {
                        parsedRoom.id = readId(parser)
                    }
                    NAME_KEY -> {
                        parsedRoom.name = readName(parser)
                    }
                    MEASUREMENT_KEY -> {
                        parsedRoom.addMeasurement(readMeasurement(parser))
                    }
                    LAST_UPDATED_KEY -> {
                        parsedRoom.lastUpdated = readLastUpdated(parser)
                    }
                    else -> skip(parser)
                }
            }

            return parsedRoom
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readMeasurement(parser: XmlPullParser): Measurement {
            parser.require(XmlPullParser.START_TAG, ns, MEASUREMENT_KEY);
            var parsedMeasurement = Measurement("Undefined")
            Log.d("xmlparser", "Parsing a measurement...")
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.eventType != XmlPullParser.START_TAG) {
                    continue
                }
                when (parser.name) {
                    ID_KEY -> parsedMeasurement.id = readId(parser)
                    NAME_KEY -> parsedMeasurement.name = readName(parser)
                    LEN_KEY -> parsedMeasurement.length = readLength(parser)
                    BREADTH_KEY -> parsedMeasurement.breadth = readBreadth(parser)
                    NOTES_KEY -> parsedMeasurement.notes = readNotes(parser)
                    LAST_UPDATED_KEY -> {
                        parsedMeasurement.lastUpdated = readLastUpdated(parser)
                    }
                    else -> {
                        skip(parser)
                    }
                }
            }
            return parsedMeasurement
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readLength(parser: XmlPullParser): Number {
            parser.require(XmlPullParser.START_TAG, ns, LEN_KEY)
            val lengthField = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, LEN_KEY)
            return try {
                lengthField.toFloat()
            } catch (e: NumberFormatException) {
                0
            }
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readBreadth(parser: XmlPullParser): Number {
            parser.require(XmlPullParser.START_TAG, ns, BREADTH_KEY)
            val breadthField = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, BREADTH_KEY)
            return try {
                breadthField.toFloat()
            } catch (e: NumberFormatException) {
                0
            }
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readNotes(parser: XmlPullParser): String {
            parser.require(XmlPullParser.START_TAG, ns, NOTES_KEY)
            val notesField = readText(parser)
            parser.require(XmlPullParser.END_TAG, ns, NOTES_KEY)
            return notesField
        }

        @Throws(IOException::class, XmlPullParserException::class)
        private fun readText(parser: XmlPullParser): String {
            var result = ""
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.text
                parser.nextTag()
            }
            return result
        }

        @Throws(XmlPullParserException::class, IOException::class)
        private fun skip(parser: XmlPullParser) {
            if (parser.eventType != XmlPullParser.START_TAG) {
                throw IllegalStateException();
            }
            var depth = 1
            while (depth != 0) {
                when (parser.next()) {
                    XmlPullParser.END_TAG -> depth--
                    XmlPullParser.START_TAG -> depth++
                }
            }
        }

        data class Entry(val title: String?, val summary: String?, val link: String?)
        companion object {
            // For consistency, use the same key for both reading and writing from/to file(s)
            val PROJECT_KEY = "project"
            val ROOM_KEY = "room"
            val MEASUREMENT_KEY = "measurement"
            val ID_KEY = "id"
            val NAME_KEY = "name"
            val NOTES_KEY = "notes"
            val LEN_KEY = "length"
            val BREADTH_KEY = "breadth"
            val LAST_UPDATED_KEY = "last_updated"
        }
    }
}
