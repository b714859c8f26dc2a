/*
 * Lists MediaStore audio or video items as maps for the Dart side: both public calls query the
 * external content uri of their kind and turn each cursor row into a map holding the item's
 * content uri built from its id, its name, duration and size. The list is filled in one pass over
 * the cursor, which use closes afterwards.
 */
package app.nativebridge

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/**
 * The media library's listing: one map a MediaStore item, with its content uri (the one that
 * copyToCache and extractAudio take), name, duration in ms and size in bytes.
 */
object MediaLibrary {

    /** Audio items. */
    fun listAudio(ctx: Context): List<Map<String, Any?>> = list(ctx, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)

    /** Video items. */
    fun listVideo(ctx: Context): List<Map<String, Any?>> = list(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)

    // A failure, such as a SecurityException without the media permission, propagates to the
    // channel's guard, which answers it as an error.
    private fun list(ctx: Context, base: Uri): List<Map<String, Any?>> {
        // The getters below read by position, so this order fixes the indexes: 0 id, 1 name, 2
        // duration, 3 size.
        val columns = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION,
            MediaStore.MediaColumns.SIZE,
        )
        val items = ArrayList<Map<String, Any?>>()
        // A null cursor from the resolver leaves the list empty instead of failing.
        ctx.contentResolver.query(base, columns, null, null, null)?.use { c ->
            while (c.moveToNext()) {
                items += mapOf(
                    "uri" to ContentUris.withAppendedId(base, c.getLong(0)).toString(),
                    "name" to c.getString(1),
                    "duration" to c.getLong(2),
                    "size" to c.getLong(3),
                )
            }
        }
        return items
    }
}
