// Stand-in for the HMS video SDK (not served by a registry): a role in the room.
package live.hms.video.sdk.models.role

class HMSRole(val name: String)
