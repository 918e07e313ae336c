// Stand-in for Minecraft's DynamicRegistryManager (intermediary class_5455) and its Immutable view (class_6890).
package net.minecraft

interface class_5455 {
    interface class_6890 : class_5455
}
