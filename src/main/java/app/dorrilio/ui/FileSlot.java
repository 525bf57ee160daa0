/*
 * Immutable holder that pairs one file record with the project entries placed to its left and
 * right.
 */
package app.dorrilio.ui;

public final class FileSlot {

    public final ProjectEntry left;
    public final FileRecord file;
    public final ProjectEntry right;

    public FileSlot(ProjectEntry left, FileRecord file, ProjectEntry right) {
        this.left = left;
        this.file = file;
        this.right = right;
    }
}
