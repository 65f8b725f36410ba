/*
 * Hosts the app's activity. On creation it sets up the shared Notifier state and storage path,
 * then either shows the terms dialog or, once an agreement flag file exists, builds the main
 * layout with a TreeMemoView and a MemoAnimator. It starts outside activities for the view: file
 * picks, folder-tree picks for copying, image viewing, web search and URLs. It routes their
 * results back to the view in onActivityResult by request code. File picks reserve a slot in
 * pendingRequestCodes, which a matching result frees and onResume clears. Lifecycle callbacks
 * pause, resume or destroy the animator and view rendering, and exitApp releases the view before
 * ending the process.
 */
package com.jalbevex.treememo;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import java.io.File;

public class AppContext extends Activity {

    /**
     * Root layout inflated in showMainLayout; memoView and the animator are attached to it, and it
     * stays null until the agreement has been accepted.
     */
    public RelativeLayout mainLayout;
    /**
     * Null until showMainLayout runs and again after exitApp, which is why nearly every callback
     * here checks it before use.
     */
    public TreeMemoView memoView;
    MemoAnimator memoAnimator;
    /**
     * Shared Notifier singleton; onCreate sets its context to this activity, and its storagePath
     * decides where the agreement flag is read and written.
     */
    Notifier appState;

    /**
     * When true, showMainLayout skips the device-model lookup, and startMemoAnimator passes false
     * as the animator's third argument.
     */
    public boolean isTrialMode = true;
    /**
     * Copied into appState.verbose each time showMainLayout runs.
     */
    public boolean allowExtra = true;

    /**
     * Self reference set in onCreate before showMainLayout or showAgreement can run, since both
     * startMemoAnimator and showAgreement build objects from it.
     */
    AppContext activity;
    /**
     * Fetched lazily on the first showSoftKeyboard call and then reused.
     */
    InputMethodManager inputManager;

    /**
     * Number of file-pick requests that can be outstanding with different codes. With 1, a pick
     * for code 5 fills the only slot, a second pick for 5 reuses it, and a pick for 7 is refused
     * until the slot is freed.
     */
    private int requestSlotCount = 1;
    /**
     * Each entry is -1 when free, or holds the request code of a pick started by requestFilePick
     * whose result has not yet been handled.
     */
    private int[] pendingRequestCodes;
    /**
     * The fixed request codes must differ from each other, from the exporter's code and from any
     * pick-slot code. onActivityResult tests them in a fixed order, and the first match takes the
     * result.
     */
    int openTreeRequestCode = 28351;
    /**
     * Used only by launchFilePicker; its results go through getPickedFiles to
     * memoView.onRestoreFilePicked.
     */
    private int getContentRequestCode = 28347;

    /**
     * Target path and names for a pending folder copy; set by pickFolderForCopy and cleared only
     * after a successful tree pick, so a canceled pick leaves them set.
     */
    String pendingPath;
    String[] pendingNames;

