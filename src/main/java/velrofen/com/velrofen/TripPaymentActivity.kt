/*
 * Fills four text views from four string extras and sends no request of its own.
 */
package velrofen.com.velrofen

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The ended trip's payment, as PaymentCallback hands it over.
 */
class TripPaymentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trip_payment)
        // currency is read once and shown in the total, the promotion and its own line; a missing
        // extra prints as null in the text.
        val currency = intent.getStringExtra("currency")
        findViewById<TextView>(R.id.txtTotalPrice).text = "Total: ${intent.getStringExtra("total_price")} $currency"
        findViewById<TextView>(R.id.txtTotalDistance).text = "Distance: ${intent.getStringExtra("total_distance")} km"
        findViewById<TextView>(R.id.txtPromoAmount).text = "Promotion: ${intent.getStringExtra("promo_amount")} $currency"
        findViewById<TextView>(R.id.txtCurrency).text = "Currency: $currency"
    }
}
