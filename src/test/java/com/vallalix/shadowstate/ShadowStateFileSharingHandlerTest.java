/*
 * Tests the handler activity that receives shared snapshot files, and its static share call, under
 * Robolectric. A receive test writes a file into the cache dir and opens the handler with a VIEW
 * intent for it. It then checks four things: the copy in ShadowStateSnapshots, the Unity message
 * logged by the stub, that Unity's activity starts and the handler finishes, and the name poll
 * that answers once. Share tests first create Unity's activity, because the chooser is started
 * from it. The provider's root cache is emptied before each test.
 */
package com.vallalix.shadowstate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ShadowStateFileSharingHandlerTest
{
    /**
     * Must match the authority of the provider the app declares, since getUriForFile looks up its
     * paths by this string.
     */
    private static final String kAuthority = "com.garvotix.glamsquad.shadowstate.fileprovider";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the handler saves into. Nothing here creates it, so if it does not exist, nothing
     * was saved.
     */
    private final File snapshots = new File(app.getExternalFilesDir(null), "ShadowStateSnapshots");

    @Before
    public void forgetProviderRoots() throws ReflectiveOperationException
    {
        // FileProvider keeps each authority's roots in a static cache, but each test has its own
        // external files dir.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private File write(File file, String content) throws IOException
    {
        // Creates missing parents such as Saves or ShadowStateSnapshots. The result of mkdirs is
        // ignored, so a failure shows up as an IOException from Files.write.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    private static String read(File file) throws IOException
    {
        // Both read and write use the platform default charset, so the contents compare equal.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Opens the handler as Android does for a VIEW of the file that another app sends. */
    private ShadowStateFileSharingHandler receive(String name, String content) throws IOException
    {
        // The sent file lies in the cache dir, outside the snapshots folder, so any copy found
        // there was made by the handler.
        File sent = write(new File(app.getCacheDir(), name), content);
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))).get();
    }

    private static ActivityController<ShadowStateFileSharingHandler> open(Intent intent)
    {
        // Only onCreate runs. The returned controller lets a test hand the same instance a later
        // intent through newIntent.
        return Robolectric.buildActivity(ShadowStateFileSharingHandler.class, intent).create();
    }

    private static void assertStartedUnity(Activity handler)
    {
        // getNextStartedActivity takes the intent off the queue. If nothing was started, it is
        // null and this fails with NullPointerException rather than an assertion error.
        Intent started = shadowOf(handler).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(handler.isFinishing());
    }

    @Test
    public void receivedFileIsSavedSentToUnityAndPolledOnce() throws IOException
    {
        ShadowStateFileSharingHandler handler = receive("snap.zip", "state");

        assertEquals("state", read(new File(snapshots, "snap.zip")));
        List<String> messages = ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
        // Exactly one message arrives. The stub formats it as object.method(argument), here the
        // handler object, DidReceiveSharedFile and the saved name.
        assertEquals(List.of("ShadowStateFileSharingHandler.DidReceiveSharedFile(snap.zip)"), messages);
        assertStartedUnity(handler);
        assertEquals("snap.zip", ShadowStateFileSharingHandler.shadowStateGetAndClearLastReceivedZipFileName());
        assertEquals("", ShadowStateFileSharingHandler.shadowStateGetAndClearLastReceivedZipFileName());
    }

    @Test
    public void savedNamesStayUniqueAndInsideTheFolder() throws IOException
    {
        // Saved as plain snap.zip, as its content "first" shows below, so the backslashed parent
        // path does not leave the folder.
        receive("..\\snap.zip", "first");
        // A clashing name gets _1 before the extension, giving snap_1.zip.
        receive("snap.zip", "second");
        receive(".hidden", "third");
        // A name that starts with a dot counts as having no extension, so the suffix goes at the
        // end: .hidden_1.
        receive(".hidden", "fourth");

        String[] saved = snapshots.list();
        // File.list gives no set order, so the names are sorted before comparing.
        Arrays.sort(saved);
        assertArrayEquals(new String[] {".hidden", ".hidden_1", "snap.zip", "snap_1.zip"}, saved);
        assertEquals("first", read(new File(snapshots, "snap.zip")));
        assertEquals("fourth", read(new File(snapshots, ".hidden_1")));
    }

    @Test
    public void contentUriIsSavedUnderTheProvidersDisplayName() throws IOException
    {
        File game = write(new File(app.getExternalFilesDir(null), "Saves/slot.zip"), "slot");
        // The four-argument getUriForFile makes the provider report Shared.zip as the display
        // name. The saved name therefore comes from the provider, not from slot.zip in the path.
        Uri uri = FileProvider.getUriForFile(app, kAuthority, game, "Shared.zip");

        open(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals("slot", read(new File(snapshots, "Shared.zip")));
    }

    @Test
    public void otherIntentSavesNothingAndStillStartsUnityButANewViewIntentSaves() throws IOException
    {
        File sent = write(new File(app.getCacheDir(), "next.zip"), "next");
        // A SEND intent saves nothing, yet Unity's activity is still started and the handler
        // finishes.
        ActivityController<ShadowStateFileSharingHandler> handler = open(new Intent(Intent.ACTION_SEND, Uri.fromFile(sent)));
        assertFalse(snapshots.exists());
        assertStartedUnity(handler.get());

        // newIntent delivers a VIEW to the same instance, so onNewIntent must save just as
        // onCreate does.
        handler.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent)));
        assertEquals("next", read(new File(snapshots, "next.zip")));
    }

    @Test
    public void shareOffersTheFileThroughTheProviderFromUnitysActivity() throws IOException
    {
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).create().get();
        File saved = write(new File(snapshots, "snap.zip"), "state");

        ShadowStateFileSharingHandler.ShadowStateShareFileWithPath(saved.getPath());
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        // The expected URI is the authority, then the root name external_files, then the path
        // below the external files dir.
        assertEquals(Uri.parse("content://" + kAuthority + "/external_files/ShadowStateSnapshots/snap.zip"),
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The read grant lets the app picked in the chooser open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test(expected = IllegalArgumentException.class)
    public void shareRefusesAPathOutsideTheProvidersPaths() throws IOException
    {
        // Unity's activity exists so that the only expected failure is the path check.
        Robolectric.buildActivity(UnityPlayerActivity.class).create();
        // The cache dir lies outside the provider's paths. The test expects the
        // IllegalArgumentException to pass out of the share call.
        ShadowStateFileSharingHandler.ShadowStateShareFileWithPath(write(new File(app.getCacheDir(), "x.zip"), "x").getPath());
    }
}
