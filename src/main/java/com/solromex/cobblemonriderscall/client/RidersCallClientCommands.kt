/*
 * Registers client-side commands under "riderscall camera" that show, set, step, reset and list
 * the camera-distance multipliers saved for the Pokémon the player is riding, keyed by its form or
 * by its exact appearance. Most handlers first find the ridden target through mountedTarget, then
 * read or write overrides through RidersCallClientConfigManager. After a write, the effective
 * multiplier is resolved again and pushed to CinematicCameraController.refreshCurrentMountTarget,
 * and the reply reports whether the new distance is visible now. Handlers return 1 on success and
 * 0 on failure, and init must run before the registration event fires for the commands to exist.
 */
package com.solromex.cobblemonriderscall.client

import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.solromex.cobblemonriderscall.config.CameraAspectKey
import com.solromex.cobblemonriderscall.config.CameraDistanceMultiplier
import com.solromex.cobblemonriderscall.config.CameraDistanceOverrides
import com.solromex.cobblemonriderscall.config.CameraDistanceProfiles
import com.solromex.cobblemonriderscall.config.CameraFormKey
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigManager
import com.solromex.cobblemonriderscall.config.RidersCallClientConfigUpdateResult
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.context.CommandContext
import dev.architectury.event.events.client.ClientCommandRegistrationEvent
import dev.architectury.event.events.client.ClientCommandRegistrationEvent.ClientCommandSourceStack
import net.minecraft.class_2561
import net.minecraft.class_310

/**
 * Stateless apart from the one-time registration flag, so every command reads the current config
 * afresh instead of caching overrides.
 */
object RidersCallClientCommands {
    /**
     * The same name is used to declare the argument and to read it back in setMultiplier, so the
     * two must stay equal.
     */
    private const val MULTIPLIER_ARGUMENT = "multiplier"
    /**
     * Limits only the rows printed by list; the header still reports the full count and a trailing
     * line counts the rest.
     */
    private const val MAX_LISTED_OVERRIDES = 20

    // Non-negative decimal with at most two fractional digits.
    private val multiplierPattern = Regex("^(?:0|[1-9][0-9]*)(?:\\.[0-9]{1,2})?$")

    /**
     * Guards init so that the registration listener is added only once.
     */
    private var initialized = false

    /**
     * The synchronized check-and-set keeps repeated or concurrent calls from adding a second
     * listener.
     */
    @Synchronized
    fun init() {
        if (initialized) return
        initialized = true
        ClientCommandRegistrationEvent.EVENT.register { dispatcher, _ ->
            register(dispatcher)
        }
    }

    private fun register(
        dispatcher: CommandDispatcher<ClientCommandSourceStack>
    ) {
        // Bare "camera" and "get" both show the current value; "set" and "set-exact" differ only
        // in the scope they save to; "farther" and "closer" step the value by one hundredth.
        // StringArgumentType.word() accepts any single token, so the numeric format is checked
        // later in parseMultiplier.
        val camera =
            ClientCommandRegistrationEvent.literal("camera")
                .executes(::showCurrent)
                .then(ClientCommandRegistrationEvent.literal("get").executes(::showCurrent))
                .then(
                    ClientCommandRegistrationEvent.literal("set")
                        .then(
                            ClientCommandRegistrationEvent
                                .argument(MULTIPLIER_ARGUMENT, StringArgumentType.word())
                                .executes { context -> setMultiplier(context, exactAppearance = false) }
                        )
                )
                .then(
                    ClientCommandRegistrationEvent.literal("set-exact")
                        .then(
                            ClientCommandRegistrationEvent
                                .argument(MULTIPLIER_ARGUMENT, StringArgumentType.word())
                                .executes { context -> setMultiplier(context, exactAppearance = true) }
                        )
                )
                .then(
                    ClientCommandRegistrationEvent.literal("farther")
                        .executes { context -> adjustMultiplier(context, 1) }
                )
                .then(
                    ClientCommandRegistrationEvent.literal("closer")
                        .executes { context -> adjustMultiplier(context, -1) }
                )
                .then(ClientCommandRegistrationEvent.literal("reset").executes(::resetCurrent))
                .then(ClientCommandRegistrationEvent.literal("list").executes(::listOverrides))

        // Running "riderscall" alone prints the usage text; every real action sits under the
        // camera subtree attached here.
        dispatcher.register(
            ClientCommandRegistrationEvent.literal("riderscall")
                .executes { context ->
                    sendSuccess(context, class_2561.method_43471("command.cobblemon_riders_call.camera.usage"))
                }
                .then(camera)
        )
    }

