package galnoza;

import java.io.File;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter showing the folders and the files of one extension.
 */
public final class ExtensionFileFilter extends FileFilter {

    /**
     * Description shown in the chooser.
     */
    private final String description;

    /**
     * Extension accepted, with its dot.
     */
    private final String extension;

    /**
     * Constructor.
     * @param theDescription the description shown
     * @param theExtension the extension accepted, such as ".csv"
     */
    public ExtensionFileFilter(final String theDescription, final String theExtension) {
        this.description = theDescription;
        this.extension = theExtension;
    }

    @Override
    public boolean accept(final File file) {
        return file.isDirectory() || file.getName().toLowerCase(Locale.ROOT).endsWith(extension);
    }

    @Override
    public String getDescription() {
        return description;
    }
}
