package cn.taldetix.pegasusinvest.ui.investment

import app.common.ResourceUtils

/**
 * Short plain-text preview of an announcement body (HTML) for its list row: the markup is dropped,
 * runs of white space become one space and the text is cut after 60 characters.
 */
fun String.briefText(): CharSequence {
    val text = ResourceUtils.fromHtml(this).toString().replace(Regex("\\s+"), " ").trim()
    // With 61 or more characters the result is the first 60 plus an ellipsis, 61 characters in
    // all.
    return if (text.length > 60) text.substring(0, 60) + "…" else text
}
