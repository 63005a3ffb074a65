// Part of the stand-in for the app's server (see Backend.kt).
package backend

/** The org's free study material (batch 0) and batches: nested folders, videos, tags, help video, share data, paged listings. */
class ResourceRoutes(private val backend: Backend) {

    class Node(val id: Int, var name: String, val batchId: Int, val parentId: Int, val folder: Boolean,
               var tags: List<Int> = emptyList(), val key: String? = null, val type: String? = null,
               var isHidden: Int = 0, val duration: Int = 0, var shares: Int = 0)

    /** ownerId and coOwners' keys are tutor ids (1000 + user id); coOwners' values are resource permissions. */
    class Batch(val id: Int, val code: String, val name: String, val ownerId: Int, val isActive: Int, val coOwners: Map<Int, Int>)

    private var lastId = 0
    val tags = mapOf(1 to "Maths", 2 to "Physics", 3 to "Chemistry")
    val batches = listOf(
        Batch(1, "PHY101", "Physics 101", 1001, 1, emptyMap()),
        Batch(2, "CHEM", "Chem Lab", 2000, 1, mapOf(1001 to 1)),
        Batch(3, "BIO", "Biology", 2000, 1, mapOf(1001 to 0)),
        Batch(4, "OLD", "Old batch", 1001, 0, emptyMap()))
    val nodes = mutableListOf<Node>()
    val freeEditors = mutableSetOf(1)
    var helpVideo: Map<String, String>? = mapOf("buttonText" to "How to add videos", "url" to "https://www.youtube.com/watch?v=thor-help")
    var shareData: Map<String, Any>? = mapOf("shareId" to "thor-videos", "baseUrl" to "https://thor.example/share", "templateData" to mapOf<String, String>())
    private val orgDetails = mapOf("orgName" to "Thor Classes", "appIconUrl" to "https://thor.example/icon.png")
    var listCalls = 0
    private val noLogin = fail(401, "Please log in")
    private val denied = fail(403, "You do not have permission to change this")

    private fun add(name: String, batchId: Int, parentId: Int, folder: Boolean, tags: List<Int> = emptyList(), key: String? = null,
                    type: String? = null, duration: Int = 0) =
        Node(++lastId, name, batchId, parentId, folder, tags, key, type, 0, duration).also { nodes += it }

    private fun video(title: String, batchId: Int, parentId: Int, n: Int) = add(title, batchId, parentId, false,
        key = if (n % 2 == 1) "yt$n" else "media/video-$n.mp4", type = if (n % 2 == 1) "YOUTUBE" else "VIDEO", duration = 60 * n + 5)

    private fun folderJson(n: Node) = mapOf("id" to n.id, "name" to n.name, "tags" to n.tags.map { mapOf("id" to it, "name" to tags[it]) })

    private fun videoJson(n: Node) = mapOf("id" to n.id, "title" to n.name, "type" to n.type, "isHidden" to n.isHidden,
        "key" to if (n.type == "VIDEO" && !n.key!!.startsWith("http")) backend.baseUrl + n.key else n.key,
        "speedControl" to 1, "duration" to n.duration.toString())

    private fun canChange(u: LoginRoutes.User, batchId: Int): Boolean {
        if (u.type != 1) return false
        if (batchId == 0) return u.id in freeEditors
        val batch = batches.firstOrNull { it.id == batchId } ?: return false
        return batch.ownerId == 1000 + u.id || batch.coOwners[1000 + u.id] == 1
    }

    private fun removeTree(n: Node) {
        nodes.filter { it.parentId == n.id }.forEach { removeTree(it) }
        nodes.remove(n)
    }

    /** A route for signed-in users only. */
    private fun signedIn(method: String, path: String, handler: (Request, LoginRoutes.User) -> Reply) =
        backend.route(method, path) { r -> backend.login.userFor(r.token)?.let { handler(r, it) } ?: noLogin }

    /** A route changing the node of the id parameter that `kind` accepts, for users with the right. */
    private fun change(method: String, path: String, what: String, kind: (Node) -> Boolean, action: (Request, Node) -> Reply) =
        signedIn(method, path) { r, u ->
            val node = nodes.firstOrNull { it.id == r.int("id") && kind(it) }
            if (node == null) fail(404, "$what not found") else if (canChange(u, node.batchId)) action(r, node) else denied
        }

    private fun named(r: Request, field: String, what: String, action: (String) -> Reply): Reply {
        val name = r.str(field)?.trim()
        return if (name.isNullOrEmpty()) fail(400, "$what is required") else action(name)
    }

