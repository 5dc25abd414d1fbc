/*
 * Wires the launcher screen. One button opens DeviceInfoActivity, and five buttons each open
 * PlaygroundActivity with a mode name as the "PLAYGROUND_MODE" extra. The claim button asks
 * IAPHelper to warn about purchasing. IAPHelper's callback is the only place that sets purchased
 * and the key text, so both follow the latest state it reports.
 */
package com.beldetor.companion

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.beldetor.companion.PlaygroundActivity.Companion.PLAYGROUND_MODE

/**
 * Launcher: starts the device info screen and each playground mode, and claims the premium key.
 */
class MainActivity : AppCompatActivity() {
    internal lateinit var iapHelper: IAPHelper
    private var purchased = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        findViewById<Button>(R.id.main_dev_info).setOnClickListener {
            startActivity(Intent(this, DeviceInfoActivity::class.java))
        }
        mapOf(
            R.id.main_gl1 to PLAYGROUND_MODE.GL1,
            R.id.main_gl2 to PLAYGROUND_MODE.GL2,
            R.id.main_gl2fbo to PLAYGROUND_MODE.GL2FBO,
            R.id.main_textures to PLAYGROUND_MODE.TEXTURES,
            R.id.main_zoom to PLAYGROUND_MODE.ZOOM
        ).forEach { (id, mode) ->
            findViewById<Button>(id).setOnClickListener {
                // The extra carries mode.name, a plain string such as "GL2FBO", not the enum
                // itself.
                startActivity(Intent(this, PlaygroundActivity::class.java).putExtra("PLAYGROUND_MODE", mode.name))
            }
        }

        iapHelper = IAPHelper(this) {
            purchased = it
            // When the callback reports false, the key field is set to an empty string rather than
            // left holding an older serial.
            findViewById<TextView>(R.id.main_key).setText(if (it) IAPHelper.getSerial(this) else "")
        }
        findViewById<Button>(R.id.main_claim_key).setOnClickListener {
            // Once a purchase is known, clicking does nothing here, because the key is already on
            // screen.
            if (!purchased) {
                iapHelper.warnAboutPurchaseRequired()
            }
        }
    }
}
