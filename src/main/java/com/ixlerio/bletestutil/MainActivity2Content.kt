/*
 * Builds MainActivity2's screen from nested lambdas. themedContent puts scaffold inside
 * BleTestUtilTheme, scaffold fills the window with a Scaffold, and that Scaffold hands its inner
 * padding to scaffoldContent, which draws Greeting2. The layers nest from the theme inward, so
 * every one of them inherits the theme, while preview skips them all and draws Greeting2 bare.
 */
package com.ixlerio.bletestutil

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlerio.bletestutil.ui.theme.BleTestUtilTheme

// Shared composable lambdas for the MainActivity2 content and preview.
internal object MainActivity2Content {
    /**
     * Gets the Scaffold's inner padding; applying it keeps the greeting out of space the Scaffold
     * reserves.
     */
    internal val scaffoldContent: @Composable (PaddingValues) -> Unit = { innerPadding: PaddingValues ->
        Greeting2(
            "Android", Modifier.padding(paddingValues = innerPadding)
        )
    }

    /**
     * The Scaffold takes the whole window and passes scaffoldContent the inner padding it
     * computes.
     */
    internal val scaffold: @Composable () -> Unit = {
        Scaffold(modifier = Modifier.fillMaxSize(), content = scaffoldContent)
    }

    /**
     * The theme wraps the whole Scaffold, so both pick up BleTestUtilTheme styling.
     */
    internal val themedContent: @Composable () -> Unit = {
        BleTestUtilTheme(content = scaffold)
    }

    /**
     * Renders the greeting alone, with no theme, Scaffold or padding.
     */
    internal val preview: @Composable () -> Unit = {
        Greeting2("Android")
    }
}
