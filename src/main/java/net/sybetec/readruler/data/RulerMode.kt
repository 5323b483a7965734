/*
 * Enumerates the three display styles for the reading ruler, each with an id for storage and a
 * title and description for display.
 */
package net.sybetec.readruler.data

enum class RulerMode(val id: String, val title: String, val description: String) {
    READING_MASK(
        id = "reading_mask",
        title = "Reading Slot Mask",
        description = "Dims or tints above and below the reading line, keeping current line in sharp focus"
    ),
    HIGHLIGHTER_STRIP(
        id = "highlighter_strip",
        title = "Highlighter Strip",
        description = "Draws a colored pastel highlight bar across the line you are currently reading"
    ),
    FULL_TINT(
        id = "full_tint",
        title = "Full Screen Tint",
        description = "Tints entire screen to relieve photophobia & glare, with a guideline tracking ruler"
    );

    companion object {
        /**
         * Matching ignores case, so "FULL_TINT" and "full_tint" both give FULL_TINT; null or any
         * unmatched id yields READING_MASK, the same default RulerPreferences uses.
         */
        fun fromId(id: String?): RulerMode = values().find { it.id.equals(id, ignoreCase = true) } ?: READING_MASK
    }
}
