package com.solromex.cobblemonriderscall.example

import com.cobblemon.mod.common.client.CobblemonClient
import com.cobblemon.mod.common.client.MountedCameraTypeHandler
import com.cobblemon.mod.common.client.entity.PokemonClientDelegate
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.util.party
import com.google.gson.JsonParser
import com.solromex.cobblemonriderscall.neoforge.CobblemonRidersCallNeoForge
import dev.architectury.event.events.common.LifecycleEvent
import dev.architectury.event.events.common.TickEvent
import dev.architectury.networking.NetworkManager
import dev.architectury.platform.Platform
import java.io.InputStreamReader
import java.nio.file.Path
import net.fabricmc.api.ClientModInitializer
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper
import net.minecraft.class_1297
import net.minecraft.class_2680
import net.minecraft.class_310
import net.minecraft.class_3218
import net.minecraft.class_3222
import net.minecraft.class_304
import net.minecraft.class_638
import net.minecraft.class_746
import net.minecraft.server.MinecraftServer
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment
import net.neoforged.neoforge.client.event.CalculateDetachedCameraDistanceEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent
import net.neoforged.neoforge.common.NeoForge
import thedarkcolour.kotlinforforge.neoforge.KotlinModLoadingContext

/**
 * The host's part, in one JVM as single-player has it: a server level with stone ground and one player on it, a
 * client with its own level and local player, and the game folder. It starts the mod as Fabric or NeoForge does and
 * runs the ticks, copying each server entity to its client copy as the game's entity tracking does.
 */
class StandInGame(gameFolder: Path) {
    val server = MinecraftServer()
    val level = class_3218(server)
    val player = class_3222(level, playerName = "Player")
    val clientLevel = class_638()
    val clientPlayer = class_746(clientLevel)
    val client: class_310

    init {
        Platform.gameFolder = gameFolder
        level.setBlocks(-16, 63, -16, 16, 63, 16, class_2680.STONE)
        player.method_5814(0.5, 64.0, 0.5)
        level.addEntity(player)
        // The client player takes the server player's id and uuid. copyToClient looks up copies by
        // that id, so the player pairs with its copy instead of getting a second one.
        clientPlayer.method_5838(player.method_5628())
        clientPlayer.method_5826(player.method_5667())
        clientLevel.addEntity(clientPlayer)
        client = class_310.create(clientLevel, clientPlayer)
        NetworkManager.localServerPlayer = player
        // A first copy before any tick, so the client party and entities match the server from the
        // start.
        copyToClient()
    }

    /**
     * Creates the `main` and `client` entry classes that fabric.mod.json names and initialises them, once per
     * process as the loader does; a later game in the same process finds the mod started.
     */
    fun startFabric() {
        // A second Fabric start returns here, and a start through NeoForge after Fabric throws in
        // firstStart.
        if (!firstStart("fabric")) return
        // fabric.mod.json must be on the classpath; without it this fails with a
        // NullPointerException.
        val modJson = javaClass.classLoader.getResourceAsStream("fabric.mod.json")!!.use {
            JsonParser.parseReader(InputStreamReader(it)).asJsonObject
        }
        val entrypoints = modJson.getAsJsonObject("entrypoints")
        fun create(side: String) = entrypoints.getAsJsonArray(side).map {
            Class.forName(it.asString).getDeclaredConstructor().newInstance()
        }
        // `main` entry points run before `client` ones, as Fabric does, so client setup can use
        // what the common setup registered.
        create("main").forEach { (it as ModInitializer).onInitialize() }
        create("client").forEach { (it as ClientModInitializer).onInitializeClient() }
    }

    /**
     * Starts the mod as NeoForge does on the client dist, once per process: constructs the `@Mod` class, then posts
     * RegisterKeyMappingsEvent on the mod bus, whose keys join [neoForgeKeys].
     */
    fun startNeoForge() {
        if (!firstStart("neoforge")) return
        // Set before the @Mod class is constructed, so its constructor sees the client dist.
        FMLEnvironment.dist = Dist.CLIENT
        Platform.neoForge = true
        CobblemonRidersCallNeoForge()
        KotlinModLoadingContext.get().kEventBus.post(RegisterKeyMappingsEvent(neoForgeKeys))
    }

    /** The keys the mod registered with the loader it started through. */
    val modKeys: List<class_304> get() = if (loader == "neoforge") neoForgeKeys else KeyBindingHelper.keyBindings

