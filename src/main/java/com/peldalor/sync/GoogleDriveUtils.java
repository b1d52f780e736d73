package com.peldalor.sync;

import android.content.Context;

import com.peldalor.helper.AsyncTaskExecutorService;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Drive client shared by the single-file downloads, and the server setting of the app's Drive
 * and Calendar clients.
 */
public class GoogleDriveUtils {

    /**
     * Root URL the app's Drive and Calendar clients are built with. The default is the client
     * libraries' own (https://www.googleapis.com/); pointing it at another server, such as a
     * replacement on this machine, makes clients built afterwards talk to that one.
     */
    public static String serverRootUrl = Drive.DEFAULT_ROOT_URL;

    /**
     * Built on first use for the account in pref ACCOUNT_NAME; set to null when the account
     * changes, so the next download builds it again.
     */
    public static Drive mService;

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /**
     * Downloads one photo, by its name, from POPmemo/photo on Drive into
     * PathUtils.DIRECTORY_PHOTO. The result is true when the file is there.
     */
    public static class GDriveDownload extends AsyncTaskExecutorService<Void, Void, Boolean> {
        protected Context con;
        private final String fileName;

        public GDriveDownload(Context context, String fileName) {
            this.con = context;
            this.fileName = fileName;
        }

        @Override
        protected Boolean doInBackground(Void unused) {
            return downloadPhoto(con, fileName);
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    private static synchronized Drive getService(Context context, String accountName) {
        if (mService == null) {
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    context.getApplicationContext(), Collections.singletonList("https://www.googleapis.com/auth/drive.file"));
            credential.setSelectedAccountName(accountName);
            mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setRootUrl(serverRootUrl)
                    .build();
        }
        return mService;
    }

    /**
     * Needs a stored account and a network the sync settings allow (Wi-Fi, or mobile data too
     * when SYNCUSEDATA is on).
     */
    private static boolean downloadPhoto(Context context, String fileName) {
        String accountName = Utils.prefs.getString("ACCOUNT_NAME", null);
        if (accountName == null || fileName == null || fileName.isEmpty())
            return false;

        int network = NetworkUtils.getConnectivityStatus(context);
        boolean useData = Utils.prefs.getBoolean("SYNCUSEDATA", false);
        if (!(network == NetworkUtils.TYPE_WIFI || (useData && network == NetworkUtils.TYPE_MOBILE)))
            return false;

        java.io.File folder = new java.io.File(PathUtils.DIRECTORY_PHOTO);
        java.io.File target = new java.io.File(folder, fileName);
        try {
            // A name holding ".." or separators could point outside the photo folder.
            if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + java.io.File.separator))
                return false;

            Drive service = getService(context, accountName);

            File parent = findOne(service, "mimeType = '" + FOLDER_MIME + "' and title = 'POPmemo' and trashed = false");
            if (parent == null)
                return false;
            File photoFolder = findOne(service, "mimeType = '" + FOLDER_MIME + "' and title = '" + Utils.FOLDER_PHOTO
                    + "' and '" + parent.getId() + "' in parents and trashed = false");
            if (photoFolder == null)
                return false;

            String escapedName = fileName.replace("\\", "\\\\").replace("'", "\\'");
            List<File> files = list(service, "title = '" + escapedName + "' and '" + photoFolder.getId()
                    + "' in parents and trashed = false");
            if (files.isEmpty())
                return false;

            if (!folder.exists())
                folder.mkdirs();
            java.io.File temp = java.io.File.createTempFile("download", ".tmp", folder);
            try (OutputStream out = new FileOutputStream(temp)) {
                service.files().get(files.get(0).getId()).executeMediaAndDownloadTo(out);
            } catch (IOException | RuntimeException e) {
                temp.delete();
                throw e;
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The single file the query finds; null when there is none or more than one.
     */
    private static File findOne(Drive service, String query) throws IOException {
        List<File> files = list(service, query);
        return files.size() == 1 ? files.get(0) : null;
    }

    private static List<File> list(Drive service, String query) throws IOException {
        List<File> result = new ArrayList<>();
        Drive.Files.List request = service.files().list().setQ(query);
        do {
            FileList page = request.execute();
            result.addAll(page.getItems());
            request.setPageToken(page.getNextPageToken());
        } while (request.getPageToken() != null && !request.getPageToken().isEmpty());
        return result;
    }
}