    /**
     * Reports the multiplier now in effect for the ridden Pokémon and which scope supplies it;
     * returns 0 without further output when mountedTarget has already sent a failure.
     */
    private fun showCurrent(context: CommandContext<ClientCommandSourceStack>): Int {
        val target = mountedTarget(context) ?: return 0
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        val multiplier = overrides.resolve(target.formKey, target.aspectKey)
        // resolveScope applies its own precedence to say where the value shown comes from: exact
        // appearance, then form, else automatic.
        val scope = resolveScope(overrides, target)

        return sendSuccess(
            context,
            class_2561.method_43469(
                "command.cobblemon_riders_call.camera.current",
                target.name,
                multiplier.display,
                scopeComponent(scope)
            )
        )
    }

    /**
     * Saves a typed multiplier as either a form or an exact-appearance override, then hands the
     * result to finishUpdate for the reply and camera refresh.
     */
    private fun setMultiplier(
        context: CommandContext<ClientCommandSourceStack>,
        exactAppearance: Boolean
    ): Int {
        val target = mountedTarget(context) ?: return 0
        val rawMultiplier = StringArgumentType.getString(context, MULTIPLIER_ARGUMENT)
        // A malformed value ends the command with 0 before any config is written.
        val multiplier = parseMultiplier(rawMultiplier)
            ?: return sendFailure(
                context,
                class_2561.method_43471("command.cobblemon_riders_call.camera.error.invalid_multiplier")
            )

        val update = if (exactAppearance) {
            RidersCallClientConfigManager.setExactAspectOverride(target.aspectKey, multiplier)
        } else {
            RidersCallClientConfigManager.setFormOverride(target.formKey, multiplier)
        }
        // Passed on so finishUpdate can warn when a form value was saved but an existing exact
        // override still wins.
        val requestedScope = if (exactAppearance) OverrideScope.EXACT else OverrideScope.FORM
        return finishUpdate(
            context = context,
            target = target,
            update = update,
            action = class_2561.method_43469(
                "command.cobblemon_riders_call.camera.saved.set",
                scopeComponent(requestedScope),
                multiplier.display
            ),
            requestedScope = requestedScope
        )
    }

    /**
     * Steps the effective multiplier by deltaHundredths, for example 1.50 is 150 hundredths and
     * "farther" gives 151, shown as 1.51.
     */
    private fun adjustMultiplier(
        context: CommandContext<ClientCommandSourceStack>,
        deltaHundredths: Int
    ): Int {
        val target = mountedTarget(context) ?: return 0
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        val current = overrides.resolve(target.formKey, target.aspectKey)
        // Clamped to the allowed range, so a step past either bound leaves the value equal to the
        // current one.
        val nextHundredths = (current.hundredths + deltaHundredths).coerceIn(CameraDistanceMultiplier.MIN_HUNDREDTHS, CameraDistanceMultiplier.MAX_HUNDREDTHS)
        // An unchanged value means the bound was already reached; the bound is reported and
        // nothing is saved. The sign of the delta picks the maximum or minimum message.
        if (nextHundredths == current.hundredths) {
            return sendSuccess(
                context,
                class_2561.method_43469(
                    if (deltaHundredths > 0) {
                        "command.cobblemon_riders_call.camera.boundary.maximum"
                    } else {
                        "command.cobblemon_riders_call.camera.boundary.minimum"
                    },
                    current.display
                )
            )
        }

        val next = CameraDistanceMultiplier.ofHundredths(nextHundredths)
        // The stepped value is written back to the exact scope only if an exact override exists;
        // otherwise it becomes a form override, so stepping an automatic value creates a new form
        // override.
        val scope = if (target.aspectKey in overrides.exactAspectOverrides) {
            OverrideScope.EXACT
        } else {
            OverrideScope.FORM
        }
        val update = when (scope) {
            OverrideScope.EXACT -> {
                RidersCallClientConfigManager.setExactAspectOverride(target.aspectKey, next)
            }
            // AUTOMATIC is listed because the when must be exhaustive; the scope chosen above is
            // only ever EXACT or FORM.
            OverrideScope.FORM, OverrideScope.AUTOMATIC -> {
                RidersCallClientConfigManager.setFormOverride(target.formKey, next)
            }
        }
        return finishUpdate(
            context = context,
            target = target,
            update = update,
            action = class_2561.method_43469(
                "command.cobblemon_riders_call.camera.saved.adjust",
                scopeComponent(scope),
                class_2561.method_43471(
                    if (deltaHundredths > 0) {
                        "command.cobblemon_riders_call.camera.direction.farther"
                    } else {
                        "command.cobblemon_riders_call.camera.direction.closer"
                    }
                ),
                next.display
            ),
            requestedScope = scope
        )
    }

