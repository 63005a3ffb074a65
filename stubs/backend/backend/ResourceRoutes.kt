package backend

/**
 * The org's free study material (batch 0) and its batches: nested folders and videos with one id
 * sequence, tags, active state, a help video, share data; paged, sorted and searched listings;
 * changes only by a tutor allowed to edit (free material) or owning or co-owning the batch.
 */
class ResourceRoutes(private val backend: Backend) {

    class Node(val id: Int, var name: String, val batchId: Int, val parentId: Int, val folder: Boolean,
               var tags: List<Int> = emptyList(), val key: String? = null, val type: String? = null,
               var isHidden: Int = 0, val duration: Int = 0, var shares: Int = 0)

    /** ownerId and the coOwners' keys are tutor ids (1000 + user id); a co-owner's value is its resource permission. */
    class Batch(val id: Int, val code: String, val name: String, val ownerId: Int, val isActive: Int, val coOwners: Map<Int, Int>)

    private var lastId = 0
    val tags = mapOf(1 to "Maths", 2 to "Physics", 3 to "Chemistry")
    val batches = listOf(
        Batch(1, "PHY101", "Physics 101", 1001, 1, emptyMap()),
        Batch(2, "CHEM", "Chem Lab", 2000, 1, mapOf(1001 to 1)),
        Batch(3, "BIO", "Biology", 2000, 1, mapOf(1001 to 0)),
        Batch(4, "OLD", "Old batch", 1001, 0, emptyMap()))
    val nodes = mutableListOf<Node>()
    /** Users (tutors) who may edit the free study material. */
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

    private fun video(title: String, batchId: Int, parentId: Int, n: Int) = if (n % 2 == 1)
        add(title, batchId, parentId, false, key = "yt$n", type = "YOUTUBE", duration = 60 * n + 5)
    else add(title, batchId, parentId, false, key = "media/video-$n.mp4", type = "VIDEO", duration = 60 * n + 5)

    private fun folderJson(n: Node) = mapOf("id" to n.id, "name" to n.name, "tags" to n.tags.map { mapOf("id" to it, "name" to tags[it]) })

    private fun videoJson(n: Node) = mapOf("id" to n.id, "title" to n.name, "type" to n.type, "isHidden" to n.isHidden,
        "key" to if (n.type == "VIDEO" && !n.key!!.startsWith("http")) backend.baseUrl + n.key else n.key,
        "speedControl" to 1, "duration" to n.duration.toString())

    /** Whether the user may change the items of this batch (0: the free study material). */
    private fun canChange(u: LoginRoutes.User, batchId: Int): Boolean {
        if (u.type != 1) return false
        if (batchId == 0) return u.id in freeEditors
        val batch = batches.first { it.id == batchId }
        return batch.ownerId == 1000 + u.id || batch.coOwners[1000 + u.id] == 1
    }

    private fun removeTree(n: Node) {
        nodes.filter { it.parentId == n.id }.forEach { removeTree(it) }
        nodes.remove(n)
    }

