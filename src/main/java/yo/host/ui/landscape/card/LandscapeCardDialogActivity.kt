package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.landscape.card.LandscapeCardFragment
import yo.app.R

/**
 * The landscape card's activity, without an action bar: the card's fragment sets its own toolbar.
 * It hands its intent's arguments (LandscapeArgsFactory) to the card.
 */
class LandscapeCardDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.landscape_card_activity)
        // After a recreate, the fragment manager restores the card itself. Adding it again would
        // stack a second one.
        if (savedInstanceState != null) return
        val fragment = LandscapeCardFragment()
        // The card reads the intent's extras as they came.
        fragment.arguments = intent.extras
        supportFragmentManager.beginTransaction().add(R.id.main_content, fragment).commitNow()
    }
}
