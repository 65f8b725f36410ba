package com.jalbevex.treememo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalbevex.treememo.FileUtil.ActionHandler;
import com.jalbevex.treememo.FileUtil.ActionListener;
import com.jalbevex.treememo.FileUtil.ArgList;
import com.jalbevex.treememo.FileUtil.DialogBuilder;

// Memo tree
public class TreeMemoView extends SurfaceView implements SurfaceHolder.Callback {

    String basePath;
    String currentPath;
    String baseName;
    String currentFileName;
    /**
     * When set, the menu gets the extra "save XML as TRE" entry.
     */
    boolean fromImport;
    /**
     * Null means no search is active. The menu labels and routes the search button by this.
     */
    FileUtil.ArgList<SearchListItem> searchResults;
    /**
     * Holds the open main menu. Handlers set it to null after dismissing, so later handlers and
     * showMenu see it as closed.
     */
    MenuDialog dialog;
    AppGlobals notifier;
    MainActivity context;
    ViewFactory viewFactory;

    /**
     * Builds and shows the main menu. Any exception while building is only logged, and the menu is
     * then not shown.
     */
    public void showMenu(){
      try {
        // Dismiss a menu left open by an earlier call, so only one is on screen.
        if(dialog != null){
          dialog.dismiss();
          dialog = null;
        }
        dialog = new MenuDialog(context);

        int menu_cnt = 0;
        // Nine slots fit every entry when both optional ones (tree name and XML save) are present.
        // Entries are packed from the front, so with fewer entries the trailing slots stay null.
        View[] views= new View[9];

        if(FileUtil.isNotEmpty(baseName)) {
          views[menu_cnt++] = viewFactory.createTextView(baseName);
        }

        DialogBuilder d1 = new DialogBuilder(context,
                "현재 트리의 사본 생성\n(Create a copy of the current tree)");
        d1.build();
        d1.handler = new ActionHandler();
        d1.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try{
              // The copy task starts without dismissing the main menu.
              startSaveCopyTask();
            }catch (Exception e){
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = d1.view;

        Button saveTxtButton = viewFactory.createButton("텍스트 파일로 저장\n(Save as text file)");
        saveTxtButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            try{
              // Close the menu before asking for confirmation. The export runs only from the
              // confirm callback.
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              AlertDialogHelper confirmDialog = new AlertDialogHelper(context);
              confirmDialog.holder = new ClickListenerHolder();
              confirmDialog.holder.callback = new ClickListenerHolder.Callback() {
                @Override
                public void onEvent() {
                  try {
                    exportToText();
                  }catch(Exception ex){
                    reportError(ex);
                  }
                }
              };
              confirmDialog.showConfirm(
                      false,0,
                      " ",
                      "현재 트리를 텍스트 파일로 저장하시겠습니까?\n" +
                              "(Would you like to save the currently open tree as a text file?)",
                      "저장(save)","취소(cancel)"
              );
            } catch (Exception e){
              reportError(e);
            }
          }
        });
        views[menu_cnt++] = saveTxtButton;

