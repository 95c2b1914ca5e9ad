package com.melvonex.breakfastrecipes

/**
 * Turns the HTML entities of server text into plain characters. Tags such as "<br>" stay, since
 * the callers split lines on them.
 */
class HtmlContentCleaner {
    fun htmlcontentclearer(content: String): String {
        // Numeric references go first: "&#39;" and "&#x27;" both become "'", while "&amp;#39;"
        // ends as "&#39;". A decimal form with hex letters, such as "&#1a;", makes toInt throw.
        var text = content.replace(Regex("&#(x?)([0-9a-fA-F]+);")) { match ->
            val code = match.groupValues[2].toInt(if (match.groupValues[1].isEmpty()) 10 else 16)
            String(Character.toChars(code))
        }
        for ((entity, character) in ENTITIES) {
            text = text.replace(entity, character)
        }
        return text
    }

    companion object {
        // &amp; comes last so that "&amp;lt;" becomes "&lt;" and not "<"
        private val ENTITIES = listOf("&quot;" to "\"", "&apos;" to "'", "&lt;" to "<", "&gt;" to ">",
            "&nbsp;" to " ", "&deg;" to "°", "&frac12;" to "½", "&frac14;" to "¼", "&amp;" to "&")
    }
}