    /**
     * Removes both the form and the exact override for the ridden Pokémon in one call, so the
     * automatic value applies afterwards.
     */
    private fun resetCurrent(context: CommandContext<ClientCommandSourceStack>): Int {
        val target = mountedTarget(context) ?: return 0
        val before = RidersCallClientConfigManager.current().cameraDistanceOverrides
        val hadFormOverride = target.formKey in before.formOverrides
        val hadExactOverride = target.aspectKey in before.exactAspectOverrides
        // With nothing saved for either key, the command succeeds without writing the config or
        // touching the camera.
        if (!hadFormOverride && !hadExactOverride) {
            return sendSuccess(
                context,
                class_2561.method_43469("command.cobblemon_riders_call.camera.reset.none", target.name)
            )
        }

        val update = RidersCallClientConfigManager.removeOverrides(target.formKey, target.aspectKey)
        // A failed save is reported and the camera is left unrefreshed.
        if (!update.success) return updateFailure(context, update)

        // Resolved again after removal so that the camera receives the value now in effect rather
        // than the removed one.
        val effective = RidersCallClientConfigManager.resolve(target.formKey, target.aspectKey)
        val refresh = CinematicCameraController.refreshCurrentMountTarget(class_310.method_1551(), effective.hundredths)
        return sendSuccess(
            context,
            class_2561.method_43473()
                .method_10852(class_2561.method_43469("command.cobblemon_riders_call.camera.reset.saved", target.name))
                .method_10852(previewMessage(refresh.visibleNow))
        )
    }

    /**
     * Lists every saved override; unlike the other handlers it does not need the player to be
     * riding anything.
     */
    private fun listOverrides(context: CommandContext<ClientCommandSourceStack>): Int {
        val overrides = RidersCallClientConfigManager.current().cameraDistanceOverrides
        // Form rows read "species / form [aspects]" and exact rows read "species [aspects]". The
        // list is then ordered by scope sortOrder, so all form rows come first, and by identity
        // text within each scope.
        val entries = buildList {
            overrides.formOverrides.forEach { (key, multiplier) ->
                add(
                    ListedOverride(
                        scope = OverrideScope.FORM,
                        identity = buildString {
                            append(key.speciesId)
                            append(" / ")
                            append(key.formName)
                            // The bracket is omitted when the form has no aspects, giving just
                            // "species / form".
                            if (key.formAspects.isNotEmpty()) {
                                append(" ")
                                append(key.formAspects.joinToString(prefix = "[", postfix = "]"))
                            }
                        },
                        multiplier = multiplier
                    )
                )
            }
            overrides.exactAspectOverrides.forEach { (key, multiplier) ->
                add(
                    ListedOverride(
                        scope = OverrideScope.EXACT,
                        identity = buildString {
                            append(key.speciesId)
                            append(" ")
                            append(key.aspects.joinToString(prefix = "[", postfix = "]"))
                        },
                        multiplier = multiplier
                    )
                )
            }
        }.sortedWith(compareBy({ it.scope.sortOrder }, { it.identity }))

        if (entries.isEmpty()) {
            return sendSuccess(context, class_2561.method_43471("command.cobblemon_riders_call.camera.list.empty"))
        }

        // The header always shows the total count and the cap, even when every entry fits.
        sendSuccess(
            context,
            class_2561.method_43469(
                "command.cobblemon_riders_call.camera.list.header",
                entries.size,
                MAX_LISTED_OVERRIDES
            )
        )
        // Rows are numbered from 1 and only the first MAX_LISTED_OVERRIDES of the sorted list are
        // printed.
        entries.take(MAX_LISTED_OVERRIDES).forEachIndexed { index, entry ->
            sendSuccess(
                context,
                class_2561.method_43469(
                    "command.cobblemon_riders_call.camera.list.entry",
                    index + 1,
                    scopeComponent(entry.scope),
                    entry.identity,
                    entry.multiplier.display
                )
            )
        }
        // For example 25 entries print 20 rows followed by a line saying 5 remain.
        if (entries.size > MAX_LISTED_OVERRIDES) {
            sendSuccess(
                context,
                class_2561.method_43469(
                    "command.cobblemon_riders_call.camera.list.remaining",
                    entries.size - MAX_LISTED_OVERRIDES
                )
            )
        }
        // Returns 1 however many lines were sent, since listing cannot fail once the config is
        // read.
        return 1
    }

