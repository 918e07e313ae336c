// Stand-in for Architectury's ClientCommandRegistrationEvent (dev.architectury.event.events.client): client-side command registration.
package dev.architectury.event.events.client

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import dev.architectury.event.Event
import java.util.function.Supplier
import net.minecraft.class_2561
import net.minecraft.class_310
import net.minecraft.class_746

/**
 * Host: `val d = CommandDispatcher<ClientCommandSourceStack>()`,
 * `ClientCommandRegistrationEvent.EVENT.invoker().register(d, null)`, then
 * `d.execute("riderscall camera get", ClientCommandSourceStack())`.
 * The second parameter stands for the command build context (class_7157), which no caller reads.
 */
fun interface ClientCommandRegistrationEvent {
    fun register(dispatcher: CommandDispatcher<ClientCommandSourceStack>, context: Any?)

    companion object {
        @JvmField
        val EVENT: Event<ClientCommandRegistrationEvent> = Event(ClientCommandRegistrationEvent::class.java)

        @JvmStatic
        fun literal(name: String): LiteralArgumentBuilder<ClientCommandSourceStack> =
            LiteralArgumentBuilder.literal(name)

        @JvmStatic
        fun <T> argument(name: String, type: ArgumentType<T>): RequiredArgumentBuilder<ClientCommandSourceStack, T> =
            RequiredArgumentBuilder.argument(name, type)
    }

    /** The client command source: feedback and errors go to the client player's chat. */
    open class ClientCommandSourceStack {
        /** The client player; the host runs client commands only while one is in a world. */
        fun `arch$getPlayer`(): class_746 =
            checkNotNull(class_310.method_1551().field_1724) { "No client player to run the command as" }

        fun `arch$sendSuccess`(message: Supplier<class_2561>, broadcastToOps: Boolean) {
            class_310.method_1551().field_1724?.method_7353(message.get(), false)
        }

        fun `arch$sendFailure`(message: class_2561) {
            // The message is sent as given; the real client source shows failures in red.
            class_310.method_1551().field_1724?.method_7353(message, false)
        }
    }
}
