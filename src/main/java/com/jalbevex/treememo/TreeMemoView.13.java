package com.jalbevex.treememo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {
    AppContext context;
    Notifier notifier;
    TreeStore extResStore;
    PageRenderer.PageLayer buttonFactory;
    
    int screenWidth;
    int screenHeight;
    String bookId;
    // Raw tree data that the search scans for 'item' and 'id' entries
    String currentPath;
    String baseName;
    
    FileLoader fileLoader;
    
    public FileUtil.ItemNodeList pageNodes;
    FileUtil.TreeNode dataTree;
    
    TreeListView pageGrid;
    SoundPlayer colorPicker;
    
    InfoDialog adView;
    InfoDialog dialog;
    
    PageRenderer.PageLayer addButton;
    PageRenderer.PageLayer deleteButton;
    PageRenderer.PageLayer bgLayer;
    PageRenderer.PageLayer clipboardButton;
    PageRenderer.PageLayer pageLabel;
    PageRenderer.PageLayer searchButton;
    PageRenderer.PageLayer hintLayer;
    FileUtil.TreeNode movingNode;
    MenuPanel closeDialog;
    
    FileUtil.ArgList<PageHit> searchResults;
    int currentIndex;
    PageRenderer.PageLayer backKeywordButton;

    /* ───── Text extraction / search ───── */

    class TextSpan { int end; String text; }
    class PageHit { int first; int count; int start; }

    /**
     * Returns the text between the first prefix at or after from and the next suffix, or null on
     * empty input or no match. For "'id':'42'" with prefix "'id':'" and suffix "'", text is "42"
     * and end is 9, one past the suffix.
     */
    public TextSpan findBetween(String src, int from, String prefix, String suffix) {
        try {
            if (FileUtil.isEmpty(src)) return null;
            if (FileUtil.isEmpty(prefix)) return null;
            if (FileUtil.isEmpty(suffix)) return null;
            if (from < 0) from = 0;
            int len = src.length();
            // Clamps from into the string, so an out-of-range start still scans the last character
            // rather than throwing.
            if (from >= len) from = len - 1;
            
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < len; i++) {
                if (FileUtil.regionMatches(src, i, prefix)) {
                    i += prefix.length();
                    for (int j = i; j < len; j++) {
                        if (FileUtil.regionMatches(src, j, suffix)) {
                            TextSpan hit = new TextSpan();
                            hit.text = sb.toString();
                            hit.end = j + suffix.length();
                            return hit;
                        }
                        sb.append(src.charAt(j));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    FileUtil.ArgList<PageHit> searchPages(String data, String keyword) {
        FileUtil.ArgList<PageHit> results = null;
        try {
            int dataLen = data.length();
            for (int i = 0; i < dataLen; i++) {
                if (FileUtil.regionMatches(data, i, "'item':'")) {
                    TextSpan itemSpan = findBetween(data, i, "'item':'", "'");
                    if (itemSpan == null) continue;
                    if (FileUtil.matchesKeyword(itemSpan.text, keyword)) {
                        TextSpan idSpan = findBetween(data, itemSpan.end, "'id':'", "'");
                        if (idSpan != null) {
                            PageHit hit = new PageHit();
                            // The parsed id is kept in count, not in first or start, and
                            // showResult passes count to findNode as the node id.
                            hit.count = FileUtil.parseInt(idSpan.text);
                            if (results == null) results = new FileUtil.ArgList<>();
                            results.add(hit);
                            // The scan resumes after the id just used, so one entry is never
                            // counted twice. A non-matching item advances the scan by only one
                            // character.
                            i = idSpan.end;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null, not an empty list, when nothing matched; callers test for null to decide whether
        // search mode starts.
        return results;
    }

    /**
     * Safe to repeat, since each layer is released only if present and then nulled.
     */
    public void clearSearch() {
        try {
            notifier.showToast("검색 모드를 종료합니다");
            if (searchResults != null) {
                searchResults.clear();
                searchResults = null;
            }
            currentIndex = 0;
            if (backKeywordButton != null) {
                backKeywordButton.release();
                backKeywordButton = null;
            }
            if (hintLayer != null) {
                hintLayer.release();
                hintLayer = null;
            }
            addButton.hide();
            deleteButton.hide();
            bgLayer.hide();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showSearchDialog() {
        try {
            FileUtil.InputDialog dlg = new FileUtil.InputDialog(context);
            dlg.callback = new FileUtil.ClickCallback() {
                @Override
                public void onResult(FileUtil.ArgList<Object> p1) {
                    try {
                        // Earlier results are dropped before the keyword is checked, so even an
                        // empty entry ends the previous result list.
                        if (searchResults != null) {
                            searchResults.clear();
                            searchResults = null;
                        }
                        currentIndex = 0;
                        String searchKeyword = (String) p1.get(0);
                        if (FileUtil.isEmpty(searchKeyword)) {
                            notifier.showToast("아무것도 입력되지 않았습니다");
                            return;
                        }
                        searchResults = searchPages(currentPath, searchKeyword);
                        if (searchResults != null) {
                            addButton.show();
                            deleteButton.show();
                            bgLayer.show();
                            showResult(0);
                            // Set here rather than before showResult, because showResult creates
                            // hintLayer only when there are at least two results.
                            if (hintLayer != null && hintLayer.label != null) {
                                hintLayer.label.setText(0, "1/" + searchResults.size());
                            }
                        } else {
                            notifier.showToast("단어를 찾지 못했습니다");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(2376, e);
                    }
                }
            };
            dlg.show(" ", "찾을 단어를 입력하세요", "[ 검 색 ]", "[ 취 소 ]");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void showResult(int resultIndex) {
        try {
            PageHit hit = searchResults.get(resultIndex);
            FileUtil.TreeNode foundNode = dataTree.findNode(hit.count);
            FileUtil.ArgList<FileUtil.TreeNode> selectedNodes = foundNode.children(null);
            
            FileUtil.EventQueue queue = new FileUtil.EventQueue();
            queue.cursor = selectedNodes.startIndex();
            // Expands each ancestor in the grid so the found node is laid out before its position
            // is read below. The loop stops when next returns null or the cursor goes negative.
            while (true) {
                FileUtil.TreeNode current = selectedNodes.next(queue);
                if (current != null) {
                    int ci = queue.cursor;
                    if (ci >= 0) {
                        pageGrid.expandParent(current.flatIndex - 1, current);
                        continue;
                    }
                }
                break;
            }
            
            int pos = foundNode.getPosition();
            pageGrid.scrollToPosition(pos);
            pageGrid.selectPosition(pos, 200L, null);
            
            // 검색 결과 선택 후 위치도 업데이트
            pageGrid.focusPosition = pos;
            
            if (searchResults.size() > 1) {
                if (backKeywordButton == null) {
                    backKeywordButton = buttonFactory.createButton(R.drawable.back_keyword,
                            percentOf(screenWidth, 20), percentOf(screenHeight, 10), 2);
                    backKeywordButton.moveTo(percentOf(screenWidth, 5), percentOf(screenHeight, 84));
                    backKeywordButton.setOnTouch(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> p1) {
                            try {
                                if (backKeywordButton != null && backKeywordButton.icon != null) {
                                    backKeywordButton.icon.setState(1);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    backKeywordButton.setOnRelease(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> p1) {
                            try {
                                backKeywordButton.icon.setState(0);
                                currentIndex--;
                                if (currentIndex < 0) {
                                    // Stepping back from the first result wraps to the last.
                                    currentIndex = searchResults.size() - 1;
                                }
                                showResult(currentIndex);
                                hintLayer.label.setText(0, (currentIndex + 1) + "/" + searchResults.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // The arrows are created once and reused by later searches until clearSearch
                // releases them. hintLayer takes backKeywordButton's size, so it must be created
                // second.
                if (hintLayer == null) {
                    hintLayer = buttonFactory.createButton(R.drawable.next_keyword,
                            backKeywordButton.getWidth(), backKeywordButton.getHeight(), 2);
                    // hintLayer is attached to backKeywordButton, so the two are placed together.
                    backKeywordButton.attach(hintLayer, true);
                    hintLayer.setTextSize(7.0f, 0xffffffff);
                    hintLayer.label = new FileUtil.StringBag("1/" + searchResults.size());
                    hintLayer.attachLabel();
                    hintLayer.setOnTouch(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> p1) {
                            try {
                                hintLayer.icon.setState(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    hintLayer.setOnRelease(new FileUtil.ActionListener() {
                        @Override
                        public void onTouchEvent(FileUtil.ArgList<Object> p1) {
                            try {
                                hintLayer.icon.setState(0);
                                currentIndex++;
                                if (currentIndex >= searchResults.size()) {
                                    // Stepping forward from the last result wraps to the first.
                                    currentIndex = 0;
                                }
                                showResult(currentIndex);
                                hintLayer.label.setText(0, (currentIndex + 1) + "/" + searchResults.size());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // With a single hit there is nothing to step through, so the view jumps to it and
                // leaves search mode at once. This hides the buttons just shown, releases the
                // arrows and sets searchResults to null.
                clearSearch();
            }
            // This runs even after a single-hit search has cleared search mode.
            checkFileName(foundNode.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns value unchanged when either argument is null, and the whole value when the separator
     * never occurs.
     */
    String substringBefore(String value, String separator) {
        if (value == null || separator == null) return value;
        StringBuilder sb = new StringBuilder();
        try {
            int len = value.length();
            for (int i = 0; i < len; i++) {
                if (FileUtil.regionMatches(value, i, separator)) break;
                sb.append(value.charAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    String getBookId() {
        String bid = bookId;
        // Falls back to a fixed id when no book id is set, so callers never get an empty one.
        return FileUtil.isEmpty(bid) ? "7206082488" : bid;
    }

    /* ───── Close dialog ───── */

    void showCloseDialog() {
        try {
            AlertDialogHelper dlg = new AlertDialogHelper(context);
            dlg.listener = new ClickListenerHolder();
            dlg.listener.callback = new ClickListenerHolder.Callback() {
                @Override
                public void onEvent() {
                    try {
                        onCloseConfirmed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            dlg.show(false, 0, " ",
                    "화이트보드를 닫겠습니까?\n(Would you like to close the whiteboard?)",
                    "닫기(close)", "취소(Cancel)");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onCloseConfirmed() {
        try {
            if (closeDialog != null) {
                closeDialog.release();
                closeDialog = null;
            }
            pageGrid.hide();
            // While a search is active, the search controls stay visible after the grid closes.
            if (searchResults == null) {
                addButton.hide();
                deleteButton.hide();
                bgLayer.hide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ───── Cleanup / release ───── */

    void releaseViews() {
        try {
            movingNode = null;
            if (searchResults != null) {
                // This must run before the layers below are released and nulled, because
                // clearSearch hides addButton, deleteButton and bgLayer and would fail partway on
                // a null field.
                clearSearch();
            }
            // The grid is only detached here; releaseAll destroys it.
            if (pageGrid != null) pageGrid.detach();
            if (addButton != null) { addButton.release(); addButton = null; }
            if (deleteButton != null) { deleteButton.release(); deleteButton = null; }
            if (bgLayer != null) { bgLayer.release(); bgLayer = null; }
            if (clipboardButton != null) { clipboardButton.release(); clipboardButton = null; }
            if (searchButton != null) { searchButton.release(); searchButton = null; }
            if (dataTree != null) { dataTree.release(); dataTree = null; }
            if (pageLabel != null) { pageLabel.release(); pageLabel = null; }
            baseName = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseProgress() {
        try {
            if (pageNodes != null) {
                pageNodes.release();
                pageNodes = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void releaseAll() {
        try {
            if (dialog != null) { dialog.release(); dialog = null; }
            if (adView != null) { adView.release(); adView = null; }
            if (fileLoader != null) {
                // The field takes whatever release returns instead of being set to null directly.
                fileLoader = fileLoader.release();
            }
            if (pageNodes != null) { pageNodes.release(); pageNodes = null; }
            if (pageGrid != null) { pageGrid.destroy(); pageGrid = null; }
            if (extResStore != null) { extResStore.release(); extResStore = null; }
            if (colorPicker != null) { colorPicker.release(); colorPicker = null; }
            if (buttonFactory != null) { buttonFactory.release(); buttonFactory = null; }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
