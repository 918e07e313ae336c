// Stand-in for Minecraft's Text (intermediary class_2561): literal or translatable content plus appended siblings; prints through the mod's lang file.
package net.minecraft

import com.google.gson.JsonParser
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

interface class_2561 {
    /** Translation key, or null for literal text. */
    val key: String?

    /** The printed text: own content, then the siblings. */
    val string: String

    companion object {
        @JvmStatic
        fun method_43469(key: String, vararg args: Any?): class_5250 = class_5250(key = key, args = args.toList())

        @JvmStatic
        fun method_43471(key: String): class_5250 = class_5250(key = key, args = emptyList())

        @JvmStatic
        fun method_43470(text: String): class_5250 = class_5250(literal = text)

        @JvmStatic
        fun method_43473(): class_5250 = class_5250(literal = "")

        /** Mojang name of translatable, for the NeoForge files (`Component.translatable`). */
        @JvmStatic
        fun translatable(key: String, vararg args: Any?): class_5250 = method_43469(key, *args)

        private const val LANG_PATH = "assets/cobblemon_riders_call/lang/en_us.json"

        /** Translations read from every `assets/cobblemon_riders_call/lang/en_us.json` on the classpath. */
        val translations: Map<String, String> by lazy {
            val result = LinkedHashMap<String, String>()
            val loader = Thread.currentThread().contextClassLoader ?: class_2561::class.java.classLoader
            for (url in loader.getResources(LANG_PATH)) {
                url.openStream().use { stream ->
                    val root = JsonParser.parseReader(InputStreamReader(stream, StandardCharsets.UTF_8)).asJsonObject
                    for ((name, value) in root.entrySet()) if (value.isJsonPrimitive) result[name] = value.asString
                }
            }
            result
        }

        /** Prints a key with its arguments: `%s` takes the next argument, `%N$s` the N-th, `%%` is a percent sign. */
        fun format(key: String, args: List<Any?>): String {
            val pattern = translations[key] ?: return key
            val out = StringBuilder()
            var next = 0
            var i = 0
            while (i < pattern.length) {
                val c = pattern[i]
                if (c != '%' || i + 1 >= pattern.length) {
                    out.append(c); i++; continue
                }
                val rest = pattern.substring(i + 1)
                // Only %s, %N$s and %% are read. Minecraft's language loader also turns %d and %f
                // into %s, but this stub prints them as written.
                when {
                    rest.startsWith("%") -> { out.append('%'); i += 2 }
                    rest.startsWith("s") -> { out.append(render(args.getOrNull(next++))); i += 2 }
                    else -> {
                        val match = Regex("^(\\d+)[$]s").find(rest)
                        if (match != null) {
                            out.append(render(args.getOrNull(match.groupValues[1].toInt() - 1)))
                            i += 1 + match.value.length
                        } else {
                            out.append(c); i++
                        }
                    }
                }
            }
            return out.toString()
        }

        private fun render(arg: Any?): String = when (arg) {
            null -> ""
            is class_2561 -> arg.string
            else -> arg.toString()
        }
    }
}
