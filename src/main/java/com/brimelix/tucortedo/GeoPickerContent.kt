/*
 * Renders a geographic picker panel in Compose with a title, a search field, a scrollable list of
 * options, source and licence links, and a close button. The caller owns all state. The search
 * text, expanded flag and Google-assisted flag are MutableStates that are read and written here.
 * visibleOptions is a plain list, so it is never filtered here: the caller must narrow it by the
 * search text and pass it in again. Each row is drawn by GeoOptionRow, which receives the current
 * selection, the full options state, the expanded flag and onSelect. Links open through the
 * supplied UriHandler.
 */
package com.brimelix.tucortedo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Options are triples whose Int first element serves as the list key.
 */
class GeoPickerContent(
    private val label: String,
    private val search: MutableState<String>,
    private val visibleOptions: List<Triple<Int, String, String>>,
    private val selected: String,
    private val options: MutableState<List<Triple<Int, String, String>>>,
    private val expanded: MutableState<Boolean>,
    private val onSelect: (Int, String, String) -> Unit,
    private val language: String,
    private val googleAssisted: MutableState<Boolean>,
    private val uriHandler: UriHandler
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 540.dp)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(label, style = MaterialTheme.typography.titleLarge)
            // Writing to search triggers recomposition in every reader of that state; for example,
            // pasting 150 characters stores only the first 120.
            OutlinedTextField(
                value = search.value,
                // Search input is capped at 120 characters
                onValueChange = { value -> search.value = value.take(120) },
                label = { GeoSearchLabel(language) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // This composable only reads this flag and never sets it.
            if (googleAssisted.value) {
                Text("Google Maps", style = MaterialTheme.typography.bodySmall)
            }
            // The empty-state message sits above the LazyColumn, which is still composed with no
            // items.
            if (visibleOptions.isEmpty()) {
                Text(
                    text = geoPickerCopy(
                        language,
                        listOf(
                            "No matches",
                            "Sin resultados",
                            "Aucun résultat",
                            "无结果",
                            "Pa gen rezilta"
                        )
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // weight(1f, fill = false) lets the list grow into the space left under the 540dp
            // height cap but shrink to its content when short. This keeps the link row and close
            // button on screen.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false)
            ) {
                // The Int ids must be distinct within visibleOptions, because LazyColumn rejects
                // duplicate keys.
                items(visibleOptions, key = { option -> option.first }) { option ->
                    GeoOptionRow(option, selected, options, expanded, onSelect)
                }
            }
            // Both link buttons take weight(1f), so they split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = { uriHandler.openUri("https://www.geonames.org/") },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    GeoNamesLabel()
                }
                TextButton(
                    onClick = { uriHandler.openUri("https://creativecommons.org/licenses/by/4.0/") },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(horizontal = 4.dp)
                ) {
                    CcByLabel()
                }
            }
            Text(
                text = geoPickerCopy(
                    language,
                    listOf(
                        "Adapted geographic catalog",
                        "Catálogo geográfico adaptado",
                        "Catalogue géographique adapté",
                        "改编地理目录",
                        "Katalòg jewografik adapte"
                    )
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            // Closing only clears expanded; the search text and options stay as they are for the
            // next opening.
            TextButton(onClick = { expanded.value = false }) {
                GeoPickerCloseLabel(language)
            }
        }
    }
}

// The languages of the copy lists below, in their order.
private val GEO_PICKER_LANGUAGES = listOf("en", "es", "fr", "zh", "ht")

// The copy for language out of a list in GEO_PICKER_LANGUAGES order; Spanish for any other language.
internal fun geoPickerCopy(language: String, copies: List<String>): String =
    copies[GEO_PICKER_LANGUAGES.indexOf(normalizeLanguageCode(language))]

@Composable
private fun GeoSearchLabel(language: String) {
    Text(geoPickerCopy(language, listOf("Search", "Buscar", "Rechercher", "搜索", "Chèche")))
}

// Picking a row closes the panel and hands its (id, name, ISO code) to onSelect.
@Composable
private fun GeoOptionRow(
    option: Triple<Int, String, String>,
    selected: String,
    options: MutableState<List<Triple<Int, String, String>>>,
    expanded: MutableState<Boolean>,
    onSelect: (Int, String, String) -> Unit
) {
    val isSelected = option.second == selected
    Text(
        text = option.second,
        color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                expanded.value = false
                onSelect(option.first, option.second, option.third)
            }
            .padding(horizontal = 4.dp, vertical = 12.dp)
    )
    if (option != options.value.lastOrNull()) HorizontalDivider()
}

@Composable
private fun GeoNamesLabel() {
    Text("GeoNames", style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun CcByLabel() {
    Text("CC BY 4.0", style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun GeoPickerCloseLabel(language: String) {
    Text(geoPickerCopy(language, listOf("Close", "Cerrar", "Fermer", "关闭", "Fèmen")))
}
