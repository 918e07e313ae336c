// Stand-in for NeoForge FML's @Mod (net.neoforged.fml.common.Mod): marks a mod's entry class with its mod id.
package net.neoforged.fml.common

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Mod(val value: String)
