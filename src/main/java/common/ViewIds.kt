package common

import velrofen.com.velrofen.R

/**
 * The views that the screens look up, by their layout ids.
 */
object ViewIds {
    val progressBar = R.id.progressBar
    val tvCustomerName = R.id.tvCustomerName
    val tvCustomerPhone = R.id.tvCustomerPhone
    val tvCancel = R.id.tvCancel
    val imgCustomer = R.id.imgCustomer
    val btnCall = R.id.btnCall
    val btnAccept = R.id.btnAccept
    val taxiName = R.id.taxiName
    val taxiPhone = R.id.taxiPhone
    val loadingBar = R.id.loadingBar
    val startButton = R.id.startButton
    val slideToAct = R.id.slideToAct
    val taxi_details_table_layout = R.id.taxi_details_table_layout
    val callInfoLayout = R.id.callInfoLayout
    val callInfoLayout1 = R.id.callInfoLayout1
    val btnCancel = R.id.btnCancel
    val estTimeTextView = R.id.estTimeTextView
    val estDistanceTextView = R.id.estDistanceTextView
}
