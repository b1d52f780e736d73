/*
 * Around each test, starts a local Drive and Calendar server in a temporary folder and sets the
 * device state the app's Drive code checks, and offers static helpers to run the main looper and
 * read local data. before starts the server and points GoogleDriveUtils at it, resets static
 * state, installs a Play services package, adds ACCOUNT with the GET_ACCOUNTS permission and
 * connects Wi-Fi; after stops the server and deletes its storage. The instance methods build Drive
 * clients that talk to that server under a chosen account, to seed and inspect files.
 */
package com.peldalor.sync;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.peldalor.popmemo.PopMemoActivity;
import com.peldalor.sqlite.table.Memo;
import com.peldalor.stubs.DriveCalendarServer;
import com.peldalor.utils.PathUtils;
import com.peldalor.utils.Utils;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Drive/Calendar replacement server on loopback and the device state a Drive job needs
 * (Play services package, a Google account, Wi-Fi, the account permission), plus a Drive client
 * of the test's own to put files in and look at them: a JUnit rule, started before each test.
 */
public class DriveFixture extends ExternalResource {
    public static final String ACCOUNT = "anna@gmail.com";
    /**
     * The MIME type Drive uses for folders; folder and find rely on it.
     */
    public static final String FOLDER = "application/vnd.google-apps.folder";

    /**
     * Holds the server's files for the current test only; deleted in after.
     */
    private final TemporaryFolder storage = new TemporaryFolder();
    public DriveCalendarServer server;

    @Override
    protected void before() throws Throwable {
        // Created before the server, which is given its root as storage.
        storage.create();
        Application app = com.peldalor.AppState.reset();
        server = new DriveCalendarServer(storage.getRoot());
        server.start();
        // Set before anything builds a Drive service; the two cached services are nulled next so
        // none built against an earlier server is reused.
        GoogleDriveUtils.serverRootUrl = server.getRootUrl();
        SyncActivity.mService = null;
        GoogleDriveUtils.mService = null;
        NetworkUtils.syncStatus = "ready";
        PopMemoActivity.PopActivity = null;
        Utils.downloadList.clear();
        Utils.holidaysName.clear();
        Utils.holidaysDate.clear();
        Utils.koholidaysName.clear();
        Utils.koholidaysDate.clear();

        // An installed package entry under this name is what the Play services check finds.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(app.getPackageManager()).installPackage(gms);
        addAccount(ACCOUNT);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        network(ConnectivityManager.TYPE_WIFI);
        // The same name as the added account, so the app syncs as ACCOUNT unless a test changes
        // it.
        Utils.savePrefs("ACCOUNT_NAME", ACCOUNT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Override
    protected void after() {
        // Stopped before its folder is deleted.
        server.stop();
        storage.delete();
    }

    /** Connects the device to a network of that type (ConnectivityManager.TYPE_WIFI, TYPE_MOBILE). */
    public static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Arguments are detailed state, network type, subtype 0, available and state; the shadow
        // then reports this as the active network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    public static void addAccount(String name) {
        // com.google is the account type of Google accounts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
    }

    // ------------------------------------------------------------ waiting

    public static void idle(long millis) {
        // Moves the main looper's clock ahead and runs every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for at most 30 s of real time. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A real-time deadline of 30 s, because the awaited work runs on other threads that
        // virtual time does not drive.
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end) {
            // Each round advances 10 ms of virtual time, so delayed posts run as well.
            idle(10);
            if (condition.getAsBoolean()) {
                // Runs what is already due before returning, so tasks posted with the change that
                // met the condition have run.
                idle(0);
                return;
            }
            // Gives background threads a chance to progress between rounds.
            Thread.yield();
        }
        // One last check after the deadline; it fails with the caller's description in the
        // message.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    // ------------------------------------------------------------ local data

    public static java.io.File localFile(String dir, String name, String content) throws IOException {
        // Creates or overwrites the file with the UTF-8 content.
        java.io.File file = new java.io.File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** The bytes of the app's database file as it is now. */
    public static byte[] databaseBytes() throws IOException {
        return java.nio.file.Files.readAllBytes(PathUtils.DATA_DIRECTORY_DATABASE.toPath());
    }

    public static List<String> memoNotes() {
        List<String> notes = new ArrayList<>();
        // Notes in the order getAllMemoList(0, 0) returns them, which the tests' list comparisons
        // depend on.
        for (Memo memo : Utils.db.getAllMemoList(0, 0)) notes.add(memo.getNote());
        return notes;
    }

    // ------------------------------------------------------------ the test's own Drive client

    public Drive drive(String account) {
        // Sends the account name in its bearer header, which keeps each account's files apart on
        // the server; the root URL points at the test server.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer stand-in:" + account))
                .setRootUrl(server.getRootUrl()).build();
    }

    public Drive drive() {
        return drive(ACCOUNT);
    }

    public File folder(Drive drive, String title, File parent) throws IOException {
        File meta = new File().setTitle(title).setMimeType(FOLDER);
        // With a null parent the folder is inserted with no parents set.
        if (parent != null) meta.setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
        return drive.files().insert(meta).execute();
    }

    public File folder(String title, File parent) throws IOException {
        return folder(drive(), title, parent);
    }

    public File upload(Drive drive, File parent, String title, String mime, byte[] content, String description) throws IOException {
        File meta = new File().setTitle(title).setMimeType(mime).setDescription(description)
                .setParents(Collections.singletonList(new ParentReference().setId(parent.getId())));
        // Metadata and content go in one insert; the mime string is also the content type, even
        // when empty.
        return drive.files().insert(meta, new ByteArrayContent(mime, content)).execute();
    }

    /** Titles of the files the query finds, in the order the server lists them. */
    public List<String> titles(Drive drive, String q) throws IOException {
        List<String> titles = new ArrayList<>();
        for (File file : drive.files().list().setQ(q).execute().getItems()) titles.add(file.getTitle());
        return titles;
    }

    public List<String> titles(String q) throws IOException {
        return titles(drive(), q);
    }

    /** The one folder of that title under the parent (or anywhere when parent is null). */
    public File find(String title, File parent) throws IOException {
        // For title backup under a parent with id p the query reads title = 'backup' and mimeType
        // = FOLDER and 'p' in parents.
        String q = "title = '" + title + "' and mimeType = '" + FOLDER + "'"
                + (parent == null ? "" : " and '" + parent.getId() + "' in parents");
        List<File> items = drive().files().list().setQ(q).execute().getItems();
        // Fails the test when no folder or more than one matches, quoting the count.
        assertTrue(title + " folders: " + items.size(), items.size() == 1);
        return items.get(0);
    }

    public List<String> childTitles(File parent) throws IOException {
        // Every file whose parents include this folder, subfolders included.
        return titles("'" + parent.getId() + "' in parents");
    }

    public byte[] content(String title, File parent) throws IOException {
        // Takes the first file with that title in the folder; with none, get(0) throws.
        List<File> items = drive().files().list().setQ("title = '" + title + "' and '" + parent.getId() + "' in parents")
                .execute().getItems();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Downloads the file's media bytes rather than its metadata.
        drive().files().get(items.get(0).getId()).executeMediaAndDownloadTo(out);
        return out.toByteArray();
    }
}
