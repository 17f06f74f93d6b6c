// Stand-in for Realm's RealmConfiguration (io.realm, 1.x API): names the realm file under the app's files
// directory; its absolute path keys the in-memory store of the Realm stand-in.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    private final File realmDirectory;
    private final String realmFileName;

    private RealmConfiguration(Builder builder) {
        realmDirectory = builder.directory;
        realmFileName = builder.fileName;
    }

    public String getPath() {
        return new File(realmDirectory, realmFileName).getAbsolutePath();
    }

    public static class Builder {
        private final File directory;
        private final String fileName = "default.realm";

        public Builder(Context context) {
            if (context == null) throw new IllegalArgumentException("A non-null Context must be provided");
            directory = context.getFilesDir();
        }

        /** The in-memory store keeps no schema between runs, so the version is only checked. */
        public Builder schemaVersion(long schemaVersion) {
            if (schemaVersion < 0) throw new IllegalArgumentException("Realm schema version numbers must be 0 (zero) or higher. Yours was: " + schemaVersion);
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