        // HTML tree export
        DialogBuilder saveTreeButton = new DialogBuilder(context,
                "HTML 트리 생성\n(Creating the HTML tree)");
        saveTreeButton.build();
        saveTreeButton.handler = new ActionHandler();
        saveTreeButton.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try {
              MenuDialog option = new MenuDialog(context);

              int cnt = 0;
              // Four inputs fill slots 0–3, and the create button goes in slot 4.
              View[] views= new View[5];

              EditText rootNameInput;
              views[cnt++] = rootNameInput = viewFactory.createEditText(
                      " [ 옵션: 뿌리 이름\n(option: root name) ]"
              );

              // Save with the root's child items unfolded
              CheckBox saveOption;
              views[cnt++] = saveOption = viewFactory.createCheckBox("뿌리의 하위 항목들이 펼쳐진 상태로 저장\n(Save with child items of the root extended)");

              //Put an arrow before the link
              CheckBox checkBox2;
              views[cnt++] = checkBox2 = viewFactory.createCheckBox("링크 앞에 → 화살표 넣기\n(Put an arrow before a link)");

              //Line break before link
              CheckBox checkBox3;
              views[cnt++] = checkBox3 = viewFactory.createCheckBox("링크 앞에서 줄 바꾸기\n(Line break before link)");

              DialogBuilder d = new DialogBuilder(context,
                      "HTML 트리 만들기\n(Create HTML Tree)");
              d.build();
              d.handler = new ActionHandler();
              // The index order is shared with the listener below: 0 root name field, 1 unfold
              // option, 2 this option dialog, 3 arrow box, 4 line-break box. Change both sides
              // together.
              d.handler.args = new ArgList<>();
              d.handler.args.put(0, rootNameInput);
              d.handler.args.put(1, saveOption);
              d.handler.args.put(2, option);
              d.handler.args.put(3, checkBox2);
              d.handler.args.put(4, checkBox3);
              d.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try {
                    EditText rootNameInput = (EditText) args.get(0);
                    CheckBox saveOption = (CheckBox) args.get(1);
                    MenuDialog option = (MenuDialog) args.get(2);
                    CheckBox checkBox2 = (CheckBox) args.get(3);
                    CheckBox checkBox3 = (CheckBox) args.get(4);
                    // The option dialog is closed before the next dialog opens.
                    if(option != null) {
                      option.dismiss();
                    }

                    // The root name and checkbox states are read once, here, and passed on as
                    // plain values. The dialogs opened next therefore keep these choices after
                    // this one is dismissed.
                    String rootName = FileUtil.textOf(rootNameInput);
                    boolean fromLastItem = saveOption != null && saveOption.isChecked();

                    boolean isArrowPrev = checkBox2 != null && checkBox2.isChecked();

                    boolean isLineBreak = checkBox3 != null && checkBox3.isChecked();

                    int cnt = 0;
                    MenuDialog option1 = new MenuDialog(context);
                    View[] views= new View[3];

                    // File name entry
                    EditText fileNameInput;
                    views[cnt++] = fileNameInput = viewFactory.createEditText(
                            " [ 옵션: 파일 이름 입력(option: input filename) ]"
                    );
                    DialogBuilder d1 = new DialogBuilder(context,
                            "HTML 파일 생성\n(Generate HTML file)");
                    d1.build();
                    d1.handler = new ActionHandler();
                    // Indices 0–3 match d2's args below. Slot 4, the file name field, exists only
                    // here.
                    d1.handler.args = new ArgList<>();
                    d1.handler.args.put(0, rootName);
                    d1.handler.args.put(1, fromLastItem);
                    d1.handler.args.put(2, isArrowPrev);
                    d1.handler.args.put(3, isLineBreak);
                    d1.handler.args.put(4, fileNameInput);
                    d1.handler.listener = new ActionListener() {
                      @Override
                      public void onTouchEvent(ArgList<Object> args) {
                        try {
                          String rootName = (String) args.get(0);
                          boolean fromLastItem = (boolean) args.get(1);
                          boolean isArrowPrev = (boolean) args.get(2);
                          boolean isLineBreak = (boolean) args.get(3);
                          EditText fileNameInput = (EditText) args.get(4);

                          String fileName = FileUtil.textOf(fileNameInput);
                          // An empty name skips the limit and is passed on as it is. A
                          // 70-character name throws a message starting with "70", which goes to
                          // reportError.
                          if(FileUtil.isNotEmpty(fileName)){
                            int n = fileName.length();
                            if(n > 64){
                              throw new Exception(n + "자\n이름이 너무 깁니다.\n64자 이하로 입력해 주십시오.");
                            }
                          }

                          exportHtml(rootName, fileName,
                                  fromLastItem, isArrowPrev, isLineBreak);
                        } catch (Exception ex){
                          // A too-long name and any export failure both end up here instead of
                          // creating a file.
                          reportError(ex);
                        }
                      }
                    };
                    views[cnt++] = d1.view;

                    // Copy HTML source code
                    DialogBuilder d2 = new DialogBuilder(context,
                            "HTML 소스 코드 복사\n(Copy HTML Source Code)");
                    d2.build();
                    d2.handler = new ActionHandler();
                    d2.handler.args = new ArgList<>();
                    d2.handler.args.put(0, rootName);
                    d2.handler.args.put(1, fromLastItem);
                    d2.handler.args.put(2, isArrowPrev);
                    d2.handler.args.put(3, isLineBreak);
                    d2.handler.listener = new ActionListener() {
                      @Override
                      public void onTouchEvent(ArgList<Object> args) {
                        try{
                          String rootName = (String) args.get(0);
                          boolean fromLastItem = (boolean) args.get(1);
                          boolean isArrowPrev = (boolean) args.get(2);
                          boolean isLineBreak = (boolean) args.get(3);
                          String source = buildHtml(rootName, fromLastItem, isArrowPrev, isLineBreak);
                          // A null or empty source copies nothing and shows the unknown-error
                          // notice instead.
                          if(FileUtil.isNotEmpty(source)) {
                            new ClipboardHelper(context).copyToClipboard(source);
                            new MenuDialog(context).show(
                                    false,0,
                                    "성공(Success)",
                                    "닫기(close)",
                                    null, null,
                                    new View[]{
                                            viewFactory.createTextView("* 소스 코드가 복사되었습니다.\n" +
                                                    "사용할 곳에 붙여넣기 하십시오.\n(Source code copied successfully.\n" +
                                                    "Paste where you want to use it.)" +
                                                    "\n\n* 복사된 소스 코드\n(Copied source code):" +
                                                    "\n\n" + source, 2
                                            ),
                                    }
                            );
                          } else { notifier.showUnknownError(3956); }
                        }catch(Exception e){
                          e.printStackTrace();
                        }
                      }
                    };
                    views[cnt++] = d2.view;

                    option1.show(
                            false,0,
                            null,
                            "닫기(close)",
                            null, null, views
                    );

                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              };
              // The fixed index 4 follows the four inputs in slots 0–3, where cnt has already
              // reached 4.
              views[4] = d.view;
              option.show(false,0,
                      null,
                      "닫기(close)",
                      null, null, views
              );
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = saveTreeButton.view;

        if(fromImport) {
          Button b;
          views[menu_cnt++] = b = viewFactory.createButton(
                  "XML을 TRE로 저장 및 등록\n(Save and register XML as TRE)");
          b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              try{
                // The save runs on a new thread, off the UI thread, and the result dialogs are
                // requested from that thread. Exceptions there are only logged.
                new Thread(){
                  public void run(){
                    try {
                      String fileName = FileUtil.saveTree(true,
                              FileUtil.toPath(currentPath),
                              basePath, currentFileName, 0);
                      // saveTree's return value doubles as the failure text: when isOk rejects it,
                      // that same string is shown as the failure.
                      if (FileUtil.isOk(fileName)) {
                        String treeName = FileUtil.nameOf(currentFileName);
                        notifier.showDialog("성공: 저장했습니다.\n이제 TRE열기 메뉴에서 열 수 있습니다.\n" +
                                "\n* 트리 이름:\n" + treeName +
                                "\n\nSuccess: Saved.\nYou can now open it from the TRE open menu." +
                                "\n\n* Tree Name:\n" + treeName
                        );
                      } else {
                        notifier.showFailure(fileName);
                      }
                    } catch (Exception e){
                      e.printStackTrace();
                    }
                  }
                }.start();
              }catch(Exception e){
                e.printStackTrace();
              }
            }
          });
        }

        // Open storage
        DialogBuilder storageButton = new DialogBuilder(null, "저장소 열기\n(Open Storage)", context);
        storageButton.handler.listener = new ActionListener() {
          @Override
          public void onTouchEvent(ArgList<Object> args) {
            try {
              MenuDialog option = new MenuDialog(context);

              int i = 0;
              View[] views= new View[2];

              // Text storage
              DialogBuilder d1 = new DialogBuilder(null,
                      "텍스트 파일 저장소\n(Text File Storage)",
                      context);
              d1.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try{
                    // The subfolder name is appended directly to storagePath, with no separator
                    // added here.
                    new FileBrowser(context).open(
                            notifier.storagePath + "TXT/",
                            false, true,
                            null
                    );
                  } catch(Exception e){
                    e.printStackTrace();
                  }
                }
              };
              views[i++] = d1.view;

              // HTML tree storage
              DialogBuilder d2 = new DialogBuilder(null,
                      "HTML 트리 저장소\n(HTML Tree Storage)",
                      context);
              d2.handler.listener = new ActionListener() {
                @Override
                public void onTouchEvent(ArgList<Object> args) {
                  try{
                    new FileBrowser(context).open(
                            notifier.storagePath + "HTML/",
                            false, true,
                            null
                    );
                  } catch(Exception e){
                    e.printStackTrace();
                  }
                }
              };
              views[i++] = d2.view;

              option.show(false,0,
                      null,
                      "닫기(close)",
                      null, null, views
              );
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        };
        views[menu_cnt++] = storageButton.view;

        // Tree search
        Button doSearchButton;
        // The label follows the search state at the time the menu is built. The click handler
        // checks searchResults again, so the action follows the state at the time of the click.
        if(searchResults == null) {
          views[menu_cnt++] = doSearchButton = viewFactory.createButton("검색(search)");
        } else {
          views[menu_cnt++] = doSearchButton = viewFactory.createButton("검색 종료(End search)");
        }
        doSearchButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              // Null means no search is active, so the button starts one. Otherwise it ends the
              // current search.
              if(searchResults == null) {
                showSearchDialog();
              } else {
                clearSearch();
              }
            } catch(Exception e){
              e.printStackTrace();
            }
          }
        });

        // Close tree
        Button closeTreeButton = viewFactory.createButton("나무 닫기\n(Close Tree)");
        closeTreeButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              // Dismiss the menu first, then release the tree views.
              if(dialog != null){
                dialog.dismiss();
                dialog = null;
              }

              releaseViews();
            }catch(Exception e){
              e.printStackTrace();
            }
          }
        });
        views[menu_cnt++] = closeTreeButton;

        // Bug reports and inquiries
        Button reportErrorButton = viewFactory.createButton("문의사항\n버그 제보\n(Report a bug)");
        reportErrorButton.setOnClickListener(new View.OnClickListener(){
          public void onClick(View v){
            try {
              // This entry leaves the main menu open, unlike search and close.
              showContactDialogSafe();
            }catch(Exception e){
              e.printStackTrace();
            }
          }
        });
        views[menu_cnt++] = reportErrorButton;

        dialog.show(
                false,0,
                null,
                "닫기(close)",
                null, null, views
        );

      }catch(Exception e){
        e.printStackTrace();
      }
    }

}
