/*
 * Overlays the Drop update sheet on an Activity by adding a ComposeView to its content frame, and
 * removes that view once the sheet reports dismissal. The one-argument overload delegates with
 * DefaultTheme. DefaultTheme uses dynamic Material colors on Android 12 (S) and later, and static
 * light or dark schemes on older versions. Each call adds a new view, so two calls stack two
 * sheets.
 */
package com.r0adkll.drop.ui

import android.os.Build
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import com.r0adkll.drop.Drop

/**
 * Shows [DropUpdateSheet] above [this] Activity's existing content using [DefaultTheme].
 */
fun ComponentActivity.showDropUpdateSheet(drop: Drop) {
    showDropUpdateSheet(drop) { DefaultTheme(it) }
}

/**
 * Shows [DropUpdateSheet] above [this] Activity's existing content, and tears it down again
 * once it's dismissed.
 *
 * This lets an Activity that doesn't host the composable itself surface the update prompt.
 * [DefaultTheme] is applied by default; pass [theme] to wrap the sheet in a different theme.
 */
fun ComponentActivity.showDropUpdateSheet(
    drop: Drop,
    theme: @Composable (@Composable () -> Unit) -> Unit = { DefaultTheme(it) },
) {
    // android.R.id.content is the frame that holds the Activity's own content, so a child added
    // here draws on top of it.
    val root = findViewById<ViewGroup>(android.R.id.content)
    // lateinit lets the dismiss lambda inside setContent refer to the view that is still being
    // built. The view is assigned before addView attaches it and composition starts.
    lateinit var sheet: ComposeView

    sheet = ComposeView(this).apply {
        setContent {
            theme {
                // Keying remember on root and sheet keeps one onDismiss instance across
                // recompositions.
                val onDismiss = remember(root, sheet) {
                    // post{} defers the removal to a later main-thread pass instead of
                    // removing the view from inside its own composition.
                    { root.post { root.removeView(sheet) }; Unit }
                }
                DropUpdateSheet(drop, onDismiss)
            }
        }
    }

    // Attaching the view starts its composition and shows the sheet.
    root.addView(sheet)
}

@Composable
private fun DefaultTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val context = LocalContext.current
    val colorScheme = when {
        // Dynamic color schemes need API level 31 (S). Dark mode is checked first, so an Android
        // 12 device in dark mode gets the dynamic dark scheme.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && dark -> dynamicDarkColorScheme(context)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
