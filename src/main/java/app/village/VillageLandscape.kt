/*
 * Builds a village scene and manages the horses and overlay balloons placed in it. doInit creates
 * a render texture with a season book, fills it with scenery parts, and starts a wind controller
 * that shares one SeasonController with the landscape. openShot and openTrack clear the horse part
 * and place fixed horse poses, with positions multiplied by the scope's vector scale. For shot
 * "11" on screens that are not small, the callback waits until the overlay root has loaded and two
 * balloon children have been placed once. doDetach removes those children, and play changes go to
 * both the wind model and the controller.
 */
package app.village

import app.util.FeatureCheck
import newyear.NewYearTreePart
import wind.SeasonController
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import geom.Point2F
import garland.GarlandPart
import smoke.ChimneySmoke
import floating.FloatingObjectParams
import balloons.BalloonPart
import horses.Horse
import horses.HorseArea
import animation.MovieClip
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfo
import yo.lib.mp.gl.landscape.core.RenderTexture
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.gl.landscape.parts.ForegroundPart
import yo.lib.mp.gl.landscape.parts.GroundPart
import yo.lib.mp.gl.landscape.parts.SeasonBookPart
import yo.lib.mp.gl.landscape.parts.SnowmanPart
import yo.lib.mp.gl.landscape.parts.SpritePart

class VillageLandscape : Landscape() {
    /**
     * Stays null until the end of doInit, so doDispose and doPlayChange check it before use.
     */
    private var windController: WindController? = null
    lateinit var balloonsPart: BalloonPart
    lateinit var foreground: ForegroundPart
    /**
     * Assigned in doInit. doDispose and doPlayChange use it without a check, so doInit must run
     * before either of them.
     */
    private lateinit var windModel: SeasonController
    lateinit var house: House
    /**
     * Assigned in doInit. openShot and openTrack read it, so they also require doInit to have run
     * first.
     */
    private lateinit var horseHostPart: HorseHostPart
    /**
     * Keeps layoutBalloons from adding a second pair of children. removeBalloons clears it so the
     * next layout adds them again.
     */
    private var balloonsAdded: Boolean = false

    /**
     * Recognises only shot ids "0" and "1", each of which gets three horses. Any other id leaves
     * the horse container empty. Small screens use their own coordinates. Coordinates are in
     * vector units times v, so with v = 2, an x of 82.089554 becomes about 164.18.
     */
    override fun openShot(shotId: String, callback: Runnable) {
        // Throws if the horse part has no areas or if its first area is not a HorseArea.
        val skin = horseHostPart.areas[0] as HorseArea
        horseHostPart.container.removeChildren()
        val v = scope.vectorScale
        if (FeatureCheck.isSmall()) {
            if (shotId == "0") {
                var horse = horseHostPart.createHorse(0, skin)
                horseHostPart.add(horse)
                var mc = horse.view
                mc.animator().select("start_walk_head_down_left").play()
                mc.worldX = 82.089554f * v
                mc.worldY = 860.44775f * v
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("start_walk_left").timeline().seek(11)
                mc.direction = 1
                mc.worldX = 820.8955f * v
                mc.worldY = 860.44775f * v
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("graze_left")
                mc.direction = 1
                mc.worldX = 671.6418f * v
                mc.worldY = 895.52234f * v
                // Multiplies the scale the clip already has rather than replacing it, so a clip at
                // scale 1 ends up at 1.5.
                mc.scale = mc.scale * 1.5f
            } else if (shotId == "1") {
                var horse = horseHostPart.createHorse(0, skin)
                horseHostPart.add(horse)
                var mc = horse.view
                mc.animator().select("start_walk_head_down_left").play()
                mc.worldX = 320.8955f * v
                mc.worldY = 869.40295f * v
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("graze_left")
                mc.worldX = 82.089554f * v
                mc.worldY = 873.1343f * v
                mc.scale = mc.scale * 1.3f
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("graze_left")
                mc.direction = 1
                mc.worldX = 783.5821f * v
                mc.worldY = 860.44775f * v
            }
            // On small screens the callback runs at once for every id, including "11", so balloons
            // are never laid out through this path.
            callback.run()
        } else {
            if (shotId == "0") {
                var horse = horseHostPart.createHorse(0, skin)
                horseHostPart.add(horse)
                var mc = horse.view
                mc.animator().select("start_walk_head_down_left").play()
                mc.worldX = 253.73134f * v
                mc.worldY = 865.67163f * v
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("start_walk_left").timeline().seek(11)
                mc.direction = 1
                mc.worldX = 708.9552f * v
                mc.worldY = 860.44775f * v
                mc.scale = mc.scale * 0.9f
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("graze_left")
                mc.direction = 1
                mc.worldX = 634.32837f * v
                mc.worldY = 880.597f * v
                mc.scale = mc.scale * 1.1f
            } else if (shotId == "1") {
                var horse = horseHostPart.createHorse(0, skin)
                horseHostPart.add(horse)
                var mc = horse.view
                mc.animator().select("start_walk_head_down_left").play()
                mc.worldX = 320.8955f * v
                mc.worldY = 869.40295f * v
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("start_walk_left").timeline().seek(11)
                mc.direction = 1
                mc.worldX = 708.9552f * v
                mc.worldY = 860.44775f * v
                mc.scale = mc.scale * 0.9f
                horse = horseHostPart.createHorse(1, skin)
                horseHostPart.add(horse)
                mc = horse.view
                mc.animator().select("graze_left")
                mc.direction = 2
                mc.worldX = 634.32837f * v
                mc.worldY = 880.597f * v
                mc.scale = mc.scale * 1.1f
            }
            // "11" matches neither branch above, so this shot shows no horses. Only balloon
            // placement is delayed until loading ends.
            if (shotId == "11") {
                runAfterLoading(callback)
            } else {
                callback.run()
            }
        }
    }

