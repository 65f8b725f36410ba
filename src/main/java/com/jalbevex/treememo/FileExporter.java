/*
 * Copies app-local files out through Android's Storage Access Framework and saves bitmaps through
 * MediaStore. Single-file export is a two-step handshake: createDocument stores the source path in
 * pendingPath and launches a create-document picker, then writeFileToUri, given the picker's
 * result Intent, copies that path into the chosen Uri. copyFilesToTree writes a list of paths into
 * a picked directory tree and recurses into folders through copyDirectory, sharing one CopyStats.
 * copyFilesToDocument copies a flat list into a DocumentFile folder. Both batch methods return a
 * Korean summary followed by a per-file log.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * Each instance carries pendingPath from createDocument to writeFileToUri, so the picker result
 * must be handed to the same instance that launched the picker.
 */
public class FileExporter {
    private Activity activity;
    /**
     * Full source path, written only by createDocument when an activity exists; writeFileToUri
     * builds its source File from it.
     */
    private String pendingPath; // SAF 다이얼로그용
    /**
     * The picker is started with this code, so a result carrying it belongs to this exporter's
     * createDocument call.
     */
    public int requestCode = 43;

    public FileExporter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The path is joined to fileName with plain concatenation, so it must already end with a
     * separator; "/data/memo/" plus "a.txt" gives "/data/memo/a.txt". Returns without launching
     * when FileUtil.isNotEmpty rejects the name.
     */
    public void createDocument(String path, String fileName)
    {
        try {
            if(!FileUtil.isNotEmpty(fileName))return;

            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            if (activity != null) {
                // pendingPath is set just before launch so it is ready when the result arrives.
                pendingPath = path + fileName;
                activity.startActivityForResult(intent, requestCode);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null Intent returns at once. Otherwise the chosen Uri is opened for writing and the whole
     * pendingPath file is moved in with a single channel transfer.
     */
    public void writeFileToUri(Intent data) {
        if (data == null) return;
        try {
            Uri uri = data.getData();
            ParcelFileDescriptor pfd =
                    activity.getContentResolver().openFileDescriptor(uri, "w");
            FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
            Notifier globals = Notifier.getInstance();
            File src = new File(pendingPath);


            FileChannel ifc = null;
            FileChannel ofc = null;

            try {
                ifc = new FileInputStream(src).getChannel();
                ofc = fos.getChannel();
                long fileSize = ifc.size();
                ifc.transferTo(0, fileSize, ofc);
                globals.showDialog("성공: 저장했습니다\n(Success: Saved)");
            } catch (FileNotFoundException e) {
                globals.showToast("취소: 파일을 찾을 수 없습니다\n(File not found)");
                e.printStackTrace();
            } finally {
                // Channels are closed first, then the stream, then the descriptor that backs the
                // stream.
                if (ifc != null) ifc.close();
                if (ofc != null) ofc.close();

                fos.close();
                if (pfd != null) pfd.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Running totals for one batch copy, passed down through each copyDirectory level so nested
     * folders add to the same counts and log.
     */
    class CopyStats{
        StringBuilder log;
        int successCount;
        int failCount ;
        int totalCount;
        public CopyStats(){
            log = new StringBuilder();
            successCount = 0;
            failCount = 0;
            totalCount = 0;
        }
    }
    /**
     * Recursively mirrors sourceDir into destDir, adding each file's outcome to stats and
     * reporting its relative path to textUpdater.
     */
    private void copyDirectory(String rootPath,File sourceDir, DocumentFile destDir, CopyStats stats, TreeMemoView.TextUpdater textUpdater)  throws Exception {
        File[] files = sourceDir.listFiles();
        if (files != null) {
            // Length of rootPath, cut from each file path to name it in the log. With rootPath
            // "/data/memo" and file "/data/memo/notes/a.txt", the logged name is "/notes/a.txt".
            int szP = rootPath.length();
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (file != null) {
                    if (file.isDirectory()) {

                        try {
                            // A new folder is created under destDir for each subfolder. An
                            // exception from a subfolder is caught here so the remaining siblings
                            // are still copied.
                            copyDirectory(rootPath, file, destDir.createDirectory(file.getName()), stats, textUpdater);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (file.isFile()) {
                        FileOutputStream fos = null;
                        ParcelFileDescriptor pfd = null;
                        // The file is counted before its destination is touched, so a file whose
                        // copy throws still appears in totalCount.
                        stats.totalCount++;
                        FileChannel ifc = null;
                        FileChannel ofc = null;
                        String destPath = file.getPath();
                        // This substring sits outside the try, so a path shorter than rootPath
                        // throws out of this call and the caller's catch ends the rest of this
                        // folder.
                        destPath = destPath.substring(szP, destPath.length());
                        try {
                            Uri u = destDir.createFile("*/*", file.getName()).getUri();
                            pfd = activity.getContentResolver().openFileDescriptor(u, "w");
                            fos = new FileOutputStream(pfd.getFileDescriptor());
                            ifc = new FileInputStream(file).getChannel();
                            ofc = fos.getChannel();
                            long fileSize = ifc.size();
                            ifc.transferTo(0, fileSize, ofc);
                            stats.log.append("\n복사 성공: ").append(destPath);
                            stats.successCount++;
                        } catch (Exception e) {
                            e.printStackTrace();
                            stats.log.append("\n복사 실패: ").append(destPath);
                            stats.failCount++;

                        } finally {
                            if (ifc != null) ifc.close();
                            if (ofc != null) ofc.close();
                            if (fos != null) fos.close();
                            if (pfd != null) pfd.close();
                            // Runs in finally, so progress is posted after both successes and
                            // failures, with the relative path plus a newline.
                            if (textUpdater != null)
                            {
                                textUpdater.text = new StringBuilder().append(destPath).append("\n").toString();
                                textUpdater.postTextUpdate();
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Top-level folders go through copyDirectory. Top-level files are copied inline with the same
     * steps. Entries that FileUtil.isNotEmpty rejects are skipped and not counted.
     */
    public String copyFilesToTree(String rootPath, String[] fullPaths, Uri treeUri, TreeMemoView.TextUpdater textUpdater) throws Exception {
        DocumentFile destTree = DocumentFile.fromTreeUri(activity, treeUri);
        CopyStats stats = new CopyStats();
        int szP = rootPath.length();

        for (int i = 0; i < fullPaths.length; i++) {
            if (!FileUtil.isNotEmpty(fullPaths[i])) continue;
            File src = new File(fullPaths[i]);
            if (src.isDirectory()) {
                try {
                    copyDirectory(rootPath, src, destTree.createDirectory(src.getName()), stats, textUpdater);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (src.isFile()) {
                FileOutputStream fos = null;
                ParcelFileDescriptor pfd = null;
                stats.totalCount++;
                FileChannel ifc = null;
                FileChannel ofc = null;
                String destPath = src.getPath();
                destPath = destPath.substring(szP, destPath.length());
                try {
                    Uri u = destTree.createFile("*/*", src.getName()).getUri();
                    pfd = activity.getContentResolver().openFileDescriptor(u, "w");
                    fos = new FileOutputStream(pfd.getFileDescriptor());
                    ifc = new FileInputStream(src).getChannel();
                    ofc = fos.getChannel();
                    long fileSize = ifc.size();
                    ifc.transferTo(0, fileSize, ofc);
                    stats.log.append("\n복사 성공: ").append(destPath);
                    stats.successCount++;
                } catch (Exception e) {
                    e.printStackTrace();
                    stats.log.append("\n복사 실패: ").append(destPath);
                    stats.failCount++;

                } finally {
                    if (ifc != null) ifc.close();
                    if (ofc != null) ofc.close();
                    if (fos != null) fos.close();
                    if (pfd != null) pfd.close();
                    if (textUpdater != null) {
                        textUpdater.text = new StringBuilder().append(destPath).append("\n").toString();
                        textUpdater.postTextUpdate();
                    }
                }

            }
        }
        StringBuilder summary = new StringBuilder();

        if (stats.successCount == stats.totalCount) {
            summary.append("성공!!\n");
        } else if (stats.successCount > 0 && stats.failCount > 0) {
            summary.append("일부 성공\n");
        } else if (stats.successCount < 1) {
            summary.append("실패\n");
        }
        if (stats.successCount > 0) {
            summary.append("복사 성공: " + stats.successCount + "개");
        }
        if (stats.failCount > 0) {
            // 앞에 내용이 있으면 쉼표를 붙임
            if (summary.length() > 0) summary.append(", ");
            summary.append("복사 실패: " + stats.failCount + "개");
        }
        if ((stats.successCount < 1) && (stats.failCount < 1)) {
            summary.append("복사 취소");
        }

        StringBuilder details = stats.log;

        // The summary comes first, then the log, where each entry already starts with its own
        // newline.
        return summary.toString() + "\n" + details.toString();
    }

    /**
     * Flat copy: each path becomes one file in newFileDoc, named by FileUtil.getFileName, with no
     * recursion. failCount is cnt minus successes, so skipped empty entries also count as
     * failures. For four paths with one empty entry and two successes, the summary is "성공: 2개, 실패:
     * 2개".
     */
    public String copyFilesToDocument(DocumentFile newFileDoc, String rootPath, String[] fullPaths) throws Exception {
        int successCount = 0;
        int szP = rootPath.length();
        int cnt = fullPaths.length;
        int failCount = 0;
        StringBuilder log = new StringBuilder();
        for (int i = 0; i < fullPaths.length; i++) {
            try {


                // continue works inside the try, so the skipped entry still falls under the
                // failure count derived at the end.
                if (!FileUtil.isNotEmpty(fullPaths[i])) continue;
                FileOutputStream fos = null;
                ParcelFileDescriptor pfd = null;
                {
                    // The destination entry is created before the source is opened, so a source
                    // that is missing still leaves an entry here.
                    Uri u = newFileDoc.createFile("*/*", FileUtil.getFileName(fullPaths[i])).getUri();

                    String path = fullPaths[i];
                    // Throws if the path is shorter than rootPath, before anything is opened; the
                    // outer catch absorbs it and the entry counts as a failure.
                    String destPath = path.substring(szP, path.length());
                    pfd = activity.getContentResolver().openFileDescriptor(u, "w");
                    fos = new FileOutputStream(pfd.getFileDescriptor());

                    File sourceFile = new File(fullPaths[i]);
                    FileChannel ifc = null;
                    FileChannel ofc = null;
                    try {
                        ifc = new FileInputStream(sourceFile).getChannel();
                        ofc = fos.getChannel();
                        long fileSize = ifc.size();
                        ifc.transferTo(0, fileSize, ofc);
                        try {
                            log.append("\n복사 성공: ").append(destPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        successCount++;
                    } catch (FileNotFoundException e) {
                        log.append("\n복사 실패: ").append("파일 없음: ").append(destPath);
                        e.printStackTrace();

                    } catch (Exception e) {
                        log.append("\n복사 실패: ").append("알 수 없는 오류: ").append(destPath);
                        e.printStackTrace();
                    } finally {
                        if (ifc != null) ifc.close();
                        if (ofc != null) ofc.close();
                        if (fos != null) fos.close();
                        if (pfd != null) pfd.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        failCount = cnt - successCount;
        StringBuilder summary = new StringBuilder();
        if (successCount > 0) {
            summary.append("성공: " + successCount + "개");
        }
        if (failCount > 0) {
            // 앞에 내용이 있으면 쉼표를 붙임
            if (summary.length() > 0) summary.append(", ");
            summary.append("실패: " + failCount + "개");
        }
        if ((successCount < 1) && (failCount < 1)) {
            summary.append("취소");
        }
        return summary.toString() + "\n" + log.toString();
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and gathers them in memory. The stream is
     * left open for the caller to close.
     */
    private byte[] readAllBytes(InputStream input) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = input.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, length);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Follows the MediaStore pending-item pattern: insert with is_pending set to 1 so the image
     * stays hidden while it is written, write the bytes, then set is_pending to 0. The
     * "external_primary" volume and the is_pending column are features of Android 10 and later.
     */
    public void saveBitmapToGallery(Bitmap bitmap, String fileName)
    {
        try{
            if((bitmap == null)||(!FileUtil.isNotEmpty(fileName)))return;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] pngData = baos.toByteArray();
            InputStream inputStream = new ByteArrayInputStream(pngData);

            ContentValues contentValues = new ContentValues();

            // Raw column names matching MediaStore's display-name, MIME-type and pending columns.
            // The ".png" suffix is added here, so fileName should not already include it.
            contentValues.put("_display_name", fileName+".png");
            contentValues.put("mime_type", "image/*");
            contentValues.put("is_pending", 1);

            ContentResolver contentResolver = activity.getContentResolver();

            Uri uri =contentResolver.insert(MediaStore.Images.Media.getContentUri("external_primary"), contentValues);

            try {
                ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "w", null);
                if (parcelFileDescriptor != null) {
                    byte[] input = readAllBytes(inputStream);
                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    try {
                        fileOutputStream.write(input);
                    } finally {
                        fileOutputStream.close();
                        inputStream.close();
                        parcelFileDescriptor.close();
                    }
                    // Re-applies the insert values, which still include is_pending set to 1.
                    // Publishing happens only in the final update below.
                    contentResolver.update(uri, contentValues, null, null);
                }
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            // Clearing the values makes the last update change only is_pending. This runs even
            // after a caught write failure, so the entry is published in either case.
            contentValues.clear();
            contentValues.put("is_pending", 0);
            contentResolver.update(uri, contentValues, null, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
