/*
 * Shows a parent screen that loads per-game settings from the backend, lets the parent edit them,
 * and posts the whole edited list back. ParentGameSettingsScreen holds the list in state.
 * GameConfigItem draws one entry and reports each edit as a full copy of that entry, which the
 * screen writes back into its list by index. For the four basic arithmetic games, per-kid options
 * are edited either through KidCheckboxGrid (tables or divisors 1 to 9) or through a max-number
 * field. getIntList and getIntValue read those loosely typed params maps and fall back to defaults
 * when a key is missing or has the wrong type.
 */
package com.brarora.magic.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarora.magic.api.ParentGameConfig
import com.brarora.magic.api.GameSettingsRequest
import com.brarora.magic.api.RetrofitClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// =======================================================================================
// PANTALLA PADRE: AJUSTES DE JUEGOS
// =======================================================================================

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParentGameSettingsScreen(
    token: String,
    onNavigateBack: () -> Unit
) {
    // Estados
    var configs by remember { mutableStateOf<List<ParentGameConfig>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty-list message before
    // the load has run.
    var isLoading by remember { mutableStateOf(true) }
    var isSaving by remember { mutableStateOf(false) }
    // Set after a successful save and cleared three seconds later; it only adds a banner row at
    // the top of the list.
    var saveSuccess by remember { mutableStateOf(false) }
    // Holds the message from either a failed load or a failed save; while it is non-null, the body
    // shows it instead of the list.
    var error by remember { mutableStateOf<String?>(null) }

    // Scope tied to this composable and used by the save button; leaving the screen cancels any
    // save still running in it.
    val coroutineScope = rememberCoroutineScope()

    // Cargar configuración al entrar en la pantalla
    LaunchedEffect(Unit) {
        // Keyed on Unit, this load runs once when the screen enters composition, not on every
        // recomposition.
        try {
            // Llamada al backend usando el token de sesión
            val response = RetrofitClient.instance.getParentGameSettings("Token $token")
            // Assigning a new list to the state recomposes the body with the loaded entries.
            configs = response.configs
        } catch (e: Exception) {
            error = "Error cargando configuración: ${e.message}"
        } finally {
            // Cleared in finally so a failed load still removes the spinner and lets the error
            // text show.
            isLoading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ajustes de Juegos") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Atrás")
                    }
                },
                actions = {
                    // Botón Guardar en la TopBar
                    if (!isLoading && !isSaving && configs.isNotEmpty()) {
                        // Shown only once loading is done, no save is running and there is
                        // something to save, so a second tap cannot start an overlapping save.
                        IconButton(onClick = {
                            coroutineScope.launch {
                                isSaving = true
                                saveSuccess = false
                                // A failed save leaves the body showing the error in place of the
                                // list, so clearing it here lets a retry bring the list back.
                                error = null
                                try {
                                    // Sends the whole current list, including every edit made
                                    // through the GameConfigItem callbacks, not only the changed
                                    // entries.
                                    val request = GameSettingsRequest(configs)
                                    RetrofitClient.instance.saveParentGameSettings("Token $token", request)
                                    saveSuccess = true
                                    // The list, with its success row, shows only once the spinner
                                    // is gone.
                                    isSaving = false
                                    // Ocultar mensaje éxito a los 3 segs
                                    delay(3000); saveSuccess = false
                                } catch (e: Exception) {
                                    error = "Error al guardar: ${e.message}"
                                } finally {
                                    // Runs on success too, where isSaving is already false; on
                                    // failure it is what removes the spinner so the error text
                                    // appears.
                                    isSaving = false
                                }
                            }
                        }) {
                            Icon(Icons.Default.Check, contentDescription = "Guardar cambios")
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            // Saving reuses the loading spinner, with its text chosen by isSaving, so the list is
            // hidden and cannot be edited while a save is in flight.
            if (isLoading || isSaving) {
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(8.dp))
                    Text(if (isSaving) "Guardando..." else "Cargando...")
                }
            } else if (error != null) {
                Text(
                    text = error!!,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
            } else if (configs.isEmpty()) {
                // Reached only when the load succeeded with an empty list, since a pending error
                // takes priority above.
                Text("No hay juegos configurados.", modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    modifier = Modifier.padding(16.dp)
                ) {
                    // The banner is an extra first item of the list, so it scrolls with the
                    // entries rather than floating above them.
                    if (saveSuccess) {
                        item {
                            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFC8E6C9))) {
                                Text("¡Configuración guardada con éxito!", Modifier.padding(12.dp), color = Color(0xFF1B5E20))
                            }
                        }
                    }

                    // Items are produced by index so the change callback knows which slot to
                    // replace. For example, an edit to entry 2 copies the list, swaps position 2
                    // and assigns the new list, which recomposes with the edit.
                    items(configs.indices.toList()) { index ->
                        val config = configs[index]
                        GameConfigItem(
                            config = config,
                            onConfigChanged = { newConfig ->
                                val newList = configs.toMutableList()
                                newList[index] = newConfig
                                configs = newList
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one game's settings card. Apart from the points text it keeps no state, and every edit
 * goes up as config.copy with one field changed.
 */
@Composable
fun GameConfigItem(
    config: ParentGameConfig,
    onConfigChanged: (ParentGameConfig) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = config.title,
                fontSize = 22.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(Modifier.height(16.dp))

            // Formulario base: Puntos y Límite Diario
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The typed text is kept as typed, so "2." can go on to "2.5".
                var pointsText by remember { mutableStateOf(config.points_per_round.toString().removeSuffix(".0")) }
                // The points field keeps its own text, seeded from the value with a trailing ".0"
                // removed (10.0 shows as "10", 2.5 stays "2.5"). Text that does not parse, such as
                // an empty field, reports 0.0 while the field keeps showing what was typed.
                OutlinedTextField(
                    value = pointsText,
                    onValueChange = { 
                        pointsText = it
                        val p = it.toDoubleOrNull() ?: 0.0
                        onConfigChanged(config.copy(points_per_round = p))
                    },
                    label = { Text("Puntos x Racha") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                // Unlike the points field, this one is driven straight from config, so clearing it
                // or typing a non-number stores 0 and the field at once shows "0".
                OutlinedTextField(
                    value = config.daily_limit.toString(),
                    onValueChange = { 
                        val l = it.toIntOrNull() ?: 0
                        onConfigChanged(config.copy(daily_limit = l))
                    },
                    label = { Text("Límite Diario") },
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
            }
            Text(
                text = "Límite 0 = sin límite de partidas al día",
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Configuraciones Dinámicas según tipo de juego
            val kidsList = config.kids_config ?: emptyList()
            // Per-kid options appear only for these four exact ids and only when the entry has kid
            // configs; a null kids_config counts as empty, so other games show just points and
            // limit.
            if (config.game_id in listOf("math_mult_basic", "math_sum_basic", "math_sub_basic", "math_div_basic") && kidsList.isNotEmpty()) {
                Spacer(Modifier.height(20.dp))
                Divider()
                Spacer(Modifier.height(12.dp))

                // Within the four ids, "mult" picks tables, "div" picks divisors, and the other
                // two (sum and sub) fall through to the max-number editor.
                if (config.game_id.contains("mult")) {
                    Text(
                        text = "Tablas permitidas por niño",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    
                    // Each kid's change builds a new kids list with only that index replaced, and
                    // a copied params map whose allowed_tables key is overwritten, so other params
                    // keys survive.
                    kidsList.forEachIndexed { index, kidCfg ->
                        KidCheckboxGrid(
                            kidName = kidCfg.kid_name,
                            items = (1..9).toList(),
                            labelFor = { "×$it" },
                            selected = getIntList(kidCfg.params, "allowed_tables"),
                            onSelectionChanged = { newTables ->
                                val newKids = kidsList.toMutableList()
                                val newParams = (kidCfg.params ?: mapOf<String, Any>()).toMutableMap()
                                newParams["allowed_tables"] = newTables
                                newKids[index] = kidCfg.copy(params = newParams)
                                onConfigChanged(config.copy(kids_config = newKids))
                            }
                        )
                        // Dividers go only between kids, not after the last one.
                        if (index < kidsList.size - 1) {
                            Spacer(Modifier.height(8.dp))
                            Divider(thickness = 0.5.dp)
                        }
                    }
                } else if (config.game_id.contains("div")) {
                    Text(
                        text = "Divisores permitidos por niño",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    
                    // Same flow as the tables block, writing the allowed_divisors key instead.
                    kidsList.forEachIndexed { index, kidCfg ->
                        KidCheckboxGrid(
                            kidName = kidCfg.kid_name,
                            items = (1..9).toList(),
                            labelFor = { "÷$it" },
                            selected = getIntList(kidCfg.params, "allowed_divisors"),
                            onSelectionChanged = { newDivs ->
                                val newKids = kidsList.toMutableList()
                                val newParams = (kidCfg.params ?: mapOf<String, Any>()).toMutableMap()
                                newParams["allowed_divisors"] = newDivs
                                newKids[index] = kidCfg.copy(params = newParams)
                                onConfigChanged(config.copy(kids_config = newKids))
                            }
                        )
                        if (index < kidsList.size - 1) {
                            Spacer(Modifier.height(8.dp))
                            Divider(thickness = 0.5.dp)
                        }
                    }
                } else {
                    // Sumas o Restas (Configuración de número máximo por niño)
                    val labelText = if (config.game_id.contains("sum")) "Número máximo de sumas" else "Número máximo de restas"
                    // The label says "sumas" only when the id contains "sum", so math_sub_basic
                    // gets the "restas" label.
                    Text(
                        text = labelText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(8.dp))
                    
                    // A kid without a numeric max_number shows 20, and edits start from 20 until a
                    // value is typed.
                    kidsList.forEachIndexed { index, kidCfg ->
                        val currentMax = getIntValue(kidCfg.params, "max_number", 20)
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "👧 ${kidCfg.kid_name}",
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.SemiBold
                            )
                            // Like the daily limit, this field shows the stored value, so empty or
                            // non-numeric input writes 0 to max_number as an Int.
                            OutlinedTextField(
                                value = currentMax.toString(),
                                onValueChange = { newVal ->
                                    val nInt = newVal.toIntOrNull() ?: 0
                                    val newKids = kidsList.toMutableList()
                                    val newParams = (kidCfg.params ?: mapOf<String, Any>()).toMutableMap()
                                    newParams["max_number"] = nInt
                                    newKids[index] = kidCfg.copy(params = newParams)
                                    onConfigChanged(config.copy(kids_config = newKids))
                                },
                                label = { Text("Máx") },
                                modifier = Modifier.width(110.dp),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                        }
                        if (index < kidsList.size - 1) {
                            Spacer(Modifier.height(4.dp))
                            Divider(thickness = 0.5.dp)
                        }
                    }
                }
            }
        }
    }
}

// Componente visual Grid reutilizable para listar checkboxes
@Composable
fun KidCheckboxGrid(
    kidName: String,
    items: List<Int>,
    labelFor: (Int) -> String,
    selected: List<Int>,
    onSelectionChanged: (List<Int>) -> Unit
) {
    // Emits the name and the rows as siblings with no wrapping column, so they are stacked by the
    // caller's Column.
    Text(
        text = "👧 $kidName", 
        fontSize = 15.sp, 
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(vertical = 6.dp)
    )
    
    // Dividir en filas de a 3 para el grid
    val itemsPerRow = 3
    // With 9 items and 3 per row this gives three full rows; with 7 items it would give rows of 3,
    // 3 and 1.
    val rows = items.chunked(itemsPerRow)
    
    rows.forEach { rowItems ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top
        ) {
            rowItems.forEach { item ->
                val isChecked = selected.contains(item)
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Checking adds the item and sorts, so selected [3, 7] plus 5 gives [3, 5, 7];
                    // unchecking drops every entry equal to the item.
                    Checkbox(
                        checked = isChecked,
                        onCheckedChange = { checked ->
                            val newList = if (checked) {
                                (selected + item).sorted()
                            } else {
                                selected.filter { it != item }
                            }
                            onSelectionChanged(newList)
                        }
                    )
                    Text(
                        text = labelFor(item),
                        fontSize = 13.sp
                    )
                }
            }
            // Rellenar vacíos en la última fila
            if (rowItems.size < itemsPerRow) {
                // Pads a short last row with weighted spacers so each checkbox keeps a third of
                // the width; a row of 1 gets 2 spacers.
                repeat(itemsPerRow - rowItems.size) {
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

// Helpers para extraer de forma segura valores genéricos del Map
fun getIntList(params: Map<String, Any>?, key: String): List<Int> {
    // Null params or a missing key returns all of 1 to 9, so a kid with no saved tables shows
    // every box checked.
    val list = params?.get(key) ?: return (1..9).toList()
    return if (list is List<*>) {
        // Keeps only numeric elements and converts each to Int, so [2, 5.0, "x"] becomes [2, 5].
        list.mapNotNull { (it as? Number)?.toInt() }
    } else {
        (1..9).toList()
    }
}

/**
 * Returns default when params is null, the key is missing or the value is not a Number; numeric
 * values such as 12.7 are truncated to 12.
 */
fun getIntValue(params: Map<String, Any>?, key: String, default: Int): Int {
    val value = params?.get(key) ?: return default
    return (value as? Number)?.toInt() ?: default
}
