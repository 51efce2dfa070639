/*
 * Host stand-in: Robolectric keeps what it once read from an APK's path for the rest of the
 * process (ApkAssetsCache), so a file downloaded again to the same path would be judged on its
 * first contents. A phone reads the file that is there now: this shadow forgets the path before
 * each archive read, then reads as Robolectric does.
 */
package lt.ag.miskogis.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveReadingPackageManager extends ShadowApplicationPackageManager {

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
    Map<ApkAssetsCache.Key, Long> cache = ReflectionHelpers.getStaticField(ApkAssetsCache.class, "cachedApkAssetsPtrs");
    cache.remove(ApkAssetsCache.Key.newInstance(archiveFilePath, false, 0));
    return super.getPackageArchiveInfo(archiveFilePath, flags);
  }
}
