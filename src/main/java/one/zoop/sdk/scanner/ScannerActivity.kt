/*
 * Hosts the scanner as a Compose screen that requires the camera permission, and turns the scan
 * outcome into an activity result. On creation it checks the permission and either builds the
 * camera UI or asks for it. The permission launcher's answer then shows the camera UI, or a denied
 * screen that can ask again or open app settings. The camera view model gets this activity as its
 * result callback, so onSuccess or onFailure ends the flow: each closes the transaction, puts a
 * ScannerResult under the scan_result extra, sets the result code and finishes.
 */
package one.zoop.sdk.scanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import io.sentry.Sentry
import one.zoop.sdk.scanner.model.FileType
import one.zoop.sdk.scanner.model.ScanMode
import one.zoop.sdk.scanner.model.ScannerResultCallback
import one.zoop.sdk.scanner.ui.core.theme.CameraXComposeTheme
import one.zoop.sdk.scanner.ui.navigation.NavigationGraph
import one.zoop.sdk.scanner.utils.ScannerConfigManager
import one.zoop.sdk.scanner.utils.TxnManager
import one.zoop.sdk.scanner.viewmodel.CameraViewModel
import unnamed.ScannerResult

class ScannerActivity : ComponentActivity(), ScannerResultCallback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the previous handler so the logging wrapper below can pass each uncaught exception
        // on to it; without this chaining the process's usual crash handling would be skipped.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("ScannerActivity", "Uncaught exception in thread: ${thread.name}", throwable)
            defaultHandler?.uncaughtException(thread, throwable)
        }

        // When the permission is already held the UI is built at once; otherwise nothing is shown
        // until the launcher's callback runs.
        if (checkCameraPermission()) {
            setupUI()
        } else {
            requestCameraPermission()
        }

    }

    private fun checkCameraPermission(): Boolean{
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestCameraPermission(){
        requestPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    /**
     * Registered in a property initializer, so the launcher exists before the activity starts,
     * which the activity result API requires.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ){ isGranted: Boolean ->
        if(isGranted){
            Log.i("Permission", "Camera permission granted")
            setupUI()
        }else{
            Log.i("Permission", "Camera permission denied")
            showPermissionDeniedUI()
        }
    }

    private fun showPermissionDeniedUI(){
        setContent {
            CameraPermissionDeniedUI(
                onRequestPermission = { requestCameraPermission() },
                onOpenSettings = { openAppSettings() }
            )
        }
    }

    private fun setupUI(){
        setContent {
            val cameraViewModel: CameraViewModel = viewModel()
            // Runs on each recomposition, handing this activity to the view model so the capture
            // flow reports back through onSuccess or onFailure.
            cameraViewModel.setCallback(this)

            val systemUiController = rememberSystemUiController()
            CameraXComposeTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                ) {
                    // SideEffect reapplies the black status bar after every successful composition
                    // of this surface.
                    SideEffect {
                        systemUiController.setStatusBarColor(color = Color.Black)
                    }
                    NavigationGraph(viewModel = cameraViewModel)
                }
            }
        }
    }

    private fun openAppSettings(){
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package URI opens the settings screen on this app's own details page, where the user
        // can grant the camera permission.
        intent.data = Uri.fromParts("package", packageName, null)
        startActivity(intent)
    }

    // Handle success result
    override fun onSuccess(resultPaths: Map<String, Any>) {
        val resultIntent = Intent()
        val timestamp: Long = System.currentTimeMillis()
        val config = ScannerConfigManager.getConfig()

        // With isIdCard true and isBackImageRequired false this yields "ID Card | Front"; a null
        // config is described as "Document".
        val docType = if(config?.isIdCard == true)
            "ID Card | ${if(config.isBackImageRequired)"Front & Back" else "Front"}"
        else
            "Document"

        // A null config or mode falls back to "Single", just as the file type below falls back to
        // "PNG".
        val scanMode = when(config?.mode){
            ScanMode.SINGLE -> "Single"
            ScanMode.BATCH -> "Batch"
            ScanMode.OCR -> "OCR"
            else -> "Single"
        }

        val captureMode = if(config?.isAutoEnabled == true)
            "Auto" else "Manual"

        val quality = "${config?.quality}%"

        val fileType= when(config?.fileTypes){
            FileType.JPEG -> "JPEG"
            FileType.PNG -> "PNG"
            FileType.PDF -> "PDF"
            else -> "PNG"
        }

        // isOcrEnabled is derived from whether an ocrMode is set, and only the mode's title is
        // passed on.
        val configData = mapOf(
            "documentType" to docType,
            "captureType" to scanMode,
            "captureMode" to captureMode,
            "quality" to quality,
            "format" to fileType,
            "isIdCard" to config?.isIdCard,
            "isOcrEnabled" to (config?.ocrMode != null),
            "ocrMode" to config?.ocrMode?.title
        )

        // The imagePath entry of resultPaths is passed on, as a list of path strings, next to the
        // summarised config, and so is the OCR result when there is one.
        val imagePaths = resultPaths["imagePath"] as List<String>
        val scannerData = mutableMapOf(
            "imagePaths" to imagePaths,
            "config" to configData
        )
        resultPaths["ocrResponse"]?.let { scannerData["ocrResponse"] = it }

        val scannerResult = ScannerResult(
            data = scannerData,
            createdAt = timestamp,
            status = "Success",
            message = "Txn Complete",
            errorCode = null
        )

        TxnManager.completeTransaction(success = true, noOfTransactions = imagePaths.size)
        // The caller reads the outcome from the scan_result extra; setResult comes before finish
        // so the result is delivered when the activity closes.
        resultIntent.putExtra("scan_result", scannerResult)
        setResult(RESULT_OK, resultIntent)
        finish()
    }

    override fun onFailure(
        errorCode: String,
        errorMessage: String
    ) {
        val resultIntent = Intent()
        val timestamp: Long = System.currentTimeMillis()


        val scannerResult = ScannerResult(
            data = null,
            errorCode = errorCode,
            message = errorMessage,
            createdAt = timestamp,
            status = "Failure"
        )

        // A failure closes the transaction with zero captures and is also reported to Sentry
        // before the activity finishes.
        TxnManager.completeTransaction(success = false, noOfTransactions = 0)

        Sentry.captureMessage("Scanner failed with errorCode: $errorCode, errorMessage: $errorMessage")
        resultIntent.putExtra("scan_result", scannerResult)
        // Failures use RESULT_CANCELED, so callers can tell them apart from RESULT_OK before
        // reading the extra.
        setResult(RESULT_CANCELED, resultIntent)
        finish()
    }
}
