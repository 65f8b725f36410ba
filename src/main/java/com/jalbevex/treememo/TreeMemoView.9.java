package com.jalbevex.treememo;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;

//
// [주의] 변수를 소스의 처음에 몰아서 선언해 놓으면 나중에 코드를 수정할 때 그 변수가 다른 곳에서도 쓰이는 것을 일일히 검색하고 고려해야 하므로
// 수정이 어려워져서 매우 곤란합니다.
// 반드시, 1. 그 변수를 그곳(class 처음 부분에 몰아서 선언해 놓은 곳)이 아니라 그 변수가 처음으로 사용되는 함수 내부에서 선언하고,
// 2. 나중에 별도의 함수를 새로 만들어서 여러 함수에서 그 변수를 사용해야 할 필요가 생겼을 때만 지역변수를 multiple args로 만들어 주는 것을 권장합니다.
//

public class TreeMemoView extends SurfaceView implements 
		SurfaceHolder.Callback
	{
	AppContext context;
	Notifier notifier;
	long timeoutMillis = 2000L;
	
	PageRenderer.PageLayer pageLayer;
	int screenWidth;
	int screenHeight;
	
	// 파일 목록 창
	public FileUtil.ItemNodeList listView;
	
	// 광고 대기 창
	InfoDialog adView;
	
	// 현재 열린 파일의 이름
	String currentFileName;
	
	// 안내 문구 뷰를 만드는 객체
	ViewFactory viewFactory;
	
	// TRE 파일 목록을 저장하는 extres 변수
	TreeStore extResStore; // TRE 파일 목록을 저장하는 객체 변수
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// [Extres 목록 부분]
	///////////////////////////////////////////////////////////////////////////////////////////////////////////

	// 주어진 목록을 보여주는 창을 만드는 함수
	void showFileList(String[] fileNames) {
		// Every failure here is only printed, so a bad entry leaves the previous screen as it was
		// and never reaches the caller.
		try {
				
			if(fileNames == null) { return; }
			
			// The list shows the display names, but open and remove act on the matching fileNames
			// entry, so both arrays must keep the same order and length.
			String[] dispNames = new String[fileNames.length];
			for(int i=0; i<fileNames.length; i++) {
				dispNames[i] = FileUtil.displayName(fileNames[i]);
			}
			
			this.listView = new FileUtil.ItemNodeList(this.context.mainLayout, this.pageLayer, this.screenWidth, TreeMemoView.this.percentOf(this.screenHeight, 70));
			this.listView.actionHandler = new FileUtil.ActionHandler();
			this.listView.actionHandler.args = new FileUtil.ArgList<Object>();
			// The listener reads slot 0 as the clicked index and slot 1 as this display-name
			// array.
			this.listView.actionHandler.args.put(1, dispNames); // (name) string array
			
			this.listView.actionHandler.listener = new FileUtil.ActionListener() {
				@Override
				public void onTouchEvent(FileUtil.ArgList<Object> args) {
					try {
						int clickedIndex = ((Integer) (args.get(0)));
						String[] files = ((String[]) (args.get(1)));
						
						final int index = clickedIndex;
						// The dialog text uses the display name in names, while the actions use
						// the full entry in fileNames at the same index.
						final String[] names = files;
						
						AlertDialogHelper alertDlg = new AlertDialogHelper(TreeMemoView.this.context);
						alertDlg.firstHolder = new ClickListenerHolder();
						alertDlg.firstHolder.callback = new ClickListenerHolder.Callback() {
							@Override
							public void onEvent() {
								try {

									// 광고 창을 띄운 뒤, 잠시 후 선택된 파일을 엽니다.
									if(TreeMemoView.this.checkAdAvailable() == false) {
										return;
									}

									// Any earlier wait dialog is closed first, so only one is ever
									// tracked in adView.
									if(TreeMemoView.this.adView != null) {
										TreeMemoView.this.adView.close();
									}
									
									TreeMemoView.this.adView = new InfoDialog(TreeMemoView.this.context);
									View[] views = new View[1];
									views[0] = TreeMemoView.this.viewFactory.createView(
											"TRE 파일을 읽고 있습니다. 잠시 기다려 주십시오...\n" +
											"(Reading a file. Please wait...)\n"
										);
									
									TreeMemoView.this.adView.actionHandler = new FileUtil.ActionHandler();
									// The file opens only after the wait dialog is touched. It
									// then waits timeoutMillis, starts the animator if none
									// exists, and waits another 2000 ms, about 4000 ms in all with
									// the default timeout.
									TreeMemoView.this.adView.actionHandler.listener = new FileUtil.ActionListener() {
										@Override
										public void onTouchEvent(FileUtil.ArgList<Object> args) {
											try {
											
												FileUtil.DelayedTask task = new FileUtil.DelayedTask();
												task.callback = new FileUtil.ClickCallback() {
													@Override
													public void onClick(FileUtil.ArgList<Object> args) {
														try {
															
															if(TreeMemoView.this.context.memoAnimator == null) {
																TreeMemoView.this.context.startMemoAnimator(); // 애니메이터를 하나 만들어 줍니다
															}
															
															FileUtil.DelayedTask task = new FileUtil.DelayedTask();
															task.callback = new FileUtil.ClickCallback() {
																@Override
																public void onClick(FileUtil.ArgList<Object> args) {
																	try {
																		// The wait dialog and the list are closed and
																		// cleared before loading, so the loaded tree is not
																		// drawn under them.
																		if(TreeMemoView.this.adView != null) { 
																			TreeMemoView.this.adView.close(); 
																			TreeMemoView.this.adView = null; 
																		}
																		if(TreeMemoView.this.listView != null) { 
																			TreeMemoView.this.listView.close(); 
																			TreeMemoView.this.listView = null; 
																		}
																		// currentFileName is set before loadTree is called.
																		TreeMemoView.this.currentFileName = FileUtil.fileNameOf(fileNames[index]); // 파일이름만 따로 분리해 내서 전역변수에 보관해 놓습니다.
																		TreeMemoView.this.loadTree(fileNames[index], null, null, null, false);
																	} catch(Exception e) {
																		e.printStackTrace();
																	}
																}
															};
															task.run(2000);
															TreeMemoView.this.notifyHost();
														} catch(Exception e) {
															e.printStackTrace();
														}
													}
												};
												task.run(TreeMemoView.this.timeoutMillis);
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									};
									
									TreeMemoView.this.adView.show(
										false,
										0,
										"잠시 후 광고(AD after a while)",
										null, null, null,
										views
									);
									
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						};
						alertDlg.secondHolder = new ClickListenerHolder();
						alertDlg.secondHolder.callback = new ClickListenerHolder.Callback() {
							@Override
							public void onEvent() {
								try {
									AlertDialogHelper alertDlg = new AlertDialogHelper(TreeMemoView.this.context);
									alertDlg.firstHolder = new ClickListenerHolder();
									alertDlg.firstHolder.callback = new ClickListenerHolder.Callback() {
										@Override
										public void onEvent() {
											try {
												// With no store yet, removal does nothing and shows
												// no toast.
												if(TreeMemoView.this.extResStore != null) {
													
													// Only the list entry is removed; the file itself
													// stays on disk.
													if(TreeMemoView.this.extResStore.remove(fileNames[index])) {
														TreeMemoView.this.refreshExternalList();
														// This closes the current list and rebuilds it from
														// the store.
														TreeMemoView.this.reloadExternalList(); // 외부 목록을 다시 읽어서 보여주기
														TreeMemoView.this.notifier.showToast("성공: 제거\n(Success: removed)");
													} else {
														TreeMemoView.this.notifier.showToast("실패: 오류 코드 : 1923 : 정의되지 않은 오류\n(Failure: Error code: 1923: undefined error)");
													}
												}
											} catch(Exception e) {
												e.printStackTrace();
											}
										}
									};
									alertDlg.showAlert(
										false, 
										0, 
										"제거(remove)", 
										"* 선택된 항목(Selected item):\n\n" + fileNames[index] + "\n\n" + 
										"* 실제 파일을 삭제하는 것이 아니며 목록에서만 제거하는 것입니다. 이 항목을 목록에서 제거하시겠습니까?\n" +
										"(It is not deleting the actual files, it is just removing them from the list. Are you sure you want to remove this item from the list?)",
										"제거(remove)", "취소(cancel)"
									);
								} catch(Exception e) {
									e.printStackTrace();
								}
							}
						};
						alertDlg.showAlert(
							false, 
							" ", 
							"* 선택된 항목(Selected item):\n\n" + names[index],
							"열기(open)", "제거(remove)", "취소(cancel)"
						);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			// -1 means no item starts out selected.
			this.listView.setSelectedIndex(-1); // 기본선택 제거
			this.listView.setItems(0, this.percentOf(this.screenHeight, 20), dispNames, true, R.drawable.extres_board);
			this.pruneDrawLayers();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	void reloadExternalList() {
		try {
			// The old list is closed first so a reload never stacks a second list window.
			if(this.listView != null) { this.listView.close(); this.listView = null; }
			if(this.extResStore == null) {
				// The store is created on first use and reused after that.
				this.extResStore = new TreeStore(notifier.storagePath, "extres.dat");
			}
			
			FileUtil.StringBag bag = this.extResStore.load();
			
			// A missing list and an empty result both show the same toast.
			if(bag == null) {
				notifier.showToast("외부 TRE 목록을 찾을 수 없습니다\n" + "(External TRE list not found)");
			} else {
			
				String[] f = bag.toArray();
				if(f == null) {
					notifier.showToast("외부 TRE 목록을 찾을 수 없습니다\n" + "(External TRE list not found)");
				} else {
			
					// 각각의 항목이 있는지 확인 후 없는 항목은 제거해서 압축해서 내보냅니다.
					boolean doPack = false;
					for(int i=0; i<f.length; i++) {
						if(FileUtil.fileExists(f[i]) == false) {
							// Entries whose files no longer exist are nulled here and then dropped
							// by compactNames. The compacting only runs when at least one entry
							// was missing.
							f[i] = null;
							doPack = true;
						}
					}
					
					if(doPack) { 
						String[] compact = FileUtil.compactNames(f);
						this.showFileList(compact);
					} else { 
						this.showFileList(f); 
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	// 300ms 후에 주어진 입력창을 AppContext 쪽에 넘겨 처리하게 합니다.
	void activateEditTextLater(EditText text) {
		try {
			FileUtil.DelayedTask task = new FileUtil.DelayedTask();
			task.args = new FileUtil.ArgList<Object>();
			// The EditText travels through args slot 0 and is read back from there when the delay
			// ends.
			task.args.put(0, text);
			task.callback = new FileUtil.ClickCallback() {
				@Override
				public void onClick(FileUtil.ArgList<Object> args) {
					try {
						EditText text = (EditText) args.get(0);
						TreeMemoView.this.context.activateEditText(text);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The 300 ms delay gives the input box time to settle before AppContext takes it.
			task.run(300);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

}
