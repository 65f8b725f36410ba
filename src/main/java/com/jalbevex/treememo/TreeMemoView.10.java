package com.jalbevex.treememo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

import com.jalbevex.treememo.FileUtil.ActionHandler;
import com.jalbevex.treememo.FileUtil.ActionListener;
import com.jalbevex.treememo.FileUtil.ArgList;
import com.jalbevex.treememo.FileUtil.DialogBuilder;

/**
 * SurfaceView that keeps the root list of ".tre" files under basePath, the list of the currently
 * open tree and its data tree, and runs the open, rename, delete, export and word-menu dialogs.
 */
public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

    AppContext context;
    PageRenderer.PageLayer listener;
    Notifier notifier;
    ViewFactory viewFactory;

    int screenWidth;
    int screenHeight;

    String baseName;
    String currentFileName;

    public FileUtil.ItemNodeList pageNodes; // 루트 목록
    public FileUtil.ItemNodeList listView; // 현재 열린 트리의 목록
    FileUtil.TreeNode dataTree; // 데이터 트리

    String basePath;

    void reloadTree(String[] requested) {
        try {
            // 기존 목록 삭제
            if (pageNodes != null) {
                pageNodes.clear();
                pageNodes = null;
            }
            // 목록 읽기
            final String[] names = (requested != null) ? requested : FileUtil.listFiles(null, FileUtil.withExtension(basePath, "tre"));
            FileUtil.sortNames(names);
            // A null listing is turned into an exception, which ends the reload through
            // reportError with no root list shown.
            if (names == null) throw new Exception("트리 부재(no tree)");
            // 루트 노드 표시 및 선택
            pageNodes = new FileUtil.ItemNodeList(context.mainLayout, listener, screenWidth, percentOf(screenHeight, 70));
            pageNodes.handler = new FileUtil.ActionHandler();
            pageNodes.handler.listener = new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // The touched row indexes the names array captured for this listing, so
                        // after any rename or delete the list is rebuilt with reloadTree(null) so
                        // rows and names stay in step.
                        final int index = (int) args.get(0);
                        // 선택 이후 동작
                        AlertDialogHelper dialog = new AlertDialogHelper(context);
                        // 열기
                        dialog.openCallback = new ClickListenerHolder();
                        dialog.openCallback.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    // 선택한 트리 열기: 현재 트리 리스트를 삭제
                                    if (listView != null) {
                                        listView.clear();
                                        listView = null;
                                    }
                                    baseName = names[index];
                                    // currentFileName keeps the ".tre" extension; exportToText
                                    // strips it again to name the text file.
                                    currentFileName = baseName + ".tre";
                                    loadTree(basePath + currentFileName, null, null, null, false);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // 이름 변경
                        dialog.renameCallback = new ClickListenerHolder();
                        dialog.renameCallback.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    final InfoDialog k = new InfoDialog(context);
                                    // 메시지, 편집, 삭제 버튼
                                    View[] views = new View[3];
                                    // 메시지
                                    views[0] = viewFactory.createTextView("새로운 이름을 입력해 주세요\n(Please enter a new name)");
                                    // 편집
                                    final EditText text = viewFactory.createEditText(" [ 새로운 이름 입력(input new name) ]");
                                    // The old name is filled in and fully selected, so typing
                                    // replaces it while a small edit is still possible.
                                    text.setText(names[index]);
                                    FileUtil.selectAll(text);
                                    views[1] = text;
                                    // 텍스트 모두 삭제
                                    FileUtil.DialogBuilder builder = new FileUtil.DialogBuilder(text, "↑ 이름 삭제(delete name)", context);
                                    builder.handler.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                final EditText e = (EditText) args.get(0);
                                                if (e != null) {
                                                    e.setText("");
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    views[2] = builder.view;
                                    // 새 이름 처리
                                    k.nameHandler = new FileUtil.ActionHandler();
                                    k.nameHandler.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                // The entered name gets ".tre" added before the
                                                // existence check, so renaming an item to its own
                                                // current name also fails with the "already a root"
                                                // message.
                                                final String newFileName = ((String) args.get(0)) + ".tre";
                                                if (FileUtil.exists(basePath + newFileName)) {
                                                    notifier.showToast("실패: 이미 같은 이름의 뿌리가 있습니다\n(Failure: there is already a root with the same name)");
                                                } else {
                                                    // 파일 이름 바꾸기
                                                    String r = FileUtil.renameFile(basePath + names[index] + ".tre", basePath + newFileName, true);
                                                    if (FileUtil.isOk(r)) {
                                                        notifier.showToast("성공: 이름이 변경되었습니다\n(Success: Name changed)");
                                                        // 뿌리 목록 다시 표시
                                                        reloadTree(null);
                                                    } else {
                                                        notifier.showFailure(r);
                                                    }
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    // 저장 이벤트 처리
                                    k.saveHandler = new FileUtil.ActionHandler();
                                    k.saveHandler.args = new FileUtil.ArgList<>();
                                    // The name field sits at slot 0 of the save handler's
                                    // arguments, which is where its listener reads it.
                                    k.saveHandler.args.put(0, text);
                                    k.saveHandler.listener = new FileUtil.ActionListener() {
                                        @Override
                                        public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                            try {
                                                final EditText e = (EditText) args.get(0);
                                                filterByText(e);
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    k.show(false, 0, null, "취소(cancel)", "저장(save)", null, views);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // 삭제
                        dialog.deleteCallback = new ClickListenerHolder();
                        dialog.deleteCallback.callback = new ClickListenerHolder.Callback() {
                            @Override
                            public void onEvent() {
                                try {
                                    // 선택한 트리 삭제: 확인 창
                                    AlertDialogHelper dialog = new AlertDialogHelper(context);
                                    dialog.openCallback = new ClickListenerHolder();
                                    dialog.openCallback.callback = new ClickListenerHolder.Callback() {
                                        @Override
                                        public void onEvent() {
                                            try {
                                                // 삭제
                                                if (FileUtil.deleteFile(basePath + names[index] + ".tre")) {
                                                    notifier.showToast("성공: 삭제\n(Success: deleted)");
                                                    // 뿌리 목록 다시 표시
                                                    reloadTree(null);
                                                    refreshRootNode(true);
                                                } else {
                                                    notifier.showToast("삭제 실패: 정의되지 않은 오류\n(Delete failed: undefined error)");
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }
                                        }
                                    };
                                    dialog.showOptions(false, 0, " ", "뿌리: " + names[index] + "\n를 정말로 삭제할까요?\n(Really delete the root " + names[index] + " ?)", "삭제(delete)", "취소(cancel)");
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        };
                        // The three labels map in order to openCallback, renameCallback and
                        // deleteCallback.
                        dialog.showOptions(false, " ", "* 선택된 항목(Selected item):\n\n" + names[index], "열기(open)", "이름 변경(rename)", "삭제(delete)");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            // 선택 초기화
            pageNodes.setSelection(-1);
            // 목록 표시
            pageNodes.display(0.0F, percentOf(screenHeight, 20), names, true, R.drawable.back_treelist);
        } catch (Exception exception) {
            reportError(exception);
        }
    }

    // 트리 내보내기: 텍스트로 생성하기
    void exportToText() {
        try {
            // Without a loaded tree there is nothing to export, so error code 1938 is shown and
            // nothing is written.
            if (dataTree == null) {
                // 트리가 없으면 텍스트로 내보낼 수 없다
                notifier.showUnknownError(1938);
                return;
            }
            StringBuilder b = dataTree.toText(null, 0, false);
            // Both a null result and blank text count as no data, so an empty file is never
            // written.
            if (b == null) {
                notifier.showToast("실패: 변환할 데이터가 없습니다\n(Failure: No data to convert)");
                return;
            }
            final String text = b.toString();
            if (FileUtil.isEmptyText(text)) {
                notifier.showToast("실패: 변환할 데이터가 없습니다\n(Failure: No data to convert)");
                return;
            }
            // Exports go under storagePath + "TXT/"; for example "memo.tre" becomes "memo.txt".
            String savePath = notifier.storagePath + "TXT/";
            String saveName = FileUtil.stripExtension(currentFileName) + ".txt";
            // uniqueName is consulted only when the target name is already taken.
            if (FileUtil.exists(savePath + saveName)) {
                saveName = FileUtil.uniqueName(savePath, saveName, true);
            }
            // 트리 내보내기: 파일에 텍스트로 저장하기
            String r = FileUtil.writeFile(true, FileUtil.encodeText(text), savePath, saveName, 0L);
            // On failure the result string is shown with error code 5923.
            if (FileUtil.isOk(r)) {
                // 저장 결과 표시
                final InfoDialog k = new InfoDialog(context);
                View[] views = new View[2];
                views[0] = viewFactory.createTextView("저장 파일:\n" + saveName);
                // [ 저장 폴더 열기 ]
                final DialogBuilder builder = new DialogBuilder(savePath, "저장 폴더 열기\n(open saved folder)", context);
                builder.handler.listener = new ActionListener() {
                    @Override
                    public void onTouchEvent(ArgList<Object> args) {
                        try {
                            new FileBrowser(context).openPath((String) args.get(0), false, true, null);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                };
                views[1] = builder.view;
                k.show(false, 0, "저장 성공", "[ 닫 기 ]", null, null, views);
            } else {
                notifier.showUnknownError(5923, r);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    // 가상 우클릭 메뉴: 선택된 단어 웹 검색 및 복사
    void showWordMenu(String selection) {
        try {
            final InfoDialog k = new InfoDialog(context);
            View[] views = new View[4];
            // 1) 선택된 단어 보기
            final EditText word = viewFactory.createEditText(" [ 선택된 단어(Selected Word) ]");
            // [ 선택 단어 웹 검색(Web search for selected word) ]
            final DialogBuilder searchBuilder = new DialogBuilder(context, "선택된 단어 웹 검색\n(Web search for selected word)");
            searchBuilder.prepare();
            searchBuilder.handler = new ActionHandler();
            searchBuilder.handler.args = new ArgList<>();
            searchBuilder.handler.args.put(0, word);
            searchBuilder.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                    try {
                        final EditText text = (EditText) args.get(0);
                        // The field is read at click time, so a word the user has edited is the
                        // one searched.
                        final String w = FileUtil.textOf(text);
                        context.webSearch(w);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            views[0] = searchBuilder.view;
            // 2) [ 단어 복사(copy word) ]
            final DialogBuilder refreshBuilder = new DialogBuilder(word, "단어 복사\n(copy word)", context);
            // Slot 1 carries this dialog so the copy action can close it.
            refreshBuilder.handler.args.put(1, k);
            refreshBuilder.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                    try {
                        final EditText text = (EditText) args.get(0);
                        final InfoDialog k = (InfoDialog) args.get(1);
                        final String w = FileUtil.textOf(text);
                        // 클립 복사: word
                        if (FileUtil.isEmptyText(w)) {
                            // 빈 문자열은 복사하지 않는다
                            new AlertDialogHelper(context).showMessage("실패: 복사할 문자열이 없습니다\n(Failed: No string to copy)");
                        } else {
                            new ClipboardHelper(context).copyToClipboard(w);
                            new AlertDialogHelper(context).showMessage("성공: 복사했습니다\n(Success: Copied text)");
                        }
                        // 현재 대화창을 닫고 같은 단어로 다시 연다
                        if (k != null) {
                            k.clear();
                        }
                        showWordMenu(w);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
            views[1] = refreshBuilder.view;
            // 설명
            views[2] = viewFactory.createTextView("*선택된 단어가 원하는 단어가 아닐 경우 편집하세요\n(If the selected word is not the one you want, edit it)\n\n* 선택된 단어(Selected word) :");
            // Only a non-blank selection is filled in; otherwise the field keeps showing its hint.
            if (FileUtil.hasText(selection)) {
                word.setText(selection);
                FileUtil.selectAll(word);
            }
            views[3] = word;
            k.show(false, 0, "가상 우클릭 메뉴\n(Virtual right-click menu)", "닫기(close)", null, null, views);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Null and zero-length arrays both count as empty.
     */
    boolean isEmpty(String[] names) {
        if (names == null) {
            return true;
        }
        try {
            return names.length < 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    boolean isEmpty(int[] ints) {
        if (ints == null) {
            return true;
        }
        try {
            return ints.length < 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            return true;
        }
    }

    boolean isNotEmpty(String[] names) {
        return !isEmpty(names);
    }

    void loadDefaultTree() throws Exception {
        // basePath must be set before the listing, because reloadTree and every callback it
        // creates build file paths from basePath at click time.
        basePath = notifier.storagePath + "TRE/";
        // 루트 노드 표시 및 선택
        reloadTree(FileUtil.listFiles(null, FileUtil.withExtension(basePath, "tre")));
    }
}