    /**
     * Shared tail of set and adjust: reports a failed save, or refreshes the camera with the newly
     * effective value and builds one combined reply.
     */
    private fun finishUpdate(
        context: CommandContext<ClientCommandSourceStack>,
        target: MountedTarget,
        update: RidersCallClientConfigUpdateResult,
        action: class_2561,
        requestedScope: OverrideScope
    ): Int {
        if (!update.success) return updateFailure(context, update)

        val effective = RidersCallClientConfigManager.resolve(target.formKey, target.aspectKey)
        // The scope is taken from the config returned by the update, so it reflects the state just
        // saved.
        val effectiveScope = resolveScope(update.config.cameraDistanceOverrides, target)
        val refresh = CinematicCameraController.refreshCurrentMountTarget(class_310.method_1551(), effective.hundredths)
        val message = class_2561.method_43473().method_10852(action)

        // The saved value already equalled the request, so a suffix notes that nothing changed.
        if (!update.changed) {
            message.method_10852(class_2561.method_43471("command.cobblemon_riders_call.camera.saved.unchanged_suffix"))
        }
        // Saving a form value while an exact override exists leaves the exact one in force, e.g.
        // setting the form to 2.00 while the exact override is 1.20 keeps 1.20; the suffix shows
        // that effective value.
        if (requestedScope == OverrideScope.FORM && effectiveScope == OverrideScope.EXACT) {
            message.method_10852(
                class_2561.method_43469(
                    "command.cobblemon_riders_call.camera.saved.masked_suffix",
                    effective.display
                )
            )
        }
        // The preview suffix is appended last and depends on whether the refresh made the new
        // distance visible now.
        message.method_10852(previewMessage(refresh.visibleNow))
        return sendSuccess(context, message)
    }

    /**
     * Builds the target for every per-Pokémon command and sends its own failure message, so
     * callers just return 0 on null.
     */
    private fun mountedTarget(context: CommandContext<ClientCommandSourceStack>): MountedTarget? {
        val player = context.source.`arch$getPlayer`()
        val pokemonEntity = player.method_5854() as? PokemonEntity
        // Fails unless method_5854 yields a PokemonEntity whose method_5642 is this very player.
        if (pokemonEntity == null || pokemonEntity.method_5642() != player) {
            sendFailure(
                context,
                class_2561.method_43471("command.cobblemon_riders_call.camera.error.not_mounted")
            )
            return null
        }

        val pokemon = pokemonEntity.pokemon
        // A Pokémon without a camera identity has no keys to store overrides under, so it gets a
        // separate failure message.
        val identity = CameraDistanceProfiles.identity(pokemon)
        if (identity == null) {
            sendFailure(
                context,
                class_2561.method_43471("command.cobblemon_riders_call.camera.error.identity")
            )
            return null
        }

        return MountedTarget(
            name = pokemonEntity.method_5477() ?: class_2561.method_43470(pokemon.species.name),
            formKey = identity.formKey,
            aspectKey = identity.appearanceKey
        )
    }