    // Waits for the overlay root to load, then places the balloons and runs the callback.
    private fun runAfterLoading(runnable: Runnable) {
        // checkNotNull throws IllegalStateException if the scope has no overlay.
        val model = checkNotNull(scope.overlay).model()
        val root = model.root
        // If the root is already loaded, layout and callback run synchronously, before this method
        // returns.
        if (root.isLoaded()) {
            layoutBalloons()
            runnable.run()
            return
        }
        val task = root.loadTask()
        task.onFinishSignal.add(object : EventListener<Event> {
            override fun onEvent(e: Event) {
                // The listener removes itself first, so layout and callback run at most once even
                // if the signal fires again.
                task.onFinishSignal.remove(this)
                layoutBalloons()
                runnable.run()
            }
        })
    }

    /**
     * Adds the children created for ids 5 and 2 to the overlay root and centres each one
     * horizontally around a fixed offset. Example: with model width 960, child width 100 and vs =
     * 1, the first x is -180 + 480 - 50 = 250.
     */
    private fun layoutBalloons() {
        if (balloonsAdded) return
        val model = checkNotNull(scope.overlay).model()
        val root = model.root
        var concreteChild = root.createChild(5)
        root.addChild(concreteChild)
        val vs = scope.vectorScale

        // The child's bounds are read after it is added, and half its width is subtracted so the
        // child's centre, not its left edge, lands at the offset point.
        concreteChild.x = (-180f * vs + (model.width * 1f) / 2f - concreteChild.bounds().width / 2f)
        // The first child starts 40 units above zero. It is raised a further 250 units on large
        // screens and 180 on small ones, so with vs = 1 a large screen gives -290.
        var y = -40f * vs
        if (FeatureCheck.isLarge()) {
            y -= 250f * vs
        } else if (FeatureCheck.isSmall()) {
            y -= 180f * vs
        }
        concreteChild.y = y


        concreteChild = root.createChild(2)
        root.addChild(concreteChild)
        concreteChild.x = (-120f * vs + model.width * 1f / 2f - concreteChild.bounds().width / 2f)
        // The second child uses the same lift, so it always sits 80 * vs below the first whatever
        // the screen size.
        y = 40f * vs
        if (FeatureCheck.isLarge()) {
            y -= 250f * vs
        } else if (FeatureCheck.isSmall()) {
            y -= 180f * vs
        }
        concreteChild.y = y

        balloonsAdded = true
    }

    private fun removeBalloons() {
        // Clears every child of the overlay root, not only the two balloons added by
        // layoutBalloons.
        checkNotNull(scope.overlay).model().root.removeChildren()
        balloonsAdded = false
    }

    /**
     * Places the same two horses as small-screen shot "0", whatever the screen size. It clears
     * them with removeAll rather than removing the container's children, and calls finish on each
     * horse after positioning.
     */
    override fun openTrack(trackId: String) {
        val skin = horseHostPart.areas[0] as HorseArea
        horseHostPart.removeAll()
        var horse: Horse
        var mc: MovieClip
        horse = horseHostPart.createHorse(0, skin)
        horseHostPart.add(horse)
        mc = horse.view
        mc.animator().select("start_walk_head_down_left").play()
        val v = scope.vectorScale
        mc.worldX = 82.089554f * v
        mc.worldY = 860.44775f * v
        horse.finish()

        horse = horseHostPart.createHorse(1, skin)
        horseHostPart.add(horse)
        mc = horse.view
        mc.animator().select("start_walk_left").timeline().seek(11)
        mc.direction = 1
        mc.worldX = 820.8955f * v
        mc.worldY = 860.44775f * v
        horse.finish()
    }

    /**
     * Disposes the wind model, then the controller if it was created, then the base landscape
     * last.
     */
    override fun doDispose() {
        windModel.dispose()
        if (windController != null) {
            windController!!.dispose()
        }
        super.doDispose()
    }

