/**
 * Marker interface that TrackSegment implements; it has no members.
 */
public interface Constants {
}
