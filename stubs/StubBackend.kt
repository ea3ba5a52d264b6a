/*
 * STAND-IN for the app's REST backend, which is not in this repository and can't be had: a small
 * HTTP server on 127.0.0.1 that serves every call of src/main/java/com/brarora/magic/api/ApiService.kt
 * over its own state, starting from backend-data.json beside this file. The tests and the README's
 * start run it in their own JVM and point RetrofitClient at it (system property magic.api.url).
 *
 * Its own pay rule: each point of the week (ticked tasks and game rounds, Monday to Sunday) is
 * worth 0.10 €, capped at the kid's max_payment.
 */
package com.brarora.magic.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.UUID

class StubBackend(port: Int = 0) {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private lateinit var data: JsonObject
    private val assignments = mutableListOf<Assignment>()
    private val plays = mutableListOf<Play>()
    private val tokens = mutableSetOf<String>()

    private class Assignment(val id: Int, val kidId: Int, val task: JsonObject, val date: LocalDate, var completedAt: String? = null)
    private class Play(val kidId: Int, val gameId: String, val date: LocalDate, val points: Double)
    private class Reply(val status: Int, val body: Any)
    private class Refused(val status: Int, message: String) : Exception(message)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        reset()
        server.createContext("/") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Back to the starting data: no assignments, plays or sessions. */
    @Synchronized
    fun reset() {
        val text = StubBackend::class.java.getResourceAsStream("/backend-data.json")!!.reader(Charsets.UTF_8).use { it.readText() }
        data = JsonParser.parseString(text).asJsonObject
        assignments.clear()
        plays.clear()
        tokens.clear()
    }

    /** Points the kid earned in the Monday-to-Sunday week of [date]. */
    @Synchronized
    fun weeklyPoints(kidId: Int, date: LocalDate): Double {
        val monday = date.with(DayOfWeek.MONDAY)
        val week = monday..monday.plusDays(6)
        return assignments.filter { it.kidId == kidId && it.date in week && it.completedAt != null }
            .sumOf { it.task["points"].asDouble } +
            plays.filter { it.kidId == kidId && it.date in week }.sumOf { it.points }
    }

