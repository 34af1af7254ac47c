/*
 * Packs exported files held in the platform's temporary file cache into a single zip built in
 * memory. The zip is then stored back in the cache and returned as a URL. Each result contributes
 * an entry named by getFileName, with content read from getFilePath. Results whose path is blank
 * or no longer present in the cache are skipped. clearTempFiles removes the source files
 * afterwards.
 */
package kd.epm.emr.business.report.export.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.epm.emr.business.report.export.ExportResult;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class ToZipCompressor {
    private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(ToZipCompressor.class);
    
    /**
     * Fetched from CacheFactory on the first getTempFileCache call and reused after that.
     */
    private TempFileCache tempFileCache;

    public TempFileCache getTempFileCache() {
        if(tempFileCache == null) {
            tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        return tempFileCache;
    }

    /**
     * Returns the URL from saveAsUrl, or null when the list is empty, the name is blank, no
     * file path exists in the cache, or writing the zip fails. timeOut is passed to saveAsUrl.
     */
    public String compressToZip(List<ExportResult> exportResultList, String zipFileName, int timeOut) {
        // Counts the entries written. It stays 0, which makes the method return null, when nothing
        // was added or when an IOException occurred.
        int successFileSize = 0;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        if(CollectionUtils.isNotEmpty(exportResultList) && StringUtils.isNotBlank(zipFileName)) {
            byte[] buffer = new byte[512];
            int length = 0;
            ZipEntry zipEntry = null;
            InputStream inputStream = null;
            try {
                // Closing the zip stream through try-with-resources writes the central directory
                // before toByteArray is read, which the archive needs to be valid.
                try(ZipOutputStream zipOutputStream = new ZipOutputStream(byteArrayOutputStream)) {
                    for(ExportResult e : exportResultList) {
                        if(StringUtils.isNotBlank(e.getFilePath()) && getTempFileCache().exists(e.getFilePath())) {
                            successFileSize++;
                            // Two results with the same file name make putNextEntry throw a
                            // ZipException. That is caught below, so the whole call then returns
                            // null.
                            zipEntry = new ZipEntry(e.getFileName());
                            zipOutputStream.putNextEntry(zipEntry);
                            inputStream = getTempFileCache().getInputStream(e.getFilePath());
                            while((length = inputStream.read(buffer, 0, 512)) != -1) {
                                zipOutputStream.write(buffer, 0, length);
                            }
                            // The stream is kept in a field outside the loop so the finally block
                            // can close it if reading fails partway through a file.
                            inputStream.close();

                            zipOutputStream.closeEntry();
                        }
                    }
                } catch (IOException ex) {
                    // Reset so that an incomplete archive is never saved.
                    successFileSize = 0;
                    log.warn("ToZipCompressor compressToZip IOException:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
                }
            } finally {
                try {
                    if(byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                    if(inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ex) {
                    log.warn("ToZipCompressor compressToZip IOException:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 20));
                }
            }
        }

        if(successFileSize > 0) {
            // The ZIP suffix from FileFormatEnum is appended to the given name.
            return getTempFileCache().saveAsUrl(zipFileName + FileFormatEnum.ZIP.getSuffix(), byteArrayOutputStream.toByteArray(), timeOut);
        }

        return null;
    }

    /**
     * Removes the path of every result, including ones skipped while zipping. It must run after
     * compressToZip, which reads those files.
     */
    public void clearTempFiles(List<ExportResult> exportResultList) {
        if(CollectionUtils.isNotEmpty(exportResultList)) {
            for(ExportResult e : exportResultList) {
                getTempFileCache().remove(e.getFilePath());
            }
        }
    }

}
