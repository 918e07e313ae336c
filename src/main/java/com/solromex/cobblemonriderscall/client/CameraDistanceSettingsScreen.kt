/*
 * Builds a settings panel where the rider previews and saves a camera distance multiplier for the
 * Pokémon they are mounted on, either for its whole form or for its exact appearance. The
 * companion's open checks the mount and stores a TargetSnapshot, and every later edit, save and
 * restore checks that snapshot against the live vehicle again, closing the screen when it no
 * longer matches. The slider and the step buttons change an integer draft through setDraft, which
 * pushes a live preview to CinematicCameraController and marks previewDirty. applyDraft and
 * restoreAutomatic write through RidersCallClientConfigManager and clear that flag, while
 * restoreSavedPreview re-sends the saved resolution when a preview is left unsaved. The status
 * text and colour fields are shared state: each action rewrites them and the background pass draws
 * them.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.CobblemonRidersCall
import com.solromex.cobblemonriderscall.config.CameraDistanceMultiplier
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import java.util.UUID
import kotlin.math.roundToInt
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_332
import net.minecraft.class_357
import net.minecraft.class_4185
import net.minecraft.class_437
import net.minecraft.class_5244
import net.minecraft.class_638
import net.minecraft.class_7919

/**
 * Draft-based, non-pausing camera control for the current mounted Pokémon target.
 *
 * Unsaved previews are put back to the saved multiplier when the scope changes or
 * the screen closes.
 */
