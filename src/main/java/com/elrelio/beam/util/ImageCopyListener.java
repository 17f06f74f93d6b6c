package com.elrelio.beam.util;

/**
 * Told by ImageCopier when its copy is written. Called on the copier's own thread, not the UI
 * thread.
 */
public interface ImageCopyListener {
    void onCopied(String destinationPath);
}
