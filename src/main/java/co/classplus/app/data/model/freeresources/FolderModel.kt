/*
 * A folder by id and name, with its tags as NameId entries.
 */
package co.classplus.app.data.model.freeresources

import co.classplus.app.data.model.base.NameId

class FolderModel(var id: Int = 0, var name: String? = null, var tags: ArrayList<NameId>? = null)
