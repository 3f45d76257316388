/*
 * Runs the plug-in's three entry points under Robolectric, with Unity's activity stubbed, and
 * prints what each gives back. The snapshot path, hint text and certificate file come from system
 * properties. The snapshot goes to the handler as a VIEW intent, and the run prints the Unity
 * messages, the activity the handler starts and two polls of the received name. The saved copy is
 * then shared from Unity's activity, and a dialog holding one EditText gets the hint. Last, the
 * certificate file becomes the package's only signature before the hash is taken. Unity's activity
 * is set up first because the share is started from it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.garvotix.glamsquad.EditTextHintHelper;
import com.garvotix.glamsquad.SignatureHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vallalix.shadowstate.ShadowStateFileSharingHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part, Unity's and Android's, for the plug-in under Robolectric:
 * mvn -q test -Dtest=UnityHostExample -Dsnapshot=FILE -Dhint=TEXT -Dcert=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // setup() runs the lifecycle through resume, so the stub's onCreate has made this activity
        // UnityPlayer.currentActivity before the plug-in is called.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("Unity activity: " + UnityPlayer.currentActivity.getLocalClassName());

        // A missing -Dsnapshot property gives null, and new File(null) throws
        // NullPointerException.
        Uri snapshot = Uri.fromFile(new File(System.getProperty("snapshot")));
        // Only create() runs, so the handler deals with the intent in onCreate and is never
        // resumed.
        Activity handler = Robolectric.buildActivity(ShadowStateFileSharingHandler.class,
                new Intent(Intent.ACTION_VIEW, snapshot)).create().get();
        // The UnityPlayer stub logs each UnitySendMessage under the tag "Unity", so this loop
        // shows what the handler sent.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Unity"))
        {
            System.out.println("Unity got: " + log.msg);
        }
        System.out.println("Handler started: " + shadowOf(handler).getNextStartedActivity().getComponent().getShortClassName()
                + ", finished: " + handler.isFinishing());
        String saved = ShadowStateFileSharingHandler.shadowStateGetAndClearLastReceivedZipFileName();
        System.out.println("Poll: \"" + saved + "\"");
        // The first poll clears the name, so the handler tests expect an empty string from this
        // second poll.
        System.out.println("Poll again: \"" + ShadowStateFileSharingHandler.shadowStateGetAndClearLastReceivedZipFileName() + "\"");

        // Rebuilds the path the handler saved into, the ShadowStateSnapshots folder under the
        // external files dir, so that this copy can be shared.
        File copy = new File(app.getExternalFilesDir(null), "ShadowStateSnapshots/" + saved);
        ShadowStateFileSharingHandler.ShadowStateShareFileWithPath(copy.getPath());
        // The share is started as a chooser whose EXTRA_INTENT holds the SEND intent that carries
        // the content URI.
        Intent send = shadowOf(unity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("Shared: " + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        Dialog dialog = new Dialog(unity);
        EditText input = new EditText(unity);
        dialog.setContentView(input);
        dialog.show();
        boolean hinted = EditTextHintHelper.trySetHint(dialog, System.getProperty("hint"));
        // The main looper is drained before the hint is read, as in the helper's own test, so any
        // posted work has run.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("trySetHint: " + hinted + ", hint: " + input.getHint());

        byte[] cert = Files.readAllBytes(Paths.get(System.getProperty("cert")));
        // This replaces the signatures in Robolectric's package info. getSignatureHash then sees
        // only this certificate, and per its test it returns the MD5 hex of each certificate,
        // joined by commas.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        System.out.println("Signature hash: " + SignatureHelper.getSignatureHash(unity));
    }
}
