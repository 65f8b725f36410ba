package com.jalbevex.treememo;

import android.graphics.Color;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 트리 메모 화면 뷰.
 * 트리 리스트(TreeListView)와 추가/삭제/편집/본문/웹 링크 버튼을 구성한다.
 */
public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;

    // 앱 컨텍스트
    AppContext context;
    // 메시지 표시와 저장 경로를 제공하는 객체
    Notifier notifier;

    // 본문 패널에 넘기는 레이아웃 요소
    RelativeLayout topLayout;
    ScrollView scrollView;
    TextView infoText;

    // 팩토리
    ElementFactory elementFactory;  // UI 요소(TextView, EditText 등) 생성 팩토리
    PageRenderer.PageLayer buttonFactory;  // 버튼 생성 팩토리

    // 화면 크기
    int screenWidth;                // 화면 너비(px)
    int screenHeight;               // 화면 높이(px)

    // 리스트/버튼 컴포넌트
    TreeListView pageGrid;        // 메인 트리 리스트 뷰
    PageRenderer.PageLayer addButton;         // "추가" 버튼 (2프레임)
    PageRenderer.PageLayer deleteButton;      // "삭제" 버튼 (2프레임)
    PageRenderer.PageLayer editButton;        // "편집" 버튼 (2프레임)
    PageRenderer.PageLayer linkButton;        // 웹 링크 버튼 (3프레임)

    // 본문 패널
    MenuPanel closeDialog;      // 선택된 항목의 내용을 보여주는 패널
    PageRenderer.PageLayer clipboardButton;   // 본문 패널 열기/닫기 버튼

    // 데이터
    public FileUtil.ItemNodeList pageNodes;        // 현재 리스트의 아이템 노드 리스트
    FileUtil.TreeNode dataTree;         // 트리 노드 데이터
    String basePath;        // 원본 파일의 디렉토리 경로
    String baseName;        // 파일명
    String currentPath;      // 파일 데이터 (트리 구문 형식)

    // 이동 상태
    FileUtil.TreeNode movingNode;       // 현재 이동 중인 아이템 (롱터치로 선택 후 이동 대기 상태)

    // 재사용 가능한 다이얼로그 (추가/편집 작업에 사용)
    InfoDialog dialog;
    String linkUrl;                 // 현재 트리에 연결된 URL
    String currentFileName;         // 현재 트리 파일명
    float savedLeftScale;         // 트리 리스트 크기 값 (tlfs.dat에 저장)
    float fontSize;         // 본문 패널 글자 크기 (blfs.dat에 저장)
    boolean fromImport;     // XML/HTML 가져오기로 트리가 이미 만들어졌는지 여부
    TreeStore extResStore;  // 복사된 외부 리소스 목록 (extres.dat)

    /** 트리 데이터를 불러오고 리스트와 버튼을 구성하는 메서드. */
    void loadTree(String filePath, FileUtil.FileEntry files1, FileUtil.FileEntry files2, FileUtil.FileEntry files3, boolean copied) {
        try {
            // 기존 노드 리스트가 있으면 해제
            if (pageNodes != null) {
                pageNodes.clear();
                pageNodes = null;
            }

            // pageGrid가 null일 때만 생성 (null이 아닐 때는 재사용)
            if (pageGrid == null) {
                // The list is created only once. The callbacks below are set only at creation, so
                // later loads keep them.
                pageGrid = new TreeListView(context, context.mainLayout, screenWidth, percentOf(screenHeight, 70), percentOf(screenHeight, 10), true);
                pageGrid.changeCallback = new FileUtil.ClickCallback() {

                    @Override
                    public void onResult(FileUtil.ArgList<Object> args) {
                        try {
                            // The slider value is kept in memory and written to tlfs.dat as a
                            // float on every change.
                            savedLeftScale = pageGrid.sliderValue;
                            FileUtil.saveValue(pageGrid.sliderValue, notifier.storagePath, "tlfs.dat", 0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                pageGrid.itemClickCallback = new FileUtil.ClickCallback() {
                    @Override
                    public void onResult(FileUtil.ArgList<Object> args) {
                        try {
                            String clickedText = pageGrid.getCurrentItem();
                            checkFileName(clickedText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                pageGrid.longPressHandler = new FileUtil.ActionHandler();
                pageGrid.longPressHandler.listener = new FileUtil.ActionListener() {
                    @Override
                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                        try {
                            // [0] Integer: 인덱스
                            int index = (int) args.get(0);
                            // getNodeAt()에는 index+1을 넘김
                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(index + 1);
                            // A row with no matching node is ignored without any message.
                            if (selectedNode == null) return;
                            // 아이템이 선택된 상태라면 (이동할 곳을 선택하는 경우)
                            if (movingNode != null) {
                                // The list index is compared with the moving node's id to refuse a
                                // move of a node onto itself.
                                if (index == movingNode.getId()) {
                                    // 자기 자신
                                    notifier.showFailure("자기 자신의 항목으로 이동할 수 없습니다.\n다른 항목을 선택해 주십시오.\n(Unable to move to self item.\nPlease select a different item.)");
                                    return;
                                }

                                InfoDialog dlg = new InfoDialog(context);
                                // [0] View: 텍스트 뷰
                                String message = "* 이동할 항목(Item to move):\n" + movingNode.getText() + "\n\n→\n\n[ " + selectedNode.getText() + " ]\n항목의 하위 항목으로 이동합니다\n(Move to the sub-item of the item)";
                                View[] arr = new View[]{ elementFactory.createTextView(message) };
                                dlg.moveHandler = new FileUtil.ActionHandler();
                                // [0] TreeNode: 타겟 노드
                                dlg.moveHandler.args = new FileUtil.ArgList<>();
                                dlg.moveHandler.args.put(0, selectedNode);
                                dlg.moveHandler.listener = new FileUtil.ActionListener() {
                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            FileUtil.TreeNode targetNode = (FileUtil.TreeNode) args.get(0);
                                            if (targetNode != null) {
                                                if (movingNode != null) {
                                                    // 깊이 1의 항목이면 그 부모를 타겟으로 사용
                                                    if (targetNode.depth == 1 && targetNode.parent != null) {
                                                        targetNode = targetNode.parent;
                                                    }
                                                    // A target with no children gets a new list and the
                                                    // "[+] " tag, because the tag marks nodes that have
                                                    // sub-items.
                                                    if (targetNode.children == null) {
                                                        targetNode.children = new FileUtil.ArgList<>();
                                                        targetNode.setText("[+] " + targetNode.getText()); // 부모 노드면 태그 넣기
                                                    }
                                                    // The node is added to the new parent before it
                                                    // leaves the old one. The old parent reference is
                                                    // still needed for the removal, and
                                                    // movingNode.parent is overwritten only after that.
                                                    targetNode.children.add(movingNode);
                                                    // 기존 부모로부터 분리
                                                    if (movingNode.parent != null) {
                                                        // 기존 부모가 있으면 부모 측에서 삭제
                                                        if (movingNode.parent.children != null) {
                                                            movingNode.parent.children.remove(movingNode);
                                                            // When the old parent loses its last child, its list
                                                            // goes back to null and its tag is stripped. This
                                                            // restores the no-children state that the target
                                                            // check above relies on.
                                                            if (movingNode.parent.children.size() < 1) {
                                                                // 기존 부모의 자식 리스트가 비면 해제하고 태그 제거
                                                                movingNode.parent.children.clear();
                                                                movingNode.parent.children = null;
                                                                movingNode.parent.setText(FileUtil.stripTag(movingNode.parent.getText()));
                                                            }
                                                        }
                                                    }
                                                    // 신규 부모 설정
                                                    movingNode.parent = targetNode;
                                                    // Indexes are rebuilt before serializing, so the
                                                    // JSON and later getNodeAt lookups follow the new
                                                    // order.
                                                    dataTree.refreshIndex();
                                                    currentPath = pageGrid.toJson(dataTree);
                                                    // UI 갱신
                                                    pageGrid.loadTree(currentPath);
                                                    // Clearing movingNode ends the move, so the next
                                                    // long touch starts a new selection.
                                                    movingNode = null;

                                                    notifier.showToast("성공: 이동 완료\n(Success: Move completed)");
                                                    startSaveTask();
                                                } else {
                                                    notifier.showUnknownError(3923);
                                                }
                                            } else {
                                                notifier.showUnknownError(3924);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                dlg.show(false, 0, null, "닫기(close)", "이동(move)", null, arr);
                            } else {
                                // Depth-1 items cannot be picked as the item to move.
                                if (selectedNode.depth == 1) return;
                                // 아이템이 선택되지 않은 상태라면 (이동할 아이템을 선택하는 경우)
                                InfoDialog dlg = new InfoDialog(context);
                                // [0] View: 텍스트 뷰
                                String itemText = FileUtil.stripTag(selectedNode.getText());
                                String message = "* 선택한 항목(selected item):\n\n" + itemText + "\n\n* 주의사항(Precautions)\n항목 이동 시 해당 항목에 하위 항목이 존재할 경우 모든 하위 항목이 같이 이동됩니다\n(When moving an item, if there are sub-items in the item, all sub-items are moved together.)";
                                View[] arr = new View[2];
                                arr[0] = elementFactory.createTextView(message);
                                dlg.moveHandler = new FileUtil.ActionHandler();
                                // [0] TreeNode: 타겟 노드
                                dlg.moveHandler.args = new FileUtil.ArgList<>();
                                dlg.moveHandler.args.put(0, selectedNode);
                                dlg.moveHandler.listener = new FileUtil.ActionListener() {
                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            FileUtil.TreeNode targetNode = (FileUtil.TreeNode) args.get(0);
                                            // 이동할 아이템을 선택함
                                            movingNode = targetNode;
                                            if (movingNode != null) {
                                                notifier.showDialog("* 이동해야 할 항목 선택 후 롱 터치 메뉴를 다시 띄워주세요\n(Select the item to be moved and bring up the long touch menu again)");
                                            } else {
                                                notifier.showUnknownError(1948);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                dlg.show(false, 0, "롱 터치 메뉴(Long Touch Menu)", "닫기(close)", "이동(move)", null, arr);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
            } else {
                // On reload the existing list is reused. It is reattached, and its list is shown
                // again if it was hidden.
                pageGrid.attach();
                if (pageGrid.listHidden) pageGrid.showList();
            }

            // Zero means no size was stored. Both sizes then default to percentOf(screenHeight,
            // 2).
            if (savedLeftScale == 0) savedLeftScale = percentOf(screenHeight, 2);
            if (fontSize == 0) fontSize = percentOf(screenHeight, 2);
            // This is reset on every load so that an earlier import does not stop the tree from
            // being parsed below.
            fromImport = false;
            // 파일 경로가 있는 경우 (기존 파일 열기)
            if (FileUtil.isNotEmpty(filePath)) {
                baseName = FileUtil.nameOf(filePath);
                basePath = FileUtil.dirOf(filePath);
                byte[] raw = FileUtil.readBytes(filePath, 0, 0);
                // From here on currentPath holds the whole file text, not a path.
                currentPath = FileUtil.bytesToString(raw);
            } else if (files1 != null) {
                // When copied is false this branch reads nothing, and currentPath is left
                // unchanged.
                if (copied) {
                    // target dir : EXTRE
                    basePath = notifier.storagePath + "EXTRE/";
                    baseName = FileUtil.nameOf(files1.name);
                    byte[] content = readStreamBytes(files1.stream);
                    // 새 파일이면 복사 후 목록에 등록
                    if (FileUtil.isNewFile(basePath + files1.name)
                            && FileUtil.succeeded(FileUtil.writeFile(true, content, basePath, files1.name, 0L))) {
                        // The store is created on the first registered file. Both branches then
                        // add the same path.
                        if (extResStore == null) {
                            // 첫 번째 파일인 경우 store 생성
                            extResStore = new TreeStore(notifier.storagePath, "extres.dat");
                            // 첫 파일등록
                            extResStore.addFile(basePath + files1.name, true);
                        } else {
                            // 항목 추가
                            extResStore.addFile(basePath + files1.name, true);
                        }
                        // UI 갱신
                        refreshExternalList();
                    }
                    // The text comes from the stream, not from the written file, so it is used
                    // even when the write was skipped.
                    currentPath = FileUtil.bytesToString(content);
                }
            } else if (files2 != null) {
                // 가져오기된 파일의 파일명은 <원본>_fromXML.tre
                baseName = FileUtil.nameOf(files2.name);
                currentFileName = baseName + "_fromXML.tre";
                // 현재 폴더에서 겹치지 않는 파일명 생성
                currentFileName = makeUniqueFileName(basePath, currentFileName);
                // A null name ends the load before the list data or any button is set up.
                if (currentFileName == null) {
                    notifier.showFailure("오류 코드 : 3892 : 정의되지 않은 오류\n(Error code: 3892 : undefined error)");
                    return;
                }
                byte[] raw = readStreamBytes(files2.stream);
                String contents = FileUtil.bytesToString(raw);
                dataTree = parseXmlTree(contents);
                // currentPath now holds the serialized imported tree, in the same form
                // pageGrid.loadTree reads after edits.
                currentPath = pageGrid.toJson(dataTree);
                // 가져온 트리는 아래에서 다시 파싱하지 않음
                fromImport = true;
            } else if (files3 != null) {
                // 가져오기된 파일의 파일명은 <원본>_fromHTML.tre
                currentFileName = FileUtil.nameOf(files3.name);
                currentFileName += "_fromHTML.tre";
                // 현재 폴더에서 겹치지 않는 파일명 생성
                currentFileName = makeUniqueFileName(basePath, currentFileName);
                if (currentFileName == null) {
                    notifier.showFailure("오류 코드 : 3893 : 정의되지 않은 오류\n(Error code: 3893 : undefined error)");
                    return;
                }
                byte[] raw = readStreamBytes(files3.stream);
                String contents = FileUtil.bytesToString(raw);
                dataTree = parseHtmlTree(contents);
                currentPath = pageGrid.toJson(dataTree);
                // 가져온 트리는 아래에서 다시 파싱하지 않음
                fromImport = true;
            }

            // TreeListView에 데이터 로드
            pageGrid.setData(currentPath);
            // 리스트뷰 생성
            pageGrid.buildList(savedLeftScale);
            if (!fromImport) dataTree = pageGrid.parseTree(currentPath);
            // A null tree stops the load here, so none of the buttons below are created.
            if (dataTree == null) {
                notifier.showFailure("오류 코드 : 9234 : 정의되지 않은 오류\n(Error code: 9234 : undefined error)");
                return;
            }
            // The list and this view share the same root object, so node edits made here are what
            // the list serializes.
            pageGrid.rootNode = dataTree;
            // 화면 하단에 추가 버튼 생성
            addButton = buttonFactory.createButton(R.drawable.btn_branch, percentOf(screenWidth, 30), percentOf(screenHeight, 10), 2);
            // 왼쪽 아래부터 채우기
            addButton.setPosition(percentOf(screenWidth, 5), percentOf(screenHeight, 85));
            addButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        int state = 0;
                        // The button frame is set back to 0 on every click.
                        addButton.view.setState(state);
                        // 현재 선택된 위치를 기준으로 다이얼로그 오픈
                        String itemText = pageGrid.getItemText(pageGrid.focusPosition);
                        itemText = FileUtil.stripTag(itemText);
                        itemText = FileUtil.truncate(itemText, 10);
                        // add 다이얼로그 보여주기
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        dialog = new InfoDialog(context);
                        // [0] View: 텍스트 뷰, [1] EditText: 입력 칸
                        String message = "* 선택된 항목(Selected item):\n" + itemText + "\n\n* 항목에 추가할 내용을 입력해 주세요\n(Please enter the content to add to the item)";
                        View[] arr = new View[]{
                                elementFactory.createTextView(message),
                                elementFactory.createEditText(" [ 입력 칸(Input field) ]"),
                        };
                        EditText content = (EditText) arr[1];
                        dialog.confirmHandler = new FileUtil.ActionHandler();
                        dialog.confirmHandler.listener = new FileUtil.ActionListener() {

                            @Override
                            public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                try {
                                    // [0] String: 내용 입력값
                                    String text = (String) getItemAt(args, 0);
                                    if (FileUtil.isBlank(text)) {
                                        notifier.showToast("실패: 텍스트를 입력해 주십시오\n(Failure: Nothing entered)");
                                    } else {
                                        try {
                                            text = replaceInvalidChars(text);
                                            int selectedPos = pageGrid.focusPosition;
                                            // This uses the same mapping as delete. Focus row 0 is
                                            // node 0 (the root), and any other row k is node k+1;
                                            // for example, row 3 is node 4.
                                            if (selectedPos > 0) selectedPos++;
                                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPos);
                                            if (selectedNode != null) {
                                                // 플래그 붙이기 (루트가 아닐때만)
                                                if (!FileUtil.isTagged(selectedNode.getText()) && selectedPos > 0) {
                                                    selectedNode.insertText("[+] ", 0);
                                                }
                                                FileUtil.TreeNode newNode = selectedNode.addChild(text);
                                                selectedNode.modified = true;
                                                dataTree.refreshIndex();
                                                currentPath = pageGrid.toJson(dataTree);
                                                // UI 갱신
                                                pageGrid.loadTree(currentPath);
                                                notifier.showToast("성공: 추가\n(Success: added)");
                                                startSaveTask();
                                                // The list is reloaded first. Then selection moves
                                                // to the new child after 500 ms.
                                                pageGrid.selectPosition(selectedPos, 500L, newNode);
                                            } else {
                                                notifier.showFailure("오류 코드: 2934 : 정의되지 않은 오류\n(Error code: 2934: undefined error)");
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            notifier.showErrorDetail(7283, e);
                                        }
                                    }
                                } catch (Exception e) {
                                    reportError(e);
                                }
                            }
                        };
                        dialog.cancelHandler = new FileUtil.ActionHandler();
                        dialog.cancelHandler.args = new FileUtil.ArgList<>();
                        // The cancel handler receives the input field so it can show the soft
                        // keyboard for it.
                        dialog.cancelHandler.args.put(0, content);
                        dialog.cancelHandler.listener = new FileUtil.ActionListener() {

                            @Override
                            public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                try {
                                    // [0] EditText: 입력 필드 (소프트키보드 표시용)
                                    EditText text = (EditText) args.get(0);
                                    context.showSoftKeyboard(text);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        dialog.show(false, 0, null, "추가(Add)", "취소(cancel)", null, arr);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // 절삭 아이콘
            deleteButton = buttonFactory.createButton(R.drawable.btn_cutbranch, addButton.getX(), addButton.getY(), 2);
            addButton.placeAfter(deleteButton, true);
            deleteButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 삭제 버튼 클릭 시 현재 선택된 항목 삭제
                        int state = 0;
                        deleteButton.view.setState(state);
                        // TreeListView의 focusPosition을 기준으로 아이템 선택 (추가와 동일한 방식)
                        int selectedPosition = pageGrid.focusPosition;
                        if (selectedPosition > 0) selectedPosition++;
                        FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPosition);
                        if (selectedNode != null) {
                            final FileUtil.TreeNode target = selectedNode;
                            String parentPath = null;
                            // Position 0 is the root. parentPath stays null there, and the
                            // confirmation then names all data instead of a path.
                            if (selectedPosition > 0) {
                                StringBuilder pathBuf = selectedNode.buildPathText(null, 0, false);
                                parentPath = (pathBuf != null) ? pathBuf.toString() : null;
                            }
                            String msg2;
                            if (parentPath == null) msg2 = "뿌리(=모든 데이터)\nRoot (= all data)";
                            else msg2 = parentPath;
                            AlertDialogHelper alert = new AlertDialogHelper(context);
                            alert.listenerHolder = new ClickListenerHolder();
                            alert.listenerHolder.callback = new ClickListenerHolder.Callback() {
                                @Override
                                public void onEvent() {
                                    try {
                                        // 부모에 붙은 "[+] ", "[-] " 플래그 처리
                                        if (target.isNested()) {
                                            if (target.parent != null) {
                                                String itemText = target.parent.getText();
                                                if (FileUtil.isTagged(itemText)) {
                                                    // 부모의 플래그 제거
                                                    String str = FileUtil.stripTag(itemText);
                                                    target.parent.setText(str);
                                                }
                                            }
                                        }
                                        target.parent = null;
                                        dataTree.refreshIndex();
                                        currentPath = pageGrid.toJson(dataTree);
                                        // UI 갱신
                                        pageGrid.loadTree(currentPath);
                                        notifier.showToast("성공: 삭제\n(Success: deleted)");
                                        // 파일 저장
                                        Thread thread = new Thread() {
                                            @Override
                                            public void run() {
                                                try {
                                                    byte[] content = FileUtil.stringToBytes(currentPath);
                                                    FileUtil.writeFile(true, content, basePath, currentFileName, 0L);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        };
                                        thread.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            alert.show(false, 0, "삭제 최종 확인(Confirm final deletion)", "* 현재 선택된 항목과 그에 속해있는 모든 데이터가 삭제됩니다. 여기서 항목을 삭제하면 이후에 되돌릴 수 없습니다. 신중하게 선택해 주세요.\n(The currently selected item and all data belonging to it are deleted. Deleting an item here is irreversible. Please choose carefully.)\n\n* 선택된 항목의 내용(Content of selected item):\n" + msg2, "삭제(delete)", "취소(cancel)");
                        } else {
                            notifier.showFailure("오류 코드 : 3293 : 정의되지 않은 오류\n(Error code: 3293: undefined error)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(5293, e);
                    }
                }
            });
            // 아이콘 수정
            editButton = buttonFactory.createButton(R.drawable.btn_edit, deleteButton.getX(), deleteButton.getY(), 2);
            deleteButton.placeAfter(editButton, true);
            editButton.setOnClickListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        int state = 0;
                        editButton.view.setState(state);
                        // 편집 시작
                        int selectedPos = pageGrid.focusPosition;
                        // Focus position 0 is the root and cannot be edited. Any other row k is
                        // edited as node k+1.
                        if (selectedPos > 0) {
                            FileUtil.TreeNode selectedNode = dataTree.getNodeAt(selectedPos + 1);
                            if (selectedNode != null) {
                                String itemText = selectedNode.getText();
                                if (FileUtil.isTagged(itemText)) itemText = FileUtil.stripTag(itemText);
                                // 다이얼로그 출력
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                dialog = new InfoDialog(context);
                                // [0] EditText: 편집 입력 필드
                                View[] arr = new View[]{
                                        elementFactory.createEditText(" [ 편집 내용 입력 칸\n(Edit content input field) ]"),
                                };
                                EditText editText = (EditText) arr[0];
                                editText.setText(itemText);
                                dialog.confirmHandler = new FileUtil.ActionHandler();
                                // 편집 확인 핸들러
                                dialog.confirmHandler.listener = new FileUtil.ActionListener() {

                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            // [0] String: 편집된 텍스트
                                            String text = (String) getItemAt(args, 0);
                                            if (FileUtil.isBlank(text)) {
                                                notifier.showToast("실패: 입력된 내용이 없습니다\n(Failed: No input)");
                                            } else {
                                                text = replaceInvalidChars(text);
                                                String oldText = selectedNode.getText();
                                                StringBuilder buf = new StringBuilder();
                                                // 원본에 플래그 붙어있으면 복원 부착
                                                if (FileUtil.isTagged(oldText)) {
                                                    // The second character of the old text decides which
                                                    // tag is put back. For example, "[-] Notes" edited
                                                    // to "Tasks" becomes "[-] Tasks".
                                                    char c = oldText.charAt(1);
                                                    if (c == '+') buf.append("[+] ");
                                                    else if (c == '-') buf.append("[-] ");
                                                }
                                                buf.append(text);
                                                selectedNode.setText(buf.toString());
                                                // Only the text changes, so indexes are not rebuilt
                                                // before serializing.
                                                currentPath = pageGrid.toJson(dataTree);
                                                // UI 갱신
                                                pageGrid.loadTree(currentPath);
                                                notifier.showToast("성공: 수정\n(Success: Edited)");
                                                // 파일 저장
                                                Thread thread = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        try {
                                                            byte[] content = FileUtil.stringToBytes(currentPath);
                                                            FileUtil.writeFile(true, content, basePath, currentFileName, 0L);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                };
                                                thread.start();
                                            }
                                        } catch (Exception e) {
                                            reportError(e);
                                        }
                                    }
                                };
                                dialog.cancelHandler = new FileUtil.ActionHandler();
                                dialog.cancelHandler.args = new FileUtil.ArgList<>();
                                // [0] EditText: 입력 필드 (리셋/표시용)
                                dialog.cancelHandler.args.put(0, editText);
                                dialog.cancelHandler.listener = new FileUtil.ActionListener() {

                                    @Override
                                    public void onTouchEvent(FileUtil.ArgList<Object> args) {
                                        try {
                                            EditText edit = (EditText) args.get(0);
                                            // Cancel clears the field through resetInput and shows
                                            // the keyboard again for it.
                                            FileUtil.resetInput(edit);
                                            context.showSoftKeyboard(edit);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                dialog.show(false, 0, "편집(Edit)", "저장(save)", "취소(cancel)", null, arr);
                            } else {
                                notifier.showFailure("오류 코드 : 3502 : 정의되지 않은 오류\n(Error code: 3502: Undefined error)");
                            }
                        } else {
                            notifier.showToast("실패: 뿌리는 편집할 수 없습니다\n(Fail: Roots are not editable)");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifier.showErrorDetail(6283, e);
                    }
                }
            });
            clipboardButton = buttonFactory.createButton(R.drawable.btn_clipboard, editButton.getX(), editButton.getY(), 2);
            editButton.placeAfter(clipboardButton, true);
            clipboardButton.setOnClickListener(new FileUtil.ActionListener() {

                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        int state = 0;
                        clipboardButton.view.setState(state);
                        // If the panel already exists, it is shown again without rereading the
                        // focused item.
                        if (closeDialog != null) {
                            showCloseDialog();
                        } else { // 트리메모 본문 띄우기
                            int selectedPos = pageGrid.focusPosition;
                            // With no selected item, or with the root at row 0 focused, the panel
                            // is not opened.
                            if (selectedPos < 1) {
                                notifier.showToast("항목을 선택해 주세요\n(Please select an item)");
                                return;
                            }
                            closeDialog = new MenuPanel(surfaceHolder, context, context.mainLayout, topLayout, scrollView, infoText);
                            closeDialog.placeLeft(0, percentOf(screenHeight, 10));
                            closeDialog.showSlider(percentOf(screenHeight, 68), fontSize, Color.BLACK, true, R.drawable.whiteboard, clipboardButton);
                            closeDialog.sliderCallback = new FileUtil.ClickCallback() {
                                @Override
                                public void onResult(FileUtil.ArgList<Object> args) {
                                    try {
                                        fontSize = closeDialog.sliderValue;
                                        // Unlike the list size, the font size is saved as an int,
                                        // so any fraction of the slider value is dropped.
                                        FileUtil.saveValue((int) fontSize, notifier.storagePath, "blfs.dat", 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            closeDialog.showPanel();
                            closeDialog.setOnLongClick(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    try {
                                        TextView textView = (TextView) view;
                                        // 롱터치 후 2초 뒤 선택된 문자열을 처리
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    int start = textView.getSelectionStart(); //시작선택부분 커서의 위치
                                                    int end = textView.getSelectionEnd(); //끝선택부분 커서 위치

                                                    // This also covers a selection whose start is after
                                                    // its end, where substring would throw.
                                                    if (end-start <= 0) return; //선택문자열이 없는 경우 취소
                                                    String text = textView.getText().toString().substring(start, end); //그 선택부분의 문자열
                                                    showWordMenu(text);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 2000L); // 2 seconds
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Returning false leaves the long touch unconsumed, so the
                                    // TextView's own selection handling still runs.
                                    return false;
                                }
                            });
                            // 항목의 내용을 가져와서 텍스트 뷰에 붙임
                            String itemText = pageGrid.getItemText(pageGrid.focusPosition);
                            String cuted;
                            if (FileUtil.isTagged(itemText)) {
                                cuted = FileUtil.stripTag(itemText);
                            } else {
                                cuted = itemText;
                            }
                            // The list and the add, delete and edit buttons are hidden while the
                            // panel is open. The clipboard button stays visible.
                            pageGrid.hide();
                            closeDialog.setInfoText(cuted);
                            addButton.hide();
                            deleteButton.hide();
                            editButton.hide();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            // 인터넷 링크 아이콘 (3프레임)
            linkButton = buttonFactory.createButton(R.drawable.btn_linkweb, clipboardButton.view.getWidth() * 3, clipboardButton.getY(), 3);
            // The link button sits 2 percent of the screen width in from the right edge, just
            // below the clipboard button.
            linkButton.setPosition(screenWidth - linkButton.view.getWidth() - percentOf(screenWidth, 2), clipboardButton.getBottom());
            // The button starts in frame 2. In that frame a press does not change it and a release
            // opens nothing.
            linkButton.view.setState(2);

            linkButton.setOnPressListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 2번 상태가 아니면 누름(1번)으로 변경
                        if (linkButton.view.state != 2) {
                            linkButton.view.setState(1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            linkButton.setOnReleaseListener(new FileUtil.ActionListener() {
                @Override
                public void onTouchEvent(FileUtil.ArgList<Object> args) {
                    try {
                        // 현재 눌린 상태(1번)라면 원래 상태(0번)로 복구
                        if (linkButton.view.state == 1) {
                            linkButton.view.setState(0);
                        }
                        // 2번 상태가 아니고 링크가 있는 경우에만 링크 열기
                        if (linkButton.view.state != 2 && FileUtil.isNotEmpty(linkUrl)) {
                            if (FileUtil.isOnline(context)) {
                                context.openUrl(linkUrl);
                            } else {
                                notifier.showToast("실패: 인터넷이 연결되어 있지 않습니다.\n인터넷 연결 후 다시 시도해 주세요.\n(Failed: No internet connection.\nPlease try again after connecting to the Internet.)");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the load is reported with code 2934. Buttons created before the
            // failure stay in place.
            notifier.showErrorDetail(2934, e);
        }
    }
}