    /**
     * The regex runs first and the parse result is returned as is; a null from either step makes
     * setMultiplier send the invalid_multiplier failure.
     */
    private fun parseMultiplier(raw: String): CameraDistanceMultiplier? {
        if (!multiplierPattern.matches(raw)) return null
        return CameraDistanceMultiplier.parse(raw)
    }

    /**
     * An exact-appearance override takes precedence over a form override; with neither present the
     * value is AUTOMATIC.
     */
    private fun resolveScope(
        overrides: CameraDistanceOverrides,
        target: MountedTarget
    ): OverrideScope = when {
        target.aspectKey in overrides.exactAspectOverrides -> OverrideScope.EXACT
        target.formKey in overrides.formOverrides -> OverrideScope.FORM
        else -> OverrideScope.AUTOMATIC
    }

    /**
     * Turns a failed update into a failure reply that carries the detail when one is available,
     * otherwise a generic message.
     */
    private fun updateFailure(
        context: CommandContext<ClientCommandSourceStack>,
        update: RidersCallClientConfigUpdateResult
    ): Int {
        val detail = safeUpdateMessage(update)
        return sendFailure(
            context,
            if (detail == null) {
                class_2561.method_43471("command.cobblemon_riders_call.camera.error.save_failed_unknown")
            } else {
                class_2561.method_43469("command.cobblemon_riders_call.camera.error.save_failed", detail)
            }
        )
    }

    /**
     * Keeps only the first line of the message, cut to 240 characters; an empty or blank result
     * becomes null, which selects the unknown-failure text.
     */
    private fun safeUpdateMessage(update: RidersCallClientConfigUpdateResult): String? {
        val firstLine = update.message.lineSequence().firstOrNull()?.take(240)
        return firstLine?.takeIf(String::isNotBlank)
    }

    /**
     * True selects the suffix saying the distance is already shown, false the one saying it
     * applies later.
     */
    private fun previewMessage(previewed: Boolean): class_2561 =
        if (previewed) {
            class_2561.method_43471("command.cobblemon_riders_call.camera.preview.active_suffix")
        } else {
            class_2561.method_43471("command.cobblemon_riders_call.camera.preview.deferred_suffix")
        }

    private fun scopeComponent(scope: OverrideScope): class_2561 =
        class_2561.method_43471(scope.translationKey)

    /**
     * Returns 1 so handlers can return the call directly as a successful command result.
     */
    private fun sendSuccess(context: CommandContext<ClientCommandSourceStack>, message: class_2561): Int {
        context.source.`arch$sendSuccess`({ message }, false)
        return 1
    }

    /**
     * Returns 0 so handlers can return the call directly as a failed command result.
     */
    private fun sendFailure(context: CommandContext<ClientCommandSourceStack>, message: class_2561): Int {
        context.source.`arch$sendFailure`(message)
        return 0
    }

    /**
     * Snapshot of the ridden Pokémon taken once per command: its display name plus the two keys
     * used to read and write overrides.
     */
    private data class MountedTarget(
        val name: class_2561,
        val formKey: CameraFormKey,
        val aspectKey: CameraAspectKey
    )

    /**
     * One printable row of the list command, with the sort keys and the displayed multiplier.
     */
    private data class ListedOverride(
        val scope: OverrideScope,
        val identity: String,
        val multiplier: CameraDistanceMultiplier
    )

    /**
     * sortOrder only orders list rows; AUTOMATIC never labels a stored override and comes only
     * from resolveScope or as the unreached branch in adjustMultiplier.
     */
    private enum class OverrideScope(val translationKey: String, val sortOrder: Int) {
        FORM("command.cobblemon_riders_call.camera.scope.form", 0),
        EXACT("command.cobblemon_riders_call.camera.scope.appearance", 1),
        AUTOMATIC("command.cobblemon_riders_call.camera.scope.automatic", 2)
    }
}
