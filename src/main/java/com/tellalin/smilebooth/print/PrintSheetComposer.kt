/*
 * Builds 1200 × 1800 print sheets from source images on disk that must have exact sizes, and
 * writes each sheet as a JPEG into a compositions folder under the app's private files. Both
 * public methods follow the same path: decode the sources, check their exact pixel sizes, draw
 * them onto a white canvas, then pass the canvas to save, which builds the file name from the
 * event id, job id and a layout suffix. Nested finally blocks recycle the output and the sources
 * whether the checks, drawing and saving succeed or throw.
 */
package com.tellalin.smilebooth.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import java.io.File
import java.io.FileOutputStream

class PrintSheetComposer(context: Context) {
    /**
     * The folder is created when the composer is built, so save can open files in it directly.
     */
    private val directory = File(context.filesDir, "SmileBooth/PrintQueue/compositions").apply { mkdirs() }

    /**
     * Places two 600 × 1800 strips side by side, the first at x 0–600 and the second at x
     * 600–1200, and returns the saved sheet.
     */
    fun composePairedStrips(
        eventId: String,
        jobId: String,
        leftPath: String,
        rightPath: String,
        jpegQuality: Int
    ): File {
        val left = decode(leftPath)
        val right = decode(rightPath)
        try {
            // Any other size throws IllegalArgumentException before the output bitmap is
            // allocated, and the outer finally still recycles both strips.
            require(left.width == 600 && left.height == 1_800) { "La primera tira debe medir 600 × 1800 px." }
            require(right.width == 600 && right.height == 1_800) { "La segunda tira debe medir 600 × 1800 px." }
            val output = Bitmap.createBitmap(1_200, 1_800, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(output)
                canvas.drawColor(Color.WHITE)
                val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                canvas.drawBitmap(left, null, Rect(0, 0, 600, 1_800), paint)
                canvas.drawBitmap(right, null, Rect(600, 0, 1_200, 1_800), paint)
                // Save finishes compressing before the inner finally recycles the output, so
                // returning from inside the try is safe for the bitmap.
                return save(output, eventId, jobId, "paired-strips", jpegQuality)
            } finally {
                output.recycle()
            }
        } finally {
            left.recycle()
            right.recycle()
        }
    }

    fun composeMiniPolaroids(
        eventId: String,
        jobId: String,
        sourcePaths: List<String>,
        jpegQuality: Int
    ): File {
        // An empty list, or one with five or more paths, is rejected before any file is decoded.
        require(sourcePaths.size in 1..4) { "La hoja Mini-polaroid acepta entre 1 y 4 fotos." }
        val bitmaps = sourcePaths.map { decode(it) }
        try {
            require(bitmaps.all { it.width == 600 && it.height == 900 }) {
                "Cada Mini-polaroid debe medir 600 × 900 px."
            }
            val output = Bitmap.createBitmap(1_200, 1_800, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(output)
                canvas.drawColor(Color.WHITE)
                val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
                // Index 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right, so three
                // photos leave the bottom-right quadrant white.
                val targets = arrayOf(
                    Rect(0, 0, 600, 900),
                    Rect(600, 0, 1_200, 900),
                    Rect(0, 900, 600, 1_800),
                    Rect(600, 900, 1_200, 1_800)
                )
                bitmaps.forEachIndexed { index, bitmap ->
                    canvas.drawBitmap(bitmap, null, targets[index], paint)
                }
                return save(output, eventId, jobId, "mini-sheet", jpegQuality)
            } finally {
                output.recycle()
            }
        } finally {
            bitmaps.forEach { it.recycle() }
        }
    }

    /**
     * BitmapFactory.decodeFile returns null for a missing or undecodable file, and checkNotNull
     * turns that into an IllegalStateException naming the path.
     */
    private fun decode(path: String): Bitmap = checkNotNull(BitmapFactory.decodeFile(path)) {
        "No se pudo abrir el archivo de impresión: $path"
    }

    private fun save(
        bitmap: Bitmap,
        eventId: String,
        jobId: String,
        suffix: String,
        jpegQuality: Int
    ): File {
        // Every character other than ASCII letters, digits, underscore and hyphen becomes an
        // underscore, so "Boda 2/3" turns into "Boda_2_3".
        val safeEvent = eventId.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        // The same event, job and suffix always give the same name, and FileOutputStream truncates
        // an existing file, so composing again overwrites the earlier sheet.
        val file = File(directory, "SMILE_R8_${safeEvent}_${jobId}_$suffix.jpg")
        // The use block closes the stream even when the compress check throws.
        FileOutputStream(file).use { stream ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream)) {
                "No se pudo guardar la hoja de impresión."
            }
        }
        return file
    }
}
