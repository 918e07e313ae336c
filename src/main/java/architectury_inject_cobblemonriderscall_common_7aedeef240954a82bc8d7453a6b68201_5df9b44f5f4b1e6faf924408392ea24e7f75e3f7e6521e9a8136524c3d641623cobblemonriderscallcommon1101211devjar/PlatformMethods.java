/*
 * Answers every request for the current platform target with the constant fabric; it has no state
 * and no branching.
 */
package architectury_inject_cobblemonriderscall_common_7aedeef240954a82bc8d7453a6b68201_5df9b44f5f4b1e6faf924408392ea24e7f75e3f7e6521e9a8136524c3d641623cobblemonriderscallcommon1101211devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
