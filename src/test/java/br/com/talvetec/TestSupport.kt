package br.com.talvetec

import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.graphics.Rect
import android.util.Size
import android.util.SizeF
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Adds a camera CameraX accepts: HAL codes 0x21 JPEG, 0x22 PRIVATE, 0x23 YUV. */
fun addCamera(context: Context, id: String, facing: Int = CameraCharacteristics.LENS_FACING_BACK, autofocus: Boolean = true, sizes: List<Size> = listOf(Size(640, 480))) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, sizes[0].width, sizes[0].height))
        set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(if (autofocus) CameraMetadata.CONTROL_AF_MODE_AUTO else CameraMetadata.CONTROL_AF_MODE_OFF))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
            for (size in sizes) for (format in 0x21..0x23) addOutputSize(format, size)
        }.build())
    }
    shadowOf(context.getSystemService(CameraManager::class.java)).addCamera(id, characteristics)
}

fun writeJpeg(file: File, width: Int, height: Int, color: Int, orientation: Int = ExifInterface.ORIENTATION_NORMAL): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, orientation.toString()); saveAttributes() }
    return file
}

/**
 * FileProvider keeps each authority's roots in a static map, and Robolectric gives every test new
 * folders in the same class loader: a test that shares files drops the roots an earlier test left.
 */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
