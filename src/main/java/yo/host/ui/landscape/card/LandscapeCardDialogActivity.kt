package yo.host.ui.landscape.card

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import catalog.LandscapeCard
import yo.app.R

/**
 * The landscape card's activity, without an action bar: the card's fragment sets its own toolbar.
 * It is given the card's arguments (LandscapeArgsFactory); the card itself joins with its fragment.
 */
class LandscapeCardDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.landscape_card_activity)
        title = intent.getParcelableExtra<LandscapeCard>("item")?.title
    }
}
