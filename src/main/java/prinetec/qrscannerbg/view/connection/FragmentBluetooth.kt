/*
 * Drives the Bluetooth printer screen: a connected/disconnected status panel, a list of found
 * devices, a scan button and a printer settings window. onActivityCreated binds the views, obtains
 * the PrinterModel and registers status callbacks, then initView wires the adapter, scan callbacks
 * and clicks. The adapter shows printerModel.devices; tapping a row selects it and hands that
 * device's address to connectDevice. onReady and onError then swap the two status panels.
 */
package prinetec.qrscannerbg.view.connection

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import prinetec.qrscannerbg.R
import prinetec.qrscannerbg.view.base.BaseFragment

class FragmentBluetooth : BaseFragment() {

    /**
     * Assigned in onActivityCreated; reading it earlier throws.
     */
    private lateinit var printerModel: PrinterModel

    lateinit var isPrinterConnected: View;
    lateinit var isPrinterDisconnected: View;
    lateinit var deviceName: TextView;
    lateinit var deviceAddress: TextView;
    lateinit var deviceList: RecyclerView;
    lateinit var startScan: TextView;
    lateinit var printerConfig: View;

    private lateinit var windowPrinterConfig: WindowPrinterConfig

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bluetooth, container, false)
    }

    /**
     * Order matters: views are looked up before any callback touches them, and printerModel is
     * created before initView reads its devices and sets its scan events.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        view?.let {
            isPrinterConnected = it.findViewById(R.id.isPrinterConnected)
            deviceName = it.findViewById(R.id.deviceName)
            isPrinterDisconnected = it.findViewById(R.id.isPrinterDisconnected)
            deviceAddress = it.findViewById(R.id.deviceAddress)
            deviceList = it.findViewById(R.id.deviceList)
            startScan = it.findViewById(R.id.startScan)
            printerConfig = it.findViewById(R.id.printerConfig)
        }

        printerModel = ActivityModel(PrinterModel::class.java)

        windowPrinterConfig = WindowPrinterConfig(requireActivity())

        // onReady fills the connected panel with the printer name and connected device address;
        // onError hides it and shows the disconnected panel.
        printerModel.printerConnectionStatus = object :
            PrinterModel.IPrinterStatus {
            override fun onReady() {
                isPrinterConnected?.run {
                    deviceName.text = printerModel.printer.name
                    isPrinterConnected.visibility = View.VISIBLE
                    isPrinterDisconnected.visibility = View.GONE
                    deviceAddress.text = printerModel.connectedDevice?.address
                }
            }

            override fun onError() {
                isPrinterConnected?.let {
                    isPrinterConnected.visibility = View.GONE
                    isPrinterDisconnected.visibility = View.VISIBLE
                }
            }
        }

        initView()
        observeLiveData()
    }

    override fun onBackPress(): Boolean {
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun initView() {
        // setArrayItems keeps the model's own list reference, so updateDeviceList only has to call
        // notifyDataSetChanged.
        adapterDevices = AdapterBluetooth(context as Context)

        deviceList.layoutManager = LinearLayoutManager(context as Context)
        deviceList.adapter = adapterDevices
        (deviceList.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false //чтобы не моргало
        adapterDevices.setArrayItems(printerModel.devices)

        printerModel.eventsBluetoothScanner = object : PrinterModel.IBluetoothDeviceScanner {
            override fun updateDeviceList() {
                adapterDevices.notifyDataSetChanged()
            }

            override fun onScanStart() {
                startScan.text = "Сканирование...."
            }

            override fun onScanEnd() {
                startScan.text = "Запустить сканирование"
            }
        }

        // The tapped index is used both for selection and to pick from printerModel.devices, so
        // that list must still match what the adapter shows.
        adapterDevices.setOnClickListener(object : AdapterBluetooth.clickEvent {
            override fun onClickItem(index: Int) {
                println("onClickItem")
                adapterDevices.selectItem(index)
                printerModel.connectDevice(printerModel.devices[index].address)
            }
        })

        printerConfig.setOnClickListener {
            windowPrinterConfig.showFragment()
        }

        // Results and progress come back through eventsBluetoothScanner registered above.
        startScan.setOnClickListener {
            printerModel.startSearch()
        }

    }

    private fun observeLiveData() {

    }

    /**
     * Set in initView; any use before that throws.
     */
    private lateinit var adapterDevices: AdapterBluetooth

    companion object {
        fun newInstance() =
            FragmentBluetooth().apply {
            }
    }
}
