package com.pridevik.watcher;

import androidx.core.content.FileProvider;

/**
 * The FileProvider that shares the log files (authority "<package>.logger", paths in
 * xml/simple_lib_provider_paths); its own name keeps it apart from other FileProviders in the app.
 */
public class SimpleFileProvider extends FileProvider {
}
