/*
 * Runs the landscape organizer and the landscape card activity under Robolectric against local
 * landscape and comments servers, each started on a data folder, with YoServer's urls pointed at
 * them. setUp clears static singletons that an earlier test's app would leave behind, and tearDown
 * stops the servers, clears two signals' listeners and resets Picasso's singleton. openCard
 * readies the host model, starts the organizer, lays it out until the catalog rows appear,
 * long-presses a row and starts the card from the intent the organizer launched for a result. The
 * tests then check the Open result, likes, downloads and comments, the premium unlock path, and
 * the erase, share and delete actions on a landscape made from a folder in the files dir.
 */
package app.landscape.card

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import com.squareup.picasso.Picasso
import commentsserver.CommentsServer
import core.Logger
import java.io.File
import landscape.organizer.LandscapeOrganizerActivity
import landscapeserver.LandscapeServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import app.host.YoHost
import yo.app.R
import yo.host.YoApplication
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.weather.WeatherManager

/** The landscape card, opened from the organizer, on the landscape and comments servers' stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LandscapeCardTest {
    private lateinit var landscapes: LandscapeServer
    private lateinit var comments: CommentsServer

    @Before
    fun setUp() {
        // each test is a new start of the app in the same JVM: what the old one left in statics goes
        for ((type, name) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance",
                Trackers::class.java to "sInstance")) {
            // Each field is made accessible and set to null through the class, since they are
            // static and need no instance.
            type.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        landscapes = LandscapeServer(File("stubs/servers/landscapeserver/data"))
        YoServer.landscapeUrl = landscapes.url
        comments = CommentsServer(File("stubs/servers/commentsserver/data"))
        YoServer.commentsUrl = comments.url
    }

    @After
    fun tearDown() {
        landscapes.stop()
        comments.stop()
        Logger.getLogSignal().removeAll()
        WeatherManager.onWeatherTaskFinish.removeAll()
        // Picasso keeps its instance in a static field, so it is cleared here for the next test's
        // app.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Waits up to 20 seconds, draining the main looper and sleeping 5 ms between checks; on
     * timeout it returns without failing.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * A view that is not VISIBLE drops its whole subtree; a TextView, which includes buttons and
     * edit texts, gives its text; other leaves give nothing.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Measured and laid out exactly at 1080 by 20000, so the RecyclerView lays out as many rows as
     * that height holds before the rows are read.
     */
    private fun layout(activity: Activity): View {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
        return root
    }

    /**
     * Only the rows the RecyclerView has attached as children are returned.
     */
    private fun rows(list: RecyclerView): List<View> = (0 until list.childCount).map { list.getChildAt(it) }

    /** Long-presses the catalog's row of that title, and opens the card that the organizer starts. */
    private fun openCard(title: String): Activity = openCard { rows -> rows.first { title in texts(it) } }

    private fun openCard(pick: (List<View>) -> View): Activity {
        // as the main screen does before it opens the organizer
        YoHost.getInstance().startModelLoad(null)
        // The organizer reads the host's model, so the model must be ready before the organizer
        // starts.
        idleUntil { YoHost.getInstance().isReady }
        val organizer = Robolectric.buildActivity(LandscapeOrganizerActivity::class.java).setup().get()
        val list = organizer.findViewById<RecyclerView>(R.id.list)
        // The layout is redone on every check, so rows bound after the server answers appear; the
        // catalog counts as listed once a row shows "Mountain lake".
        idleUntil { layout(organizer).let { rows(list).any { "Mountain lake" in texts(it) } } }
        pick(rows(list)).performLongClick()
        // The long press makes the organizer start the card for a result; the shadow records that
        // intent, and the card is built from it.
        val intent = shadowOf(organizer).nextStartedActivityForResult.intent
        val card = Robolectric.buildActivity(LandscapeCardDialogActivity::class.java, intent).setup().get()
        idleUntil { layout(card); card.findViewById<View>(R.id.toolbar) != null }
        return card
    }

    @Test
    fun aNativeLandscapesCardOpensAndItsOpenReturnsTheLandscapeId() {
        val card = openCard("Village")
        card.findViewById<View>(R.id.button).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(card).resultCode)
        assertEquals("com.yowindow.village", shadowOf(card).resultIntent.data.toString())
        assertTrue(card.isFinishing)
    }

    @Test
    fun aServerLandscapesCardShowsItsLikesAndDownloadsSendsALikeAndListsAndPostsComments() {
        val card = openCard("Mountain lake")
        // The like count is read after a layout, once the server's counts have been bound.
        idleUntil { layout(card).findViewById<TextView>(R.id.like_count)?.text == "41" }
        assertEquals("1.3K", card.findViewById<TextView>(R.id.downloads_count).text)
        card.findViewById<View>(R.id.likes_section).performClick()
        // The click on the likes section sends a like, and the count goes from 41 to 42.
        idleUntil { card.findViewById<TextView>(R.id.like_count).text == "42" }
        assertEquals("the like was sent and shown", "42", card.findViewById<TextView>(R.id.like_count).text)
        assertTrue(card.findViewById<CompoundButton>(R.id.like_button).isChecked)

        idleUntil { "Could the mountains have snow in winter?" in texts(layout(card)) }
        assertTrue("They do when it snows." in texts(card.window.decorView))
        card.findViewById<EditText>(R.id.comment_edit_text).setText("Is the water cold?")
        card.findViewById<View>(R.id.comment_edit_send).performClick()
        val nameDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The name dialog is confirmed with its field left empty; a different dialog instance must
        // then appear.
        nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val askedAgain = ShadowAlertDialog.getLatestAlertDialog()
        assertNotSame("an empty name is refused: the name is asked again", nameDialog, askedAgain)
        // findEditText returns the first EditText in a depth-first walk of the dialog's view tree.
        findEditText(askedAgain.window!!.decorView)!!.setText("Dora")
        askedAgain.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { "Is the water cold?" in texts(layout(card)) }
        assertTrue("the new comment is listed", "Is the water cold?" in texts(card.window.decorView))
    }

    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun aPremiumLandscapesCardOffersUnlockAndStaysLockedWhileFree() {
        // The last laid-out row of the catalog.
        val card = openCard { rows -> rows.last() }
        val unlock = card.findViewById<Button>(R.id.unlockButton)
        assertEquals(View.VISIBLE, unlock.visibility)
        assertEquals("Unlock landscape", unlock.text)
        assertEquals("no Open", View.GONE, card.findViewById<View>(R.id.button).visibility)
        // Unlock, then the video button: the card stays open, the app stays free, and the unlock
        // button is still shown.
        unlock.performClick()
        card.findViewById<View>(R.id.videoButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("the billing stand-in answers unpaid", YoModel.isFree())
        assertFalse("no ad is shown, the card is not left with the landscape", card.isFinishing)
        assertEquals(View.VISIBLE, unlock.visibility)
    }

    @Test
    fun aLandscapeOfTheUsersOwnHasItsSkyErasedAndIsDeleted() {
        val folder = File(RuntimeEnvironment.getApplication().filesDir, "landscapes/garden")
        folder.mkdirs()
        // The manifest asks for the sky in the day view.
        File(folder, "landscape.ywlj").writeText("{\"name\": \"Garden\", \"views\": {\"day\": {\"wantSky\": true}}}")
        val photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        photo.eraseColor(0xff3d7fd6.toInt())
        // The 40 by 30 photo is one color, with a second color over rows 20 to 29; pixel (5, 5)
        // lies in the top area and pixel (20, 27) in the bottom area.
        Canvas(photo).drawRect(0f, 20f, 40f, 30f, Paint().apply { color = 0xff6b4f2a.toInt() })
        File(folder, "photo.jpg").outputStream().use { photo.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        // as the photo landscape's maker leaves it
        val id = "file://" + folder.path
        // The info is registered and its manifest load is started before the organizer opens, so
        // the catalog can list "Garden".
        LandscapeInfoCollection.put(LandscapeInfo(id))
        LandscapeManifestLoadTask(id).start()
        val card = openCard("Garden")
        // Waits until the options menu holds the item that is clicked next.
        idleUntil { shadowOf(card).optionsMenu?.findItem(1048576) != null }

        shadowOf(card).clickMenuItem(1048576)
        // The erase writes photo.png beside photo.jpg; the top pixel must be fully transparent and
        // the bottom one opaque.
        val erased = BitmapFactory.decodeFile(File(folder, "photo.png").path)
        assertEquals("the sky, like the tapped top, is erased", 0, Color.alpha(erased.getPixel(5, 5)))
        assertEquals("the ground is kept", 255, Color.alpha(erased.getPixel(20, 27)))

        // a share that comes back OK without data
        shadowOf(card).clickMenuItem(16)
        // The card receives RESULT_OK with null data for the share intent it just started.
        shadowOf(card).receiveResult(shadowOf(card).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)

        shadowOf(card).clickMenuItem(4096)
        // Confirming the dialog deletes the landscape: its folder and its info are gone, and the
        // card's result code is set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(folder.exists())
        assertNull(LandscapeInfoCollection.getOrNull(id))
        assertEquals(12, shadowOf(card).resultCode)
    }
}