class CameraDistanceSettingsScreen private constructor(
    private val target: TargetSnapshot
) : class_437(class_2561.method_43471("screen.cobblemon_riders_call.camera.title")) {

    /**
     * FORM edits formOverrides keyed by the identity's formKey, and APPEARANCE edits
     * exactAspectOverrides keyed by appearanceKey. The code treats a form value as hidden whenever
     * an appearance override exists for the same target.
     */
    private enum class OverrideScope { FORM, APPEARANCE }

    /**
     * Captured once in open. The level reference and the two UUIDs pin down the exact mount. The
     * identity is compared again later, so a form or appearance change on the same entity also
     * counts as a different target.
     */
    private data class TargetSnapshot(
        val level: class_638,
        val vehicleUuid: UUID,
        val pokemonUuid: UUID,
        val name: class_2561,
        val identity: CameraDistanceProfiles.Identity
    ) {
        /**
         * Returns the live vehicle only if the client is still in the very same level object (a
         * reference check), the player's method_5854() is a PokemonEntity whose method_5642() is
         * this same player object, and both the entity UUID and the Pokémon UUID match the
         * snapshot. Any mismatch or a missing player gives null.
         */
        fun currentVehicle(client: class_310): PokemonEntity? {
            if (client.field_1687 !== level) return null
            val player = client.field_1724 ?: return null
            val vehicle = player.method_5854() as? PokemonEntity ?: return null
            return if (
                vehicle.method_5642() === player &&
                vehicle.method_5667() == vehicleUuid &&
                vehicle.pokemon.uuid == pokemonUuid
            ) {
                vehicle
            } else {
                null
            }
        }

        /**
         * Stricter than currentVehicle: the matching entity must also still produce an identity
         * equal to the snapshot's. A null identity or a changed form or appearance makes this
         * false.
         */
        fun isStillCurrent(client: class_310): Boolean {
            val vehicle = currentVehicle(client) ?: return false
            return CameraDistanceProfiles.identity(vehicle.pokemon) == identity
        }
    }

    /**
     * Panel geometry and the layout flags below are recomputed at the start of method_25426. The
     * background drawing, drawCenteredFitted and yOffset all read them.
     */
    private var panelLeft = 0
    private var panelTop = 0
    private var panelWidth = 0
    private var panelHeight = PANEL_HEIGHT
    private var compactLayout = false
    private var ultraCompactLayout = false
    private var contentMargin = CONTENT_MARGIN
    /**
     * Opens on APPEARANCE only when an exact appearance override is already saved for this target;
     * otherwise it opens on FORM.
     */
    private var selectedScope = initialScope()
    /**
     * The draft is a whole number of hundredths, and each step button moves it by one (shown as
     * 0.01). It starts from the stored value of the opening scope and survives re-layouts, because
     * the slider is rebuilt from it.
     */
    private var draftHundredths = storedValueFor(selectedScope)
    /**
     * Set only when a preview refresh reports updated, so it is true while the camera may show
     * something other than the saved resolution. A save, a restore, or a successful re-send of the
     * saved value clears it.
     */
    private var previewDirty = false
    /**
     * Latched by closeForStaleTarget so the stale-close path runs once. refreshControls reads it
     * to deactivate apply and restore.
     */
    private var closingForStaleTarget = false

    /**
     * Must stay below selectedScope, because defaultStatus reads selectedScope and property
     * initialisers run in declaration order.
     */
    private var status: class_2561 = defaultStatus()
    private var statusColor = defaultStatusColor()

    /**
     * Assigned only in method_25426. refreshControls and selectScope dereference these, so neither
     * may run before the first layout pass.
     */
    private lateinit var formScopeButton: class_4185
    private lateinit var appearanceScopeButton: class_4185
    private lateinit var slider: MultiplierSlider
    private lateinit var applyButton: class_4185
    private lateinit var restoreButton: class_4185

    override fun method_25426() {
        // Example: with field_22789 = 300, the cap of 356 loses to 300 - 16 = 284, so the panel is
        // 284 wide; the result is never below 1.
        panelWidth = minOf(
            PREFERRED_PANEL_WIDTH,
            (field_22789 - SCREEN_MARGIN * 2).coerceAtLeast(1)
        )
        // Without room for the camera view beside the panel, fall back to the smaller layouts.
        val previewSideFits = field_22789 >= panelWidth * 2 + 24
        val availableHeight = field_22790 - SCREEN_MARGIN * 2
        // True when the panel cannot sit beside a view of its own width, or when the height is at
        // most 280. It forces both compact flags on below, so in every such case the ultra-compact
        // layout is used. Example: width 600 with a 356 panel needs 736, so this is true.
        val previewPriority = !previewSideFits || field_22790 <= PREVIEW_PRIORITY_MAX_HEIGHT
        compactLayout = panelWidth < MINIMUM_PANEL_WIDTH || field_22790 < 240 || previewPriority
        ultraCompactLayout = panelWidth < ULTRA_COMPACT_WIDTH || field_22790 < 192 || previewPriority
        // Picks the height for the chosen layout and caps it at the free height. Example: an ultra
        // layout on a screen 100 tall gives min(104, 84) = 84, and yOffset then scales the ultra
        // positions down to fit.
        panelHeight = minOf(
            if (ultraCompactLayout) ULTRA_COMPACT_PANEL_HEIGHT else if (compactLayout) COMPACT_PANEL_HEIGHT else PANEL_HEIGHT,
            availableHeight.coerceAtLeast(1)
        )
        // The margin shrinks to a tenth of the panel width on narrow panels, e.g. a panel 100 wide
        // gets 10 instead of 14, and it never goes below 1.
        contentMargin = minOf(CONTENT_MARGIN, (panelWidth / 10).coerceAtLeast(1))
        panelLeft = SCREEN_MARGIN
        panelTop = SCREEN_MARGIN

        val left = panelLeft + contentMargin
        // The floor of 3 keeps the two-way and three-way splits below at a width of at least 1
        // each.
        val inner = (panelWidth - contentMargin * 2).coerceAtLeast(3)
        val tightInnerLayout = inner < 20
        val scopeGap = when {
            tightInnerLayout -> 1
            compactLayout -> 4
            else -> 6
        }
        // The form button takes the rounded-down half and the appearance button takes the rest, so
        // the row fills inner exactly. Example: inner 328 with gap 6 gives 161 and 161.
        val scopeWidth = ((inner - scopeGap) / 2).coerceAtLeast(1)
        // Each yOffset call gives the normal, compact and ultra-compact offsets from the panel
        // top; the ultra value is scaled when the panel is shorter than 104.
        val scopeY = panelTop + yOffset(91, 68, 29)
        formScopeButton = method_37063(
            class_4185.method_46430(
                class_2561.method_43471(
                    if (ultraCompactLayout) {
                        "screen.cobblemon_riders_call.camera.scope.form.short"
                    } else {
                        "screen.cobblemon_riders_call.camera.scope.form"
                    }
                )
            ) { selectScope(OverrideScope.FORM) }
                .method_46434(left, scopeY, scopeWidth, BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_2561.method_43471("screen.cobblemon_riders_call.camera.scope.form.tooltip")))
                .method_46431()
        )
        appearanceScopeButton = method_37063(
            class_4185.method_46430(
                class_2561.method_43471(
                    if (ultraCompactLayout) {
                        "screen.cobblemon_riders_call.camera.scope.appearance.short"
                    } else {
                        "screen.cobblemon_riders_call.camera.scope.appearance"
                    }
                )
            ) { selectScope(OverrideScope.APPEARANCE) }
                .method_46434(left + scopeWidth + scopeGap, scopeY, inner - scopeWidth - scopeGap, BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_2561.method_43471("screen.cobblemon_riders_call.camera.scope.appearance.tooltip")))
                .method_46431()
        )

        val adjustY = panelTop + yOffset(120, 94, 53)
        val stepGap = if (ultraCompactLayout) 2 else if (compactLayout) 4 else 5
        val preferredStepWidth = if (inner >= 236) 56 else 42
        // The 16 held back keeps the slider at least that wide between the two step buttons.
        // Example: inner 328 with gap 5 gives min(56, 151) = 56, leaving a slider of 328 - 112 -
        // 10 = 206.
        val stepWidth = minOf(
            preferredStepWidth,
            ((inner - stepGap * 2 - 16) / 2).coerceAtLeast(1)
        )
        val sliderWidth = inner - stepWidth * 2 - stepGap * 2
        method_37063(class_4185.method_46430(
            class_2561.method_43470(if (ultraCompactLayout) "−" else "− 0.01")
        ) { adjustDraft(-1) }.method_46434(left, adjustY, stepWidth, BUTTON_HEIGHT).method_46431())
        // The slider starts at the current draft, so rebuilding the widgets keeps an unsaved
        // value.
        slider = method_37063(MultiplierSlider(left + stepWidth + stepGap, adjustY, sliderWidth, draftHundredths))
        // Anchored at left + inner - stepWidth, so the plus button sits flush with the right
        // content edge whatever the slider width.
        method_37063(class_4185.method_46430(
            class_2561.method_43470(if (ultraCompactLayout) "+" else "+ 0.01")
        ) { adjustDraft(1) }.method_46434(left + inner - stepWidth, adjustY, stepWidth, BUTTON_HEIGHT).method_46431())

        val actionGap = when {
            tightInnerLayout -> 1
            compactLayout -> 4
            else -> 6
        }
        val actionY = panelTop + yOffset(174, 140, 77)
        // Apply gets 28% and close gets 27% of inner, and restore takes what remains after two
        // gaps. Example: inner 328 with gap 6 gives 91, 88 and 137.
        val applyWidth = (inner * 28 / 100).coerceAtLeast(1)
        val closeWidth = (inner * 27 / 100).coerceAtLeast(1)
        val restoreWidth = (inner - applyWidth - closeWidth - actionGap * 2).coerceAtLeast(1)
        applyButton = method_37063(
            class_4185.method_46430(
                if (ultraCompactLayout) class_2561.method_43470("✓")
                else class_2561.method_43471("screen.cobblemon_riders_call.camera.apply")
            ) { applyDraft() }
                .method_46434(left, actionY, applyWidth, BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_2561.method_43471("screen.cobblemon_riders_call.camera.apply.tooltip")))
                .method_46431()
        )
        restoreButton = method_37063(
            class_4185.method_46430(
                if (ultraCompactLayout) class_2561.method_43470("↺")
                else class_2561.method_43471("screen.cobblemon_riders_call.camera.restore")
            ) { restoreAutomatic() }
                .method_46434(left + applyWidth + actionGap, actionY, restoreWidth, BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_2561.method_43471("screen.cobblemon_riders_call.camera.restore.tooltip")))
                .method_46431()
        )
        // The close button calls method_25419, the same call closeForStaleTarget makes.
        method_37063(
            class_4185.method_46430(if (ultraCompactLayout) class_2561.method_43470("×") else class_5244.field_24334) { method_25419() }
                .method_46434(left + inner - closeWidth, actionY, closeWidth, BUTTON_HEIGHT)
                .method_46436(class_7919.method_47407(class_5244.field_24334))
                .method_46431()
        )
        // Runs last, because it sets the active state on buttons that have only just been
        // assigned.
        refreshControls()
    }

    /**
     * Checks the target on each call and closes the screen when it is stale. The latch stops a
     * close already under way from being started again.
     */
    override fun method_25393() {
        super.method_25393()
        val client = field_22787 ?: return
        if (!closingForStaleTarget && !target.isStillCurrent(client)) {
            closeForStaleTarget(client)
        }
    }

    /**
     * Draws a vertical gradient over the whole screen, then a shadow offset by 4 and 5 pixels, the
     * panel fill, its border, a 4-pixel accent strip on the left and a 2-pixel strip along the
     * top.
     */
    override fun method_25420(graphics: class_332, mouseX: Int, mouseY: Int, partialTick: Float) {
        graphics.method_25296(0, 0, field_22789, field_22790, BACKDROP_TOP, BACKDROP_BOTTOM)

        val right = panelLeft + panelWidth
        val bottom = panelTop + panelHeight
        graphics.method_25294(panelLeft + 4, panelTop + 5, right + 4, bottom + 5, PANEL_SHADOW)
        graphics.method_25294(panelLeft, panelTop, right, bottom, PANEL_BACKGROUND)
        graphics.method_49601(panelLeft, panelTop, panelWidth, panelHeight, PANEL_BORDER)
        graphics.method_25294(panelLeft, panelTop, panelLeft + 4, bottom, ACCENT)
        graphics.method_25294(panelLeft + 4, panelTop, right, panelTop + 2, ACCENT_SOFT)

        // The ultra-compact panel shows only the target name and the status line, at 5 and 17
        // before scaling; the title, form, effective value and divider are left out.
        if (ultraCompactLayout) {
            drawCenteredFitted(
                graphics,
                class_2561.method_43469("screen.cobblemon_riders_call.camera.target", target.name),
                panelTop + yOffset(0, 0, 5),
                TEXT_PRIMARY
            )
            drawCenteredFitted(
                graphics,
                status,
                panelTop + yOffset(0, 0, 17),
                statusColor
            )
            return
        }

        drawCenteredFitted(graphics, field_22785, panelTop + yOffset(12, 8, 0), TEXT_PRIMARY)
        drawCenteredFitted(
            graphics,
            class_2561.method_43469("screen.cobblemon_riders_call.camera.target", target.name),
            panelTop + yOffset(33, 24, 0),
            TEXT_PRIMARY
        )
        drawCenteredFitted(
            graphics,
            class_2561.method_43469(
                "screen.cobblemon_riders_call.camera.form",
                target.identity.formKey.formName
            ),
            panelTop + yOffset(49, 38, 0),
            TEXT_MUTED
        )
        // Resolved from the current config on each draw, so this line shows the saved effective
        // value and its source, not the unsaved draft.
        val resolution = currentResolution()
        drawCenteredFitted(
            graphics,
            class_2561.method_43469(
                "screen.cobblemon_riders_call.camera.effective",
                resolution.multiplier.display,
                class_2561.method_43471(resolution.source.translationKey)
            ),
            panelTop + yOffset(67, 52, 0),
            ACCENT_TEXT
        )
        // A 1-pixel divider spanning the content width between the header lines and the scope
        // buttons.
        graphics.method_25294(
            panelLeft + contentMargin,
            panelTop + yOffset(82, 63, 0),
            panelLeft + panelWidth - contentMargin,
            panelTop + yOffset(83, 64, 0),
            DIVIDER
        )
        drawCenteredFitted(
            graphics,
            status,
            panelTop + yOffset(151, 119, 0),
            statusColor
        )
        // The hint uses a fixed offset of 204, which sits inside the full 224-pixel panel; it is
        // drawn only in the normal layout.
        if (!compactLayout) {
            drawCenteredFitted(
                graphics,
                class_2561.method_43471("screen.cobblemon_riders_call.camera.hint"),
                panelTop + 204,
                TEXT_DIM
            )
        }
        // Widgets draw above this base layer.
    }

    override fun method_25432() {
        // Put the saved multiplier back if an unsaved preview is still showing.
        restoreSavedPreview()
        super.method_25432()
    }

    override fun method_25421(): Boolean = false

    /**
     * Reverts any unsaved preview before switching, because the draft is then replaced with the
     * new scope's stored value and the old preview would otherwise stay on the camera. Choosing
     * the scope that is already selected does nothing.
     */
    private fun selectScope(scope: OverrideScope) {
        if (scope == selectedScope) return
        restoreSavedPreview()
        selectedScope = scope
        draftHundredths = storedValueFor(scope)
        slider.setHundredths(draftHundredths)
        showDefaultStatus()
        refreshControls()
    }

    /**
     * Clamps before calling setDraft, so a step past either end lands on the limit. At the limit,
     * setDraft sees an unchanged value and returns early.
     */
    private fun adjustDraft(deltaHundredths: Int) {
        setDraft((draftHundredths + deltaHundredths).coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS), updateSlider = true)
    }

    /**
     * Validates the target first, then records the clamped draft. The preview outcome depends on
     * the case: a masked form edit reverts the preview, a value equal to the saved one re-sends
     * it, and any other value is previewed only when the cinematic camera is enabled.
     */
    private fun setDraft(hundredths: Int, updateSlider: Boolean) {
        val client = field_22787 ?: return
        if (!target.isStillCurrent(client)) {
            closeForStaleTarget(client)
            return
        }
        val value = hundredths.coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
        // An unchanged value returns here, so repeated slider callbacks with the same hundredth
        // send nothing.
        if (value == draftHundredths) return
        draftHundredths = value
        if (updateSlider) slider.setHundredths(value)

        val saved = currentResolution().multiplier.hundredths
        // While an appearance override exists, a form edit cannot change the camera. Any preview
        // is reverted and the status shows the masking value, but the draft itself is kept so it
        // can still be applied.
        if (selectedScope == OverrideScope.FORM && hasAppearanceOverride()) {
            restoreSavedPreview()
            status = class_2561.method_43469(
                "screen.cobblemon_riders_call.camera.status.masked",
                currentResolution().multiplier.display
            )
            statusColor = WARNING
            refreshControls()
            return
        }
        // When the draft returns to the saved value, the saved value is sent again. This is the
        // one path here that can clear previewDirty.
        if (value == saved) {
            val result = CinematicCameraController.refreshCurrentMountTarget(client, saved)
            if (result.updated) previewDirty = false
            showDefaultStatus()
            refreshControls()
            return
        }

        val enabled = RidersCallClientConfigManager.current().cinematicCameraEnabled
        val result = if (enabled) {
            CinematicCameraController.refreshCurrentMountTarget(client, value)
        } else {
            null
        }
        // Once set, the flag stays true across later previews until something clears it. A null
        // result from a disabled camera leaves it unchanged.
        previewDirty = previewDirty || result?.updated == true
        when {
            !enabled -> {
                status = class_2561.method_43471("screen.cobblemon_riders_call.camera.status.preview_disabled")
                statusColor = WARNING
            }
            result?.visibleNow == true -> {
                status = class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.status.preview",
                    CameraDistanceMultiplier.ofHundredths(value).display
                )
                statusColor = ACCENT_TEXT
            }
            else -> {
                status = class_2561.method_43471("screen.cobblemon_riders_call.camera.status.preview_deferred")
                statusColor = TEXT_MUTED
            }
        }
        refreshControls()
    }

    /**
     * Writes the draft to the store for the selected scope. On failure it logs, shows an error and
     * leaves both the draft and previewDirty as they were.
     */
    private fun applyDraft() {
        val client = field_22787 ?: return
        if (!validateBeforeWrite(client)) return
        val multiplier = CameraDistanceMultiplier.ofHundredths(draftHundredths)
        val update = when (selectedScope) {
            OverrideScope.FORM -> RidersCallClientConfigManager.setFormOverride(target.identity.formKey, multiplier)
            OverrideScope.APPEARANCE -> RidersCallClientConfigManager.setExactAspectOverride(target.identity.appearanceKey, multiplier)
        }
        if (!update.success) {
            CobblemonRidersCall.LOGGER.warn("Could not save a riding camera multiplier from the settings screen: {}", update.message)
            status = class_2561.method_43471("screen.cobblemon_riders_call.camera.status.save_failed")
            statusColor = ERROR
            return
        }

        // Resolved from the config returned by the update rather than from current(), so the
        // status and the camera use exactly what was saved.
        val effective = CameraDistanceProfiles.resolve(target.identity, update.config.cameraDistanceOverrides)
        val enabled = update.config.cinematicCameraEnabled
        val result = if (enabled) {
            CinematicCameraController.refreshCurrentMountTarget(
                client,
                effective.multiplier.hundredths
            )
        } else {
            null
        }
        // Cleared whether or not a refresh was sent, so method_25432 re-sends nothing after a
        // save.
        previewDirty = false
        when {
            // The masked case is checked first, so saving a form value under an appearance
            // override warns even when the camera is disabled.
            selectedScope == OverrideScope.FORM && effective.source == CameraDistanceProfiles.Source.APPEARANCE -> {
                status = class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.status.saved_masked",
                    effective.multiplier.display
                )
                statusColor = WARNING
            }
            !enabled -> {
                status = class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.status.saved_disabled",
                    effective.multiplier.display
                )
                statusColor = WARNING
            }
            result?.visibleNow == true -> {
                status = class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.status.saved",
                    effective.multiplier.display
                )
                statusColor = SUCCESS
            }
            else -> {
                status = class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.status.saved_deferred",
                    effective.multiplier.display
                )
                statusColor = SUCCESS
            }
        }
        refreshControls()
    }

    /**
     * Removes both the form and the appearance override for this target, then resets the scope to
     * FORM and the draft and slider to DEFAULT_HUNDREDTHS. The status is always set to a restored
     * message, not to the default status.
     */
    private fun restoreAutomatic() {
        val client = field_22787 ?: return
        if (!validateBeforeWrite(client)) return
        val update = RidersCallClientConfigManager.removeOverrides(
            target.identity.formKey,
            target.identity.appearanceKey
        )
        if (!update.success) {
            CobblemonRidersCall.LOGGER.warn(
                "Could not restore automatic riding camera sizing from the settings screen: {}",
                update.message
            )
            status = class_2561.method_43471("screen.cobblemon_riders_call.camera.status.save_failed")
            statusColor = ERROR
            return
        }

        selectedScope = OverrideScope.FORM
        draftHundredths = CameraDistanceMultiplier.DEFAULT_HUNDREDTHS
        slider.setHundredths(CameraDistanceMultiplier.DEFAULT_HUNDREDTHS)
        val enabled = update.config.cinematicCameraEnabled
        val result = if (enabled) {
            // Sends DEFAULT_HUNDREDTHS directly rather than resolving the updated config.
            CinematicCameraController.refreshCurrentMountTarget(client, CameraDistanceMultiplier.DEFAULT_HUNDREDTHS)
        } else {
            null
        }
        previewDirty = false
        status = class_2561.method_43471(
            when {
                !enabled -> "screen.cobblemon_riders_call.camera.status.restored_disabled"
                result?.visibleNow == true -> "screen.cobblemon_riders_call.camera.status.restored"
                else -> "screen.cobblemon_riders_call.camera.status.restored_deferred"
            }
        )
        statusColor = SUCCESS
        refreshControls()
    }

    /**
     * Used before every config write: a stale target closes the screen and blocks the write.
     */
    private fun validateBeforeWrite(client: class_310): Boolean {
        if (target.isStillCurrent(client)) return true
        closeForStaleTarget(client)
        return false
    }

    /**
     * The latch is set before the preview is reverted and the screen is closed, so any nested call
     * to this method returns at once. The player is told why through method_7353.
     */
    private fun closeForStaleTarget(client: class_310) {
        if (closingForStaleTarget) return
        closingForStaleTarget = true
        restoreSavedPreview()
        client.field_1724?.method_7353(
            class_2561.method_43471("screen.cobblemon_riders_call.camera.stale_target"),
            true
        )
        method_25419()
    }

    /**
     * Uses the live identity rather than the snapshot's, so if the mount's form changed, the saved
     * value for the new identity is sent. If the vehicle or its identity is gone, or the refresh
     * does not report updated, the flag stays set.
     */
    private fun restoreSavedPreview() {
        if (!previewDirty) return
        val client = field_22787 ?: return
        val vehicle = target.currentVehicle(client) ?: return
        val liveIdentity = CameraDistanceProfiles.identity(vehicle.pokemon) ?: return
        val saved = CameraDistanceProfiles.resolve(
            liveIdentity,
            RidersCallClientConfigManager.current().cameraDistanceOverrides
        )
        val result = CinematicCameraController.refreshCurrentMountTarget(
            client,
            saved.multiplier.hundredths
        )
        if (result.updated) previewDirty = false
    }

    /**
     * FORM falls back to the default when no form override exists. APPEARANCE falls back to the
     * full resolution, so switching to it starts from the value the camera already uses (for
     * example an existing form override).
     */
    private fun storedValueFor(scope: OverrideScope): Int {
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        return when (scope) {
            OverrideScope.FORM -> overrides.formOverrides[target.identity.formKey]?.hundredths ?: CameraDistanceMultiplier.DEFAULT_HUNDREDTHS
            OverrideScope.APPEARANCE -> {
                overrides.exactAspectOverrides[target.identity.appearanceKey]?.hundredths
                    ?: CameraDistanceProfiles.resolve(target.identity, overrides).multiplier.hundredths
            }
        }
    }

    private fun initialScope(): OverrideScope {
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        return if (overrides.exactAspectOverrides.containsKey(target.identity.appearanceKey)) {
            OverrideScope.APPEARANCE
        } else {
            OverrideScope.FORM
        }
    }

    private fun currentResolution(): CameraDistanceProfiles.Resolution {
        return CameraDistanceProfiles.resolve(
            target.identity,
            RidersCallClientConfigManager.current().cameraDistanceOverrides
        )
    }

    private fun hasAppearanceOverride(): Boolean {
        return RidersCallClientConfigManager.current()
            .cameraDistanceOverrides.exactAspectOverrides.containsKey(target.identity.appearanceKey)
    }

    /**
     * Controls whether restore is worthwhile: any saved override for this target enables the
     * button.
     */
    private fun hasAnyOverride(): Boolean {
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        return overrides.formOverrides.containsKey(target.identity.formKey) ||
            overrides.exactAspectOverrides.containsKey(target.identity.appearanceKey)
    }

    /**
     * Checked in order: a disabled camera, then a form edit masked by an appearance override, then
     * an appearance scope with no override of its own, and otherwise ready.
     */
    private fun defaultStatus(): class_2561 = when {
        !RidersCallClientConfigManager.current().cinematicCameraEnabled ->
            class_2561.method_43471("screen.cobblemon_riders_call.camera.status.camera_disabled")
        selectedScope == OverrideScope.FORM && hasAppearanceOverride() ->
            class_2561.method_43469(
                "screen.cobblemon_riders_call.camera.status.masked",
                currentResolution().multiplier.display
            )
        selectedScope == OverrideScope.APPEARANCE && !RidersCallClientConfigManager.current()
            .cameraDistanceOverrides.exactAspectOverrides.containsKey(target.identity.appearanceKey) ->
            class_2561.method_43471("screen.cobblemon_riders_call.camera.status.appearance_inherits")
        else -> class_2561.method_43471("screen.cobblemon_riders_call.camera.status.ready")
    }

    /**
     * Follows the order of defaultStatus, except that the inherits case shares the muted colour
     * with ready.
     */
    private fun defaultStatusColor(): Int = when {
        !RidersCallClientConfigManager.current().cinematicCameraEnabled -> WARNING
        selectedScope == OverrideScope.FORM && hasAppearanceOverride() -> WARNING
        else -> TEXT_MUTED
    }

    private fun showDefaultStatus() {
        status = defaultStatus()
        statusColor = defaultStatusColor()
    }

    /**
     * The selected scope's button is made inactive so that only the other scope can be picked.
     * Restore stays active while any override exists or the draft is off the default, unless the
     * stale-close latch is set.
     */
    private fun refreshControls() {
        formScopeButton.field_22763 = selectedScope != OverrideScope.FORM
        appearanceScopeButton.field_22763 = selectedScope != OverrideScope.APPEARANCE
        applyButton.field_22763 = !closingForStaleTarget
        restoreButton.field_22763 = !closingForStaleTarget && (hasAnyOverride() || draftHundredths != CameraDistanceMultiplier.DEFAULT_HUNDREDTHS)
    }

    /**
     * Text wider than the content width is cut to its plain string and an ellipsis is added, so
     * the fitted version loses styling. Example: with 300 available and an ellipsis w wide, the
     * string is trimmed to 300 - w.
     */
    private fun drawCenteredFitted(
        graphics: class_332,
        text: class_2561,
        y: Int,
        color: Int
    ) {
        val available = (panelWidth - contentMargin * 2).coerceAtLeast(1)
        val fitted = if (field_22793.method_27525(text) <= available) {
            text
        } else {
            val ellipsis = "…"
            val maximumContent = (available - field_22793.method_1727(ellipsis)).coerceAtLeast(1)
            class_2561.method_43470(field_22793.method_27523(text.string, maximumContent) + ellipsis)
        }
        graphics.method_27534(field_22793, fitted, panelLeft + panelWidth / 2, y, color)
    }

    /**
     * Normal and compact layouts use their fixed offsets. Ultra offsets are scaled by panelHeight
     * / 104 when the panel is shorter. Example: 53 on an 84-pixel panel gives 53 * 84 / 104 =
     * 42.8, which rounds to 43.
     */
    private fun yOffset(normal: Int, compact: Int, ultraCompact: Int): Int {
        if (!ultraCompactLayout) return if (compactLayout) compact else normal
        if (panelHeight >= ULTRA_COMPACT_PANEL_HEIGHT) return ultraCompact
        return (ultraCompact * panelHeight / ULTRA_COMPACT_PANEL_HEIGHT.toDouble()).roundToInt()
    }

    /**
     * Maps each resolution source to the key shown after the effective multiplier; the when covers
     * every Source entry.
     */
    private val CameraDistanceProfiles.Source.translationKey: String
        get() = when (this) {
            CameraDistanceProfiles.Source.DEFAULT -> "screen.cobblemon_riders_call.camera.source.automatic"
            CameraDistanceProfiles.Source.FORM -> "screen.cobblemon_riders_call.camera.source.form"
            CameraDistanceProfiles.Source.APPEARANCE -> "screen.cobblemon_riders_call.camera.source.appearance"
        }

    /**
     * Holds its position as a 0..1 fraction of the MIN..MAX range in hundredths and keeps the last
     * whole hundredth separately for its label.
     */
    private inner class MultiplierSlider(
        x: Int,
        y: Int,
        width: Int,
        hundredths: Int
    ) : class_357(x, y, width, BUTTON_HEIGHT, class_2561.method_43473(), normalized(hundredths)) {
        private var displayedHundredths = hundredths

        init {
            method_25346()
        }

        override fun method_25346() {
            method_25355(
                class_2561.method_43469(
                    "screen.cobblemon_riders_call.camera.multiplier",
                    CameraDistanceMultiplier.ofHundredths(displayedHundredths).display
                )
            )
        }

        /**
         * Converts the fraction to MIN + value * range and rounds it to a whole hundredth, then
         * snaps the knob back to that exact hundredth so it moves in 0.01 steps. Passing
         * updateSlider = false keeps setDraft from calling back into setHundredths.
         */
        override fun method_25344() {
            val next = (CameraDistanceMultiplier.MIN_HUNDREDTHS + field_22753 * MULTIPLIER_RANGE).roundToInt().coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
            displayedHundredths = next
            field_22753 = normalized(next)
            setDraft(next, updateSlider = false)
            method_25346()
        }

        /**
         * Key 262 steps the draft up by one hundredth and 263 steps it down, and both are reported
         * as handled. Every other key goes to the base slider.
         */
        override fun method_25404(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
            return when (keyCode) {
                262 -> {
                    adjustDraft(1)
                    true
                }
                263 -> {
                    adjustDraft(-1)
                    true
                }
                else -> super.method_25404(keyCode, scanCode, modifiers)
            }
        }

        /**
         * Updates only the label and the position, without calling method_25344, so programmatic
         * moves never re-enter setDraft.
         */
        fun setHundredths(hundredths: Int) {
            displayedHundredths = hundredths.coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
            field_22753 = normalized(displayedHundredths)
            method_25346()
        }
    }

    companion object {
        /**
         * Opens the screen for the Pokémon the player is currently controlling and
         * returns whether it was opened.
         */
        @JvmStatic
        fun open(client: class_310): Boolean {
            // Opens nothing while another screen is showing or when there is no level.
            if (client.field_1755 != null || client.field_1687 == null) return false
            val player = client.field_1724 ?: return false
            // When method_7325() is true, the player is shown the unavailable message and the
            // screen stays closed.
            if (player.method_7325()) {
                player.method_7353(
                    class_2561.method_43471("message.cobblemon_riders_call.player_unavailable"),
                    true
                )
                return false
            }

            // Requires a PokemonEntity vehicle whose method_5642() is this player, the same test
            // that TargetSnapshot.currentVehicle repeats later.
            val vehicle = player.method_5854() as? PokemonEntity
            if (vehicle == null || vehicle.method_5642() !== player) {
                player.method_7353(
                    class_2561.method_43471("command.cobblemon_riders_call.camera.error.not_mounted"),
                    true
                )
                return false
            }
            // A null identity leaves nothing for overrides to be keyed by, so the screen refuses
            // to open.
            val identity = CameraDistanceProfiles.identity(vehicle.pokemon)
            if (identity == null) {
                player.method_7353(
                    class_2561.method_43471("command.cobblemon_riders_call.camera.error.identity"),
                    true
                )
                return false
            }
            // Read again as a non-null local so the snapshot stores the exact level object that
            // currentVehicle later compares by reference.
            val level = client.field_1687 ?: return false
            client.method_1507(
                CameraDistanceSettingsScreen(
                    TargetSnapshot(
                        level = level,
                        vehicleUuid = vehicle.method_5667(),
                        pokemonUuid = vehicle.pokemon.uuid,
                        name = vehicle.method_5477() ?: class_2561.method_43470(vehicle.pokemon.species.name),
                        identity = identity
                    )
                )
            )
            return true
        }

        private const val PREFERRED_PANEL_WIDTH = 356
        private const val MINIMUM_PANEL_WIDTH = 280

        private const val PANEL_HEIGHT = 224
        private const val COMPACT_PANEL_HEIGHT = 176
        private const val ULTRA_COMPACT_PANEL_HEIGHT = 104
        private const val ULTRA_COMPACT_WIDTH = 180
        private const val CONTENT_MARGIN = 14
        private const val SCREEN_MARGIN = 8
        private const val PREVIEW_PRIORITY_MAX_HEIGHT = 280
        private const val BUTTON_HEIGHT = 20
        /**
         * The span of the multiplier in hundredths, shared by normalized and the slider's reverse
         * conversion.
         */
        private const val MULTIPLIER_RANGE = CameraDistanceMultiplier.MAX_HUNDREDTHS - CameraDistanceMultiplier.MIN_HUNDREDTHS

        /**
         * Colours are ARGB. Literals whose top byte is 0x80 or higher are Long in Kotlin, hence
         * .toInt(), which keeps the bit pattern as a negative Int.
         */
        private const val BACKDROP_TOP = 0x00050A10
        private const val BACKDROP_BOTTOM = 0x18050A10
        private const val PANEL_SHADOW = 0x30000000
        private const val PANEL_BACKGROUND = 0x8C111923.toInt()
        private const val PANEL_BORDER = 0xA0324457.toInt()
        private const val ACCENT = 0xD059C7F2.toInt()
        private const val ACCENT_SOFT = 0x8034708A.toInt()
        private const val DIVIDER = 0x66273746
        private const val TEXT_PRIMARY = 0xFFF4F8FB.toInt()
        private const val TEXT_MUTED = 0xFFB7C4CE.toInt()
        private const val TEXT_DIM = 0xFF788995.toInt()
        private const val ACCENT_TEXT = 0xFF83D9FA.toInt()
        private const val SUCCESS = 0xFF8FE6AD.toInt()
        private const val WARNING = 0xFFFFD479.toInt()
        private const val ERROR = 0xFFFF8E8E.toInt()

        /**
         * Clamps first, then maps MIN to 0.0 and MAX to 1.0, so out-of-range input always gives a
         * valid slider position.
         */
        private fun normalized(hundredths: Int): Double {
            val clamped = hundredths.coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
            return (clamped - CameraDistanceMultiplier.MIN_HUNDREDTHS).toDouble() / MULTIPLIER_RANGE
        }
    }
}
