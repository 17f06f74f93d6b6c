/*
 * Keeps a one-line username/password login cache in app-private storage, imports per-contact chat
 * history files into Realm, and writes image bytes to external storage. The two-argument
 * constructor creates the storage directory for a given kind of data, and importAllHistory walks
 * the history directory, handing each file to importHistoryFile. Importing reads the login cache
 * to name the user's own messages, so saveLoginCache must have stored a line first. The writer and
 * reader fields are shared by every method that opens a file, so each call replaces the previous
 * stream.
 */
package com.elrelio.beam;

import android.content.Context;
import android.os.Environment;

import com.elrelio.beam.data.Chat;
import com.elrelio.beam.data.ChatMessage;
import com.elrelio.beam.data.ServerMessage;

import io.realm.Realm;

import app.util.AppUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CredentialStore {

    private final String historyFileName = "BeamRecordDataBase_ChatHist.txt";
    private final String loginCacheFileName = "BeamLoginCache.txt";
    private Context context;
    private BufferedWriter writer;
    private BufferedReader reader;
    /**
     * historyType holds the history file name in the one-argument constructor, or a keyword in the
     * two-argument one; it is only read while constructing.
     */
    private String historyType, appName = "Beam_App";

    public CredentialStore(Context context) {

        this.context = context;
        historyType = historyFileName;
    }

    /**
     * Picks a directory under the app files dir by keyword: "roster" gives roster/, "hash" gives
     * hash/h/, anything else gives history/. File.mkdir creates one level only, so for "hash" the
     * parent hash/ is made before hash/h/.
     */
    public CredentialStore(Context context, String historyType) {

        this.context = context;
        this.historyType = historyType;
        File dir;
        if (historyType.equals("roster")) {
            dir = new File(this.context.getFilesDir() + "/roster/");
        } else {
            if (historyType.equals("hash")) {
                dir = new File(this.context.getFilesDir() + "/hash/");
                dir.mkdir();
                dir = new File(this.context.getFilesDir() + "/hash/h/");
            } else dir = new File(this.context.getFilesDir() + "/history/");
        }
        dir.mkdir();
    }

    /**
     * Overwrites the cache file (append false) with a single "username password" line, so only the
     * latest pair is kept. Returns true only after the write completes; a non-writable file or an
     * IOException gives false.
     */
    public boolean saveLoginCache(String username, String password) {

        try {
            File cred = new File(context.getFilesDir(), loginCacheFileName);

            if (!cred.exists()) {
                cred.createNewFile();
            }
            if (cred.canWrite()) {

                writer = new BufferedWriter(new FileWriter(cred, false));
                writer.write(username + " " + password);
                writer.newLine();
                writer.flush();
                writer.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns null when the file is missing, unreadable or empty. The split limit of 2 breaks only
     * at the first space, so a line "alice pa ss" yields ["alice", "pa ss"] and passwords may
     * contain spaces, while user names may not.
     */
    public String[] loadLoginCache() {

        String credentials = null;
        String[] credentialArray = null;
        try {
            File cred = new File(context.getFilesDir(), loginCacheFileName);

            if (cred.exists() && cred.canRead()) {

                reader = new BufferedReader(new FileReader(cred));
                credentials = reader.readLine();
                if (credentials != null) {
                    credentialArray = credentials.split(" ", 2);
                    reader.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return credentialArray;
    }

    /**
     * Opening with MODE_PRIVATE truncates the file, and writing zero bytes leaves it empty, so a
     * later loadLoginCache reads a null line and returns null.
     */
    public boolean clearLoginCache() {

        try {
            FileOutputStream fout;
            fout = context.openFileOutput(loginCacheFileName, Context.MODE_PRIVATE);
            if (fout != null) {
                fout.write(new String().getBytes());
                fout.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The file's name is the friend name of the Chat it feeds. The Chat is found or created, then
     * every line is parsed as a JSON ServerMessage and appended inside one Realm transaction for
     * the whole file. Lines that are not valid JSON are printed and skipped without stopping the
     * import.
     */
    private void importHistoryFile(File historyFile) {

        final String threadName = historyFile.getName();
        Realm realm = Realm.getDefaultInstance();
        String myname = loadLoginCache()[0];
        try {

            reader = new BufferedReader(new FileReader(historyFile));

            Chat chat = realm.where(Chat.class).equalTo("friendName", threadName).findFirst();
            realm.beginTransaction();
            if (chat == null) {
                realm.copyToRealm(new Chat(threadName));
                chat = realm.where(Chat.class).equalTo("friendName", threadName).findFirst();
            }

            String currentString;
            while ((currentString = reader.readLine()) != null) {

                try {
                    ServerMessage message = new ServerMessage(new JSONObject(currentString));
                    boolean mine = message.hasFlag("isMine");
                    // Messages flagged isMine are attributed to the cached user name, all others
                    // to the friend.
                    String sentBy = mine ? myname : threadName;
                    ChatMessage chatMessage = new ChatMessage(mine, sentBy, message.text, message.hasFlag("isImage") ? 1 : 0, null);
                    // Sequence 1 marks messages flagged unsent; every other message gets 2.
                    if (message.hasFlag("unsent")) chatMessage.setSequence(1);
                    else chatMessage.setSequence(2);
                    // The Calendar starts at the current time, so a message with an empty date or
                    // time is stamped with the moment of import.
                    Calendar calendar = Calendar.getInstance();
                    try {
                        if (message.date != null && message.date.length() > 0 && message.time != null && message.time.length() > 0)
                            calendar.setTime(new SimpleDateFormat("MM/dd/yyyy hh:mm a").parse(message.date + " " + message.time));
                        chatMessage.setDate(calendar.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    chatMessage.setBeamStatus(message.beamStatus);

                    chat.getMessages().add(chatMessage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            reader.close();
            realm.commitTransaction();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached with an open transaction only when an IOException interrupted the loop, in which
        // case the messages appended so far are still committed.
        if (realm.isInTransaction()) realm.commitTransaction();
        realm.close();
    }

    public void importAllHistory() {

        // listFiles returns null when the directory does not exist, in which case nothing is
        // imported.
        File historyDir = new File(context.getFilesDir() + "/history");
        File[] fileList = historyDir.listFiles();
        if (fileList != null) for (File file : fileList) {
            importHistoryFile(file);
        }
    }

    /**
     * Thumbnails go to the app-specific external dir under beam/thumb/, full images to beam/ on
     * shared external storage. Returns null when external storage is not mounted or when the name
     * resolves outside the chosen directory; otherwise returns the file's absolute path.
     */
    public String saveImage(boolean isThumbnail, String name, byte[] data) {

        if (!AppUtils.isExternalStorageMounted()) return null;

        File dir;
        if (isThumbnail) {
            dir = new File(context.getExternalFilesDir(null) + "/beam/thumb/");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + "/beam/");
        }
        dir.mkdirs();

        File file = new File(dir, name);
        try {
            // Comparing canonical paths rejects names such as "../x" that would escape dir; the
            // trailing separator stops a sibling like "beam2" from matching the "beam" prefix.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return file.getAbsolutePath();

    }
}
