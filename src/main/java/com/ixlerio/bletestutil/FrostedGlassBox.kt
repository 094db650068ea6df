/*
 * Draws a frosted-glass panel from two stacked layers inside a Box that takes the caller's
 * modifier: a heavily blurred rainbow gradient, then a translucent overlay chosen by platform
 * version. Both layers use matchParentSize, so they fill the outer Box without setting its size,
 * and the caller must give that size (the preview uses 200 dp).
 */
package com.ixlerio.bletestutil

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.google.accompanist.systemuicontroller.rememberSystemUiController

@Composable
fun FrostedGlassBox(modifier: Modifier = Modifier, blurRadius: Int = 100, lightIntensity: Float = 0.3f) {
    val systemUiController = rememberSystemUiController()

    Box(
        modifier = modifier
    ) {
        // 毛玻璃背景层
        Box(
            modifier = Modifier
                .matchParentSize()
                .blur(radius = blurRadius.dp)
        ) {
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.White,
                                Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.White
                            ),
                            start = Offset(0f, 0f),
                            end = Offset(0f, 200f),
                        )
                    )
            )
        }


        // 添加光泽层以增强毛玻璃效果
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Box(
                modifier = Modifier
                    .matchParentSize()
            )
        } else {
            // Below Android 12 this overlay lays a 20% white wash over the gradient, with its own
            // 8 dp blur.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .blur(radius = 8.dp) // 在Android 12以下版本添加一定程度的模糊
                    .background(
                        Color.White.copy(alpha = 0.2f)
                    )
            )
        }


    }
}

/**
 * Centres a 200 dp panel on a black background so the glass effect can be seen against dark
 * content in the design preview.
 */
@Preview
@Composable
fun PreviewFrostedGlass() {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        FrostedGlassBox(
            modifier = Modifier
                .size(200.dp)
                .align(Alignment.Center)
        )
    }

}
