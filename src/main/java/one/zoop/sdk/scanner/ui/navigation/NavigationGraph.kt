/*
 * Declares the scanner's two routes, with scannerScreen as the start and previewScreen beside it.
 * Both receive the same CameraViewModel and NavHostController, so pages captured on one screen are
 * visible on the other.
 */
package one.zoop.sdk.scanner.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import one.zoop.sdk.scanner.ui.layout.Preview.ImagePreviewScreen
import one.zoop.sdk.scanner.ui.layout.Scanner.ScannerScreen
import one.zoop.sdk.scanner.viewmodel.CameraViewModel

// The scanner screen first; captures and picks navigate to "previewScreen".
@Composable
fun NavigationGraph(viewModel: CameraViewModel) {
    val navController = rememberNavController()
    NavHost(navController = navController, startDestination = "scannerScreen") {
        composable("scannerScreen") { ScannerScreen(viewModel, navController) }
        composable("previewScreen") { ImagePreviewScreen(viewModel, navController) }
    }
}