    /** Finds the node of the id path parameter that `kind` accepts, checks the right to change it, then acts. */
    private fun change(r: Request, what: String, kind: (Node) -> Boolean, action: (Node) -> Reply): Reply {
        val u = backend.login.userFor(r.token) ?: return noLogin
        val node = nodes.firstOrNull { it.id == r.int("id") && kind(it) } ?: return fail(404, "$what not found")
        return if (canChange(u, node.batchId)) action(node) else denied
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

        backend.route("GET", "v2/resources") { r ->
            listCalls++
            val u = backend.login.userFor(r.token) ?: return@route noLogin
            val batchId = r.int("batchId") ?: 0
            val sort = r.str("sortBy") ?: "createdAt"
            if (sort != "createdAt" && sort != (if (batchId == 0) "name" else "title")) return@route fail(400, "Cannot sort by $sort")
            val search = r.str("search")
            val tagIds = r.str("tags")?.split(',')?.map { it.toInt() }
            val found = nodes.filter {
                it.batchId == batchId && it.parentId == (r.int("folderId") ?: 0) && (it.folder || it.isHidden == 0 || u.type == 1) &&
                    (search.isNullOrEmpty() || it.name.contains(search, true)) && (tagIds == null || it.tags.any { t -> t in tagIds })
            }
            val (folders, videos) = (if (sort == "createdAt") found.sortedByDescending { it.id } else found.sortedBy { it.name.lowercase() })
                .partition { it.folder }
            val page = (folders + videos).drop(r.int("offset") ?: 0).take(r.int("limit") ?: 20)
            ok(mapOf("folders" to page.filter { it.folder }.map(::folderJson), "videos" to page.filter { !it.folder }.map(::videoJson),
                "foldersCount" to folders.size, "videoCount" to videos.size, "isEditAllowed" to if (canChange(u, batchId)) 1 else 0,
                "helpVideo" to helpVideo.takeIf { u.type == 1 }, "shareData" to shareData, "orgDetails" to orgDetails))
        }
        backend.route("GET", "v2/batches/{id}") { r ->
            val u = backend.login.userFor(r.token) ?: return@route noLogin
            val b = batches.firstOrNull { it.id == r.int("id") } ?: return@route fail(404, "Batch not found")
            ok(mapOf("batch" to mapOf("batchId" to b.id, "batchCode" to b.code, "name" to b.name, "ownerId" to b.ownerId, "isActive" to b.isActive),
                "coOwnerSettings" to b.coOwners[1000 + u.id]?.let { mapOf("resourceManagementPermission" to it) }))
        }
        backend.route("GET", "v2/resources/tags") { r ->
            backend.login.userFor(r.token) ?: return@route noLogin
            ok(mapOf("folders" to nodes.filter { it.folder && it.batchId == (r.int("batchId") ?: 0) }.map(::folderJson),
                "tags" to tags.map { (id, name) -> mapOf("id" to id, "name" to name) }))
        }
        backend.route("POST", "v2/resources/folders") { r ->
            val u = backend.login.userFor(r.token) ?: return@route noLogin
            val code = r.str("batchCode")
            val batchId = if (code == null) 0 else batches.firstOrNull { it.code == code }?.id ?: return@route fail(404, "Batch not found")
            val parentId = r.int("parentId") ?: 0
            if (parentId != 0 && nodes.none { it.id == parentId && it.folder && it.batchId == batchId }) return@route fail(404, "Folder not found")
            if (!canChange(u, batchId)) return@route denied
            named(r, "name", "Folder name") { ok(folderJson(add(it, batchId, parentId, true))) }
        }
        backend.route("PUT", "v2/resources/folders/{id}") { r ->
            change(r, "Folder", { it.folder }) { f ->
                named(r, "name", "Folder name") {
                    f.name = it
                    r.body.getAsJsonArray("tags")?.let { t -> f.tags = t.map { e -> e.asInt } }
                    ok(folderJson(f))
                }
            }
        }
        backend.route("PUT", "v2/free/videos/{id}/name") { r ->
            change(r, "Video", { !it.folder && it.batchId == 0 }) { v -> named(r, "name", "Name") { v.name = it; ok(mapOf("message" to "Video renamed")) } }
        }
        backend.route("PUT", "v2/batches/resources/{id}/name") { r ->
            change(r, "Resource", { it.batchId != 0 }) { n -> named(r, "name", "Name") { n.name = it; ok(mapOf("message" to "Renamed")) } }
        }
        backend.route("PUT", "v2/videos/{id}/active") { r ->
            change(r, "Video", { !it.folder }) { v ->
                v.isHidden = if (r.body.get("isActive")?.asBoolean == true) 0 else 1
                ok(mapOf("isHidden" to v.isHidden))
            }
        }
        backend.route("DELETE", "v2/videos/{id}") { r -> change(r, "Video", { !it.folder }) { nodes.remove(it); ok(null) } }
        backend.route("DELETE", "v2/free/folders/{id}") { r ->
            change(r, "Folder", { it.folder && it.batchId == 0 }) { f ->
                if (r.str("deleteContents") != "true" && nodes.any { it.parentId == f.id }) fail(400, "Folder is not empty")
                else { removeTree(f); ok(null) }
            }
        }
        backend.route("DELETE", "v2/batches/folders/{id}") { r -> change(r, "Folder", { it.folder && it.batchId != 0 }) { removeTree(it); ok(null) } }
        backend.route("POST", "v2/videos") { r ->
            val u = backend.login.userFor(r.token) ?: return@route noLogin
            val batchId = r.int("batchId") ?: 0
            val folderId = r.int("folderId") ?: 0
            if (batchId != 0 && batches.none { it.id == batchId }) return@route fail(404, "Batch not found")
            if (folderId != 0 && nodes.none { it.id == folderId && it.folder && it.batchId == batchId }) return@route fail(404, "Folder not found")
            if (!canChange(u, batchId)) return@route denied
            val url = r.str("url")?.trim() ?: ""
            if (!url.matches(Regex("https?://\\S+"))) return@route fail(400, "Invalid video link")
            val youTube = Regex("(?:youtube\\.com/watch\\?v=|youtu\\.be/)([\\w-]+)").find(url)?.groupValues?.get(1)
            named(r, "title", "Title") {
                val v = add(it, batchId, folderId, false, key = youTube ?: url, type = if (youTube != null) "YOUTUBE" else "VIDEO")
                val share = shareData?.let { d -> d + mapOf("templateData" to mapOf("title" to v.name, "key" to v.key),
                    "shareUrl" to "${d["baseUrl"]}/${d["shareId"]}?v=${v.key}") }
                ok(mapOf("video" to videoJson(v), "shareData" to share))
            }
        }
        backend.route("POST", "v2/videos/{id}/share") { r ->
            backend.login.userFor(r.token) ?: return@route noLogin
            val v = nodes.firstOrNull { it.id == r.int("id") && !it.folder } ?: return@route fail(404, "Video not found")
            v.shares++
            ok(mapOf("shares" to v.shares))
        }
        backend.route("GET", "v2/videos/{id}") { r ->
            backend.login.userFor(r.token) ?: return@route noLogin
            nodes.firstOrNull { it.id == r.int("id") && !it.folder }?.let { ok(videoJson(it)) } ?: fail(404, "Video not found")
        }
    }
}
