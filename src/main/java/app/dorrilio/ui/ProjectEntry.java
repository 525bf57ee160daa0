package app.dorrilio.ui;

import java.util.ArrayList;

// A project with its files.
public final class ProjectEntry {
    public final String name;
    public final String path;
    public final boolean cloud;
    public final ArrayList<FileRecord> files = new ArrayList<>();

    public ProjectEntry(String name, String path, boolean cloud) {
        this.name = name;
        this.path = path;
        this.cloud = cloud;
    }

    // Last path segment, with trailing slashes stripped — for display in headers.
    public final String getDisplayName() {
        String trimmed = path.trim();
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        int slash = trimmed.lastIndexOf('/');
        String segment = trimmed.substring(slash + 1).trim();
        return segment.isEmpty() ? path : segment;
    }
}