    override fun doInit() {
        // The texture is attached before parts are added. Most parts go into the season book,
        // which is itself one of the texture's parts.
        val texture = RenderTexture(this)
        this.attachTexture(texture)
        texture.setContentScale(1f)
        texture.setFocalDistance(500f)

        val book = SeasonBookPart("seasonBook")
        texture.parts.add(book)

        // The model is created before the balloons and the controller, and starts in the
        // landscape's current play state.
        windModel = SeasonController()
        windModel.attach(this.context)
        windModel.setPlay(this.isPlay)

        balloonsPart = BalloonPart("balloons", "trees_mc")
        // Base x of 855 vector units, converted with the texture's own vector scale.
        balloonsPart.setBaseX(855 * texture.vectorScale)
        book.add(balloonsPart)

        book.add(Decor())

        val singleTree = SingleTreeContainerPart("singleTreeContainer_mc")
        singleTree.parallaxDistance = 500f
        book.add(singleTree)

        house = House("house_mc")
        house.parallaxDistance = 700f
        book.add(house)

        val trees = SpritePart("trees_mc", 700f)
        trees.parallaxDistance = 700f
        trees.snowInWinter = true
        book.add(trees)

        val distantFence = SpritePart("distantFence_mc", 700f)
        distantFence.parallaxDistance = 700f
        book.add(distantFence)

        val ground = GroundPart("ground_mc", 50.0f, 1000.0f)
        ground.distance = 5000f
        ground.parallaxDistance = 500f
        book.add(ground)
        ground.snowCovered = true

        horseHostPart = HorseHostPart("horses")
        horseHostPart.distance = 500f
        horseHostPart.parallaxDistance = 500f
        book.add(horseHostPart)

        val newyearTree = NewYearTreePart(700f, "newyearTree", null)
        newyearTree.vectorX = 630f
        newyearTree.vectorY = 910f
        newyearTree.scale = 1.3f
        newyearTree.parallaxDistance = 700f
        book.add(newyearTree)

        foreground = ForegroundPart("foreground")
        foreground.assetPath = ("landscape/foreground/burdocks")
        foreground.parallaxDistance = 300f
        // Added directly to the texture's parts rather than to the season book, unlike the other
        // scenery parts.
        texture.parts.add(foreground)

        val birdsPart = BirdsPart(300f, "birds", "trees_mc")
        birdsPart.species = "crow"
        birdsPart.vectorHeight = 125f
        book.add(birdsPart)

        val snowman = SnowmanPart("snowman")
        snowman.vectorX = 330f
        snowman.vectorY = 930f
        book.add(snowman)
        snowman.parallaxDistance = 500f



        val floatingObjectParams = FloatingObjectParams()
        floatingObjectParams.minPoint = Point2F(550f, 750f)
        floatingObjectParams.maxPoint = Point2F(1200f, 2000f)
        book.add(floatingObjectParams)

        val garlandPart = GarlandPart("garland_mc")
        garlandPart.parallaxDistance = 700f
        book.add(garlandPart)

        val chimneySmoke = ChimneySmoke(1000f)
        chimneySmoke.parallaxDistance = 500f
        chimneySmoke.offsetX = 340f
        chimneySmoke.offsetY = 930f
        chimneySmoke.speed = 0.1f
        chimneySmoke.alpha = 0.75f
        book.add(chimneySmoke)

        // Checked only during init, so enabling sound later does not add the ambient part.
        if (context.soundSettings.isEnabled) {
            val ambient = Ambient()
            book.add(ambient)
        }

        // A local shadows the field. It is started before being stored, so the field becomes
        // non-null only after start returns.
        val windController = WindController(this.context, windModel)
        windController.setPlay(this.isPlay)
        windController.start()
        this.windController = windController
    }

    /**
     * Forwards play state to the model and, if present, the controller, so both stay in step with
     * the landscape.
     */
    override fun doPlayChange(play: Boolean) {
        windModel.setPlay(play)
        if (this.windController != null) {
            this.windController!!.setPlay(play)
        }
    }

    /**
     * Removes balloons before the base detach so that a later load adds them fresh.
     */
    override fun doDetach() {
        if (balloonsAdded) {
            removeBalloons()
        }
        super.doDetach()
    }

    companion object {
        /**
         * Carries the factory lambda and the descriptor string that define the scene's 960 by 960
         * size, horizon level 785 and portrait pivot.
         */
        val info: LandscapeInfo

        init {
            info = LandscapeInfo({ VillageLandscape() }, "{name:\"Village\", type:\"plugin\", id:\"com.yowindow.village\",\n   width:\"960\", height:\"960\", horizonLevel:\"785\",\n\tportrait:{\n\t\tpivot:{\n\t\t\tx:\"420\",\n\t\t\ty:\"960\"\n\t\t},\n\t\tundisclosedSize: {\n\t\t\twidth:\"540\",\n\t\t\theight:\"0\"\n\t\t}\n\t},\nabout:\"(C) Sample Studio\nArt: Alex Example\nProgramming: Sam Placeholder\"\n}")
        }
    }
}
