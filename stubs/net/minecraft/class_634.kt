// Stand-in for Minecraft's ClientPlayNetworkHandler (intermediary class_634): one object per connection; the mod only compares identities.
package net.minecraft

open class class_634
