/*
 * Lays out the login screen as a composable that takes the scaffold's inner padding. A full-size
 * backdrop box holds a centered, scrollable, width-capped column, and that column holds a bordered
 * card whose body is LoginCardContent. Every value and callback comes in through the
 * constructor and is passed down unchanged. The class keeps no state of its own beyond the
 * MutableState holders it forwards, so fresh flags reach the form only through a new instance.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class LoginScreenContent(
    private val providers: List<AuthProviderConfig>,
    private val email: MutableState<String>,
    private val controlsEnabled: Boolean,
    private val submitLogin: () -> Unit,
    private val password: MutableState<String>,
    private val errorMessage: String,
    private val canSubmitLogin: Boolean,
    private val biometricAvailable: Boolean,
    private val biometricEnabled: Boolean,
    private val biometricHasCredentials: Boolean,
    private val onBiometricLogin: () -> Unit,
    private val biometricButtonEnabled: Boolean,
    private val biometricHint: String?,
    private val onCancelGoogleBrowser: (() -> Unit)?,
    private val onGoogleBrowserLogin: (() -> Unit)?,
    private val providerLoginAvailable: Boolean,
    private val googleBrowserSupported: Boolean,
    private val isProviderLoading: Boolean,
    private val activeProviderKey: String,
    private val onProviderLogin: (String) -> Unit,
    private val showPassword: MutableState<Boolean>,
    private val onRecoverPassword: () -> Unit,
    private val isLoading: Boolean,
    private val isBiometricLoading: Boolean,
    private val onCreateAccount: () -> Unit
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Padding is applied before the background, so the backdrop brush fills only the area
        // inside the scaffold's insets, not the space behind its bars.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(appBackgroundBrush())
        ) {
            // Modifier order matters here. widthIn(max = 520.dp) comes before fillMaxWidth, so the
            // column fills narrow screens but stops at 520 dp on wide ones: a 360 dp phone gets
            // 360 dp, and an 800 dp window gets 520 dp, centered by TopCenter. Scrolling comes
            // before padding, so the 16/20 dp inset scrolls with the content instead of staying
            // fixed.
            Column(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 520.dp)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Colors come from the theme's surface and onSurface pair, and the 1 dp border
                // comes from outline, so the card follows the active color scheme. On an 800 dp
                // window the card is 520 minus 2 × 16 = 488 dp wide.
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = 560.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ),
                    border = androidx.compose.foundation.BorderStroke(
                        width = 1.dp,
                        color = MaterialTheme.colorScheme.outline
                    )
                ) {
                    // Every argument is forwarded under the same name, so a new form input must be
                    // added both to the constructor and to this call.
                    LoginCardContent(
                        providers = providers,
                        email = email,
                        controlsEnabled = controlsEnabled,
                        submitLogin = submitLogin,
                        password = password,
                        errorMessage = errorMessage,
                        canSubmitLogin = canSubmitLogin,
                        biometricAvailable = biometricAvailable,
                        biometricEnabled = biometricEnabled,
                        biometricHasCredentials = biometricHasCredentials,
                        onBiometricLogin = onBiometricLogin,
                        biometricButtonEnabled = biometricButtonEnabled,
                        biometricHint = biometricHint,
                        onCancelGoogleBrowser = onCancelGoogleBrowser,
                        onGoogleBrowserLogin = onGoogleBrowserLogin,
                        providerLoginAvailable = providerLoginAvailable,
                        googleBrowserSupported = googleBrowserSupported,
                        isProviderLoading = isProviderLoading,
                        activeProviderKey = activeProviderKey,
                        onProviderLogin = onProviderLogin,
                        showPassword = showPassword,
                        onRecoverPassword = onRecoverPassword,
                        isLoading = isLoading,
                        isBiometricLoading = isBiometricLoading,
                        onCreateAccount = onCreateAccount
                    )
                }
            }
        }
    }
}
