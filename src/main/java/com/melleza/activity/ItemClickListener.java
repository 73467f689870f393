/*
 * Turns a tap on the chapter list into the right dialog. Position 0 opens the cover in DeepZoom.
 * Other rows first make sure the book folder exists, read the row's values back from the views the
 * adapter filled, and check whether the chapter file is already on disk. A saved file gets
 * ChapterMenuListener's open/delete menu and a missing file gets OnlineMenuListener's download
 * menu. In both cases ChapLink's menuLabels and menuIds are rebuilt for that tap so that labels
 * and ids stay paired.
 */
package com.melleza.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.melleza.MainActivity;
import com.melleza.R;
import com.melleza.activity.chat.DeepZoom;

import java.io.File;

import app.ads.AppInfo;

import com.afollestad.materialdialogs.MaterialDialog;

class ItemClickListener implements AdapterView.OnItemClickListener {

    final ChapLink chapLink;

    ItemClickListener(ChapLink chapLink) {
        this.chapLink = chapLink;
    }

    @Override
    public void onItemClick(
            AdapterView<?> listView,
            View view,
            int position,
            long id) {

        // Position 0 shows the cover image full screen with the book title.
        if (position == 0) {
            Intent contentPage = new Intent();
            contentPage.setClass(chapLink, DeepZoom.class);

            contentPage.putExtra("imgSrc", chapLink.imageUrl);
            contentPage.putExtra("title", chapLink.bookTitle);
            chapLink.startActivity(contentPage);

        } else if (position > 0) {
            // With check true, a missing folder is created. The write-error dialog appears only
            // when the path exists but is not a directory.
            if (chapLink.ensurePath(chapLink.storageRoot + chapLink.bookPath, "dir", true)) { // is this a folder?
                // Values come from the TextViews bound by ChapLink's adapter: list_image holds the
                // icon, where "✔" means saved; textAction holds ch_no; textTitle holds the size
                // label; List_Extra3 holds the expected byte count; List_Extra2 holds nclink;
                // List_Extra4 holds _id.
                String downloadStatus = ((TextView) view.findViewById(R.id.list_image)).getText().toString();
                String chapterNo = ((TextView) view.findViewById(R.id.textAction)).getText().toString();
                String fileSize = ((TextView) view.findViewById(R.id.textTitle)).getText().toString(); //Filesize has been kept in chapter_size column...
                String fileOSize = ((TextView) view.findViewById(R.id.List_Extra3)).getText().toString();
                String isOnlineOnly = ((TextView) view.findViewById(R.id.List_Extra2)).getText().toString();//isOnline
                // The file on disk is storageRoot + bookPath + "/" + chapter name + suffix + "." +
                // extension.
                String fileName = ((TextView) view.findViewById(R.id.List_Extra5)).getText().toString() + "_[Acmebooks-IN]";

                String fileTitle = ((TextView) view.findViewById(R.id.textName)).getText().toString();
                chapLink.chapterId = ((TextView) view.findViewById(R.id.List_Extra4)).getText().toString();
                boolean inBrowser = true;
                String fileExt = "pdf";
                // Chapter "dd" is a zip. inBrowser=false is passed as startDownload's "now" flag,
                // so the completion snackbar offers no Open action.
                if ("dd".equals(chapterNo)) {
                    fileExt = "zip";
                    inBrowser = false;
                }
                // The download query carries coverKey, the extension, app version, chapter number,
                // a random value from 1 to 1000, the expected size and the device id. Rows whose
                // nclink is "1" use the second endpoint, keyed on the first five characters of
                // linkKey plus the chapter number.
                String downloadUrl = "https://www." + MainActivity.apiHost + "/api/eBookRoutes?" + "l=" + chapLink.coverKey + "&ext=" + fileExt + "&v=" + AppInfo.getVersionName(chapLink) + "&type=ncert&chNo=" + chapterNo + "&bulk=false&rand=" + ChapLink.randomInRange(1, 1000) + "&size=" + fileOSize + "&dId=" + MainActivity.deviceId;
                if ("1".equals(isOnlineOnly)) {
                    downloadUrl = "https://www.ebook-portal.example/api/l?u=" + chapLink.linkKey.substring(0, 5) + chapterNo + "&online=false&rand=" + ChapLink.randomInRange(1, 1000) + "&dId=" + MainActivity.deviceId;
                }

                if (chapLink.ensurePath(chapLink.storageRoot + chapLink.bookPath + "/" + fileName + "." + fileExt, "file", false)) { // chapter file already saved
                    // A saved file cannot be opened while another download is running.
                    if (chapLink.downloadTask != null && !chapLink.downloadTask.isCancelled()) {

                        chapLink.showDialog("Downloading", "File download is in progress, Please wait!.. ", "OKAY!");
                    } else {
                        if ("dd".equals(chapterNo)) {
                            chapLink.showDialog("Can't Open zip", "Please copy 'zip folder' in your PC/Computer or Open with zip handling app", "OKAY!");
                        } else {
                            final File pdfFinal = new File(chapLink.storageRoot + chapLink.bookPath + "/" + fileName + "." + fileExt);
                            final Intent isForResult = new Intent();
                            isForResult.putExtra("thisPath", chapLink.storageRoot + chapLink.bookPath + "/" + fileName + "." + fileExt);
                            isForResult.putExtra("fromDeep", "false");
                            isForResult.putExtra("chapter_Id", chapLink.chapterId);

                            final long fileLength = pdfFinal.length();
                            // ch_o_size must hold a plain byte count here.
                            final long fileSizeValue = Long.parseLong(fileOSize);
                            // Since "ps" is excluded, this marks the chapter saved when the file
                            // is at least the expected size and the row is not ticked. For
                            // example, 2000000 bytes against 2000000 expected, with no tick, gets
                            // marked.
                            if (("ps".equals(chapterNo) || fileLength >= fileSizeValue) && !"ps".equals(chapterNo) && !"✔".equals(downloadStatus)) {
                                chapLink.updateChapterStatus(chapLink.chapterId, "1", "1");
                            }

                            // Numeric chapters get Discussion added; the preface and non-numeric
                            // chapters get only Open and Delete.
                            if (!"ps".equals(chapterNo) && chapLink.isNumeric(chapterNo)) {
                                chapLink.menuLabels = new String[]{"Open Chapter", "Q.Ans. / Discussion", "Delete File"};
                                chapLink.menuIds = new int[]{1, 2, 5};
                            } else {
                                chapLink.menuLabels = new String[]{"Open Chapter", "Delete File"};
                                chapLink.menuIds = new int[]{1, 5};
                            }
                            // already saved, handle this case
                            if (chapLink.bookLang != null && !"Urdu".equals(chapLink.bookLang) && !"ps".equals(chapterNo) && chapLink.isNumeric(chapterNo)) {
                                if ("ps".equals(chapterNo)) {
                                    chapLink.menuLabels = new String[]{"Open Chapter", "Delete File"};
                                    chapLink.menuIds = new int[]{1, 5};
                                } else {
                                    chapLink.menuLabels = new String[]{"Open Chapter", "Delete File", "Q.Ans. / Discussion", "Watch Video", "Share"};
                                    chapLink.menuIds = new int[]{1, 5, 2, 3, 6};
                                }
                            }

                            // itemsIds makes itemView.getId() in ChapterMenuListener return these
                            // action ids rather than list positions.
                            new MaterialDialog.Builder(chapLink)
                                    .items(chapLink.menuLabels)
                                    .itemsIds(chapLink.menuIds)
                                    .itemsCallback(new ChapterMenuListener(this, chapterNo, fileLength, fileSizeValue, downloadStatus, fileName, fileExt, pdfFinal, isForResult, fileTitle))
                                    .show();
                        }
                    }

                } else {
                    // The file is missing, but the row still shows the tick, so the tick is
                    // cleared.
                    if ("✔".equals(downloadStatus)) {
                        chapLink.updateChapterStatus(chapLink.chapterId, "0", "1");
                    }
                    if ("ps".equals(chapterNo) || !chapLink.isNumeric(chapterNo)) {
                        chapLink.menuLabels = new String[]{"Download (" + fileSize + ")"};
                        chapLink.menuIds = new int[]{1};
                    } else {
                        chapLink.menuLabels = new String[]{"Download (" + fileSize + ")", "Q.Ans. / Discussion"};
                        chapLink.menuIds = new int[]{1, 2};
                    }
                    if (chapLink.bookLang != null && !"Urdu".equals(chapLink.bookLang) && !"ps".equals(chapterNo) && chapLink.isNumeric(chapterNo)) {
                        if ("ps".equals(chapterNo)) {// no video or notes for the preface
                            chapLink.menuLabels = new String[]{"Download (" + fileSize + ")"};
                            chapLink.menuIds = new int[]{1};
                        } else if ("1".equals(chapLink.bookType)) {
                            chapLink.menuLabels = new String[]{"Read Online", "Download (" + fileSize + ")", "Q.Ans. / Discussion", "Watch Video", "Share"};
                            chapLink.menuIds = new int[]{5, 1, 2, 3, 6};
                        } else {
                            chapLink.menuLabels = new String[]{"Download (" + fileSize + ")", "Q.Ans. / Discussion", "Watch Video", "Share"};
                            chapLink.menuIds = new int[]{1, 2, 3, 6};
                        }
                    }

                    new MaterialDialog.Builder(chapLink)
                            .items(chapLink.menuLabels)
                            .itemsIds(chapLink.menuIds)
                            .itemsCallback(new OnlineMenuListener(this, downloadUrl, fileName, fileExt, inBrowser, chapterNo, fileTitle))
                            .show();

                }


            } else {
                // The book folder path exists but is not a directory.
                chapLink.showDialog("Write Error", "Please make sure you have free space on sdCard", "OKAY!");
            }
        }
    }
}
