/*
 * Accepts a file name only when it begins with the prefix entry and ends with the suffix entry of
 * affixes; the directory and the stored ExtensionManager are not consulted.
 */
package com.esri.arcgis.discovery.admin.services;

import java.io.File;
import java.io.FilenameFilter;

class ExtensionFilter implements FilenameFilter {
    final ExtensionManager outer;
    private static final String affixes[] = {
        "".intern(), // 0, suffix
        "".intern(), // 1, prefix
    };

    ExtensionFilter(ExtensionManager outer) {
        super();
        this.outer = outer;
    }

    @Override
    public boolean accept(File dir,
                          String name) {
        // The prefix check comes first, and the suffix is checked only when it passes.
        if (name.startsWith(affixes[1]) &&
            name.endsWith(affixes[0])) {
            // File is an extension
            return true;
        } else {
            return false;
        }
    }
}
