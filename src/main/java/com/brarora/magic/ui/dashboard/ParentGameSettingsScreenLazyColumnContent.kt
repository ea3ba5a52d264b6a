/*
 * Builds the body of a lazy list for game settings: a green confirmation card while saveSuccess is
 * true, then one GameConfigItem and a spacer for each entry in configs. The class is a function on
 * LazyListScope, so an instance can be passed as a lazy column's content. Both states belong to
 * the caller, and edits from an item are written back into configs, which redraws the list.
 */
package com.brarora.magic.ui.dashboard

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.brarora.magic.api.ParentGameConfig

internal class ParentGameSettingsScreenLazyColumnContent(
    val saveSuccess: MutableState<Boolean>,
    val configs: MutableState<List<ParentGameConfig>>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // The card is only added while the flag holds, and nothing here clears it.
        if (saveSuccess.value) {
            lazyColumn.item(
                content = {
                    Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFC8E6C9))) {
                        Text("¡Configuración guardada con éxito!", Modifier.padding(12.dp), color = Color(0xFF1B5E20))
                    }
                },
            )
        }
        lazyColumn.items(
            items = configs.value,
            itemContent = { config ->
                val onUpdate = remember {
                    { updated: ParentGameConfig ->
                        // Swap in the updated config for the entry with the same game id.
                        configs.value = configs.value.map {
                            // Every entry whose game_id matches is replaced. For example, updating
                            // id 7 in [5, 7] yields [5, updated 7], and an unmatched id leaves the
                            // list unchanged.
                            if (it.game_id != updated.game_id) it else updated
                        }
                    }
                }
                GameConfigItem(config, onUpdate)
                Spacer(Modifier.height(16.dp))
            },
        )
    }
}
