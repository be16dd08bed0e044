/*
 * Holds the state behind a landscape card screen: the card, which menu entries it offers, and two
 * confirm dialogs, each exposed as an ObservableValue. The host fills landscapeCard's value,
 * locationId and the lateinit callbacks, then calls subscribe. subscribe computes the menu flags,
 * starts a manifest load when needed and listens to the sky eraser helper. Menu choices arrive as
 * numeric action ids through onMenuAction and onSkyEraseMenuAction, using the same ids that
 * updateMenuFlags sets, and most of them delegate to SkyEraserHelper. Outcomes leave through
 * onFinish result codes 12 and 13, toasts and edit results.
 */
package landscape.organizer

import androidx.lifecycle.ViewModel
import ui.ConfirmDialog
import ui.EditResult
import ui.PropertyCheckItem
import ui.PropertyItem
import ui.ToastMessage
import ui.ToolbarAction
import sky.SkyEraserHelper
import eraser.SkyEraserResult
import locale.FeatureFlags
import catalog.LandscapeCard
import card.MenuFlags
import model.transform.LandscapeRemover
import model.transform.LandscapeSharer
import app.list.LandscapeCardFactory
import actions.LandscapeCardActions
import rs.lib.mp.event.EventListeners as CallbackAdapter
import rs.lib.mp.event.Event as MpEvent
import rs.lib.mp.event.ObservableValue
import rs.lib.mp.json.JsonUtil as JsonUtils
import rs.lib.mp.task.Task as MpTask
import kotlinx.serialization.json.JsonObject
import core.Logger as Log
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifestLoadTask
import yo.lib.mp.model.landscape.ui.LandscapeCheckBox
import yo.lib.mp.model.landscape.ui.LandscapePropertiesUi

class LandscapeCardViewModel : ViewModel() {
  /**
   * Methods that act on the card return quietly while it is null, except propertiesUi and
   * getPropertyItems, which throw through checkNotNull.
   */
  private val landscapeCardState = ObservableValue<LandscapeCard?>(null)
  val landscapeCard: ObservableValue<LandscapeCard?>
    get() = landscapeCardState
  private val menuFlagsState = ObservableValue(MenuFlags(false))
  val menuFlags: ObservableValue<MenuFlags>
    get() = menuFlagsState
  private var debugPropertiesEnabled = false
  /**
   * updateMenuFlags reads this to resolve which landscape the location uses, so it must be set
   * before subscribe.
   */
  lateinit var locationId: String
  /**
   * This is non-null only while a manifest load is pending, and loadLandscapeInfo refuses to start
   * a second one.
   */
  private var loadTask: MpTask? = null
  private val skyEraser = SkyEraserHelper()
  lateinit var onProgressViewVisibilityChanged: (visible: Boolean) -> Unit
  lateinit var onShowToast: (message: ToastMessage) -> Unit
  lateinit var onEditLandscape: (result: EditResult) -> Unit
  /**
   * selectLandscape sets this to true even when no card is present.
   */
  var isLandscapeSelected = false
    private set
  lateinit var onFinish: (resultCode: Int) -> Unit

  private val deleteDialogState = ObservableValue(ConfirmDialog(false))
  val deleteDialog: ObservableValue<ConfirmDialog>
    get() = deleteDialogState

  private val skyEraseDialogState = ObservableValue(ConfirmDialog(false))
  val skyEraseDialog: ObservableValue<ConfirmDialog>
    get() = skyEraseDialogState

  /**
   * Only author cards may reach here, since the check throws otherwise. A landscape whose sky was
   * not auto-masked goes straight to the editor. Otherwise the user picks between manual cutting
   * (268435456) and automatic erasing (16777216), and the answer comes back through
   * onSkyEraseMenuAction.
   */
  private fun showSkyCutDialog() {
    val landscapeCard = landscapeCardState.value ?: return
    check(landscapeCard.type == "author")
    val info = landscapeCard.info ?: return
    val manifest = info.defaultView.manifest
    val wasSkyAutoMasked = manifest.wasSkyAutoMasked
    if (!wasSkyAutoMasked) {
      skyEraser.editLandscape(landscapeCard)
      return
    }
    val dialog = ConfirmDialog(true).apply {
      actions = arrayOf(
        ToolbarAction(268435456, FeatureFlags.string("Cut the sky yourself")),
        ToolbarAction(16777216, MenuFlags.title(16777216)),
        )
    }
    skyEraseDialogState.value = dialog
  }

  /**
   * Ids other than the two offered by showSkyCutDialog are ignored.
   */
  fun onSkyEraseMenuAction(actionId: Int) {
    val landscapeCard = landscapeCardState.value ?: return
    if (actionId == 16777216) {
      skyEraser.autoEraseSky(landscapeCard)
      return
    }
    if (actionId == 268435456) {
      skyEraser.editLandscape(landscapeCard)
      return
    }
  }

