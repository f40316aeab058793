package ch.brabenex.mome

import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.PagerTabStrip
import ch.brabenex.mome.ui.MainActivity
import ch.brabenex.mome.ui.MomeViewPager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Steps a user takes in the app under Robolectric: launch, taps, typing, the confirm dialog. */

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun launch(): ActivityController<MainActivity> {
    // A device has one Application per process; Robolectric makes one per test, while lifecycle's
    // AndroidViewModelFactory keeps the first in a static field.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    return Robolectric.buildActivity(MainActivity::class.java).setup().visible().also { idle() }
}

fun restart(app: ActivityController<MainActivity>): ActivityController<MainActivity> {
    app.pause().stop().destroy()
    return launch()
}

fun savedMode(context: Context) =
    context.getSharedPreferences(MyGlobals.SHARED_PREFS_ID, Context.MODE_PRIVATE).getInt(MyGlobals.KEY_APP_MODE, -1)

val MainActivity.section get() = findViewById<MomeViewPager>(R.id.sectionsPager).getCurrentSection()

fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

/** The shown view with this id: pages and child fragments may hold the same ids. */
fun <T : View> MainActivity.shown(id: Int): T = shownIn(window.decorView, id) as T? ?: error("no shown view ${resources.getResourceEntryName(id)}")

private fun shownIn(view: View, id: Int): View? {
    if (!view.isShown) return null
    if (view.id == id) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) shownIn(view.getChildAt(i), id)?.let { return it }
    return null
}

fun MainActivity.isShown(id: Int) = shownIn(window.decorView, id) != null

fun MainActivity.tap(id: Int) {
    shown<View>(id).performClick()
    idle()
}

fun MainActivity.type(id: Int, text: String) {
    shown<EditText>(id).setText(text)
    idle()
}

/** Taps the title left (-1) or right (+1) of the current one in the pager's title strip. */
fun MainActivity.tapTitle(direction: Int) {
    val pager = findViewById<MomeViewPager>(R.id.sectionsPager)
    val strip = (0 until pager.childCount).map { pager.getChildAt(it) }.first { it is PagerTabStrip }
    val x = if (direction < 0) 2f else strip.width - 2f
    val time = SystemClock.uptimeMillis()
    strip.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 5f, 0))
    strip.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, 5f, 0))
    idle()
}

/** Launches the app and chooses standalone mode, which opens the Projects section. */
fun launchStandalone(): ActivityController<MainActivity> = launch().also { it.get().tap(R.id.buttonStandalone) }

/** The name texts of the rows in the shown list, top to bottom. */
fun MainActivity.rows(): List<String> {
    val list = shown<RecyclerView>(R.id.list)
    list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST))
    list.layout(list.left, list.top, list.right, list.bottom)
    return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.nameText).text.toString() }
}

/** The row view at this position in the shown list. */
fun MainActivity.row(position: Int): View {
    rows()
    return shown<RecyclerView>(R.id.list).getChildAt(position)
}

fun MainActivity.tapRow(position: Int) {
    row(position).performClick()
    idle()
}

/** Adds an element through the shown page's add button, name field and save button. */
fun MainActivity.addNamed(name: String) {
    tap(R.id.buttonAdd)
    type(R.id.editField, name)
    tap(R.id.buttonSave)
}

/** Opens a new project with a new room in it: the measurements page of that room. */
fun MainActivity.openNewRoom(project: String, room: String) {
    addNamed(project)
    tapRow(0)
    addNamed(room)
    tapRow(0)
}

/** Fills the measurement form and saves it. */
fun MainActivity.fillMeasurement(name: String, length: String, breadth: String, notes: String) {
    type(R.id.inputName, name)
    type(R.id.inputLength, length)
    type(R.id.inputBreadth, breadth)
    type(R.id.inputNotes, notes)
    tap(R.id.buttonSave)
}

fun MainActivity.xmlFile(id: String) = File(filesDir, "standalone/xml/$id.xml")

/** Answers the open confirm dialog with yes or no. */
fun answerDialog(yes: Boolean) {
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.getButton(if (yes) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
    idle()
}
