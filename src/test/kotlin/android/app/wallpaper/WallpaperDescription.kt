// Test classpath only: Robolectric 4.18.1's ShadowWallpaperManager refers to this API 36 class, which
// SDK 35 lacks, so WallpaperManager.getInstance would throw NoClassDefFoundError without it.
package android.app.wallpaper

/**
 * Left empty, since the shadow only needs the class to load.
 */
class WallpaperDescription
