package helpers

import android.content.pm.ProviderInfo
import com.google.firebase.provider.FirebaseInitProvider

/**
 * The host's part of starting the app, which Robolectric leaves out: Android creates the manifest's content
 * providers before the application, and gives the app a native library folder, which Fresco's SoLoader reads
 * when MyApplication initialises it.
 */
class HostApplication : MyApplication() {
    override fun onCreate() {
        FirebaseInitProvider().attachInfo(this, ProviderInfo())
        applicationInfo.nativeLibraryDir = filesDir.path
        super.onCreate()
    }
}
