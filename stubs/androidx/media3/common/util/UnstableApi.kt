/*
 * Stand-in for androidx.media3's UnstableApi marker (androidx.media3 is not served): only what
 * the project names.
 */
package androidx.media3.common.util

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class UnstableApi
