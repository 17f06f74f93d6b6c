package com.elrelio.beam.util;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an image, given as a file path or a content:// uri, to destDir/destFileName on its own
 * thread, then tells the listener the path of the copy. A content:// source needs setContext
 * before start. Nothing is reported when the copy fails.
 */
public class ImageCopier extends Thread {
    private final String source;
    private final String destDir;
    private final boolean deleteSource;
    private final String destFileName;
    private final boolean overwrite;
    private ImageCopyListener listener;
    private Context context;

    /**
     * deleteSource removes a source file once it is copied; without overwrite an existing copy is
     * reported as it is.
     */
    public ImageCopier(String source, String destDir, boolean deleteSource, String destFileName,
                       boolean overwrite) {
        this.source = source;
        this.destDir = destDir;
        this.deleteSource = deleteSource;
        this.destFileName = destFileName;
        this.overwrite = overwrite;
    }

    public void setListener(ImageCopyListener listener) {
        this.listener = listener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        File dir = new File(destDir);
        dir.mkdirs();
        File dest = new File(dir, destFileName);
        try {
            boolean isUri = source.startsWith("content://");
            File src = isUri ? null : new File(source);
            // Copying a file onto itself would empty it, so it is reported as already copied.
            boolean same = src != null && src.getCanonicalPath().equals(dest.getCanonicalPath());
            if (!same && (overwrite || !dest.exists())) {
                InputStream in = isUri ? context.getContentResolver().openInputStream(Uri.parse(source))
                        : new FileInputStream(src);
                OutputStream out = new FileOutputStream(dest);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                if (deleteSource && src != null) {
                    src.delete();
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e("ImageCopier", "copy of " + source + " failed", e);
            return;
        }
        if (listener != null) {
            listener.onCopied(dest.getAbsolutePath());
        }
    }
}
