/*
 * Builds the ocean scene: a wave-sampling texture feeds a WaterLayer, and fish-and-ship life and
 * seagull birds are attached to or detached from the root part according to the landscape's custom
 * JSON and the season. The hooks create the parts, configure the water layer for the device, then
 * attach the sky reflection and apply the JSON options. Preloading downloads and decodes ocean
 * sounds and hands the water layer a sound controller with isRun set, all wrapped in a 2000 ms
 * TimeoutTask.
 */
package ocean

import app.render.GlStageRenderer
import graphics.gl.Projector
import platform.PlatformInfo
import rs.lib.mp.file.RsFile as LocalFile
import rs.lib.mp.json.JsonUtil
import rs.lib.mp.pixi.SoundSpriteLoadTask
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskBuilder
import rs.lib.mp.task.ThreadTask
import rs.lib.mp.task.TimeoutTask
import core.Dispatcher
import yo.lib.mp.gl.landscape.core.Sky as SkyModel
import yo.lib.gl.effects.water.real.OceanSoundController
import yo.lib.gl.effects.water.real.WaterLayer
import yo.lib.gl.effects.water.real.WaterLayerLoadTask
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeInfo as LandscapeDefinition
import yo.lib.mp.gl.landscape.core.LandscapeReflection
import yo.lib.mp.gl.landscape.parts.BirdsPart
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class OceanLandscape: Landscape() {
	lateinit var waterLayer: WaterLayer
    lateinit var oceanLifePart: OceanLifePart
    private lateinit var birds: BirdsPart
    lateinit var reflection: LandscapeReflection

    /**
     * Cached by applyCustomJson so that updateOceanLife and season changes can use it without
     * rereading the JSON.
     */
    private var fishAndShipsEnabled = false
	
    /**
     * Reads the sand, fishAndShips and ice options, which default to true, true and false. It
     * needs waterLayer and birds from doInit.
     */
    private fun applyCustomJson() {
        val info = checkNotNull(getInfo())
        val customJson = info.customJson
        val sandEnabled = JsonUtil.getBoolean(customJson, "sand", true)
        waterLayer.showBeach = sandEnabled
        fishAndShipsEnabled = JsonUtil.getBoolean(customJson, "fishAndShips", true)
        // Attachment is judged from birds.parent, so birds is added or removed only when the
        // wanted state differs, never twice.
        if (fishAndShipsEnabled != (birds.parent != null)) {
            if (fishAndShipsEnabled) {
                getRootPart().add(birds)
            } else {
                getRootPart().remove(birds)
            }
        }
        val iceWanted = JsonUtil.getBoolean(customJson, "ice", false)
        waterLayer.showIce = iceWanted
    }

    /**
     * Life is shown only when fishAndShips is on and ice is not both enabled and in season. Winter
     * with ice hides it, while summer with ice keeps it. The parent check makes repeated calls do
     * nothing.
     */
    private fun updateOceanLife() {
        val isWinter = context.getEnvironment().getSeasonId() == "winter"
        val iceShown = isWinter && waterLayer.showIce
        val lifeWanted = fishAndShipsEnabled && !iceShown
        if (lifeWanted == (oceanLifePart.parent != null)) return
        if (lifeWanted) {
            getRootPart().add(oceanLifePart)
        } else {
            getRootPart().remove(oceanLifePart)
        }
    }

	/**
	 * Clears and repopulates ocean life before reporting completion; the shot id is not consulted.
	 */
	override fun openShot(shotId: String, callback: Runnable) {
        oceanLifePart.clear()
        oceanLifePart.populate()
        callback.run()
	}

	override fun openTrack(trackId: String) {
        oceanLifePart.clear()
        oceanLifePart.startTrack(trackId)
	}
	
	override fun doDispose() {
		waterLayer.dispose()
        // Cancellation is posted to the main dispatcher and reads soundLoadTask when it runs. A
        // null value means disk loading never began.
        Dispatcher.main().post {
            soundLoadTask?.cancel()
        }
		super.doDispose()
	}
	
	override fun doInit() {
		val waveTexture = WaveCoverageSampler(this)
		attachTexture(waveTexture)
		waveTexture.setOffset(0f, 0f)
		waveTexture.setScale(1f)
		


		waterLayer = WaterLayer(waveTexture)
        
		oceanLifePart = OceanLifePart(waterLayer)
        // Added at once; updateOceanLife in doContentReady removes it again if life is not wanted.
        getRootPart().add(oceanLifePart)

        birds = BirdsPart(300f, "birds", "life")
        birds.setBaseY(-100f)
        birds.species = "seagull"
        birds.setVectorHeight(0f)
        
        getRootPart().add(birds)

        this.reflection = LandscapeReflection(context)
	}

	/**
	 * Sand and ice are read here as well as in applyCustomJson, with the same defaults, so both
	 * places must change together.
	 */
	override fun doAttachContent() {
        val info = checkNotNull(getInfo())
        val customJson = info.customJson
        val sandEnabled = JsonUtil.getBoolean(customJson, "sand", true)
        val iceWanted = JsonUtil.getBoolean(customJson, "ice", false)
        val container = getRootPart().getContainer()
        val layer = waterLayer
        layer.reflection = reflection
        layer.setX(0f)
        layer.setY(0f)
        layer.setSize(width, height)
        val renderer = renderer as GlStageRenderer
        val platform = PlatformInfo
        // Android before API 24 gets the lighter water effects
        val isModernDevice = !(platform.getOsName() == "android" && platform.getOsVersion() < 24)
        layer.showSSS = isModernDevice
        layer.showBeach = sandEnabled
        layer.showDeepWater = false
        layer.showLocalFoam = true
        layer.showGlobalFoam = isModernDevice
        layer.showFoamShadow = isModernDevice
        // Interactive water needs both a modern device and GL 3 or later, so Android 23 turns it
        // off, as does GL 2 anywhere. Local foam stays on and deep water stays off on all devices.
        layer.showInteractiveWater = isModernDevice and (renderer.getGlVersion() >= 3)
        layer.showIce = iceWanted
        container.addChildAt(layer, 0)
	}

	override fun doContentReady() {
		setProjector(Projector())
        projector.setFovY(25f)
        projector.setCenterY(-height.toFloat())
        projector.setViewportHeight(height)
        // The reflection sits at index 0 of the landscape itself and mirrors the view's sky.
        this.addChildAt(reflection, 0)
        val skyModel = getView().getSky()
		val mirror = SkyModel.Mirror(skyModel)
		reflection.setSource(mirror)
        // Options are applied here, after the projector and reflection are set, and are reapplied
        // on every info change.
        applyCustomJson()
        updateOceanLife()
	}

	override fun doPreload(parent: CompositeTask) {
		val globalTask = CompositeTask()
		globalTask.name = "OceanLandscape.preloadTask"

        val context = context
        // The builder creates a composite of the ocean sound chain and a separate file download.
        val secondGroupTask = ThreadTask(Dispatcher.main(), object : TaskBuilder {
            override fun build(): Task {
                val mainTask = CompositeTask()
                mainTask.name = "Ocean.main"

                val soundTask = OceanSoundController.createDownloadTask()
                soundTask.setOnFinishCallbackFun {
                    // Any failure or an empty sound set leaves waterLayer without a sound
                    // controller and reports nothing.
                    if (soundTask.isSuccess) {
                        val localFile = LocalFile(soundTask.getResult().getPath())
                        val soundLoadTask = OceanSoundController.createDiskLoadTask(context, localFile)
                        soundLoadTask.setOnFinishCallbackFun {
                            if (soundLoadTask.isSuccess) {
                                val result = soundLoadTask.getSounds()
                                if (result.isNotEmpty()) {
                                    val controller = OceanSoundController(
                                        context,
                                        soundLoadTask.getSoundPool(),
                                        soundLoadTask.getSoundIds(),
                                    )
                                    controller.isRun = true
                                    waterLayer.soundController = controller
                                }
                            }
                        }
                        soundLoadTask.start()
                        this@OceanLandscape.soundLoadTask = soundLoadTask
                    }
                }
                mainTask.add(soundTask)

                val soundDownloadTask = AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 7 * 24 * 60 * 60 * 1000L)
                // On success the resulting file is kept in soundFile; a failure leaves it
                // unchanged.
                soundDownloadTask.setOnFinishCallbackFun { it ->
                    val task = it.getTask() as AppdataFileDownloadTask
                    if (task.isSuccess) {
                        soundFile = task.getResultFile()
                    }
                }

                mainTask.add(soundDownloadTask)

                return mainTask
            }
        })

        // Registered as a load task of the landscape only once it starts.
        secondGroupTask.onStartSignal.add {
            this.addLoadTask(secondGroupTask)
        }

		// Add sub-part preload tasks to the main task
		globalTask.add(secondGroupTask)
		globalTask.add(WaterLayerLoadTask(waterLayer))

        // The whole preload is wrapped in a 2000 ms TimeoutTask before it joins the parent.
        parent.add(TimeoutTask(2000L, globalTask))
	}

	override fun doLandscapeInfoChange(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateOceanLife()
	}

    /**
     * Season changes affect only ocean life, through the winter-ice check.
     */
    override fun doSeasonChange() {
        updateOceanLife()
    }

    var soundLoadTask: SoundSpriteLoadTask? = null
    var soundFile: LocalFile? = null
	
	companion object {
		fun getDefinition(): LandscapeDefinition = definition
		/**
		 * The checkBox ids fishAndShips, sand and ice in propertiesUi must stay in step with the
		 * keys and defaults read by applyCustomJson.
		 */
		private val definition = LandscapeDefinition(
            backFactory = OceanLandscapeFactory,
            manifest = """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "🛳"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "🌼"
        }
    ]
    
}"""
        )
	}

	private object OceanLandscapeFactory: () -> Landscape {
		override fun invoke(): Landscape {
			return OceanLandscape()
		}
	}
}
