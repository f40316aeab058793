/*
 * Provides shared helpers: a LiveData extension that allows only one registration of an observer,
 * view visibility swapping, string cleaning for names and filenames, and validators for project,
 * room and measurement input. Each validator returns a ResultInfo whose message comes from app
 * resources through App.getContext(), so App.onCreate must have run before any validator is
 * called. The limits come from integer resources.
 */
package ch.brabenex.mome

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

//By allowing only 1 observer of a livedata, we can remove observers in a lifecycle method
//if necessary, and then re-observe without worry that we just added the observer twice
fun <T> LiveData<T>.reObserve(
    owner: LifecycleOwner,
    observer: Observer<T>
) {
    // Removing first lets the same observer be observed again, even with a new owner, which
    // observe alone would reject.
    removeObserver(observer)
    observe(owner, observer)
}
fun swapViewVisibility(viewToShow: View, viewToHide: View) {
    viewToShow.visibility = View.VISIBLE
    // GONE rather than INVISIBLE, so the hidden view takes no layout space.
    viewToHide.visibility = View.GONE
}

fun stripNonAlphaNumeric(str: String): String {
    // Keeps Unicode letters, digits and whitespace, so "Zürich-1 A" becomes "Zürich1 A".
    return str.filter { it.isLetterOrDigit() || it.isWhitespace() }
}
fun isValidProjectName(projectName: String?): ResultInfo {
    // Checks run in order (empty, too short, too long) and the first failure returns, so a null or
    // empty name gets the empty-name message, not the too-short one.
    if(projectName.isNullOrEmpty()) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_project_name_empty))
    }
    // Length counts UTF-16 chars, and both bounds are inclusive: a name exactly element_name_min
    // or element_name_max long passes.
    if(projectName.count() < App.getContext()?.resources!!.getInteger(R.integer.element_name_min)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_short, App.getContext()?.resources!!.getInteger(R.integer.element_name_min)))
    }
    if(projectName.count() > App.getContext()?.resources!!.getInteger(R.integer.element_name_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_long, App.getContext()?.resources!!.getInteger(R.integer.element_name_max)))
    }

    return ResultInfo(true, null)
}

fun isValidRoomName(roomName: String?): ResultInfo {
    if(roomName.isNullOrEmpty()) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_room_name_empty))
    }
    if(roomName.count() < App.getContext()?.resources!!.getInteger(R.integer.element_name_min)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_short, App.getContext()?.resources!!.getInteger(R.integer.element_name_min)))
    }
    if(roomName.count() > App.getContext()?.resources!!.getInteger(R.integer.element_name_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_long, App.getContext()?.resources!!.getInteger(R.integer.element_name_max)))
    }

    return ResultInfo(true, null)
}

fun isValidMeasurementName(measName: String?): ResultInfo {
    if(measName.isNullOrEmpty()) {
        // Same checks as the project and room validators, but an empty name reports the generic
        // incomplete-fields message.
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_incomplete_fields))
    }
    if(measName.count() < App.getContext()?.resources!!.getInteger(R.integer.element_name_min)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_short, App.getContext()?.resources!!.getInteger(R.integer.element_name_min)))
    }
    if(measName.count() > App.getContext()?.resources!!.getInteger(R.integer.element_name_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_name_too_long, App.getContext()?.resources!!.getInteger(R.integer.element_name_max)))
    }
    return ResultInfo(true, null)
}
fun isValidMeasurementLength(meas: Number?): ResultInfo {
    if(meas == null) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_incomplete_fields))
    }
    // The limit applies to the printed form, so sign, decimal point and exponent all count: 12.5
    // prints as "12.5" and counts as 4.
    if(meas.toString().count() > App.getContext()?.resources!!.getInteger(R.integer.measurement_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_measurement_too_long, App.getContext()?.resources!!.getInteger(R.integer.measurement_max)))
    }
    return ResultInfo(true, null)
}
fun isValidMeasurementWidth(meas: Number?): ResultInfo {
    // There is no null guard here: null prints as "null" and is measured as four characters.
    if(meas.toString().count() > App.getContext()?.resources!!.getInteger(R.integer.measurement_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_measurement_too_long, App.getContext()?.resources!!.getInteger(R.integer.measurement_max)))
    }
    return ResultInfo(true, null)
}
fun isValidMeasurementNote(measNotes: String?) : ResultInfo {
    // A missing note is valid, and so is an empty one, since only the upper bound is checked.
    measNotes ?: return ResultInfo(true, null)
    if (measNotes.count() > App.getContext()?.resources!!.getInteger(R.integer.element_name_max)) {
        return ResultInfo(false, App.getContext()?.resources!!.getString(R.string.alert_measurement_notes_too_long, App.getContext()?.resources!!.getInteger(R.integer.element_name_max)))
    }
    return ResultInfo(true, null)
}

fun makeStringFilenameFriendly(str: String): String {
    // Unlike stripNonAlphaNumeric, this keeps only ASCII letters.
    val re = Regex("[^A-Za-z0-9 ]")  // ^ inside the brackets negates the character class.
    val newStr = re.replace(str, "")
    // Spaces kept above are removed too, so "Zürich-1 A" becomes "Zrich1 A" and then "Zrich1A".
    return newStr.replace("\\s".toRegex(), "")
}
