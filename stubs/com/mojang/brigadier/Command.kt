// Stand-in for Brigadier's Command (com.mojang.brigadier.Command): what a command node runs; returns its result count.
package com.mojang.brigadier

import com.mojang.brigadier.context.CommandContext

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}
