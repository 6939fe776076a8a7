package helpers

/**
 * The host's part: Robolectric gives the app no native library folder, which Fresco's SoLoader reads
 * when MyApplication initialises it.
 */
class HostApplication : MyApplication() {
    override fun onCreate() {
        applicationInfo.nativeLibraryDir = filesDir.path
        super.onCreate()
    }
}