    /**
     * NeoForge's third-person camera distance: the camera posts CalculateDetachedCameraDistanceEvent with vanilla's 4
     * (in the entity's scaled units; the stand-in entities have no scale, so 1) and uses the distance that comes back.
     */
    fun neoForgeCameraDistance(): Float =
        NeoForge.EVENT_BUS.post(CalculateDetachedCameraDistanceEvent(1.0f, 4.0f)).distance

    fun startServer() = LifecycleEvent.SERVER_BEFORE_START.invoker().stateChanged(server)

    fun stopServer() {
        // STOPPING is posted before STOPPED, in the order the game posts them.
        LifecycleEvent.SERVER_STOPPING.invoker().stateChanged(server)
        LifecycleEvent.SERVER_STOPPED.invoker().stateChanged(server)
    }

    /** One game tick: the server (its queued packets first), the entity copy, then the client. */
    fun tick() {
        // Payloads the client sent last tick are handled before this server tick.
        NetworkManager.runQueuedTasks(NetworkManager.Side.C2S)
        server.tick()
        // Call sessions advance in this post-tick. A test leaves it out to let a chase run out its
        // time.
        TickEvent.SERVER_POST.invoker().tick(server)
        // Copied before S2C payloads are handled, so payloads that name an entity find its client
        // copy already in the level.
        copyToClient()
        NetworkManager.runQueuedTasks(NetworkManager.Side.S2C)
        client.tick()
        // The client level ticks as the game's does (its time advances) unless single-player is paused.
        if (!client.method_1493()) clientLevel.tick()
        // Both loaders' end-of-tick hooks are posted, so the mod ticks under either loader.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client)
        NeoForge.EVENT_BUS.post(ClientTickEvent.Post())
        client.render(1.0f)
    }

    private fun copyToClient() {
        // All six slots are copied, empty ones included, so a cleared server slot also clears on
        // the client.
        for (slot in 0 until 6) CobblemonClient.storage.party[slot] = player.party()[slot]
        val serverEntities = level.allEntities()
        val copies = HashMap<class_1297, class_1297>()
        for (entity in serverEntities) {
            // Server entities that have no copy and are not Pokemon are skipped.
            val copy = clientLevel.method_8469(entity.method_5628()) ?: createCopy(entity) ?: continue
            copy.method_5814(entity.method_23317(), entity.method_23318(), entity.method_23321())
            copy.method_36456(entity.method_36454())
            copy.method_36457(entity.method_36455())
            copy.method_18799(entity.method_18798())
            copies[entity] = copy
        }
        // Run after every copy exists, so a vehicle is found whatever order the entities came in.
        for ((entity, copy) in copies) {
            val vehicle = entity.method_5854()?.let { copies[it] }
            val previous = copy.method_5854()
            if (previous === vehicle) continue
            // The copy leaves its old vehicle before mounting the new one. The mounted-camera
            // handler hears about it only for the local player on a Pokemon.
            copy.method_5848()
            if (copy === clientPlayer && previous is PokemonEntity) MountedCameraTypeHandler.handleDismount(copy, previous)
            if (vehicle != null) {
                copy.method_5873(vehicle, true)
                if (copy === clientPlayer && vehicle is PokemonEntity) MountedCameraTypeHandler.handleMount(copy, vehicle)
            }
        }
        // Copies whose server entity is gone are removed, except the client player.
        val tracked = serverEntities.map { it.method_5628() }.toSet()
        for (copy in clientLevel.allEntities()) {
            if (copy !== clientPlayer && copy.method_5628() !in tracked) {
                clientLevel.method_2945(copy.method_5628(), class_1297.class_5529.field_26999)
            }
        }
    }

    private fun createCopy(entity: class_1297): class_1297? {
        if (entity !is PokemonEntity) return null
        val copy = PokemonEntity(clientLevel, entity.pokemon)
        // The copy gets a client delegate, since it lives in the client level.
        copy.delegate = PokemonClientDelegate()
        copy.method_5838(entity.method_5628())
        copy.method_5826(entity.method_5667())
        copy.method_5814(entity.method_23317(), entity.method_23318(), entity.method_23321())
        clientLevel.addEntity(copy)
        return copy
    }

    companion object {
        /** The loader the mod started through in this process ("fabric" or "neoforge"), null before. */
        var loader: String? = null
            private set
        private val neoForgeKeys = mutableListOf<class_304>()

        /** True for the first start in this process; a start through the other loader afterwards is an error. */
        private fun firstStart(name: String): Boolean {
            // Starting through the other loader throws an IllegalStateException.
            check(loader == null || loader == name) { "The mod already started through $loader in this process" }
            // Records the loader every time, but returns true only on the first start.
            return (loader == null).also { loader = name }
        }
    }
}
