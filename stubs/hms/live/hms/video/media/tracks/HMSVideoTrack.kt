// Stand-in for the HMS video SDK (not served by a registry): a video track, without video.
package live.hms.video.media.tracks

class HMSVideoTrack(val source: String)
