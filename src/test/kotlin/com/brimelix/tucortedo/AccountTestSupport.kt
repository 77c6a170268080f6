package com.brimelix.tucortedo

import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.core.app.ActivityOptionsCompat
import com.brimelix.tucortedo.mobile.MobileApiClient
import com.brimelix.tucortedo.mobile.MobileUser
import com.brimelix.tucortedo.stub.BackendStub
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

// The backend stand-in with one signed-in client of it.
class SignedInBackend(email: String, password: String) {
    val backend = BackendStub().start()
    val api = MobileApiClient(RuntimeEnvironment.getApplication(), backend.baseUrl)
    val user: MobileUser = runBlocking { api.login(email, password).data!! }

    fun stop() {
        backend.stop()
        System.clearProperty("tucortedo.backend.url")
    }
}

// Activity results answered at once: permissions granted, pickers return pickedUri, the camera
// reports a picture taken.
class InstantResults(private val pickedUri: Uri) : ActivityResultRegistryOwner {
    override val activityResultRegistry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, if (input is String && input.startsWith("android.permission.")) true else if (input is Uri) true else pickedUri)
        }
    }
}

fun jpegFile(name: String): File = File(RuntimeEnvironment.getApplication().cacheDir, name).also { file ->
    ImageIO.write(BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", file)
}

// AccountTab as NativeHomeContent calls it: the save and the reload go to the server and their
// results come back as the user; messages land in the snackbar.
@Composable
fun AccountTabAsHome(api: MobileApiClient, signedIn: MobileUser, section: String = "", pickedUri: Uri = Uri.EMPTY) {
    var user by remember { mutableStateOf(signedIn) }
    var saving by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val results = remember { InstantResults(pickedUri) }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides results) {
        Column {
            SnackbarHost(snackbar)
            AccountTab(
                apiClient = api,
                user = user,
                currentThemePreference = user.themePreference,
                isSavingProfile = saving,
                onPreviewTheme = {},
                onSaveProfile = { request ->
                    scope.launch {
                        saving = true
                        val result = api.updateProfile(request)
                        result.data?.let { user = it }
                        saving = false
                        snackbar.showSnackbar(if (result.ok) "Perfil actualizado." else result.error.orEmpty())
                    }
                },
                onRefreshUser = { scope.launch { refreshUserProfile(api, { user = it }, snackbar, "es") } },
                selectedSection = section,
                onBackToParent = {},
            )
        }
    }
}
