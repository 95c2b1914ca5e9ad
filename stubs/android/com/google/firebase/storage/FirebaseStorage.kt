// Stand-in for Cloud Storage for Firebase, which no registry serves here. Uploaded bytes are kept
// in the app's files on this machine, and their download address is that file's address.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor(private val root: File) {
    val reference: StorageReference
        get() = StorageReference(root)

    companion object {
        @JvmStatic
        fun getInstance(): FirebaseStorage =
            FirebaseStorage(File(FirebaseApp.getInstance().applicationContext.filesDir, "firebase_storage"))
    }
}

class StorageReference internal constructor(private val file: File) {
    fun child(pathString: String) = StorageReference(File(file, pathString))

    /**
     * Returns a plain Task here; Firebase's putBytes returns an UploadTask.
     */
    fun putBytes(bytes: ByteArray): Task<StorageReference> = try {
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        Tasks.forResult(this)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    val downloadUrl: Task<Uri>
        get() = if (file.isFile) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(FileNotFoundException(file.path))
}
