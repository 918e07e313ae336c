// Stand-in for Minecraft's ScreenTexts (intermediary class_5244): shared button texts. The game's own lang file
// is not here, so DONE is its English text.
package net.minecraft

object class_5244 {
    @JvmField val field_24334: class_2561 = class_2561.method_43470("Done")
}
