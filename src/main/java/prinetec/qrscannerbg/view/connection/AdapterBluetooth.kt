/*
 * Lists printer devices by name and address and highlights one selected row. Each row's position
 * is stored in its view tag, and one shared click listener reads it back and passes it to the
 * listener kept in the companion, together with a selected index common to all instances.
 */
package prinetec.qrscannerbg.view.connection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.model.PrinterDevice

class AdapterBluetooth(val context: Context) : RecyclerView.Adapter<AdapterBluetooth.ItemHolder>(){

    var items = ArrayList<PrinterDevice>()
    /**
     * Companion fields are shared by every adapter instance; currentIndex of -1 means no row is
     * selected.
     */
    companion object{
        lateinit var eventListener: clickEvent
        var currentIndex = -1
    }

    fun setOnClickListener(listener: clickEvent) {
        AdapterBluetooth.eventListener = listener
    }

    /**
     * Redraws just two rows: moving from 2 to 5 calls notifyItemChanged(2), then (5), and the
     * rebind sets isSelected.
     */
    fun selectItem(index: Int) {
        val oldIndex = AdapterBluetooth.currentIndex
        AdapterBluetooth.currentIndex = index
        if(oldIndex != -1) //Обновляем предыдущий
            notifyItemChanged(oldIndex)
        notifyItemChanged(AdapterBluetooth.currentIndex) //Обновляем текущий
    }

    fun setArrayItems(newItems: ArrayList<PrinterDevice>){
        items = newItems;
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val v: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.recycler_bluetooth_device, parent, false)
        return ItemHolder(v)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        with(holder) {
            name.text = items[position].name
            address.text = items[position].address
            // Rewritten on every bind because holders are recycled; the shared listener reads this
            // tag to identify the row.
            item.tag = position
            item.setOnClickListener(itemClickListener)
            item.isSelected = position == AdapterBluetooth.currentIndex
        }
    }

    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var item: View
        var name: TextView
        var address: TextView

        init {
            item = itemView.findViewById(R.id.item)!!
            name = itemView.findViewById(R.id.name)!!
            address = itemView.findViewById(R.id.address)!!
        }
    }

    /**
     * eventListener is lateinit, so setOnClickListener must run before any row is clicked, or this
     * read throws.
     */
    private val itemClickListener = View.OnClickListener { v ->
        var index : Int = v.tag as Int
        eventListener.onClickItem(index)
    }

    public interface clickEvent {
        fun onClickItem(index: Int);
    }

}
