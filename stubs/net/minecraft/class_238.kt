// Stand-in for Minecraft's Box (intermediary class_238): an axis-aligned box given by its min and max corners.
package net.minecraft

import kotlin.math.max
import kotlin.math.min

open class class_238(x1: Double, y1: Double, z1: Double, x2: Double, y2: Double, z2: Double) {
    @JvmField val field_1323: Double = min(x1, x2)
    @JvmField val field_1322: Double = min(y1, y2)
    @JvmField val field_1321: Double = min(z1, z2)
    @JvmField val field_1320: Double = max(x1, x2)
    @JvmField val field_1325: Double = max(y1, y2)
    @JvmField val field_1324: Double = max(z1, z2)

    /** Offset by a vector. */
    fun method_997(offset: class_243): class_238 = method_989(offset.field_1352, offset.field_1351, offset.field_1350)

    /** Offset by x, y, z. */
    fun method_989(x: Double, y: Double, z: Double): class_238 =
        class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 + x, field_1325 + y, field_1324 + z)

    /** Centre. */
    fun method_1005(): class_243 =
        class_243((field_1323 + field_1320) / 2.0, (field_1322 + field_1325) / 2.0, (field_1321 + field_1324) / 2.0)

    fun method_17939(): Double = field_1320 - field_1323
    fun method_17940(): Double = field_1325 - field_1322
    fun method_17941(): Double = field_1324 - field_1321

    /** True when the two boxes overlap with a volume (touching faces do not count). */
    fun method_994(other: class_238): Boolean =
        field_1323 < other.field_1320 && field_1320 > other.field_1323 &&
            field_1322 < other.field_1325 && field_1325 > other.field_1322 &&
            field_1321 < other.field_1324 && field_1324 > other.field_1321

    /** The smallest box holding both. */
    fun method_991(other: class_238): class_238 = class_238(
        min(field_1323, other.field_1323), min(field_1322, other.field_1322), min(field_1321, other.field_1321),
        max(field_1320, other.field_1320), max(field_1325, other.field_1325), max(field_1324, other.field_1324),
    )

    /** Grows the box along the vector's direction (stretch). */
    fun method_18804(vector: class_243): class_238 {
        val x = vector.field_1352
        val y = vector.field_1351
        val z = vector.field_1350
        return class_238(
            if (x < 0) field_1323 + x else field_1323, if (y < 0) field_1322 + y else field_1322, if (z < 0) field_1321 + z else field_1321,
            if (x > 0) field_1320 + x else field_1320, if (y > 0) field_1325 + y else field_1325, if (z > 0) field_1324 + z else field_1324,
        )
    }

    /** Shrinks every side by the amounts given (contract). */
    fun method_1002(x: Double, y: Double, z: Double): class_238 =
        class_238(field_1323 + x, field_1322 + y, field_1321 + z, field_1320 - x, field_1325 - y, field_1324 - z)

    override fun equals(other: Any?): Boolean = other is class_238 &&
        field_1323.compareTo(other.field_1323) == 0 && field_1322.compareTo(other.field_1322) == 0 &&
        field_1321.compareTo(other.field_1321) == 0 && field_1320.compareTo(other.field_1320) == 0 &&
        field_1325.compareTo(other.field_1325) == 0 && field_1324.compareTo(other.field_1324) == 0
    /**
     * Hashes use List.hashCode of the six doubles, so the values differ from Minecraft's Box hash.
     * Equal boxes still hash alike.
     */
    override fun hashCode(): Int = listOf(field_1323, field_1322, field_1321, field_1320, field_1325, field_1324).hashCode()
    override fun toString(): String = "Box[($field_1323, $field_1322, $field_1321) -> ($field_1320, $field_1325, $field_1324)]"
}
