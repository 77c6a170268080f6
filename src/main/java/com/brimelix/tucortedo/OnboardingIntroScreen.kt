/*
 * The onboarding gate after consent: a short introduction for the user's role, then "Continuar"
 * marks onboarding as done on the server. The terms can be read and the user can sign out.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OnboardingIntroScreen(
    role: String,
    isCompleting: Boolean,
    onContinue: () -> Unit,
    onOpenTerms: () -> Unit,
    onLogout: () -> Unit,
    snackbarHostState: SnackbarHostState,
) {
    val steps = if (role.trim().equals("barber", ignoreCase = true)) {
        listOf(
            "Completa tu perfil de barbero: negocio, ubicacion y horario.",
            "Publica tus servicios y tu galeria para recibir reservas.",
            "Gestiona tu agenda, pagos y mensajes desde la app.",
        )
    } else {
        listOf(
            "Busca barberos cerca de ti por fecha, zona o nombre.",
            "Reserva en el local o a domicilio y paga de forma segura.",
            "Sigue tus citas y habla con tu barbero desde la app.",
        )
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        ) {
            Text("Bienvenido a TuCorteDO", style = MaterialTheme.typography.headlineSmall)
            steps.forEach { Text("• $it") }
            Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), enabled = !isCompleting) {
                if (isCompleting) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    Text("Continuar")
                }
            }
            TextButton(onClick = onOpenTerms, modifier = Modifier.fillMaxWidth()) { Text("Ver terminos y condiciones") }
            TextButton(onClick = onLogout, enabled = !isCompleting, modifier = Modifier.fillMaxWidth()) {
                Text("Cerrar sesion")
            }
        }
    }
}
