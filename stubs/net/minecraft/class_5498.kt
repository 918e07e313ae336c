// Stand-in for Minecraft's Perspective (intermediary class_5498): first person, third person behind, third person in front.
package net.minecraft

enum class class_5498 {
    /** FIRST_PERSON. */
    field_26664,
    /** THIRD_PERSON_BACK. */
    field_26665,
    /** THIRD_PERSON_FRONT. */
    field_26666;

    /** isFirstPerson. */
    fun method_31034(): Boolean = this == field_26664

    /** Host: the perspective the toggle key moves to (first, back, front, then first again). */
    fun next(): class_5498 = entries[(ordinal + 1) % entries.size]

    /** Host: readable name. */
    val displayName: String
        get() = when (this) {
            field_26664 -> "FIRST_PERSON"
            field_26665 -> "THIRD_PERSON_BACK"
            field_26666 -> "THIRD_PERSON_FRONT"
        }
}
