/*
 * Shows a block of "what's new" text that starts collapsed and offers a more/less toggle only when
 * the collapsed text is cut off, with web addresses turned into tappable links. WhatsNew keeps two
 * pieces of state keyed on the text: whether it is expanded, and whether the collapsed layout
 * overflowed. The text's layout callback updates the overflow flag, and that flag decides whether
 * the toggle appears. linkified builds the styled string that the Text displays.
 */
package com.r0adkll.drop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * How many lines of "what's new" text show before "see more" expands it.
 */
private const val COLLAPSED_LINES = 3

/**
 * "What's new" text whose web addresses become links. The text collapses to [COLLAPSED_LINES]
 * lines with an ellipsis; when it is longer, a button expands it in place, scrolling within a
 * height cap, and collapses it again.
 */
@Composable
fun WhatsNew(
    text: String,
) {
    // rememberSaveable keeps the expanded choice across recreation, and keying on text resets it
    // to collapsed when the content changes.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    // Plain remember is enough because each layout pass recomputes this flag; it starts false, so
    // the toggle appears only after the first collapsed layout reports overflow.
    var overflows by remember(text) { mutableStateOf(false) }
    val linkColor = MaterialTheme.colorScheme.primary
    // Rebuilt only when the text or the theme's primary color changes, not on every expand or
    // collapse.
    val annotated = remember(text, linkColor) { linkified(text, linkColor) }

    Column {
        Text(
            text = annotated,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (expanded) Int.MAX_VALUE else COLLAPSED_LINES,
            overflow = TextOverflow.Ellipsis,
            modifier =
                if (expanded) Modifier.heightIn(max = 200.dp).verticalScroll(rememberScrollState())
                else Modifier,
            onTextLayout = {
                // Only the collapsed layout tells whether the text is cut off.
                if (!expanded) {
                    // This is true when the text needs more than COLLAPSED_LINES lines.
                    overflows = it.hasVisualOverflow
                }
            },
        )
        // While expanded, overflows keeps its last collapsed value, and expanded alone keeps the
        // button visible so the text can be collapsed again.
        if (overflows || expanded) {
            TextButton(
                onClick = { expanded = !expanded },
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 4.dp),
            ) {
                Text(
                    stringResource(
                        if (expanded) R.string.drop_whats_new_less
                        else R.string.drop_whats_new_more,
                    ),
                )
            }
        }
    }
}

/**
 * A match runs until whitespace, an angle bracket or a double quote.
 */
private val WEB_ADDRESSES = Regex("""https?://[^\s<>"]+""")
private val TRAILING_PUNCTUATION = Regex("""[.,;:!?)\]'’]+$""")

/**
 * Styles bare web addresses in the text as links. Trailing punctuation, such as a sentence
 * period, is not part of an address and stays out of the link.
 */
fun linkified(
    text: String,
    linkColor: Color,
): AnnotatedString = buildAnnotatedString {
    val linkStyle = TextLinkStyles(
        style = SpanStyle(
            color = linkColor,
            textDecoration = TextDecoration.Underline,
        ),
    )
    var cursor = 0
    for (match in WEB_ADDRESSES.findAll(text)) {
        val url = match.value.replace(TRAILING_PUNCTUATION, "")
        append(text, cursor, match.range.first) // the text up to the address
        withLink(LinkAnnotation.Url(url, linkStyle)) { append(url) }
        // With the match at 4 and the trimmed url 14 characters long, cursor becomes 18, so the
        // stripped "." is appended later as plain text.
        cursor = match.range.first + url.length
    }
    // Appends the tail after the last address; with no matches, this appends the whole text
    // unchanged.
    append(text, cursor, text.length)
}
