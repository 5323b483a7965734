/*
 * Two edge choices for the handle; fromId matches ids ignoring case and falls back to RIGHT.
 */
package net.sybetec.readruler.data

enum class HandleSide(val id: String, val title: String) {
    RIGHT("right", "Right Edge"),
    LEFT("left", "Left Edge");

    companion object {
        fun fromId(id: String?): HandleSide = values().find { it.id.equals(id, ignoreCase = true) } ?: RIGHT
    }
}
