/*
 * Turns a picked file, given as a content Uri or a path, into a chat file transfer. The Uri entry
 * resolves a path and passes it to the path entry. The path entry works out the document type and
 * hands on to the private worker, which builds a preview string for images and videos and passes
 * everything to the app's chat manager. Failures in every entry are logged, not thrown.
 */
package com.evvenex.apps.android.procallmobileng.component.chat.fileTransfer

import android.net.Uri
import com.evvenex.apps.android.procallmobileng.ProcallApp
import com.evvenex.apps.android.procallmobileng.utils.DocumentUtils
import com.evvenex.apps.android.procallmobileng.utils.Images
import com.evvenex.asnconnector.manager.objectwrapper.ChatWrapper
import com.evvenex.asnconnector.manager.objectwrapper.FileTransferWrapper
import com.evvenex.asnconnector.util.MimeTypeUtils
import java.io.File
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FilePreparatorAndSender {

    private val LOG: Logger = LoggerFactory.getLogger(FilePreparatorAndSender::class.java)

    /**
     * chatWrapper may be null; it is passed through unchanged to the chat manager's sendFile.
     */
    fun prepareAndSendFile(fileUri: Uri, chatWrapper: ChatWrapper?) {
        try {
            val filePath = DocumentUtils.getFilePath(fileUri)
            prepareAndSendFile(filePath, chatWrapper)
        } catch (e: Exception) {
            LOG.error("Error while trying to get file path from uri: " + fileUri, e)
        }
    }

    fun prepareAndSendFile(filePath: String, chatWrapper: ChatWrapper?) {
        val documentType = FileTransferWrapper.getDocumentTypeForFile(filePath)
        prepareAndSendFile(filePath, documentType, chatWrapper)
    }

    private fun prepareAndSendFile(filePath: String, documentType: FileTransferWrapper.DocumentType, chatWrapper: ChatWrapper?) {
        val fileName = File(filePath).name
        val mimeType = MimeTypeUtils.getMimeTypeForFileName(filePath)

        try {
            // Other document types, or a failed decode, give an empty thumbnail and the file is
            // still sent. Images are decoded with a limit of 1920 and then previewed at 300.
            val scaledBitmapThumbnail: String = when (documentType) {
                FileTransferWrapper.DocumentType.IMAGE -> {
                    val bitmap = Images.createBitmapFromFile(filePath, 1920)
                    if (bitmap != null) Images.createPreview(bitmap, 300) else ""
                }
                FileTransferWrapper.DocumentType.VIDEO -> {
                    val bitmap = Images.createBitmapFromVideoFile(filePath)
                    if (bitmap != null) Images.createPreview(bitmap, 300) else ""
                }
                else -> {
                    ""
                }
            }
            ProcallApp.getInstance().chatManager.sendFile(chatWrapper, filePath, scaledBitmapThumbnail, fileName, mimeType)
        } catch (e: Exception) {
            LOG.error("Error while preparing or sending file: " + filePath, e)
        }
    }
}
