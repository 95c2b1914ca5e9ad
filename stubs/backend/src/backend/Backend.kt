// Stand-in for the app's backend (appbackend.example, recipes.example, api.example, appmedia.example),
// which can't be had here: a small HTTPS server on this machine that computes each answer from its own
// data file (stubs/backend/data.json) and the request, in the JSON shapes the app's parsers read, and
// records what the app sends. The app's parsers skip the last element of every array, so every array
// ends with one empty element. Pictures are plain generated placeholders, one colour per address.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Collections
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object Backend {
    /** What the app sent: one line per favourite change, report, photo and review. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    private var server: HttpsServer? = null
    private lateinit var data: JSONObject

    /** Serves on 127.0.0.1:443 (the hosts file points the app's names there) with fresh data; no-op when running. */
    @Synchronized
    fun start() {
        if (server != null) return
        reset()
        val password = System.getProperty("backend.storepass", "changeit").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("backend.keystore", "target/backend/keystore.p12")).inputStream().use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", Integer.getInteger("backend.port", 443)), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/") { handle(it) }
            start()
        }
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Reloads the data file and forgets what was received. */
    @Synchronized
    fun reset() {
        data = JSONObject(File(System.getProperty("backend.data", "stubs/backend/data.json")).readText())
        received.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = HashMap<String, String>()
        exchange.requestURI.rawQuery?.split("&")?.forEach { pair ->
            val kv = pair.split("=", limit = 2)
            query[URLDecoder.decode(kv[0], "UTF-8")] = URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }
        var status = 200
        val body = if (path.matches(Regex(".*\\.(png|jpg|webp)$"))) {
            exchange.responseHeaders.set("Content-Type", "image/png")
            picture(path)
        } else {
            exchange.responseHeaders.set("Content-Type", "application/json")
            val answer = synchronized(this) { answer(path.substringAfterLast('/'), query) }
            if (answer == null) status = 404
            (answer ?: "{}").toByteArray()
        }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(page: String, q: Map<String, String>): String? {
        val lang = q["lang"].takeUnless { it.isNullOrEmpty() } ?: "en"
        return when (page) {
            "newcategories5.php" -> {
                val names = data.getJSONArray("categories")
                val categories = JSONArray()
                for (i in 0 until names.length()) {
                    categories.put(JSONObject().put("source", "https://appmedia.example/categories/${names.getString(i)}.jpg")
                        .put("qsource", names.getString(i)).put("lang", lang))
                }
                JSONObject().put("data", end(categories)).put("banner", end(JSONArray().put(data.getJSONObject("banner"))))
                    .put("personaldata", cards(byFav { true }, lang)).toString()
            }
            "storyviewdata.php" -> {
                val (kitchen, videos) = list("videos").partition { it.getString("kind") == "kitchen" }
                val recipes = list("userrecipes").map {
                    JSONObject().put("id", it["id"]).put("name", it["name"]).put("username", it["username"])
                        .put("photourl", it["photourl"]).put("imageurl", it["imageurl"])
                }
                JSONObject().put("videofeed", end(videos)).put("kitchenstories", end(kitchen))
                    .put("userphotos", end(list("photos"))).put("userrecipes", end(recipes)).toString()
            }
            "searchdetails4.php" -> recipe(q["id"])?.let { r ->
                // description and ingredients begin with five characters that the app skips
                val row = JSONObject().put("fav", r["fav"]).put("name", r["name"]).put("imageurl", image(r))
                    .put("description", "<br> " + lines(r, "directions")).put("ingradiants", "<br> " + lines(r, "ingredients"))
                    .put("tduration", r["duration"]).put("servings", r["servings"]).put("calories", r["calories"])
                    .put("nutritionalfacts", lines(r, "nutrition")).put("categories", r["categories"]).put("auther", r["auther"])
                val photos = list("photos").filter { it.getString("recipeid") == r.getString("id") }
                    .map { JSONObject().put("imageurl", it["imageurl"]).put("username", it["username"]) }
                JSONObject().put("data", end(listOf(row))).put("photosdata", end(photos)).toString()
            }
            "notification.php" -> grid(byFav { has(it, data.getJSONObject("banner").getString("idstring")) }, lang)
            "newarrivals2.php" -> grid(list("recipes").sortedByDescending { it.getString("added") }, lang)
            "recommendgrid3.php" -> grid(byFav { true }, lang)
            "taggrid.php" -> grid(byFav { has(it, q["category"].orEmpty()) }, lang)
            "search.php" -> grid(byFav { contains(it.getString("name"), q["q"]) }, lang)
            "finder.php" -> grid(byFav { contains(it.getJSONArray("ingredients").toString(), q["ingredient"]) }, lang)
            "originals.php" -> JSONObject().put("data", end(list("videos"))).toString()
            "myrecipedetail2.php" -> list("userrecipes").firstOrNull { it.getString("id") == q["id"] }?.let { r ->
                val row = JSONObject().put("name", r["name"]).put("imageurl", r["imageurl"]).put("username", r["username"])
                    .put("userphoto", r["photourl"]).put("ingredients", lines(r, "ingredients")).put("directions", lines(r, "directions"))
                JSONObject().put("data", end(listOf(row))).toString()
            }
            "favoriteadd.php", "favoriteminus.php" -> recipe(q["recipeid"])?.let { r ->
                val change = if (page == "favoriteadd.php") 1 else -1
                r.put("fav", maxOf(0, r.getString("fav").toInt() + change).toString())
                record(page, q)
            }
            "reportbug.php" -> record(page, q)
            "userrecipeimage2.php" -> recipe(q["id"])?.let {
                data.getJSONArray("photos").put(JSONObject().put("recipeid", q["id"]).put("imageurl", q["imageurl"])
                    .put("username", q["username"]).put("userphoto", q["userphoto"].orEmpty()))
                record(page, q)
            }
            "reviews.php" -> JSONObject().put("data", end(list("reviews").filter { it.getString("recipeid") == q["recipeid"] })).toString()
            "addreview.php" -> if (recipe(q["recipeid"]) == null || q["review"].isNullOrBlank()) null else {
                data.getJSONArray("reviews").put(JSONObject().put("recipeid", q["recipeid"])
                    .put("username", q["username"].orEmpty()).put("review", q["review"]))
                record(page, q)
            }
            else -> null
        }
    }

    private fun record(page: String, q: Map<String, String>): String {
        received.add("$page $q")
        return JSONObject().put("status", "ok").toString()
    }

    private fun list(key: String): List<JSONObject> {
        val array = data.getJSONArray(key)
        return (0 until array.length()).map { array.getJSONObject(it) }
    }

    private fun recipe(id: String?) = list("recipes").firstOrNull { it.getString("id") == id }

    private fun byFav(which: (JSONObject) -> Boolean) =
        list("recipes").filter(which).sortedByDescending { it.getString("fav").toInt() }

    private fun has(recipe: JSONObject, category: String) =
        recipe.getString("categories").split(",").any { it.trim().equals(category, ignoreCase = true) }

    private fun contains(text: String, part: String?) =
        !part.isNullOrBlank() && text.contains(part.trim(), ignoreCase = true)

    private fun image(recipe: JSONObject) = "https://appmedia.example/recipes/${recipe.getString("id")}.jpg"

    private fun cards(recipes: List<JSONObject>, lang: String) = end(recipes.map {
        JSONObject().put("source", image(it)).put("qsource", it["id"]).put("lang", lang).put("duration", it["duration"])
    })

    private fun grid(recipes: List<JSONObject>, lang: String) = JSONObject().put("data", cards(recipes, lang)).toString()

    private fun lines(recipe: JSONObject, key: String): String {
        val array = recipe.getJSONArray(key)
        return (0 until array.length()).joinToString("<br>") { array.getString(it) }
    }

    /** The app's parsers leave out the last element, so each array ends with an empty one. */
    private fun end(items: List<JSONObject>) = end(JSONArray(items))

    private fun end(array: JSONArray) = array.put(JSONObject())

    private fun picture(path: String): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        val rgb = 0x808080 or (path.hashCode() and 0x7F7F7F)
        for (y in 0 until 48) for (x in 0 until 64) image.setRGB(x, y, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        return out.toByteArray()
    }
}
