// Stand-in for Architectury's Env (dev.architectury.utils.Env): which side the game runs as.
package dev.architectury.utils

enum class Env { CLIENT, SERVER }