    /** Games the kid played today, by game id. */
    @Synchronized
    fun playsToday(kidId: Int, gameId: String) = plays.count { it.kidId == kidId && it.gameId == gameId && it.date == LocalDate.now() }

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (e: Refused) {
            Reply(e.status, mapOf("error" to e.message))
        } catch (e: Exception) {
            Reply(400, mapOf("error" to "Petición no válida: ${e.message}"))
        }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        if (path == "/api/ping/") return Reply(200, mapOf("status" to "ok", "message" to "Servidor de pruebas en marcha"))
        if (path == "/api/kids/login/" && post) return kidLogin(body(exchange))
        if (path == "/api/parent/login/" && post) return parentLogin(body(exchange))
        if (path == "/api/parent/games/settings/") {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Token ")
            if (token !in tokens) throw Refused(401, "Sesión de padres no válida")
            return if (post) saveSettings(body(exchange)) else Reply(200, mapOf("configs" to games().map(::parentConfig)))
        }
        val kid = kids().firstOrNull {
            it["id"].asString == exchange.requestHeaders.getFirst("X-Kid-Id") && it["pin"].asString == exchange.requestHeaders.getFirst("X-Kid-Pin")
        } ?: throw Refused(401, "Credenciales no válidas")
        val kidId = kid["id"].asInt
        Regex("/api/tasks/toggle/(\\d+)/").matchEntire(path)?.let { if (post) return toggle(kidId, it.groupValues[1].toInt()) }
        Regex("/api/kids/game-config/([^/]+)/").matchEntire(path)?.let {
            val game = game(it.groupValues[1])
            return Reply(200, mapOf(
                "game_id" to game["id"].asString, "params" to params(game, kidId),
                "daily_limit" to game["daily_limit"].asInt, "points_per_round" to game["points_per_round"].asDouble
            ))
        }
        return when {
            path == "/api/kids/dashboard/" -> dashboard(kid, query(exchange)["date"]?.let(LocalDate::parse) ?: LocalDate.now())
            path == "/api/games/score/" && post -> score(kidId, body(exchange)["game_id"].asString)
            else -> throw Refused(404, "No encontrado")
        }
    }

    private fun kidLogin(body: JsonObject): Reply {
        val username = body["parent_username"]?.asString.orEmpty()
        val pin = body["pin"]?.asString.orEmpty()
        if (username.isBlank() || pin.isBlank()) throw Refused(400, "Faltan el usuario o el PIN")
        val kid = kids().firstOrNull { it["pin"].asString == pin }
        if (username != parent()["username"].asString || kid == null) throw Refused(401, "Usuario o PIN incorrectos")
        return Reply(200, mapOf(
            "message" to "Bienvenido", "kid" to kid,
            "auth_headers" to mapOf("X-Kid-Id" to kid["id"].asString, "X-Kid-Pin" to pin)
        ))
    }

    private fun parentLogin(body: JsonObject): Reply {
        val username = body["username"]?.asString
        if (username != parent()["username"].asString || body["password"]?.asString != parent()["password"].asString) {
            throw Refused(401, "Usuario o contraseña incorrectos")
        }
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens += token
        return Reply(200, mapOf("token" to token, "username" to username))
    }

    private fun dashboard(kid: JsonObject, date: LocalDate): Reply {
        val kidId = kid["id"].asInt
        // Each task is assigned to each kid once a day, the first time that day is read.
        val today = tasks().map { task ->
            assignments.firstOrNull { it.kidId == kidId && it.date == date && it.task["id"] == task["id"] }
                ?: Assignment(assignments.size + 1, kidId, task, date).also { assignments += it }
        }
        val points = weeklyPoints(kidId, date)
        return Reply(200, mapOf(
            "date" to date.toString(), "kid" to kid, "today_tasks" to today.map(::assignmentJson),
            "games" to games().filter { it["is_active"].asBoolean }.map { game ->
                mapOf(
                    "id" to game["id"], "title" to game["title"], "description" to game["description"], "icon" to game["icon"],
                    "points_per_round" to game["points_per_round"], "daily_limit" to game["daily_limit"]
                )
            },
            "weekly_points" to points,
            "current_pay" to minOf(points * 0.10, kid["max_payment"].asDouble)
        ))
    }

    private fun toggle(kidId: Int, assignmentId: Int): Reply {
        val assignment = assignments.firstOrNull { it.id == assignmentId && it.kidId == kidId }
            ?: throw Refused(404, "Tarea no encontrada")
        assignment.completedAt = if (assignment.completedAt == null) LocalDateTime.now().toString() else null
        val message = if (assignment.completedAt != null) "Tarea completada" else "Tarea pendiente"
        return Reply(200, mapOf("message" to message, "assignment" to assignmentJson(assignment)))
    }

    private fun score(kidId: Int, gameId: String): Reply {
        val game = game(gameId)
        val limit = game["daily_limit"].asInt
        val played = playsToday(kidId, gameId)
        // A limit of 0 means no limit.
        if (limit > 0 && played >= limit) throw Refused(400, "Ya has jugado $limit veces hoy a este juego")
        val points = game["points_per_round"].asDouble
        plays += Play(kidId, gameId, LocalDate.now(), points)
        return Reply(200, mapOf(
            "message" to "¡Puntos guardados!", "points_earned" to points, "new_balance" to weeklyPoints(kidId, LocalDate.now()),
            "times_played_today" to played + 1, "daily_limit" to limit
        ))
    }

    private fun parentConfig(game: JsonObject) = mapOf(
        "game_id" to game["id"], "title" to game["title"], "is_active" to game["is_active"],
        "points_per_round" to game["points_per_round"], "daily_limit" to game["daily_limit"],
        "kids_config" to kids().map { kid ->
            mapOf("kid_id" to kid["id"], "kid_name" to kid["name"], "params" to params(game, kid["id"].asInt))
        }
    )

    private fun saveSettings(body: JsonObject): Reply {
        for (config in body.getAsJsonArray("configs").map { it.asJsonObject }) {
            val game = game(config["game_id"].asString)
            for (key in listOf("points_per_round", "daily_limit", "is_active")) config[key]?.let { game.add(key, it) }
            config.getAsJsonArray("kids_config")?.forEach { entry ->
                val kidConfig = entry.asJsonObject
                kidConfig["params"]?.takeIf { it.isJsonObject }?.let { game.getAsJsonObject("kids").add(kidConfig["kid_id"].asString, it) }
            }
        }
        return Reply(200, mapOf("message" to "Configuración guardada"))
    }

    private fun assignmentJson(a: Assignment) = mapOf(
        "id" to a.id, "date" to a.date.toString(), "is_completed" to (a.completedAt != null), "ratified" to false,
        "completed_at" to a.completedAt, "points_awarded" to if (a.completedAt != null) a.task["points"].asDouble else 0.0,
        "task" to a.task
    )

    private fun parent() = data.getAsJsonObject("parent")
    private fun kids() = objects(data.getAsJsonArray("kids"))
    private fun tasks() = objects(data.getAsJsonArray("tasks"))
    private fun games() = objects(data.getAsJsonArray("games"))
    private fun objects(array: JsonArray) = array.map { it.asJsonObject }
    private fun game(id: String) = games().firstOrNull { it["id"].asString == id } ?: throw Refused(404, "Juego no encontrado")
    private fun params(game: JsonObject, kidId: Int): JsonElement = game.getAsJsonObject("kids")[kidId.toString()] ?: JsonObject()

    private fun body(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.reader(Charsets.UTF_8).use { it.readText() }).asJsonObject

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery?.split("&")?.filter { "=" in it }?.associate {
            val (key, value) = it.split("=", limit = 2)
            key to URLDecoder.decode(value, "UTF-8")
        } ?: emptyMap()
}
