/*
 * Holds one Maven id as a single colon-joined string. The factory builds it from three parts: g, a
 * and 1.0 give "g:a:1.0". A null part becomes the text "null".
 */
package app.scan;

/**
 * A Maven id, groupId:artifactId:version.
 */
class MavenCoordinates {

    private String id;

    public static MavenCoordinates maven(String groupId, String artifactId, String version) {
        MavenCoordinates coordinates = new MavenCoordinates();
        coordinates.setId(groupId + ':' + artifactId + ':' + version);
        return coordinates;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
