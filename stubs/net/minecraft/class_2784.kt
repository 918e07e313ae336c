// Stand-in for Minecraft's WorldBorder (intermediary class_2784): a square around a centre.
package net.minecraft

class class_2784 {
    var centerX: Double = 0.0
    var centerZ: Double = 0.0
    var size: Double = 5.9999968E7

    fun method_11966(box: class_238): Boolean {
        val half = size / 2.0
        return box.field_1320 > centerX - half && box.field_1323 < centerX + half &&
            box.field_1324 > centerZ - half && box.field_1321 < centerZ + half
    }
}