    /**
     * exitApp dismisses and clears this dialog if it is set.
     */
    InfoDialog dialogHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        try {
            super.onCreate(savedInstanceState);

            // create app state
            appState = Notifier.getInstance();
            // The context and activity fields are assigned before initStoragePath() is called.
            appState.context = this;
            activity = this;
            appState.initStoragePath();

            // copy the agreement flag from the parent path
            String parentPath = appState.parentPath(appState.storagePath);
            // If the parent storage path already holds the flag, it is copied in, so an agreement
            // recorded there carries over and the check below skips the terms dialog.
            if(FileUtil.isNotEmpty(parentPath) && FileUtil.exists(parentPath + "agreed.dat")) {
                FileUtil.copyFile(parentPath + "agreed.dat", appState.storagePath, "agreed.dat");
            }

            // Only the presence of the flag file matters; the byte written into it by
            // showAgreement is never read.
            if (FileUtil.exists(appState.storagePath + "agreed.dat")) {
                showMainLayout();
            } else {

                // should agree to continue
                showAgreement(null);
            }
        } catch(Exception ex) {
            // Failures are only printed, so the activity stays up with whatever state was set
            // before the exception.
            ex.printStackTrace();
        }
    }

    /**
     * Runs from onCreate when the flag exists, or from the agree callback in showAgreement. Each
     * call inflates a fresh layout and creates a new view and animator.
     */
    private void showMainLayout() {

        try {
            setContentView(R.layout.activity_main);
            mainLayout = findViewById(R.id.mainlayout);

            // get device parameters
            if (!isTrialMode) {
                // The model lookup runs only outside trial mode; for the three models listed
                // below, the shared FileUtil.enableFeature flag is turned off.
                appState.deviceModel = FileUtil.getDeviceModel();

                if(appState.deviceModel != null) {
                    // check device
                    if(appState.deviceModel.equals("Samsung SM-G935S") || appState.deviceModel.equals("Samsung SM-N950N") || appState.deviceModel.equals("Samsung SM-G950N")) {
                        FileUtil.enableFeature = false;
                    }
                } else {
                    // A null model is replaced by a fixed placeholder, so later reads of
                    // deviceModel get a non-null string.
                    appState.deviceModel = "NullDevice";
                }

            }

            // set flags
            appState.verbose = allowExtra;

            // reset request code slots
            if (requestSlotCount > 0) {
                // The slots are rebuilt on every call, so any codes pending from before are
                // dropped. When requestSlotCount is zero or less, this is skipped and
                // requestFilePick allocates one slot lazily.
                pendingRequestCodes = new int[requestSlotCount];
                for (int ii = 0; ii < pendingRequestCodes.length; ii++) {
                    pendingRequestCodes[ii] = -1;
                }
            }

            // The view is added to mainLayout and its menu built before the animator is started on
            // the same layout.
            memoView = new TreeMemoView(this, this);
            mainLayout.addView(memoView);
            memoView.buildMainMenu();

            startMemoAnimator();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    public void startMemoAnimator() {

        try {
            // The animator is created fresh each call and begins at progress 0.
            memoAnimator = new MemoAnimator(activity, mainLayout, !isTrialMode);
            memoAnimator.setProgress(0.0F);
            memoAnimator.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openImageFile(String fileName) {

        try {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                File pathName = new File(fileName);
                Uri dataUri = FileProvider.getUriForFile(this, "com.jalbevex.treememo", pathName);
                intent.setDataAndType(dataUri, "image/*");
            } else {
                Uri dataUri = Uri.parse("file://" + fileName);
                intent.setDataAndType(dataUri, "image/*");
            }

            startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            appState.showToast("죄송합니다. 이 기기에서 지원하지 않는 기능입니다.\n(Sorry, this feature is not supported by this device)");
            anfe.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the display name from the first row of the provider's query, then closes the cursor.
     * A null cursor throws NullPointerException here, and the callers' catch blocks handle it.
     */
    String getDisplayName(Uri uri) throws Exception {

        ContentResolver resolver = getContentResolver();
        Cursor rcursor = resolver.query(uri, null, null, null, null);
        try {
            int nameIndex = rcursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            rcursor.moveToFirst();
            return rcursor.getString(nameIndex);
        } finally {
            rcursor.close();
        }
    }

    /**
     * Single-document pick with no multiple-selection extra. Exceptions from starting the picker
     * reach the caller.
     */
    public void launchFilePicker() throws Exception {

        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(intent, getContentRequestCode);
    }

    /**
     * Builds one FileEntry per picked document with its uri, its display name, a mime type guessed
     * from that name, and an open input stream. It returns null for a null intent, a ClipData with
     * no items, or any exception, and shows the failure message in the last case.
     */
    FileUtil.FileEntry[] getPickedFilesWithUri(Intent data) {

        try {
            if (data == null) {
                appState.showToast("canceled: data is null");
            } else {

                Uri uri;
                ContentResolver resolver = getContentResolver();
                ClipData clipData = data.getClipData();

                // A single pick arrives in getData; a multiple pick arrives as ClipData, handled
                // in the branch below.
                if (clipData == null) {

                    uri = data.getData();
                    FileUtil.FileEntry[] items = new FileUtil.FileEntry[1];
                    items[0] = new FileUtil.FileEntry();
                    items[0].uri = uri;
                    items[0].name = getDisplayName(uri);
                    items[0].mimeType = FileUtil.getMimeType(items[0].name);

                    // set stream for input
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    cursor.close();
                    // The stream is opened here and not closed, so the receiver of the list owns
                    // it.
                    items[0].stream = resolver.openInputStream(uri);
                    return items;

                } else {

                    // A ClipData with zero items skips this block and falls through to return
                    // null.
                    int itemCount = clipData.getItemCount();
                    if (itemCount > 0) {

                        FileUtil.FileEntry[] items = new FileUtil.FileEntry[itemCount];
                        // An exception on any item abandons the whole list, and the method returns
                        // null after the catch.
                        for (int ii = 0; ii < itemCount; ii++) {

                            uri = clipData.getItemAt(ii).getUri();
                            items[ii] = new FileUtil.FileEntry();
                            items[ii].uri = uri;
                            items[ii].name = getDisplayName(uri);
                            items[ii].mimeType = FileUtil.getMimeType(items[ii].name);

                            // set stream for input
                            Cursor cursor = resolver.query(uri, null, null, null, null);
                            cursor.moveToFirst();
                            cursor.close();
                            items[ii].stream = resolver.openInputStream(uri);
                        }
                        return items;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            appState.showFailure(ex.getMessage());
        }

        return null;
    }

    /**
     * Same as getPickedFilesWithUri except that the uri field of each entry is left unset. Code
     * that receives this list must not rely on the uri.
     */
    FileUtil.FileEntry[] getPickedFiles(Intent data) {

        try {
            if (data == null) {
                appState.showToast("canceled: data is null");
            } else {

                Uri uri;
                ContentResolver resolver = getContentResolver();
                ClipData clipData = data.getClipData();

                if (clipData == null) {

                    // The uri is used only to look up the name and open the stream; it is not
                    // stored in the entry.
                    uri = data.getData();
                    FileUtil.FileEntry[] items = new FileUtil.FileEntry[1];
                    items[0] = new FileUtil.FileEntry();
                    items[0].name = getDisplayName(uri);
                    items[0].mimeType = FileUtil.getMimeType(items[0].name);

                    // set stream for input
                    Cursor cursor = resolver.query(uri, null, null, null, null);
                    cursor.moveToFirst();
                    cursor.close();
                    items[0].stream = resolver.openInputStream(uri);
                    return items;

                } else {

                    int itemCount = clipData.getItemCount();
                    if (itemCount > 0) {

                        FileUtil.FileEntry[] items = new FileUtil.FileEntry[itemCount];
                        for (int ii = 0; ii < itemCount; ii++) {

                            uri = clipData.getItemAt(ii).getUri();
                            items[ii] = new FileUtil.FileEntry();
                            items[ii].name = getDisplayName(uri);
                            items[ii].mimeType = FileUtil.getMimeType(items[ii].name);

                            // set stream for input
                            Cursor cursor = resolver.query(uri, null, null, null, null);
                            cursor.moveToFirst();
                            cursor.close();
                            items[ii].stream = resolver.openInputStream(uri);
                        }
                        return items;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            appState.showFailure(ex.getMessage());
        }

        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            super.onActivityResult(requestCode, resultCode, data);

            // The exporter's code is checked first, so it wins over any fixed or slot code that has
            // the same value.
            if(appState.exporter != null && appState.exporter.requestCode == requestCode) {

                // The exporter is handed the result intent only when the user confirmed and data
                // is present; canceled exports do nothing here.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    appState.exporter.writeFileToUri(data);
                }

            } else if(requestCode == openTreeRequestCode) {

                if (resultCode == Activity.RESULT_OK && memoView != null) {

                    // The chosen tree uri and the stored path and names go to the view, and the
                    // pending values are reset so a later tree pick cannot reuse them.
                    Uri uri = data.getData();
                    memoView.copyToExternalStorage(uri, pendingPath, pendingNames);
                    pendingPath = null;
                    pendingNames = null;
                }

            } else if(requestCode == getContentRequestCode) {

                if (resultCode == RESULT_OK) {

                    // getPickedFiles can return null, and the view receives that null unchanged.
                    FileUtil.FileEntry[] list = getPickedFiles(data);
                    if (memoView != null) {
                        memoView.onRestoreFilePicked(list);
                    }
                }

            } else if (resultCode == RESULT_OK && pendingRequestCodes != null) {

                for (int ii = 0; ii < pendingRequestCodes.length; ii++) {

                    // The positive-code test keeps free slots, which hold -1, from matching.
                    if (pendingRequestCodes[ii] > 0 && requestCode == pendingRequestCodes[ii]) {

                        // load picked files
                        FileUtil.FileEntry[] list = getPickedFilesWithUri(data);
                        // With no view, the slot is not freed and the loop moves on to later
                        // slots.
                        if (memoView != null) {

                            pendingRequestCodes[ii] = -1;
                            // The view gets the original request code so it can tell which action
                            // the picked files belong to.
                            memoView.onFileAction(requestCode, list);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reserves a slot for requestCode, then launches the system picker with that code so
     * onActivityResult can match the result back to the slot.
     */
    void requestFilePick(int requestCode, boolean useClip) {

        try {

            Intent intent = new Intent();
            intent.setType("*/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            // With multiple selection the picker returns ClipData, which getPickedFilesWithUri
            // reads as a list.
            if (useClip) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }

            if (pendingRequestCodes == null) {

                // Lazy allocation for when showMainLayout has not built the slots; a count below 1
                // still yields one slot.
                pendingRequestCodes = new int[(requestSlotCount < 1) ? 1 : requestSlotCount];
                for (int ii = 0; ii < pendingRequestCodes.length; ii++) {
                    pendingRequestCodes[ii] = -1;
                }
            }

            boolean isValid = false;
            if (pendingRequestCodes != null) {

                for (int ii = 0; ii < pendingRequestCodes.length; ii++) {

                    // The first free slot is claimed, unless an earlier slot already holds the
                    // same code, in which case that slot is reused and no second slot is taken.
                    if (pendingRequestCodes[ii] == -1) {

                        isValid = true;
                        pendingRequestCodes[ii] = requestCode;
                        break;

                    } else if (pendingRequestCodes[ii] == requestCode) {
                        isValid = true;
                        break;
                    }
                }
            }

            // When every slot holds some other code, nothing is launched and a bilingual dialog
            // reports the refusal.
            if (isValid) {
                startActivityForResult(intent, requestCode);
            } else {
                appState.showDialog("취소됨: 잘못된 요청 코드입니다\n(Canceled: invalid request code)");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void openUrl(String url) {

        try {
            // A url no installed app can open throws ActivityNotFoundException, which the generic
            // catch only prints.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // The single Quit item uses Menu.FIRST as its id, which onOptionsItemSelected matches.
            menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, "종료(Quit)");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            int id = item.getItemId();
            if (id == Menu.FIRST) {
                // Ends the process directly, without the dialog dismissal and view release that
                // exitApp performs. Every item returns true, so all selections count as handled.
                System.exit(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    void confirmQuit() {

        try {
            // While the main view exists, the quit path shows its main menu instead of the dialog.
            // The quit dialog appears only when there is no view.
            if(memoView != null) {

                memoView.showMainMenu();

            } else {

                AlertDialogHelper dlgHelp = new AlertDialogHelper(this);
                dlgHelp.positiveListener = new ClickListenerHolder();
                dlgHelp.positiveListener.callback = new ClickListenerHolder.Callback() {
                    public void onEvent() {
                        // Confirming runs the full exitApp shutdown.
                        exitApp();
                    }
                };

                dlgHelp.show(false, 0, "종료(Quit)", "앱을 종료하시겠습니까?\n(Are you sure you want to quit the app?)", "종료(Quit)", "취소(Cancel)");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void pickFolderForCopy(String pickPath, String[] pickNames) throws Exception {

        appState.showToast("파일을 복사할 폴더를 선택해 주십시오");

        // use default tree path
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The path and names are stored before launching because the tree uri arrives later in
        // onActivityResult, which passes them to copyToExternalStorage. A second call before that
        // result overwrites the first.
        pendingPath = pickPath;
        pendingNames = pickNames;
        startActivityForResult(intent, openTreeRequestCode);
    }

    @Override
    public void onBackPressed() {

        try {
            // Back is handled in priority order: confirm closing an open whiteboard, then open the menu of an
            // attached tree list, then release the root list while it exists, and only then the
            // quit path.
            if(memoView != null && memoView.whiteboard != null) {

                AlertDialogHelper dlgHelp = new AlertDialogHelper(this);
                dlgHelp.positiveListener = new ClickListenerHolder();
                dlgHelp.positiveListener.callback = new ClickListenerHolder.Callback() {
                    public void onEvent() {
                        try {

                            // The view is checked again inside the callback because it may have
                            // been released, for example by exitApp, while the dialog was open.
                            if(memoView != null) {
                                memoView.onCloseConfirmed();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };

                dlgHelp.show(" ", "화이트보드를 닫으시겠습니까?\n(Would you like to close the whiteboard?)", "닫기(close)", "취소(Cancel)");

            } else {

                if(memoView != null && memoView.treeList != null && memoView.treeList.attached) {

                    memoView.showMenu();

                } else if(memoView != null && memoView.rootList != null) {

                    memoView.releaseRootList();

                } else {

                    // confirm quit
                    confirmQuit();
                }
            }

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {

        try {
            super.onPause();

            // The animator is paused and rendering stopped so neither runs while the activity is
            // not in the foreground; onResume restarts both in the reverse order.
            if(memoAnimator != null) {
                memoAnimator.pauseAnimation();
            }

            if (memoView != null) {
                memoView.stopRendering();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    protected void onResume() {

        try {
            super.onResume();

            if (memoView != null) {
                memoView.startRendering();
            }

            if(memoAnimator != null) {
                memoAnimator.resumeAnimation();
            }

            // clear pending list
            if(pendingRequestCodes != null) {
                for(int ii = 0; ii < pendingRequestCodes.length; ii++) {
                    pendingRequestCodes[ii] = -1;
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {

        try {
            super.onDestroy();

            // Only the animator is torn down here; the view is released only by exitApp.
            if(memoAnimator != null) {
                memoAnimator.destroyAnimation();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void exitApp() {

        try {
            // Shutdown order: close the dialog, release the view and clear the field, finish the
            // activity, then end the process with System.exit, after which nothing further runs.
            if(dialogHolder != null) {
                dialogHolder.dismiss();
                dialogHolder = null;
            }

            if(memoView != null) {
                // release memoView
                memoView.releaseAll();
                memoView = null;
            }

            finish();
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showSoftKeyboard(EditText editor) {

        // A null editor is ignored.
        if (editor == null)
            return;

        try {
            if (inputManager == null) {
                inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            }

            // Focus is requested first because the input method attaches to the focused view; flag
            // 0 asks for the keyboard with no special behaviour.
            editor.requestFocus();
            if (inputManager != null) {
                inputManager.showSoftInput(editor, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void scanMediaFile(String filePath) {

        try {
            if (FileUtil.isNotEmpty(filePath)) {

                Uri uri = Uri.parse("file://" + filePath);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void webSearch(String query) {

        try {
            // Network availability is checked first, so offline use gets a dialog instead of
            // launching a search with no connection.
            if (FileUtil.isNetworkAvailable(appState.context)) {

                if (FileUtil.isNotEmpty(query)) {
                    Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                    intent.putExtra(SearchManager.QUERY, query);
                    startActivity(intent);
                } else {
                    appState.showToast("취소됨: 검색할 단어가 입력되지 않았습니다\n(Canceled: No words were entered to search for)");
                }

            } else {

                AlertDialogHelper dlgHelp = new AlertDialogHelper(appState.context);
                dlgHelp.showAlertDialog(true, "실패(fail)", "인터넷에 연결되어 있지 않습니다.\n인터넷을 연결하고 다시 시도해 주세요.\n(Not connected to the Internet.\nPlease connect to the internet and try again.)", "닫기(close)");
            }
        } catch (ActivityNotFoundException anfe) {
            appState.showToast("취소: 현재 사용하시는 기기에서 지원하지 않는 기능입니다\n(Cancel: This feature is not supported by your device)");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    void showAgreement(String agreeText) {

        try {

            // A null or empty text is replaced by the built-in terms from getAgreementText.
            if (FileUtil.isEmpty(agreeText)) {
                agreeText = getAgreementText();
            }

            // make listener
            AlertDialogHelper dlgHelp = new AlertDialogHelper(activity);
            dlgHelp.positiveListener = new ClickListenerHolder();
            dlgHelp.positiveListener.resultCallback = new ClickListenerHolder.ResultCallback() {
                // Agreeing writes the flag file that onCreate checks on later launches, then
                // builds the main layout in this same activity. The args passed to the callback
                // are not used.
                public void onEvent(FileUtil.ArgList<Object> args) {
                    try {

                        // write agreement flag
                        FileUtil.writeByte((byte) 0x01, appState.storagePath, "agreed.dat", 0);

                        // show main layout
                        showMainLayout();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            dlgHelp.negativeListener = new ClickListenerHolder();
            // Declining runs exitApp, so the app cannot be used without agreeing.
            dlgHelp.negativeListener.callback = new ClickListenerHolder.Callback() {
                public void onEvent() {
                    exitApp();
                }
            };

            // The first argument, true, and 0 are passed unchanged to AlertDialogHelper.show,
            // which shows the title, the terms text and the agree and quit buttons.
            dlgHelp.show(true, 0, "이용약관", agreeText, "[ 동 의 ]", "[ 종 료 ]");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the fixed Korean terms text that showAgreement displays when no text is passed in.
     */
    String getAgreementText() {

        String agreeText = "제1장 총칙\n" +
                "\n" +
                "제1조 (목적) 이 약관은 exampleco(이하 “회사”라 합니다)가 모바일 기기를 통해 제공하는 서비스 및 이에 부수하는 네트워크, 웹사이트, 기타 서비스(이하 “서비스”라 합니다)의 이용에 대한 회사와 서비스 이용자의 권리ㆍ의무 및 책임사항, 기타 필요한 사항을 규정함을 목적으로 합니다.\n" +
                "\n" +
                "제2조 (용어의 정의)\n" +
                "① 이 약관에서 사용하는 용어의 정의는 다음과 같습니다.\n" +
                " 1. “회사”라 함은 모바일 기기를 통하여 서비스를 제공하는 사업자를 의미합니다.\n" +
                " 2. “회원”이란 이 약관에 따라 이용계약을 체결하고, 회사가 제공하는 서비스를 이용하는 자를 의미합니다.\n" +
                " 3. “임시회원”이란 일부 정보만 제공하고 회사가 제공하는 서비스의 일부만 이용하는 자를 의미합니다.\n" +
                " 4. “모바일 기기”란 콘텐츠를 다운로드 받거나 설치하여 사용할 수 있는 기기로서, 휴대폰, 스마트폰, 휴대정보단말기(PDA), 태블릿 등을 의미합니다. \n" +
                " 5. “콘텐츠”란 모바일 기기로 이용할 수 있도록 회사가 서비스 제공과 관련하여 디지털 방식으로 제작한 유료 또는 무료의 내용물 일체(게임 및 네트워크 서비스, 애플리케이션, 게임 머니, 게임 아이템 등)를 의미합니다. \n" +
                " 6. “오픈마켓”이란 모바일 기기에서 게임 콘텐츠를 설치하고 결제할 수 있도록 구축된 전자상거래 환경을 의미합니다.\n" +
                " 7.  “애플리케이션”이란 회사가 제공하는 서비스를 이용하기 위하여 모바일 기기를 통해 다운로드 받거나 설치하여 사용하는 프로그램 일체를 의미합니다.\n" +
                "② 이 약관에서 사용하는 용어의 정의는 본 조 제1항에서 정하는 것을 제외하고는 관계법령 및 서비스별 정책에서 정하는 바에 의하며, 이에 정하지 아니한 것은 일반적인 상 관례에 따릅니다.\n" +
                "\n" +
                "제3조 (약관의 효력 및 변경)\n" +
                "① 회사는 이 약관의 내용을 회원이 알 수 있도록 서비스 내 또는 그 연결화면에 게시합니다.\n" +
                "② 회사가 약관을 개정할 경우에는 적용일자 및 개정내용, 개정사유 등을 명시하여 최소한 그 적용일 7일 이전부터 서비스 내 또는 그 연결화면에 게시하여 회원에게 공지합니다. 다만, 변경된 내용이 회원에게 불리하거나 중대한 사항의 변경인 경우에는 그 적용일 30일 이전까지 본문과 같은 방법으로 공지합니다. 이 경우 개정 전 내용과 개정 후 내용을 명확하게 비교하여 회원이 알기 쉽도록 표시합니다.\n" +
                "③ 회사가 약관을 개정할 경우 개정약관 공지 후 개정약관의 적용에 대한 회원의 동의 여부를 확인합니다. 회사는 제2항의 공지 또는 통지를 할 경우 회원이 개정약관에 대해 동의 또는 거부의 의사표시를 하지 않으면 동의한 것으로 볼 수 있다는 내용도 함께 공지 또는 통지를 하며, 회원이 이 약관 시행일까지 거부의 의사표시를 하지 않는다면 개정약관에 동의한 것으로 볼 수 있습니다. 회원이 개정약관에 대해 동의하지 않는 경우 회사 또는 회원은 서비스 이용계약을 해지할 수 있습니다. \n" +
                "④ 회사는 회원이 회사와 이 약관의 내용에 관하여 질의 및 응답을 할 수 있도록 조치를 취합니다.\n" +
                "⑤ 회사는 「전자상거래 등에서의 소비자보호에 관한 법률」, 「약관의 규제에 관한 법률」, 「게임산업진흥에 관한 법률」, 「정보통신망이용촉진 및 정보보호 등에 관한 법률」, 「콘텐츠산업진흥법」 등 관련 법령에 위배하지 않는 범위에서 이 약관을 개정할 수 있습니다.\n" +
                " \n" +
                "제4조 (약관 외 준칙) 이 약관에서 정하지 아니한 사항과 이 약관의 해석에 관하여는 「전자상거래 등에서의 소비자보호에 관한 법률」,「약관의 규제에 관한 법률」,「게임산업진흥에 관한 법률」,「정보통신망이용촉진 및 정보보호 등에 관한 법률」,「콘텐츠산업진흥법」 등 관련 법령 또는 상 관례에 따릅니다.\n" +
                "\n" +
                "제5조 (운영정책)\n" +
                "① 약관을 적용하기 위하여 필요한 사항과 약관에서 구체적 범위를 정하여 위임한 사항을 서비스 운영정책(이하 “운영정책”이라 합니다)으로 정할 수 있습니다. \n" +
                "② 회사는 운영정책의 내용을 회원이 알 수 있도록 서비스 내 또는 그 연결화면에 게시합니다. \n" +
                "\n" +
                "제2장 이용계약 당사자의 의무\n" +
                "\n" +
                "제6조 (회사의 의무)\n" +
                "① 회사는 관련 법령, 이 약관에서 정하는 권리의 행사 및 의무의 이행을 신의에 따라 성실하게 준수합니다.\n" +
                "② 회사는 계속적이고 안정적인 서비스의 제공을 위하여 서비스 개선을 하던 중 설비에 장애가 생기거나 데이터 등이 멸실\u2024훼손된 때에는 천재지변, 비상사태, 현재의 기술로는 해결이 불가능한 장애나 결함 등 부득이한 사유가 없는 한 지체 없이 이를 수리 또는 복구하도록 최선의 노력을 다합니다.\n" +
                "\n" +
                "제7조 (회원의 의무)\n" +
                "① 회원은 회사에서 제공하는 서비스의 이용과 관련하여 다음 각 호에 해당하는 행위를 해서는 안 됩니다.\n" +
                " 1. 회사의 직원이나 운영자를 가장하거나 타인의 명의를 도용하여 글을 게시하거나 메일을 발송하는 행위, 타인으로 가장하거나 타인과의 관계를 허위로 명시하는 행위\n" +
                " 2. 타인을 기망하여 이득을 취하는 행위, 회사의 서비스의 이용과 관련하여 타인에게 피해를 입히는 행위\n" +
                " 3. 회사나 타인의 지적재산권 또는 초상권을 침해하는 행위, 타인의 명예를 훼손하거나 손해를 가하는 행위\n" +
                " 4. 법령에 의하여 전송 또는 게시가 금지된 정보(컴퓨터 프로그램)나 컴퓨터 소프트웨어\u22c5하드웨어 또는 전기통신장비의 정상적인 작동을 방해\u22c5파괴할 목적으로 고안된 바이러스\u22c5컴퓨터 코드\u22c5파일\u22c5프로그램 등을 고의로 전송\u22c5게시\u22c5유포 또는 사용하는 행위\n" +
                " 5. 회사로부터 특별한 권리를 부여 받지 않고 애플리케이션을 변경하거나, 애플리케이션에 다른 프로그램을 추가\u22c5삽입하거나, 서버를 해킹\u22c5역설계하거나, 소스 코드나 애플리케이션 데이터를 유출\u22c5변경하거나, 별도의 서버를 구축하거나, 웹사이트의 일부분을 임의로 변경\u22c5도용하여 회사를 사칭하는 행위\n" +
                " 6. 그 밖에 관련 법령에 위반되거나 선량한 풍속 기타 사회통념에 반하는 행위 \n" +
                " \n" +
                "제3장 면책조항 등\n" +
                "\n" +
                "제8조 (회사의 면책)\n" +
                "① 회사는 천재지변 또는 이에 준하는 불가항력으로 인하여 서비스를 제공할 수 없는 경우가 생길 수 있습니다.\n" +
                "② 회사는 서비스용 설비의 보수, 교체, 정기점검, 공사 등 기타 이에 준하는 사유로 발생한 손해에 대하여 책임을 지지 않습니다.\n" +
                "③ 회사는 회원의 고의 또는 과실로 인한 서비스 이용의 장애에 대하여는 책임을 지지 않습니다.\n" +
                "④ 회사는 무료로 제공되는 서비스 이용과 관련하여 회원에게 발생한 손해에 대해서는 책임을 지지 않습니다.\n" +
                "⑤ 회사는 회원이 서비스를 이용하여 기대하는 이익을 얻지 못하거나 상실한 것에 대하여 책임을 지지 않습니다.\n" +
                "⑥ 회원이 모바일 기기의 변경, 모바일 기기의 번호 변경, 운영체제(OS) 버전의 변경, 해외 로밍, 통신사 변경 등으로 인해 콘텐츠 전부나 일부의 기능을 이용할 수 없는 경우 회사는 이에 대해 책임을 지지 않습니다.\n" +
                "⑦ 회원이 회사가 제공하는 콘텐츠나 이용정보를 삭제한 경우 회사는 이에 대해 책임을 지지 않습니다.\n" +
                "\n" +
                "제4장 서비스 이용 및 이용제한\n" +
                "\n" +
                "제9조 (서비스의 제공) \n" +
                "① 회사는 회원에게 서비스를 제공할 때 이 약관에 정하고 있는 서비스를 포함하여 기타 부가적인 서비스를 함께 제공할 수 있습니다.\n" +
                "\n" +
                "제10조 (서비스의 이용) \n" +
                "① 회사는 모바일 기기를 위한 전용 애플리케이션 또는 네트워크를 이용하여 서비스를 제공합니다. 회원은 애플리케이션을 다운로드 설치하여 서비스를 이용할 수 있습니다.\n" +
                "② 다운로드하여 설치한 애플리케이션 또는 네트워크를 통해 이용하는 서비스의 경우에는 모바일 기기 또는 이동통신사의 특성에 맞도록 제공됩니다. 모바일 기기의 변경\u2024번호 변경 또는 해외 로밍의 경우에는 콘텐츠의 전부 또는 일부의 이용이 불가능할 수 있으며, 이 경우 회사는 책임을 지지 않습니다.\n" +
                "\n" +
                "제11조 (서비스의 변경 및 중단)\n" +
                "① 회사는 원활한 서비스 제공을 위해 운영상 또는 기술상의 필요에 따라 서비스를 변경할 수 있으며, 변경 전에 해당 내용을 서비스 내에 공지합니다. 다만, 버그\u2024오류 등의 수정이나 긴급 업데이트 등 부득이하게 변경할 필요가 있는 경우 또는 중대한 변경에 해당하지 않는 경우에는 사후에 공지할 수 있습니다.\n" +
                "\n" +
                "제12조 (광고의 제공)\n" +
                "① 회사는 서비스의 운영과 관련하여 서비스 내에 광고를 게재할 수 있습니다. \n" +
                "② 회사가 제공하는 서비스 중의 배너 또는 링크 등을 통해 타인이 제공하는 광고나 서비스에 연결될 수 있습니다. \n" +
                "③ 제2항에 따라 타인이 제공하는 광고나 서비스에 연결될 경우 해당 영역에서 제공하는 서비스는 회사의 서비스 영역이 아니므로 회사가 신뢰성, 안정성 등을 보장하지 않으며, 그로 인한 회원의 손해에 대하여도 회사는 책임을 지지 않습니다.\n" +
                "\n" +
                "제5장 이용계약의 해지\n" +
                "\n" +
                "제13조 (계약 해지 등)\n" +
                "① 회원은 언제든지 서비스 이용을 원하지 않는 경우 앱 삭제를 통해 이용계약을 해지할 수 있습니다. 앱 삭제로 인해 회원이 서비스 내에서 보유한 앱 이용정보는 모두 삭제되어 복구가 불가능하게 됩니다.\n" +
                "② 회사는 회원이 이 약관 및 그에 따른 운영정책, 서비스 정책에서 금지하는 행위를 하는 등 본 계약을 유지할 수 없는 중대한 사유가 있는 경우에는 상당한 기간 전에 최고하고 기간을 정하여 서비스 이용을 중지하거나 이용계약을 해지할 수 있습니다.";
        return agreeText;
    }
}
