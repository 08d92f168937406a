/*
 * Only v1 signature blocks are read, taking the first certificate of each without checking it
 * against the archive, and the last block found sets signingInfo. Android's own parser also reads
 * v2 and v3 signatures.
 */
package com.raldedor.android.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for reading a package archive: Robolectric's getPackageArchiveInfo gives null for a
 * real APK, so this reads the archive's manifest (package, version, minimum SDK) and its v1
 * signer, as Android's package parser would.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try (ApkFile apk = new ApkFile(archiveFilePath); ZipFile zip = new ZipFile(archiveFilePath)) {
            ApkMeta meta = apk.getApkMeta();
            PackageInfo info = new PackageInfo();
            info.packageName = meta.getPackageName();
            info.versionName = meta.getVersionName();
            info.setLongVersionCode(meta.getVersionCode());
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = meta.getPackageName();
            info.applicationInfo.minSdkVersion = Integer.parseInt(meta.getMinSdkVersion());
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    if (entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                        try (InputStream block = zip.getInputStream(entry)) {
                            Certificate signer = CertificateFactory.getInstance("X.509")
                                    .generateCertificates(block).iterator().next();
                            info.signingInfo = signedBy(signer);
                        }
                    }
                }
            }
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Signing info for one v1 signer. */
    public static SigningInfo signedBy(Certificate signer) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[]{new Signature(signer.getEncoded())});
        return info;
    }
}