  /**
   * Flag keys are the action ids that onMenuAction handles, plus 2 and 16. For example, a "recent"
   * card gets 16 and 4096. An "author" card has 16 cleared and gets 4096, 268435456, 65536 and 1,
   * plus 1048576 when its manifest wants sky.
   */
  private fun updateMenuFlags() {
    val landscapeCard = landscapeCardState.value ?: return
    val isAuthor = landscapeCard.type == "author"
    val isRecent = landscapeCard.type == "recent"

    val menuFlags = MenuFlags(true)

    val resolvedId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationId)
    var hasSurpriseUi = false
    // The surprise menu is offered only when this card is the landscape currently resolved for
    // locationId and its manifest has a non-empty surprise menu.
    if (resolvedId == landscapeCard.landscapeId) {
      val info = LandscapeInfoCollection.get(resolvedId)
      val manifest = if (info?.hasManifest == true) info.manifest else null
      val surpriseMenuUi = manifest?.surpriseMenuUi
      hasSurpriseUi = surpriseMenuUi != null && surpriseMenuUi.children.isNotEmpty()
    }
    if (hasSurpriseUi) {
      menuFlags[2] = true
    }
    menuFlags[16] = !isAuthor
    if (isRecent || isAuthor) {
      menuFlags[4096] = true
    }
    if (isAuthor) {
      val info = landscapeCard.info
      if (info != null && info.hasManifest && info.defaultView.manifest.wantSky) {
        menuFlags.set(1048576)
      }
      menuFlags[268435456] = true
      menuFlags.set(65536)
      menuFlags.set(1)
    }
    menuFlagsState.value = menuFlags
  }

  /**
   * Progress is hidden first, so both outcomes end the spinner shown by onCopyClicked. On success
   * the screen finishes with code 12.
   */
  private fun handleEditResult(success: Boolean) {
    onProgressViewVisibilityChanged(false)
    if (success) {
      val landscapeCard = landscapeCardState.value ?: return
      LandscapeCardActions.edit(landscapeCard)
      onFinish(12)
    } else {
      onShowToast(ToastMessage(FeatureFlags.string("Error"), false))
    }
  }

  fun onSkyEraseResult(skyEraserResult: SkyEraserResult) {
    skyEraser.applyResult(skyEraserResult)
  }

  /**
   * Selecting another landscape closes the screen with code 13. Selecting the same landscape
   * rebuilds the card as an author card from the collection, and this throws if the collection
   * lacks it.
   */
  private fun selectLandscape(landscapeId: String) {
    isLandscapeSelected = true
    val landscapeCard = landscapeCardState.value ?: return
    if (landscapeCard.landscapeId != landscapeId) {
      onFinish(13)
    } else {
      val info = checkNotNull(LandscapeInfoCollection.get(landscapeId))
      this.landscapeCardState.value = LandscapeCardFactory.factory.create("author", info)
    }
  }

  private fun loadLandscapeInfo() {
    Log.info("LandscapeOrganizer::LandscapeCardViewModel", "loadLandscapeInfo")
    // This throws if a load is already pending.
    check(loadTask == null)
    val landscapeCard = landscapeCardState.value ?: return
    val task = LandscapeManifestLoadTask(landscapeCard.landscapeId)
    // once attaches the listener for a single finish. loadTask is cleared on success and on
    // failure alike, so a later load can start.
    task.onFinishSignal.once(CallbackAdapter.create { _: MpEvent ->
      if (task.isSuccess) {
        Log.info("LandscapeOrganizer::LandscapeCardViewModel", "manifest loaded=${task.isSuccess}")
        val info = LandscapeInfoCollection.get(landscapeCard.landscapeId)
        if (info != null) {
          // An info already on the card is kept rather than replaced.
          if (landscapeCard.info == null) {
            landscapeCard.info = info
          }
          updateMenuFlags()
          // The card is written back after the flags are rebuilt, so observers receive it together
          // with the new menu.
          landscapeCardState.value = landscapeCard
        }
      }
      loadTask = null
    })
    loadTask = task
    task.start()
  }

  /**
   * This throws when no card is set and returns null until the card has info.
   */
  private val propertiesUi: LandscapePropertiesUi?
    get() {
      val landscapeCard = checkNotNull(landscapeCardState.value)
      val info = landscapeCard.info ?: return null
      // Debug mode: supply placeholder checkboxes when the manifest has no properties UI
      if (debugPropertiesEnabled && info.hasManifest && info.manifest.propertiesUi == null) {
          val ui = LandscapePropertiesUi()
          val count = 6
          for (i in 0 until count) {
            val item = LandscapeCheckBox()
            item.label = "name $i"
            item.default = false
            item.id = "id_$i"
            ui.children.add(item)
          }
          return ui
        }
        return if (info.hasManifest) info.manifest.propertiesUi else null
    }

  /**
   * Author cards go through LandscapeRemover and recent cards through LandscapeSharer. Both report
   * to handleEditResult, which hides the progress shown here. Any other card type throws.
   */
  fun onCopyClicked() {
    onProgressViewVisibilityChanged(true)
    val landscapeCard = landscapeCardState.value ?: return
    when (landscapeCard.type) {
      "author" -> LandscapeRemover.remove(landscapeCard) { handleEditResult(it) }
      "recent" -> LandscapeSharer.share(landscapeCard) { handleEditResult(it) }
      else -> error("Not implemented")
    }
  }

  private fun requestDeleteConfirmation() {
    val landscapeCard = landscapeCardState.value ?: return
    val dialog = ConfirmDialog(true)
    dialog.message = FeatureFlags.formatString("Delete landscape \"{0}\"?", landscapeCard.title)
    deleteDialogState.value = dialog
  }

  /**
   * index is a position in propertiesUi.children, as handed out by getPropertyItems, and the cast
   * throws if that child is not a checkbox. The new value goes into a map built from customJson,
   * and the result replaces customJson before the info is applied.
   */
  fun onPropertyChanged(index: Int, value: Boolean) {
    val info = landscapeCardState.value?.info ?: return
    val propertiesUi = propertiesUi ?: return
    val checkBox = propertiesUi.children[index] as LandscapeCheckBox
    Log.info("LandscapeOrganizer::LandscapeCardViewModel", "onLandscapePropertyChanged: ${checkBox.id} -> $value")
    val json = info.customJson
    val map = JsonUtils.toMap(json)
    JsonUtils.put(map, checkBox.id, value, checkBox.default)
    info.customJson = JsonObject(map)
    info.apply()
  }

  fun subscribe() {
    updateMenuFlags()
    val landscapeCard = landscapeCardState.value ?: return
    val info = landscapeCard.info
    // A manifest is loaded only when it is missing, and never for native landscapes. A native card
    // without a manifest returns here, before the sky eraser events below are subscribed.
    if (info == null || !info.hasManifest) {
      if (LandscapeInfo.isNative(landscapeCard.landscapeId)) return
      loadLandscapeInfo()
    }
    // Both handlers throw if the helper emits null.
    skyEraser.editResultEvent.subscribe { result: EditResult? ->
      onEditLandscape(checkNotNull(result))
    }
    skyEraser.landscapeSelectedEvent.subscribe(CallbackAdapter.create { landscapeId: String? ->
      selectLandscape(checkNotNull(landscapeId))
    })
  }

  /**
   * This releases both dialog states, the sky eraser helper and any pending manifest load. The
   * load's finish signal is disposed before the task is cancelled.
   */
  override fun onCleared() {
    super.onCleared()
    deleteDialogState.dispose()
    skyEraseDialogState.dispose()
    skyEraser.clear()
    val task = loadTask
    if (task != null) {
      task.onFinishSignal.dispose()
      task.cancel()
      loadTask = null
    }
  }

  /**
   * Non-checkbox children are skipped, but each item keeps its child index i, so onPropertyChanged
   * addresses the same child. A missing customJson is read as an empty object, and each checkbox
   * default is passed to getBoolean.
   */
  fun getPropertyItems(): List<PropertyItem> {
    val propertiesUi = propertiesUi ?: return emptyList()
    val info = checkNotNull(checkNotNull(landscapeCardState.value).info)
    val json = info.customJson ?: JsonObject(emptyMap())
    val items = ArrayList<PropertyItem>()
    propertiesUi.children.forEachIndexed { i, item ->
      if (item !is LandscapeCheckBox) return@forEachIndexed
      val value = JsonUtils.getBoolean(json, item.id, item.default)
      val propertyItem = PropertyCheckItem().apply {
          this.checked = value
          index = i
          label = FeatureFlags.string(item.label)
      }
      items.add(propertyItem)
    }
    return items
  }

  /**
   * Ids match the flags set in updateMenuFlags. 268435456 opens the sky cut choice instead of
   * acting at once, and ids without a branch, such as 16 or 2, do nothing.
   */
  fun onMenuAction(actionId: Int) {
    val landscapeCard = landscapeCardState.value ?: return
    when (actionId) {
      1 -> skyEraser.shareLandscape(landscapeCard)
      4096 -> requestDeleteConfirmation()
      65536 -> skyEraser.editLandscape(landscapeCard)
      1048576 -> skyEraser.eraseSky(landscapeCard)
      268435456 -> showSkyCutDialog()
    }
  }
}
