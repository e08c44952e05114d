package com.ralmeza.studybuddy.kirti.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Base64
import android.util.LruCache
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.ralmeza.studybuddy.kirti.KPageUpload
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/** One page waiting to be sent: a local copy of a photo or a PDF, with its MIME type. */
data class PageDraft(val file: File, val mime: String) {
    /** The page as an upload (base64 with its MIME type). */
    fun toInlineImage(): KPageUpload = Pages.encode(this)
}

/** Homework pages on the phone: copies, camera files, upload encoding and previews. */
object Pages {
    private const val PDF = "application/pdf"
    private const val UPLOAD_SIDE = 2000
    /** Base64 characters one homework may carry in total. */
    private const val MAX_UPLOAD_CHARS = 20_000_000

    private fun dir(ctx: Context): File = File(ctx.cacheDir, "kirti-pages").apply { mkdirs() }

    /** Copies a picked photo or PDF into the cache; null when it is neither or can't be read. */
    fun copyIn(ctx: Context, uri: Uri): PageDraft? = runCatching {
        val ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString()).lowercase()
        val mime = ctx.contentResolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: return null
        if (mime != PDF && !mime.startsWith("image/")) return null
        val file = File(dir(ctx), UUID.randomUUID().toString() + if (mime == PDF) ".pdf" else ".jpg")
        ctx.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            ?: return null
        if (file.length() == 0L) { file.delete(); return null }
        PageDraft(file, mime)
    }.getOrNull()

    /** A new, empty file for the camera to write the next photo into. */
    fun newPhotoFile(ctx: Context): File = File(dir(ctx), "photo-${UUID.randomUUID()}.jpg")

    /** The content URI the camera app may write [file] through (the app's FileProvider). */
    fun uriFor(ctx: Context, file: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)

    /** Encodes a page for upload: photos as JPEG no larger than [UPLOAD_SIDE] on a side, PDFs as they are. */
    fun encode(draft: PageDraft): KPageUpload {
        if (draft.mime == PDF) return KPageUpload(PDF, b64(draft.file.readBytes()))
        val bmp = decodeSampled(draft.file.readBytes(), UPLOAD_SIDE)
            ?: return KPageUpload(draft.mime, b64(draft.file.readBytes()))
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out)
        return KPageUpload("image/jpeg", b64(out.toByteArray()))
    }

    /** What stops these pages from being sent, in words for the child; null when they can go. */
    fun problem(uploads: List<KPageUpload>): String? = when {
        uploads.isEmpty() -> "Add a page first."
        uploads.any { it.base64.isEmpty() } -> "A page could not be read. Remove it and add it again."
        uploads.sumOf { it.base64.length.toLong() } > MAX_UPLOAD_CHARS -> "These pages are too big to send. Try fewer pages."
        else -> null
    }

    /** A plain page with [lines] written on it, saved as a photo (for shared text and tries without a camera). */
    fun samplePage(ctx: Context, lines: List<String>): PageDraft {
        val bmp = Bitmap.createBitmap(1240, 1754, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 44f }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 80f, 160f + i * 72f, paint) }
        val file = File(dir(ctx), "sample-${UUID.randomUUID()}.jpg")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return PageDraft(file, "image/jpeg")
    }

    /** A preview of the page (the first page of a PDF); null when it can't be drawn. */
    fun thumbnail(draft: PageDraft, maxSide: Int = 800): Bitmap? = runCatching {
        if (draft.mime != PDF) return@runCatching decodeSampled(draft.file.readBytes(), maxSide)
        pdf(draft) { r ->
            r.openPage(0).use { page ->
                val scale = maxSide.toFloat() / maxOf(page.width, page.height)
                val bmp = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1),
                    (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                bmp.eraseColor(Color.WHITE)
                page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                bmp
            }
        }
    }.getOrNull()

    /** Decodes image bytes, halving the size until the longer side is at most [maxSide]; null when not an image. */
    fun decodeSampled(bytes: ByteArray, maxSide: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > maxSide || bounds.outHeight / sample > maxSide) sample *= 2
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /** Pages in a PDF page draft; 1 when the file can't be opened. */
    fun pdfPageCount(draft: PageDraft): Int = runCatching { pdf(draft) { it.pageCount } }.getOrDefault(1)

    private fun <T> pdf(draft: PageDraft, body: (PdfRenderer) -> T): T =
        ParcelFileDescriptor.open(draft.file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
            PdfRenderer(fd).use(body)
        }

    private fun b64(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/** Question and page pictures already fetched in this run, by their address. */
object QuestionPics {
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
