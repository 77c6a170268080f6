/*
 * Shows every review of a barber in a padded column that scrolls vertically, under a header row
 * with a close button. The caller owns the showAllReviews flag and decides whether this content is
 * shown. The close button only clears that flag. Each review is drawn by ReviewCard.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.brimelix.tucortedo.mobile.MobileBarber

// Scrollable list of all reviews of a barber, with a button that closes the list.
class BarberProfileDialogReviews(
    private val barber: MobileBarber,
    private val showAllReviews: MutableState<Boolean>
) {
  @Composable
  operator fun invoke() {
    // verticalScroll lets a long list scroll instead of being cut off, and rememberScrollState
    // keeps the scroll position across recompositions.
    Column(
      modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
      horizontalAlignment = Alignment.Start
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(text = "Comentarios del barbero", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // Setting the shared flag to false is the only way this view closes itself.
        IconButton(onClick = { showAllReviews.value = false }) {
          Icon(Icons.Default.Close, contentDescription = null)
        }
      }
      // With no reviews, a placeholder message appears under the header instead of empty space.
      if (barber.reviews.isEmpty()) {
        Text(text = "Aun no hay comentarios publicados.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      } else {
        // Reviews appear in list order, one card each, spaced 10 dp apart by the column's
        // arrangement.
        for (review in barber.reviews) {
          ReviewCard(review)
        }
      }
    }
  }
}