    init {
        add("Algebra", 0, 0, true, listOf(1)).also { video("Algebra basics", 0, it.id, 1); add("Linear equations", 0, it.id, true, listOf(1)) }
        add("Mechanics", 0, 0, true, listOf(2))
        add("Organic", 0, 0, true, listOf(3))
        for (n in 1..22) video("Lesson $n", 0, 0, n)
        nodes.first { it.name == "Lesson 5" }.isHidden = 1
        add("Week 1", 1, 0, true, listOf(2)).also { video("Forces", 1, it.id, 2) }
        listOf("Kinematics", "Energy", "Momentum").forEachIndexed { i, t -> video(t, 1, 0, i + 1) }
        video("Titration", 2, 0, 1)
        video("Cells", 3, 0, 2)
        video("Old notes", 4, 0, 3)

        signedIn("GET", "v2/resources") { r, u ->
            listCalls++
            val batchId = r.int("batchId") ?: 0
            val sort = r.str("sortBy") ?: "createdAt"
            if (sort != "createdAt" && sort != (if (batchId == 0) "name" else "title")) return@signedIn fail(400, "Cannot sort by $sort")
            val search = r.str("search")
            val tagIds = r.str("tags")?.split(',')?.map { it.toInt() }
            val found = nodes.filter {
                it.batchId == batchId && it.parentId == (r.int("folderId") ?: 0) && (it.folder || it.isHidden == 0 || u.type == 1) &&
                    (search.isNullOrEmpty() || it.name.contains(search, true)) && (tagIds == null || it.tags.any { t -> t in tagIds })
            }
            val (folders, videos) = (if (sort == "createdAt") found.sortedByDescending { it.id } else found.sortedBy { it.name.lowercase() })
                .partition { it.folder }
            val (pageFolders, pageVideos) = (folders + videos).drop(r.int("offset") ?: 0).take(r.int("limit") ?: 20).partition { it.folder }
            ok(mapOf("folders" to pageFolders.map(::folderJson), "videos" to pageVideos.map(::videoJson),
                "foldersCount" to folders.size, "videoCount" to videos.size, "isEditAllowed" to if (canChange(u, batchId)) 1 else 0,
                "helpVideo" to helpVideo.takeIf { u.type == 1 }, "shareData" to shareData, "orgDetails" to orgDetails))
        }
        signedIn("GET", "v2/batches/{id}") { r, u ->
            val b = batches.firstOrNull { it.id == r.int("id") } ?: return@signedIn fail(404, "Batch not found")
            ok(mapOf("batch" to mapOf("batchId" to b.id, "batchCode" to b.code, "name" to b.name, "ownerId" to b.ownerId, "isActive" to b.isActive),
                "coOwnerSettings" to b.coOwners[1000 + u.id]?.let { mapOf("resourceManagementPermission" to it) }))
        }
        signedIn("GET", "v2/resources/tags") { r, _ ->
            ok(mapOf("folders" to nodes.filter { it.folder && it.batchId == (r.int("batchId") ?: 0) }.map(::folderJson),
                "tags" to tags.map { (id, name) -> mapOf("id" to id, "name" to name) }))
        }
        signedIn("POST", "v2/resources/folders") { r, u ->
            val code = r.str("batchCode")
            val batchId = if (code == null) 0 else batches.firstOrNull { it.code == code }?.id ?: return@signedIn fail(404, "Batch not found")
            if (!canChange(u, batchId)) return@signedIn denied
            named(r, "name", "Folder name") { ok(folderJson(add(it, batchId, r.int("parentId") ?: 0, true))) }
        }
        change("PUT", "v2/resources/folders/{id}", "Folder", { it.folder }) { r, f ->
            named(r, "name", "Folder name") {
                f.name = it
                r.body.getAsJsonArray("tags")?.let { t -> f.tags = t.map { e -> e.asInt } }
                ok(folderJson(f))
            }
        }
        change("PUT", "v2/free/videos/{id}/name", "Video", { !it.folder && it.batchId == 0 }) { r, v ->
            named(r, "name", "Name") { v.name = it; ok(mapOf("message" to "Video renamed")) }
        }
        change("PUT", "v2/batches/resources/{id}/name", "Resource", { it.batchId != 0 }) { r, n ->
            named(r, "name", "Name") { n.name = it; ok(mapOf("message" to "Renamed")) }
        }
        change("PUT", "v2/videos/{id}/active", "Video", { !it.folder }) { r, v ->
            v.isHidden = if (r.body.get("isActive")?.asBoolean == true) 0 else 1
            ok(mapOf("isHidden" to v.isHidden))
        }
        change("DELETE", "v2/videos/{id}", "Video", { !it.folder }) { _, v -> nodes.remove(v); ok(null) }
        change("DELETE", "v2/free/folders/{id}", "Folder", { it.folder && it.batchId == 0 }) { _, f -> removeTree(f); ok(null) }
        change("DELETE", "v2/batches/folders/{id}", "Folder", { it.folder && it.batchId != 0 }) { _, f -> removeTree(f); ok(null) }
        signedIn("POST", "v2/videos") { r, u ->
            val batchId = r.int("batchId") ?: 0
            if (!canChange(u, batchId)) return@signedIn denied
            val url = r.str("url")?.trim() ?: ""
            val youTube = Regex("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]+)").find(url)?.groupValues?.get(1)
            named(r, "title", "Title") {
                val v = add(it, batchId, r.int("folderId") ?: 0, false, key = youTube ?: url, type = if (youTube != null) "YOUTUBE" else "VIDEO")
                val share = shareData?.let { d -> d + mapOf("templateData" to mapOf("title" to v.name, "key" to v.key),
                    "shareUrl" to "${d["baseUrl"]}/${d["shareId"]}?v=${v.key}") }
                ok(mapOf("video" to videoJson(v), "shareData" to share))
            }
        }
        signedIn("POST", "v2/videos/{id}/share") { r, _ ->
            val v = nodes.firstOrNull { it.id == r.int("id") && !it.folder } ?: return@signedIn fail(404, "Video not found")
            v.shares++
            ok(mapOf("shares" to v.shares))
        }
        signedIn("GET", "v2/videos/{id}") { r, _ ->
            nodes.firstOrNull { it.id == r.int("id") && !it.folder }?.let { ok(videoJson(it)) } ?: fail(404, "Video not found")
        }
    }
}
