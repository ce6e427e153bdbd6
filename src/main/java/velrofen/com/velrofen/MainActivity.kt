/*
 * Builds its content in code as one TextView. The screen tests expect it to open after a cancel or
 * after a failed accept.
 */
package velrofen.com.velrofen

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Stand-in for the home screen, which is the Flutter side's and is not in this repository
 * (README, "Stand-ins"). It only shows that the app is home.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = "Velrofen: home" })
    }
}
