/*
 * Checks the MD5 hex form used by SignatureHelper, and how getSignatureHash joins the digests of
 * the package's certificates.
 */
package com.garvotix.glamsquad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignatureHelperTest
{
    @Test
    public void md5KeepsTheLeadingZeroOfEachByte()
    {
        // The digest of no bytes holds 0x00, 0x04 and 0x09.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", SignatureHelper.md5(new byte[0]));
    }

    @Test
    public void signatureHashJoinsEachCertificatesMd5InOrder()
    {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Two certificates, the empty one and "a", are expected back as their two MD5 digests. The
        // digests are comma-joined in array order, with no trailing comma.
        info.signatures = new Signature[] {new Signature(new byte[0]), new Signature(new byte[] {'a'})};

        assertEquals("d41d8cd98f00b204e9800998ecf8427e,0cc175b9c0f1b6a831c399e269772661",
                SignatureHelper.getSignatureHash(app));
    }
}
