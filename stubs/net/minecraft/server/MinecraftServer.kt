// Stand-in for Minecraft's MinecraftServer: its levels (each class_3218 registers itself), players, registries, and tasks run at its next tick.
package net.minecraft.server

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import net.minecraft.class_1937
import net.minecraft.class_3218
import net.minecraft.class_3324
import net.minecraft.class_5321
import net.minecraft.class_5455

open class MinecraftServer : Executor {
    private val levels = LinkedHashMap<class_5321<class_1937>, class_3218>()
    private val playerManager = class_3324(this)
    private val registryManager = object : class_5455.class_6890 {}
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    fun method_3738(): Iterable<class_3218> = levels.values.toList()
    fun method_3847(key: class_5321<class_1937>): class_3218? = levels[key]
    fun method_3760(): class_3324 = playerManager
    fun method_30611(): class_5455.class_6890 = registryManager

    /** Queues the task for the server thread; it runs at the start of the next tick. */
    override fun execute(command: Runnable) {
        tasks.add(command)
    }

    /** Host: registers a level under its key (done by the class_3218 constructor). */
    fun addLevel(level: class_3218) {
        levels[level.method_27983()] = level
    }

    /** Host: runs the tasks queued so far (tasks they queue wait for the next call). */
    fun runTasks() {
        repeat(tasks.size) { tasks.poll()?.run() }
    }

    /** Host: one server tick; queued tasks run, then every level ticks. */
    open fun tick() {
        runTasks()
        for (level in levels.values.toList()) level.tick()
    }
}
