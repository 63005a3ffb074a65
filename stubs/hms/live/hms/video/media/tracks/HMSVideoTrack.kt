// Stand-in for the HMS video SDK (not served by a registry): a video track, without video;
// source is "regular" or "screen".
package live.hms.video.media.tracks

class HMSVideoTrack(val trackId: String, val source: String)
