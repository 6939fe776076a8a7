// Replaces the project's backend (ApiServerConnection: /index.php/auth/... and /index.php/Project_api/...)
// for local runs and tests: answers from a JSON data file, keeps posted answers and GPS points as JSON lines.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections

/**
 * dataJson holds the arrays users, projects, measures, questions, options and rules (see sample-data.json).
 * Requests to process_* are added to [posted] and appended to [log] as one JSON line each (stdout when null).
 */
class BackendServer(dataJson: String, private val port: Int = 0, private val log: File? = null) {

    constructor(dataFile: File, port: Int = 0, log: File? = null) : this(dataFile.readText(), port, log)

    private val data = Json(dataJson).value() as Map<*, *>
    private var server: HttpServer? = null
    val posted: MutableList<Map<String, Any?>> = Collections.synchronizedList(ArrayList())

    /** Starts listening on 127.0.0.1 and returns the port (a free one when the port given is 0). */
    fun start(): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/index.php/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val p = fields(ex)
        val function = ex.requestURI.path.removePrefix("/index.php/")
        val answer = when (function) {
            "auth/phone_login" -> login(p)
            "Project_api/get_user_projects" -> userProjects(p)
            "Project_api/get_user_measures" -> ofProject(p) { mapOf("measures" to rows("measures", it)) }
            "Project_api/get_project_questions" -> ofProject(p) { id ->
                val questions = rows("questions", id)
                val ids = questions.map { "${it["question_id"]}" }
                mapOf("questions" to questions, "options" to table("options").filter { "${it["question_id"]}" in ids })
            }
            "Project_api/get_project_survey_rules" -> ofProject(p) { mapOf("rules" to rows("rules", it)) }
            "Project_api/process_measure_answers", "Project_api/process_survey_answers",
            "Project_api/process_gps_data" -> keep(function.substringAfter('/'), p)
            else -> null
        }
        val out = toJson(answer ?: mapOf("code" to 0)).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (answer == null) 404 else 200, out.size.toLong())
        ex.responseBody.use { it.write(out) }
    }

    // 1 with userid and username for the right password, 0 for a wrong one, 2 when neither the phone number
    // nor the identity (e-mail) belongs to a user.
    private fun login(p: Map<String, String>): Map<String, Any?> {
        val user = table("users").find {
            (p["phonenumber"] != null && it["phonenumber"] == p["phonenumber"]) ||
                    (p["identity"] != null && it["email"] == p["identity"])
        } ?: return mapOf("code" to 2)
        if (user["password"] != p["password"]) return mapOf("code" to 0)
        return mapOf("code" to 1, "userid" to user["userid"], "username" to user["username"])
    }

    private fun userProjects(p: Map<String, String>): Map<String, Any?> {
        val user = table("users").find { "${it["userid"]}" == p["user_id"] } ?: return mapOf("code" to 0)
        val ids = (user["projects"] as List<*>).map { "$it" }
        return mapOf("code" to 1, "projects" to table("projects").filter { "${it["id"]}" in ids })
    }

    private fun ofProject(p: Map<String, String>, rows: (String) -> Map<String, Any?>): Map<String, Any?> {
        val id = p["project_id"]
        if (id == null || table("projects").none { "${it["id"]}" == id }) return mapOf("code" to 0)
        return mapOf("code" to 1) + rows(id)
    }

    private fun keep(function: String, p: Map<String, String>): Map<String, Any?> {
        val request = mapOf("function" to function, "fields" to p)
        synchronized(this) {
            posted.add(request)
            if (log == null) println(toJson(request)) else log.appendText(toJson(request) + "\n")
        }
        return mapOf("code" to 1)
    }

    @Suppress("UNCHECKED_CAST")
    private fun table(name: String) = data[name] as List<Map<String, Any?>>? ?: emptyList()

    private fun rows(name: String, projectId: String) = table(name).filter { "${it["project_id"]}" == projectId }

    // Form-url-encoded or multipart fields (a file part gives its file name); a JSON object body is read too.
    private fun fields(ex: HttpExchange): Map<String, String> {
        val bytes = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val text = String(bytes, Charsets.UTF_8)
        if (type.startsWith("multipart/")) {
            val boundary = type.substringAfter("boundary=").substringBefore(';').trim('"')
            return String(bytes, Charsets.ISO_8859_1).split("--$boundary").mapNotNull { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                name to (file ?: String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
            }.toMap()
        }
        if (text.trimStart().startsWith("{")) {
            return (Json(text).value() as Map<*, *>).entries.associate { "${it.key}" to "${it.value}" }
        }
        return text.split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
    }
}

/** A small JSON reader: objects become LinkedHashMaps, arrays ArrayLists, whole numbers Longs. */
private class Json(val s: String) {
    var i = 0

    fun value(): Any? {
        space()
        return when (s[i]) {
            '{' -> {
                i++
                val m = LinkedHashMap<String, Any?>()
                space()
                if (s[i] == '}') i++ else do { space(); val k = string(); space(); i++; m[k] = value(); space() } while (s[i++] == ',')
                m
            }
            '[' -> {
                i++
                val l = ArrayList<Any?>()
                space()
                if (s[i] == ']') i++ else do { l.add(value()); space() } while (s[i++] == ',')
                l
            }
            '"' -> string()
            else -> {
                val start = i
                while (i < s.length && s[i] !in ",}] \t\r\n") i++
                when (val t = s.substring(start, i)) {
                    "true" -> true
                    "false" -> false
                    "null" -> null
                    else -> t.toLongOrNull() ?: t.toDouble()
                }
            }
        }
    }

    private fun space() {
        while (i < s.length && s[i].isWhitespace()) i++
    }

    private fun string(): String {
        val b = StringBuilder()
        i++
        while (s[i] != '"') {
            val c = s[i++]
            if (c != '\\') { b.append(c); continue }
            when (val e = s[i++]) {
                'n' -> b.append('\n')
                'r' -> b.append('\r')
                't' -> b.append('\t')
                'b' -> b.append('\b')
                'f' -> b.append('\u000c')
                'u' -> { b.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                else -> b.append(e)
            }
        }
        i++
        return b.toString()
    }
}

/** Writes maps, lists, strings, numbers, booleans and null as JSON. */
private fun toJson(v: Any?): String = when (v) {
    null -> "null"
    is String -> v.map { c ->
        when {
            c == '"' || c == '\\' -> "\\$c"
            c < ' ' -> String.format("\\u%04x", c.code)
            else -> "$c"
        }
    }.joinToString("", "\"", "\"")
    is Map<*, *> -> v.entries.joinToString(",", "{", "}") { toJson("${it.key}") + ":" + toJson(it.value) }
    is List<*> -> v.joinToString(",", "[", "]") { toJson(it) }
    else -> "$v"
}

/** args: data file, port (0 or absent = any free port), optional file for the posted requests. */
fun main(args: Array<String>) {
    val port = BackendServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 0, args.getOrNull(2)?.let { File(it) }).start()
    println("backend listening on http://127.0.0.1:$port/index.php/")
}
