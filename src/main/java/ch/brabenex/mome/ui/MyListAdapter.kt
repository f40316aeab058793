/*
 * Shows a map of BaseObject entries as a list of selectable cards and reports taps to the owning
 * fragment. The map is kept as given and copied into an indexed list in its iteration order, so a
 * row position matches a key's place in that order. Selection is stored as a key, not a position.
 * onActiveItemChanged sets it and asks for the old and new rows to be rebound, and
 * onBindViewHolder works out each row's look from it. The fragment is held weakly and supplies the
 * context for the row colours.
 */
package ch.brabenex.mome.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import ch.brabenex.mome.R
import ch.brabenex.mome.models.objects.BaseObject
import ch.brabenex.mome.models.objects.Measurement
import ch.brabenex.mome.models.viewmodels.ProjectsViewModel
import java.lang.ref.WeakReference

class MyListAdapter(fragment: BaseProjectsChildFragment, incomingDataset:HashMap<String, BaseObject>?)
    : RecyclerView.Adapter<MyListAdapter.MyViewHolder>(){

    private lateinit var dataset: HashMap<String, BaseObject>
    lateinit var indexedDataset: ArrayList<BaseObject>
    /**
     * A weak reference, so the adapter does not keep the fragment reachable; every use goes
     * through get() and may find it gone.
     */
    var weakFragment: WeakReference<BaseProjectsChildFragment>  = WeakReference(fragment)
    /**
     * The key of the selected entry, or null before any selection; row positions are derived from
     * it with getPosOfItem.
     */
    var selectedItem: String? = null



    init {
        updateDataset(incomingDataset)

    }

    /**
     * Builds the indexed list by walking the map in iteration order. It does not notify the
     * RecyclerView, so the caller must do that. Positions stay valid only while the map is not
     * changed after this call.
     */
    fun updateDataset(newDataset: HashMap<String, BaseObject>?){
        if (newDataset == null) {
            dataset = HashMap<String, BaseObject>()
            indexedDataset = ArrayList<BaseObject>()
            return
        }

        dataset = newDataset

        // we also need an indexed list
        indexedDataset = ArrayList<BaseObject>()
        for((key,value) in dataset){

            indexedDataset.add(value)

        }
    }

    /**
     * Linear scan in the same iteration order used to fill indexedDataset. For example, with keys
     * iterated as "a", "b", "c", asking for "c" gives 2. A null or missing key gives -1.
     */
    fun getPosOfItem(s: String?) : Int{
        if (s == null) return -1
        var pos = 0
        for((key,value) in dataset){
            if (key == s) return pos
            pos++
       }
        return -1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val cv = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_row, parent, false) as CardView

        val vh = MyViewHolder(cv)
        // The listener does not change selectedItem. It only tells the fragment either to show
        // details for the row that is already selected, or which id was newly tapped.
        vh.itemView.setOnClickListener {
            // tapping the already selected row asks for its details
            if (selectedItem != null && getPosOfItem(selectedItem!!) == vh.layoutPosition) {
                Log.d("list", "Selected item retapped...")
                weakFragment.get()?.onUserDisclosureRequestForSelectedItem()
                return@setOnClickListener
            }
            weakFragment.get()?.onNewItemSelected(indexedDataset[vh.layoutPosition].id)
            Log.d("list", "tapped item ${vh.layoutPosition}")
        }

        return vh
    }

    override fun getItemCount() = dataset.size

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {


        val item = indexedDataset[position]




        // if this current position is the selected position, mark it as selected
        Log.d("list", "Binding pos ${position}, selected pos is ${getPosOfItem(selectedItem)}")
        // A row with key -1 never matches a real position, so with no selection every row binds as
        // unselected.
        holder.itemView.isSelected = (getPosOfItem(selectedItem) == position)

        // The !! makes binding throw if the fragment has been collected or has no context.
        val selectedRowBGColor: Int = ContextCompat.getColor(weakFragment.get()?.context!!, R.color.colorAccent)
        val rowBGColor = ContextCompat.getColor(weakFragment.get()?.context!!, R.color.rowBG)
        val textOnRowColor = ContextCompat.getColor(weakFragment.get()?.context!!, R.color.textOnRow)

        // Selected rows invert the colours: accent background with text and icon in the row
        // background colour.
        if (holder.itemView.isSelected){
            holder.itemView.setBackgroundColor(selectedRowBGColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.nameText).setTextColor(rowBGColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.summaryText).setTextColor(rowBGColor)
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon1).setColorFilter(rowBGColor)
            if (item !is Measurement) { // measurements keep the summary textview
                holder.itemView.findViewById<AppCompatTextView>(R.id.summaryText).visibility = View.GONE
                holder.itemView.findViewById<AppCompatImageView>(R.id.goArrow).visibility = View.VISIBLE
            }
        } else{
            holder.itemView.setBackgroundColor(rowBGColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.nameText).setTextColor(textOnRowColor)
            holder.itemView.findViewById<AppCompatTextView>(R.id.summaryText).setTextColor(textOnRowColor)
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon1).setColorFilter(textOnRowColor)
            if (item !is Measurement) { // measurements keep the summary textview
                holder.itemView.findViewById<AppCompatImageView>(R.id.goArrow).visibility = View.GONE
                holder.itemView.findViewById<AppCompatTextView>(R.id.summaryText).visibility = View.VISIBLE
            }
        }



        holder.nameText.text = item.getListRowName()


        holder.summaryText.text = item.getListRowSummary()


        val icon1ID = item.getListRowIcon1()
        if (icon1ID != null) {
            holder.icon1.setImageResource(icon1ID)
            holder.icon1.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so text stays aligned across
            // rows.
            holder.icon1.visibility = View.INVISIBLE
        }


    }

    /**
     * Caches the four child views once per inflated card.
     */
    class MyViewHolder(itemView: CardView) : RecyclerView.ViewHolder(itemView) {
        val nameText: AppCompatTextView = itemView.findViewById(R.id.nameText)
        val summaryText: AppCompatTextView = itemView.findViewById(R.id.summaryText)
        val goArrow: AppCompatImageView = itemView.findViewById(R.id.goArrow)
        val icon1: AppCompatImageView = itemView.findViewById(R.id.icon1)
    }

    fun onActiveItemChanged(id: String?) {

        Log.d("list:", "Active item is $id")

        // Null and the view model's default value leave the current selection and mode untouched.
        if (id == null) return
        if (id == ProjectsViewModel.DEFAULT_VALUE) return

        // deselect old
        if (selectedItem != null) {
            // The old position must be looked up before selectedItem is replaced. Once rebound,
            // that row compares against the new key and shows as unselected. Any exception from
            // the notify call is swallowed so the update can go on.
            try {
                notifyItemChanged(getPosOfItem(selectedItem!!))
            } catch (e: Exception) {
                // ignored
            }

        }

        selectedItem = id
        val pos = getPosOfItem(id)

        // select newly selected
        try {
            notifyItemChanged(pos)
        } catch (e: Exception) {
            // ignored
        }

        Log.d("list", "Active item pos is $pos")
        // The fragment's mode is set even when the id was not found and pos is -1.
        weakFragment.get()?.mode = BaseProjectsChildFragment.MODE_ITEM_SELECTED


    }
}
